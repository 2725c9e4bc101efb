// Stand-in for the XSUAA library's default service configuration: its values from the 'xsuaa.*'
// properties.
package com.sap.cloud.security.xsuaa;

import org.springframework.beans.factory.annotation.Value;

public class XsuaaServiceConfigurationDefault implements XsuaaServiceConfiguration {

	@Value("${xsuaa.xsappname:}")
	private String appId;

	@Value("${xsuaa.clientid:}")
	private String clientId;

	@Value("${xsuaa.url:}")
	private String uaaUrl;

	@Override
	public String getAppId() { return appId; }

	@Override
	public String getClientId() { return clientId; }

	@Override
	public String getUaaUrl() { return uaaUrl; }
}
