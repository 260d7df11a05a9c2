/*
 * Tracks one client session against the server through a three-state login machine and relays
 * login and logout events to registered listeners. doLogin moves from logged out to logging in and
 * starts a LoginProcess that reports back through loginProcessSucceeded or loginProcessFailed. On
 * success the server is checked through ServerFacadeImpl before login listeners and one-time
 * callbacks run; a failed check or a failed login resets the stored credentials and session.
 * Logout first asks logout listeners, which may veto, and then ends the server session and resets
 * local state.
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
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.ws.WebServiceException;

/**
 * The central class for every CLC server session.
 * 
 * <p>
 * The job of the <code>LoginManagerImpl</code> is to do the following:
 * <ul>
 * <li> Store the login credentials.
 * <li> Inform all the login listeners of login related events
 * <li> Inform all the logout listeners of logout related events
 * </ul>
 * <p>
 */
public class LoginManagerImpl implements LoginProcessCallBack, LoginManager {
    private static final Logger LOGGER = Logger.getLogger(LoginManagerImpl.class
            .getPackage()
            .getName());

    /**
     * Transitions: doLogin moves LOGGED_OUT to LOGGING_IN, loginProcessSucceeded moves to
     * LOGGED_IN, and resetLoginManagerState returns to LOGGED_OUT from any state.
     */
    private enum ClientLoginState {
        CLIENT_STATE_LOGGED_OUT,
        CLIENT_STATE_LOGGED_IN,
        CLIENT_STATE_LOGGING_IN
    }

    /**
     * Callback run once after the next successful login, after the regular login listeners, and
     * then discarded.
     */
    public interface LoginSucceeded {
        public void loginSucceeded();
    }

    /**
     * The state is static and shared across instances, while the session and credential fields
     * belong to the instance; getManager is the only creator of instances.
     */
    private static ClientLoginState loginManagerState = ClientLoginState.CLIENT_STATE_LOGGED_OUT;

    private static boolean loginManagerStateEquals(ClientLoginState targetState) {
        return loginManagerState == targetState;
    }

    private static void setLoginManagerState(ClientLoginState newState) {
        loginManagerState = newState;
    }

    /**
     * Created on the first getManager call and returned on every later call.
     */
    private static LoginManagerImpl loginManager;

    private String userName;
    /**
     * Copy of the password kept for reLogin; it is dropped to null when the state is reset.
     */
    private char[] password;
    /**
     * Both listener lists are created lazily by their getters; CopyOnWriteArrayList lets a
     * listener add or remove listeners while a notification loop runs, since each loop walks a
     * snapshot.
     */
    private List<com.zalvevio.api.server.facade.model.login.LoginListener> loginListeners;
    private List<com.zalvevio.api.server.facade.model.login.LogoutListener> logoutListeners;
    private List<LoginSucceeded> oneTimeListeners;
    /**
     * Set by loginProcessSucceeded or reLogin, and null whenever the manager is logged out.
     */
    private CLCClientSession loginSession;

    private LoginProcess loginProcess = null;
    private String hostIp;
    private ServerInformation serverInformation = null;

    private LoginManagerImpl() {

        // Created eagerly because addOneTimeLoginCallBack and notifyLoginSuccess use the field
        // directly rather than through a lazy getter.
        oneTimeListeners = new CopyOnWriteArrayList<LoginSucceeded>();
    }

    public static LoginManagerImpl getManager() {
        if (loginManager == null) {
            loginManager = new LoginManagerImpl();
        }
        return loginManager;
    }

    @Override
    public void addListener(LoginListener loginListener) {
        // Objects.requireNonNull throws NullPointerException for a null listener; duplicates are
        // kept, so a listener added twice is notified twice, and each remove drops only one
        // occurrence.
        getLoginListeners().add(Objects.requireNonNull(loginListener));
    }

    @Override
    public void removeLoginListener(LoginListener listenerToRemove) {
        getLoginListeners().remove(Objects.requireNonNull(listenerToRemove));
    }

    @Override
    public void addListener(LogoutListener logoutListener) {
        getLogoutListeners().add(Objects.requireNonNull(logoutListener));
    }

    @Override
    public void removeLogoutListener(LogoutListener listenerToRemove) {
        getLogoutListeners().remove(Objects.requireNonNull(listenerToRemove));
    }

    private List<LogoutListener> getLogoutListeners() {
        if (logoutListeners == null) {
            logoutListeners = new CopyOnWriteArrayList<LogoutListener>();
        }
        return logoutListeners;
    }

    private List<LoginListener> getLoginListeners() {
        if (loginListeners == null) {
            loginListeners = new CopyOnWriteArrayList<LoginListener>();
        }
        return loginListeners;
    }

    private void notifyLoginSuccess(CLCClientSession result, SecurityWarnings warnings) {
        List<LoginListener> listenersToBeNotified = getLoginListeners();
        Iterator<LoginListener> iterator = listenersToBeNotified.iterator();
        while (iterator.hasNext()) {
            LoginListener listener = iterator.next();
            // The state is checked per listener, so if a listener logs out while being notified,
            // the listeners after it are skipped.
            if (loginManagerStateEquals(ClientLoginState.CLIENT_STATE_LOGGED_IN)) {
                listener.loginSucceeded(result, warnings);
            }
        }
        // One-time callbacks run whatever the state is, and the list is emptied afterwards so each
        // runs only for this login.
        for (LoginSucceeded oneTimeListener : oneTimeListeners)
            oneTimeListener.loginSucceeded();
        oneTimeListeners.clear();
    }

    /**
     * @param caught
     */
    private void notifyLoginServiceFailure(ServiceException caught) {
        List<LoginListener> listenersToBeNotified = getLoginListeners();
        Iterator<LoginListener> iterator = listenersToBeNotified.iterator();
        while (iterator.hasNext()) {
            LoginListener listener = iterator.next();
            // Every listener in the snapshot is told, with no state check.
            listener.loginFailedServiceException(caught);
        }
    }

    /**
     * 
     * @param caught
     */
    private void notifyLoginNotAuthFailure(ServiceException caught) {
        List<LoginListener> listenersToBeNotified = getLoginListeners();
        Iterator<LoginListener> iterator = listenersToBeNotified.iterator();
        while (iterator.hasNext()) {
            LoginListener listener = iterator.next();
            listener.loginFailedNotAuthorized(caught);
        }
    }

    private void notifyLogoutSuccess() {
        List<LogoutListener> listenersToBeNotified = getLogoutListeners();
        Iterator<LogoutListener> iterator = listenersToBeNotified.iterator();
        while (iterator.hasNext()) {
            LogoutListener listener = iterator.next();
            listener.logoutSucceeded();
        }
    }

    /**
     * 
     * @throws LogoutVetoedException
     */
    private void notifyLogoutImminent(boolean ignoreVeto) throws LogoutVetoedException {
        List<LogoutListener> listenersToBeNotified = getLogoutListeners();
        Iterator<LogoutListener> iterator = listenersToBeNotified.iterator();
        while (iterator.hasNext()) {
            LogoutListener listener = iterator.next();
            // Listeners are asked in order, and the first veto throws unless ignoreVeto is set;
            // with listeners A and B where A vetoes and ignoreVeto is false, B is never asked and
            // nothing is logged out.
            LogOutVeto listenerVeto = listener.logoutImminent(loginSession);
            if (listenerVeto.isLogOutVetoed() && !ignoreVeto) {
                throw new LogoutVetoedException(listenerVeto.getLogOutVetoedReason());
            }
        }
    }

    @Override
    public String getSessionID() {
        if (loginSession == null) {
            // An empty string rather than null stands for having no session.
            return "";
        }
        return loginSession.getSessionId();
    }

    @Override
    public CLCClientSession getLoginSession() {
        return loginSession;
    }

    @Override
    public void doLogin(String host, String port, String userName, char[] password) {
        // Uses this class's own class loader as the caller's loader.
        doLogin(host, port, userName, password, this.getClass().getClassLoader());
    }

    @Override
    public void doLogin(String host, String port, String userName, char[] password,
            ClassLoader callerClassLoader)
    {

        // check that no user is logged in and nobody is about to log in
        if (loginManagerStateEquals(ClientLoginState.CLIENT_STATE_LOGGED_OUT)) {
            setLoginManagerState(ClientLoginState.CLIENT_STATE_LOGGING_IN);
            this.userName = userName;
            // The copy is kept so that reLogin can authenticate again later.
            this.password = Arrays.copyOf(password, password.length);
            loginProcess = new LoginProcess(host,
                port,
                userName,
                password,
                this,
                callerClassLoader);
            // The state stays LOGGING_IN until the process calls one of the loginProcess callbacks
            // or doCancelLogin resets it.
            loginProcess.start();
        }
    }

    @Override
    public void doLogout(boolean ignoreVeto) throws LogoutVetoedException {
        if (loginManagerStateEquals(ClientLoginState.CLIENT_STATE_LOGGED_IN)) {
            // A veto throws here before anything changes, so the manager stays logged in.
            notifyLogoutImminent(ignoreVeto);
            LOGGER.log(Level.INFO, "Logging OUT " + loginSession.getUsername() + "@"
                    + loginSession.getServerName() + ":" + loginSession.getServerPort());
            logout();
        } else if (loginManagerStateEquals(ClientLoginState.CLIENT_STATE_LOGGING_IN)) {
            // A login still in progress is ended without asking logout listeners; when logged out
            // the call does nothing.
            logout();
        }
    }

    @Override
    public void doCancelLogin() {
        if (loginManagerStateEquals(ClientLoginState.CLIENT_STATE_LOGGING_IN)
                && (loginProcess != null)) {
            // The process is told not to call back, so a late result cannot overwrite the reset
            // state, and a new doLogin is allowed at once.
            loginProcess.setIgnoreLoginAndDoNotCallBack(true);
            resetLoginManagerState();
        }
    }

    private void logout() {
        try {
            // A runtime failure of the server-side logout is swallowed so local state is still
            // reset.
            ServicePortKeeper.getServicePort().logout(loginSession);
        } catch (RuntimeException e) {
            // ignored; the local state is reset regardless
        } finally {
            // Reset runs before notification so logout listeners already see the logged-out state.
            resetLoginManagerState();
            notifyLogoutSuccess();
        }
    }

    /**
     * Same as logout but without logout notification, used when the post-login check fails so
     * listeners that never saw loginSucceeded get no logout event.
     */
    private void logoutNoNotify() {
        try {
            ServicePortKeeper.getServicePort().logout(loginSession);
        } catch (RuntimeException e) {
            // ignored; the local state is reset regardless
        } finally {
            resetLoginManagerState();
        }
    }

    /**
     * Resets the <code>LoginManagerImpl</code>.
     * 
     */
    private void resetLoginManagerState() {
        // Clearing hostIp and serverInformation too means getters return null until the next
        // login.
        setLoginManagerState(ClientLoginState.CLIENT_STATE_LOGGED_OUT);
        loginSession = null;
        userName = null;
        password = null;
        loginProcess = null;
        hostIp = null;
        serverInformation = null;
    }

    @Override
    public boolean isLoggedIn() {
        return loginManagerStateEquals(ClientLoginState.CLIENT_STATE_LOGGED_IN);
    }

    /**
     * 
     * @throws ServiceException
     */
    @Override
    public void reLogin() throws ServiceException {
        if (loginManagerStateEquals(ClientLoginState.CLIENT_STATE_LOGGED_IN)) {
            try {
                // Gets a fresh session from the server with the stored user name and password; a
                // ServiceException is wrapped in a new one.
                loginSession = ServicePortKeeper.getServicePort().login(userName, new String(password));
            } catch (ServiceException e) {
                throw new ServiceException(e);
            }
        } else {
            // Also thrown while a login is still in progress, not only when logged out.
            throw new NotLoggedInException();
        }
    }

    /**
     * Is called by the login process if login fails.
     */
    @Override
    public void loginProcessFailed(Exception e) {
        // update to logged out state..
        resetLoginManagerState();
        // NotAuthorizedException is checked first because it is passed where a ServiceException is
        // expected, so it would otherwise fall into the general service-failure branch.
        if (e instanceof NotAuthorizedException) {
            notifyLoginNotAuthFailure((NotAuthorizedException) e);
        } else if (e instanceof ServiceException) {
            // Refused connections and unknown hosts, found two causes deep, are logged only as
            // warnings; other causes print a stack trace.
            if (e.getCause() instanceof WebServiceException) {
                if (e.getCause().getCause() instanceof ConnectException) {
                    LOGGER.log(Level.WARNING, "ConnectException: Login failed: "
                            + e.getMessage());
                } else if (e.getCause().getCause() instanceof UnknownHostException) {
                    LOGGER.log(Level.WARNING, "UnknownHostException: Login failed: "
                            + e.getMessage());
                } else {
                    e.printStackTrace();
                }
            } else if (e.getCause() instanceof IllegalArgumentException) {
                LOGGER.log(Level.WARNING, "IllegalArgumentException: Login failed: "
                        + e.getMessage());
            } else {
                e.printStackTrace();
            }
            notifyLoginServiceFailure((ServiceException) e);
        } else {
            e.printStackTrace();
            // Exceptions that are not ServiceException are wrapped, so login listeners always
            // receive a ServiceException.
            notifyLoginServiceFailure(new ServiceException(e));
        }

    }

    /**
     * This is called if the login process succedeed.
     */
    @Override
    public void loginProcessSucceeded(CLCClientSession newLoginSession,
            String hostIp,
            SecurityWarnings warnings)
    {
        this.loginSession = newLoginSession;
        this.hostIp = hostIp;
        // LOGGED_IN must be set before notifyLoginSuccess, which skips listeners unless the state
        // is LOGGED_IN.
        setLoginManagerState(ClientLoginState.CLIENT_STATE_LOGGED_IN);
        try {
            LOGGER.log(Level.INFO,
                "Logged IN as " + newLoginSession.getUsername() + "@"
                        + newLoginSession.getServerName() + ":"
                        + newLoginSession.getServerPort());
            checkServerState();
            notifyLoginSuccess(loginSession, warnings);
        } catch (ServiceException e) {
            // A ServiceException from the check ends the server session silently, then runs the
            // normal failure path, which resets again and reports the failure to login listeners.
            logoutNoNotify();
            loginProcessFailed(e);
        }
    }

    private void checkServerState() throws ServiceException {
        // Reads the cluster configuration through the shared facade; the cast goes through Object
        // to reach SlaveNodeManagerConfiguration.
        SlaveNodeManagerConfiguration conf = (SlaveNodeManagerConfiguration) (Object) ServerFacadeImpl.getFacade().
        		getServerConfiguration(ServerConfigurationModule.SUBSYSTEM_CLUSTER);
        // A system property allows this check to be disabled.
        boolean doCheck = Boolean.parseBoolean(System.getProperty("com.zalvevio.api.server.facade.impl.login.LoginManagerImpl.doServerStateCheck",
            "true"));
        if (doCheck && (conf.getServerState().equals(ServerState.EXECUTION_NODE))) {
            // The master node's host and port are carried in the exception so the caller can point
            // the user to the master server.
            throw new NoSlaveNodeAccessException(
                    "We are sorry, but the server you tried to log in to is not set up for client API access." +
                    "The server is part of a job node setup, acting as job node. Please log in to the master server in this setup.",
                    conf.getMasterNode().getServiceHost(),
                    conf.getMasterNode().getServicePort());
        }
        // A server running in limited mode does not allow client API access either.

        serverInformation = ServerFacadeImpl.getFacade().getServerInformation();
        // Limited mode refuses API access; serverInformation was already stored, but the failure
        // path resets it.
        if (serverInformation.isLimitedMode()) {
            throw new UnattachedJobNodeException(
                    "We are sorry, but the server you tried to log in to does not allow client API access. To enable access please install a valid license on the server.");
        }
    }

    /**
     * @see com.zalvevio.api.server.facade.model.login.LoginManager#getHostIp()
     */
    @Override
    public String getHostIp() {
        return hostIp;
    }
    
    @Override
    public boolean isLoggingIn() {
    	return loginManagerStateEquals(ClientLoginState.CLIENT_STATE_LOGGING_IN);
    }

    @Override
    public boolean isSSL() throws NotLoggedInException {
        if (!isLoggedIn()) {
            // SSL status is reported only while logged in; it is read from the service port
            // keeper.
            throw new NotLoggedInException();
        }
        return ServicePortKeeper.isSsl();
    }

    public ServerInformation getServerInformation() {
        // Null until checkServerState has run during a login, and reset to null on logout or
        // failure.
        return serverInformation;
    }

    public void addOneTimeLoginCallBack(LoginSucceeded oneTimeCallBack) {
        // No null check here; the callback runs once on the next successful login and is then
        // removed.
        oneTimeListeners.add(oneTimeCallBack);

    }
}
