/*
 * Base class for commands that must run with a server application session bound to the current
 * thread. runInSession binds the session, then calls beforeExecution, execute and afterExecution
 * in that order, and unbinds the session afterwards. Subclasses supply execute and may override
 * the two hooks, which do nothing by default.
 */
package com.zalvevio.server.command.workflow;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.accesscontrol.AuthenticationFailureException;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.services.ModelService;

import org.slf4j.Logger;

abstract class ServerPersistenceCommand<T> {

    private final CLCServerApplicationSession session;
    private final Logger logger = ClcLogger.Workflow;

    ServerPersistenceCommand(final CLCServerApplicationSession session) {
        this.session = session;
    }

    /**
     * Passes the same structure as both previous and current.
     */
    final T run(final PersistenceStructure previous) {
        return runInSession(previous, previous);
    }

    final T runInSession(final PersistenceStructure previous, final PersistenceStructure current) {
        try {
            // If the session cannot be bound, the error is logged, null is returned and none of
            // the hooks or execute run.
            ModelService.beginSessionOnThread(session);
        } catch (AuthenticationFailureException e) {
            logger.error("Server Persistence Command error", e);
            return null;
        }
        try {
            beforeExecution(previous);
            return execute(previous);
        } finally {
            afterExecution(previous);
            ModelService.endSessionOnThread();
        }
    }

    protected void beforeExecution(final PersistenceStructure previous) {
        // default is to do nothing
    }

    protected void afterExecution(final PersistenceStructure previous) {
        // default to do nothing
    }

    abstract T execute(final PersistenceStructure object);
}
