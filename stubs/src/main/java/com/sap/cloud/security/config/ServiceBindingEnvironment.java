// Stand-in for the security library's environment over the bindings of an accessor.
package com.sap.cloud.security.config;

import com.sap.cloud.environment.servicebinding.api.ServiceBindingAccessor;

public class ServiceBindingEnvironment {

	private final ServiceBindingAccessor accessor;

	public ServiceBindingEnvironment(ServiceBindingAccessor accessor) {
		this.accessor = accessor;
	}
}
