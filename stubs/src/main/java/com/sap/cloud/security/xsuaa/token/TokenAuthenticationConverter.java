// Stand-in for the XSUAA library's token converter: the authorities are the token's scopes, in local
// form (without the '<xsappname>.' prefix) when so set.
package com.sap.cloud.security.xsuaa.token;

import com.sap.cloud.security.xsuaa.XsuaaServiceConfiguration;

import java.util.List;

import org.springframework.core.convert.converter.Converter;
import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationToken;

public class TokenAuthenticationConverter implements Converter<Jwt, AbstractAuthenticationToken> {

	private final XsuaaServiceConfiguration configuration;
	private boolean localScopeAsAuthorities;

	public TokenAuthenticationConverter(XsuaaServiceConfiguration configuration) {
		this.configuration = configuration;
	}

	public void setLocalScopeAsAuthorities(boolean localScopeAsAuthorities) {
		this.localScopeAsAuthorities = localScopeAsAuthorities;
	}

	@Override
	public AbstractAuthenticationToken convert(Jwt jwt) {
		String prefix = configuration.getAppId() + ".";
		List<String> scopes = jwt.getClaimAsStringList("scope");
		// With local scopes set, this stub keeps other apps' scopes as they are, whereas the XSUAA
		// library keeps only scopes with this app's prefix.
		return new JwtAuthenticationToken(jwt, (scopes == null ? List.<String>of() : scopes).stream()
				.map(scope -> localScopeAsAuthorities && scope.startsWith(prefix) ? scope.substring(prefix.length()) : scope)
				.map(SimpleGrantedAuthority::new).toList());
	}
}
