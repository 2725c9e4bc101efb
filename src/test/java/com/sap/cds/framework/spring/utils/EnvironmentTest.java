/*
 * Starts without a web layer, adding a user-defined logging group for com.sap.cds.odata and the
 * data source binding "main". It then checks the resulting Environment: predefined logging groups
 * are nested, a user's definition replaces a predefined one, the runtime's version is exposed, and
 * the older static Properties API sees the Spring property. It also checks that the configuration
 * metadata lists kebab-case keys.
 */
package com.sap.cds.framework.spring.utils;

import static org.assertj.core.api.Assertions.assertThat;

import com.sap.cds.feature.config.Properties;
import com.sap.cds.framework.spring.TestApplication;
import com.sap.cds.services.impl.utils.BuildInfo;
import com.sap.cds.services.utils.info.CdsInfo;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.core.env.Environment;
import org.springframework.core.io.ClassPathResource;

@SpringBootTest(classes = TestApplication.class, properties = { "spring.main.web-application-type=none",
		"logging.group.com.sap.cds.odata=mine", "cds.dataSource.binding=main" })
class EnvironmentTest {

	@Autowired
	Environment environment;

	@Test
	void loggerGroupsAreNestedAndTheUsersWin() {
		// The parent group "persistence" holds both the JDBCClient and Hikari loggers, while its
		// "sql-tx" child holds only Hikari.
		assertThat(environment.getProperty("logging.group.com.sap.cds.persistence")).contains("com.sap.cds.impl.JDBCClient", "com.zaxxer.hikari");
		assertThat(environment.getProperty("logging.group.com.sap.cds.persistence.sql-tx")).contains("com.zaxxer.hikari").doesNotContain("JDBCClient");
		// The user's value "mine" replaces the predefined odata group, yet the predefined odata.v4
		// child stays as it was.
		assertThat(environment.getProperty("logging.group.com.sap.cds.odata")).isEqualTo("mine");
		assertThat(environment.getProperty("logging.group.com.sap.cds.odata.v4")).isEqualTo("com.sap.cds.adapter.odata.v4");
	}

	@Test
	void versionInfoComesFromTheRuntimesBuild() {
		// The property must equal the version from the runtime's Maven build info at LOW detail.
		assertThat(environment.getProperty("cds-services.version")).isNotBlank()
				.isEqualTo(new BuildInfo.Maven().info(CdsInfo.Details.LOW).get("version"));
	}

	@Test
	void olderPropertiesApiIsBoundFromSpringWithMetadata() throws Exception {
		// Properties.getCds() is static, yet it reports "main", bound from the Spring property
		// cds.dataSource.binding.
		assertThat(Properties.getCds().getDataSource().getBinding()).isEqualTo("main");
		String metadata = new ClassPathResource("META-INF/spring-configuration-metadata.json").getContentAsString(StandardCharsets.UTF_8);
		// The metadata lists keys in kebab case, such as cds.data-source.binding, even though the
		// test sets the camel-case form.
		assertThat(metadata).contains("\"cds.data-source.binding\"", "\"cds.security.mock.users\"", "\"cds.persistence.services\"");
	}
}
