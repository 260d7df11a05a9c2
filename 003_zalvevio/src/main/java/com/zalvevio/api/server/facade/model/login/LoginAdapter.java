/*
 * Implements the LoginListener callbacks with empty bodies, so a subclass overrides only the login
 * outcomes it needs. It is abstract even though it declares no abstract methods.
 */
package com.zalvevio.api.server.facade.model.login;

import com.zalvevio.api.server.facade.model.SecurityWarnings;
import com.zalvevio.client.thin.model.CLCClientSession;
import com.zalvevio.client.thin.model.exceptions.ServiceException;

public abstract class LoginAdapter implements LoginListener {

    @Override
    public void loginSucceeded(CLCClientSession clientSession, SecurityWarnings warnings) {
    }

    @Override
    public void loginFailedNotAuthorized(ServiceException e) {
    }

    @Override
    public void loginFailedServiceException(ServiceException e) {
    }

}
