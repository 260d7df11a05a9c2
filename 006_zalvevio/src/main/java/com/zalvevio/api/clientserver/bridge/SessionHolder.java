/*
 * Holds a username and an encrypted password, logs in once when constructed, and caches the
 * resulting session. isLoggedIn, getLoginSession, getSessionID and getHostIp all go through getS.
 * getS logs in again only when the cached session is null. doLogout ends the session and clears
 * both credentials, so later reLogin calls throw NotLoggedInException. Most listener and
 * login-control methods of LoginManager have empty bodies here.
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

/**
 * This class maintains a session and logs in again if needed.
 */
public class SessionHolder implements LoginManager {

	private String username;
	private String password;

	private CLCServerApi cLCServerApi;

	private CLCClientSession session;

	public SessionHolder(CLCServerApi cLCServerApi, String username, String password) throws ServiceException {
		this.cLCServerApi = cLCServerApi;
		this.username = username;
		// The stored password is always in encrypted form, and that form is what reLogin passes to
		// login.
		if (EncryptionUtils.isEncrypted(password)) {
			this.password = password;
		} else {
			this.password = EncryptionUtils.encrypt(password);
		}
		// A failing first login propagates out of the constructor, so no holder is built without
		// an initial session.
		this.reLogin();
	}

	@Override
    public void addListener(LoginListener loginListener) {
    }

    public void removeLoginListener(LoginListener listenerToRemove) {
    }

	@Override
    public void addListener(LogoutListener logoutListener) {
    }

	@Override
    public void removeLogoutListener(LogoutListener listenerToRemove) {
    }

    public void doLogin(String host, String port, String userName, char[] password) {
    }

    public void doLogin(String host, String port, String userName, char[] password, ClassLoader callerClassLoader) {
    }

	@Override
    public void doLogout(boolean ignoreVeto) throws LogoutVetoedException {
		// The credentials are cleared along with the session, so getS can no longer obtain a new
		// session.
		cLCServerApi.logout(session);
		session = null;
		username = null;
		password = null;
	}

    public void doCancelLogin() {
    }

	@Override
    public boolean isLoggedIn() {
		// This check may itself trigger a login attempt through getS.
		CLCClientSession s = getS();
		return s != null;
	}

    public boolean isLoggingIn() {
		return false;
	}

	@Override
    public CLCClientSession getLoginSession() {
		return getS();
	}

	/**
	 * The session is renewed only when it is null; a non-null session is returned as is. A
	 * ServiceException during re-login is logged at debug level in the Auth category, and null is
	 * returned.
	 */
	private CLCClientSession getS() {
		if (session == null) {
			try {
				reLogin();
			} catch (ServiceException e) {
				// issue with login: e.g. credentials changed
				session = null;
				ClcLogger.getLogger(ClcLogger.Auth, SessionHolder.class).debug("SessionHolder relogin failed", e);
			}

		}
		return session;
	}

    /**
     * The result of getS is used directly, so a session must exist or be obtainable by re-login.
     */
    public String getSessionID() {
		return getS().getSessionId();
	}

    public String getHostIp() {
		return getS().getServerName();
	}

	public boolean isSSL() throws NotLoggedInException {
		return false;
	}


	/**
	 * Requires both credentials. Each call replaces the cached session with a new login, even when
	 * one already exists.
	 */
	public void reLogin() throws ServiceException {
		if (username == null || password == null) {
			throw new NotLoggedInException();
		}
		session = cLCServerApi.login(username, password);
	}

}
