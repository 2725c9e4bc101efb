// Stand-in for the runtime's user info.
package com.sap.cds.services.request;

import java.lang.reflect.Proxy;

public interface UserInfo {

	String getName();

	boolean isPrivileged();

	/** This user seen through the given interface. */
	default <T extends UserInfo> T as(Class<T> type) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
				(proxy, method, args) -> method.invoke(this, args)));
	}
}
