package com.zalvevio.client.thin.helper;

import com.zalvevio.client.thin.model.CLCClientSession;

/**
 *
 * An interface tagging classes listening for logout events.
 *
 */
public interface ILogoutListener
{
    /**
     * Callback method called to indicate that all sessions have been flushed from
     * the server and the client should flush it's session related data sequence.
     * @param clientSession The client session to which the callback refers to.
     * @return the listener's answer to the imminent logout.
     */
    public boolean logoutImminent(CLCClientSession clientSession);

    /**
     * Callback method called when a logout has been succeeded for
     * a given client session.
     */
    public void logoutSucceeded();

    /**
     * Callback method called when a logout has been failed.
     * @param caught The cause of the failure.
     */
    public void logoutFailed(Throwable caught);
}
