// Stand-in for a class of the identity security library: it marks the library on the class path.
package com.sap.cloud.security.spring.config;

public class IdentityServiceConfiguration {
}
