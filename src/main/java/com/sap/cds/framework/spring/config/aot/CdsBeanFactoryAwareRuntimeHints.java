/*
 * Registers build-time (AOT) hints needed for a native image, based on the beans known at build
 * time. processAheadOfTime returns a contribution that runs later with the generation context. It
 * reads the CDS properties from the CdsRuntimeConfigurer bean to register the model and EDMX
 * resources. When Spring's transaction API is on the classpath, it adds JDK proxy hints for the
 * type of each PlatformTransactionManager bean. It also registers String.toUpperCase for
 * reflective invocation.
 */
package com.sap.cds.framework.spring.config.aot;

import com.sap.cds.framework.spring.config.datasource.PlatformTransactionManagerPostProcessor;
import com.sap.cds.services.environment.CdsProperties;
import com.sap.cds.services.runtime.CdsRuntimeConfigurer;

import java.util.Arrays;

import org.springframework.aot.generate.GenerationContext;
import org.springframework.aot.hint.ExecutableMode;
import org.springframework.aot.hint.RuntimeHints;
import org.springframework.beans.factory.aot.BeanFactoryInitializationAotContribution;
import org.springframework.beans.factory.aot.BeanFactoryInitializationAotProcessor;
import org.springframework.beans.factory.aot.BeanFactoryInitializationCode;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.util.ReflectionUtils;

public class CdsBeanFactoryAwareRuntimeHints implements BeanFactoryInitializationAotProcessor {

    /**
     * Set once when the class loads, and read inside each contribution to skip the proxy hints
     * when spring-tx is absent.
     */
    private static boolean springTxAvailable;
	static {
		try {
			// Touching the class literal throws NoClassDefFoundError if spring-tx cannot be
			// loaded; the null check only forces that access and is always true otherwise.
			springTxAvailable = PlatformTransactionManager.class.getName() != null;
		} catch (NoClassDefFoundError e) {
			springTxAvailable = false;
		}
	}
	
    @Override
    public BeanFactoryInitializationAotContribution processAheadOfTime(ConfigurableListableBeanFactory beanFactory) {
        return (GenerationContext generationContext, BeanFactoryInitializationCode beanFactoryInitializationCode) -> {
            
            final RuntimeHints hints = generationContext.getRuntimeHints();
            
            // Fails if no CdsRuntimeConfigurer bean is defined, because getBean requires exactly
            // one matching bean.
            CdsRuntimeConfigurer configurer = beanFactory.getBean(CdsRuntimeConfigurer.class);
            CdsProperties properties = configurer.getCdsRuntime().getEnvironment().getCdsProperties();
            
            // resources
            hints.resources()
            	.registerPattern(properties.getModel().getCsnPath())
                .registerPattern(properties.getOdataV4().getEdmxPath() + "/*")
                .registerPattern(properties.getOdataV2().getEdmxPath() + "/*");

            // proxies
            if (springTxAvailable) {
            	// Each transaction manager bean name is resolved to its type, and the interfaces
            	// returned for that type are registered as one JDK proxy.
            	Arrays.stream(beanFactory.getBeanNamesForType(PlatformTransactionManager.class))
	                .map(name -> beanFactory.getType(name))
	                .forEach(clazz -> hints.proxies().registerJdkProxy(PlatformTransactionManagerPostProcessor.determineProxyInterfaces(clazz)));
			}
            
            // register reflective calls
            hints.reflection().registerMethod(ReflectionUtils.findMethod(String.class, "toUpperCase"), ExecutableMode.INVOKE);
        };
    }
}
