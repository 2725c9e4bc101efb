/*
 * Boots the test application with one XSUAA binding in VCAP_SERVICES and checks, through MockMvc,
 * several things: the binding becomes Spring properties and an XsuaaServiceConfiguration bean,
 * mock users stay unconfigured, and requests are authenticated by bearer JWTs without a session.
 * The Jwts configuration class supplies the token helper that builds those JWTs. A third test
 * starts a separate context with the feature module configuration excluded and expects startup to
 * fail with a message naming the missing dependency.
 */
package com.sap.cds.framework.spring.config.auth;

import static com.sap.cds.framework.spring.TestApplication.Jwts.token;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.sap.cds.framework.spring.TestApplication;
import com.sap.cds.framework.spring.config.auth.mock.MockUsersSecurityConfig;
import com.sap.cloud.security.xsuaa.XsuaaServiceConfiguration;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.core.env.Environment;
import org.springframework.test.web.servlet.MockMvc;

@SpringBootTest(classes = { TestApplication.class, TestApplication.Jwts.class }, properties = XsuaaSecurityTest.VCAP_SERVICES)
@AutoConfigureMockMvc
class XsuaaSecurityTest {

	// The xsappname "app!t1" is the prefix that the whoami test expects to be removed from the
	// application's own scopes, and the clientid "cid" is read back as xsuaa.clientid.
	static final String VCAP_SERVICES = "VCAP_SERVICES={\"xsuaa\":[{\"name\":\"uaa\",\"tags\":[\"xsuaa\"],"
			+ "\"credentials\":{\"xsappname\":\"app!t1\",\"clientid\":\"cid\",\"url\":\"http://uaa\"}}]}";

	@Autowired
	MockMvc mvc;
	@Autowired
	Environment environment;
	@Autowired
	ApplicationContext context;

	@Test
	void xsuaaBindingGivesStatelessJwtChainWithLocalScopes() throws Exception {
		assertThat(environment.getProperty("xsuaa.clientid")).isEqualTo("cid");
		assertThat(context.getBean(XsuaaServiceConfiguration.class).getAppId()).isEqualTo("app!t1");
		// With an XSUAA binding present, no mock-user security configuration may be registered.
		assertThat(context.getBeanNamesForType(MockUsersSecurityConfig.class)).isEmpty();
		// The token carries "app!t1.Admin" and "other.Read", and the expected authorities are
		// "[Admin, other.Read]": only scopes with this application's xsappname prefix lose it.
		// getSession(false) returns null when no session was created, so the chain is expected to
		// be stateless.
		mvc.perform(get("/api/whoami").header("Authorization", "Bearer " + token("carol", "app!t1.Admin", "other.Read")))
				.andExpect(status().isOk()).andExpect(jsonPath("$.user").value("carol"))
				.andExpect(jsonPath("$.authorities").value("[Admin, other.Read]"))
				.andExpect(result -> assertThat(result.getRequest().getSession(false)).isNull());
		// The same request without an Authorization header must be rejected with 401.
		mvc.perform(get("/api/whoami")).andExpect(status().isUnauthorized());
	}

	@Test
	void publicPathsAreFreeOfCsrf() throws Exception {
		// 405 means the unauthenticated POST passed the security filters and reached a handler
		// that does not accept POST. The same POST to a private path is stopped earlier with 403.
		mvc.perform(post("/api/Public")).andExpect(status().isMethodNotAllowed());
		mvc.perform(post("/api/Private")).andExpect(status().isForbidden());
	}

	@Test
	void xsuaaWithoutActiveFeatureFailsAtStart() {
		// Starts a second context with the XSUAA binding but without FeatureModulesConfig. Only
		// the root cause's message is checked, because the failure surfaces wrapped by the
		// startup.
		assertThatThrownBy(() -> TestApplication.start(TestApplication.Jwts.class, true, VCAP_SERVICES,
				"spring.autoconfigure.exclude=com.sap.cds.feature.FeatureModulesConfig"))
				.rootCause().hasMessageStartingWith("XSUAA configuration requires dependency to cds-feature-xsuaa");
	}
}
