// Stand-in for the runtime's error status type.
package com.sap.cds.services;

public interface ErrorStatus {

	String getDescription();
}
