/*
 * Provides a fallback LocalizedMessageProvider, ordered last, that looks message codes up in
 * Spring's MessageSource. When no message is found, it formats the code itself as a pattern.
 */
package com.sap.cds.framework.spring.config.runtime;

import com.sap.cds.services.messages.LocalizedMessageProvider;
import com.sap.cds.services.utils.LocaleUtils;
import com.sap.cds.services.utils.StringUtils;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.helpers.MessageFormatter;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Bean;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;

@AutoConfiguration
public class SpringLocalizedMessageProvider {
	private static final Logger logger = LoggerFactory.getLogger(SpringLocalizedMessageProvider.class);

	@Bean
	@Order(Ordered.LOWEST_PRECEDENCE)
	public LocalizedMessageProvider localizedMessageProvider(final MessageSource messageSource) {
		return new LocalizedMessageProvider() {
			@Override
			public String get(String code, Object[] args, Locale locale) {
				try {
					// With a null default message, an unknown code returns null here instead of
					// throwing. The locale is first mapped through LocaleUtils.getLocaleForBundle.
					String message = messageSource.getMessage(code, args, null, LocaleUtils.getLocaleForBundle(locale));
					if (message != null) {
						return message;
					}
					// not found in Spring messages
					return MessageFormatter.arrayFormat(code, args).getMessage();
				} catch (Exception e) {
					logger.warn("Invalid message format '{}' or incompatible arguments {}", code,
							StringUtils.toStringSafely(args), e);
					// Any lookup or formatting failure is logged, and the raw code is returned so
					// that callers always get a string.
					return code;
				}
			}
		};
	}

}
