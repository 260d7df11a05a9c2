/*
 * Keeps one login to a CLCServerApi under a stored username and password, logging in at
 * construction and again whenever the session is found missing. The password is stored as
 * EncryptionUtils.encrypt returns it, unless EncryptionUtils.isEncrypted already reports it as
 * encrypted, in which case it is kept as given. Callers reach the session through isLoggedIn,
 * getLoginSession, getSessionID and getHostIp, all of which go through getActiveSession.
 */
package com.zalvevio.api.clientserver.bridge;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.util.EncryptionUtils;
import com.zalvevio.api.server.facade.model.exception.LogoutVetoedException;
import com.zalvevio.api.server.facade.model.exception.NotLoggedInException;
import com.zalvevio.api.server.facade.model.login.LoginListener;
import com.zalvevio.api.server.facade.model.login.LoginManager;
import com.zalvevio.api.server.facade.model.login.LogoutListener;
import com.zalvevio.client.thin.model.CLCClientSession;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.server.soap.CLCServerApi;

public class SessionHolder implements LoginManager {

    private String username;
    private String password;
    private CLCServerApi cLCServerApi;
    private CLCClientSession session;

    public SessionHolder(CLCServerApi cLCServerApi, String username, String password) throws ServiceException {
        this.cLCServerApi = cLCServerApi;
        this.username = username;
        if (EncryptionUtils.isEncrypted(password)) {
            this.password = password;
        } else {
            this.password = EncryptionUtils.encrypt(password);
        }
        // Logs in right away, so a failing login makes the constructor throw ServiceException.
        reLogin();
    }

    public void addListener(LoginListener listener) {
    }

    public void removeLoginListener(LoginListener listener) {
    }

    @Override
    public void addListener(LogoutListener listener) {
    }

    public void removeLogoutListener(LogoutListener listener) {
    }

    public void doLogin(String userName, String host, String port, char[] password) {
    }

    public void doLogin(String userName, String host, String port, char[] password, ClassLoader loader) {
    }

    @Override
    public void doLogout(boolean connectionInvalid) throws LogoutVetoedException {
        // Because username and password are cleared afterwards, later calls to reLogin throw
        // NotLoggedInException instead of logging in again.
        cLCServerApi.logout(session);
        session = null;
        username = null;
        password = null;
    }

    public void doCancelLogin() {
    }

    public boolean isLoggedIn() {
        return getActiveSession() != null;
    }

    public boolean isLoggingIn() {
        return false;
    }

    @Override
    public CLCClientSession getLoginSession() {
        return getActiveSession();
    }
    
    /**
     * Returns the stored session, first trying reLogin when there is none; a ServiceException is
     * logged at debug level and null is returned.
     */
    private CLCClientSession getActiveSession() {
        if (session == null) {
            try {
                reLogin();
            } catch (ServiceException ex) {
                session = null;
                ClcLogger.getLogger(ClcLogger.Auth, SessionHolder.class).debug("SessionHolder relogin failed", ex);
            }
        }
        return session;
    }

    public String getSessionID() {
        return getActiveSession().getSessionId();
    }

    public String getHostIp() {
        return getActiveSession().getServerName();
    }

    public boolean isSSL() throws NotLoggedInException {
        return false;
    }

    /**
     * Needs both credentials; each successful call replaces the current session with a new one
     * from login.
     */
    public void reLogin() throws ServiceException {
        if (username != null && password != null) {
            session = cLCServerApi.login(username, password);
        } else {
            throw new NotLoggedInException();
        }
    }

}
