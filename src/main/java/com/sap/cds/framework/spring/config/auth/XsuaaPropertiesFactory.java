/*
 * Builds a Spring property source from the XSUAA service bindings of the CDS runtime. It reaches
 * that runtime through BootstrapCache for the environment that SpringObjects recorded, so
 * SpringObjects must have run first.
 */
package com.sap.cds.framework.spring.config.auth;

import com.sap.cds.framework.spring.config.runtime.BootstrapCache;
import com.sap.cds.framework.spring.utils.SpringObjects;
import com.sap.cds.services.utils.XsuaaUtils;

import java.util.HashMap;
import java.util.Map;

import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.PropertySource;
import org.springframework.core.io.support.EncodedResource;
import org.springframework.core.io.support.PropertySourceFactory;

/**
 * Provides the 'xsuaa.*' properties from the credentials of the XSUAA service binding; without one
 * the property source is empty. The resource is not read.
 */
public class XsuaaPropertiesFactory implements PropertySourceFactory {

  private static final String PROPERTYSOURCE_NAME = "cds-xsuaa";

  @Override
  public PropertySource<?> createPropertySource(String name, EncodedResource resource) {
    Map<String, Object> properties = new HashMap<>();
    XsuaaUtils xsuaaUtils =
        new XsuaaUtils(BootstrapCache.get(SpringObjects.getEnvironment()).getCdsRuntime());
    // With several bindings only the first one the stream yields is used. Each credential key gets
    // the 'xsuaa.' prefix, so a key 'clientid' becomes 'xsuaa.clientid'.
    xsuaaUtils.getXsuaaServiceBindings().stream()
        .findFirst()
        .ifPresent(
            binding ->
                binding.getCredentials().forEach((key, value) -> properties.put("xsuaa." + key, value)));
    // The name argument is ignored, and the source is always registered under this fixed name.
    return new MapPropertySource(PROPERTYSOURCE_NAME, properties);
  }
}
