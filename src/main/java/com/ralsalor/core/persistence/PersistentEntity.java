package com.ralsalor.core.persistence;

import java.util.Date;

/**
 * An entity with a generated id and a natural key.
 */
public interface PersistentEntity {

	Long getId();

	Date getLastUpdateDate();

	Comparable<?> getNaturalKey();
}
