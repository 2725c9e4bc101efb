/*
 * Builds a stateless OAuth2 resource-server filter chain that authenticates XSUAA JWTs. It first
 * demands an active XsuaaFeature, then reads the configured authentication type through
 * XsuaaUtils. After that it sets stateless sessions, applies the shared HttpSecurity rules and
 * installs a JWT converter built from the XSUAA service configuration. A chain is returned only
 * for the XSUAA type; any other type stops startup with an exception.
 */
package com.sap.cds.framework.spring.config.auth.xsuaa;

import com.sap.cds.framework.spring.config.auth.HttpSecurityConfigurer;
import com.sap.cds.framework.spring.config.auth.XsuaaConfiguredCondition;
import com.sap.cds.services.runtime.CdsRuntime;
import com.sap.cds.services.utils.XsuaaUtils;
import com.sap.cloud.security.xsuaa.XsuaaServiceConfiguration;
import com.sap.cloud.security.xsuaa.token.TokenAuthenticationConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.core.annotation.Order;
import org.springframework.core.convert.converter.Converter;
import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.web.SecurityFilterChain;

@AutoConfiguration
@ConditionalOnClass({ XsuaaServiceConfiguration.class, HttpSecurity.class, Jwt.class})
@Conditional(XsuaaConfiguredCondition.class)
@ConditionalOnWebApplication
@EnableWebSecurity
@Order(1000) // before Spring Boot default filter chain
public class XsuaaSecurityConfig {
	
	private static final Logger logger = LoggerFactory.getLogger(XsuaaSecurityConfig.class);
	
	@Autowired
	private CdsRuntime runtime;
	
	@Autowired
	private XsuaaServiceConfiguration xsuaaServiceConfiguration;
	
	@Autowired
	private HttpSecurityConfigurer httpSecurityConfigurer;
	
	// The default bean reports false, so this is true only when another XsuaaFeature bean replaces
	// it.
	@Autowired
	private XsuaaFeature xsuaaFeature;

	@Bean
	public SecurityFilterChain xsuaaFilterChain(HttpSecurity http) throws Exception {		
		// Checked before touching HttpSecurity so a missing feature fails startup with a clear
		// message.
		if (!xsuaaFeature.isActive()) {
			throw new IllegalStateException("XSUAA configuration requires dependency to cds-feature-xsuaa. Alternatively, deactivate this security configuration with property 'cds.security.xsuaa.enabled: false' AND provide your own configuration.");
		}
		XsuaaUtils.AuthenticationType authType = new XsuaaUtils(runtime).configuredAuthenticationType();
		
		// STATELESS creates no HTTP session, so every request must carry its own bearer token.
		http
			.sessionManagement(session -> session.sessionCreationPolicy(SessionCreationPolicy.STATELESS));
		httpSecurityConfigurer.configure(http);
		// Each validated JWT is turned into the authentication token by the converter below.
		http
			.oauth2ResourceServer(resourceServer -> resourceServer.jwt(jwt -> jwt.jwtAuthenticationConverter(getJwtAuthoritiesConverter())));
	
		// Only XSUAA builds the chain; every other type reaches the default branch and throws,
		// even though HttpSecurity was already configured.
		switch(authType) {
			case XSUAA:
				logger.info("Activated XSUAA security configuration");
				return http.build();
			default:
				throw new IllegalStateException("Configuration error: Can't configure authentication without a binding to XSUAA service");
		}
	}
	
	// With local scopes as authorities, the converter drops the application-name prefix, so a
	// scope like "<app>.Read" becomes the authority "Read".
	private Converter<Jwt, AbstractAuthenticationToken> getJwtAuthoritiesConverter() {
        TokenAuthenticationConverter converter = new TokenAuthenticationConverter(xsuaaServiceConfiguration);
        converter.setLocalScopeAsAuthorities(true);
        return converter;
    }

}
