/*
 * Runs while the environment is prepared, before the application context exists, and replaces the
 * static environment of the SAP security library with one built from selected IAS and XSUAA
 * service bindings. It does nothing when the identity library class cannot be loaded. The CDS
 * runtime comes from the bootstrap cache of the environment, and at most one IAS binding is used.
 * XSUAA contributes either its first binding or, if multiple bindings are allowed in the CDS
 * properties, every matching binding. When an IAS binding is chosen, a low-precedence property
 * source also turns the proof token check on, unless it is already configured.
 */
package com.sap.cds.framework.spring.config.auth.identity;

import com.sap.cds.framework.spring.config.runtime.BootstrapCache;
import com.sap.cds.services.runtime.CdsRuntime;
import com.sap.cds.services.utils.IdentityUtils;
import com.sap.cds.services.utils.environment.ServiceBindingUtils;
import com.sap.cloud.environment.servicebinding.api.ServiceBinding;
import com.sap.cloud.security.config.Environments;
import com.sap.cloud.security.config.ServiceBindingEnvironment;
import com.sap.cloud.security.spring.config.IdentityServiceConfiguration;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.env.EnvironmentPostProcessor;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.PropertiesPropertySource;
import org.springframework.core.env.PropertySource;

public class IdentityEnvironmentPostProcessor implements EnvironmentPostProcessor {

  private static final Logger logger =
      LoggerFactory.getLogger(IdentityEnvironmentPostProcessor.class);

  private static final String PROPERTYSOURCE_NAME = "cds-identity";

  private static final String PARAM_PROOF_TOKEN = "sap.spring.security.identity.prooftoken";

  private static boolean identityLibraryAvailable;

  static {
    // Touching the class literal throws NoClassDefFoundError when the library is missing. getName
    // never returns null, so the flag is true whenever the class resolves.
    try {
      identityLibraryAvailable = IdentityServiceConfiguration.class.getName() != null;
    } catch (NoClassDefFoundError e) {
      identityLibraryAvailable = false;
    }
  }

  @Override
  public void postProcessEnvironment(
      ConfigurableEnvironment environment, SpringApplication application) {
    if (!identityLibraryAvailable) {
      return;
    }

    CdsRuntime runtime = BootstrapCache.get(environment).getCdsRuntime();

    IdentityUtils identityUtils = new IdentityUtils(runtime);

    // current implementation supports only one single IAS binding
    // binding tag: ...,identity,...
    List<ServiceBinding> identityBindings = identityUtils.getIasServiceBindings();
    if (identityBindings.size() > 1) {
      logger.warn("Multiple service bindings with tag 'identity' found");
    }

    List<ServiceBinding> bindings = new ArrayList<>();
    if (!identityBindings.isEmpty()) {
      bindings.add(identityBindings.get(0));

      // enable the proof token check by default, unless it is configured explicitly
      if (!environment.containsProperty(PARAM_PROOF_TOKEN)) {
        // addLast gives this source the lowest precedence, so any other property source that
        // defines the key still wins.
        environment.getPropertySources().addLast(createPropertySource(runtime));
      }
    }

    // current implementation supports only one single XSUAA binding
    // binding tag: ...,xsuaa,...
    List<ServiceBinding> xsuaaBindings = identityUtils.getXsuaaServiceBindings();
    if (xsuaaBindings.size() > 1) {
      logger.warn("Multiple service bindings with tag 'xsuaa' found");
    }

    // if configured, all XSUAA bindings are used instead of only the first one
    if (runtime
        .getEnvironment()
        .getCdsProperties()
        .getSecurity()
        .getXsuaa()
        .isAllowMultipleBindings()) {
      // This branch collects from all runtime bindings matching the xsuaa tag, independently of
      // the first-only list above. For example, with three matching bindings and one IAS binding,
      // the environment receives four bindings.
      bindings.addAll(
          runtime
              .getEnvironment()
              .getServiceBindings()
              .filter(b -> ServiceBindingUtils.matches(b, "xsuaa"))
              .collect(Collectors.toList()));
    } else if (!xsuaaBindings.isEmpty()) {
      bindings.add(xsuaaBindings.get(0));
    }

    bindings.forEach(
        b ->
            logger.info(
                "Using service binding '{}' to configure identity authentication",
                b.getName().get()));

    // overwrite the current identity environment with one based on the collected service bindings
    ServiceBindingEnvironment env = new ServiceBindingEnvironment(() -> bindings);
    // The library keeps its current environment in a private static field, so the field is
    // replaced through reflection. If the field is absent or cannot be set, startup fails with an
    // InternalError.
    try {
      Field field = Environments.class.getDeclaredField("currentEnvironment");
      field.setAccessible(true);
      field.set(null, env);
    } catch (Exception e) {
      throw new InternalError(
          "Missing field com.sap.cloud.security.config.Environments.currentEnvironment", e);
    }
  }

  private PropertySource<?> createPropertySource(CdsRuntime runtime) {
    Properties props = new Properties();
    // The value is stored as a Boolean, not as a String.
    props.put(PARAM_PROOF_TOKEN, true);
    return new PropertiesPropertySource(PROPERTYSOURCE_NAME, props);
  }
}
