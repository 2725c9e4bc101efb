// Stand-in for the runtime's interface of objects that the service loader hands the runtime.
package com.sap.cds.services.runtime;

public interface CdsRuntimeAware {

	void setCdsRuntime(CdsRuntime runtime);
}
