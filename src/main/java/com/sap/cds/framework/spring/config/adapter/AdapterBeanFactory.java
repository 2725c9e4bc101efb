package com.sap.cds.framework.spring.config.adapter;

import com.sap.cds.adapter.AdapterFactory;

import org.springframework.beans.factory.FactoryBean;

/**
 * Makes the adapter that an {@link AdapterFactory} creates a bean. Its type is known only once it
 * is created.
 */
public class AdapterBeanFactory implements FactoryBean<Object> {

	private final AdapterFactory factory;

	public AdapterBeanFactory(AdapterFactory factory) {
		this.factory = factory;
	}

	@Override
	public Object getObject() {
		return factory.create();
	}

	@Override
	public Class<?> getObjectType() {
		return null;
	}
}
