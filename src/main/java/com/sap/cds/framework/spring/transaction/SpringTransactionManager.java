package com.sap.cds.framework.spring.transaction;

import com.sap.cds.services.transaction.TransactionManager;

import java.util.Stack;
import java.util.UUID;

import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.interceptor.TransactionAspectSupport;
import org.springframework.transaction.support.DefaultTransactionDefinition;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Simple wrapper around Spring's {@link PlatformTransactionManager}
 */
public class SpringTransactionManager implements TransactionManager {

	private final PlatformTransactionManager txMgr;

	/**
	 * Each thread gets its own stack, so nested begin calls are matched by commit or rollback in
	 * LIFO order.
	 */
	private final ThreadLocal<Stack<TransactionStatus>> transactions = ThreadLocal
		    .withInitial(() -> new Stack<>());

	private final String name;

	public SpringTransactionManager(PlatformTransactionManager txMgr) {
		this.txMgr = txMgr;
		// The random name makes each wrapper a distinct change set member.
		this.name = "spring-" + UUID.randomUUID().toString();
	}

	public SpringTransactionManager(String name, PlatformTransactionManager txMgr) {
		this.txMgr = txMgr;
		this.name = name;
	}

	@Override
	public boolean isActive() {
		// This reports any Spring transaction on the thread, not only one begun here.
		return TransactionSynchronizationManager.isActualTransactionActive();
	}

	@Override
	public void begin() {
		DefaultTransactionDefinition definition = new DefaultTransactionDefinition(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
		begin(definition);
	}

	public void begin(TransactionDefinition definition) {
		TransactionStatus tx = null;
		try {
			tx = txMgr.getTransaction(definition);
		}
		finally {
			// A failed getTransaction still pushes null. commit and rollback pop it and skip,
			// which keeps the stack balanced.
			transactions.get().push(tx);
		}
	}

	@Override
	public void commit() {
		// Popping an empty stack throws EmptyStackException.
		TransactionStatus tx = transactions.get().pop();
		if (tx != null) {
			txMgr.commit(tx);
		}
	}

	@Override
	public void rollback() {
		TransactionStatus tx = transactions.get().pop();
		if (tx != null) {
			txMgr.rollback(tx);
		}
	}

	@Override
	public boolean isRollbackOnly() {
		TransactionStatus tx = transactions.get().peek();
		if (tx != null) {
			return tx.isRollbackOnly();
		}
		// default value is true if no transaction was found
		// which means there is nothing done
		return true;
	}

	@Override
	public void setRollbackOnly() {
		// This marks the top of this stack. Only when nothing was begun here does it mark the
		// status bound by Spring's transaction aspect, and it throws if no such transaction is bound.
		TransactionStatus tx = transactions.get().isEmpty() ? TransactionAspectSupport.currentTransactionStatus()
				: transactions.get().peek();
		if (tx != null) {
			tx.setRollbackOnly();
		}
	}

	@Override
	public String getName() {
		return name;
	}

}
