/*
 * Boots the example application with Spring Boot, passing its command-line arguments on to
 * SpringApplication.run.
 */
package com.example.bookshop;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class Application {

	public static void main(String[] args) {
		SpringApplication.run(Application.class, args);
	}
}
