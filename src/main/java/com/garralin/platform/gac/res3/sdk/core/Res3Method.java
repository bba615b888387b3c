/*
 * Holds one resolved interface method: the reflected Java method, plus the URL path and HTTP
 * method name that a request resolver uses to send the call.
 */
package com.garralin.platform.gac.res3.sdk.core;

import java.lang.reflect.Method;

/**
 * 解析后的接口方法：地址与请求方式
 */
public class Res3Method {

	private Method method;
	private String url;
	private String httpMethod;

	public Method getMethod() {
		return method;
	}

	public void setMethod(Method method) {
		this.method = method;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getHttpMethod() {
		return httpMethod;
	}

	public void setHttpMethod(String httpMethod) {
		this.httpMethod = httpMethod;
	}
}
