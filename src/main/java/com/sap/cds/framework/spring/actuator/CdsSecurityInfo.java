/*
 * Contributes the "security" section of the CDS info output. Spring creates CdsSecurityInfo only
 * when Spring Security is on the classpath, and its constructor publishes the instance in a static
 * field of the nested CdsInfo implementation. That implementation then reads authentication,
 * authorization and, at high detail, public endpoint data through the instance. The authentication
 * kind comes from which known security configuration beans exist in the application context, and
 * the other values come from the CDS properties of the autowired runtime. When no instance was
 * published, the info reports that authentication is not configured.
 */
package com.sap.cds.framework.spring.actuator;

import com.google.common.collect.Lists;
import com.sap.cds.adapter.ServletUrlResourcePaths;
import com.sap.cds.adapter.UrlResourcePath;
import com.sap.cds.framework.spring.config.auth.identity.IdentitySecurityConfig;
import com.sap.cds.framework.spring.config.auth.mock.MockUsersSecurityConfig;
import com.sap.cds.services.environment.CdsProperties;
import com.sap.cds.services.runtime.CdsRuntime;
import com.sap.cds.services.utils.info.CdsInfo;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.context.ApplicationContext;
import org.springframework.security.config.annotation.web.WebSecurityConfigurer;

/**
 * Add CDS security information to the actuator info contributions. This information is only provided
 * if the Security class from Spring is available on the classpath.
 */
@AutoConfiguration
@ConditionalOnClass(WebSecurityConfigurer.class)
public class CdsSecurityInfo {

  /**
   * Known authentication setups. The config field names the configuration class whose bean
   * presence identifies the setup, and the order of the constants is the order in which
   * determineAuthentication checks them.
   */
  enum Authentication {
    /** Any other custom security configuration provided by the user. */
    CUSTOM("Custom", "<unknown>", "Make sure CDS adapter endpoints are secured accordingly", null),
    /** Security configuration only for mock users. */
    MOCK(
        "Mock users",
        "Basic",
        "Not appropriate for productive usage!",
        MockUsersSecurityConfig.class),
    /** Security configuration that relies on the Identity library. */
    IDENTITY("Identity", "OAuth2", null, IdentitySecurityConfig.class);

    private final String name;
    private final String type;
    private final String remark;
    private final Class<?> config;

    Authentication(String name, String type, String remark, Class<?> config) {
      this.name = name;
      this.type = type;
      this.remark = remark;
      this.config = config;
    }
  }

  @Autowired private ApplicationContext applicationContext;

  @Autowired private CdsRuntime cdsRuntime;

  /**
   * Publishing this bean into the static field is how CdsSecurityInfoImpl reaches the application
   * context and runtime, since it holds no other reference to them. If the field is never set, the
   * info falls back to the not-configured entry.
   */
  public CdsSecurityInfo() {
    CdsSecurityInfoImpl.securityInfo = this;
  }

  /**
   * Determines the used authentication type. Iterates over all supported authentication types and
   * checks whether their configuration is available.
   *
   * @return The {@link Authentication} that was identified.
   */
  private Authentication determineAuthentication() {
    // The null check skips CUSTOM, so MOCK is tested before IDENTITY. With beans of both
    // configurations present the result is MOCK, and with neither it falls back to CUSTOM.
    return Stream.of(Authentication.values())
        .filter(
            e -> e.config != null && applicationContext.getBeanNamesForType(e.config).length > 0)
        .findFirst()
        .orElse(Authentication.CUSTOM);
  }

  private Map<String, Object> authentication() {
    Authentication authentication = determineAuthentication();
    // Keys go into a LinkedHashMap in a fixed order, so the output order is stable. IDENTITY has a
    // null remark, so its entry holds name Identity and type OAuth2, followed by the three
    // property values.
    return new LinkedHashMap<String, Object>() {
      {
        put("name", authentication.name);
        if (authentication.type != null) {
          put("type", authentication.type);
        }
        if (authentication.remark != null) {
          put("remark", authentication.remark);
        }

        CdsProperties.Security security =
            cdsRuntime.getEnvironment().getCdsProperties().getSecurity();
        put(
            "authenticate-unknown-endpoints",
            security.getAuthentication().isAuthenticateUnknownEndpoints());
        put(
            "authenticate-metadata-endpoints",
            security.getAuthentication().isAuthenticateMetadataEndpoints());
        put("mode", security.getAuthentication().getMode());
      }
    };
  }

  private Map<String, Object> authorization() {
    return new LinkedHashMap<String, Object>() {
      {
        CdsProperties.Security security =
            cdsRuntime.getEnvironment().getCdsProperties().getSecurity();
        put("draft-protection", security.getAuthorization().getDraftProtection().isEnabled());
      }
    };
  }

  private Map<String, List<String>> publicEndpoints() {
    Authentication authentication = determineAuthentication();
    Map<String, List<String>> result = new LinkedHashMap<>();
    // Public paths are only reported for the recognized MOCK and IDENTITY setups. With CUSTOM the
    // map stays empty, and the caller then omits the entry.
    if (authentication != Authentication.CUSTOM) {
      new ServletUrlResourcePaths(cdsRuntime)
          .visit(
              new ServletUrlResourcePaths.UrlResourcePathVisitor() {
                @Override
                public void foundPublicPath(UrlResourcePath publicPath) {
                  // A fully public path is reported as the single wildcard event. A later callback
                  // for the same path replaces the value but keeps its map position.
                  result.put(publicPath.getPath(), Lists.newArrayList("*"));
                }

                @Override
                public void foundPublicEvents(UrlResourcePath path, Stream<String> publicEvents) {
                  List<String> publicEventList = publicEvents.collect(Collectors.toList());
                  if (!publicEventList.isEmpty()) {
                    result.put(path.getPath(), publicEventList);
                  }
                }
              });
    }
    return result;
  }

  public static class CdsSecurityInfoImpl implements CdsInfo {

    /**
     * Set by the CdsSecurityInfo constructor. It is null when that auto-configuration was not
     * created, for example without Spring Security on the classpath.
     */
    private static CdsSecurityInfo securityInfo;

    @Override
    public Map<String, Object> info(CdsInfo.Details details) {
      return new LinkedHashMap<String, Object>() {
        {
          if (securityInfo != null) {
            put("authentication", securityInfo.authentication());
            put("authorization", securityInfo.authorization());
            // Endpoint details are only computed at the HIGH detail level, and doing so evaluates
            // determineAuthentication a second time.
            if (details == CdsInfo.Details.HIGH) {
              Map<String, List<String>> publicEndpoints = securityInfo.publicEndpoints();
              if (!publicEndpoints.isEmpty()) {
                put("public CDS adapter endpoints", publicEndpoints);
              }
            }
          } else {
            put(
                "authentication",
                new LinkedHashMap<String, Object>() {
                  {
                    put("name", "Not configured");
                    put("remark", "All endpoints are public!");
                  }
                });
          }
        }
      };
    }

    @Override
    public String name() {
      return "security";
    }
  }
}
