// Stand-in for the runtime's service binding utilities.
package com.sap.cds.services.utils.environment;

import com.sap.cloud.environment.servicebinding.api.ServiceBinding;

public class ServiceBindingUtils {

	/** Whether the binding is of the given service or has the given tag. */
	public static boolean matches(ServiceBinding binding, String serviceOrTag) {
		return binding.getServiceName().filter(serviceOrTag::equals).isPresent() || binding.getTags().contains(serviceOrTag);
	}
}
