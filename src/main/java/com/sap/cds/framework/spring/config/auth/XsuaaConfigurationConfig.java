/*
 * Registers a default XSUAA service configuration bean when the XSUAA library is on the classpath,
 * loading XSUAA properties from a classpath file and then through XsuaaPropertiesFactory. The bean
 * is skipped if the application defines its own or if XsuaaConfiguredCondition does not match.
 */
package com.sap.cds.framework.spring.config.auth;

import com.sap.cloud.security.xsuaa.XsuaaServiceConfiguration;
import com.sap.cloud.security.xsuaa.XsuaaServiceConfigurationDefault;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.context.annotation.PropertySources;

@Configuration
@ConditionalOnClass({ XsuaaServiceConfiguration.class })
@PropertySources({@PropertySource(value= "classpath:/xsuaa.properties"), @PropertySource(factory = XsuaaPropertiesFactory.class, value="")})
public class XsuaaConfigurationConfig {

  @Bean
  @ConditionalOnMissingBean
  @Conditional(XsuaaConfiguredCondition.class)
  public XsuaaServiceConfiguration xsuaaServiceConfiguration() {
    return new XsuaaServiceConfigurationDefault();
  }
}
