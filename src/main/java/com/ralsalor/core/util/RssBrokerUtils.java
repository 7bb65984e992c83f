/*
 * Keeps the container's bean factory in a static field, set when the container calls
 * setBeanFactory on this bean, so static code can reach beans. getBeanFactory throws
 * IllegalStateException until that call. doInTransaction looks up the transactionManager bean,
 * sets the propagation and runs the action inside TransactionTemplate.execute.
 */
package com.ralsalor.core.util;

import java.security.PrivilegedAction;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Holds the bean factory of the application context, which creates this class as a bean, and runs
 * actions in transactions of its transaction manager.
 */
public class RssBrokerUtils implements BeanFactoryAware {

	public static final String TRANSACTION_MANAGER_BEAN_ID = "transactionManager";

	/**
	 * volatile so a factory set on one thread is seen by the others.
	 */
	private static volatile BeanFactory beanFactory;

	@Override
	public void setBeanFactory(BeanFactory factory) {
		beanFactory = factory;
	}

	public static BeanFactory getBeanFactory() {
		if (beanFactory == null) {
			throw new IllegalStateException("The application context is not started");
		}
		return beanFactory;
	}

	public static <T> T doInTransaction(TransactionPropagation propagation, final PrivilegedAction<T> action) {
		TransactionTemplate template = new TransactionTemplate(
				getBeanFactory().getBean(TRANSACTION_MANAGER_BEAN_ID, PlatformTransactionManager.class));
		template.setPropagationBehavior(propagation.getSpringPropagation());
		// The action's result becomes the template's; an unchecked exception from the action makes
		// the template roll back and rethrow it.
		return template.execute(new TransactionCallback<T>() {
			@Override
			public T doInTransaction(TransactionStatus status) {
				return action.run();
			}
		});
	}
}
