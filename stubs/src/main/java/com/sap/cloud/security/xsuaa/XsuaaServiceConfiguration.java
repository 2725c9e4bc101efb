// Stand-in for the XSUAA library's service configuration.
package com.sap.cloud.security.xsuaa;

public interface XsuaaServiceConfiguration {

	String getAppId();

	String getClientId();

	String getUaaUrl();
}
