package com.ralsalor.core.util;

import org.springframework.transaction.TransactionDefinition;

/**
 * How {@link RssBrokerUtils#doInTransaction} joins or starts a transaction.
 */
public enum TransactionPropagation {
	/** Joins the current transaction, or starts one. */
	REQUIRED(TransactionDefinition.PROPAGATION_REQUIRED);

	private final int springPropagation;

	private TransactionPropagation(int springPropagation) {
		this.springPropagation = springPropagation;
	}

	int getSpringPropagation() {
		return springPropagation;
	}
}
