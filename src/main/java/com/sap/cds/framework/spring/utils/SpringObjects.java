/*
 * Records the application's Environment twice: once during environment post-processing, and again
 * when the context is initialized, at which point the context is stored too. Both live in static
 * volatile fields, so code on any thread reads the latest values.
 */
package com.sap.cds.framework.spring.utils;

import java.util.Collection;
import java.util.List;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.env.EnvironmentPostProcessor;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.Ordered;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.Environment;

/**
 * Gives CDS code that Spring doesn't create the objects of the application being started: its
 * Environment, set first of all environment post-processors, and the beans of its context.
 */
public class SpringObjects implements EnvironmentPostProcessor, ApplicationContextInitializer<ConfigurableApplicationContext>, Ordered {

	private static volatile Environment environment;
	private static volatile ApplicationContext context;

	public static Environment getEnvironment() {
		return environment;
	}

	public static <T> Collection<T> getBeans(Class<T> type) {
		// Before initialize has run no context is known, so an empty list is returned instead of
		// failing.
		return context == null ? List.of() : context.getBeansOfType(type).values();
	}

	@Override
	public void postProcessEnvironment(ConfigurableEnvironment env, SpringApplication application) {
		environment = env;
	}

	@Override
	public void initialize(ConfigurableApplicationContext applicationContext) {
		context = applicationContext;
		// Replaces the post-processed environment with the context's own, so later readers get the
		// context's environment.
		environment = applicationContext.getEnvironment();
	}

	@Override
	public int getOrder() {
		// Highest precedence makes this post-processor run ahead of the others, so they can
		// already read the environment through getEnvironment.
		return Ordered.HIGHEST_PRECEDENCE;
	}
}
