/*
 * run calls runInSession with the same structure in both roles. runInSession opens a ModelService
 * session on the model of the reference-owning structure, then runs the beforeExecution hook and
 * execute. In a finally block it runs afterExecution and ends the session even when execute
 * throws.
 */
package com.zalvevio.server.command.workflow;

import com.zalvevio.api.base.persistence.accesscontrol.AuthenticationFailureException;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.services.ModelService;

/**
 * Represents a command which can be executed against a {@link CLCServerApplicationSession}
 * and a {@link PersistenceStructure}, with automatic failure-tolerant initialization
 * and tear-down of the session
 */
abstract class ServerPersistenceCommand<T> {

    private final CLCServerApplicationSession session;

    ServerPersistenceCommand(final CLCServerApplicationSession session) {
        this.session = session;
    }

    final T run(final PersistenceStructure structure) throws AuthenticationFailureException {
        return runInSession(structure, structure);
    }

    /**
     * structure is what execute works on, while structureWhichOwnsReferences only selects the
     * model whose session is opened and closed.
     */
    final T runInSession(final PersistenceStructure structure, final PersistenceStructure structureWhichOwnsReferences) throws AuthenticationFailureException {
        try {
            ModelService.getInstance().beginSession(structureWhichOwnsReferences.getPersistenceModel(), session);
            beforeExecution(structure);
            return execute(structure);
        } finally {
            afterExecution(structure);
            ModelService.getInstance().endSession(structureWhichOwnsReferences.getPersistenceModel());
        }
    }

    /**
     * An empty hook by default; it runs inside the session, just before execute.
     */
    protected void beforeExecution(final PersistenceStructure structure) {

    }

    protected void afterExecution(final PersistenceStructure structure) {

    }

    abstract T execute(final PersistenceStructure structure);
}
