// Stand-in for the runtime's change set SPI.
package com.sap.cds.services.changeset;

public interface ChangeSetContextSPI extends ChangeSetContext {

	boolean hasChangeSetMember(String name);

	void markTransactional();

	void register(ChangeSetMember member);
}
