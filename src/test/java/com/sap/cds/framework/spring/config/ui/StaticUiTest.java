/*
 * Points Spring's static resource locations at an empty classpath folder, so index.html can only
 * be served from an "app" folder in the working directory. The test creates that folder before its
 * tests and removes it afterwards, then expects GET /index.html to return the file's content.
 */
package com.sap.cds.framework.spring.config.ui;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.sap.cds.framework.spring.TestApplication;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.util.FileSystemUtils;

@SpringBootTest(classes = TestApplication.class, properties = "spring.web.resources.static-locations=classpath:/nothing/")
@AutoConfigureMockMvc
class StaticUiTest {

	/**
	 * Relative path, resolved against the process's working directory.
	 */
	static final Path APP = Path.of("app");

	@BeforeAll
	static void createAppFolder() throws IOException {
		// This runs in @BeforeAll, before the test instance and its autowired MockMvc are
		// prepared.
		Files.createDirectories(APP);
		Files.writeString(APP.resolve("index.html"), "<h1>UI</h1>");
	}

	@AfterAll
	static void deleteAppFolder() throws IOException {
		// deleteRecursively removes the folder together with index.html after all tests.
		FileSystemUtils.deleteRecursively(APP);
	}

	@Autowired
	MockMvc mvc;

	@Test
	void uiAppFolderIsServed() throws Exception {
		mvc.perform(get("/index.html")).andExpect(status().isOk()).andExpect(content().string("<h1>UI</h1>"));
	}
}
