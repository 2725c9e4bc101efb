/*
 * Sets up Spring Security for XSUAA-based OAuth 2 when the XSUAA, Spring Security and JWT classes
 * are present and XsuaaConfiguredCondition matches. The configure method makes requests stateless,
 * hands endpoint rules to ConfigureServletAdapterSecurity along with the CDS runtime, and turns
 * bearer JWTs into authentication tokens. That conversion uses a converter built from the injected
 * XSUAA service configuration.
 */
package com.sap.cds.framework.spring.config.auth;

import com.sap.cds.services.runtime.CdsRuntime;
import com.sap.cloud.security.xsuaa.XsuaaServiceConfiguration;
import com.sap.cloud.security.xsuaa.token.TokenAuthenticationConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.core.convert.converter.Converter;
import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.config.annotation.web.WebSecurityConfigurer;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.oauth2.jwt.Jwt;

@Configuration
@ConditionalOnClass({ XsuaaServiceConfiguration.class, WebSecurityConfigurer.class, Jwt.class })
@Conditional(XsuaaConfiguredCondition.class)
@EnableWebSecurity
@Order(1000)
public class XsuaaSecurityConfig extends WebSecurityConfigurerAdapter {

  private static final Logger logger = LoggerFactory.getLogger(XsuaaSecurityConfig.class);

  @Autowired
  private XsuaaServiceConfiguration xsuaaServiceConfiguration;

  @Autowired
  private CdsRuntime cdsRuntime;

  @Override
  protected void configure(HttpSecurity http) throws Exception {
    // No HTTP session is created or used to hold the security context, so each request must carry
    // its own token.
    http.sessionManagement().sessionCreationPolicy(SessionCreationPolicy.STATELESS);
    ConfigureServletAdapterSecurity.configure(cdsRuntime, http);
    // Bearer tokens are validated as JWTs and then mapped to an authentication token with
    // authorities by the XSUAA converter.
    http.oauth2ResourceServer().jwt().jwtAuthenticationConverter(getJwtAuthoritiesConverter());
    logger.info("Activated XSUAA security configuration based on OAuth 2");
  }

  Converter<Jwt, AbstractAuthenticationToken> getJwtAuthoritiesConverter() {
    TokenAuthenticationConverter converter = new TokenAuthenticationConverter(xsuaaServiceConfiguration);
    // Authorities are the scope names without the XSUAA application prefix, so role checks can use
    // the short local names.
    converter.setLocalScopeAsAuthorities(true);
    return converter;
  }
}
