// Stand-in for the CDS runtime: the host that this library plugs into Spring. It holds the
// environment, the service catalog, the model and the providers handed in.
package com.sap.cds.services.runtime;

import com.sap.cds.reflect.CdsModel;
import com.sap.cds.services.ServiceCatalog;
import com.sap.cds.services.environment.CdsEnvironment;
import com.sap.cds.services.messages.LocalizedMessageProvider;
import com.sap.cds.services.request.RequestContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class CdsRuntime {

	private final CdsEnvironment environment;
	private final ServiceCatalog serviceCatalog = new ServiceCatalog();
	private final CdsModel cdsModel;
	private final Map<Class<?>, List<Object>> providers = new ConcurrentHashMap<>();

	CdsRuntime(CdsEnvironment environment, CdsModel cdsModel) {
		this.environment = environment;
		this.cdsModel = cdsModel;
	}

	public CdsEnvironment getEnvironment() {
		return environment;
	}

	public ServiceCatalog getServiceCatalog() {
		return serviceCatalog;
	}

	public CdsModel getCdsModel() {
		return cdsModel;
	}

	public RequestContext.Runner requestContext() {
		return new RequestContext.Runner(this);
	}

	/** For runs: the first message that a message provider gives, else the code. */
	public String getLocalizedMessage(String code, Object[] args, Locale locale) {
		return getProviders(LocalizedMessageProvider.class).stream().map(p -> p.get(code, args, locale))
				.filter(Objects::nonNull).findFirst().orElse(code);
	}

	/** The providers of a kind, the last one handed in first. */
	public <T> List<T> getProviders(Class<T> type) {
		List<T> result = new ArrayList<>();
		providers.getOrDefault(type, List.of()).forEach(p -> result.add(type.cast(p)));
		return result;
	}

	void addProvider(Class<?> type, Object provider) {
		providers.computeIfAbsent(type, t -> new CopyOnWriteArrayList<>()).add(0, provider);
	}
}
