// Stand-in for the runtime's paths of the enabled servlet adapters: their base paths, and a visit of
// their sub paths telling the public ones.
package com.sap.cds.adapter;

import com.sap.cds.services.runtime.CdsRuntime;
import com.sap.cds.services.runtime.ExtendedServiceLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

public class ServletUrlResourcePaths {

	private final List<UrlResourcePath> basePaths = new ArrayList<>();

	public ServletUrlResourcePaths(CdsRuntime runtime) {
		ExtendedServiceLoader.loadAll(AdapterFactory.class, runtime).forEachRemaining(factory -> {
			if (factory instanceof ServletAdapterFactory servletFactory && factory.isEnabled()) {
				basePaths.add(servletFactory.getServletPath());
			}
		});
	}

	public Stream<UrlResourcePath> getBasePaths() {
		return basePaths.stream();
	}

	public void visit(UrlResourcePathVisitor visitor) {
		basePaths.forEach(base -> base.getSubPaths().forEach(path -> {
			if (path.isPublic()) {
				visitor.foundPublicPath(path);
			} else {
				visitor.foundPublicEvents(path, path.getPublicEvents().stream());
			}
		}));
	}

	public interface UrlResourcePathVisitor {

		void foundPublicPath(UrlResourcePath publicPath);

		void foundPublicEvents(UrlResourcePath path, Stream<String> publicEvents);
	}
}
