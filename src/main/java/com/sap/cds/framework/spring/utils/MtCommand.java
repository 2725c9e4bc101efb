/*
 * Shared helpers for multitenancy command-line tasks. execute boots a non-web Spring context with
 * the command flag set, fetches the default deployment service and runs the task with a privileged
 * user, returning 0 on success and 1 on failure. getTenant, getTenants and getOptions read
 * command-line arguments first and fall back to the MTCOMMAND_TENANTS and MTCOMMAND_OPTIONS
 * environment variables, with options parsed as a JSON object.
 */
package com.sap.cds.framework.spring.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sap.cds.services.mt.DeploymentService;
import com.sap.cds.services.mt.TenantProviderService;
import com.sap.cds.services.runtime.CdsRuntime;
import com.sap.cds.services.utils.StringUtils;

import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ApplicationContext;

/**
 * Helper for running multitenancy commands.
 *
 */
public class MtCommand {

	private static final Logger logger = LoggerFactory.getLogger(MtCommand.class);
	private static final ObjectMapper mapper = new ObjectMapper();
	private static final String ENV_TENANTS = "MTCOMMAND_TENANTS";
	private static final String ENV_OPTIONS = "MTCOMMAND_OPTIONS";

	/**
	 * Any Throwable, whether from context startup, service lookup or the task, is logged and
	 * turned into the return value 1.
	 */
	static int execute(Class<?> clazz, Task task) {
		try {
			ApplicationContext context = new SpringApplicationBuilder(clazz)
				.properties("cds.environment.command.enabled=true")
				.web(WebApplicationType.NONE)
				.run();

			final CdsRuntime runtime = context.getBean(CdsRuntime.class);
			final DeploymentService deploymentService = runtime.getServiceCatalog().getService(DeploymentService.class,
					DeploymentService.DEFAULT_NAME);

			assert runtime.getEnvironment().getCdsProperties().getEnvironment().getCommand().isEnabled();
	
			// The start time handed to the task is taken just before it runs inside the privileged
			// request context.
			runtime.requestContext()
				.privilegedUser()
				.run(cdsContext -> task.execute(deploymentService, runtime, System.currentTimeMillis()));
	
			logger.info("Command '{}' executed successfully", clazz.getSimpleName());
			return 0;
		} catch (Throwable t) {
			logger.error("Failed to perform command '{}'", clazz.getSimpleName(), t);
		}
		return 1;
	}

	/**
	 * The process exits with status 2 when the environment variable names several comma-separated
	 * tenants or when no non-empty tenant is found. An argument is used as given, even if it
	 * contains commas.
	 */
	static String getTenant(String[] args) {
		String tenant = null;

		if (args.length > 0) {
			tenant = args[0];
		} else {
			tenant = System.getenv(ENV_TENANTS);
			if (tenant != null && tenant.contains(",")) {
				logger.error("*** Specify only one tenant ***");
				System.exit(2);
			}
		}

		if (StringUtils.isEmpty(tenant)) {
			logger.error("*** No tenant specified ***");
			System.exit(2);
		}

		return tenant;
	}

	static List<String> getTenants(String[] args, final CdsRuntime runtime) {
		final List<String> tenants;

		// Every argument is taken as a tenant ID.
		if (args.length > 0) {
			tenants = Arrays.asList(args);
		} else {
			// first consider commandline arguments, then optional environment variable
			final String tenantsEnv = System.getenv(ENV_TENANTS);

			// don't consider an empty env var
			if (!StringUtils.isEmpty(tenantsEnv)) {
				// The value is split on commas without trimming, so "t1, t2" yields "t1" and "
				// t2".
				tenants = Arrays.asList(tenantsEnv.split(","));
			} else {
				logger.info("Obtaining all subscribed tenants");
				final TenantProviderService tenantService = runtime.getServiceCatalog()
					.getService(TenantProviderService.class, TenantProviderService.DEFAULT_NAME);
				// With neither arguments nor the variable set, every tenant that
				// TenantProviderService reads is processed.
				tenants = tenantService.readTenants();
			}
		}

		return tenants;
	}

	static Map<String, Object> getOptions(String[] args, boolean optionsOnCommandline) {
		try {
			final Map<String, Object> options;
			// The options JSON is expected at position 1, after the tenant at position 0, and only
			// when the caller allows options on the command line.
			if (optionsOnCommandline && args.length > 1) {
				// first consider commandline arguments, then optional environment variable
				options = mapper.readValue(args[1], new TypeReference<Map<String, Object>>() {
				});
			} else {
				final String optionsEnvVar = System.getenv(ENV_OPTIONS);
				if (optionsEnvVar != null) {
					options = mapper.readValue(optionsEnvVar, new TypeReference<Map<String, Object>>() {
					});
				} else {
					options = new HashMap<>();
				}
			}
			return options;
		} catch (JsonProcessingException e) {
			// Malformed JSON is rethrown unchecked, so callers need no checked exception handling.
			throw new UncheckedIOException(e);
		}
	}

	@FunctionalInterface
	interface Task {
		/**
		 * The runtime is passed so tasks can look up further services, and start is the
		 * epoch-millisecond time recorded by execute.
		 */
		void execute(final DeploymentService deploymentService, final CdsRuntime runtime, final long start);
	}
}
