/*
 * Runs a login on its own thread: run asks ServicePortKeeper for the common service port of the
 * host and port, passing this object as the callback. When a port arrives, the server's facade
 * version is checked against the one the client expects, then the user logs in and the session or
 * error goes to the LoginProcessCallBack. Setting the ignore flag stops all further reports to
 * that callback, so a caller can abandon a login that is still running.
 */
package com.zalvevio.api.server.facade.impl.login.loginprocess;

import com.zalvevio.api.server.facade.impl.ServerFacadeImpl;
import com.zalvevio.api.server.facade.impl.service.AssignServicePortCallBack;
import com.zalvevio.api.server.facade.impl.service.ServicePortKeeper;
import com.zalvevio.api.server.facade.model.SecurityWarnings;
import com.zalvevio.api.server.facade.model.exception.IncompatibleSoapApiException;
import com.zalvevio.client.thin.model.CLCClientSession;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.server.soap.CLCServerApi;

public class LoginProcess extends Thread implements AssignServicePortCallBack {
	private String host;
	private String port;
	private String userName;
	private char[] password;
	private ClassLoader callerClassLoader;
	/**
	 * When true, both port callbacks return without logging in or notifying loginProcessCallBack.
	 */
	private boolean ignoreLoginAndDoNotCallBack;
	private LoginProcessCallBack loginProcessCallBack;
	private String hostIp;

	public LoginProcess(String host, String port, String userName, char[] password, LoginProcessCallBack loginProcessCallBack, ClassLoader callerClassLoader){
		this.host = host;
		this.port = port;
		this.userName = userName;
		this.loginProcessCallBack = loginProcessCallBack;
		this.callerClassLoader = callerClassLoader;
		ignoreLoginAndDoNotCallBack = false;
		this.password = password;
	}
    
    @Override
	public void run() {
		super.run();
		// The result comes back through assignServicePortSucceeded or assignServicePortFailed on
		// this object.
		ServicePortKeeper.assignCommonServicePort(host, port, this, callerClassLoader);
	}

	public boolean isIgnoreLoginAndDoNotCallBack() {
		return ignoreLoginAndDoNotCallBack;
	}

	public void setIgnoreLoginAndDoNotCallBack(boolean ignoreLoginAndDoNotCallBack) {
		this.ignoreLoginAndDoNotCallBack = ignoreLoginAndDoNotCallBack;
	}

	@Override
	public void assignServicePortFailed(ServiceException e) {
        if (!ignoreLoginAndDoNotCallBack){
        	loginProcessCallBack.loginProcessFailed(e);
        }
	}

	@Override
	public void assignServicePortSucceeded(CLCServerApi servicePort, SecurityWarnings securityWarnings) {
        try{
        	if (!ignoreLoginAndDoNotCallBack){
        		// Runs before login, so a server with a mismatched version never receives the
        		// credentials.
        		validateClientServerVersions();
            	// The char array becomes a String only here, for the login call.
            	CLCClientSession session = servicePort.login(userName, new String(password));
            	loginProcessCallBack.loginProcessSucceeded(session, hostIp, securityWarnings);
        	}
        } catch (IncompatibleSoapApiException incompatibleSoapApiException){
        	if (!ignoreLoginAndDoNotCallBack) loginProcessCallBack.loginProcessFailed(incompatibleSoapApiException);
        } catch (ServiceException serviceException){
       	    if (!ignoreLoginAndDoNotCallBack) loginProcessCallBack.loginProcessFailed(serviceException);
     	} catch (Exception exception){
        	// Other exceptions are wrapped so loginProcessFailed always receives a
        	// ServiceException.
        	if (!ignoreLoginAndDoNotCallBack) loginProcessCallBack.loginProcessFailed(new ServiceException(exception));
        }		
	}
	
	private void validateClientServerVersions() throws ServiceException {
		// facade version this client expects the server to report
		long clientFacadeVersion = 130L;
		// Any value other than 130, for example 129, throws IncompatibleSoapApiException carrying
		// both versions.
		long serverFacadeVersion = ServerFacadeImpl.getFacade().getServerInformation().getServerFacadeVersion();
		try {
    		if (!(clientFacadeVersion == serverFacadeVersion)){
    			throw new IncompatibleSoapApiException(clientFacadeVersion, serverFacadeVersion);
    		}
    	} catch (ServiceException e){
    		throw e;
    	}
	}
}
