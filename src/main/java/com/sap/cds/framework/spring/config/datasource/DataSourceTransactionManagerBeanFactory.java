/*
 * Spring factory bean that looks up the named DataSource only when the object is requested and
 * wraps it in a transaction manager.
 */
package com.sap.cds.framework.spring.config.datasource;

import javax.sql.DataSource;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;

/**
 * Creates a {@link DataSourceTransactionManager} over the DataSource bean of the given name.
 */
public class DataSourceTransactionManagerBeanFactory
    implements FactoryBean<DataSourceTransactionManager>, BeanFactoryAware {

  private final String dataSourceName;
  /**
   * Spring sets this through setBeanFactory before getObject is called, and getObject depends on
   * it.
   */
  private BeanFactory beanFactory;

  public DataSourceTransactionManagerBeanFactory(String dataSourceName) {
    this.dataSourceName = dataSourceName;
  }

  @Override
  public DataSourceTransactionManager getObject() {
    // The DataSource must exist under that name by the time this runs, otherwise getBean throws.
    return new DataSourceTransactionManager(beanFactory.getBean(dataSourceName, DataSource.class));
  }

  @Override
  public Class<?> getObjectType() {
    // A fixed type lets Spring match this bean by type before creating it.
    return DataSourceTransactionManager.class;
  }

  @Override
  public void setBeanFactory(BeanFactory beanFactory) {
    this.beanFactory = beanFactory;
  }
}
