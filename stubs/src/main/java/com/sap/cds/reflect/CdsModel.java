// Stand-in for the runtime's model: the definitions of the CSN JSON at 'cds.model.csnPath' on the
// class path, empty when there is none.
package com.sap.cds.reflect;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public class CdsModel {

	private final Map<String, Map<String, Object>> definitions;

	private CdsModel(Map<String, Map<String, Object>> definitions) {
		this.definitions = definitions;
	}

	public static CdsModel read(String csnPath) {
		try (InputStream csn = Thread.currentThread().getContextClassLoader().getResourceAsStream(csnPath)) {
			if (csn == null) {
				return new CdsModel(Map.of());
			}
			Map<String, Map<String, Map<String, Object>>> root = new ObjectMapper().readValue(csn,
					new TypeReference<Map<String, Map<String, Map<String, Object>>>>() {});
			return new CdsModel(root.getOrDefault("definitions", new LinkedHashMap<>()));
		} catch (IOException e) {
			throw new UncheckedIOException("Invalid model " + csnPath, e);
		}
	}

	/** The definitions by name, each with its 'kind', elements and annotations. */
	public Map<String, Map<String, Object>> definitions() {
		return definitions;
	}

	/** Entities and types with elements. */
	public Optional<CdsStructuredType> findStructuredType(String name) {
		return Optional.ofNullable(definitions.get(name)).filter(d -> d.get("elements") instanceof Map)
				.map(d -> new CdsStructuredType(name, ((Map<?, ?>) d.get("elements")).keySet()));
	}
}
