// Stand-in for the runtime's error statuses.
package com.sap.cds.services.utils;

import com.sap.cds.services.ErrorStatus;

public enum CdsErrorStatuses implements ErrorStatus {

	JDBC_CONNECTION_FAILED("Failed to obtain a JDBC connection");

	private final String description;

	CdsErrorStatuses(String description) {
		this.description = description;
	}

	@Override
	public String getDescription() {
		return description;
	}
}
