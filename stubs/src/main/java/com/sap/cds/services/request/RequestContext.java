// Stand-in for the runtime's request context: the thread's context, else a new one whose user comes
// from the user providers, else from the active authenticated user claim provider, else anonymous.
package com.sap.cds.services.request;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sap.cds.feature.auth.AuthenticatedUserClaimProvider;
import com.sap.cds.services.runtime.CdsRuntime;
import com.sap.cds.services.runtime.ParameterInfoProvider;
import com.sap.cds.services.runtime.UserInfoProvider;

import java.util.Base64;
import java.util.Objects;
import java.util.ServiceLoader;
import java.util.function.Consumer;

public class RequestContext {

	private static final ThreadLocal<RequestContext> current = new ThreadLocal<>();

	private final UserInfo userInfo;
	private final ParameterInfo parameterInfo;

	private RequestContext(CdsRuntime runtime, boolean privileged) {
		this.userInfo = privileged ? new User("privileged", true) : user(runtime);
		this.parameterInfo = runtime.getProviders(ParameterInfoProvider.class).stream().map(ParameterInfoProvider::get)
				.filter(Objects::nonNull).findFirst().orElse(null);
	}

	public static RequestContext getCurrent(CdsRuntime runtime) {
		RequestContext context = current.get();
		return context != null ? context : new RequestContext(runtime, false);
	}

	public UserInfo getUserInfo() {
		return userInfo;
	}

	public ParameterInfo getParameterInfo() {
		return parameterInfo;
	}

	private static UserInfo user(CdsRuntime runtime) {
		UserInfo provided = runtime.getProviders(UserInfoProvider.class).stream().map(UserInfoProvider::get)
				.filter(Objects::nonNull).findFirst().orElse(null);
		if (provided != null) {
			return provided;
		}
		for (AuthenticatedUserClaimProvider provider : ServiceLoader.load(AuthenticatedUserClaimProvider.class)) {
			if (provider.isActiveFeature()) {
				String claim = provider.getUserClaim();
				return new User(claim == null ? "anonymous" : nameOf(claim), false);
			}
		}
		return new User("anonymous", false);
	}

	/** The claim itself, or for a JWT its 'user_name' or 'sub' claim. */
	private static String nameOf(String claim) {
		String[] parts = claim.split("\\.");
		if (parts.length != 3) {
			return claim;
		}
		try {
			JsonNode payload = new ObjectMapper().readTree(Base64.getUrlDecoder().decode(parts[1]));
			return payload.path("user_name").asText(payload.path("sub").asText(claim));
		} catch (Exception e) {
			return claim;
		}
	}

	private record User(String getName, boolean isPrivileged) implements UserInfo {
	}

	/** Runs code in a new request context. */
	public static class Runner {

		private final CdsRuntime runtime;
		private boolean privileged;

		public Runner(CdsRuntime runtime) {
			this.runtime = runtime;
		}

		public Runner privilegedUser() {
			this.privileged = true;
			return this;
		}

		public void run(Consumer<RequestContext> action) {
			RequestContext previous = current.get();
			RequestContext context = new RequestContext(runtime, privileged);
			current.set(context);
			try {
				action.accept(context);
			} finally {
				current.set(previous);
			}
		}
	}
}
