/*
 * A single unit of work that returns a value or throws PersistenceException.
 */
package com.zalvevio.api.clc.base.workflow.persistence;

import com.zalvevio.api.base.persistence.PersistenceException;

public interface WorkflowPersistenceClosure<V> {

    public V execute() throws PersistenceException;
}
