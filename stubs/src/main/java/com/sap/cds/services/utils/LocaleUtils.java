// Stand-in for the runtime's locale utilities.
package com.sap.cds.services.utils;

import java.util.Locale;

public class LocaleUtils {

	/** The locale to look up a message bundle with: the given one, else the default. */
	public static Locale getLocaleForBundle(Locale locale) {
		return locale != null ? locale : Locale.getDefault();
	}
}
