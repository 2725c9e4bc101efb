// Stand-in for the XSUAA and identity feature modules: active XsuaaFeature and IdentityFeature beans.
package com.sap.cds.feature;

import com.sap.cds.framework.spring.config.auth.identity.DefaultIdentityFeatureConfig;
import com.sap.cds.framework.spring.config.auth.identity.IdentityFeature;
import com.sap.cds.framework.spring.config.auth.xsuaa.DefaultXsuaaFeatureConfig;
import com.sap.cds.framework.spring.config.auth.xsuaa.XsuaaFeature;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.context.annotation.Bean;

@AutoConfiguration(before = { DefaultXsuaaFeatureConfig.class, DefaultIdentityFeatureConfig.class })
public class FeatureModulesConfig {

	@Bean
	public XsuaaFeature xsuaaFeature() {
		return () -> true;
	}

	@Bean
	public IdentityFeature identityFeature() {
		return () -> true;
	}
}
