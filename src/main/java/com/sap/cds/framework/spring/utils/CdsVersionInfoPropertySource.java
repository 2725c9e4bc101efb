/*
 * Exposes the low-detail Maven build information of the CDS services libraries as Spring
 * properties. Each key is prefixed with "cds-services.", and the map is appended as the
 * lowest-precedence property source named "cds-version".
 */
package com.sap.cds.framework.spring.utils;

import com.sap.cds.services.impl.utils.BuildInfo;
import com.sap.cds.services.utils.info.CdsInfo;

import java.util.HashMap;
import java.util.Map;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.env.EnvironmentPostProcessor;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;

public class CdsVersionInfoPropertySource implements EnvironmentPostProcessor {

	private static final String PREFIX = "cds-services";

	private static final String NAME = "cds-version";

	@Override
	public void postProcessEnvironment(ConfigurableEnvironment environment, SpringApplication application) {
		Map<String, Object> maven = new BuildInfo.Maven().info(CdsInfo.Details.LOW);
		Map<String, Object> result = new HashMap<>(maven.size());
		maven.forEach((k, v) -> {
			// A key k from the build info becomes the property cds-services.k, and its value is
			// kept unchanged.
			result.put(String.join(".", PREFIX, k), v);
		});

		environment.getPropertySources().addLast(new MapPropertySource(NAME, result));
	}

}
