// Stand-in for the runtime's localized message provider SPI.
package com.sap.cds.services.messages;

import java.util.Locale;

public interface LocalizedMessageProvider {

	String get(String code, Object[] args, Locale locale);
}
