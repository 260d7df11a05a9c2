/*
 * The delete command produced by the factory. For the given structure it wraps the structure as a
 * locatable and passes an empty error list to a new PersistenceErrorListener, which determines the
 * effect.
 */
package com.zalvevio.server.command.workflow;

import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.plugins.workflow.PersistenceErrorListener;
import com.zalvevio.server.model.CLCServerApplicationSession;

import java.util.Collections;

final class ServerPersistenceCommandFactory$2 extends ServerPersistenceCommandFactory.VoidServerPersistenceCommand {
    ServerPersistenceCommandFactory$2(final CLCServerApplicationSession clcServerApplicationSession) {
        super(clcServerApplicationSession);
    }

    @Override
    void apply(final PersistenceStructure persistenceStructure) {
        final PersistenceErrorListener persistenceErrorListener = new PersistenceErrorListener(new ServerPersistenceCommandFactory$2$1(this, persistenceStructure));
        // The list is empty, so no persistence errors are reported for this structure.
        persistenceErrorListener.onErrors(Collections.emptyList());
    }
}
