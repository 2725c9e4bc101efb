/*
 * Spring factory bean that builds one DataSource for a named CDS data source descriptor taken from
 * the bootstrap cache. Spring supplies the environment and bean factory through the aware
 * callbacks before getObject is called. The first call builds the DataSource, binds pool
 * properties from the environment onto it, applies X509 settings when needed, and caches the
 * result for later calls. Static flags record whether the Hikari and Tomcat pool classes are on
 * the classpath.
 */
package com.sap.cds.framework.spring.config.datasource;

import com.sap.cds.framework.spring.config.runtime.BootstrapCache;
import com.sap.cds.services.ServiceException;
import com.sap.cds.services.datasource.DataSourceDescriptor;
import com.sap.cds.services.utils.datasource.DataSourceUtils;
import com.zaxxer.hikari.HikariDataSource;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.sql.DataSource;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.boot.context.properties.bind.BindResult;
import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.boot.jdbc.DataSourceBuilder;
import org.springframework.context.EnvironmentAware;
import org.springframework.core.env.Environment;

public class DataSourceDescriptorBeanFactory
    implements FactoryBean<DataSource>, EnvironmentAware, BeanFactoryAware {

  private static boolean isHikariEnabled = false;
  private static boolean isTomcatEnabled = false;

  static {
    // Class.forName probes the classpath, so configureX509 can check the flag before it references
    // a pool class that may be absent.
    try {
      Class.forName("com.zaxxer.hikari.HikariDataSource");
      isHikariEnabled = true;
    } catch (ClassNotFoundException e) {
      isHikariEnabled = false;
    }

    try {
      Class.forName("org.apache.tomcat.jdbc.pool.DataSource");
      isTomcatEnabled = true;
    } catch (ClassNotFoundException e) {
      isTomcatEnabled = false;
    }
  }

  private final String descriptorName;
  private Environment environment;
  private BeanFactory beanFactory;
  private DataSource dataSource;

  public DataSourceDescriptorBeanFactory(String descriptorName) {
    this.descriptorName = descriptorName;
  }

  @Override
  public DataSource getObject() throws Exception {
    // The DataSource is built lazily and cached, so every later call returns the same instance.
    if (dataSource == null) {
      BootstrapCache bootstrapCache = beanFactory.getBean(BootstrapCache.class);

      // A descriptor name with no match raises an IllegalStateException that carries no message.
      DataSourceDescriptor descriptor =
          bootstrapCache.getDataSourceDescriptors().stream()
              .filter(d -> d.getName().equals(descriptorName))
              .findFirst()
              .orElseThrow(IllegalStateException::new);

      DataSourceBuilder<?> builder = DataSourceBuilder.create();
      builder.driverClassName(descriptor.getDriverClassName());
      builder.url(descriptor.getUrl());

      // For x509 the descriptor password holds the certificate and key. It is therefore not set as
      // a JDBC password; it is passed to configureX509 after binding instead.
      if (!"x509".equalsIgnoreCase(descriptor.getCredentialType())) {
        builder.username(descriptor.getUsername());
        builder.password(descriptor.getPassword());
      }

      DataSource ds = builder.build();

      // bind pool specific DataSource properties from the first configured section of the
      // descriptor (hikari, tomcat or dbcp2)
      Binder binder = Binder.get(environment);
      // ofInstance binds onto the object already built. Sections are tried in the order hikari,
      // tomcat, dbcp2, and the first one with bound values ends the loop, so a descriptor with
      // both hikari and tomcat settings only gets the hikari ones.
      Bindable<DataSource> bindableDs = Bindable.ofInstance(ds);
      for (String section : getDataSourceSections(descriptor.getName())) {
        BindResult<DataSource> bindResult = binder.bind(section, bindableDs);
        if (bindResult.isBound()) {
          ds = bindResult.get();
          break;
        }
      }

      if ("x509".equalsIgnoreCase(descriptor.getCredentialType())) {
        configureX509(ds, descriptor.getPassword());
      }

      dataSource = ds;
    }
    return dataSource;
  }

  private static void configureX509(DataSource ds, String certAndKey) {
    Properties props = new Properties();
    props.setProperty("authenticationMethods", "X509");
    props.setProperty("authenticationX509", certAndKey);

    // The flag is checked before the instanceof, so a pool class is only referenced when it was
    // found. Any other DataSource type cannot carry the X509 properties and is rejected.
    if (isHikariEnabled && ds instanceof HikariDataSource) {
      HikariDataSource hikari = (HikariDataSource) ds;
      hikari.setDataSourceProperties(props);
    } else if (isTomcatEnabled && ds instanceof org.apache.tomcat.jdbc.pool.DataSource) {
      org.apache.tomcat.jdbc.pool.DataSource tomcat = (org.apache.tomcat.jdbc.pool.DataSource) ds;
      tomcat.getDbProperties().putAll(props);
    } else {
      throw new ServiceException("Unsupported DataSource type for X509: " + ds.getClass().getName());
    }
  }

  private static List<String> getDataSourceSections(String name) {
    return Arrays.asList(
        DataSourceUtils.getDataSourceSection(name, DataSourceUtils.PoolType.HIKARI),
        DataSourceUtils.getDataSourceSection(name, DataSourceUtils.PoolType.TOMCAT),
        DataSourceUtils.getDataSourceSection(name, DataSourceUtils.PoolType.DBCP2));
  }

  /**
   * Returning the type without creating the object lets Spring match this bean by type before
   * getObject runs.
   */
  @Override
  public Class<?> getObjectType() {
    return DataSource.class;
  }

  @Override
  public void setBeanFactory(BeanFactory beanFactory) {
    this.beanFactory = beanFactory;
  }

  @Override
  public void setEnvironment(Environment environment) {
    this.environment = environment;
  }
}
