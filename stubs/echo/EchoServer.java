/*
 * Stand-in for the remote API that a provider's issuer points at: a small echo service on
 * 127.0.0.1 for the example to call. A JSON body comes back as it is; any other request gets
 * its method, path, decoded query and raw body back as JSON.
 */
package echo;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StreamUtils;

public class EchoServer {

	private HttpServer server;

	public EchoServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	private void handle(HttpExchange ex) throws IOException {
		String body = StreamUtils.copyToString(ex.getRequestBody(), StandardCharsets.UTF_8);
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + type + " " + body);
		String answer = body;
		if (type == null || !type.startsWith("application/json")) {
			MultiValueMap<String, String> query = new LinkedMultiValueMap<>();
			String raw = ex.getRequestURI().getRawQuery();
			if (raw != null) {
				for (String pair : raw.split("&")) {
					String[] kv = pair.split("=", 2);
					query.add(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
				}
			}
			JSONObject echo = new JSONObject(true);
			echo.put("method", ex.getRequestMethod());
			echo.put("path", ex.getRequestURI().getPath());
			echo.put("query", query);
			echo.put("body", body);
			answer = echo.toJSONString();
		}
		byte[] out = answer.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(200, out.length);
		ex.getResponseBody().write(out);
		ex.close();
	}
}
