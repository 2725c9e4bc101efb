// Stand-in for the runtime's configurer: creates the runtime from the properties, the service
// bindings of VCAP_SERVICES and the model, takes services, event handlers and providers, and
// completes the runtime.
package com.sap.cds.services.runtime;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sap.cds.feature.config.PropertiesProvider;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.services.Service;
import com.sap.cds.services.environment.CdsEnvironment;
import com.sap.cds.services.environment.CdsProperties;
import com.sap.cds.services.handler.EventHandler;
import com.sap.cds.services.impl.DefaultServices;
import com.sap.cds.services.messages.LocalizedMessageProvider;
import com.sap.cloud.environment.servicebinding.api.ServiceBinding;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CdsRuntimeConfigurer {

	private static final Logger logger = LoggerFactory.getLogger(CdsRuntimeConfigurer.class);

	private final CdsRuntime runtime;
	private final Map<Class<?>, Supplier<?>> eventHandlers = new LinkedHashMap<>();

	private CdsRuntimeConfigurer(CdsRuntime runtime) {
		this.runtime = runtime;
	}

	public static CdsRuntimeConfigurer create(PropertiesProvider propertiesProvider) {
		CdsProperties properties = propertiesProvider.bindPropertyClass("cds", CdsProperties.class);
		List<ServiceBinding> bindings = readBindings(propertiesProvider.getProperty("VCAP_SERVICES", null));
		CdsModel model = CdsModel.read(properties.getModel().getCsnPath());
		return new CdsRuntimeConfigurer(new CdsRuntime(new CdsEnvironment(properties, bindings), model));
	}

	/** VCAP_SERVICES: service name to a list of {name, label, tags, credentials}. */
	private static List<ServiceBinding> readBindings(String vcapServices) {
		List<ServiceBinding> bindings = new ArrayList<>();
		if (vcapServices == null || vcapServices.isBlank()) {
			return bindings;
		}
		try {
			Map<String, List<Map<String, Object>>> services = new ObjectMapper().readValue(vcapServices,
					new TypeReference<Map<String, List<Map<String, Object>>>>() {});
			services.forEach((service, entries) -> entries.forEach(entry -> {
				@SuppressWarnings("unchecked")
				List<String> tags = (List<String>) entry.getOrDefault("tags", List.of());
				@SuppressWarnings("unchecked")
				Map<String, Object> credentials = (Map<String, Object>) entry.getOrDefault("credentials", Map.of());
				bindings.add(new ServiceBinding((String) entry.get("name"), service, tags, credentials));
			}));
		} catch (Exception e) {
			throw new IllegalStateException("Invalid VCAP_SERVICES: " + e.getMessage(), e);
		}
		return bindings;
	}

	public CdsRuntimeConfigurer serviceConfigurations() {
		DefaultServices.create().forEach(this::service);
		return this;
	}

	public CdsRuntime getCdsRuntime() {
		return runtime;
	}

	public CdsRuntimeConfigurer service(Service service) {
		runtime.getServiceCatalog().add(service);
		logger.info("Registered service {}", service.getName());
		return this;
	}

	public CdsRuntimeConfigurer eventHandlerConfigurations() {
		// the stand-in brings no event handlers of its own
		return this;
	}

	public CdsRuntimeConfigurer eventHandler(Class<? extends EventHandler> handlerClass, Supplier<?> handler) {
		eventHandlers.put(handlerClass, handler);
		return this;
	}

	public CdsRuntimeConfigurer provider(UserInfoProvider provider) {
		return provider(UserInfoProvider.class, provider);
	}

	public CdsRuntimeConfigurer provider(ParameterInfoProvider provider) {
		return provider(ParameterInfoProvider.class, provider);
	}

	public CdsRuntimeConfigurer provider(CdsModelProvider provider) {
		return provider(CdsModelProvider.class, provider);
	}

	public CdsRuntimeConfigurer provider(LocalizedMessageProvider provider) {
		return provider(LocalizedMessageProvider.class, provider);
	}

	private CdsRuntimeConfigurer provider(Class<?> type, Object provider) {
		runtime.addProvider(type, provider);
		logger.info("Registered {} {}", type.getSimpleName(), provider.getClass().getName());
		return this;
	}

	/**
	 * Unlike the CAP runtime, which registers event handlers on its services, this stub only
	 * creates each handler and logs it.
	 */
	public CdsRuntime complete() {
		eventHandlers.forEach((handlerClass, handler) ->
				logger.info("Registered event handler {} ({})", handlerClass.getName(), handler.get()));
		logger.info("CDS runtime completed with services {}", runtime.getServiceCatalog().getServices().map(Service::getName).toList());
		return runtime;
	}
}
