/*
 * Builds a stateless Spring Security filter chain that checks JWT bearer tokens once the CDS
 * runtime has a binding to the identity service. The bean method first requires the identity
 * feature bean to be active. It then sets stateless sessions and passes the same HttpSecurity
 * builder to the shared HttpSecurityConfigurer. Last it turns on the OAuth2 resource server with
 * default JWT handling. The nested condition reads the bindings from the runtime that
 * BootstrapCache holds for the Spring environment.
 */
package com.sap.cds.framework.spring.config.auth.identity;

import com.sap.cds.framework.spring.config.auth.HttpSecurityConfigurer;
import com.sap.cds.framework.spring.config.runtime.BootstrapCache;
import com.sap.cds.services.utils.IdentityUtils;
import com.sap.cloud.security.spring.config.IdentityServiceConfiguration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.context.annotation.Conditional;
import org.springframework.core.annotation.Order;
import org.springframework.core.type.AnnotatedTypeMetadata;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.web.SecurityFilterChain;

/**
 * Requires the identity library, Spring Security and JWT classes on the classpath plus a service
 * binding to the identity service; a match also suppresses the mock users chain.
 */
@AutoConfiguration
@ConditionalOnClass({ IdentityServiceConfiguration.class, HttpSecurity.class, Jwt.class })
@Conditional(IdentitySecurityConfig.IdentityConfiguredCondition.class)
@ConditionalOnWebApplication
@EnableWebSecurity
@Order(1000) // before Spring Boot default filter chain
public class IdentitySecurityConfig {

	private static final Logger logger = LoggerFactory.getLogger(IdentitySecurityConfig.class);

	@Autowired
	private HttpSecurityConfigurer httpSecurityConfigurer;

	@Autowired
	private IdentityFeature identityFeature;

	@Bean
	public SecurityFilterChain identityFilterChain(HttpSecurity http) throws Exception {
		// The application fails to start when the feature bean reports that it is inactive,
		// instead of serving requests through a chain that may not check tokens as the feature
		// expects.
		if (!identityFeature.isActive()) {
			throw new IllegalStateException("Identity configuration requires an active identity feature. Alternatively, remove the binding to the identity service AND provide your own configuration.");
		}

		// Stateless sessions keep authentication out of any HTTP session, so every request must
		// carry its own token.
		http
			.sessionManagement(session -> session.sessionCreationPolicy(SessionCreationPolicy.STATELESS));
		// The shared configurer works on the same builder, so the rules it adds go into this
		// chain, between the session setup and the resource server setup.
		httpSecurityConfigurer.configure(http);
		// Default JWT settings leave token decoding to the JwtDecoder that the application context
		// provides.
		http
			.oauth2ResourceServer(resourceServer -> resourceServer.jwt(Customizer.withDefaults()));

		logger.info("Activated identity security configuration");
		// A HttpSecurity builder can be built only once; Spring gives each filter chain bean
		// method its own instance.
		return http.build();
	}

	/**
	 * Matches when there is a service binding to the identity service.
	 */
	static class IdentityConfiguredCondition implements Condition {

		@Override
		public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
			// An empty list of identity bindings means the condition does not match, and then none
			// of this configuration is loaded.
			return !new IdentityUtils(BootstrapCache.get(context.getEnvironment()).getCdsRuntime()).getIasServiceBindings().isEmpty();
		}
	}

}
