// Stand-in for a structured type of the model: its name and element names.
package com.sap.cds.reflect;

import java.util.Set;

public class CdsStructuredType {

	private final String qualifiedName;
	private final Set<?> elementNames;

	CdsStructuredType(String qualifiedName, Set<?> elementNames) {
		this.qualifiedName = qualifiedName;
		this.elementNames = elementNames;
	}

	public String getQualifiedName() {
		return qualifiedName;
	}

	public Set<?> getElementNames() {
		return elementNames;
	}
}
