// Stand-in for the JSON converter's exception.
package com.sap.cds;

public class CdsJsonConverterException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public CdsJsonConverterException(String message, Throwable cause) {
		super(message, cause);
	}
}
