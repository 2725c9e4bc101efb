/*
 * Starts the test application with a VCAP_SERVICES property that declares two identity bindings
 * and two XSUAA bindings. It checks which bindings reach the identity library's environment, the
 * resulting properties, that the identity chain replaces the XSUAA one, and that bearer tokens
 * authenticate without a session. Further cases start separate contexts to vary the binding and
 * proof-token properties, and to show that startup fails without an active identity feature.
 */
package com.sap.cds.framework.spring.config.auth;

import static com.sap.cds.framework.spring.TestApplication.Jwts.token;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.sap.cds.feature.xsuaa.XsuaaUserInfo;
import com.sap.cds.framework.spring.TestApplication;
import com.sap.cds.framework.spring.config.auth.identity.IdentitySecurityConfig;
import com.sap.cds.framework.spring.config.auth.xsuaa.XsuaaSecurityConfig;
import com.sap.cloud.environment.servicebinding.api.ServiceBinding;
import com.sap.cloud.environment.servicebinding.api.ServiceBindingAccessor;
import com.sap.cloud.security.config.Environments;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.Environment;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.jwt.JwtDecoder;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationToken;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.MockMvc;

@SpringBootTest(classes = { TestApplication.class, TestApplication.Jwts.class }, properties = IdentitySecurityTest.VCAP_SERVICES)
@AutoConfigureMockMvc
class IdentitySecurityTest {

	// The first identity binding carries the 'identity' tag and the second has no tags, and both
	// XSUAA bindings are untagged. The tests expect ias1 and uaa1 to be handed over by default,
	// and uaa2 as well once multiple XSUAA bindings are allowed.
	static final String VCAP_SERVICES = "VCAP_SERVICES={\"identity\":[{\"name\":\"ias1\",\"tags\":[\"identity\"]},{\"name\":\"ias2\"}],"
			+ "\"xsuaa\":[{\"name\":\"uaa1\"},{\"name\":\"uaa2\"}]}";

	@Autowired
	MockMvc mvc;
	@Autowired
	Environment environment;
	@Autowired
	ApplicationContext context;

	// Reads, by reflection, the bindings the identity library currently sees, through its private
	// static environment field and that environment's accessor, and returns their names.
	static Object identityBindings() {
		Object identityEnvironment = ReflectionTestUtils.getField(Environments.class, "currentEnvironment");
		return ((ServiceBindingAccessor) ReflectionTestUtils.getField(identityEnvironment, "accessor")).getServiceBindings().stream()
				.map(ServiceBinding::getName).map(java.util.Optional::get).toList();
	}

	@Test
	void identityBindingGivesEnvironmentAndStatelessJwtChain() throws Exception {
		// Only the tagged identity binding and the first XSUAA binding are expected, so ias2 and
		// uaa2 are left out.
		assertThat(identityBindings()).asList().containsExactly("ias1", "uaa1");
		// Proof-token checking is expected to be on when nothing sets it.
		assertThat(environment.getProperty("sap.spring.security.identity.prooftoken")).isEqualTo("true");
		assertThat(context.getBeanNamesForType(IdentitySecurityConfig.class)).hasSize(1);
		// With an identity binding present, the XSUAA configuration is not expected to be created.
		assertThat(context.getBeanNamesForType(XsuaaSecurityConfig.class)).isEmpty();
		// A valid unsigned token authenticates as its subject, and getSession(false) returning
		// null shows that no session was created.
		mvc.perform(get("/api/whoami").header("Authorization", "Bearer " + token("dave")))
				.andExpect(status().isOk()).andExpect(jsonPath("$.user").value("dave"))
				.andExpect(result -> assertThat(result.getRequest().getSession(false)).isNull());
		// Without an Authorization header the resource server answers 401.
		mvc.perform(get("/api/whoami")).andExpect(status().isUnauthorized());
	}

	@Test
	void xsuaaUserInfoFollowsTheCurrentUser() throws Exception {
		// The same bean instance is expected to follow the current Spring Security authentication,
		// reporting anonymous first and then the token's subject.
		XsuaaUserInfo userInfo = context.getBean(XsuaaUserInfo.class);
		assertThat(userInfo.getName()).isEqualTo("anonymous");
		SecurityContextHolder.getContext().setAuthentication(new JwtAuthenticationToken(context.getBean(JwtDecoder.class).decode(token("erin"))));
		try {
			assertThat(userInfo.getName()).isEqualTo("erin");
		} finally {
			// Clearing in finally keeps the authentication from leaking into later tests on this
			// thread.
			SecurityContextHolder.clearContext();
		}
	}

	@Test
	void identityRules() {
		// A non-web start that allows multiple XSUAA bindings and sets proof tokens off
		// explicitly. The second XSUAA binding is expected too, and the explicit property wins
		// over the default.
		try (ConfigurableApplicationContext app = TestApplication.start(TestApplication.Jwts.class, false, VCAP_SERVICES,
				"cds.security.xsuaa.allowMultipleBindings=true", "sap.spring.security.identity.prooftoken=false")) {
			assertThat(identityBindings()).asList().containsExactly("ias1", "uaa1", "uaa2");
			assertThat(app.getEnvironment().getProperty("sap.spring.security.identity.prooftoken")).isEqualTo("false");
		}
		// With XSUAA disabled and the feature module configuration excluded, the identity feature
		// is expected to be inactive. The filter chain bean then throws during startup, and
		// rootCause unwraps the exceptions that wrap its message.
		assertThatThrownBy(() -> TestApplication.start(TestApplication.Jwts.class, true, VCAP_SERVICES, "cds.security.xsuaa.enabled=false",
				"spring.autoconfigure.exclude=com.sap.cds.feature.FeatureModulesConfig"))
				.rootCause().hasMessageStartingWith("Identity configuration requires an active identity feature");
	}
}
