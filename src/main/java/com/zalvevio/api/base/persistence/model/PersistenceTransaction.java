package com.zalvevio.api.base.persistence.model;

import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;

/**
 * Groups changes to persistence structures, so their events are fired together on commit.
 */
public interface PersistenceTransaction {

	void commit() throws PersistenceExceptionUnchecked;

	void rollback() throws PersistenceExceptionUnchecked;

}
