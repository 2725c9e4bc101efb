// Stand-in for the runtime's build info: the stand-in build's values, from a resource that Maven
// filters.
package com.sap.cds.services.impl.utils;

import com.sap.cds.services.utils.info.CdsInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

public class BuildInfo {

	public static class Maven {

		public Map<String, Object> info(CdsInfo.Details details) {
			Properties properties = new Properties();
			try (InputStream in = BuildInfo.class.getResourceAsStream("/cds-build-info.properties")) {
				if (in != null) {
					properties.load(in);
				}
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			Map<String, Object> info = new TreeMap<>();
			properties.forEach((key, value) -> info.put((String) key, value));
			return info;
		}
	}
}
