/*
 * Checks which user claim SpringAuthenticatedUserClaimProvider derives from each kind of
 * Authentication in SecurityContextHolder. No authentication gives null, a username/password token
 * gives the user name, an OAuth2 login gives the stored access token's value, and a JWT
 * authentication gives the token value. The provider runs inside a context started from
 * OAuth2Client, whose authorized client service holds one client for registration "reg" and
 * principal "ann". clear resets the thread-bound security context after each test, so an
 * authentication set here cannot leak into other tests on the thread.
 */
package com.sap.cds.framework.spring.feature;

import static org.assertj.core.api.Assertions.assertThat;

import com.sap.cds.framework.spring.TestApplication;

import java.time.Instant;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.oauth2.client.InMemoryOAuth2AuthorizedClientService;
import org.springframework.security.oauth2.client.OAuth2AuthorizedClient;
import org.springframework.security.oauth2.client.OAuth2AuthorizedClientService;
import org.springframework.security.oauth2.client.authentication.OAuth2AuthenticationToken;
import org.springframework.security.oauth2.client.registration.ClientRegistration;
import org.springframework.security.oauth2.client.registration.InMemoryClientRegistrationRepository;
import org.springframework.security.oauth2.core.AuthorizationGrantType;
import org.springframework.security.oauth2.core.OAuth2AccessToken;
import org.springframework.security.oauth2.core.user.DefaultOAuth2User;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationToken;

class UserClaimTest {

	static final List<SimpleGrantedAuthority> AUTHORITIES = List.of(new SimpleGrantedAuthority("read"));

	static class OAuth2Client {
		@Bean
		OAuth2AuthorizedClientService authorizedClientService() {
			// For the authorization_code grant, Spring Security's builder requires the redirect,
			// authorization and token URIs, so they are set even though nothing calls them.
			ClientRegistration registration = ClientRegistration.withRegistrationId("reg").clientId("client")
					.authorizationGrantType(AuthorizationGrantType.AUTHORIZATION_CODE).redirectUri("http://localhost/callback")
					.authorizationUri("http://localhost/authorize").tokenUri("http://localhost/token").build();
			InMemoryOAuth2AuthorizedClientService service = new InMemoryOAuth2AuthorizedClientService(
					new InMemoryClientRegistrationRepository(registration));
			// The client is saved under principal name "ann", which is also the OAuth2 user's
			// "sub" name attribute at the login below. A lookup by registration "reg" and that
			// name therefore finds "access-token". The token is valid for 60 seconds from now.
			service.saveAuthorizedClient(new OAuth2AuthorizedClient(registration, "ann", new OAuth2AccessToken(
					OAuth2AccessToken.TokenType.BEARER, "access-token", Instant.now(), Instant.now().plusSeconds(60))),
					new UsernamePasswordAuthenticationToken("ann", null));
			return service;
		}
	}

	@AfterEach
	void clear() {
		SecurityContextHolder.clearContext();
	}

	@Test
	void claimOfEachKindOfAuthentication() {
		try (ConfigurableApplicationContext app = TestApplication.start(OAuth2Client.class, false)) {
			SpringAuthenticatedUserClaimProvider provider = new SpringAuthenticatedUserClaimProvider();
			// Nothing is in the security context yet, so no claim is expected.
			assertThat(provider.getUserClaim()).isNull();
			SecurityContextHolder.getContext().setAuthentication(UsernamePasswordAuthenticationToken
					.authenticated(User.withUsername("ann").password("x").authorities(AUTHORITIES).build(), null, AUTHORITIES));
			assertThat(provider.getUserClaim()).isEqualTo("ann");
			SecurityContextHolder.getContext().setAuthentication(new OAuth2AuthenticationToken(
					new DefaultOAuth2User(AUTHORITIES, Map.of("sub", "ann"), "sub"), AUTHORITIES, "reg"));
			// For an OAuth2 login the claim is the stored access token's value, not the user name.
			assertThat(provider.getUserClaim()).isEqualTo("access-token");
			// Spring Security's Jwt requires at least one header, hence the "alg" header.
			SecurityContextHolder.getContext().setAuthentication(new JwtAuthenticationToken(
					Jwt.withTokenValue("jwt-value").header("alg", "none").claim("sub", "ann").build()));
			assertThat(provider.getUserClaim()).isEqualTo("jwt-value");
		}
	}
}
