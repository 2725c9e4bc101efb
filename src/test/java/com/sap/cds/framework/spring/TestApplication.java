/*
 * Test application plus helpers. start builds an extra context from this class, a further source
 * and the given properties. mvc wraps a servlet context in MockMvc with Spring Security applied.
 * Api offers echo endpoints for CDS data and a whoami endpoint that reports the current request
 * context. Jwts supplies a decoder and a builder for unsigned tokens, so tests can authenticate
 * without keys.
 */
package com.sap.cds.framework.spring;

import static org.springframework.security.test.web.servlet.setup.SecurityMockMvcConfigurers.springSecurity;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sap.cds.CdsData;
import com.sap.cds.ql.CdsName;
import com.sap.cds.services.request.ParameterInfo;
import com.sap.cds.services.request.RequestContext;
import com.sap.cds.services.runtime.CdsRuntime;

import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ApplicationContextFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.servlet.context.AnnotationConfigServletWebApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.jwt.BadJwtException;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.oauth2.jwt.JwtDecoder;
import org.springframework.mock.web.MockServletContext;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/** The application of the tests: this library as Spring Boot loads it, and a test controller. */
@SpringBootConfiguration
@EnableAutoConfiguration
@Import(TestApplication.Api.class)
public class TestApplication {

	public static void main(String[] args) {
		SpringApplication.run(TestApplication.class, args);
	}

	/** Starts the application with more sources, as a servlet application without a server or as none. */
	public static ConfigurableApplicationContext start(Class<?> source, boolean web, String... properties) {
		// Properties are 'key=value' strings. web true selects a servlet application type, and
		// false selects none.
		return new SpringApplicationBuilder(TestApplication.class, source).properties(properties)
				.web(web ? WebApplicationType.SERVLET : WebApplicationType.NONE)
				.contextFactory(web ? type -> {
					// Backing the context with a MockServletContext lets the web beans be created
					// so that MockMvc can drive them.
					AnnotationConfigServletWebApplicationContext context = new AnnotationConfigServletWebApplicationContext();
					context.setServletContext(new MockServletContext());
					return context;
				} : ApplicationContextFactory.DEFAULT).run();
	}

	public static MockMvc mvc(ConfigurableApplicationContext context) {
		return MockMvcBuilders.webAppContextSetup((WebApplicationContext) context).apply(springSecurity()).build();
	}

	/**
	 * CdsName ties this typed data interface to the entity Private.Books.
	 */
	@CdsName("Private.Books")
	public interface Books extends CdsData {
		Integer getId();

		String getTitle();
	}

	@RestController
	static class Api {
		@Autowired
		CdsRuntime runtime;

		@PostMapping("/books")
		Books book(@RequestBody Books book) {
			// Returns the body unchanged, so a test can compare the JSON written back with what it
			// posted.
			return book;
		}

		@PostMapping("/books/list")
		List<Books> books(@RequestBody List<Books> books) {
			return books;
		}

		@GetMapping("/api/whoami")
		Map<String, Object> whoami() {
			Map<String, Object> result = new LinkedHashMap<>();
			// The CDS request context of the calling thread gives the user, header, query and
			// locale. The authorities come from Spring Security's context instead.
			RequestContext context = RequestContext.getCurrent(runtime);
			ParameterInfo parameters = context.getParameterInfo();
			result.put("user", context.getUserInfo().getName());
			result.put("authorities", SecurityContextHolder.getContext().getAuthentication().getAuthorities().toString());
			result.put("header", parameters.getHeader("X-Test"));
			result.put("query", parameters.getQueryParameter("q"));
			// toLanguageTag turns a German locale into 'de'.
			result.put("locale", parameters.getLocale().toLanguageTag());
			return result;
		}
	}

	/** Decodes unsigned test tokens: checking a signature is Spring's own work. */
	public static class Jwts {
		@Bean
		JwtDecoder jwtDecoder() {
			return token -> {
				try {
					// Takes the second dot-separated part, the payload, base64url-decodes it and
					// parses the JSON into claims. No signature is checked.
					Map<?, ?> claims = new ObjectMapper().readValue(Base64.getUrlDecoder().decode(token.split("\\.")[1]), Map.class);
					// A header is set because Spring's Jwt needs at least one header, and the
					// claims are copied over as strings keyed by name.
					return Jwt.withTokenValue(token).header("alg", "none").claims(c -> claims.forEach((k, v) -> c.put((String) k, v))).build();
				} catch (Exception e) {
					// Any parse failure, such as a token without a dot, becomes a BadJwtException,
					// so Spring Security rejects the token as invalid instead of failing with a
					// server error.
					throw new BadJwtException(e.getMessage(), e);
				}
			};
		}

		public static String token(String subject, String... scopes) throws Exception {
			Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
			// Scopes go into a 'scope' list claim. For example, token("dave") gives a payload with
			// sub "dave" and an empty scope list, and the key order may vary because Map.of is
			// unordered.
			String payload = new ObjectMapper().writeValueAsString(Map.of("sub", subject, "scope", List.of(scopes)));
			// Header, payload and the literal 'sig' are joined with dots into the three-part JWT
			// shape, base64url-encoded without padding.
			return base64.encodeToString("{\"alg\":\"none\"}".getBytes()) + "." + base64.encodeToString(payload.getBytes()) + ".sig";
		}
	}
}
