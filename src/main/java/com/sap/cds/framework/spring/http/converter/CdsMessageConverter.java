/*
 * Converts HTTP JSON bodies to and from CDS data objects for Spring MVC. It handles only types
 * that implement CdsData and carry a @CdsName found in the model, or collections of such types.
 * canRead decides by media type and by the element class that retrieveValueClass resolves, and
 * canWrite reuses the same check. read picks array or object parsing from the declared type, while
 * write picks from the runtime value. Converter exceptions during reading become
 * unreadable-message errors.
 */
package com.sap.cds.framework.spring.http.converter;

import com.sap.cds.CdsData;
import com.sap.cds.CdsJsonConverter;
import com.sap.cds.CdsJsonConverterException;
import com.sap.cds.ql.CdsName;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.CdsStructuredType;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.core.ResolvableType;
import org.springframework.http.HttpInputMessage;
import org.springframework.http.HttpOutputMessage;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.http.converter.HttpMessageNotWritableException;
import org.springframework.http.converter.SmartHttpMessageConverter;

/**
 * Implements a {@link SmartHttpMessageConverter} for reading and writing JSON payloads when using spring-boot-starter-web. Affected {@link MediaType}s are: {@link
 * MediaType#APPLICATION_JSON}.
 */
public class CdsMessageConverter implements SmartHttpMessageConverter<Object> {

	private final CdsJsonConverter converter;

	private final CdsModel cdsModel;


	public CdsMessageConverter(CdsModel model) {
		this.cdsModel = model;
		this.converter =
		CdsJsonConverter.builder(cdsModel)
			// reject unknown properties
			.unknownPropertyHandling(CdsJsonConverter.UnknownPropertyHandling.REJECT)
			.build();
	}

	@Override
	public List<MediaType> getSupportedMediaTypes() {
		return List.of(MediaType.APPLICATION_JSON);
	}

	@Override
    public boolean canRead(ResolvableType type, MediaType mediaType) {
        // A null media type counts as matching, so only an explicit type that is incompatible with
        // application/json, such as text/plain, rejects the payload here.
        if (mediaType != null && !MediaType.APPLICATION_JSON.isCompatibleWith(mediaType)) {
            return false;
        }

        // For a declared List<Book> this yields Book, so the CDS check applies to the element type
        // rather than to List.
        Class<?> valueClass = retrieveValueClass(type);

        // only CDS data types whose @CdsName is known in the model are handled
        return canHandleType(valueClass);
    }

    @Override
    public Object read(ResolvableType type, HttpInputMessage inputMessage, Map<String, Object> hints) throws IOException,
            HttpMessageNotReadableException {

        // The whole body is buffered in memory and decoded as UTF-8 whatever charset the request
        // declares.
        String json = new String(inputMessage.getBody().readAllBytes(), StandardCharsets.UTF_8);
        Class<?> valueClass = retrieveValueClass(type);
		
		try {
			// The choice follows the declared parameter type, so a JSON array sent for a
			// single-object parameter goes to fromJsonObject.
			if (isCollection(type)) {
				return converter.fromJsonArray(json, valueClass);
			} else {
				return converter.fromJsonObject(json, valueClass);
			}
		} catch (CdsJsonConverterException e) {
			// Wrapping the exception lets Spring treat the failure as an unreadable request body,
			// with the converter error kept as the cause.
			throw new HttpMessageNotReadableException("Failed to read CDS data", e, inputMessage);
		}
    }

	@Override
	public boolean canWrite(ResolvableType targetType, Class<?> valueClass, MediaType mediaType) {
		// valueClass is ignored, so writability depends only on the declared return type and the
		// media type.
		return canRead(targetType, mediaType);
	}

	@Override
	public void write(Object cdsData, ResolvableType type, MediaType contentType, HttpOutputMessage outputMessage, Map<String, Object> hints) throws IOException, HttpMessageNotWritableException {
		// The header is always application/json, whatever contentType was negotiated.
		outputMessage.getHeaders().setContentType(MediaType.APPLICATION_JSON);
		// Here the runtime value decides, so any Collection instance is written as a JSON array.
		if (isCollection(cdsData)) {
			List<CdsData> list = ((Collection) cdsData).stream().toList();
			outputMessage.getBody().write(converter.toJson(list).getBytes(StandardCharsets.UTF_8));
		} else {
			outputMessage.getBody().write(converter.toJson((CdsData) cdsData).getBytes(StandardCharsets.UTF_8));
		}
	}

	private boolean isCollection(Object cdsData) {
		return cdsData instanceof Collection;
	}

	private boolean isCollection(ResolvableType type) {
        Class<?> rawClass = type.getRawClass();
        // A raw Collection without type arguments is not treated as a collection, and canRead then
        // rejects it because Collection itself is not CdsData.
        return rawClass != null && Collection.class.isAssignableFrom(rawClass) && type.hasGenerics();
    }

	/** returns the element class for collections in order to be able to check the inner type for CDS */
    private Class<?> retrieveValueClass(ResolvableType type) {
        Class<?> rawClass = type.getRawClass();

        if (isCollection(type)) {
            // Only the first type argument is used, and a null raw class from it is rejected later
            // by canHandleType.
            var genericType = type.getGeneric(0);
            return genericType.getRawClass();
        }

        return rawClass;
    }

    private boolean canHandleType(Class<?> clazz) {
        if (clazz != null && CdsData.class.isAssignableFrom(clazz)) {
            // A CdsData class without @CdsName, or with a name missing from the model, is not
            // handled.
            return lookupCdsType(clazz.getAnnotation(CdsName.class)).isPresent();
        }

        return false;
    }

    private Optional<CdsStructuredType> lookupCdsType(CdsName cdsName) {
        if (cdsName != null) {
            return cdsModel.findStructuredType(cdsName.value());
        }

        return Optional.empty();
    }

}
