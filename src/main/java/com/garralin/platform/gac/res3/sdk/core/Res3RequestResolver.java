/*
 * Sends one call, given the provider name, the resolved method and the call's arguments, and
 * returns the result.
 */
package com.garralin.platform.gac.res3.sdk.core;

/**
 * 向服务提供方发送请求
 */
public abstract class Res3RequestResolver {

	public abstract Object doRequest(String serviceProvider, Res3Method res3Method, Object[] args) throws Throwable;
}
