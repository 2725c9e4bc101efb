/*
 * Defines Spring Boot logging groups for CDS feature areas before the context starts, so one level
 * setting can cover a whole area. Each enum constant lists logger prefixes, and its name expands
 * into a chain of nested group names. Every prefix is added to each level of that chain, so a
 * parent group covers all of its children. postProcessEnvironment gathers the groups into a sorted
 * map, joins each list with commas and appends the result as the last property source.
 */
package com.sap.cds.framework.spring.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.env.EnvironmentPostProcessor;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;

public class CdsLoggerGroupsPostProcessor implements EnvironmentPostProcessor {

	/**
	 * The name of the properties source containing the CDS logger groups (i.e. 'cds-loggers').
	 */
	private static final String CDS_DEFAULT_PROPERTIES_SOURCE_NAME = "cds-loggers";

	/**
	 * Known and configured CDS logger groups that can be selectively enabled,
	 * specified by their logger prefixes.
	 *
	 */
	private enum CdsLoggerGroups {

		/**
		 * The $ separates levels, so this constant feeds both logging.group.com.sap.cds.security
		 * and logging.group.com.sap.cds.security.authentication.
		 */
		security$authentication("com.sap.cds.framework.spring.config.auth", "com.sap.cds.feature.xsuaa", "com.sap.cds.feature.identity", "com.sap.cds.services.impl.runtime.mockusers", "com.sap.cloud.security"),

		security$authorization("com.sap.cds.services.impl.cds.AuthorizationHandler", "com.sap.cds.services.impl.authorization"),

		odata$v2("com.sap.cds.adapter.odata.v2"),
		odata$v4("com.sap.cds.adapter.odata.v4"),
		hcql("com.sap.cds.adapter.hcql"),
		auditlog("com.sap.cds.services.impl.auditlog", "com.sap.cds.feature.auditlog.v2", "com.sap.xs.audit.client"),
		messaging("com.sap.cds.services.impl.messaging", "com.sap.cds.services.messaging", "com.sap.cds.feature.messaging"),
		handlers("com.sap.cds.services.impl.ServiceImpl",
				"com.sap.cds.services.impl.request.RequestContextImpl",
				"com.sap.cds.services.impl.changeset.ChangeSetContextImpl"),

		persistence$sql("com.sap.cds.impl.JDBCClient", "com.sap.cds.impl.CdsDataStoreImpl"),

		/**
		 * An underscore becomes a dash, giving the groups logging.group.com.sap.cds.persistence
		 * and logging.group.com.sap.cds.persistence.sql-tx.
		 */
		persistence$sql_tx(
				"org.springframework.transaction.support",
				"org.springframework.jdbc.datasource",
				"org.springframework.jdbc.support",
				"com.sap.cds.services.impl.changeset.ChangeSetContextImpl",
				"com.zaxxer.hikari", "org.apache.tomcat.jdbc.pool", "org.apache.tomcat.dbcp.dbcp2"),

		multitenancy("com.sap.cds.services.utils.lib",
				"com.sap.cds.adapter.subscription",
				"com.sap.cds.services.mt",
				"com.sap.cds.feature.mt",
				"com.sap.cds.framework.spring.config.mt",
				"com.sap.cds.services.impl.model.DynamicModelProvider"),

		remote$odata("com.sap.cds.services.impl.odata"),
		remote$hcql("com.sap.cds.services.impl.hcql"),
		remote$rest("com.sap.cds.integration.cloudsdk.rest.client"),
		remote$wire("org.apache.http", "com.sap.cloud.sdk"),

		outbox("com.sap.cds.services.impl.outbox"),

		properties("com.sap.cds.services.impl.application.CdsPropertiesLogger");


		/**
		 * Every generated group name starts with this prefix, followed by one dot-separated
		 * segment per level.
		 */
		private static final String LOGGING_GROUP_PREFIX = "logging.group.com.sap.cds";

		/**
		 * Array of logger prefixes corresponding to the enum constant.
		 */
		private String[] loggers;

		CdsLoggerGroups(String... loggers) {
			this.loggers = loggers;
		}

		private String[] loggers() {
			return this.loggers;
		}

		private String[] loggerGroups() {
			// For persistence$sql_tx, the replace gives "persistence$sql-tx" and the split gives
			// ["persistence", "sql-tx"].
			String[] loggerGroups = this.name().replace('_', '-').split("\\$");// descendants are separated by $, and dashes are used for compound words
			StringBuffer name = new StringBuffer(LOGGING_GROUP_PREFIX);
			for (int i = 0; i < loggerGroups.length; i++) {
				name.append(".").append(loggerGroups[i]);
				// Each element is overwritten with the cumulative name, so the array lists the top
				// group first and the full leaf group last.
				loggerGroups[i] = name.toString();
			}
			return loggerGroups;
		}
	}
	@Override
	public void postProcessEnvironment(ConfigurableEnvironment environment, SpringApplication application) {
		Map<String, List<String>> loggerMap = new TreeMap<>();
		for (CdsLoggerGroups loggerGroups : CdsLoggerGroups.values()) {
			String[] loggers = loggerGroups.loggers();
			for (String loggerGroup : loggerGroups.loggerGroups()) {
				// Parent groups accumulate prefixes from several constants, for example security
				// gets the loggers of both authentication and authorization.
				List<String> loggerGroupLoggers = loggerMap.get(loggerGroup);
				if (loggerGroupLoggers == null) {
					loggerGroupLoggers = new ArrayList<>();
					loggerMap.put(loggerGroup, loggerGroupLoggers);
				}
				loggerGroupLoggers.addAll(Arrays.asList(loggers));
			}
		}
		Map<String, Object> propertyMap = new TreeMap<>();
		// For example, logging.group.com.sap.cds.odata becomes
		// "com.sap.cds.adapter.odata.v2,com.sap.cds.adapter.odata.v4", in the order the enum
		// constants are declared.
		loggerMap.forEach((k,v) -> propertyMap.put(k, v.stream().collect(Collectors.joining(","))));
		// Added last, this source has the lowest precedence, so a group of the same name defined
		// in application properties overrides it.
		environment.getPropertySources().addLast(new MapPropertySource(CDS_DEFAULT_PROPERTIES_SOURCE_NAME, propertyMap));
	}
}
