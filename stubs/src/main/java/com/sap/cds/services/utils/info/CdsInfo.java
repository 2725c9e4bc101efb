// Stand-in for the runtime's info contributor SPI.
package com.sap.cds.services.utils.info;

import java.util.Map;

public interface CdsInfo {

	enum Details { LOW, HIGH }

	Map<String, Object> info(Details details);

	String name();
}
