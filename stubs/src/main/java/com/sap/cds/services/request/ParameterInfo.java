// Stand-in for the runtime's request parameter info.
package com.sap.cds.services.request;

import java.util.Locale;

public interface ParameterInfo {

	String getHeader(String name);

	String getQueryParameter(String name);

	Locale getLocale();
}
