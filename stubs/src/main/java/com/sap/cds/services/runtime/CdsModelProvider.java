// Stand-in for the runtime's model provider SPI.
package com.sap.cds.services.runtime;

import com.sap.cds.reflect.CdsModel;

public interface CdsModelProvider {

	CdsModel get();
}
