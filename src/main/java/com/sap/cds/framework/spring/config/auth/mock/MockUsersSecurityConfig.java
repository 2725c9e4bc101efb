/*
 * Builds a basic-authentication security filter chain whose users come from the mock-user entries
 * of the CDS properties. It applies only when neither the XSUAA nor the identity security
 * configuration bean exists and the mock-users condition holds. The bean method applies the shared
 * HttpSecurity rules, enables HTTP basic, registers an in-memory DAO provider built from the valid
 * users, disables CSRF and logs a warning banner before building the chain. Users are rendered as
 * JSON for log messages, falling back to the name.
 */
package com.sap.cds.framework.spring.config.auth.mock;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sap.cds.framework.spring.config.auth.HttpSecurityConfigurer;
import com.sap.cds.framework.spring.config.auth.MockUsersConfiguredCondition;
import com.sap.cds.framework.spring.config.auth.identity.IdentitySecurityConfig;
import com.sap.cds.framework.spring.config.auth.xsuaa.XsuaaSecurityConfig;
import com.sap.cds.services.environment.CdsProperties;
import com.sap.cds.services.runtime.CdsRuntime;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.core.annotation.Order;
import org.springframework.security.authentication.dao.DaoAuthenticationProvider;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.provisioning.InMemoryUserDetailsManager;
import org.springframework.security.web.SecurityFilterChain;

@AutoConfiguration(after = { XsuaaSecurityConfig.class, IdentitySecurityConfig.class })
@ConditionalOnClass(HttpSecurity.class)
@ConditionalOnMissingBean({ XsuaaSecurityConfig.class, IdentitySecurityConfig.class })
@Conditional(MockUsersConfiguredCondition.class)
@ConditionalOnWebApplication
@EnableWebSecurity
@Order(1000) // before Spring Boot default filter chain
public class MockUsersSecurityConfig {
	
	private static final Logger logger = LoggerFactory.getLogger(MockUsersSecurityConfig.class);
    // Null fields are left out so unset user properties do not clutter the log lines.
    private static final ObjectMapper mapper = new ObjectMapper().setSerializationInclusion(JsonInclude.Include.NON_NULL);
	
	@Autowired
	private HttpSecurityConfigurer httpSecurityConfigurer;
	
	@Autowired
	private CdsRuntime runtime;
	
	/*
	 * Filter chain authenticating the configured mock users via basic authentication
	 */
	@Bean
	public SecurityFilterChain mockFilterChain(HttpSecurity http) throws Exception {
		// Shared rules from the injected configurer are applied before basic authentication is
		// added on top.
		httpSecurityConfigurer.configure(http);
		http
			.httpBasic(basic -> {});
		
		// Only the map values are used; the keys play no part in authentication.
		Collection<CdsProperties.Security.Mock.User> users = runtime.getEnvironment().getCdsProperties().getSecurity().getMock().getUsers().values();
		// With no users, no custom provider is registered and authentication is left to whatever
		// manager Spring Boot supplies.
		if (users.isEmpty()) {
			logger.warn("No mock users found in configuration. Spring standard authentication manager with default user 'user' (password written to console) is available");
		} else {
			// If every entry is invalid, the provider is still registered, but with an empty
			// store, so it finds no user for any login.
			http.authenticationProvider(buildAuthenticationProvider(users));	
		}
		
		// Disabled so requests authenticated with basic credentials need no CSRF token.
		http.csrf(csrf -> csrf.disable());

		logger.info("*************************************************************************");
		logger.info("*  Security configuration based on mock users found in active profile.  *");
		logger.info("*                 !!! NEVER USE IN PRODUCTIVE MODE !!!                  *");
		logger.info("*************************************************************************");

		return http.build();
	}

	// Turns each valid mock user into UserDetails and serves them from an in-memory manager behind
	// a DaoAuthenticationProvider. Invalid entries are logged and skipped, so the remaining users
	// still load.
	private DaoAuthenticationProvider buildAuthenticationProvider(Collection<CdsProperties.Security.Mock.User> users) {
		List<UserDetails> userDetails = new ArrayList<>();
		for (CdsProperties.Security.Mock.User user : users) {
            if (!user.isValid()) { // skip/warn invalid user definition
                logger.warn("Skipping invalid mock user defintion {} ('name' and 'password' required)", stringifyUser(user));
                continue;
            }
			// The "{noop}" prefix makes the provider's default delegating encoder compare
			// passwords as plain text, e.g. password "pass" is stored as "{noop}pass". Roles are
			// passed through authorities(), so they keep their exact names and get no "ROLE_"
			// prefix.
			userDetails.add(User.builder()
					.username(user.getName())
					.password("{noop}" + user.getPassword())
					.authorities(user.getRoles().toArray(new String[0]))
					.build());
			logger.info("Added mock user {}", stringifyUser(user));
        }
        // The manager refuses two users with the same name, so a duplicate name makes this
        // constructor throw and fails the filter chain bean.
        UserDetailsService userDetailsService = new InMemoryUserDetailsManager(userDetails);
        DaoAuthenticationProvider authenticationProvider = new DaoAuthenticationProvider();
        authenticationProvider.setUserDetailsService(userDetailsService);
        return authenticationProvider;
	}
	
	// Returns JSON without null fields; if serialization throws, only the user name is returned so
	// logging never fails.
	private String stringifyUser(CdsProperties.Security.Mock.User user) {
		try {
			return mapper.writeValueAsString(user);
		} catch (Exception ignore) {
			return user.getName();
		}
	}

}
