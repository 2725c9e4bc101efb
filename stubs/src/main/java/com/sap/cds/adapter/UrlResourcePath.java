// Stand-in for a URL path of an adapter: public for all, or with the HTTP methods public on it, and
// its sub paths.
package com.sap.cds.adapter;

import java.util.List;

public class UrlResourcePath {

	private final String path;
	private final boolean publicPath;
	private final List<String> publicEvents;
	private final List<UrlResourcePath> subPaths;

	public UrlResourcePath(String path, boolean publicPath, List<String> publicEvents, List<UrlResourcePath> subPaths) {
		this.path = path;
		this.publicPath = publicPath;
		this.publicEvents = publicEvents;
		this.subPaths = subPaths;
	}

	public String getPath() { return path; }
	public boolean isPublic() { return publicPath; }
	public List<String> getPublicEvents() { return publicEvents; }
	public List<UrlResourcePath> getSubPaths() { return subPaths; }
}
