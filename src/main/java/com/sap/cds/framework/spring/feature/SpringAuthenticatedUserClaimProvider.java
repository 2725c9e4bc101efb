/*
 * Derives a user claim from Spring Security's current Authentication. It returns a basic-auth
 * User's username, an OAuth2 authorized client's access token or a JWT token value, and null when
 * none applies. A static initializer probes once whether each Spring Security class can be loaded,
 * catching NoClassDefFoundError, and every branch checks its flag before touching that class.
 * isActiveFeature combines the same flags with the configured mock users.
 */
package com.sap.cds.framework.spring.feature;

import com.sap.cds.feature.auth.AuthenticatedUserClaimProvider;
import com.sap.cds.feature.config.Properties;
import com.sap.cds.framework.spring.utils.SpringObjects;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.oauth2.client.OAuth2AuthorizedClient;
import org.springframework.security.oauth2.client.OAuth2AuthorizedClientService;
import org.springframework.security.oauth2.client.authentication.OAuth2AuthenticationToken;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationToken;

public class SpringAuthenticatedUserClaimProvider implements AuthenticatedUserClaimProvider {

	private static boolean securityContextAvailable;
  private static boolean oauth2ClientAvailable;
  private static boolean oauth2ResourceAvailable;
  private static boolean basicAuthAvailable;

  static {
    try {
      // Referencing the class literal forces loading, and getName() is never null. The flag is
      // therefore true when the class is present and false when loading throws
      // NoClassDefFoundError.
      securityContextAvailable = SecurityContextHolder.class.getName() != null;
    } catch (NoClassDefFoundError e) {
      securityContextAvailable = false;
    }
    
    try {
      oauth2ClientAvailable = OAuth2AuthenticationToken.class.getName() != null;
    } catch (NoClassDefFoundError e) {
      oauth2ClientAvailable = false;
    }

    try {
      oauth2ResourceAvailable = JwtAuthenticationToken.class.getName() != null;
    } catch (NoClassDefFoundError e) {
      oauth2ResourceAvailable = false;
    }
    
    try {
      basicAuthAvailable = UsernamePasswordAuthenticationToken.class.getName() != null;
    } catch (NoClassDefFoundError e) {
      basicAuthAvailable = false;
    }
  }

  @Override
	public String getUserClaim() {
		// Each branch below runs only while token is still null, so the first match wins and an
		// unmatched Authentication returns null.
		String token = null;
		
    if (securityContextAvailable) {
    	// Checked scenarios:
    	// 1. No security: no token is determined
    	// 2. Working as an OAuth2 client 
    	//     e.g. do we have an authorized client with an access token?
    	// 3. Using the OAuth2 resource server module 
    	//     e.g. do we have a JWT token?
    	// 4. Simulated users e.g. is the basic auth avail?

    	Authentication auth = SecurityContextHolder.getContext().getAuthentication();
    	
      // Do we have "basic auth" avail
    	if (basicAuthAvailable && token == null && auth instanceof UsernamePasswordAuthenticationToken) {
        Object principal = ((UsernamePasswordAuthenticationToken) auth).getPrincipal();
        // Only a Spring User principal yields a username; any other principal type leaves token
        // null for the later checks.
        if (principal instanceof User) {
          token = ((User) principal).getUsername();
        }
      }
      
      // Do we have an "oauth2 client" configuration?
      if (oauth2ClientAvailable && token == null && auth instanceof OAuth2AuthenticationToken) {
        String authorizedClientRegistrationId = ((OAuth2AuthenticationToken) auth).getAuthorizedClientRegistrationId();
        String principalName = ((OAuth2AuthenticationToken) auth).getName();
        // Every OAuth2AuthorizedClientService bean is asked for a client matching the registration
        // id and principal name. The first non-null client supplies the access token.
        for (OAuth2AuthorizedClientService clientService : SpringObjects.getBeans(OAuth2AuthorizedClientService.class)) {
          OAuth2AuthorizedClient authorizedClient = clientService.loadAuthorizedClient(authorizedClientRegistrationId, principalName);
          if (authorizedClient != null) {
            token = authorizedClient.getAccessToken().getTokenValue();
            break;
          }
        }
      }
      
      // Do we have an "oauth2 resource" configuration
      if (oauth2ResourceAvailable && token == null && auth instanceof JwtAuthenticationToken) {
        token = ((JwtAuthenticationToken) auth).getToken().getTokenValue();
      }
    }
    
		return token;
	}

	public boolean isActiveFeature() {
		try {
      // Any exception while reading the mock users, such as a missing intermediate property, makes
      // the feature inactive via the catch.
      boolean mockUsersAvailable = !Properties.getCds().getSecurity().getMock().getUsers().isEmpty();
      // && binds tighter than ||, so basic auth counts only together with mock users. For example,
      // with only basic auth present and an empty user list the result is false.
      return securityContextAvailable
          && (oauth2ClientAvailable || oauth2ResourceAvailable || basicAuthAvailable && mockUsersAvailable);
		} catch (Exception e) {
			return false;
		}
	}
	
	@Override
	public String getFeatureName() {
		return "Spring Authentication Claim Provider";
	}

}
