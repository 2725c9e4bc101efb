// Stand-in for the runtime's data source utilities: descriptors from the bindings whose credentials
// hold a JDBC url.
package com.sap.cds.services.utils.datasource;

import com.sap.cds.services.datasource.DataSourceDescriptor;
import com.sap.cds.services.runtime.CdsRuntime;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.sql.DataSource;

public class DataSourceUtils {

	public enum PoolType { HIKARI, TOMCAT, DBCP2 }

	public static List<DataSourceDescriptor> getDataSourceDescriptors(CdsRuntime runtime) {
		return runtime.getEnvironment().getServiceBindings()
				.filter(b -> String.valueOf(b.getCredentials().get("url")).startsWith("jdbc:"))
				.map(b -> {
					Map<String, Object> credentials = b.getCredentials();
					Object user = credentials.containsKey("user") ? credentials.get("user") : credentials.get("username");
					return new DataSourceDescriptor(b.getName().orElseThrow(), (String) credentials.get("url"),
							(String) credentials.get("driver"), (String) user, (String) credentials.get("password"),
							(String) credentials.get("credential-type"));
				}).toList();
	}

	/** The stand-in runtime holds no DataSource instances of its own. */
	public static Map<String, DataSource> getDataSources(CdsRuntime runtime) {
		return Map.of();
	}

	public static String getDataSourceSection(String name, PoolType poolType) {
		return "cds.data-source." + name.toLowerCase(Locale.ROOT) + "." + poolType.name().toLowerCase(Locale.ROOT);
	}
}
