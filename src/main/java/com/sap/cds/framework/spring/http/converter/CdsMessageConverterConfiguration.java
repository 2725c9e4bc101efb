/*
 * Registers the CDS JSON message converter as a bean when Spring MVC is on the classpath, building
 * it from the CdsModel bean.
 */
package com.sap.cds.framework.spring.http.converter;

import com.sap.cds.reflect.CdsModel;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.context.annotation.Bean;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Auto-configuration of {@link CdsMessageConverter}.
 */
@AutoConfiguration
@ConditionalOnClass(WebMvcConfigurer.class)
public class CdsMessageConverterConfiguration {

    @Bean
    public CdsMessageConverter cdsMessageConverter(CdsModel cdsModel) {
        return new CdsMessageConverter(cdsModel);
    }
}
