package com.zalvevio.api.server.facade.model.login;

import com.zalvevio.api.server.facade.model.exception.LogoutVetoedException;
import com.zalvevio.api.server.facade.model.exception.NotLoggedInException;
import com.zalvevio.client.thin.model.CLCClientSession;
import com.zalvevio.client.thin.model.exceptions.ServiceException;

/**
 * The two addListener overloads differ only by parameter type, so a bare null argument does not
 * compile without a cast. Removal uses separately named methods, which avoids that ambiguity.
 * Adding a listener twice and removing one that was never added both leave the set unchanged.
 * Login results arrive through LoginListener callbacks rather than return values, so callers must
 * register before calling doLogin. getLoginSession, getSessionID and getHostIp throw
 * IllegalStateException when isLoggedIn is false, so check it first.
 */
public interface LoginManager {

    /**
     * Adds a loginListener to the LoginManager.
     *
     * If the provided loginListener is already added, this doesn't change anything.
     *
     * @param loginListener listener to add
     */
    void addListener(LoginListener loginListener);

    /**
     * Removes a loginListener from the LoginManager.
     *
     * If the provided loginListener isn't added, this doesn't change anything.
     *
     * @param loginListener listener to remove
     */
    void removeLoginListener(LoginListener loginListener);
    
    /**
     * Adds a logoutListener to the LoginManager.
     *
     * If the provided logoutListener is already added, this doesn't change anything.
     *
     * @param logoutListener listener to add
     */
    void addListener(LogoutListener logoutListener);

    /**
     * Removes a logoutListener from the LoginManager.
     *
     * If the provided logoutListener isn't added, this doesn't change anything.
     *
     * @param logoutListener listener to remove
     */
    void removeLogoutListener(LogoutListener logoutListener);

    /**
     * Logs in.
     * Fails if already logged in or logging in.
     * 
     * In either case, {@link LoginListener#loginSucceeded} or {@link LoginListener#loginFailedNotAuthorized} or {@link LoginListener#loginFailedServiceException}
     * will be called at a later time.
     * 
     * @param servername the server to log in to
     * @param port the port to log in to
     * @param username the username to log in as
     * @param password the password to use for log in
     */
    void doLogin(String servername, String port, String username, char[] password);

    /**
     * Logs in.
     * Fails if already logged in or logging in.
     *
     * In either case, {@link LoginListener#loginSucceeded} or {@link LoginListener#loginFailedNotAuthorized} or {@link LoginListener#loginFailedServiceException}
     * will be called at a later time.
     *
     * @param servername the server to log in to
     * @param port the port to log in to
     * @param username the username to log in as
     * @param password the password to use for log in
     * @param classLoader the classLoader to use for thin model
     */
    void doLogin(String servername, String port, String username, char[] password, ClassLoader classLoader);

    /**
     * Logs out of the current session.
     * <br>
     * If not {@code hardLogout}, fails if not logged in or if there are pending downloads.
     * <br>
     * If {@code hardLogout}, tries to log out even if there are pending downloads.
     *
     * @param hardLogout logout even if there are pending downloads
     */
    void doLogout(boolean hardLogout) throws LogoutVetoedException;

    /**
     * If there currently is an ongoing login, cancel part of it.
     * If completion the next connection request wont have the username, password set
     */
    void doCancelLogin();

    /**
     * Checks whether there is a logged in session.
     * 
     * @return true if there is a logged in sesssion, false otherwise.
     */
    boolean isLoggedIn();

    /**
     * This returns true while a doLogin call is still in progress. doLogin fails while either this
     * or isLoggedIn is true, so a second login cannot start before the first finishes.
     */
    boolean isLoggingIn();

    /**
     * Gets the session for the logged in session.
     *
     * @return the session object
     *
     * @throws IllegalStateException if there is no open session, i.e. if {@link #isLoggedIn()} returns false.
     */
    CLCClientSession getLoginSession();

    /**
     * Gets the session id for the logged in session.
     * 
     * @return the session id
     *
     * @throws IllegalStateException if there is no open session, i.e. if {@link #isLoggedIn()} returns false.
     */
    String getSessionID();

    /**
     * Gets the ip address for the host for the current logged in session.
     *
     * @return the ip address
     *
     * @throws IllegalStateException if there is no open session, i.e. if {@link #isLoggedIn()} returns false.
     */
    String getHostIp();

    /**
     * Gets whether or not the current logged in session uses SSL.
     * 
     * @return true if the session uses SSL, false otherwise
     *
     * @throws IllegalStateException if there is no open session, i.e. if {@link #isLoggedIn()} returns false.
     */
    boolean isSSL() throws NotLoggedInException;

    /**
     * Throws away the old SessionID and generates a new. Preserves ongoing connections
     *
     * @throws ServiceException
     */
    void reLogin() throws ServiceException;
}
