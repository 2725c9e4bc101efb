/*
 * Connects the Spring application lifecycle to the CDS runtime. On context refresh it registers
 * each injected Service missing from the service catalog, the configurer's event handler
 * configurations, every EventHandler bean class and any injected providers, then completes the
 * configurer. Lifecycle services are notified before completion (applicationProviders) and after
 * it (applicationPrepared). On application ready they get applicationStarted. Both listeners do
 * nothing for a context without a CdsRuntimeConfigurer bean.
 */
package com.sap.cds.framework.spring.config.runtime;

import com.sap.cds.services.Service;
import com.sap.cds.services.ServiceCatalog;
import com.sap.cds.services.application.ApplicationLifecycleService;
import com.sap.cds.services.handler.EventHandler;
import com.sap.cds.services.messages.LocalizedMessageProvider;
import com.sap.cds.services.runtime.CdsModelProvider;
import com.sap.cds.services.runtime.CdsRuntimeConfigurer;
import com.sap.cds.services.runtime.ParameterInfoProvider;
import com.sap.cds.services.runtime.UserInfoProvider;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collector;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * Spring runtime configurer encapsulating programmatic detection and registration for
 * necessary objects.
 */
@Component
public class ApplicationLifecycleEvents implements ApplicationListener<ApplicationReadyEvent> {

	@Autowired private CdsRuntimeConfigurer configurer;
	@Autowired private List<Service> services;
  /**
   * With required = false these lists stay null when no bean of the type exists, which is why each
   * provider registration below checks for null first.
   */
  @Autowired(required = false) private List<UserInfoProvider> userProviders;
  @Autowired(required = false) private List<ParameterInfoProvider> parameterProviders;
  @Autowired(required = false) private List<CdsModelProvider> modelProviders;
  @Autowired(required = false) private List<LocalizedMessageProvider> messageProviders;
	
	@EventListener
	protected void handleContextRefreshEvent(ContextRefreshedEvent contextRefreshEvent) {
		ApplicationContext context = contextRefreshEvent.getApplicationContext();
		if (!isValidContext(context)) {
			return;
		}
		
		ServiceCatalog catalog = configurer.getCdsRuntime().getServiceCatalog();
		
		// Service Registration
		services.stream()
			.filter(s -> catalog.getService(s.getName()) == null) // skip services that are already registered in the catalog
			.forEach(configurer::service);
		
		// Event Handler Registration
		configurer.eventHandlerConfigurations();
		
		// Bean names starting with Spring's scoped-proxy target prefix are dropped, and distinct()
		// keeps one entry per class. Each handler class is registered once, with a supplier that
		// fetches the bean from the context.
		Arrays.stream(context.getBeanNamesForType(EventHandler.class))
			.filter(name -> !name.startsWith("scopedTarget."))
			.map(context::getType)
			.distinct()
			.forEach(handlerClass -> configurer.eventHandler((Class<? extends EventHandler>) handlerClass, () -> context.getBean(handlerClass)));
		
		// Provider Registration
    if (userProviders != null) reverse(userProviders.stream()).forEach(configurer::provider);
    // Providers are registered in reverse of their injected list order; for example [A, B, C]
    // reaches the configurer as C, B, A.
    if (parameterProviders != null) reverse(parameterProviders.stream()).forEach(configurer::provider);
    if (modelProviders != null) reverse(modelProviders.stream()).forEach(configurer::provider);
    if (messageProviders != null) reverse(messageProviders.stream()).forEach(configurer::provider);
		
		// Finalize initialization
		catalog.getServices(ApplicationLifecycleService.class).forEach(as -> as.applicationProviders(configurer));
		// applicationProviders must run before complete() and applicationPrepared after it, so
		// lifecycle services see the configurer before and after finalization.
		configurer.complete();
		catalog.getServices(ApplicationLifecycleService.class).forEach(as -> as.applicationPrepared());
	}
	
	@Override
	public void onApplicationEvent(ApplicationReadyEvent applicationReadyEvent) {
		if (!isValidContext(applicationReadyEvent.getApplicationContext())) {
			return;
		}

		configurer.getCdsRuntime().getServiceCatalog().getServices(ApplicationLifecycleService.class).forEach(as -> as.applicationStarted());
	}
	
	/**
	 * Both listeners use this guard, so a context with zero CdsRuntimeConfigurer beans triggers no
	 * registration or lifecycle calls.
	 */
	public static boolean isValidContext(ApplicationContext context) {
		// Make sure there is one CdsRuntimeConfigurer bean at least, so that initialization should be initiated.
		return context.getBeanNamesForType(CdsRuntimeConfigurer.class).length > 0;
	}
	
	private static <T> Stream<T> reverse(Stream<T> stream) {
  	// Each element is pushed with addFirst, so [1, 2, 3] collects to the deque [3, 2, 1]. In a
  	// parallel combine, q1 holds earlier elements, and appending it after q2 keeps the overall
  	// order reversed.
  	return stream.collect(Collector.<T, ArrayDeque<T>>of(ArrayDeque::new, ArrayDeque::addFirst, (q1, q2) -> {
  		q2.addAll(q1);
  		return q2;
  	})).stream();
  }
}
