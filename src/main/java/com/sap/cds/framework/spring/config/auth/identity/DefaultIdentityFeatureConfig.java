package com.sap.cds.framework.spring.config.auth.identity;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;

/**
 * Provides an inactive {@link IdentityFeature} if no other identity feature is available.
 */
@AutoConfiguration
public class DefaultIdentityFeatureConfig {

	/**
	 * Acts only as a fallback: any other IdentityFeature bean replaces it, and this one always
	 * reports inactive.
	 */
	@Bean
	@ConditionalOnMissingBean
	public IdentityFeature identityFeature() {
		return () -> false;
	}
	
}
