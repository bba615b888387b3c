package com.garralin.platform.gac.res3.sdk.support;

import com.garralin.platform.gac.res3.sdk.core.Res3Method;
import com.garralin.platform.gac.res3.sdk.core.Res3MethodResolver;

import java.lang.reflect.Method;

import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * 解析Spring MVC接口
 */
public class SpringMvcMethodResolver implements Res3MethodResolver{

	public static final String resolverName = "springmvc";
	
	@Override
	public String getName() {
		return resolverName;
	}
	
	@Override
	public boolean support(Method method) {
		// Only the method-level @RequestMapping is checked; a method whose class alone is mapped
		// is not supported.
		RequestMapping rm = method.getAnnotation(RequestMapping.class);
		if(rm!=null) {
			return true;
		}
		return false;
	}
	
	@Override
	public Res3Method resolveMethod(Method method) throws Throwable {
		Class<?> cls = method.getDeclaringClass();
		RequestMapping rm = AnnotatedElementUtils.getMergedAnnotation(method, RequestMapping.class);
		String[] rmPath = rm.value();
		
		RequestMapping clsrm = AnnotatedElementUtils.getMergedAnnotation(cls, RequestMapping.class);
		String[] clsrmPath = clsrm==null?new String[0]:clsrm.value();
		
		// Joins only the first class path and the first method path, e.g. "/api" + "/list" gives
		// "/api/list"; a missing path counts as empty.
		String uri = (clsrmPath.length>0?clsrmPath[0]:"")+(rmPath.length>0?rmPath[0]:"");
		
		RequestMethod[] rmd = rm.method();
		// Takes the first declared HTTP method, GET when none is listed.
		String methodName = rmd.length>0?rmd[0].name():RequestMethod.GET.name();
		
		Res3Method md3 = new Res3Method();
		md3.setMethod(method);
		md3.setUrl(uri);
		md3.setHttpMethod(methodName);
		return md3;
	}

}
