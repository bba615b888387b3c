/*
 * Starts a local echo server, registers a provider named demo that points at it with one default
 * header, then resolves each mapped DemoApi method and sends it with prepared arguments, printing
 * each reply. The echo server returns a JSON body unchanged and otherwise replies with the
 * request's method, path, decoded query and raw body as JSON. The output therefore shows how each
 * kind of argument was encoded.
 */
package com.garralin.platform.gac.res3.sdk.example;

import com.alibaba.fastjson.JSON;
import com.garralin.platform.gac.res3.sdk.core.Res3ServiceProvider;
import com.garralin.platform.gac.res3.sdk.support.SpringMvcMethodResolver;
import com.garralin.platform.gac.res3.sdk.support.SpringRes3RequestResolver;

import echo.EchoServer;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.http.HttpHeaders;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * 示例：解析接口方法并调用回显服务
 */
public class Res3Example {

	@RequestMapping("/api")
	public interface DemoApi {
		@RequestMapping(value = "/search", method = RequestMethod.GET)
		String search(@RequestParam("q") String q, List<String> tags, Item filter);

		@RequestMapping(value = "/items", method = RequestMethod.POST)
		List<Item> save(@RequestBody List<Item> items, String mode);

		@RequestMapping(value = "/form", method = RequestMethod.POST)
		String form(String name, int age);
	}

	public static void main(String[] args) throws Throwable {
		// Port 0 lets the system pick a free port, and getPort reads the chosen one back to build
		// the issuer URL.
		EchoServer server = new EchoServer(0);
		server.start();
		Res3ServiceProvider provider = new Res3ServiceProvider("demo", "http://127.0.0.1:" + server.getPort());
		HttpHeaders headers = new HttpHeaders();
		headers.add("X-App", "res3-example");
		provider.setHeaders(headers);
		Res3ServiceProvider.register(provider);

		// Arguments are keyed by method name and must follow each DemoApi method's parameter
		// order.
		Map<String, Object[]> calls = new HashMap<>();
		calls.put("search", new Object[] {"张三 & co", Arrays.asList("a", "b"), new Item("x", 1)});
		calls.put("save", new Object[] {Arrays.asList(new Item("a", 1), new Item("b", 2)), "append"});
		calls.put("form", new Object[] {"Tom", 42});

		SpringMvcMethodResolver methods = new SpringMvcMethodResolver();
		SpringRes3RequestResolver requests = new SpringRes3RequestResolver();
		// getMethods returns methods in no fixed order, so the three calls may print in any order.
		for (Method m : DemoApi.class.getMethods()) {
			if (!methods.support(m)) {
				continue;
			}
			Object res = requests.doRequest("demo", methods.resolveMethod(m), calls.get(m.getName()));
			// String replies print as returned, and anything else is rendered with fastjson.
			System.out.println(m.getName() + " -> " + (res instanceof String ? res : JSON.toJSONString(res)));
		}
		server.stop();
	}
}
