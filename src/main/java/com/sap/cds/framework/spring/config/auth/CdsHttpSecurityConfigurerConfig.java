/*
 * Auto-configures Spring Security for CDS adapter endpoints whenever Spring Security is on the
 * classpath. It supplies a default HttpSecurityConfigurer unless the application defines its own.
 * That default derives its rules from the runtime's servlet resource paths. It can limit the
 * filter chain to CDS base paths, permits public paths and public HTTP methods while
 * authenticating everything else, and exempts the same public matchers from CSRF checks.
 */
package com.sap.cds.framework.spring.config.auth;

import com.sap.cds.adapter.ServletUrlResourcePaths;
import com.sap.cds.adapter.UrlResourcePath;
import com.sap.cds.services.runtime.CdsRuntime;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.http.HttpMethod;
import org.springframework.security.config.annotation.web.WebSecurityConfigurer;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configurers.AuthorizeHttpRequestsConfigurer;
import org.springframework.security.config.annotation.web.configurers.CsrfConfigurer;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;
import org.springframework.security.web.util.matcher.RequestMatcher;

@AutoConfiguration
@ConditionalOnClass(WebSecurityConfigurer.class)
public class CdsHttpSecurityConfigurerConfig {

	/**
	 * An application bean of type HttpSecurityConfigurer replaces this default.
	 */
	@Bean@ConditionalOnMissingBean
	public HttpSecurityConfigurer httpSecurityConfigurer(CdsRuntime runtime) {
		return new CdsModelBasedSecurityConfigurer(runtime);
	}
	
    private static class CdsModelBasedSecurityConfigurer implements HttpSecurityConfigurer {

        private static final Logger logger = LoggerFactory.getLogger(CdsModelBasedSecurityConfigurer.class);

        private final CdsRuntime runtime;

        public CdsModelBasedSecurityConfigurer(CdsRuntime runtime) {
            this.runtime = runtime;
        }

        @Override
        public void configure(HttpSecurity http) throws Exception {

            ServletUrlResourcePaths servletPaths = new ServletUrlResourcePaths(runtime);

            // authenticate only known base paths
            if (!runtime.getEnvironment().getCdsProperties().getSecurity().getAuthentication().isAuthenticateUnknownEndpoints()) {
                // Scopes this filter chain to the CDS base paths only, so requests to other URLs
                // bypass these rules.
                http.securityMatchers(matcher -> matcher.requestMatchers(servletPaths.getBasePaths()
                	.map(UrlResourcePath::getPath)
                    .map(AntPathRequestMatcher::antMatcher)
                    .toArray(RequestMatcher[]::new)));
                logger.info("Configuring authentication of CDS adapter endpoints. Other endpoints are not configured.");
            }

            // Filled by the visitor inside authorizeHttpRequests below and read afterwards by the
            // CSRF setup, so the CSRF call must stay after it.
            List<AntPathRequestMatcher> publicPathMatchers = new ArrayList<>();

            // permit public endpoints, authenticate all others
            http.authorizeHttpRequests(urlRegistry -> {
            	// Rules are matched in registration order and the first match wins, so permitAll
            	// entries are registered before the authenticated rule for the same path.
            	servletPaths.visit(new ServletUrlResourcePaths.UrlResourcePathVisitor() {
					@Override
					public void foundPublicPath(UrlResourcePath publicPath) {
						publicPathMatchers.add(AntPathRequestMatcher.antMatcher(publicPath.getPath()));
		            	urlRegistry.requestMatchers(AntPathRequestMatcher.antMatcher(publicPath.getPath())).permitAll();
		                logger.debug("Public CDS endpoint {}", publicPath.getPath());
					}

					@Override
					public void foundPublicEvents(UrlResourcePath path, Stream<String> publicEvents) {
						publicEvents.forEach(publicEvent -> {
							// Each event name is used as an HTTP method name. For example, with
							// events GET and HEAD, those two methods are public, and POST on the
							// same path falls through to the authenticated rule at 135.
							publicPathMatchers.add(AntPathRequestMatcher.antMatcher(HttpMethod.valueOf(publicEvent), path.getPath()));
							urlRegistry.requestMatchers(AntPathRequestMatcher.antMatcher(HttpMethod.valueOf(publicEvent), path.getPath())).permitAll();
							logger.debug("Public CDS endpoint for method {} {}", publicEvent, path.getPath());
						});
						urlRegistry.requestMatchers(AntPathRequestMatcher.antMatcher(path.getPath())).authenticated();
						logger.debug("Authenticate CDS endpoint {}", path.getPath());
					}});
            	// The catch-all rule must come last because it matches every request, and any rule
            	// registered after it would never apply.
            	urlRegistry.anyRequest().authenticated();
            });

            // disable CSRF protection for public paths
            http.csrf(c -> c.ignoringRequestMatchers(publicPathMatchers.toArray(new AntPathRequestMatcher[0])));
        }
    }
}
