/*
 * Reads configuration from the Spring environment that SpringObjects supplies: whole sections are
 * bound onto a class, and single keys are read with a fallback default.
 */
package com.sap.cds.framework.spring.feature;

import com.sap.cds.feature.config.PropertiesProvider;
import com.sap.cds.framework.spring.utils.SpringObjects;

import org.springframework.boot.context.properties.bind.BindResult;
import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;

/**
 * {@link PropertiesProvider} which uses Spring classes to read properties
 * 
 */
public class SpringPropertiesProvider implements PropertiesProvider {

	@Override
	public <T> T bindPropertyClass(String section, Class<T> clazz) {
		// Binds every property under the section prefix onto a new instance of clazz.
		BindResult<T> result = Binder.get(SpringObjects.getEnvironment()).bind(section, Bindable.of(clazz));
		if (result.isBound()) {
			return result.get();
		} else {
			// If nothing under the section was bound, a no-argument instance carrying the class's
			// own defaults is returned. Null comes back only when clazz cannot be created
			// reflectively.
			try {
				return clazz.newInstance();
			} catch (InstantiationException | IllegalAccessException e) {
				return null;
			}
		}
	}

	@Override
	public String getProperty(String key, String defaultValue) {
		return SpringObjects.getEnvironment().getProperty(key, defaultValue);
	}

	@Override
	public <T> T getProperty(String key, Class<T> targetType, T defaultValue) {
		return SpringObjects.getEnvironment().getProperty(key, targetType, defaultValue);
	}

	@Override
	public boolean isActiveFeature() {
		return true;
	}

	@Override
	public String getFeatureName() {
		return "Spring Properties Provider";
	}
}
