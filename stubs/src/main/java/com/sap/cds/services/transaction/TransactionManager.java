// Stand-in for the runtime's transaction manager SPI.
package com.sap.cds.services.transaction;

public interface TransactionManager {

	boolean isActive();

	void begin();

	void commit();

	void rollback();

	boolean isRollbackOnly();

	void setRollbackOnly();

	String getName();
}
