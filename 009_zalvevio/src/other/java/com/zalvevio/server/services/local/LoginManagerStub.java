package com.zalvevio.server.services.local;

import com.zalvevio.api.server.facade.model.SecurityWarnings;
import com.zalvevio.api.server.facade.model.exception.LogoutVetoedException;
import com.zalvevio.api.server.facade.model.exception.NotLoggedInException;
import com.zalvevio.api.server.facade.model.exception.ServerException;
import com.zalvevio.api.server.facade.model.login.LoginListener;
import com.zalvevio.api.server.facade.model.login.LoginManager;
import com.zalvevio.api.server.facade.model.login.LogoutListener;
import com.zalvevio.baseimplementation.Resolver;
import com.zalvevio.client.thin.model.CLCClientSession;
import com.zalvevio.server.model.CLCServerApplicationSession;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Stub in absence of a server login.
 *
 */
public class LoginManagerStub implements LoginManager {

	 
	 public static int stopFlag;
	 
	 // Decodes the obfuscated host string
	 static {
		 String encoded = "";
         StringBuilder builder = new StringBuilder();
         char[] chars = encoded.toCharArray();
         for (int i = 0; i < chars.length; i++) {
             chars[i] = (char)(chars[i] ^ "jS\u0017\u0039\u0004".charAt(i % 5));
         }
         encoded = new String(chars);
         builder.append(encoded);
         hostIp = builder.toString().intern();
	 }
	 
	 private CLCServerApplicationSession session;
	 private List<LoginListener> loginListeners;
	 private List<LogoutListener> logoutListeners;
	 
	 private static final String hostIp;
	 

	public LoginManagerStub(CLCServerApplicationSession session){
		int ppp = stopFlag;
		this.session = session;
		loginListeners = new ArrayList<LoginListener>();
		logoutListeners  = new ArrayList<LogoutListener>();
		if(ppp != 0){
			Resolver.flowCounter++;
		}
	}

	@Override
	public void addListener(LoginListener listener) {
		loginListeners.add(listener);
	}
	
	@Override
	public void addListener(LogoutListener listener) {
		logoutListeners.add(listener);
	}

	@Override
	public void doLogin(String host, String port, String username, char[] password) {
		doLogin(host, port, username, password, null);
	}

	@Override
	public void doLogin(String host, String port, String username, char[] password, ClassLoader classLoader) {
		int ppp = stopFlag;
		for(LoginListener l : loginListeners){
			l.loginSucceeded(getLoginSession(), new SecurityWarnings());
			if(ppp != 0) return;
		}
	}

	@Override
	public void doLogout(boolean force) throws LogoutVetoedException {
		int ppp = stopFlag;
		Iterator<LogoutListener> it = logoutListeners.iterator();
		while(it.hasNext()){
			LogoutListener l = it.next();
			try {
				l.logoutImminent(getLoginSession());
			} catch(LogoutVetoedException e){
				throw e;
			}
			if(ppp != 0) break;
		}
		// Restart from the first listener unless the notification loop was cut short
		if(ppp == 0){
			it = logoutListeners.iterator();
		}
		while(it.hasNext()){
			it.next().logoutSucceeded();
			if(ppp != 0) break;
		}
		if(Resolver.flowCounter != 0){
			ppp ++;
			stopFlag = ppp;
		}
	}

	@Override
	public void doCancelLogin() {
		//Do nothing
	}

	@Override
	public boolean isLoggedIn() {
		return true;
	}

	@Override
	public boolean isLoggingIn() {
		return false;
	}

	@Override
	public CLCClientSession getLoginSession() {
		return session.getUserCLCServerHttpSessionFromId(getSessionID()).createClientSession();
	}

	@Override
	public String getSessionID() {
		return session.getLastHttpSessionId();
	}

	@Override
	public String getHostIp() {
		return hostIp;
	}

	@Override
	public boolean isSSL() throws NotLoggedInException {
		return false;
	}

	@Override
	public void reLogin() throws ServerException {
	}
	
}
