// Stand-in for the security library's holder of the current environment.
package com.sap.cloud.security.config;

public class Environments {

	private static ServiceBindingEnvironment currentEnvironment;
}
