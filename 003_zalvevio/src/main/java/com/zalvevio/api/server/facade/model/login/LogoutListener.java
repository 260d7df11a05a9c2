package com.zalvevio.api.server.facade.model.login;

import com.zalvevio.client.thin.model.CLCClientSession;

public interface LogoutListener
{
    /**
     * Tells the listener that the session is about to be logged out. A status is returned to determine whether logout
     * is allowed or not.
     * 
     * @param session
     *        The session which is about to be logged out.
     * 
     * @return A LogOutVeto instance to wrap the vetoed status.
     */
    public LogOutVeto logoutImminent( final CLCClientSession session );

    /**
     * Tells the listener that logout succeeded.
     */
    public void logoutSucceeded();

    /**
     * Tells the listener that logout failed.
     * 
     * @param t
     *        A Throwable containing more info on whats catched.
     */
    public void logoutFailed( final Throwable t );
}
