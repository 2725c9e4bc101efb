// Stand-in for the runtime's change set context, bound to the thread.
package com.sap.cds.services.changeset;

import com.sap.cds.services.impl.changeset.ChangeSetContextImpl;

public interface ChangeSetContext {

	static ChangeSetContext getCurrent() {
		return ChangeSetContextImpl.current();
	}

	void markForCancel();

	boolean isMarkedForCancel();
}
