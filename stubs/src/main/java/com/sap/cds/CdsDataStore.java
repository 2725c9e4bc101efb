// Stand-in for the runtime's data store. For runs: execute() runs one parameterised statement.
package com.sap.cds;

import java.util.List;
import java.util.Map;

public interface CdsDataStore {

	List<Map<String, Object>> execute(String sql, Object... params);
}
