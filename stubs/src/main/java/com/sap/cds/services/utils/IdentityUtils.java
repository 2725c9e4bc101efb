// Stand-in for the runtime's identity utilities.
package com.sap.cds.services.utils;

import com.sap.cds.services.runtime.CdsRuntime;
import com.sap.cds.services.utils.environment.ServiceBindingUtils;
import com.sap.cloud.environment.servicebinding.api.ServiceBinding;

import java.util.List;

public class IdentityUtils {

	private final CdsRuntime runtime;

	public IdentityUtils(CdsRuntime runtime) {
		this.runtime = runtime;
	}

	public List<ServiceBinding> getIasServiceBindings() {
		return runtime.getEnvironment().getServiceBindings().filter(b -> ServiceBindingUtils.matches(b, "identity")).toList();
	}

	public List<ServiceBinding> getXsuaaServiceBindings() {
		return new XsuaaUtils(runtime).getXsuaaServiceBindings();
	}
}
