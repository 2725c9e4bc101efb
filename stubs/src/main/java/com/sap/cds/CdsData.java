// Stand-in for the runtime's data map.
package com.sap.cds;

import java.util.Map;

public interface CdsData extends Map<String, Object> {
}
