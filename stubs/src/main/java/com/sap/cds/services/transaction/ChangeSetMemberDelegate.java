// Stand-in for the runtime's change set member over a transaction manager: commits it, or rolls it
// back when the change set is cancelled or the transaction is rollback-only.
package com.sap.cds.services.transaction;

import com.sap.cds.services.changeset.ChangeSetMember;

public class ChangeSetMemberDelegate implements ChangeSetMember {

	private final TransactionManager transactionManager;

	public ChangeSetMemberDelegate(TransactionManager transactionManager) {
		this.transactionManager = transactionManager;
	}

	@Override
	public String getName() {
		return transactionManager.getName();
	}

	@Override
	public void complete(boolean cancelled) {
		if (cancelled || transactionManager.isRollbackOnly()) {
			transactionManager.rollback();
		} else {
			transactionManager.commit();
		}
	}
}
