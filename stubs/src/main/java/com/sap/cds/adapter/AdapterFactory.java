// Stand-in for the runtime's protocol adapter factory SPI.
package com.sap.cds.adapter;

public interface AdapterFactory {

	boolean isEnabled();

	Object create();
}
