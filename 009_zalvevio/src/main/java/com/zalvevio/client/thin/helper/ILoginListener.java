package com.zalvevio.client.thin.helper;

import com.zalvevio.client.thin.model.CLCClientSession;
import com.zalvevio.client.thin.model.exceptions.NotAuthorizedException;

/**
 *
 * An interface tagging classes listening for login events.
 *
 */
public interface ILoginListener
{
    /**
     * Callback method called when a login has been succeeded for
     * a given client session.
     * @param clientSession The clientSession to which the callback refers to.
     */
    public void loginSucceeded(CLCClientSession clientSession);

    /**
     * Callback method called when database indicates that the user is not
     * authorized for using the service.
     * @param exception  An exception containing extra information about the login failure.
     */
    public void loginFailedNotAuthorized(NotAuthorizedException exception);

    /**
     * Callback method called when database indicates that trying to log in,
     * some other service / serialization exception occurred.
     * @param throwable  An exception containing extra information about the login failure.
     */
    public void loginFailedServiceException(Throwable throwable);
}
