// Stand-in for the older properties API: binds 'cds' through the first active PropertiesProvider
// that ServiceLoader finds.
package com.sap.cds.feature.config;

import com.sap.cds.feature.config.pojo.CdsProperties;

import java.util.ServiceLoader;

public class Properties {

	public static CdsProperties getCds() {
		for (PropertiesProvider provider : ServiceLoader.load(PropertiesProvider.class)) {
			if (provider.isActiveFeature()) {
				return provider.bindPropertyClass("cds", CdsProperties.class);
			}
		}
		return new CdsProperties();
	}
}
