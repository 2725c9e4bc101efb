/*
 * Turns the components the CDS runtime discovered at startup into Spring bean definitions: the
 * configurer, runtime, model and bootstrap cache first, then data sources with their transaction
 * managers and persistence services, then the runtime's services, then the adapters.
 * registerBeanDefinitions looks up the configurer through BootstrapCache with the environment
 * stored by setEnvironment, so that callback has to run first. The static initializer probes the
 * classpath once, and those flags decide whether transaction managers, JDBC persistence services
 * and servlet adapters with their URL mappings are registered. Each definition added here is then
 * marked to be skipped by AOT processing.
 */
package com.sap.cds.framework.spring.config.runtime;

import com.sap.cds.adapter.AdapterFactory;
import com.sap.cds.adapter.ServletAdapterFactory;
import com.sap.cds.framework.spring.config.adapter.AdapterBeanFactory;
import com.sap.cds.framework.spring.config.datasource.DataSourceDescriptorBeanFactory;
import com.sap.cds.framework.spring.config.datasource.DataSourceTransactionManagerBeanFactory;
import com.sap.cds.framework.spring.config.datasource.JdbcPersistenceServiceBeanFactory;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.services.Service;
import com.sap.cds.services.datasource.DataSourceDescriptor;
import com.sap.cds.services.environment.CdsProperties;
import com.sap.cds.services.impl.persistence.JdbcPersistenceServiceConfiguration;
import com.sap.cds.services.runtime.CdsRuntime;
import com.sap.cds.services.runtime.CdsRuntimeConfigurer;
import com.sap.cds.services.runtime.ExtendedServiceLoader;
import com.sap.cds.services.utils.StringUtils;
import com.sap.cds.services.utils.datasource.DataSourceUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.aot.BeanRegistrationAotProcessor;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.context.EnvironmentAware;
import org.springframework.context.annotation.ImportBeanDefinitionRegistrar;
import org.springframework.core.Ordered;
import org.springframework.core.env.Environment;
import org.springframework.core.type.AnnotationMetadata;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.web.servlet.handler.SimpleUrlHandlerMapping;

/**
 * Loads and evaluates the relevant components of the CDS Runtime during application initialization.
 * <p>
 * This is the central configuration step in which services, adapters and data sources are
 * evaluated and registered as Spring beans.
 */
@AutoConfiguration
public class CdsRuntimeConfig implements ImportBeanDefinitionRegistrar, EnvironmentAware {
	
	private static final Logger logger = LoggerFactory.getLogger(CdsRuntimeConfig.class);
	/**
	 * Set once in the static block: each flag is true only if the class named there could be
	 * loaded.
	 */
	private static boolean springWebAvailable;
	private static boolean springJdbcAvailable;
	private static boolean cdsJdbcAvailable;
	
	static {
		try {
			// Using the class literal throws NoClassDefFoundError when the library is missing from
			// the classpath. getName() never returns null, so a successful load gives true.
			springWebAvailable = SimpleUrlHandlerMapping.class.getName() != null;
		} catch (NoClassDefFoundError e) {
			springWebAvailable = false;
		}
		try {
			springJdbcAvailable = DataSourceTransactionManager.class.getName() != null;
		} catch (NoClassDefFoundError e) {
			springJdbcAvailable = false;
		}
		try {
			cdsJdbcAvailable = JdbcPersistenceServiceConfiguration.class.getName() != null;
		} catch (NoClassDefFoundError e) {
			cdsJdbcAvailable = false;
		}
	}
	
	/**
	 * Set by setEnvironment and used both as the BootstrapCache lookup key and to read
	 * 'spring.datasource.url'.
	 */
	private Environment environment;

	@Override
	public void registerBeanDefinitions(AnnotationMetadata importingClassMetadata, BeanDefinitionRegistry registry) {

		final CdsRuntimeConfigurer configurer = BootstrapCache.get(environment).serviceConfigurations();
		// Names registered before this method runs, kept so the last loop can tell which
		// definitions this method added.
		final Set<String> existingBeans = Set.of(registry.getBeanDefinitionNames());

		// bind configurer to context
		final BeanDefinitionBuilder configurerBuilder = BeanDefinitionBuilder
				.genericBeanDefinition(CdsRuntimeConfigurer.class, () -> {
					// The instance supplier hands Spring the configurer that already exists, so
					// Spring never builds a new one.
					return configurer;
				});
		registry.registerBeanDefinition("cdsRuntimeConfigurer", configurerBuilder.getBeanDefinition());

		// make runtime available as bean
		final CdsRuntime runtime = configurer.getCdsRuntime();
		final BeanDefinitionBuilder runtimeBuilder = BeanDefinitionBuilder.genericBeanDefinition(CdsRuntime.class,
				() -> {
					return runtime;
				});
		registry.registerBeanDefinition("cdsRuntime", runtimeBuilder.getBeanDefinition());
		// The model is fetched from the runtime only when the bean is created, through the method
		// reference.
		registry.registerBeanDefinition("cdsModel", BeanDefinitionBuilder.genericBeanDefinition(CdsModel.class, runtime::getCdsModel).getBeanDefinition());
		// The supplier repeats the cache lookup with the same environment used above.
		registry.registerBeanDefinition("bootstrapCache", BeanDefinitionBuilder.genericBeanDefinition(BootstrapCache.class, () -> BootstrapCache.get(environment)).getBeanDefinition());
		
		registerDataSources(registry, configurer);
		registerServices(registry, runtime);
		registerAdapters(registry, runtime);

		// Instance suppliers and object arguments can't be written as code ahead of time, so AOT
		// processing leaves out the beans registered here.
		Arrays.stream(registry.getBeanDefinitionNames()).filter(name -> !existingBeans.contains(name)).forEach(name -> registry
				.getBeanDefinition(name).setAttribute(BeanRegistrationAotProcessor.IGNORE_REGISTRATION_ATTRIBUTE, true));
	}
	
	/**
	 * Registers DataSource, transaction manager and persistence service beans based on the
	 * {@link DataSourceDescriptor}s and DataSources discovered by the CDS Runtime, unless
	 * 'spring.datasource.url' is set or the auto-configuration is disabled.
	 */
	private void registerDataSources(BeanDefinitionRegistry registry, CdsRuntimeConfigurer configurer) {

		final CdsRuntime runtime = configurer.getCdsRuntime();
		final String springDataSourceUrl = environment.getProperty("spring.datasource.url");
		// While this URL is set, no data source beans are registered at all. The only effect is
		// the embedded flag: for example, "jdbc:sqlite::memory:" contains both ":sqlite:" and
		// ":memory:", so it is marked embedded.
		if (springDataSourceUrl != null) {
			/*
			 * DataSources were provided manually by the application, because 'spring.datasource.url'
			 * property is provided.
			 */
			if (springDataSourceUrl.contains(":sqlite:") && springDataSourceUrl.contains(":memory:")) {
				logger.debug("Determined DataSource as embedded based on 'spring.datasource.url' configuration.");
				runtime.getEnvironment().getCdsProperties().getDataSource().setEmbedded(true);
			}
			logger.info("Found 'spring.datasource.url' configuration: Auto-configuration of DataSource beans is disabled.");
			return;
		}
		if (!runtime.getEnvironment().getCdsProperties().getDataSource().getAutoConfig().isEnabled()) {
			logger.info("Auto-configuration of DataSource beans is explicitly disabled.");
			return;
		}
		
		// Keyed by binding name and kept in discovery order. A DataSource instance with the same
		// name as a descriptor replaces the descriptor's definition, because the second loop runs
		// later and put overwrites.
		final Map<String, AbstractBeanDefinition> dataSourceBeanDefinitions = new LinkedHashMap<>();
		
		// collect bean definitions for DataSourceDescriptors discovered by the CDS Runtime
		final List<DataSourceDescriptor> descriptors = DataSourceUtils.getDataSourceDescriptors(runtime);
		for (final DataSourceDescriptor descriptor : descriptors) {
			// The descriptor name is passed to the factory bean as a constructor argument and
			// resolved only when the bean is created.
			final BeanDefinitionBuilder builder = BeanDefinitionBuilder.genericBeanDefinition(DataSourceDescriptorBeanFactory.class);
			// A definition is primary when its name equals the configured binding, so at most one
			// map entry is primary.
			final boolean isPrimary = descriptor.getName().equals(runtime.getEnvironment().getCdsProperties().getDataSource().getBinding());
			builder.addConstructorArgValue(descriptor.getName());
			builder.setPrimary(isPrimary);
			dataSourceBeanDefinitions.put(descriptor.getName(), builder.getBeanDefinition());
		}
		
		// collect bean definitions for DataSource instances discovered by the CDS Runtime
		final Map<String, DataSource> dataSources = DataSourceUtils.getDataSources(runtime);
		for (Map.Entry<String, DataSource> entry : dataSources.entrySet()) {
			@SuppressWarnings("unchecked")
			final BeanDefinitionBuilder builder = BeanDefinitionBuilder.genericBeanDefinition((Class<DataSource>) entry.getValue().getClass(), () -> {
				return entry.getValue();
			});
			final boolean isPrimary = entry.getKey().equals(runtime.getEnvironment().getCdsProperties().getDataSource().getBinding());
			builder.setPrimary(isPrimary);
			dataSourceBeanDefinitions.put(entry.getKey(), builder.getBeanDefinition());
		}

		// Stops two persistence services that share a binding from both registering
		// 'tx-<binding>'.
		final Set<String> createdTxMgrs = new HashSet<>();
		final Map<String, CdsProperties.Persistence.PersistenceServiceConfig> serviceConfigs = configurer.getCdsRuntime().getEnvironment().getCdsProperties().getPersistence().getServices();
		for (final CdsProperties.Persistence.PersistenceServiceConfig serviceConfig : serviceConfigs.values()) {
			// If the configured binding is empty, the service name is used as the binding.
			final String binding = StringUtils.isEmpty(serviceConfig.getBinding()) ? serviceConfig.getName() : serviceConfig.getBinding();
			// remove takes the definition out of the map, so the leftover loop below won't
			// register it again. A second config with the same binding gets null here, registers
			// no data source and counts as non-primary.
			final AbstractBeanDefinition definition = dataSourceBeanDefinitions.remove(binding);
			final boolean isPrimary = definition != null ? definition.isPrimary() : false;
			// Disabled configs have already removed their definition above, so their data source
			// is not registered anywhere.
			if (serviceConfig.isEnabled()) {
				// data source
				String dataSourceName = serviceConfig.getDataSource();
				// An explicit data source name points to an existing bean and nothing is
				// registered. Otherwise the name 'ds-<binding>' is used and passed on even when no
				// definition was found for it.
				if (StringUtils.isEmpty(dataSourceName)) {
					dataSourceName = "ds-" + binding;
					if (definition != null) {
						registry.registerBeanDefinition(dataSourceName, definition);
						logger.info("Registered {}DataSource '{}'", isPrimaryLiteral(isPrimary), dataSourceName);
					}
				}

				// transaction manager
				String txMgrName = serviceConfig.getTransactionManager();
				// Same rule as the data source: an explicit name points to an existing bean,
				// otherwise 'tx-<binding>' is created once.
				if (StringUtils.isEmpty(txMgrName)) {
					txMgrName = "tx-" + binding;
					if (createdTxMgrs.add(txMgrName)) {
						registerTransactionManager(registry, txMgrName, dataSourceName, isPrimary);
					}
				}

				// A config whose binding is the primary one gets no persistence service from this
				// method.
				if (!isPrimary) {
					registerPersistenceService(registry, configurer, serviceConfig.getName(), dataSourceName, txMgrName);
				}
			}
		}
		
		// Counted before the loop, so it covers only the definitions no persistence config
		// claimed.
		final int count = dataSourceBeanDefinitions.size();
		for (Map.Entry<String, AbstractBeanDefinition> definition : dataSourceBeanDefinitions.entrySet()) {
			final String binding = definition.getKey();
			final String dataSourceName = "ds-" + binding;
			final String txMgrName = "tx-" + binding;
			final boolean isPrimary = definition.getValue().isPrimary();
			registry.registerBeanDefinition(dataSourceName, definition.getValue());
			logger.info("Registered {}DataSource '{}'", isPrimaryLiteral(isPrimary), dataSourceName);
			registerTransactionManager(registry, txMgrName, dataSourceName, isPrimary);
			
			// Example: a single leftover 'db' gets only ds-db and tx-db. With leftovers 'a'
			// (primary) and 'b', only 'b' also gets a persistence service.
			if (!isPrimary && (count > 1)) {
				registerPersistenceService(registry, configurer, binding, dataSourceName, txMgrName);
			}
		}
	}
	
	/**
	 * The factory gets only the data source bean name, which is resolved when the transaction
	 * manager is created. Without Spring JDBC nothing is registered.
	 */
	private void registerTransactionManager(BeanDefinitionRegistry registry, String txMgrName, String dataSourceName, boolean isPrimary) {
		if (springJdbcAvailable) {
			final BeanDefinitionBuilder builder = BeanDefinitionBuilder.genericBeanDefinition(DataSourceTransactionManagerBeanFactory.class);
			builder.addConstructorArgValue(dataSourceName);
			builder.setPrimary(isPrimary);
			registry.registerBeanDefinition(txMgrName, builder.getBeanDefinition());
			logger.info("Registered {}TransactionManager '{}'", isPrimaryLiteral(isPrimary), txMgrName);
		}
	}
	
	/**
	 * The persistence service bean is registered under the binding name itself, and only when both
	 * Spring JDBC and the CDS JDBC module are present.
	 */
	private void registerPersistenceService(BeanDefinitionRegistry registry, CdsRuntimeConfigurer configurer, String binding, String dataSourceName, String txMgrName) {
		if (springJdbcAvailable && cdsJdbcAvailable) {
			final BeanDefinitionBuilder persistenceServiceBuilder = BeanDefinitionBuilder.genericBeanDefinition(JdbcPersistenceServiceBeanFactory.class);
			persistenceServiceBuilder.addConstructorArgValue(configurer);
			persistenceServiceBuilder.addConstructorArgValue(binding);
			persistenceServiceBuilder.addConstructorArgValue(dataSourceName);
			persistenceServiceBuilder.addConstructorArgValue(txMgrName);
			registry.registerBeanDefinition(binding, persistenceServiceBuilder.getBeanDefinition());
			logger.debug("Registered JdbcPersistenceServiceConfiguration '{}'", binding);
		}
	}

	private void registerServices(BeanDefinitionRegistry registry, CdsRuntime runtime) {
		
		// Each catalog service becomes a bean named by its service name, and the supplier returns
		// the existing service instance.
		runtime.getServiceCatalog().getServices().forEach(service -> {
			@SuppressWarnings("unchecked")
			final BeanDefinitionBuilder serviceBuilder = BeanDefinitionBuilder.genericBeanDefinition((Class<Service>) service.getClass(), () -> {
				return service;
			});
			registry.registerBeanDefinition(service.getName(), serviceBuilder.getBeanDefinition());
		});
	}

	private void registerAdapters(BeanDefinitionRegistry registry, CdsRuntime runtime) {
		
		// Factories are discovered through ExtendedServiceLoader with the runtime passed in.
		final Iterator<AdapterFactory> factoryIterator = ExtendedServiceLoader.loadAll(AdapterFactory.class, runtime);
		while (factoryIterator.hasNext()) {
			final AdapterFactory factory = factoryIterator.next();
			// Servlet adapter factories are skipped without Spring Web, because their mapping bean
			// needs SimpleUrlHandlerMapping.
			if ((factory instanceof ServletAdapterFactory) && !springWebAvailable) {
				continue;
			}
			if (!factory.isEnabled()) {
				continue;
			}
			
			// The factory's simple class name is the adapter bean name, and the mapping bean adds
			// the suffix "Mapping" to it.
			final String beanName = factory.getClass().getSimpleName();

			final BeanDefinitionBuilder builder = BeanDefinitionBuilder.genericBeanDefinition(AdapterBeanFactory.class);
			// The factory instance is passed to AdapterBeanFactory as a constructor argument,
			// which is one reason these definitions are excluded from AOT.
			builder.addConstructorArgValue(factory);

			registry.registerBeanDefinition(beanName, builder.getBeanDefinition());

			// servlet adapters require a URL handler mapping
			if (factory instanceof ServletAdapterFactory) {
				final ServletAdapterFactory servletFactory = (ServletAdapterFactory)factory;
				final BeanDefinitionBuilder mappingBuilder = BeanDefinitionBuilder.genericBeanDefinition(SimpleUrlHandlerMapping.class, () -> {
					final SimpleUrlHandlerMapping mapping = new SimpleUrlHandlerMapping();
					final Map<String, String> urlMap = new HashMap<>();
					// Each path from the factory maps to the adapter's bean name. The handler
					// mapping resolves that name to the bean when a request matches.
					for (String m : servletFactory.getMappings()) {
						urlMap.put(m, beanName);
					}
					// order must be just before the lowest precedence
					mapping.setOrder(Ordered.LOWEST_PRECEDENCE - 1);
					mapping.setUrlMap(urlMap);
					return mapping;
				});
				registry.registerBeanDefinition(beanName + "Mapping", mappingBuilder.getBeanDefinition());
			}
		}
	}
	
	private String isPrimaryLiteral(boolean isPrimary) {
		// Prefix for the registration log lines, for example "Registered primary DataSource
		// 'ds-db'".
		return isPrimary ? "primary " : "";
	}
	
	@Override
	public void setEnvironment(Environment environment) {
		this.environment = environment;
	}

}
