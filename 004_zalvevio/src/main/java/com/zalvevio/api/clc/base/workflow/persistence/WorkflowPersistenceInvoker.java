/*
 * Contract for running a WorkflowPersistenceClosure and handing back its result or its
 * PersistenceException.
 */
package com.zalvevio.api.clc.base.workflow.persistence;

import com.zalvevio.api.base.persistence.PersistenceException;

public interface WorkflowPersistenceInvoker {

    public <V> V withPersistenceDo(WorkflowPersistenceClosure<V> workflowPersistenceClosure) throws PersistenceException;
}
