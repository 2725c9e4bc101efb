package com.sap.cds.framework.spring.utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.function.Supplier;

public class ProxyUtils {

	/**
	 * Creates a proxy of an interface that calls the supplier's current object on each call.
	 */
	public static <T> T createProxy(Class<T> type, Supplier<? extends T> supplier) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			try {
				return method.invoke(supplier.get(), args);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		}));
	}
}
