/*
 * Runs the test application with mock-user properties, giving alice a password and the admin role
 * and bob only a role, and drives it through MockMvc. The tests cover basic authentication against
 * the CDS adapter, how roles and request parameters reach the request context, open and restricted
 * paths, localized messages, JSON binding of CDS data, and the security info. Separately started
 * contexts cover mock-user validation, authentication of unknown endpoints, and an application
 * HttpSecurityConfigurer that replaces the default.
 */
package com.sap.cds.framework.spring.config.auth;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.httpBasic;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.sap.cds.framework.spring.TestApplication;
import com.sap.cds.framework.spring.actuator.CdsSecurityInfo;
import com.sap.cds.framework.spring.config.auth.mock.MockUsersSecurityConfig;
import com.sap.cds.services.request.RequestContext;
import com.sap.cds.services.runtime.CdsRuntime;
import com.sap.cds.services.utils.info.CdsInfo;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.http.MediaType;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.MockMvc;

/**
 * OutputCaptureExtension hands mockUserRules the console output, so it can check the logged
 * messages.
 */
@ExtendWith(OutputCaptureExtension.class)
@SpringBootTest(classes = TestApplication.class, properties = { "cds.security.mock.users.alice.password=secret",
		"cds.security.mock.users.alice.roles=admin", "cds.security.mock.users.bob.roles=user" })
@AutoConfigureMockMvc
class MockUsersSecurityTest {

	@Autowired
	MockMvc mvc;
	@Autowired
	CdsRuntime runtime;
	@Autowired
	ApplicationContext context;

	@Test
	void adapterAnswersMockUserByBasicAuthentication() throws Exception {
		assertThat(context.getBean("ApiAdapterFactory")).isNotNull();
		// The Accept-Language header is expected to set the request locale, which is reported back
		// as 'de'. The first listed entity is the one the Books interface names.
		mvc.perform(get("/api/Private").with(httpBasic("alice", "secret")).header("Accept-Language", "de"))
				.andExpect(status().isOk()).andExpect(jsonPath("$.user").value("alice"))
				.andExpect(jsonPath("$.entities[0]").value("Private.Books")).andExpect(jsonPath("$.locale").value("de"));
		mvc.perform(get("/api/Private")).andExpect(status().isUnauthorized());
		// bob has roles but no password in the properties, so basic authentication with an empty
		// password is rejected.
		mvc.perform(get("/api/Private").with(httpBasic("bob", ""))).andExpect(status().isUnauthorized());
	}

	@Test
	void rolesAreAuthoritiesAndParametersComeFromTheRequest() throws Exception {
		// The admin role shows up as the only authority, while X-Test and q are read back from the
		// CDS parameter info.
		mvc.perform(get("/api/whoami?q=1").with(httpBasic("alice", "secret")).header("X-Test", "h"))
				.andExpect(jsonPath("$.authorities").value("[admin]")).andExpect(jsonPath("$.header").value("h"))
				.andExpect(jsonPath("$.query").value("1"));
		// Off the request thread the parameter info is expected to be null, which shows that it is
		// bound to the HTTP request.
		assertThat(CompletableFuture.supplyAsync(() -> RequestContext.getCurrent(runtime).getParameterInfo()).get()).isNull();
	}

	@Test
	void publicPathsAndEventsAreOpenAndOtherEndpointsNotConfigured() throws Exception {
		// Public is open to GET, but DELETE gets 405. ReadOnly is open for GET only, so POST needs
		// authentication. /other has no handler and, since unknown endpoints are not authenticated
		// by default, gives 404.
		mvc.perform(get("/api/Public")).andExpect(status().isOk());
		mvc.perform(delete("/api/Public")).andExpect(status().isMethodNotAllowed());
		mvc.perform(get("/api/ReadOnly")).andExpect(status().isOk());
		mvc.perform(post("/api/ReadOnly")).andExpect(status().isUnauthorized());
		mvc.perform(get("/other")).andExpect(status().isNotFound());
	}

	@Test
	void messagesAreLocalized() throws Exception {
		// The error text for a missing service is expected in German when 'de' is requested.
		mvc.perform(get("/api/Nope").with(httpBasic("alice", "secret")).header("Accept-Language", "de"))
				.andExpect(status().isNotFound()).andExpect(content().string("Dienst Nope fehlt"));
		// A key found in the message bundles is translated, with its arguments filled in.
		assertThat(runtime.getLocalizedMessage("greeting", new Object[] { "Bob" }, Locale.GERMAN)).isEqualTo("Hallo Bob");
		// An unknown message that holds {} placeholders is formatted directly with the arguments.
		assertThat(runtime.getLocalizedMessage("Hi {}", new Object[] { "x" }, Locale.ENGLISH)).isEqualTo("Hi x");
		// Any other unknown message is returned unchanged.
		assertThat(runtime.getLocalizedMessage("bad", new Object[] { "x" }, Locale.ENGLISH)).isEqualTo("bad");
	}

	@Test
	void cdsDataIsReadAndWrittenAsJson() throws Exception {
		// JSON ID maps to getId and title to getTitle, and the strict comparison shows that no
		// extra fields are written.
		mvc.perform(post("/books").contentType(MediaType.APPLICATION_JSON).content("{\"ID\":1,\"title\":\"T\"}"))
				.andExpect(status().isOk()).andExpect(content().json("{\"ID\":1,\"title\":\"T\"}", true))
				.andExpect(content().contentType(MediaType.APPLICATION_JSON));
		// Missing fields stay absent instead of being written as null.
		mvc.perform(post("/books/list").contentType(MediaType.APPLICATION_JSON).content("[{\"title\":\"T\"},{\"ID\":2}]"))
				.andExpect(status().isOk()).andExpect(content().json("[{\"title\":\"T\"},{\"ID\":2}]", true));
		// An unknown property makes binding fail, which gives 400.
		mvc.perform(post("/books").contentType(MediaType.APPLICATION_JSON).content("{\"author\":\"X\"}"))
				.andExpect(status().isBadRequest());
	}

	@Test
	@SuppressWarnings("unchecked")
	void securityInfoTellsMockUsersAndPublicEndpoints() {
		// The 'security' CdsInfo provider is loaded through ServiceLoader, outside Spring, so it
		// sees the CdsSecurityInfo bean only after the bean is set into its static field by
		// reflection.
		CdsInfo info = ServiceLoader.load(CdsInfo.class).stream().map(ServiceLoader.Provider::get)
				.filter(i -> i.name().equals("security")).findFirst().orElseThrow();
		ReflectionTestUtils.setField(CdsSecurityInfo.CdsSecurityInfoImpl.class, "securityInfo", context.getBean(CdsSecurityInfo.class));
		assertThat((Map<String, Object>) info.info(CdsInfo.Details.HIGH).get("authentication")).containsEntry("name", "Mock users");
		// Each public endpoint pattern maps to its allowed methods, with '*' meaning all of them.
		// The list appears only at HIGH detail.
		assertThat(info.info(CdsInfo.Details.HIGH)).containsEntry("public CDS adapter endpoints",
				Map.of("/api/Public/**", List.of("*"), "/api/ReadOnly/**", List.of("GET")));
		assertThat(info.info(CdsInfo.Details.LOW)).doesNotContainKey("public CDS adapter endpoints");
		// Resetting the static field restores the state for other tests and shows the fallback
		// name used when no security info bean is set.
		ReflectionTestUtils.setField(CdsSecurityInfo.CdsSecurityInfoImpl.class, "securityInfo", null);
		assertThat((Map<String, Object>) info.info(CdsInfo.Details.HIGH).get("authentication")).containsEntry("name", "Not configured");
	}

	@Test
	void mockUserRules(CapturedOutput output) throws Exception {
		try (ConfigurableApplicationContext app = TestApplication.start(Object.class, true, "cds.security.mock.users.bob.roles=user")) {
			// bob has no password, so his definition is expected to be logged as invalid and
			// skipped.
			assertThat(output).contains("Skipping invalid mock user defintion {\"name\":\"bob\"");
		}
		try (ConfigurableApplicationContext app = TestApplication.start(Object.class, true)) {
			// Without any mock-user properties a notice is logged instead.
			assertThat(output).contains("No mock users found in configuration");
		}
		try (ConfigurableApplicationContext app = TestApplication.start(Object.class, true, "cds.security.mock.enabled=false")) {
			// Disabling mock security is expected to drop the mock users configuration altogether.
			assertThat(app.getBeanNamesForType(MockUsersSecurityConfig.class)).isEmpty();
		}
	}

	@Test
	void unknownEndpointsAuthenticatedWhenConfigured() throws Exception {
		// With this flag an unmapped path needs authentication, so it gives 401 instead of 404.
		try (ConfigurableApplicationContext app = TestApplication.start(Object.class, true, "cds.security.authentication.authenticateUnknownEndpoints=true")) {
			TestApplication.mvc(app).perform(get("/other")).andExpect(status().isUnauthorized());
		}
	}

	// Supplies an application HttpSecurityConfigurer that permits every request.
	static class OwnConfigurer {
		@Bean
		HttpSecurityConfigurer openConfigurer() {
			return http -> http.authorizeHttpRequests(r -> r.anyRequest().permitAll());
		}
	}

	@Test
	void applicationsConfigurerReplacesTheDefault() throws Exception {
		try (ConfigurableApplicationContext app = TestApplication.start(OwnConfigurer.class, true)) {
			// The application's configurer is expected to take the place of the default, so the
			// private endpoint opens without credentials.
			TestApplication.mvc(app).perform(get("/api/Private")).andExpect(status().isOk());
		}
	}
}
