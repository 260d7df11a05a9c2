/*
 * Callback interface for the outcome of a login: one method receives the session and security
 * warnings on success, and two receive the ServiceException of a failed attempt.
 */
package com.zalvevio.api.server.facade.model.login;

import com.zalvevio.api.server.facade.model.SecurityWarnings;
import com.zalvevio.client.thin.model.CLCClientSession;
import com.zalvevio.client.thin.model.exceptions.ServiceException;

public interface LoginListener {
    void loginSucceeded(CLCClientSession session, SecurityWarnings securityWarnings);
    void loginFailedNotAuthorized(ServiceException serviceException);
    void loginFailedServiceException(ServiceException serviceException);
}
