// Stand-in for the runtime's JDBC persistence service configuration.
package com.sap.cds.services.impl.persistence;

import com.sap.cds.services.runtime.CdsRuntimeConfigurer;
import com.sap.cds.services.transaction.TransactionManager;

import java.sql.Connection;
import java.util.function.Supplier;

public class JdbcPersistenceServiceConfiguration {

	private final String name;
	private final Supplier<Connection> connectionSupplier;
	private final TransactionManager transactionManager;

	private JdbcPersistenceServiceConfiguration(String name, Supplier<Connection> connectionSupplier,
			TransactionManager transactionManager) {
		this.name = name;
		this.connectionSupplier = connectionSupplier;
		this.transactionManager = transactionManager;
	}

	public static JdbcPersistenceServiceConfiguration create(String name, Supplier<Connection> connectionSupplier,
			TransactionManager transactionManager) {
		return new JdbcPersistenceServiceConfiguration(name, connectionSupplier, transactionManager);
	}

	/** The catalog's service of this name, else a new one added through the configurer. */
	public synchronized JdbcPersistenceService createOrGetService(CdsRuntimeConfigurer configurer) {
		JdbcPersistenceService service = configurer.getCdsRuntime().getServiceCatalog()
				.getService(JdbcPersistenceService.class, name);
		if (service == null) {
			service = new JdbcPersistenceService(name, connectionSupplier, transactionManager);
			configurer.service(service);
		}
		return service;
	}
}
