// Stand-in for the runtime's unchecked service exception.
package com.sap.cds.services;

public class ServiceException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ServiceException(String message) {
		super(message);
	}
}
