// Stand-in for the runtime's service catalog: the services by name, in the order they were added.
package com.sap.cds.services;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

public class ServiceCatalog {

	private final Map<String, Service> services = new LinkedHashMap<>();

	public synchronized Service getService(String name) {
		return services.get(name);
	}

	public <T extends Service> T getService(Class<T> type, String name) {
		Service service = getService(name);
		return type.isInstance(service) ? type.cast(service) : null;
	}

	public synchronized Stream<Service> getServices() {
		return new ArrayList<>(services.values()).stream();
	}

	public <T extends Service> Stream<T> getServices(Class<T> type) {
		return getServices().filter(type::isInstance).map(type::cast);
	}

	/** Used by the stand-in configurer. */
	public synchronized void add(Service service) {
		services.put(service.getName(), service);
	}
}
