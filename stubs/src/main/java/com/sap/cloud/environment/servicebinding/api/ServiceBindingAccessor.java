// Stand-in for the service binding library's accessor of bindings.
package com.sap.cloud.environment.servicebinding.api;

import java.util.List;

@FunctionalInterface
public interface ServiceBindingAccessor {

	List<ServiceBinding> getServiceBindings();
}
