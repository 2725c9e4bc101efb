/*
 * Starts the test application without a web layer, adding App's beans. These are a lifecycle
 * service that records its callbacks, a prototype-scoped event handler that counts its
 * constructions, a user info provider, a model provider, and an ordered message provider. The
 * first test checks that the CdsRuntime picked up each of these beans and ran the lifecycle
 * callbacks once, in order. The second delivers a refresh event from an unrelated context and
 * expects no further callbacks. Both tests share one context and the static counter, so the
 * expected call list holds only the three startup calls.
 */
package com.sap.cds.framework.spring.config.runtime;

import static org.assertj.core.api.Assertions.assertThat;

import com.sap.cds.framework.spring.TestApplication;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.services.application.ApplicationLifecycleService;
import com.sap.cds.services.handler.EventHandler;
import com.sap.cds.services.messages.LocalizedMessageProvider;
import com.sap.cds.services.mt.DeploymentService;
import com.sap.cds.services.request.RequestContext;
import com.sap.cds.services.request.UserInfo;
import com.sap.cds.services.runtime.CdsModelProvider;
import com.sap.cds.services.runtime.CdsRuntime;
import com.sap.cds.services.runtime.CdsRuntimeConfigurer;
import com.sap.cds.services.runtime.UserInfoProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Scope;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.support.StaticApplicationContext;
import org.springframework.core.annotation.Order;

@SpringBootTest(classes = { TestApplication.class, RuntimeStartupTest.App.class }, properties = "spring.main.web-application-type=none")
class RuntimeStartupTest {

	// The counter is static because Spring creates the Handler instances. With prototype scope,
	// each lookup of the bean creates one, so the count equals the number of times the runtime
	// fetched the handler.
	static final AtomicInteger handlersFetched = new AtomicInteger();

	static class Handler implements EventHandler {
		Handler() {
			handlersFetched.incrementAndGet();
		}
	}

	// The recorded names show how many times and in which order the runtime invoked each callback.
	// The name "TestLifecycle" is the key under which the test finds this service in the service
	// catalog.
	static class Lifecycle implements ApplicationLifecycleService {
		final List<String> calls = new ArrayList<>();

		public String getName() { return "TestLifecycle"; }
		public void applicationProviders(CdsRuntimeConfigurer configurer) { calls.add("providers"); }
		public void applicationPrepared() { calls.add("prepared"); }
		public void applicationStarted() { calls.add("started"); }
	}

	static class App {
		@Bean
		Lifecycle lifecycle() {
			return new Lifecycle();
		}

		@Bean
		@Scope("prototype")
		Handler handler() {
			return new Handler();
		}

		@Bean
		UserInfoProvider userInfoProvider() {
			return () -> new UserInfo() {
				public String getName() { return "provided"; }
				public boolean isPrivileged() { return false; }
			};
		}

		@Bean
		CdsModelProvider modelProvider() {
			// The provider itself returns null; the test only checks that this bean is among the
			// runtime's CdsModelProvider providers.
			return () -> null;
		}

		/**
		 * This provider answers only the code "own" and returns null for every other code.
		 * "greeting" is expected to be resolved by another provider as "Hello Bob".
		 */
		@Bean
		@Order(0)
		LocalizedMessageProvider ownMessages() {
			return (code, args, locale) -> code.equals("own") ? "from own provider" : null;
		}
	}

	@Autowired
	ApplicationContext context;
	@Autowired
	CdsRuntime runtime;
	@Autowired
	Lifecycle lifecycle;

	@Test
	void runtimeStartsWithTheApplicationsBeans() {
		assertThat(context.getBean("cdsRuntimeConfigurer")).isInstanceOf(CdsRuntimeConfigurer.class);
		assertThat(context.getBean(CdsModel.class)).isSameAs(runtime.getCdsModel());
		assertThat(context.getBean(DeploymentService.DEFAULT_NAME)).isSameAs(runtime.getServiceCatalog().getService(DeploymentService.DEFAULT_NAME));
		assertThat(runtime.getServiceCatalog().getService("TestLifecycle")).isSameAs(lifecycle);
		// Although the handler bean is prototype-scoped, it must have been created exactly once
		// during startup.
		assertThat(handlersFetched).hasValue(1);
		// The current request context's user comes from the UserInfoProvider bean, whose user is
		// named "provided".
		assertThat(RequestContext.getCurrent(runtime).getUserInfo().getName()).isEqualTo("provided");
		assertThat(runtime.getProviders(CdsModelProvider.class)).contains(context.getBean(CdsModelProvider.class));
		assertThat(runtime.getLocalizedMessage("own", null, Locale.ENGLISH)).isEqualTo("from own provider");
		assertThat(runtime.getLocalizedMessage("greeting", new Object[] { "Bob" }, Locale.ENGLISH)).isEqualTo("Hello Bob");
		assertThat(lifecycle.calls).containsExactly("providers", "prepared", "started");
	}

	@Test
	void contextWithoutConfigurerIsLeftAlone() {
		// A freshly refreshed StaticApplicationContext has no cdsRuntimeConfigurer bean. Passing
		// its refresh event straight to ApplicationLifecycleEvents must not rerun any lifecycle
		// callback.
		StaticApplicationContext other = new StaticApplicationContext();
		other.refresh();
		context.getBean(ApplicationLifecycleEvents.class).handleContextRefreshEvent(new ContextRefreshedEvent(other));
		assertThat(lifecycle.calls).containsExactly("providers", "prepared", "started");
	}

}
