// Stand-in for the properties provider SPI of the older properties API.
package com.sap.cds.feature.config;

public interface PropertiesProvider {

	<T> T bindPropertyClass(String section, Class<T> clazz);

	String getProperty(String key, String defaultValue);

	<T> T getProperty(String key, Class<T> targetType, T defaultValue);

	boolean isActiveFeature();

	String getFeatureName();
}
