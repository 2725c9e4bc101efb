package com.sap.cds.framework.spring.transaction;

import com.sap.cds.services.changeset.ChangeSetContext;
import com.sap.cds.services.changeset.ChangeSetContextSPI;
import com.sap.cds.services.impl.changeset.ChangeSetContextImpl;
import com.sap.cds.services.transaction.ChangeSetMemberDelegate;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Will wrap existing Spring PlatformTransactionManager instances with a proxy instance in order to differentiate between
 * plain usage of Spring TX mechanism for example with JPA or usage of CDS within persistence access. Once
 * {@link SpringTransactionManagerGetter#getSpringTransactionManager()} is called on the proxy instance, it returns an
 * own {@link SpringTransactionManager} and starts handling change sets for new transactions.
 * 
 */
@Component
@ConditionalOnClass(PlatformTransactionManager.class)
public class PlatformTransactionManagerPostProcessor implements BeanPostProcessor {

	/**
	 * Added to every proxied manager. The first call switches that proxy into change-set handling
	 * and returns its one wrapper.
	 */
	public interface SpringTransactionManagerGetter {

		SpringTransactionManager getSpringTransactionManager();
	}

	// custom invocation handler needed for overwriting specific behavior
	// of PlatformTransactionManager. Otherwise we would not have access
	// to default behavior of Spring's PlatformTransactionManager
	private static class PTMInvocationHandler implements InvocationHandler {

		/**
		 * Until getSpringTransactionManager is called, every call goes straight to the wrapped
		 * manager unchanged.
		 */
		private boolean proxyEnabled = false;

		private final PlatformTransactionManager platformTxMgr;

		private final SpringTransactionManager txMgr;

		public PTMInvocationHandler(PlatformTransactionManager platformTxMgr) {
			this.platformTxMgr = platformTxMgr;
			this.txMgr = new SpringTransactionManager(platformTxMgr);
		}

		@Override
		public Object invoke(Object obj, Method method, Object[] args) throws Throwable {
			// Only getTransaction(TransactionDefinition) is intercepted. Propagation behaviours
			// other than REQUIRED and REQUIRES_NEW fall through to the plain delegate call at the
			// end.
			if (proxyEnabled && method.getName().equals("getTransaction") && args.length == 1
					&& args[0] instanceof TransactionDefinition) {
				// trying to figure out if change set needed
				TransactionDefinition txDefinition = (TransactionDefinition) args[0];
				ChangeSetContextSPI currentChangeSet = (ChangeSetContextSPI) ChangeSetContext.getCurrent();
				// join old change set and transaction
				if (txDefinition.getPropagationBehavior() == TransactionDefinition.PROPAGATION_REQUIRED
						&& (currentChangeSet != null)
						&& !currentChangeSet.hasChangeSetMember(txMgr.getName())) {
					// push into changeSet
					currentChangeSet.register(new ChangeSetMemberDelegate(this.txMgr));
					// The member name guards against registering twice in one change set. No
					// return follows, so the caller's REQUIRED definition is then passed to the
					// delegate and joins the transaction just begun.
					this.txMgr.begin();
				}
				// start a new change set and a new transaction
				else if (txDefinition.getPropagationBehavior() == TransactionDefinition.PROPAGATION_REQUIRED
						&& currentChangeSet == null
						|| txDefinition.getPropagationBehavior() == TransactionDefinition.PROPAGATION_REQUIRES_NEW) {
					// start new change set and transaction
					ChangeSetContextImpl newChangeSetContext = ChangeSetContextImpl.attach();
					// The member is registered before the Spring transaction exists. If
					// getTransaction fails, the attached context is closed so it does not stay
					// attached to the thread.
					newChangeSetContext.register(new ChangeSetMemberDelegate(this.txMgr));
					SpringTransactionSynchronization sync = new SpringTransactionSynchronization(newChangeSetContext);
					try {
						TransactionStatus txStatus = (TransactionStatus) method.invoke(this.platformTxMgr, args);
						sync.setTransactionStatus(txStatus);
						// Spring accepts a synchronization only while synchronization is active
						// for the thread, which the getTransaction call above has just started.
						// This line must therefore follow it.
						TransactionSynchronizationManager.registerSynchronization(sync);
						return txStatus;
					} catch (Exception e) {
						newChangeSetContext.close();
						throw e instanceof InvocationTargetException ? e.getCause() : e;
					}
				}
			}
			else if (method.getName().equals("getSpringTransactionManager") && args == null) {
				// The switch is one-way and applies to this proxy only.
				proxyEnabled = true;
				return txMgr;
			}
			try {
				return method.invoke(this.platformTxMgr, args);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		}
	}

	@Override
	public Object postProcessAfterInitialization(Object bean, final String beanName) throws BeansException {

		Object proxy = bean;

		if (bean instanceof PlatformTransactionManager) {
			// needed to find the transaction related interfaces
			// which might differ in case there is an additional
			// interface implemented like Jpa
			Set<Class<?>> interfaces = new HashSet<>();
			Class<?> clazz = bean.getClass();
			// getInterfaces returns only directly declared interfaces, so each superclass is
			// walked up to Object.
			do {
				interfaces.addAll(Arrays.asList(clazz.getInterfaces()));
				clazz = clazz.getSuperclass();
			} while (!clazz.equals(Object.class));
			// we enhance every PlatformTransactionManager with
			// the specific interface to retrieve custom instance
			interfaces.add(SpringTransactionManagerGetter.class);
			// custom invocation handler needed to access the default implementation
			// of the PlatformTransactionManager
			PTMInvocationHandler handler = new PTMInvocationHandler((PlatformTransactionManager) bean);
			// The proxy implements interfaces only, so it can no longer be cast to the bean's
			// concrete class.
			proxy = Proxy.newProxyInstance(bean.getClass().getClassLoader(), interfaces.toArray(new Class[0]), handler);
		}

		return proxy;
	}

	private static class SpringTransactionSynchronization implements TransactionSynchronization {

		private final ChangeSetContextImpl changeSetContext;

		private TransactionStatus txStatus;

		public SpringTransactionSynchronization(ChangeSetContextImpl changeSetContext) {
			this.changeSetContext = changeSetContext;
		}

		public void setTransactionStatus(TransactionStatus txStatus) {
			this.txStatus = txStatus;
		}

		@Override
		public void beforeCompletion() {
			// on beforeCompletion ChangeSetMembers of the ChangeSetContext will be triggered,
			// triggerBeforeClose only supported on ChangeSetContextImpl
			try {
				changeSetContext.triggerBeforeClose();
			} finally {
				// If the ChangeSetContext had been marked for rollback inside the triggerBeforeClose
				// method, the marker will be evaluated and the status will be changed accordingly.
				if (changeSetContext.isMarkedForCancel()) {
					// this will trigger a rollback on the SpringTransaction
					if (txStatus != null) {
						txStatus.setRollbackOnly();
					}
				}
			}
		}

		@Override
		public void afterCompletion(int status) {
			// need to differentiate between status-committed and rollback
			if (status != TransactionSynchronization.STATUS_COMMITTED) {
				// we mark for cancel because the committing process
				// of the intermediate change set failed
				changeSetContext.markForCancel();
			}
			// The context is closed for every outcome, after any cancel mark above has been set.
			changeSetContext.close();
		}
	}

}
