/*
 * Command-line entry point that starts the Spring Boot application and subscribes one tenant
 * through the DeploymentService. The process exit code is whatever MtCommand.execute returns.
 */
package com.sap.cds.framework.spring.utils;

import com.sap.cds.services.mt.DeploymentService;
import com.sap.cds.services.runtime.CdsRuntime;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.ComponentScan;

/**
 * Command tooling to perform tenant onboarding for a SpringBoot projects.
 */
@SpringBootApplication
@ComponentScan(basePackages = "${cds.multitenancy.component-scan:acme.xyy}")
public class Subscribe {

	private static final Logger logger = LoggerFactory.getLogger(Subscribe.class);

	public static void main(String[] args) throws Exception {
		// The lambda receives the deployment service, the runtime and a start time, and the
		// elapsed time is computed from that start time.
		System.exit(MtCommand.execute(Subscribe.class, (deploymentService, runtime, startTime) -> {
			String tenant = MtCommand.getTenant(args);
			Map<String, Object> options = MtCommand.getOptions(args, true);
			logger.info("Starting subscribe for tenant '{}'", tenant);
			deploymentService.subscribe(tenant, options);
			// The elapsed milliseconds are divided by 1000 so the duration is logged in seconds.
			logger.info("Subscribe finished successfully in {}s", (System.currentTimeMillis() - startTime) / 1000);
		}));
	}
}
