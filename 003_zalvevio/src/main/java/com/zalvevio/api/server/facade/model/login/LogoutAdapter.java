/*
 * Implements LogoutListener with empty success and failure callbacks, and by default answers every
 * imminent logout with no veto.
 */
package com.zalvevio.api.server.facade.model.login;

import com.zalvevio.client.thin.model.CLCClientSession;

public abstract class LogoutAdapter implements LogoutListener {


    @Override
    public LogOutVeto logoutImminent(CLCClientSession clientSession) {
        return LogOutVeto.noVeto();
    }

    @Override
    public void logoutSucceeded() {
    }

    @Override
    public void logoutFailed(Throwable ex) {
    }

}
