/*
 * The result handler given to the container move in the move command. Both callbacks have empty
 * bodies, so neither completion nor a PersistenceException leads to further action here.
 */
package com.zalvevio.server.command.workflow;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.model.VoidResultHandler;

class ServerPersistenceCommandFactory$3$1 extends VoidResultHandler {
    final ServerPersistenceCommandFactory$3 this$0;

    ServerPersistenceCommandFactory$3$1(final ServerPersistenceCommandFactory$3 this$0) {
        this.this$0 = this$0;
    }

    protected void handleResult() {
    }

    protected void handleException(final PersistenceException ex) {
    }
}
