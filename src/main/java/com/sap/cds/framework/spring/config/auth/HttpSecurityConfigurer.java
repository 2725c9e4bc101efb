/*
 * Contract for a component that applies its own settings to Spring Security's HttpSecurity
 * builder.
 */
package com.sap.cds.framework.spring.config.auth;

import org.springframework.security.config.annotation.web.builders.HttpSecurity;

public interface HttpSecurityConfigurer {

    void configure(HttpSecurity http) throws Exception;
}
