package com.zalvevio.api.server.facade.model.login;

import com.zalvevio.api.server.facade.model.exception.LogoutVetoedException;
import com.zalvevio.api.server.facade.model.exception.NotLoggedInException;
import com.zalvevio.client.thin.model.CLCClientSession;
import com.zalvevio.client.thin.model.exceptions.ServiceException;

/**
 * Objects implementing this interface are able to initiate login sequences,
 * provide feed back on the current status and provide information on the
 * current login session.
 *
 */
public interface LoginManager {

    /**
     * Provides the means for a client class to listen for events in the login
     * process.
     *
     * @param loginListener the listener to register.
     */
    void addListener(final LoginListener loginListener);

    /**
     * Provides the means for a client class to listen for events in the
     * logout process.
     *
     * @param logoutListener the listener to register.
     */
    void addListener(final LogoutListener logoutListener);

    /**
     * Asynchronously establishes a login connection to a server.
     *
     * @param host     the host to connect to.
     * @param username the username to use when connecting.
     * @param domain   the domain to use when connecting.
     * @param password the password to use when connecting.
     */
    void doLogin(String host, String username, String domain, char[] password);

    /**
     * Asynchronously establishes a login connection to a server.
     *
     * @param host      the host to connect to.
     * @param username  the username to use when connecting.
     * @param domain    the domain to use when connecting.
     * @param password  the password to use when connecting.
     * @param clsLoader the class loader to use.
     */
    void doLogin(String host, String username, String domain, char[] password, ClassLoader clsLoader);

    /**
     * Logs out a user.
     *
     * @param forceLogout iff false the logout process will be cancelled unless all
     *                    registered {@link LogoutListener} approve of the logout.
     * @throws LogoutVetoedException if unable to log out as one of the registered
     *                               listeners refused.
     */
    void doLogout(final boolean forceLogout) throws LogoutVetoedException;

    /**
     * If a login sequence is currently in progress, this process will be
     * cancelled.
     */
    void doCancelLogin();

    /**
     * Returns true iff the user is logged in at the moment.
     *
     * @return iff a login connection is established.
     */
    boolean isLoggedIn();

    /**
     * Returns true iff the user is currently attempting to login.
     *
     * @return iff the log in process is being attempted at the moment.
     */
    boolean isLoggingIn();

    /**
     * Returns information on the current login session. If no user is logged in
     * at the moment, this method returns null.
     *
     * @return the current login session if logged in, else null.
     */
    CLCClientSession getLoginSession();

    /**
     * Returns the session ID on the current session. If no user is logged in at
     * the moment, this method returns null.
     *
     * @return the current session ID if logged in, else null.
     */
    String getSessionID();

    /**
     * Returns the host to connect to at the current session. If no user is
     * logged in at the moment, this method returns null.
     *
     * @return the current session IP-address or hostname, if logged in, else
     * null.
     */
    String getHostIp();

    /**
     * Returns true if using secure communication.
     *
     * @return True if using secure communication.
     * @throws NotLoggedInException if no user is logged in.
     */
    boolean isSSL() throws NotLoggedInException;

    /**
     * Logs in again to the server.
     *
     * @throws ServiceException if the login fails.
     */
    void reLogin() throws ServiceException;

}
