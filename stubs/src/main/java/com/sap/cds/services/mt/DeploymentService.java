// Stand-in for the runtime's multitenancy deployment service.
package com.sap.cds.services.mt;

import com.sap.cds.services.Service;

import java.util.Map;

public interface DeploymentService extends Service {

	String DEFAULT_NAME = "DeploymentService$Default";

	void subscribe(String tenant, Map<String, Object> options);
}
