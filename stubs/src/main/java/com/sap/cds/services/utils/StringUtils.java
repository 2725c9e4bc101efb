// Stand-in for the runtime's string utilities.
package com.sap.cds.services.utils;

import java.util.Arrays;

public class StringUtils {

	public static boolean isEmpty(CharSequence value) {
		return value == null || value.length() == 0;
	}

	public static String toStringSafely(Object value) {
		try {
			return value instanceof Object[] array ? Arrays.deepToString(array) : String.valueOf(value);
		} catch (Exception e) {
			return "<" + e.getClass().getSimpleName() + ">";
		}
	}
}
