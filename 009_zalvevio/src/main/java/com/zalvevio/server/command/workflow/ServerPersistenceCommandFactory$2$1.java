/*
 * Adapts a single persistence structure to PersistenceLocatable so it can be handed to a
 * PersistenceErrorListener. The reported locations are that one structure, or none.
 */
package com.zalvevio.server.command.workflow;

import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.plugins.workflow.PersistenceLocatable;

class ServerPersistenceCommandFactory$2$1 implements PersistenceLocatable {
    final ServerPersistenceCommandFactory$2                  this$1;
    final                                                    PersistenceStructure persistenceStructure;

    ServerPersistenceCommandFactory$2$1(final ServerPersistenceCommandFactory$2 this$1, final PersistenceStructure persistenceStructure) {
        this.this$1 = this$1;
        this.persistenceStructure = persistenceStructure;
    }

    @Override
    public PersistenceStructure[] retrievePersistenceLocations() {
        // A null structure yields the shared EMPTY_LOCATIONS array instead of a one-element array
        // holding null.
        return (this.persistenceStructure == null) ? PersistenceLocatable.EMPTY_LOCATIONS : new PersistenceStructure[]{this.persistenceStructure};
    }
}
