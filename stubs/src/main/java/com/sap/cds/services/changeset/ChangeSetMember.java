// Stand-in for a member of a change set, completed when the change set closes.
package com.sap.cds.services.changeset;

public interface ChangeSetMember {

	String getName();

	void complete(boolean cancelled);
}
