/*
 * Sends one remote call for a resolved Res3Method through a RestTemplate and turns the reply into
 * the Java method's return value. doRequest looks up the named Res3ServiceProvider and joins its
 * issuer with the method's path. It then turns each argument into either a JSON body or named
 * params, picks a body or a query string by HTTP verb, and calls exchange. It finally parses the
 * response body into a String, a List of the generic element type, or the declared return class.
 * toUrlParams and getListGenericTypes are helpers used only by doRequest.
 */
package com.garralin.platform.gac.res3.sdk.support;

import com.alibaba.fastjson.JSON;
import com.garralin.platform.gac.res3.sdk.core.Res3Method;
import com.garralin.platform.gac.res3.sdk.core.Res3RequestResolver;
import com.garralin.platform.gac.res3.sdk.core.Res3ServiceProvider;
import com.gw.base.util.GutilClass;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.springframework.cglib.beans.BeanMap;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.DefaultUriBuilderFactory;
import org.springframework.web.util.DefaultUriBuilderFactory.EncodingMode;

public class SpringRes3RequestResolver extends Res3RequestResolver {
	//基于SpringRestTemplate实现底层请求方式
	private RestTemplate template = new RestTemplate();
	{
		// 参数已由toUrlParams编码，地址原样使用
		DefaultUriBuilderFactory uriFactory = new DefaultUriBuilderFactory();
		uriFactory.setEncodingMode(EncodingMode.NONE);
		template.setUriTemplateHandler(uriFactory);
	}
	
	public RestTemplate getTemplate() {
		return template;
	}

	/**
	 * Replacing the template drops the no-encoding URI handler set in the initializer, so a
	 * template passed in here is used with whatever URI handling it already has.
	 */
	public void setTemplate(RestTemplate template) {
		this.template = template;
	}

	@Override
	public Object doRequest(String serviceProvider, Res3Method res3Method, Object[] args) throws Throwable {
		// The provider name selects the issuer, headers and default params; e.g. an issuer ending
		// without a slash plus "/api/list" gives the full request address.
		Res3ServiceProvider provider = Res3ServiceProvider.get(serviceProvider);
		String url = provider.getIssuer()+res3Method.getUrl();
		
		// POST, PUT and PATCH send a body; any other verb sends the params on the query string.
		HttpMethod md = HttpMethod.resolve(res3Method.getHttpMethod());
		
		HttpHeaders headers = provider.getHeaders();
		MultiValueMap<String, Object> param = provider.getParams();
		String bodyStr = null;
		//解析
		Class<?>[] typs = res3Method.getMethod().getParameterTypes();
		Parameter[] parameters = res3Method.getMethod().getParameters();
		// Parameter types, reflected parameters and args are read by the same index, so args must
		// follow the declared parameter order.
		if(args!=null) {
			for (int i = 0; i < args.length; i++) {
				Object arg = args[i];
				Class<?> ty = typs[i];
				Parameter p = parameters[i];
				
				RequestBody rb = p.getAnnotation(RequestBody.class);
				// Each @RequestBody argument overwrites bodyStr, so only the last one is sent.
				if(rb!=null) {
					bodyStr = JSON.toJSONString(arg);
					
				}else {
					// Without a @RequestParam name the reflected name is used, which is only meaningful
					// when parameter names are kept at compile time.
					String pkey = p.getName();
					RequestParam rp = AnnotatedElementUtils.getMergedAnnotation(p, RequestParam.class);
					if(rp!=null&&!rp.value().isEmpty()) {
						pkey = rp.value();
					}
					// Simple value types are added even when null; toUrlParams later leaves null
					// values out of the query string.
					if(GutilClass.isSimpleValueType(ty)) {
						param.add(pkey, arg);
					}else if(arg==null) {
						// 空值不传
					}else if(Collection.class.isAssignableFrom(ty)) {
						Collection coll = (Collection)arg;
						for (Object f : coll) {
							if(f!=null) {
								param.add(pkey, String.valueOf(f));
							}
						}
					}else if(ty.isArray()) {
						int len = Array.getLength(arg);
				        for (int k = 0; k < len; k++) {
				            Object v = Array.get(arg, k);
					        if(v!=null) {
					        	param.add(pkey, String.valueOf(v));
					        }
				        }
					}else {
						// Other objects are flattened through their bean properties, one param per
						// property name. Array and ArrayList property values expand into repeated
						// keys, and any other value, null included, is added whole.
						BeanMap bm = BeanMap.create(arg);
						if(bm!=null&&!bm.isEmpty()) {
							Set keyset = bm.keySet();
				            for (Object se : keyset) {
				            	Object o = bm.get(se);
				            	if(o!=null&&o.getClass().isArray()) {
				            		int len = Array.getLength(o);
							        for (int k = 0; k < len; k++) {
							            Object v = Array.get(o, k);
								        if(v!=null) {
								        	param.add(se.toString(), String.valueOf(v));
								        }
							        }
								}else if(o instanceof ArrayList) {
									ArrayList oArr = (ArrayList) o;
									for(int k=0;k<oArr.size();k++) {
										param.add(se.toString(), oArr.get(k));	
									}
								}else {
									param.add(se.toString(), o);
								}
				            }
						}
					}
				}
			}
		}
		HttpEntity<?> httpEntity = null;
		ResponseEntity<String> responseEntity = null;
		
		if(md==HttpMethod.POST||md==HttpMethod.PUT||md==HttpMethod.PATCH) {
			if(bodyStr!=null) {
				headers.setContentType(MediaType.APPLICATION_JSON);
				httpEntity = new HttpEntity<String>(bodyStr,headers);
				// With a JSON body, the collected params travel on the query string instead of in
				// the body.
				if(param.size()>0) {
					url = url+"?"+toUrlParams(param);
				}
			}else {
				// Without a @RequestBody argument, the param map itself becomes the body and is
				// written by RestTemplate's message converters as a form map.
				httpEntity = new HttpEntity<MultiValueMap<String, Object>>(param,headers);
			}
			
			responseEntity = template.exchange(url, md, httpEntity, String.class);
		}else {
			httpEntity = new HttpEntity<String>(null,headers);
			if(param.size()>0) {
				url = url+"?"+toUrlParams(param);
			}
			// param is also passed as URI variables, which fill any {name} placeholders in the
			// path.
			responseEntity =template.exchange(url, md, httpEntity, String.class,param);
		}
		
		String res = responseEntity.getBody();
		// Only status 200 counts as success here. Any other status that reaches this line, e.g.
		// 201, and any parse failure raise a RuntimeException carrying the raw response body.
		if(responseEntity.getStatusCodeValue()==HttpStatus.OK.value()) {
			Class<?> returnType = res3Method.getMethod().getReturnType();
			if(returnType==String.class) {
				return res;
			}else if(returnType==List.class) {
				//解析泛型
				Class<?> rt = getListGenericTypes(res3Method.getMethod());
			    try {
			    	return JSON.parseArray(res, rt);
				} catch (Exception e) {
					throw new RuntimeException(res);
				}
			}else {
				try {
					return JSON.parseObject(res, returnType);
				} catch (Exception e) {
					throw new RuntimeException(res);
				}
			}
		}else {
			throw new RuntimeException(res);
		}
	}
	
	/**
	 * Returns the first type argument of the generic return type, e.g. User for List<User>, or
	 * Object for a raw List.
	 */
	private static Class<?> getListGenericTypes(Method method) {  
        Type type = method.getGenericReturnType();  
        if (type instanceof ParameterizedType) {  
            ParameterizedType pt = (ParameterizedType) type;  
            return (Class<?>) pt.getActualTypeArguments()[0];  
        }  
        return Object.class;  
    } 
	
	/**
	 * Joins each non-null value as key=value with "&", repeating a key once per value. Only the
	 * value is URL-encoded as UTF-8, e.g. ids [1,2] and q ["a b"] give ids=1&ids=2&q=a+b.
	 */
	private static String toUrlParams(MultiValueMap<String, Object> params) throws Exception { 
        StringBuilder sb = new StringBuilder(); 
        for (String key: params.keySet()) { 
            List<Object> list = params.get(key);
            if(list!=null &&list.size()>0) {
            	for(Object value :list) {
            		if(value!=null) {
            			if (sb.length() > 0) { 
	                        sb.append("&"); 
	                    } 
			            sb.append(key).append("=").append(URLEncoder.encode(value.toString(),"UTF-8")); 
            		}
            	}
            }
        } 
        return sb.toString(); 
    }

}
