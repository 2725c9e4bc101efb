// Stand-in for a servlet protocol adapter: a Spring HttpRequestHandler at /api/** that serves each
// service of the model at /api/<Service>/**. GET answers JSON with the service, its entities, the
// request context's user and locale. Services with @requires 'any' are public; a @restrict that
// grants events to 'any' makes their HTTP methods public.
package com.sap.cds.adapter.api;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sap.cds.adapter.ServletAdapterFactory;
import com.sap.cds.adapter.UrlResourcePath;
import com.sap.cds.services.runtime.CdsRuntime;
import com.sap.cds.services.runtime.CdsRuntimeAware;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import org.springframework.web.HttpRequestHandler;

public class ApiAdapterFactory implements ServletAdapterFactory, CdsRuntimeAware {

	private static final String BASE_PATH = "/api";
	private static final Map<String, List<String>> METHODS = Map.of("READ", List.of("GET"), "CREATE", List.of("POST"),
			"UPDATE", List.of("PUT", "PATCH"), "DELETE", List.of("DELETE"));

	private CdsRuntime runtime;

	@Override
	public void setCdsRuntime(CdsRuntime runtime) {
		this.runtime = runtime;
	}

	@Override
	public boolean isEnabled() {
		return true;
	}

	@Override
	public String[] getMappings() {
		return new String[] { BASE_PATH + "/**" };
	}

	@Override
	public UrlResourcePath getServletPath() {
		return new UrlResourcePath(BASE_PATH + "/**", false, List.of(), services().map(service -> {
			Map<String, Object> definition = runtime.getCdsModel().definitions().get(service);
			List<String> publicEvents = values(definition.get("@restrict")).stream()
					.filter(r -> r instanceof Map<?, ?> m && values(m.get("to")).contains("any"))
					.flatMap(r -> values(((Map<?, ?>) r).get("grant")).stream())
					.flatMap(event -> METHODS.getOrDefault(event, List.of()).stream()).distinct().toList();
			return new UrlResourcePath(BASE_PATH + "/" + service + "/**", values(definition.get("@requires")).contains("any"),
					publicEvents, List.of());
		}).toList());
	}

	@Override
	public Object create() {
		return (HttpRequestHandler) this::handle;
	}

	private Stream<String> services() {
		return runtime.getCdsModel().definitions().entrySet().stream()
				.filter(e -> "service".equals(e.getValue().get("kind"))).map(Map.Entry::getKey);
	}

	private static List<?> values(Object value) {
		return value == null ? List.of() : value instanceof Collection<?> c ? List.copyOf(c) : List.of(value);
	}

	private void handle(HttpServletRequest request, HttpServletResponse response) {
		String path = request.getRequestURI().substring(request.getContextPath().length() + BASE_PATH.length());
		String service = path.replaceFirst("^/", "").split("/")[0];
		runtime.requestContext().run(context -> {
			Locale locale = context.getParameterInfo() != null ? context.getParameterInfo().getLocale() : request.getLocale();
			try {
				if (services().noneMatch(service::equals)) {
					response.setStatus(HttpServletResponse.SC_NOT_FOUND);
					response.setContentType("text/plain;charset=UTF-8");
					response.getWriter().write(runtime.getLocalizedMessage("Service '{}' not found", new Object[] { service }, locale));
				} else if (!"GET".equals(request.getMethod())) {
					response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
				} else {
					Map<String, Object> result = new LinkedHashMap<>();
					result.put("service", service);
					result.put("entities", runtime.getCdsModel().definitions().entrySet().stream()
							.filter(e -> "entity".equals(e.getValue().get("kind")) && e.getKey().startsWith(service + "."))
							.map(Map.Entry::getKey).toList());
					result.put("user", context.getUserInfo().getName());
					result.put("locale", locale.toLanguageTag());
					response.setContentType("application/json");
					new ObjectMapper().writeValue(response.getOutputStream(), result);
				}
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		});
	}
}
