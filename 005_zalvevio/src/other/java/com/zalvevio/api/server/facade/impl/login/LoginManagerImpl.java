/*
 * Client-side login state machine that moves between logged out, logging in and logged in, keeping
 * the state in a static string that is shared by the one lazily created manager. doLogin passes
 * the credentials to a LoginProcess, starts it and gives it this manager as callback; that process
 * reports back through loginProcessSucceeded or loginProcessFailed. A successful login still runs
 * server checks before any listener hears of it. doLogout gives logout listeners a chance to veto,
 * calls the server's logout through ServicePortKeeper and resets every session field. Listeners
 * are called in the order they were added.
 */
package com.zalvevio.api.server.facade.impl.login;

import com.zalvevio.api.server.facade.impl.ServerFacadeImpl;
import com.zalvevio.api.server.facade.impl.login.loginprocess.LoginProcess;
import com.zalvevio.api.server.facade.impl.login.loginprocess.LoginProcessCallBack;
import com.zalvevio.api.server.facade.impl.service.ServicePortKeeper;
import com.zalvevio.api.server.facade.model.SecurityWarnings;
import com.zalvevio.api.server.facade.model.exception.LogoutVetoedException;
import com.zalvevio.api.server.facade.model.exception.NoSlaveNodeAccessException;
import com.zalvevio.api.server.facade.model.exception.NotLoggedInException;
import com.zalvevio.api.server.facade.model.exception.UnattachedJobNodeException;
import com.zalvevio.api.server.facade.model.login.LogOutVeto;
import com.zalvevio.api.server.facade.model.login.LoginListener;
import com.zalvevio.api.server.facade.model.login.LoginManager;
import com.zalvevio.api.server.facade.model.login.LogoutListener;
import com.zalvevio.client.thin.model.CLCClientSession;
import com.zalvevio.client.thin.model.ServerInformation;
import com.zalvevio.client.thin.model.admin.configuration.ServerConfigurationModule;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.cluster.ServerState;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.cluster.SlaveNodeManagerConfiguration;
import com.zalvevio.client.thin.model.exceptions.NotAuthorizedException;
import com.zalvevio.client.thin.model.exceptions.ServiceException;

import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.ws.WebServiceException;

public class LoginManagerImpl implements LoginProcessCallBack, LoginManager {

    /**
     * Holds one of the three CLIENT_STATE_ strings and starts as logged out once the constructor
     * runs. Every check compares it with equals, so assigning any other string would make every
     * state test false.
     */
    private static String LOGIN_MANAGER_STATE;
    private String userName;
    /**
     * The caller's array is stored as given and kept until reset, so that reLogin can log in again
     * with the same credentials.
     */
    private char[] password;
    private static String CLIENT_STATE_LOGGED_OUT = "CLIENT_STATE_LOGGED_OUT";
    private static String CLIENT_STATE_LOGGED_IN = "CLIENT_STATE_LOGGED_IN";
    private static String CLIENT_STATE_LOGGING_IN = "CLIENT_STATE_LOGGING_IN";
    private static LoginManagerImpl loginManager;
    private List<LoginListener> listeners;
    private List<LogoutListener> logoutListeners;
    private CLCClientSession loginSession;
    /**
     * Set only while a login is under way; doCancelLogin uses it to tell the running process to
     * drop its result.
     */
    private LoginProcess loginProcess = null;
    private String hostIp;
    private ServerInformation serverInformation = null;

    private LoginManagerImpl() {
        LoginManagerImpl.LOGIN_MANAGER_STATE = CLIENT_STATE_LOGGED_OUT;
    }

    /**
     * Creates the manager on the first call and returns the same instance after that.
     */
    public static LoginManagerImpl getManager() {
        if (loginManager == null) {
            loginManager = new LoginManagerImpl();
        }
        return loginManager;
    }

    public void addListener(LoginListener listener) {
        getListeners().add(listener);
    }

    public void addListener(LogoutListener listener) {
        getLogoutListeners().add(listener);
    }

    private List<LogoutListener> getLogoutListeners() {
        // Both listener lists are created on first use, so the notify methods never see null.
        if (logoutListeners == null) {
            logoutListeners = new ArrayList<LogoutListener>();
        }
        return logoutListeners;
    }

    private List<LoginListener> getListeners() {
        if (listeners == null) {
            listeners = new ArrayList<LoginListener>();
        }
        return listeners;
    }

    private void notifyLoginSuccess(final CLCClientSession loginSession, SecurityWarnings warnings) {
        for (LoginListener listener : getListeners()) {
            // The state is checked again for each listener. If an earlier listener logs out, the
            // later listeners are not told about the login.
            if (LoginManagerImpl.LOGIN_MANAGER_STATE.equals(CLIENT_STATE_LOGGED_IN)) {
                listener.loginSucceeded(loginSession, warnings);
            }
        }
    }

    private void notifyLoginServiceFailure(ServiceException e) {
        for (LoginListener listener : getListeners()) {
            listener.loginFailedServiceException(e);
        }
    }

    private void notifyLoginNotAuthFailure(ServiceException e) {
        for (LoginListener listener : getListeners()) {
            listener.loginFailedNotAuthorized(e);
        }
    }

    private void notifyLogoutSuccess() {
        for (LogoutListener listener : getLogoutListeners()) {
            listener.logoutSucceeded();
        }
    }

    /**
     * Asks each logout listener in turn. Without force, the first veto stops the loop with
     * LogoutVetoedException, and the listeners asked before it have already been told. With force,
     * vetoes are ignored and every listener is asked.
     */
    private void notifyLogoutImminent(boolean force) throws LogoutVetoedException {
        for (LogoutListener listener : getLogoutListeners()) {
            LogOutVeto veto = listener.logoutImminent(loginSession);
            if (veto.isLogOutVetoed() && !force) {
                System.out.println("listener " + listener.getClass().getName() + " cancelled logout");
                throw new LogoutVetoedException(veto.getLogOutVetoedReason());
            }
        }
    }

    @Override
    public String getSessionID() {
        // Returns an empty string rather than null when there is no session.
        if (loginSession == null) {
            return "";
        } else {
            return loginSession.getSessionId();
        }
    }

    @Override
    public CLCClientSession getLoginSession() {
        return loginSession;

    }

    @Override
    public void doLogin(String server, String service, String userName, char[] password) {
        // Falls back to this class's own class loader.
        this.doLogin(server, service, userName, password, getClass().getClassLoader());


    }

    @Override
    public void doLogin(String server, String service, String userName, char[] password, ClassLoader loader) {
        // A login starts only from the logged-out state; calls made while logging in or logged in
        // are ignored silently. The state moves to logging in before the process starts, so a
        // second call made in the meantime is ignored as well.
        if (LoginManagerImpl.LOGIN_MANAGER_STATE.equals(CLIENT_STATE_LOGGED_OUT)) {
            LoginManagerImpl.LOGIN_MANAGER_STATE = CLIENT_STATE_LOGGING_IN;
            this.userName = userName;
            this.password = password;
            loginProcess = new LoginProcess(server, service, userName, password, this, loader);
            loginProcess.start();
        }
    }

    @Override
    public void doLogout(boolean force) throws LogoutVetoedException {
        // When logged in, listeners may veto and the logout is logged. When logging in, the logout
        // goes ahead with no veto round and no log line. When logged out, nothing happens.
        if (LoginManagerImpl.LOGIN_MANAGER_STATE.equals(CLIENT_STATE_LOGGED_IN)) {
            notifyLogoutImminent(force);
            Logger.getLogger(getClass().getPackage().getName()).log(
                    Level.INFO,
                    "Logging OUT " + this.loginSession.getUsername() + "@" + this.loginSession.getServerName() + ":"
                    + this.loginSession.getServerPort());
            logout();
        } else if (LoginManagerImpl.LOGIN_MANAGER_STATE.equals(CLIENT_STATE_LOGGING_IN)) {
            logout();
        }
    }

    @Override
    public void doCancelLogin() {
        if (LoginManagerImpl.LOGIN_MANAGER_STATE.equals(CLIENT_STATE_LOGGING_IN)) {
            if (loginProcess != null) {
                // Tells the running process to ignore its result and skip the callback, then
                // returns to logged out at once.
                loginProcess.setIgnoreLoginAndDoNotCallBack(true);
                resetLoginManagerState();
            }
        }
    }

    private void logout() {
        try {
            // Errors from the server call are swallowed. The finally block resets local state
            // first and only then notifies listeners, so listeners already see isLoggedIn as
            // false.
            ServicePortKeeper.getServicePort().logout(loginSession);
        } catch (Exception e) {
        } finally {
            resetLoginManagerState();
            notifyLogoutSuccess();
        }
    }

    /**
     * Same as logout but without notifying logout listeners. It is used when a login that just
     * completed fails the server checks.
     */
    private void logoutNoNotify() {
        try {
            ServicePortKeeper.getServicePort().logout(loginSession);
        } catch (Exception e) {
        } finally {
            resetLoginManagerState();
        }
    }

    private void resetLoginManagerState() {
        // Returns every session field to empty and the state to logged out, which lets doLogin
        // start again.
        LoginManagerImpl.LOGIN_MANAGER_STATE = CLIENT_STATE_LOGGED_OUT;
        loginSession = null;
        this.userName = null;
        this.password = null;
        this.loginProcess = null;
        this.hostIp = null;
        this.serverInformation = null;
    }

    @Override
    public boolean isLoggedIn() {
        return LoginManagerImpl.LOGIN_MANAGER_STATE.equals(CLIENT_STATE_LOGGED_IN);
    }

    @Override
    public void reLogin() throws ServiceException {
        // Fetches a fresh session from the server with the stored user name and password. The
        // state stays logged in and no listener is told. Outside the logged-in state it throws
        // NotLoggedInException.
        if (LoginManagerImpl.LOGIN_MANAGER_STATE.equals(CLIENT_STATE_LOGGED_IN)) {
            try {
                this.loginSession = ServicePortKeeper.getServicePort().login(this.userName, new String(this.password));
            } catch (ServiceException e) {
                throw new ServiceException(e);
            }
        } else {
            throw new NotLoggedInException();
        }
    }

    public void loginProcessFailed(Exception e) {
        // State is reset before any listener runs, so failure listeners see logged out.
        // NotAuthorizedException is tested first and goes only to loginFailedNotAuthorized. Other
        // ServiceExceptions go to loginFailedServiceException, and any other exception is wrapped
        // in a new ServiceException.
        resetLoginManagerState();
        if (e instanceof NotAuthorizedException) {
            notifyLoginNotAuthFailure((NotAuthorizedException) e);
        } else if (e instanceof ServiceException) {
            try {
                // A WebServiceException caused by ConnectException or UnknownHostException is
                // logged as a one-line warning; any other service failure prints a full stack
                // trace.
                if (e.getCause() instanceof WebServiceException
                        && e.getCause().getCause() instanceof ConnectException) {
                    Logger.getLogger(getClass().getPackage().getName()).log(Level.WARNING,
                            "ConnectException: Login failed: " + e.getMessage());
                } else if (e.getCause() instanceof WebServiceException
                        && e.getCause().getCause() instanceof UnknownHostException) {
                    Logger.getLogger(getClass().getPackage().getName()).log(Level.WARNING,
                            "UnknownHostException: Login failed: " + e.getMessage());
                } else {
                    e.printStackTrace();
                }
            } catch (WebServiceException wException) {
                throw wException;
            }
            notifyLoginServiceFailure((ServiceException) e);
        } else {
            e.printStackTrace();
            notifyLoginServiceFailure(new ServiceException(e));
        }
    }

    public void loginProcessSucceeded(CLCClientSession loginSession, String hostIp, SecurityWarnings warnings) {
        this.loginSession = loginSession;
        this.hostIp = hostIp;
        // The state becomes logged in before the checks because notifyLoginSuccess only calls
        // listeners while logged in.
        LoginManagerImpl.LOGIN_MANAGER_STATE = CLIENT_STATE_LOGGED_IN;
        try {
            Logger.getLogger(getClass().getPackage().getName()).log(
                    Level.INFO,
                    "Logged IN as " + this.loginSession.getUsername() + "@" + this.loginSession.getServerName() + ":"
                    + this.loginSession.getServerPort());
            checkServerState();
            notifyLoginSuccess(this.loginSession, warnings);
        } catch (ServiceException e) {
            // If the checks throw, the new server session is logged out without logout notices.
            // loginProcessFailed then resets and tells login listeners of the failure, so they get
            // a failure and no success.
            logoutNoNotify();
            loginProcessFailed(e);
        }
    }

    private void checkServerState() throws ServiceException {
        // The cluster configuration is fetched before the property is read, so it is requested
        // even when the state check is turned off.
        SlaveNodeManagerConfiguration serverConfiguration = (SlaveNodeManagerConfiguration) ServerFacadeImpl.getFacade()
                .getServerConfiguration(ServerConfigurationModule.SUBSYSTEM_CLUSTER);
        // Boolean reads only "true" in any letter case as true. With the property absent the
        // default "true" applies and the check runs; a value such as "false" or "no" skips it.
        Boolean b = new Boolean(System.getProperty(
                "com.zalvevio.api.server.facade.impl.login.LoginManagerImpl.doServerStateCheck", "true"));        
        if ( b ) {
            try {
                // A server acting as an execution node is refused, and the exception carries the
                // master node's host and port so the caller can log in there instead.
                if(serverConfiguration.getServerState().equals(ServerState.EXECUTION_NODE)) {
                    throw new NoSlaveNodeAccessException(
                        "We are sorry, but the server you tried to log into is not set up for client API access." +
                                "The server is part of a job node setup, acting as job node. Please log into " +
                                "the master server in this setup.", 
                        serverConfiguration.getMasterNode().getServiceHost(), 
                        serverConfiguration.getMasterNode().getServicePort());
                }
            } catch (ServiceException e) {
                throw e;
            }
        }
        try {
            // Server information is stored before the limited-mode test and fetched whatever the
            // property says. If limited mode rejects the login, the later reset clears it again.
            serverInformation = ServerFacadeImpl.getFacade().getServerInformation();
            if ( serverInformation.isLimitedMode() ) {
                UnattachedJobNodeException unae = new UnattachedJobNodeException(
                        "We are sorry, but the server you tried to log in to does not allow client API access. " +
                        "To enable access please install a valid license on the server.");
                throw unae;
            }
        } catch (ServiceException e) {
            throw e;
        }
    }

    public String getHostIp() {
        // Set by a successful login process and cleared on every reset.
        return hostIp;
    }

    public boolean isLoggingIn() {
        return LoginManagerImpl.LOGIN_MANAGER_STATE.equals(CLIENT_STATE_LOGGING_IN);
    }

    public boolean isSSL() throws NotLoggedInException {
        // Outside the logged-in state this throws NotLoggedInException instead of returning false.
        if (isLoggedIn()) {
            return ServicePortKeeper.isSsl();
        }
        throw new NotLoggedInException();
    }
    
    public ServerInformation getServerInformation() {
        // Null until a login reaches the server checks, and null again after any reset.
        return serverInformation;
    }
}
