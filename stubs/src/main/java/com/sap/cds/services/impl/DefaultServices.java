// Stand-in for the runtime's default services: an application lifecycle service, a deployment
// service that keeps the tenants it subscribed, and a tenant provider service that reads them.
package com.sap.cds.services.impl;

import com.sap.cds.services.Service;
import com.sap.cds.services.application.ApplicationLifecycleService;
import com.sap.cds.services.mt.DeploymentService;
import com.sap.cds.services.mt.TenantProviderService;
import com.sap.cds.services.runtime.CdsRuntimeConfigurer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultServices {

	private static final Logger logger = LoggerFactory.getLogger(DefaultServices.class);

	public static List<Service> create() {
		Deployment deployment = new Deployment();
		return List.of(new Lifecycle(), deployment, new TenantProvider(deployment));
	}

	/**
	 * Only logs; the runtime's default lifecycle service emits each event to its registered
	 * handlers.
	 */
	static class Lifecycle implements ApplicationLifecycleService {
		@Override
		public String getName() { return DEFAULT_NAME; }

		@Override
		public void applicationProviders(CdsRuntimeConfigurer configurer) {
			logger.info("Application providers handed to the runtime");
		}

		@Override
		public void applicationPrepared() {
			logger.info("Application prepared");
		}

		@Override
		public void applicationStarted() {
			logger.info("Application started");
		}
	}

	static class Deployment implements DeploymentService {
		private final Set<String> tenants = new ConcurrentSkipListSet<>();

		@Override
		public String getName() { return DEFAULT_NAME; }

		/**
		 * Only records and logs the tenant; the runtime's deployment service emits the subscribe
		 * event to its handlers.
		 */
		@Override
		public void subscribe(String tenant, Map<String, Object> options) {
			tenants.add(tenant);
			logger.info("Subscribed tenant '{}' with options {}", tenant, options);
		}
	}

	static class TenantProvider implements TenantProviderService {
		private final Deployment deployment;

		TenantProvider(Deployment deployment) {
			this.deployment = deployment;
		}

		@Override
		public String getName() { return DEFAULT_NAME; }

		@Override
		public List<String> readTenants() {
			return new ArrayList<>(deployment.tenants);
		}
	}
}
