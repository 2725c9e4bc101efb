/*
 * Builds Spring Security rules for the CDS servlet adapter endpoints found in the runtime's CDS
 * model. Two security properties steer it: one can narrow this security chain to the adapters'
 * base paths, the other opens public paths or public HTTP methods on a path. A final rule then
 * requires authentication for all remaining requests.
 */
package com.sap.cds.framework.spring.config.auth;

import com.sap.cds.adapter.ServletUrlResourcePaths;
import com.sap.cds.adapter.UrlResourcePath;
import com.sap.cds.feature.config.Properties;
import com.sap.cds.services.runtime.CdsRuntime;

import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpMethod;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configurers.ExpressionUrlAuthorizationConfigurer;

public class ConfigureServletAdapterSecurity {

	private static final Logger logger = LoggerFactory.getLogger(ConfigureServletAdapterSecurity.class);

	public static void configure(final CdsRuntime runtime, final HttpSecurity http) throws Exception {
		final ServletUrlResourcePaths servletPaths = new ServletUrlResourcePaths(runtime.getCdsModel());

		// When unknown endpoints need no authentication, this chain matches only the adapters'
		// base paths and leaves other URLs to other configuration.
		if (!Properties.getCds().getSecurity().isAuthenticateUnknownEndpoints()) {
			http.requestMatchers().antMatchers(servletPaths.getBasePaths().map(UrlResourcePath::getPath).toArray(String[]::new));

			logger.info("Configuring authentication of CDS adapter endpoints. Other endpoints are not configured.");
		}

		// Matchers in this registry are checked in the order they are added, and the first match
		// decides.
		final ExpressionUrlAuthorizationConfigurer<HttpSecurity>.ExpressionInterceptUrlRegistry urlRegistry = http.authorizeRequests();

		if (Properties.getCds().getSecurity().isOpenUnrestrictedEndpoints()) {
			servletPaths.visit(new ServletUrlResourcePaths.UrlResourcePathVisitor() {

				@Override
				public void foundPublicPath(final UrlResourcePath publicPath) {
					urlRegistry.antMatchers(publicPath.getPath()).permitAll();

					logger.debug("Public CDS endpoint {}", publicPath.getPath());
				}

				@Override
				public void foundPublicEvents(final UrlResourcePath path, final Stream<String> publicEvents) {
					publicEvents.forEach(publicEvent -> {
						// If only GET is public on a path, GET is permitted here and POST falls
						// through to the authenticated rule added below.
						urlRegistry.antMatchers(HttpMethod.valueOf(publicEvent), path.getPath()).permitAll();

						logger.debug("Public CDS endpoint {} {}", publicEvent, path.getPath());
					});

					// all other methods on this path still require authentication
					urlRegistry.antMatchers(path.getPath()).authenticated();

					logger.debug("Authenticate CDS endpoint {}", path.getPath());
				}
			});
		} else {
			logger.info("Disabled configuration of public CDS adapter endpoints. All CDS adapter endpoints require authentication.");
		}

		// Added last because anyRequest must follow every path matcher. It covers everything not
		// matched above, which is every request when public endpoints are disabled.
		urlRegistry.anyRequest().authenticated();
	}
}
