/*
 * Runs one login attempt on its own thread. run asks ServicePortKeeper for a SOAP port to host and
 * port and passes itself as the callback. When the port arrives, the client and server facade
 * versions are compared, then login is called with the stored user name and password, and the
 * session goes to the LoginProcessCallBack. Any failure goes to loginProcessFailed instead.
 * Setting ignoreLoginAndDoNotCallBack makes every later step report nothing.
 */
package com.zalvevio.api.server.facade.impl.login.loginprocess;

import com.zalvevio.api.server.facade.impl.ServerFacadeImpl;
import com.zalvevio.api.server.facade.impl.service.AssignServicePortCallBack;
import com.zalvevio.api.server.facade.impl.service.ServicePortKeeper;
import com.zalvevio.api.server.facade.model.SecurityWarnings;
import com.zalvevio.api.server.facade.model.exception.IncompatibleSoapApiException;
import com.zalvevio.client.thin.model.CLCClientSession;
import com.zalvevio.client.thin.model.ServerInformation;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.server.soap.CLCServerApi;

import java.util.concurrent.atomic.AtomicInteger;

public class LoginProcess extends Thread implements AssignServicePortCallBack {

    /**
     * Shared by all instances so each thread gets its own name: the first is LoginProcess-0, the
     * next LoginProcess-1.
     */
    private static AtomicInteger threadNumber = new AtomicInteger(0);

    private String host;
    private String port;
    private String userName;
    private char[] password;
    private ClassLoader callerClassLoader;
    private boolean ignoreLoginAndDoNotCallBack;
    private LoginProcessCallBack loginProcessCallBack;
    private String hostIp;

    public LoginProcess(String host, String port, String userName, char[] password, LoginProcessCallBack loginProcessCallBack, ClassLoader callerClassLoader) {
        super("LoginProcess-" + threadNumber.getAndIncrement());
        this.host = host;
        this.port = port;
        this.userName = userName;
        this.loginProcessCallBack = loginProcessCallBack;
        this.callerClassLoader = callerClassLoader;
        this.ignoreLoginAndDoNotCallBack = false;
        this.password = password;
    }

    @Override
    public void run() {
        super.run();
        // If the keeper already holds a port for this location, the success callback runs on this
        // thread before this call returns; otherwise it runs later on the keeper's worker thread.
        ServicePortKeeper.assignCommonServicePort(host, port, this, callerClassLoader);
    }

    public boolean isIgnoreLoginAndDoNotCallBack() {
        return ignoreLoginAndDoNotCallBack;
    }

    public void setIgnoreLoginAndDoNotCallBack(boolean ignoreLoginAndDoNotCallBack) {
        this.ignoreLoginAndDoNotCallBack = ignoreLoginAndDoNotCallBack;
    }

    @Override
    public void assignServicePortFailed(ServiceException serviceException) {

        if (!ignoreLoginAndDoNotCallBack) {
            loginProcessCallBack.loginProcessFailed(serviceException);
        }

    }

    @Override
    public void assignServicePortSucceeded(CLCServerApi servicePort, SecurityWarnings warnings) {
        try {
            // The flag is read again here and in each catch, so setting it after the port request
            // began still suppresses the outcome.
            if (!ignoreLoginAndDoNotCallBack) {
                validateClientServerVersions();
                CLCClientSession loginSession = servicePort.login(userName, new String(password));

                loginProcessCallBack.loginProcessSucceeded(loginSession, hostIp, warnings);
            }
        } catch (IncompatibleSoapApiException e) {
            if (!ignoreLoginAndDoNotCallBack) {
                loginProcessCallBack.loginProcessFailed(e);
            }
        } catch (ServiceException se) {
            if (!ignoreLoginAndDoNotCallBack) {
                loginProcessCallBack.loginProcessFailed(se);
            }
        } catch (Exception e) {
            if (!ignoreLoginAndDoNotCallBack) {
                loginProcessCallBack.loginProcessFailed(new ServiceException(e));
            }
        }
    }

    private static void validateClientServerVersions() throws ServiceException {

        ServerInformation inf = ServerFacadeImpl.getFacade().getServerInformation();
        final long serverVersion = inf.getServerFacadeVersion();
        // Versions must match exactly; any other server value, higher or lower, fails the login
        // with IncompatibleSoapApiException before credentials are sent.
        final long clientVersion = 160L;

        if (clientVersion == serverVersion) {
            return;
        }

        throw new IncompatibleSoapApiException(clientVersion, serverVersion);
    }

}
