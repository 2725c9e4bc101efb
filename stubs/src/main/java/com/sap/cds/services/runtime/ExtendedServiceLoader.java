// Stand-in for the runtime's service loader: ServiceLoader, handing the runtime to what is
// CdsRuntimeAware. A provider whose classes are missing from the class path (such as the servlet
// API under the stand-in adapter) is not there.
package com.sap.cds.services.runtime;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;

public class ExtendedServiceLoader {

	public static <T> Iterator<T> loadAll(Class<T> type, CdsRuntime runtime) {
		Iterator<T> providers = ServiceLoader.load(type).iterator();
		List<T> services = new ArrayList<>();
		while (true) {
			try {
				if (!providers.hasNext()) {
					break;
				}
				T service = providers.next();
				if (service instanceof CdsRuntimeAware aware) {
					aware.setCdsRuntime(runtime);
				}
				services.add(service);
			} catch (ServiceConfigurationError e) {
				if (!(e.getCause() instanceof NoClassDefFoundError)) {
					throw e;
				}
			}
		}
		return services.iterator();
	}
}
