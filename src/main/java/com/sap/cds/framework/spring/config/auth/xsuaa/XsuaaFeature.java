/*
 * Flag telling whether XSUAA support is active; the fallback bean returns false.
 */
package com.sap.cds.framework.spring.config.auth.xsuaa;

public interface XsuaaFeature {
	
	boolean isActive();
	
}
