/*
 * Replaces every PlatformTransactionManager bean with a JDK proxy whose handler ties Spring
 * transactions to CDS changesets, once a SpringTransactionManager has been requested through the
 * extra getter interface. Until then, and for every call other than getTransaction, the proxy
 * delegates to the wrapped manager. Depending on the propagation behavior and on whether a
 * changeset is active, getTransaction either registers the manager as a member of the current
 * changeset or opens a new changeset. A TransactionSynchronization then follows that new
 * changeset's lifecycle until the Spring transaction completes.
 */
package com.sap.cds.framework.spring.config.datasource;

import com.sap.cds.framework.spring.transaction.SpringTransactionManager;
import com.sap.cds.services.changeset.ChangeSetContext;
import com.sap.cds.services.changeset.ChangeSetContextSPI;
import com.sap.cds.services.impl.changeset.ChangeSetContextImpl;
import com.sap.cds.services.transaction.ChangeSetMemberDelegate;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * This BeanPostProcessor wraps {@link PlatformTransactionManager} beans into a proxy, so that
 * Spring transactions participate in the current CDS changeset. If no changeset is active, a new
 * CDS changeset is created, which follows the lifecycle of the Spring transaction through a Spring
 * {@link TransactionSynchronization}.
 */
@AutoConfiguration
@ConditionalOnClass(PlatformTransactionManager.class)
public class PlatformTransactionManagerPostProcessor implements BeanPostProcessor {

  /**
   * Walks the class and its superclasses up to but excluding Object, keeping interfaces in
   * discovery order without duplicates, then adds the getter interface. The proxy implements
   * exactly these interfaces, so it is not assignable to the bean's concrete class.
   */
  public static Class<?>[] determineProxyInterfaces(Class<?> clazz) {
    Set<Class<?>> interfaces = new LinkedHashSet<>();
    do {
      interfaces.addAll(Arrays.asList(clazz.getInterfaces()));
      clazz = clazz.getSuperclass();
    } while (!clazz.equals(Object.class));
    interfaces.add(SpringTransactionManagerGetter.class);
    return interfaces.toArray(new Class<?>[0]);
  }

  @Override
  public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
    Object proxiedBean = bean;
    if (bean instanceof PlatformTransactionManager) {
      PlatformTransactionManager manager = (PlatformTransactionManager) bean;
      Class<?>[] interfaces = determineProxyInterfaces(bean.getClass());
      PTMInvocationHandler handler = new PTMInvocationHandler(manager);
      proxiedBean =
          Proxy.newProxyInstance(bean.getClass().getClassLoader(), interfaces, handler);
    }
    return proxiedBean;
  }

  /** Additional interface implemented by the proxied {@link PlatformTransactionManager} beans. */
  public interface SpringTransactionManagerGetter {

    /**
     * Returns the {@link SpringTransactionManager}, which is initialized with the proxied {@link
     * PlatformTransactionManager}. If the SpringTransactionManager wasn't available before it will
     * be created.
     *
     * @param name name of the {@link SpringTransactionManager}
     * @return the instance of {@link SpringTransactionManager}
     */
    SpringTransactionManager getSpringTransactionManager(String name);

    /**
     * Returns the underlying instance of {@link PlatformTransactionManager}.
     *
     * @return the {@link PlatformTransactionManager}
     */
    PlatformTransactionManager getPlatformTransactionManager();
  }

  private static class PTMInvocationHandler implements InvocationHandler {
    private final PlatformTransactionManager platformTxMgr;
    /**
     * Created on the first getSpringTransactionManager call. While it is null, getTransaction is
     * passed through unchanged.
     */
    private SpringTransactionManager txMgr;

    public PTMInvocationHandler(PlatformTransactionManager platformTxMgr) {
      this.platformTxMgr = platformTxMgr;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
      if (txMgr != null
          && method.getName().equals("getTransaction")
          && args.length == 1
          && args[0] instanceof TransactionDefinition) {
        TransactionDefinition txDefinition = (TransactionDefinition) args[0];
        // Read-only definitions fall through to the plain delegation at the end.
        if (txDefinition.isReadOnly()) {
          // skip read-only transactions for changesets
        } else {
          ChangeSetContextSPI currentChangeSet = (ChangeSetContextSPI) ChangeSetContext.getCurrent();
          // With REQUIRED and an active changeset that has no member of this name yet, the manager
          // joins that changeset. Execution then continues to the delegation at the end, so the
          // caller still receives the wrapped manager's TransactionStatus.
          if (txDefinition.getPropagationBehavior() == TransactionDefinition.PROPAGATION_REQUIRED
              && currentChangeSet != null
              && !currentChangeSet.hasChangeSetMember(txMgr.getName())) {
            // changeset transaction
            currentChangeSet.markTransactional();
            currentChangeSet.register(new ChangeSetMemberDelegate(txMgr));
            // start transaction explicitly
            txMgr.begin(txDefinition);
          } else if ((txDefinition.getPropagationBehavior()
                      == TransactionDefinition.PROPAGATION_REQUIRED
                  && currentChangeSet == null)
              || (txDefinition.getPropagationBehavior()
                  == TransactionDefinition.PROPAGATION_REQUIRES_NEW)) {
            // handler transaction OR
            // new transaction
            // create a new ChangeSetContext annotated with a Spring SynchronizationManager,
            // the synchronization is registered AFTER the transaction is created
            ChangeSetContextImpl newChangeSetContext = ChangeSetContextImpl.attach();
            // Reached for REQUIRED without an active changeset, or for REQUIRES_NEW. Other
            // propagation behaviors, and REQUIRED when the changeset already has this member, fall
            // through to delegation. The new context is attached before the transaction starts.
            newChangeSetContext.register(new ChangeSetMemberDelegate(txMgr));
            SpringTransactionSynchronization sync =
                new SpringTransactionSynchronization(newChangeSetContext);
            try {
              // method.invoke => Spring PTM.getTransaction(…)
              TransactionStatus txStatus =
                  (TransactionStatus) method.invoke(platformTxMgr, args);
              sync.setTransactionStatus(txStatus);

              // Spring only accepts synchronizations while synchronization is active for the
              // thread, and getTransaction sets that up, so registration must follow the call.
              TransactionSynchronizationManager.registerSynchronization(sync);
              return txStatus;
            } catch (Exception e) {
              // If starting the transaction fails, the new changeset is closed. For an
              // InvocationTargetException the cause is rethrown instead of the reflection wrapper.
              newChangeSetContext.close();
              throw e instanceof InvocationTargetException ? e.getCause() : e;
            }
          }
        }
      } else if (method.getName().equals("getSpringTransactionManager")
          && args.length == 1
          && args[0] instanceof String) {
        // The instance is created once, with the first name passed. Later calls return it
        // regardless of their argument.
        if (txMgr == null) {
          txMgr = new SpringTransactionManager((String) args[0], platformTxMgr);
        }
        return txMgr;
      } else if (method.getName().equals("getPlatformTransactionManager") && args == null) {
        // No-argument methods reach the handler with null args, so this check compares args with
        // null.
        return platformTxMgr;
      }
      // standard behaviour
      try {
        return method.invoke(platformTxMgr, args);
      } catch (InvocationTargetException e) {
        // Unwrapping lets callers see the wrapped manager's own exceptions instead of the
        // reflection wrapper.
        throw e.getCause();
      }
    }
  }

  private static class SpringTransactionSynchronization implements TransactionSynchronization {
    private final ChangeSetContextImpl changeSetContext;
    /**
     * Set after the transaction has been obtained and null until then, which beforeCompletion
     * guards against.
     */
    private TransactionStatus txStatus;

    public SpringTransactionSynchronization(ChangeSetContextImpl changeSetContext) {
      this.changeSetContext = changeSetContext;
    }

    public void setTransactionStatus(TransactionStatus txStatus) {
      this.txStatus = txStatus;
    }

    @Override
    public void beforeCompletion() {
      try {
        changeSetContext.triggerBeforeClose();
      } finally {
        // Runs in finally, so a cancel mark set by the before-close handlers still makes the
        // Spring transaction rollback-only, even when those handlers throw.
        if (changeSetContext.isMarkedForCancel() && txStatus != null) {
          txStatus.setRollbackOnly();
        }
      }
    }

    @Override
    public void afterCompletion(int status) {
      // Any outcome other than commit, such as rollback or unknown, cancels the changeset before
      // it is closed.
      if (status != STATUS_COMMITTED) {
        changeSetContext.markForCancel();
      }
      changeSetContext.close();
    }
  }
}
