/*
 * Describes a remote service by its name and issuer, with default headers and parameters. It keeps
 * a static registry so that request code can look up a provider by the name it was registered
 * under.
 */
package com.garralin.platform.gac.res3.sdk.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.http.HttpHeaders;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * 服务提供方，按名称注册
 */
public class Res3ServiceProvider {

	/**
	 * Shared across threads; registering a second provider under the same name replaces the first.
	 */
	private static final Map<String, Res3ServiceProvider> providers = new ConcurrentHashMap<>();

	private String name;
	private String issuer;
	private HttpHeaders headers = new HttpHeaders();
	private MultiValueMap<String, Object> params = new LinkedMultiValueMap<>();

	public Res3ServiceProvider(String name, String issuer) {
		this.name = name;
		this.issuer = issuer;
	}

	public static void register(Res3ServiceProvider provider) {
		providers.put(provider.getName(), provider);
	}

	/**
	 * Returns null when no provider was registered under the name.
	 */
	public static Res3ServiceProvider get(String name) {
		return providers.get(name);
	}

	public String getName() {
		return name;
	}

	public String getIssuer() {
		return issuer;
	}

	// 每次返回新副本，请求时的修改不影响默认值
	public HttpHeaders getHeaders() {
		HttpHeaders copy = new HttpHeaders();
		copy.addAll(headers);
		return copy;
	}

	/**
	 * Keeps the caller's object itself, so later changes to it alter the stored defaults.
	 */
	public void setHeaders(HttpHeaders headers) {
		this.headers = headers;
	}

	public MultiValueMap<String, Object> getParams() {
		MultiValueMap<String, Object> copy = new LinkedMultiValueMap<>();
		copy.addAll(params);
		return copy;
	}

	public void setParams(MultiValueMap<String, Object> params) {
		this.params = params;
	}
}
