/*
 * Spring condition that matches only when the CDS security mock setting is enabled.
 */
package com.sap.cds.framework.spring.config.auth;

import com.sap.cds.feature.config.Properties;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

public class MockUsersConfiguredCondition implements Condition {

  @Override
  public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
    // Reads the static Properties holder, not the environment available from the condition
    // context.
    return Properties.getCds().getSecurity().getMock().isEnabled();
  }
}
