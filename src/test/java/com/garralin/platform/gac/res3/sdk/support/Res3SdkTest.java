/*
 * Tests the Spring method resolver and request resolver together against a MockRestServiceServer.
 * Each test declares the exact URL, method, headers and body it expects, drives a call, then
 * verifies. The provider svc is registered before each test, and registering it again just
 * replaces the entry.
 */
package com.garralin.platform.gac.res3.sdk.support;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.*;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.*;
import static org.springframework.test.web.client.response.MockRestResponseCreators.*;

import com.garralin.platform.gac.res3.sdk.core.Res3Method;
import com.garralin.platform.gac.res3.sdk.core.Res3ServiceProvider;
import com.garralin.platform.gac.res3.sdk.example.Item;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.test.web.client.ExpectedCount;
import org.springframework.test.web.client.MockRestServiceServer;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

public class Res3SdkTest {

	/**
	 * Mapped under /api at type level, which /api/items in resolvesMappedMethods shows being
	 * joined with the method path; plain has no mapping and is expected to be unsupported.
	 */
	@RequestMapping("/api")
	public interface Api {
		@RequestMapping(value = "/items", method = RequestMethod.GET)
		List<Item> list(@RequestParam("name") String name, Integer size, List<String> tags, int[] ids, Item filter);

		@RequestMapping(value = "/save", method = RequestMethod.POST)
		Item save(@RequestBody Item item, String mode);

		@RequestMapping(value = "/form", method = RequestMethod.POST)
		String form(String name, Integer age);

		Item plain();
	}

	/**
	 * Has no type-level mapping, so paths come from the method alone; get names no HTTP method and
	 * is expected to go out as GET.
	 */
	public interface Bare {
		@RequestMapping(path = "/bare")
		String get(@RequestParam(name = "q") String query, @RequestParam String r, List<String> tags, int[] ids, Item filter);

		@RequestMapping(value = "/put", method = RequestMethod.PUT)
		Item put(@RequestBody Item item);
	}

	private SpringMvcMethodResolver methods = new SpringMvcMethodResolver();
	private SpringRes3RequestResolver requests = new SpringRes3RequestResolver();
	/**
	 * Binding swaps the template's request factory, so no real network call happens; field
	 * initializers run in order, so requests exists by this point.
	 */
	private MockRestServiceServer server = MockRestServiceServer.bindTo(requests.getTemplate()).build();

	@Before
	public void register() {
		Res3ServiceProvider.register(new Res3ServiceProvider("svc", "http://svc"));
	}

	/**
	 * Finds the first method with the given name in Api, then in Bare, ignoring parameter types,
	 * so names must be unique across both interfaces; an unknown name throws
	 * NoSuchMethodException.
	 */
	private Object call(String provider, String name, Object... args) throws Throwable {
		for (Class<?> c : new Class<?>[] {Api.class, Bare.class}) {
			for (Method m : c.getMethods()) {
				if (m.getName().equals(name)) {
					return requests.doRequest(provider, methods.resolveMethod(m), args);
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	@Test
	public void resolvesMappedMethods() throws Throwable {
		Method list = Api.class.getMethod("list", String.class, Integer.class, List.class, int[].class, Item.class);
		assertTrue(methods.support(list));
		assertFalse(methods.support(Api.class.getMethod("plain")));
		Res3Method md = methods.resolveMethod(list);
		assertEquals("/api/items", md.getUrl());
		assertEquals("GET", md.getHttpMethod());
		assertEquals(list, md.getMethod());
	}

	@Test
	public void getSendsQueryAndParsesList() throws Throwable {
		// The expected URL shows the encoding: UTF-8 percent-encoding with space as + and & as
		// %26, unannotated arguments under their own names, one entry per list or array element,
		// and the Item flattened into its properties.
		server.expect(requestTo("http://svc/api/items?name=%E5%BC%A0%E4%B8%89+%26+co&size=3&tags=a&tags=b&ids=1&ids=2&count=5&label=x"))
				.andExpect(method(HttpMethod.GET))
				.andRespond(withSuccess("[{\"label\":\"a\",\"count\":1}]", MediaType.APPLICATION_JSON));
		// The cast to Item expects elements decoded from the declared generic return type, not as
		// maps.
		List<?> res = (List<?>) call("svc", "list", "张三 & co", 3, Arrays.asList("a", "b"), new int[] {1, 2}, new Item("x", 5));
		assertEquals("a", ((Item) res.get(0)).getLabel());
		server.verify();
	}

	@Test
	public void postSendsJsonBody() throws Throwable {
		// The @RequestBody argument becomes the JSON body with count before label, while mode
		// still goes in the query string.
		server.expect(requestTo("http://svc/api/save?mode=%E5%BC%A0"))
				.andExpect(content().contentType(MediaType.APPLICATION_JSON))
				.andExpect(content().string("{\"count\":2,\"label\":\"in\"}"))
				.andRespond(withSuccess("{\"label\":\"out\",\"count\":7}", MediaType.APPLICATION_JSON));
		Item res = (Item) call("svc", "save", new Item("in", 2), "张");
		assertEquals("out", res.getLabel());
		assertEquals(7, res.getCount());
		server.verify();
	}

	@Test
	public void postSendsFormAndReturnsText() throws Throwable {
		// Without @RequestBody, a POST sends its arguments as form parts, so 4321 is matched as
		// part content between a blank line and CRLF rather than as the exact body.
		server.expect(requestTo("http://svc/api/form"))
				.andExpect(content().string(containsString("Tom")))
				.andExpect(content().string(containsString("\r\n\r\n4321\r\n")))
				.andRespond(withSuccess("done", MediaType.TEXT_PLAIN));
		assertEquals("done", call("svc", "form", "Tom", 4321));
		server.verify();
	}

	@Test
	public void bareMappingsNamedParamsNullsAndPut() throws Throwable {
		// A name attribute and a bare @RequestParam both give query keys, and null arguments are
		// left out of the URL.
		server.expect(requestTo("http://svc/bare?q=x&r=y")).andExpect(method(HttpMethod.GET))
				.andRespond(withSuccess("ok", MediaType.TEXT_PLAIN));
		server.expect(requestTo("http://svc/put")).andExpect(method(HttpMethod.PUT))
				.andExpect(content().string("{\"count\":1,\"label\":\"p\"}"))
				.andRespond(withSuccess("{}", MediaType.APPLICATION_JSON));
		assertEquals("ok", call("svc", "get", "x", "y", null, null, null));
		call("svc", "put", new Item("p", 1));
		server.verify();
	}

	@Test
	public void failedAnswersThrowTheirText() throws Throwable {
		// A 202 reply and a 200 reply that isn't JSON are each expected as RuntimeException
		// carrying the raw text; the loop consumes the two expectations in declared order.
		server.expect(requestTo("http://svc/api/save?mode=m")).andRespond(withStatus(HttpStatus.ACCEPTED).body("busy"));
		server.expect(requestTo("http://svc/api/save?mode=m")).andRespond(withSuccess("not json", MediaType.TEXT_PLAIN));
		for (String text : new String[] {"busy", "not json"}) {
			try {
				call("svc", "save", new Item(), "m");
				fail();
			} catch (RuntimeException e) {
				assertEquals(text, e.getMessage());
			}
		}
	}

	@Test
	public void providerDefaultsGoOncePerCall() throws Throwable {
		Res3ServiceProvider p = new Res3ServiceProvider("def", "http://def");
		HttpHeaders headers = new HttpHeaders();
		headers.add("X-Token", "t");
		p.setHeaders(headers);
		LinkedMultiValueMap<String, Object> params = new LinkedMultiValueMap<>();
		params.add("app", "demo");
		p.setParams(params);
		Res3ServiceProvider.register(p);
		// The same exact URL and header are expected twice, so the provider defaults must not pile
		// up across calls; provider params come before mode.
		server.expect(ExpectedCount.twice(), requestTo("http://def/api/save?app=demo&mode=m"))
				.andExpect(header("X-Token", "t")).andRespond(withSuccess("{}", MediaType.APPLICATION_JSON));
		call("def", "save", new Item(), "m");
		call("def", "save", new Item(), "m");
		server.verify();
	}
}
