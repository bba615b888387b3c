/*
 * Turns Java methods into Res3Method objects, and support tells callers which methods it can
 * resolve.
 */
package com.garralin.platform.gac.res3.sdk.core;

import java.lang.reflect.Method;

/**
 * 把Java方法解析为Res3Method
 */
public interface Res3MethodResolver {

	String getName();

	boolean support(Method method);

	Res3Method resolveMethod(Method method) throws Throwable;
}
