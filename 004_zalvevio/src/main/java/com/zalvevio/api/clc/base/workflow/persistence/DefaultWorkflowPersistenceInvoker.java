/*
 * Runs a WorkflowPersistenceClosure at once on the calling thread and returns its value, with no
 * extra wrapping. Any PersistenceException passes through unchanged, and DEFAULT_INSTANCE holds no
 * state.
 */
package com.zalvevio.api.clc.base.workflow.persistence;

import com.zalvevio.api.base.persistence.PersistenceException;

public class DefaultWorkflowPersistenceInvoker implements WorkflowPersistenceInvoker {

    public static final WorkflowPersistenceInvoker DEFAULT_INSTANCE = new DefaultWorkflowPersistenceInvoker();

    @Override
    public <V> V withPersistenceDo(WorkflowPersistenceClosure<V> workflowPersistenceClosure) throws PersistenceException {
        return workflowPersistenceClosure.execute();
    }
}
