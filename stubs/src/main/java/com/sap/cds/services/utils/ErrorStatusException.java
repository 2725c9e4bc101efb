// Stand-in for the runtime's service exception with an error status; a Throwable argument is its
// cause.
package com.sap.cds.services.utils;

import com.sap.cds.services.ErrorStatus;
import com.sap.cds.services.ServiceException;

import org.slf4j.helpers.MessageFormatter;

public class ErrorStatusException extends ServiceException {

	private static final long serialVersionUID = 1L;

	public ErrorStatusException(ErrorStatus status, Object... args) {
		super(MessageFormatter.arrayFormat(status.getDescription(), args).getMessage());
		if (args.length > 0 && args[args.length - 1] instanceof Throwable cause) {
			initCause(cause);
		}
	}
}
