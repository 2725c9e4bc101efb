// Stand-in for the runtime's parameter info of an HTTP request: its headers, query and locale.
package com.sap.cds.services.utils.runtime;

import com.sap.cds.services.request.ParameterInfo;
import com.sap.cds.services.runtime.CdsRuntime;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class HttpParameterInfo implements ParameterInfo {

	private final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	private final Map<String, String> queryParameters = new HashMap<>();
	private final Locale locale;

	private HttpParameterInfo(HttpServletRequest request) {
		Collections.list(request.getHeaderNames()).forEach(name -> headers.put(name, request.getHeader(name)));
		request.getParameterMap().forEach((name, values) -> queryParameters.put(name, values[0]));
		this.locale = request.getLocale();
	}

	public static HttpParameterInfo fromRequest(HttpServletRequest request, CdsRuntime runtime) {
		return new HttpParameterInfo(request);
	}

	@Override
	public String getHeader(String name) {
		return headers.get(name);
	}

	@Override
	public String getQueryParameter(String name) {
		return queryParameters.get(name);
	}

	@Override
	public Locale getLocale() {
		return locale;
	}
}
