// Stand-in for the runtime's servlet adapter factory SPI: its URL mappings, and its paths with the
// public ones among them.
package com.sap.cds.adapter;

public interface ServletAdapterFactory extends AdapterFactory {

	String[] getMappings();

	UrlResourcePath getServletPath();
}
