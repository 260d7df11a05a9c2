/*
 * Adapts WorkflowPersistenceInvoker to the server by binding a model session for the stored server
 * session to the current thread for the duration of each closure call.
 */
package com.zalvevio.server.command.workflow;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.accesscontrol.AuthenticationFailureException;
import com.zalvevio.api.clc.base.workflow.persistence.WorkflowPersistenceClosure;
import com.zalvevio.api.clc.base.workflow.persistence.WorkflowPersistenceInvoker;
import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.services.ModelService;

/**
 * Runs workflow persistence closures inside a model session opened for the given server session.
 */
public class ServerWorkflowPersistenceInvoker implements WorkflowPersistenceInvoker {
    private final CLCServerApplicationSession session;

    public ServerWorkflowPersistenceInvoker(final CLCServerApplicationSession session) {
        this.session = session;
    }

    @Override
    public <V> V withPersistenceDo(WorkflowPersistenceClosure<V> closure) throws PersistenceException {
        // An authentication failure while opening the session is rethrown as PersistenceException,
        // so the closure never runs and callers see one checked exception type.
        try {
            ModelService.beginSessionOnThread(session);
        } catch (AuthenticationFailureException e) {
            throw new PersistenceException(e);
        }
        // The session is ended in finally only after it opened, so the thread is unbound whether
        // the closure returns or throws.
        try {
            return closure.execute();
        } finally {
            ModelService.endSessionOnThread();
        }
    }
}
