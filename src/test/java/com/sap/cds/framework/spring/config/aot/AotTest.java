/*
 * Runs Spring's ahead-of-time processor on the test application without a web context, writing
 * generated sources, resources and classes into a temporary folder. It then checks the generated
 * hints. All resource files are joined into one string, which must name the CDS model paths and
 * several classes that need runtime hints. The resource configuration must also hold a pattern
 * that matches a CatalogService EDMX file.
 */
package com.sap.cds.framework.spring.config.aot;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sap.cds.CdsDataStore;
import com.sap.cds.feature.xsuaa.XsuaaUserInfo;
import com.sap.cds.framework.spring.TestApplication;
import com.sap.cds.framework.spring.config.datasource.PlatformTransactionManagerPostProcessor;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.SpringApplicationAotProcessor;
import org.springframework.context.aot.AbstractAotProcessor.Settings;

class AotTest {

	@Test
	void processAotRecordsModelResourcesAndProxies(@TempDir Path out) throws IOException {
		Settings settings = Settings.builder().sourceOutput(out.resolve("sources")).resourceOutput(out.resolve("resources"))
				.classOutput(out.resolve("classes")).groupId("test").artifactId("app").build();
		new SpringApplicationAotProcessor(TestApplication.class, settings, new String[] { "--spring.main.web-application-type=none" }).process();
		String hints;
		try (Stream<Path> files = Files.walk(out.resolve("resources"))) {
			// Each regular file is read whole and the contents are concatenated. Backslashes are
			// then removed, because the JSON hint files escape characters in their patterns, and
			// plain paths can only be found once those escapes are gone.
			hints = files.filter(Files::isRegularFile).map(file -> {
				try {
					return Files.readString(file);
				} catch (IOException e) {
					throw new IllegalStateException(e);
				}
			}).collect(Collectors.joining()).replace("\\", "");
		}
		assertThat(hints).contains("edmx/csn.json", "edmx/odata/v4",
				PlatformTransactionManagerPostProcessor.SpringTransactionManagerGetter.class.getName(),
				CdsDataStore.class.getName(), XsuaaUserInfo.class.getName());
		// findValuesAsText collects every 'pattern' value in the JSON tree. Each pattern is a
		// regular expression, so String.matches tests the literal file path against it.
		assertThat(new ObjectMapper().readTree(out.resolve("resources/META-INF/native-image/test/app/resource-config.json").toFile())
				.findValuesAsText("pattern")).anyMatch("edmx/odata/v4/CatalogService.xml"::matches);
	}
}
