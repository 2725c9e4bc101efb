package com.sap.cds.framework.spring.config.auth.xsuaa;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;

/**
 * Provides an inactive {@link XsuaaFeature} if no other XSUAA feature is available.
 */
@AutoConfiguration
public class DefaultXsuaaFeatureConfig {

	/**
	 * Acts only as a fallback: any other XsuaaFeature bean replaces it, and this one always
	 * reports inactive.
	 */
	@Bean
	@ConditionalOnMissingBean
	public XsuaaFeature xsuaaFeature() {
		return () -> false;
	}
	
}
