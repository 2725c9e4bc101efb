// Stand-in for the runtime's parameter info provider SPI.
package com.sap.cds.services.runtime;

import com.sap.cds.services.request.ParameterInfo;

public interface ParameterInfoProvider {

	ParameterInfo get();
}
