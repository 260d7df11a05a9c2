/*
 * The move command produced by the factory. It adds the workflow's annotations to the structure,
 * then passes the structure to the intermediate container's moveBefore. The move runs inside a new
 * transaction on the structure's own persistence model, with a handler that takes no action on the
 * outcome.
 */
package com.zalvevio.server.command.workflow;

import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.persistence.model.PersistenceTransactionImpl;
import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.clc.workflow.util.WorkflowBaseTool;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.server.model.CLCServerApplicationSession;

final class ServerPersistenceCommandFactory$3 extends ServerPersistenceCommandFactory.VoidServerPersistenceCommand {
    final PersistenceContainer intermediate;
    final Workflow             workflow;

    ServerPersistenceCommandFactory$3(final CLCServerApplicationSession clcServerApplicationSession, final Workflow workflow, final PersistenceContainer intermediate) {
        super(clcServerApplicationSession);
        this.workflow = workflow;
        this.intermediate = intermediate;
    }

    @Override
    void apply(final PersistenceStructure persistenceStructure) {
        PersistenceStructure clcObject = persistenceStructure;
        // When the shared factory flag is zero, only structures that are ClcObject get
        // annotations, and other structures go straight to the move. When the flag is non-zero,
        // the structure is cast to ClcObject without a check.
        if (ServerPersistenceCommandFactory.flag == 0) {
            if (clcObject instanceof ClcObject) {
                WorkflowBaseTool.addWorkflowAnnotations((ClcObject) clcObject, this.workflow);
            }
        } else {
            WorkflowBaseTool.addWorkflowAnnotations((ClcObject) clcObject, this.workflow);
        }
        // The transaction is bound to the structure's own persistence model, so the move happens
        // within that model.
        final PersistenceTransactionImpl tx = new PersistenceTransactionImpl(persistenceStructure.getPersistenceModel());
        this.intermediate.moveBefore(new ServerPersistenceCommandFactory$3$1(this), persistenceStructure, tx, null);
    }
}
