/*
 * Starts the test application without a web layer and with six HANA bindings. It checks how the
 * bindings become beans named "ds-<binding>" and "tx-<binding>" and persistence services,
 * including pool settings and X.509 credentials. Other tests tie Spring transactions to CDS change
 * sets: a Spring transaction outside a change set opens one that ends with it, one inside a change
 * set joins it, and a failing begin leaves no change set on the thread. Some tests start separate
 * contexts through TestApplication.start, closing each with try-with-resources. count reads on a
 * separate connection, so it sees only committed rows.
 */
package com.sap.cds.framework.spring.config.datasource;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.sap.cds.CdsDataStore;
import com.sap.cds.framework.spring.TestApplication;
import com.sap.cds.framework.spring.transaction.SpringTransactionManager;
import com.sap.cds.services.ServiceException;
import com.sap.cds.services.changeset.ChangeSetContext;
import com.sap.cds.services.impl.changeset.ChangeSetContextImpl;
import com.sap.cds.services.impl.persistence.JdbcPersistenceService;
import com.sap.cds.services.runtime.CdsRuntime;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.EmptyStackException;
import java.util.List;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.FilteredClassLoader;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.core.env.Environment;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.transaction.CannotCreateTransactionException;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.UnexpectedRollbackException;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * "db" is the default binding, and db2 gets a pool of at most 3 connections. Services a and b
 * share the "shared" binding, and the only service on "off" is disabled. OutputCaptureExtension
 * lets a test read the log through CapturedOutput.
 */
@ExtendWith(OutputCaptureExtension.class)
@SpringBootTest(classes = TestApplication.class, properties = { DataSourceTest.VCAP_SERVICES, "spring.main.web-application-type=none",
		"cds.dataSource.binding=db", "cds.dataSource.csv.initializationMode=embedded", "cds.data-source.db2.hikari.maximum-pool-size=3",
		"cds.persistence.services.a.binding=shared", "cds.persistence.services.b.binding=shared",
		"cds.persistence.services.off.binding=off", "cds.persistence.services.off.enabled=false" })
class DataSourceTest {

	// db names its user with "user" and db2 with "username"; both are expected to yield user "sa".
	// cert has credential-type x509 and no user. broken uses H2's IFEXISTS=TRUE on an in-memory
	// database that does not exist, so every connection attempt fails.
	static final String VCAP_SERVICES = "VCAP_SERVICES={\"hana\":["
			+ "{\"name\":\"db\",\"credentials\":{\"url\":\"jdbc:h2:mem:db\",\"user\":\"sa\",\"password\":\"\"}},"
			+ "{\"name\":\"db2\",\"credentials\":{\"url\":\"jdbc:h2:mem:db2\",\"username\":\"sa\",\"password\":\"\"}},"
			+ "{\"name\":\"cert\",\"credentials\":{\"url\":\"jdbc:h2:mem:cert\",\"credential-type\":\"x509\",\"password\":\"CERT\"}},"
			+ "{\"name\":\"shared\",\"credentials\":{\"url\":\"jdbc:h2:mem:shared\"}},"
			+ "{\"name\":\"off\",\"credentials\":{\"url\":\"jdbc:h2:mem:off\"}},"
			+ "{\"name\":\"broken\",\"credentials\":{\"url\":\"jdbc:h2:mem:broken;IFEXISTS=TRUE\"}}]}";

	@Autowired
	ApplicationContext context;
	@Autowired
	Environment environment;
	@Autowired
	CdsDataStore store;
	@Autowired
	PlatformTransactionManager txMgr;
	@Autowired
	DataSource dataSource;

	@Test
	void bindingsBecomeDataSourcesTransactionManagersAndPersistenceServices() {
		assertThat(dataSource).isSameAs(context.getBean("ds-db"));
		assertThat(txMgr).isSameAs(context.getBean("tx-db"));
		// There is no "db" key because that binding backs the default service. There is no
		// "shared" key because a and b use that binding under their own names. There is no "off"
		// key because that service is disabled.
		assertThat(context.getBeansOfType(JdbcPersistenceService.class)).containsOnlyKeys("PersistenceService$Default", "db2", "cert", "a", "b", "broken");
		assertThat(context.getBean("a", JdbcPersistenceService.class).getName()).isEqualTo("a");
		// The off binding, used only by a disabled service, gets neither a data source nor a
		// transaction manager.
		assertThat(context.containsBean("ds-off") || context.containsBean("tx-off")).isFalse();
		// The pool size comes from the kebab-case prefix cds.data-source.db2, while the binding is
		// set as cds.dataSource.
		assertThat(context.getBean("ds-db2", HikariDataSource.class).getMaximumPoolSize()).isEqualTo(3);
		assertThat(context.getBean("ds-db2", HikariDataSource.class).getUsername()).isEqualTo("sa");
		HikariDataSource cert = context.getBean("ds-cert", HikariDataSource.class);
		// With an x509 credential type, no user name is set; instead the password value is passed
		// on as the authenticationX509 driver property together with authenticationMethods X509.
		assertThat(cert.getUsername()).isNull();
		assertThat(cert.getDataSourceProperties()).containsEntry("authenticationMethods", "X509").containsEntry("authenticationX509", "CERT");
	}

	// Builds the descriptor factory for binding "cert" by hand, wired to the test context. This
	// lets getObject run again under a different context class loader, without starting a new
	// application.
	DataSourceDescriptorBeanFactory certFactory() {
		DataSourceDescriptorBeanFactory factory = new DataSourceDescriptorBeanFactory("cert");
		factory.setBeanFactory(context);
		factory.setEnvironment(environment);
		return factory;
	}

	@Test
	void x509NeedsHikariOrTomcatPool() throws Exception {
		// The thread's context class loader is swapped to hide pool classes and restored in
		// finally; otherwise later tests on this thread would still not see Hikari.
		Thread thread = Thread.currentThread();
		ClassLoader loader = thread.getContextClassLoader();
		try {
			// With Hikari hidden, the Tomcat pool is expected, carrying the certificate in its
			// driver properties.
			thread.setContextClassLoader(new FilteredClassLoader(HikariDataSource.class));
			assertThat(((org.apache.tomcat.jdbc.pool.DataSource) certFactory().getObject()).getDbProperties()).containsEntry("authenticationX509", "CERT");
			// With both Hikari and Tomcat hidden, creation must fail with a ServiceException that
			// mentions BasicDataSource.
			thread.setContextClassLoader(new FilteredClassLoader(HikariDataSource.class, org.apache.tomcat.jdbc.pool.DataSource.class));
			assertThatThrownBy(certFactory()::getObject).isInstanceOf(ServiceException.class).hasMessageContaining("BasicDataSource");
		} finally {
			thread.setContextClassLoader(loader);
		}
	}

	@Test
	void dataSourcesAreLeftToSpringWhenConfiguredSo() {
		// Setting spring.datasource.url, or disabling cds.dataSource.autoConfig, leaves only
		// Spring Boot's own "dataSource" bean; no binding becomes a data source.
		try (ConfigurableApplicationContext app = TestApplication.start(Object.class, false, VCAP_SERVICES, "spring.datasource.url=jdbc:h2:mem:own")) {
			assertThat(app.getBeanNamesForType(DataSource.class)).containsExactly("dataSource");
		}
		try (ConfigurableApplicationContext app = TestApplication.start(Object.class, false, VCAP_SERVICES, "cds.dataSource.autoConfig.enabled=false")) {
			assertThat(app.getBeanNamesForType(DataSource.class)).containsExactly("dataSource");
		}
	}

	/** Counts on a connection of its own, outside any transaction of this thread. */
	int count(String table) throws SQLException {
		try (Connection connection = dataSource.getConnection();
				ResultSet result = connection.createStatement().executeQuery("select count(*) from " + table)) {
			// count(*) always yields exactly one row, so the result of next() is not checked.
			result.next();
			return result.getInt(1);
		}
	}

	@Test
	void defaultPersistenceServiceRunsOnTheSpringManagedConnection() throws SQLException {
		assertThat(context.getBean("PersistenceService$Default", JdbcPersistenceService.class).getCdsDataStore()).isNotNull();
		assertThat(context.getBean(CdsRuntime.class).getEnvironment().getCdsProperties().getDataSource().getEmbedded()).isTrue();
		store.execute("create table books(id int)");
		// The insert runs inside a Spring transaction that is then marked rollback-only. The zero
		// count, taken on a separate connection, shows that the store used the transaction's
		// connection and was rolled back with it.
		new TransactionTemplate(txMgr).executeWithoutResult(status -> {
			store.execute("insert into books values (?)", 1);
			status.setRollbackOnly();
		});
		assertThat(count("books")).isZero();
		// Outside any transaction the insert stays. H2 upper-cases the unquoted column, hence the
		// key "ID".
		store.execute("insert into books values (?)", 2);
		assertThat(store.execute("select id from books")).containsExactly(java.util.Map.of("ID", 2));
	}

	// The DataSource points to "own" while the transaction manager runs on a separate "other" data
	// source, so the primary transaction manager does not manage the primary DataSource.
	static class OtherTxManager {
		@Bean
		DataSource dataSource() {
			return new DriverManagerDataSource("jdbc:h2:mem:own");
		}

		@Bean
		PlatformTransactionManager transactionManager() {
			return new DataSourceTransactionManager(new DriverManagerDataSource("jdbc:h2:mem:other"));
		}
	}

	@Test
	void mismatchedTransactionManagerIsWarned(CapturedOutput output) {
		// The mismatch does not stop startup; it is expected only as a warning in the captured
		// output.
		try (ConfigurableApplicationContext app = TestApplication.start(OtherTxManager.class, false)) {
			assertThat(output).contains("DataSource managed by primary DataSourceTransactionManager does not match primary DataSource");
		}
	}

	@Test
	void springTransactionOutsideChangeSetOpensOneEndingWithIt() throws SQLException {
		JdbcTemplate jdbc = new JdbcTemplate(dataSource);
		jdbc.execute("create table if not exists t(x int)");
		List<ChangeSetContext> seen = new ArrayList<>();
		// No change set exists when this transaction starts, so the one seen inside was opened for
		// it. setRollbackOnly must mark it for cancel, and it must be gone once the transaction
		// ends.
		new TransactionTemplate(txMgr).executeWithoutResult(status -> {
			seen.add(ChangeSetContext.getCurrent());
			jdbc.update("insert into t values (1)");
			status.setRollbackOnly();
		});
		assertThat(seen.get(0).isMarkedForCancel()).isTrue();
		assertThat(ChangeSetContext.getCurrent()).isNull();
		// A read-only transaction is expected to open no change set at all, so seen.get(1) is
		// null.
		TransactionTemplate readOnly = new TransactionTemplate(txMgr);
		readOnly.setReadOnly(true);
		readOnly.executeWithoutResult(status -> seen.add(ChangeSetContext.getCurrent()));
		assertThat(seen.get(1)).isNull();
		assertThat(count("t")).isZero();
		// The inner template joins the outer transaction (Spring's default REQUIRED propagation)
		// and marks it rollback-only. The outer commit then throws UnexpectedRollbackException.
		assertThatThrownBy(() -> new TransactionTemplate(txMgr).executeWithoutResult(
				outer -> new TransactionTemplate(txMgr).executeWithoutResult(TransactionStatus::setRollbackOnly)))
				.isInstanceOf(UnexpectedRollbackException.class);
	}

	@Test
	void springTransactionInsideChangeSetJoinsIt() throws SQLException {
		JdbcTemplate jdbc = new JdbcTemplate(dataSource);
		jdbc.execute("create table if not exists j(x int)");
		// Here the change set is attached first, so the Spring transaction joins it. Its commit
		// does not commit the insert: the count stays zero until close() ends the change set and
		// commits.
		ChangeSetContextImpl changeSet = ChangeSetContextImpl.attach();
		new TransactionTemplate(txMgr).executeWithoutResult(status -> jdbc.update("insert into j values (1)"));
		assertThat(count("j")).isZero();
		changeSet.close();
		assertThat(count("j")).isOne();
		changeSet = ChangeSetContextImpl.attach();
		new TransactionTemplate(txMgr).executeWithoutResult(status -> jdbc.update("insert into j values (2)"));
		// Marking the change set for cancel before close rolls back the second insert, so the
		// count stays at one.
		changeSet.markForCancel();
		changeSet.close();
		assertThat(count("j")).isOne();
	}

	@Test
	void failingSpringTransactionClosesItsChangeSet() {
		// Beginning on the broken binding fails with CannotCreateTransactionException, and no
		// change set may remain on the thread afterwards.
		TransactionTemplate broken = new TransactionTemplate(context.getBean("tx-broken", PlatformTransactionManager.class));
		assertThatThrownBy(() -> broken.executeWithoutResult(status -> {})).isInstanceOf(CannotCreateTransactionException.class);
		assertThat(ChangeSetContext.getCurrent()).isNull();
	}

	@Test
	void springTransactionManagerKeepsAStackPerThread() {
		// Used directly, the manager keeps nested transactions per thread. The second begin pushes
		// an inner one, setRollbackOnly and rollback act on that inner one, and commit then ends
		// the outer one. A further commit on the empty stack throws EmptyStackException.
		SpringTransactionManager manager = new SpringTransactionManager("m", new DataSourceTransactionManager(dataSource));
		manager.begin();
		assertThat(manager.isActive()).isTrue();
		assertThat(manager.isRollbackOnly()).isFalse();
		manager.begin();
		manager.setRollbackOnly();
		assertThat(manager.isRollbackOnly()).isTrue();
		manager.rollback();
		manager.commit();
		assertThat(manager.isActive()).isFalse();
		assertThatThrownBy(manager::commit).isInstanceOf(EmptyStackException.class);
		// After a failed begin, isRollbackOnly reports true and a following commit returns without
		// throwing.
		SpringTransactionManager broken = new SpringTransactionManager("b", new DataSourceTransactionManager(context.getBean("ds-broken", DataSource.class)));
		assertThatThrownBy(broken::begin).isInstanceOf(CannotCreateTransactionException.class);
		assertThat(broken.isRollbackOnly()).isTrue();
		broken.commit();
	}

	@Test
	void olderTransactionManagerProxyThrowsTheDelegatesException() {
		// The post-processor wraps a plain DataSourceTransactionManager in a proxy that also
		// implements SpringTransactionManagerGetter. A failing begin must surface as the
		// delegate's CannotCreateTransactionException both before and after
		// getSpringTransactionManager is called, and must leave no change set behind.
		PlatformTransactionManager proxy = (PlatformTransactionManager) new com.sap.cds.framework.spring.transaction.PlatformTransactionManagerPostProcessor()
				.postProcessAfterInitialization(new DataSourceTransactionManager(context.getBean("ds-broken", DataSource.class)), "old");
		TransactionTemplate template = new TransactionTemplate(proxy);
		assertThatThrownBy(() -> template.executeWithoutResult(status -> {})).isInstanceOf(CannotCreateTransactionException.class);
		((com.sap.cds.framework.spring.transaction.PlatformTransactionManagerPostProcessor.SpringTransactionManagerGetter) proxy).getSpringTransactionManager();
		assertThatThrownBy(() -> template.executeWithoutResult(status -> {})).isInstanceOf(CannotCreateTransactionException.class);
		assertThat(ChangeSetContext.getCurrent()).isNull();
	}
}
