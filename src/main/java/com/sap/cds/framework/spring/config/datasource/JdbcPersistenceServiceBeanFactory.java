/*
 * Factory bean that looks up the named DataSource and transaction manager beans when Spring asks
 * for the object. It passes them, with the service name, to
 * SpringJdbcPersistenceServiceConfiguration. Its createOrGetService then returns the service from
 * the CDS runtime configurer, registering it there if it is not there yet. Spring injects the bean
 * factory through setBeanFactory before the object is requested.
 */
package com.sap.cds.framework.spring.config.datasource;

import com.sap.cds.framework.spring.config.runtime.SpringJdbcPersistenceServiceConfiguration;
import com.sap.cds.services.impl.persistence.JdbcPersistenceService;
import com.sap.cds.services.runtime.CdsRuntimeConfigurer;

import javax.sql.DataSource;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * Gets or creates the JDBC persistence service of the given name over the DataSource and
 * transaction manager beans of the given names.
 */
public class JdbcPersistenceServiceBeanFactory
    implements FactoryBean<JdbcPersistenceService>, BeanFactoryAware {

  /**
   * The runtime configurer that the service is created in or looked up from.
   */
  private final CdsRuntimeConfigurer configurer;
  private final String name;
  private final String dataSourceName;
  private final String txMgrName;
  private BeanFactory beanFactory;

  public JdbcPersistenceServiceBeanFactory(
      CdsRuntimeConfigurer configurer, String name, String dataSourceName, String txMgrName) {
    this.configurer = configurer;
    this.name = name;
    this.dataSourceName = dataSourceName;
    this.txMgrName = txMgrName;
  }

  @Override
  public JdbcPersistenceService getObject() {
    // Both beans are resolved by name and required type on each call, so a missing bean or one of
    // the wrong type makes getBean throw.
    return SpringJdbcPersistenceServiceConfiguration.createJdbcPersistenceServiceConfiguration(
            name,
            beanFactory.getBean(dataSourceName, DataSource.class),
            beanFactory.getBean(txMgrName, PlatformTransactionManager.class))
        .createOrGetService(configurer);
  }

  @Override
  public Class<?> getObjectType() {
    // Declared so that Spring can match the bean by type without creating it.
    return JdbcPersistenceService.class;
  }

  @Override
  public void setBeanFactory(BeanFactory beanFactory) {
    this.beanFactory = beanFactory;
  }
}
