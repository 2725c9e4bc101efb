// Stand-in for the runtime's service loader: ServiceLoader, handing the runtime to what is
// CdsRuntimeAware.
package com.sap.cds.services.runtime;

import java.util.Iterator;
import java.util.ServiceLoader;

public class ExtendedServiceLoader {

	public static <T> Iterator<T> loadAll(Class<T> type, CdsRuntime runtime) {
		return ServiceLoader.load(type).stream().map(ServiceLoader.Provider::get).peek(service -> {
			if (service instanceof CdsRuntimeAware aware) {
				aware.setCdsRuntime(runtime);
			}
		}).iterator();
	}
}
