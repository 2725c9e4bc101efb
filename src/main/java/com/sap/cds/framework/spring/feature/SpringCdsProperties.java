/*
 * Under @ConfigurationProperties with no prefix, keys beginning with cds are bound into the nested
 * CdsProperties object through this getter and setter.
 */
package com.sap.cds.framework.spring.feature;

import com.sap.cds.feature.config.pojo.CdsProperties;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.NestedConfigurationProperty;

@ConfigurationProperties
public class SpringCdsProperties {

  @NestedConfigurationProperty 
  private CdsProperties cds;
  
  public CdsProperties getCds() {
    return cds;
  }
  
  public void setCds(CdsProperties cds) {
    this.cds = cds;
  }
  
}
