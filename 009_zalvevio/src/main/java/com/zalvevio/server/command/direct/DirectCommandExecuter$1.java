/*
 * Supplies direct-command code with helpers bound to the enclosing executer's session, and for the
 * facade also its servlet context. Each call builds a fresh SafeFileManagerDirect,
 * PersistenceModelDirect or local server facade, so nothing is cached between calls.
 */
package com.zalvevio.server.command.direct;

import com.zalvevio.api.server.facade.model.CLCServerFacade;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.server.managers.SafeFileManager;
import com.zalvevio.server.managers.direct.PersistenceModelDirect;
import com.zalvevio.server.managers.direct.SafeFileManagerDirect;
import com.zalvevio.server.model.command.direct.DirectServerContext;
import com.zalvevio.server.services.local.LocalServerFacade;

class DirectCommandExecuter$1
implements DirectServerContext {
    /**
     * The enclosing executer's session and servletContext fields are read anew on each call, so
     * later reassignments affect later results.
     */
    final /* synthetic */ DirectCommandExecuter this$0;

    DirectCommandExecuter$1(DirectCommandExecuter directCommandExecuter) {
        this.this$0 = directCommandExecuter;
    }

    @Override
    public SafeFileManagerDirect getSafeFileManagerDirect() throws ServiceException {
        return new SafeFileManagerDirect(this.this$0.session, SafeFileManager.getInstance());
    }

    @Override
    public PersistenceModelDirect getPersistenceModelDirect() throws ServiceException {
        return new PersistenceModelDirect(this.this$0.session);
    }

    @Override
    public CLCServerFacade getLocalServerFacade() throws ServiceException {
        // The LocalServerFacade wrapper is used only to obtain its facade and is not kept.
        return new LocalServerFacade(this.this$0.session, this.this$0.servletContext).getLocalServerFacade();
    }
}
