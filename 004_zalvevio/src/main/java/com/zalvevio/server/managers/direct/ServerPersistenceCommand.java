/*
 * Template for running one persistence operation inside a model session: execute opens the session
 * on the target's persistence model, calls the beforeExecution hook, then the subclass's
 * doExecute, then afterExecution, and ends the session. Subclasses, anonymous ones here, supply
 * only doExecute and may override the hooks.
 */
package com.zalvevio.server.managers.direct;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.accesscontrol.AuthenticationFailureException;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.server.model.CLCServerApplicationSession;

abstract class ServerPersistenceCommand<T>
{
    private final CLCServerApplicationSession session;
    private final ModelSessionHandler sessionHandler;

    ServerPersistenceCommand(CLCServerApplicationSession session, ModelSessionHandler modelSessionHandler) {
        this.session = session;
        this.sessionHandler = modelSessionHandler;
    }

    final T execute(PersistenceStructure modelStructure) throws AuthenticationFailureException, PersistenceException {
        return executeInSession(modelStructure, modelStructure);
    }

    final T executeInSession(PersistenceStructure structureOnWhichToRun, PersistenceStructure structureOnWhichToOpenSession) throws AuthenticationFailureException, PersistenceException
    {
        // Opened outside the try, so if beginSession throws, neither afterExecution nor endSession
        // runs.
        sessionHandler.beginSession(structureOnWhichToOpenSession.getPersistenceModel(), session);
        try {
            beforeExecution(structureOnWhichToRun);
            return doExecute(structureOnWhichToRun);
        }
        finally
        {
            // Runs whether doExecute succeeds or throws, and before the session ends, so the hook
            // still runs inside the session.
            afterExecution(structureOnWhichToRun);
            sessionHandler.endSession(structureOnWhichToOpenSession.getPersistenceModel());
        }
    }

    abstract T doExecute(PersistenceStructure structureOnWhichToRun) throws PersistenceException, AuthenticationFailureException;

    protected void beforeExecution(PersistenceStructure structureOnWhichToRun) {}

    protected void afterExecution(PersistenceStructure structureOnWhichToRun) {}
}
