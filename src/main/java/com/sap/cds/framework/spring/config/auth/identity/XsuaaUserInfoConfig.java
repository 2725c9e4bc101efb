package com.sap.cds.framework.spring.config.auth.identity;

import com.sap.cds.feature.xsuaa.XsuaaUserInfo;
import com.sap.cds.framework.spring.utils.ProxyUtils;
import com.sap.cds.services.request.RequestContext;
import com.sap.cds.services.runtime.CdsRuntime;

import org.springframework.aot.hint.RuntimeHints;
import org.springframework.aot.hint.RuntimeHintsRegistrar;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ImportRuntimeHints;

/**
 * Provide the XSUAA specific {@link XsuaaUserInfo} view of the current request's user info as
 * Spring bean. The bean is a proxy that converts the user info of the current request context.
 */
@AutoConfiguration
@ConditionalOnClass(XsuaaUserInfo.class)
@ImportRuntimeHints(XsuaaUserInfoConfig.XsuaaUserInfoRuntimeHints.class)
public class XsuaaUserInfoConfig {

  /**
   * Registers XsuaaUserInfo as a JDK proxy interface for ahead-of-time processing, so the proxy
   * bean below can be created in a native image.
   */
  static class XsuaaUserInfoRuntimeHints implements RuntimeHintsRegistrar {

    @Override
    public void registerHints(RuntimeHints hints, ClassLoader classLoader) {
      hints.proxies().registerJdkProxy(XsuaaUserInfo.class);
    }
  }

  @Bean
  public XsuaaUserInfo xsuaaUserInfo(CdsRuntime runtime) {
    // The supplier reads the current request context, so this singleton bean follows the active
    // request rather than the one present at creation.
    return ProxyUtils.createProxy(
        XsuaaUserInfo.class,
        () -> RequestContext.getCurrent(runtime).getUserInfo().as(XsuaaUserInfo.class));
  }
}
