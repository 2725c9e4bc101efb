/*
 * Registers a fallback ParameterInfoProvider, ordered last and active only when spring-web's
 * RequestContextHolder is on the classpath. It derives request parameters from the servlet request
 * bound to the current thread.
 */
package com.sap.cds.framework.spring.config.runtime;

import com.sap.cds.services.request.ParameterInfo;
import com.sap.cds.services.runtime.CdsRuntime;
import com.sap.cds.services.runtime.ParameterInfoProvider;
import com.sap.cds.services.utils.runtime.HttpParameterInfo;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.context.annotation.Bean;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@AutoConfiguration
@ConditionalOnClass(RequestContextHolder.class)
public class SpringParameterInfoProvider {

	@Bean
	@Order(Ordered.LOWEST_PRECEDENCE)
	public ParameterInfoProvider parameterInfoProvider(CdsRuntime runtime) {
		return new ParameterInfoProvider() {
			@Override
			public ParameterInfo get() {
				// RequestContextHolder returns null when no request is bound to the current
				// thread, for example in a background task.
				RequestAttributes reqAttrs = RequestContextHolder.getRequestAttributes();
				if (reqAttrs != null && reqAttrs instanceof ServletRequestAttributes) {
					HttpServletRequest httpRequest = ((ServletRequestAttributes) reqAttrs).getRequest();
					return HttpParameterInfo.fromRequest(httpRequest, runtime);
				}

				// Outside a servlet request there is no parameter info, so callers must handle
				// null.
				return null;
			}
		};
	}

}
