// Stand-in for the runtime's service interface.
package com.sap.cds.services;

public interface Service {

	String getName();
}
