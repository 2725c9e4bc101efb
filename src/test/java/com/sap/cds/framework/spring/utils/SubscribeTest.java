/*
 * Launches Subscribe in a separate JVM that uses this test's java.home and class path. It captures
 * the merged stdout and stderr together with the exit code, and checks three things: tenant and
 * options taken from arguments, the same taken from MTCOMMAND_ variables, and exit codes for
 * invalid input. Each run starts with the inherited MTCOMMAND_ variables and VCAP_SERVICES
 * removed, so only the map passed in sets them.
 */
package com.sap.cds.framework.spring.utils;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Runs the Subscribe command as its users do: a Java process on the application's class path. */
class SubscribeTest {

	record Run(int exitCode, String output) {
	}

	static Run subscribe(Map<String, String> environment, String... args) throws Exception {
		List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), Subscribe.class.getName()));
		command.addAll(List.of(args));
		ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
		// Inherited variables are removed first, so a value set in the test runner's environment
		// cannot change a run.
		builder.environment().keySet().removeIf(name -> name.startsWith("MTCOMMAND_") || name.equals("VCAP_SERVICES"));
		builder.environment().putAll(environment);
		Process process = builder.start();
		// Because stderr is merged into stdout, there is a single stream to drain. Reading it
		// fully before waitFor keeps the child process from blocking on a full pipe.
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		return new Run(process.waitFor(), output);
	}

	@Test
	void subscribesTheTenantOfTheArguments() throws Exception {
		// The options JSON {"plan":"a"} is expected back as the map {plan=a} in the output.
		Run run = subscribe(Map.of(), "t1", "{\"plan\":\"a\"}");
		assertThat(run.exitCode()).as(run.output()).isZero();
		assertThat(run.output()).contains("Subscribed tenant 't1' with options {plan=a}", "Command 'Subscribe' executed successfully");
	}

	@Test
	void tenantAndOptionsFromTheEnvironment() throws Exception {
		Run run = subscribe(Map.of("MTCOMMAND_TENANTS", "t2", "MTCOMMAND_OPTIONS", "{\"plan\":\"b\"}"));
		assertThat(run.exitCode()).as(run.output()).isZero();
		assertThat(run.output()).contains("Subscribed tenant 't2' with options {plan=b}");
	}

	@Test
	void exitCodes() throws Exception {
		// No tenant gives exit code 2, two tenants "t1,t2" also give 2, and options that are not
		// valid JSON give 1.
		assertThat(subscribe(Map.of()).exitCode()).isEqualTo(2);
		assertThat(subscribe(Map.of("MTCOMMAND_TENANTS", "t1,t2")).exitCode()).isEqualTo(2);
		assertThat(subscribe(Map.of(), "t1", "{invalid").exitCode()).isEqualTo(1);
	}
}
