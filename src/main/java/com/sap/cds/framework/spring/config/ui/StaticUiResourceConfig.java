package com.sap.cds.framework.spring.config.ui;

import java.nio.file.Path;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.context.annotation.Conditional;
import org.springframework.core.annotation.Order;
import org.springframework.core.io.PathResource;
import org.springframework.core.io.Resource;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Adds custom resource location for UI.
 */
@AutoConfiguration
@ConditionalOnWebApplication
@ConditionalOnClass(WebMvcConfigurer.class)
@Conditional(StaticUiCondition.class)
@Order(-100)
public class StaticUiResourceConfig implements WebMvcConfigurer {

    @Override
    public void addResourceHandlers(ResourceHandlerRegistry registry) {

        // Check if another mapping already exists for "/**".
        // Do nothing if so.
        if (registry.hasMappingForPattern("/**")) { // register our location only if none is in place yet
            return;
        }

        // The app folder is made absolute so static files resolve the same way whatever the
        // current working directory is when the location is used.
        Resource app = new PathResource(Path.of(StaticUiCondition.getAppFolder()).toAbsolutePath());

        // This is a catch-all pattern, so it applies only to requests that no more specific
        // handler mapping has already matched.
        registry.addResourceHandler("/**").addResourceLocations(app);
    }

}
