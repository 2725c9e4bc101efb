package com.sap.cds.framework.spring.config.runtime;

import com.sap.cds.framework.spring.feature.SpringPropertiesProvider;
import com.sap.cds.services.datasource.DataSourceDescriptor;
import com.sap.cds.services.runtime.CdsRuntime;
import com.sap.cds.services.runtime.CdsRuntimeConfigurer;
import com.sap.cds.services.utils.datasource.DataSourceUtils;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.springframework.core.env.Environment;

/**
 * Holds the CDS runtime of one Spring {@link Environment}, so that the runtime created while the
 * environment is prepared is the one that the beans use.
 */
public class BootstrapCache {

	private static final Map<Environment, BootstrapCache> caches = Collections.synchronizedMap(new WeakHashMap<>());

	private final CdsRuntimeConfigurer configurer = CdsRuntimeConfigurer.create(new SpringPropertiesProvider());
	private boolean serviceConfigurationsDone;

	public static BootstrapCache get(Environment environment) {
		return caches.computeIfAbsent(environment, e -> new BootstrapCache());
	}

	/**
	 * Adds the runtime's service configurations on the first call only.
	 */
	public synchronized CdsRuntimeConfigurer serviceConfigurations() {
		if (!serviceConfigurationsDone) {
			configurer.serviceConfigurations();
			serviceConfigurationsDone = true;
		}
		return configurer;
	}

	public CdsRuntime getCdsRuntime() {
		return configurer.getCdsRuntime();
	}

	public List<DataSourceDescriptor> getDataSourceDescriptors() {
		return DataSourceUtils.getDataSourceDescriptors(getCdsRuntime());
	}
}
