// Stand-in for the runtime's description of a data source found in a service binding.
package com.sap.cds.services.datasource;

public class DataSourceDescriptor {

	private final String name;
	private final String url;
	private final String driverClassName;
	private final String username;
	private final String password;
	private final String credentialType;

	public DataSourceDescriptor(String name, String url, String driverClassName, String username, String password,
			String credentialType) {
		this.name = name;
		this.url = url;
		this.driverClassName = driverClassName;
		this.username = username;
		this.password = password;
		this.credentialType = credentialType;
	}

	public String getName() { return name; }
	public String getUrl() { return url; }
	public String getDriverClassName() { return driverClassName; }
	public String getUsername() { return username; }
	public String getPassword() { return password; }
	public String getCredentialType() { return credentialType; }
}
