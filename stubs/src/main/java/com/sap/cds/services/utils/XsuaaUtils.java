// Stand-in for the runtime's XSUAA utilities.
package com.sap.cds.services.utils;

import com.sap.cds.services.runtime.CdsRuntime;
import com.sap.cds.services.utils.environment.ServiceBindingUtils;
import com.sap.cloud.environment.servicebinding.api.ServiceBinding;

import java.util.List;

public class XsuaaUtils {

	public enum AuthenticationType { XSUAA, NONE }

	private final CdsRuntime runtime;

	public XsuaaUtils(CdsRuntime runtime) {
		this.runtime = runtime;
	}

	public List<ServiceBinding> getXsuaaServiceBindings() {
		return runtime.getEnvironment().getServiceBindings().filter(b -> ServiceBindingUtils.matches(b, "xsuaa")).toList();
	}

	public AuthenticationType configuredAuthenticationType() {
		return getXsuaaServiceBindings().isEmpty() ? AuthenticationType.NONE : AuthenticationType.XSUAA;
	}
}
