// Stand-in for the runtime's application lifecycle service.
package com.sap.cds.services.application;

import com.sap.cds.services.Service;
import com.sap.cds.services.runtime.CdsRuntimeConfigurer;

public interface ApplicationLifecycleService extends Service {

	String DEFAULT_NAME = "ApplicationLifecycleService$Default";

	void applicationProviders(CdsRuntimeConfigurer configurer);

	void applicationPrepared();

	void applicationStarted();
}
