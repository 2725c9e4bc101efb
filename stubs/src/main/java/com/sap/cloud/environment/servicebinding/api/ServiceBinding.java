// Stand-in for a service binding of the service binding library: one entry of VCAP_SERVICES.
package com.sap.cloud.environment.servicebinding.api;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Here ServiceBinding is a class built from its four values; in the service binding library it is
 * an interface, and that interface also gives the service plan, which this stub lacks.
 */
public class ServiceBinding {

	private final String name;
	private final String serviceName;
	private final List<String> tags;
	private final Map<String, Object> credentials;

	public ServiceBinding(String name, String serviceName, List<String> tags, Map<String, Object> credentials) {
		this.name = name;
		this.serviceName = serviceName;
		this.tags = tags;
		this.credentials = credentials;
	}

	public Optional<String> getName() { return Optional.ofNullable(name); }
	public Optional<String> getServiceName() { return Optional.ofNullable(serviceName); }
	public List<String> getTags() { return tags; }
	public Map<String, Object> getCredentials() { return credentials; }
}
