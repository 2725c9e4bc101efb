package com.sap.cds.framework.spring.config.auth;

import com.sap.cds.framework.spring.config.runtime.BootstrapCache;
import com.sap.cds.services.runtime.CdsRuntime;
import com.sap.cds.services.utils.IdentityUtils;
import com.sap.cds.services.utils.XsuaaUtils;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

/**
 * Condition that matches when XSUAA security is enabled in the CDS security properties and a
 * service binding to XSUAA is there, but none to the identity service (which then secures).
 */
public class XsuaaConfiguredCondition implements Condition {

  @Override
  public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
    CdsRuntime runtime = BootstrapCache.get(context.getEnvironment()).getCdsRuntime();
    return runtime.getEnvironment().getCdsProperties().getSecurity().getXsuaa().isEnabled()
        && !new XsuaaUtils(runtime).getXsuaaServiceBindings().isEmpty()
        && new IdentityUtils(runtime).getIasServiceBindings().isEmpty();
  }
}
