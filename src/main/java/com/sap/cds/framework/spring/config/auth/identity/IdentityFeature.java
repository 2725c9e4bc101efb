/*
 * Flag telling whether the identity feature is active; the fallback bean returns false.
 */
package com.sap.cds.framework.spring.config.auth.identity;

public interface IdentityFeature {
	
	boolean isActive();
	
}
