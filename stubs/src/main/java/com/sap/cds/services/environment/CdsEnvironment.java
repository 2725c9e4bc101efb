// Stand-in for the runtime's environment: the bound properties and the service bindings.
package com.sap.cds.services.environment;

import com.sap.cloud.environment.servicebinding.api.ServiceBinding;

import java.util.List;
import java.util.stream.Stream;

public class CdsEnvironment {

	private final CdsProperties cdsProperties;
	private final List<ServiceBinding> serviceBindings;

	public CdsEnvironment(CdsProperties cdsProperties, List<ServiceBinding> serviceBindings) {
		this.cdsProperties = cdsProperties;
		this.serviceBindings = serviceBindings;
	}

	public CdsProperties getCdsProperties() {
		return cdsProperties;
	}

	public Stream<ServiceBinding> getServiceBindings() {
		return serviceBindings.stream();
	}
}
