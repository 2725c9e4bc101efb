// Stand-in for the runtime's multitenancy tenant provider service.
package com.sap.cds.services.mt;

import com.sap.cds.services.Service;

import java.util.List;

public interface TenantProviderService extends Service {

	String DEFAULT_NAME = "TenantProviderService$Default";

	List<String> readTenants();
}
