/*
 * Wires the default JDBC persistence service into a Spring Boot application once Spring's own
 * DataSource and transaction-manager auto-configuration have run and both beans exist. The
 * constructor may mark the CDS data source as embedded, warns when the primary transaction manager
 * does not manage the primary DataSource, and then builds one JdbcPersistenceServiceConfiguration.
 * Both bean methods call createOrGetService on that same configuration object. Connections are
 * drawn through a TransactionAwareDataSourceProxy, so CDS statements join whatever Spring
 * transaction is bound to the current thread.
 */
package com.sap.cds.framework.spring.config.runtime;

import com.sap.cds.CdsDataStore;
import com.sap.cds.framework.spring.config.datasource.PlatformTransactionManagerPostProcessor;
import com.sap.cds.framework.spring.utils.ProxyUtils;
import com.sap.cds.services.impl.persistence.JdbcPersistenceService;
import com.sap.cds.services.impl.persistence.JdbcPersistenceServiceConfiguration;
import com.sap.cds.services.runtime.CdsRuntime;
import com.sap.cds.services.runtime.CdsRuntimeConfigurer;
import com.sap.cds.services.transaction.TransactionManager;
import com.sap.cds.services.utils.CdsErrorStatuses;
import com.sap.cds.services.utils.ErrorStatusException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.function.Supplier;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aot.hint.RuntimeHints;
import org.springframework.aot.hint.RuntimeHintsRegistrar;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.boot.autoconfigure.jdbc.DataSourceTransactionManagerAutoConfiguration;
import org.springframework.boot.jdbc.EmbeddedDatabaseConnection;
import org.springframework.boot.sql.init.dependency.DependsOnDatabaseInitialization;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ImportRuntimeHints;
import org.springframework.context.annotation.Primary;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.datasource.TransactionAwareDataSourceProxy;
import org.springframework.transaction.PlatformTransactionManager;

@AutoConfiguration(after = { DataSourceAutoConfiguration.class, DataSourceTransactionManagerAutoConfiguration.class })
@ConditionalOnClass({ JdbcPersistenceServiceConfiguration.class, TransactionAwareDataSourceProxy.class })
@ConditionalOnBean({ DataSource.class, PlatformTransactionManager.class })
@DependsOnDatabaseInitialization
@ImportRuntimeHints(SpringJdbcPersistenceServiceConfiguration.SpringJdbcPersistenceServiceRuntimeHints.class)
public class SpringJdbcPersistenceServiceConfiguration {

	// Registers a JDK proxy hint for CdsDataStore so that the proxy returned by the cdsDataStore
	// bean can be created in an ahead-of-time compiled image.
	static class SpringJdbcPersistenceServiceRuntimeHints implements RuntimeHintsRegistrar {
		@Override
		public void registerHints(RuntimeHints hints, ClassLoader classLoader) {
			hints.proxies().registerJdkProxy(CdsDataStore.class);
		}
	}

	private static final Logger logger = LoggerFactory.getLogger(SpringJdbcPersistenceServiceConfiguration.class);

	private final JdbcPersistenceServiceConfiguration configuration;

	// Public and static so that a configuration can be built for any named DataSource, not only
	// the default one. Precondition: the transaction manager must implement
	// SpringTransactionManagerGetter, otherwise the cast throws ClassCastException.
	@SuppressWarnings("resource")
	public static JdbcPersistenceServiceConfiguration createJdbcPersistenceServiceConfiguration(
			String serviceName, DataSource dataSource, PlatformTransactionManager platformTransactionManager) {
		TransactionManager txMgr = ((PlatformTransactionManagerPostProcessor.SpringTransactionManagerGetter) platformTransactionManager)
				.getSpringTransactionManager(serviceName);

		// wrap the DataSource so that it is aware of Spring-managed transactions
		DataSource txAwareDataSource = new TransactionAwareDataSourceProxy(dataSource);
		// Supplier cannot throw checked exceptions, so each SQLException is rethrown as an
		// ErrorStatusException with JDBC_CONNECTION_FAILED, keeping the cause.
		Supplier<Connection> connectionSupplier = () -> {
			try {
				return txAwareDataSource.getConnection();
			} catch (SQLException e) {
				throw new ErrorStatusException(CdsErrorStatuses.JDBC_CONNECTION_FAILED, e);
			}
		};

		return JdbcPersistenceServiceConfiguration.create(serviceName, connectionSupplier, txMgr);
	}

	// The CSV initialization mode and the transaction-manager check must run before the
	// configuration is built, so both happen here rather than in a bean method.
	public SpringJdbcPersistenceServiceConfiguration(DataSource dataSource,
			PlatformTransactionManager platformTransactionManager, CdsRuntime runtime) {

		String csvInitMode = runtime.getEnvironment().getCdsProperties().getDataSource().getCsv()
				.getInitializationMode();
		// The connection check runs only when the mode is "embedded", because the &&
		// short-circuits. The flag is only ever set to true here and never reset to false.
		if ("embedded".equals(csvInitMode) && isEmbedded(dataSource)) {
			logger.debug("Determined DataSource as embedded based on connection check.");
			runtime.getEnvironment().getCdsProperties().getDataSource().setEmbedded(true);
		}

		// check that <code>platformTransactionManager</code> is a
		// <code>DataSourceTransactionManager</code> and that that transaction manager is
		// for the primary data source. Otherwise log a warning
		PlatformTransactionManager originalPlatformTransactionManager = ((PlatformTransactionManagerPostProcessor.SpringTransactionManagerGetter) platformTransactionManager)
				.getPlatformTransactionManager();
		if (originalPlatformTransactionManager instanceof DataSourceTransactionManager) {
			DataSourceTransactionManager dataSourceTransactionManager = (DataSourceTransactionManager) originalPlatformTransactionManager;
			// This is a reference comparison: an equivalent but distinct DataSource instance still
			// triggers the warning.
			if (dataSourceTransactionManager.getDataSource() != dataSource) {
				logger.warn(
						"DataSource managed by primary DataSourceTransactionManager does not match primary DataSource");
			}
		} else {
			logger.warn(
					"Primary PlatformTransactionManager is not a DataSourceTransactionManager but has type '{}'",
					originalPlatformTransactionManager.getClass());
		}

		// This name matches the bean name below, so the service and its bean are registered under
		// the same identifier.
		this.configuration = createJdbcPersistenceServiceConfiguration(
				"PersistenceService$Default", dataSource, platformTransactionManager);
	}

	// Marked primary so that an unqualified injection of JdbcPersistenceService resolves to this
	// default service when further persistence services exist.
	@Bean("PersistenceService$Default")
	@Primary
	public JdbcPersistenceService persistenceService(CdsRuntimeConfigurer configurer) {
		return configuration.createOrGetService(configurer);
	}

	@Bean
	public CdsDataStore cdsDataStore(CdsRuntimeConfigurer configurer) {
		// the proxy resolves the data store of the persistence service on each call
		JdbcPersistenceService persistenceService = configuration.createOrGetService(configurer);
		return ProxyUtils.createProxy(CdsDataStore.class, () -> persistenceService.getCdsDataStore());
	}

	// Any exception from the embedded check, such as a failing connection, yields false, so the
	// embedded flag simply stays unchanged.
	private boolean isEmbedded(DataSource dataSource) {
		try {
			return EmbeddedDatabaseConnection.isEmbedded(dataSource);
		} catch (Exception ex) {
			return false;
		}
	}

}
