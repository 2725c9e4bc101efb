// Stand-in for the runtime's JSON converter: reads JSON with Jackson into maps seen through the
// requested data interface of a model type, and writes data as JSON.
package com.sap.cds;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sap.cds.ql.CdsName;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.CdsStructuredType;

import java.beans.Introspector;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CdsJsonConverter {

	public enum UnknownPropertyHandling { IGNORE, REJECT }

	private static final ObjectMapper mapper = new ObjectMapper();

	private final CdsModel model;
	private final UnknownPropertyHandling unknownPropertyHandling;

	private CdsJsonConverter(CdsModel model, UnknownPropertyHandling unknownPropertyHandling) {
		this.model = model;
		this.unknownPropertyHandling = unknownPropertyHandling;
	}

	public static Builder builder(CdsModel model) {
		return new Builder(model);
	}

	public <T> T fromJsonObject(String json, Class<T> type) {
		return data(read(json, new TypeReference<LinkedHashMap<String, Object>>() {}), type);
	}

	public <T> List<T> fromJsonArray(String json, Class<T> type) {
		return read(json, new TypeReference<List<LinkedHashMap<String, Object>>>() {}).stream()
				.map(map -> data(map, type)).toList();
	}

	public String toJson(CdsData data) {
		return write(new LinkedHashMap<>(data));
	}

	public String toJson(List<? extends CdsData> data) {
		return write(data.stream().map(LinkedHashMap::new).toList());
	}

	private static <T> T read(String json, TypeReference<T> type) {
		try {
			return mapper.readValue(json, type);
		} catch (JsonProcessingException e) {
			throw new CdsJsonConverterException("Invalid JSON: " + e.getOriginalMessage(), e);
		}
	}

	private static String write(Object value) {
		try {
			return mapper.writeValueAsString(value);
		} catch (JsonProcessingException e) {
			throw new CdsJsonConverterException("Cannot write JSON", e);
		}
	}

	private <T> T data(Map<String, Object> map, Class<T> type) {
		CdsName name = type.getAnnotation(CdsName.class);
		CdsStructuredType structuredType = model.findStructuredType(name == null ? type.getName() : name.value())
				.orElseThrow(() -> new CdsJsonConverterException("No model type for " + type.getName(), null));
		if (unknownPropertyHandling == UnknownPropertyHandling.REJECT) {
			map.keySet().stream().filter(key -> !structuredType.getElementNames().contains(key)).findFirst()
					.ifPresent(key -> {
						throw new CdsJsonConverterException("Unknown property '" + key + "' of " + structuredType.getQualifiedName(), null);
					});
		}
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
				(proxy, method, args) -> method.getDeclaringClass().isInstance(map) ? method.invoke(map, args)
						: access(map, structuredType, method, args)));
	}

	/** Getters read and setters write the key of the element that the accessor names. */
	private static Object access(Map<String, Object> map, CdsStructuredType type, Method method, Object[] args) {
		String property = Introspector.decapitalize(method.getName().replaceFirst("^(get|set|is)", ""));
		String key = type.getElementNames().stream().map(String::valueOf).filter(property::equalsIgnoreCase)
				.findFirst().orElse(property);
		if (method.getName().startsWith("set")) {
			map.put(key, args[0]);
			return null;
		}
		return map.get(key);
	}

	public static class Builder {

		private final CdsModel model;
		private UnknownPropertyHandling unknownPropertyHandling = UnknownPropertyHandling.IGNORE;

		private Builder(CdsModel model) {
			this.model = model;
		}

		public Builder unknownPropertyHandling(UnknownPropertyHandling handling) {
			this.unknownPropertyHandling = handling;
			return this;
		}

		public CdsJsonConverter build() {
			return new CdsJsonConverter(model, unknownPropertyHandling);
		}
	}
}
