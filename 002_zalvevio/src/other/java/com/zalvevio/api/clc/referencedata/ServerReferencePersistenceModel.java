/*
 * Adapts a reference persistence model to the server-side interface. Each server operation is
 * passed straight to the inherited wrapped model, which is cast to ServerPersistenceModel on each
 * call. That cast throws ClassCastException if the wrapped model does not implement the server
 * interface.
 */
package com.zalvevio.api.clc.referencedata;

import com.zalvevio.api.base.persistence.model.PersistenceModel;
import com.zalvevio.api.base.persistence.model.ServerPersistenceModel;

public class ServerReferencePersistenceModel extends ReferencePersistenceModel implements ServerPersistenceModel {

    public ServerReferencePersistenceModel(PersistenceModel wrapped) {
        super(wrapped);
    }

    @Override
    public void rebuildIndexRemote() {
        ((ServerPersistenceModel)wrapped).rebuildIndexRemote();
    }

    @Override
    public void waitForIndexThreadsToFinish() throws InterruptedException {
        ((ServerPersistenceModel)wrapped).waitForIndexThreadsToFinish();
    }

    @Override
    public String getServerHostname() {
        return ((ServerPersistenceModel)wrapped).getServerHostname();
    }

    @Override
    public int getServerPort() {
        return ((ServerPersistenceModel)wrapped).getServerPort();
    }
}
