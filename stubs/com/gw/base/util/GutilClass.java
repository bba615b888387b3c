/*
 * Stand-in for the base library's GutilClass, which no registry serves: only the member this SDK
 * calls, handing on to Spring's BeanUtils.
 */
package com.gw.base.util;

import org.springframework.beans.BeanUtils;

public class GutilClass {

	public static boolean isSimpleValueType(Class<?> type) {
		return BeanUtils.isSimpleValueType(type);
	}
}
