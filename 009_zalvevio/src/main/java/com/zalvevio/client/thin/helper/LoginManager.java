/*
 * Keeps the client's single login session. A lazily created instance shows the login dialog and
 * sends login, logout and heartbeat requests through the admin service. Asynchronous callbacks
 * then store the session, write or blank the session-id cookie, set a shared state string and
 * notify the registered login and logout listeners. The state sits in a static field: the
 * constructor, the callbacks and the doLogin variants write it, and isLoggedIn, getSessionID,
 * doLogout and heartBeat read it. The LoginTimer made in the constructor registers as a listener,
 * so a successful login starts its countdown and either logout outcome stops it.
 */
package com.zalvevio.client.thin.helper;

import com.zalvevio.client.thin.gui.login.LoginDialog;
import com.zalvevio.client.thin.model.CLCClientSession;
import com.zalvevio.client.thin.model.exceptions.NotAuthorizedException;
import com.google.gwt.user.client.Cookies;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Widget;

import java.util.ArrayList;
import java.util.Date;

public class LoginManager {
	/**
	 * Name of the cookie holding the session id; setSIDCookie writes it and getSIDCookie reads it.
	 */
	private static final String sidCookieName = decode("");
	
	private static LoginManager loginManager;
	private static final String CLIENT_STATE_LOGGED_OUT = decode("");
	private static final String CLIENT_STATE_LOGGED_OUT_SHOWING_LOGIN_DIALOG = decode("");
	private static final String CLIENT_STATE_LOGGED_IN = decode("");
	private static final String CLIENT_STATE_LOGGED_IN_SHOWING_LOGIN_DIALOG = decode("");
	/**
	 * Holds one of the four state constants above; it is static but set from instance code, so
	 * every caller of getManager sees the same value.
	 */
	private static String LOGIN_MANAGER_STATE;
	
	/**
	 * Login and logout listeners are kept in separate raw lists, created lazily by their getters
	 * and cast back when notified.
	 */
	private ArrayList listeners;
	private ArrayList logoutListeners;

	//Stored strings are XOR-obfuscated with a repeating five-value key
	private static String decode(String encoded){
		char[] chars = encoded.toCharArray();
		for(int i = 0; i < chars.length; i++){
			int key;
			switch(i % 5){
				case 0: key = 100; break;
				case 1: key = 73; break;
				case 2: key = 109; break;
				case 3: key = 12; break;
				default: key = 55; break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	/**
	 * loginCallBack and cookieLoginCallBack are built by their field initializers, which Java runs
	 * before this body; logoutCallBack and heartBeatCallBack have no initializer, so they keep the
	 * values set here.
	 */
	private LoginManager() {
		//Initialize basic need members
		loginDialog = new LoginDialog(this);
		logoutCallBack = createLogOutCallback();
		heartBeatCallBack = createHeartBeatCallback();
		LOGIN_MANAGER_STATE = CLIENT_STATE_LOGGED_OUT;
		loginManagerHelper = new LoginTimer(this);
		//Register as normal listeners
		addListener(loginManagerHelper.loginListener);
		addListener(loginManagerHelper.logoutListener);
	}
	
	private AsyncCallback createHeartBeatCallback(){
		return new AsyncCallback(){
			public void onFailure(Throwable caught) {
				//A failed heartbeat is treated as a logout.
				doLogout();
			}

			public void onSuccess(Object result) {
			}
		};
	}
	
	private LoginTimer loginManagerHelper;
	private AsyncCallback loginCallBack = createLoginCallback()
	,logoutCallBack
	,heartBeatCallBack
	,cookieLoginCallBack = createSIDLoginCallback();

	private CLCClientSession loginSession;
	
	/**
	 * Handles the heartbeat sent by doCookieLogin: a CLCClientSession result is adopted, its
	 * cookie is rewritten with a new two-hour expiry, and listeners are told of a login; a failure
	 * or any other result falls back to the login dialog.
	 */
	private AsyncCallback createSIDLoginCallback(){
		return new AsyncCallback(){
			public void onFailure(Throwable caught) {
				doLogin();
			}
			public void onSuccess(Object result) {
				if(result instanceof CLCClientSession) {
					loginSession = (CLCClientSession)result;
					setSIDCookie(loginSession.getSessionId());
					notifyLoginSuccess((CLCClientSession) result);
					LOGIN_MANAGER_STATE = CLIENT_STATE_LOGGED_IN;
				} else {
					doLogin();
				}
			}
		};

	}
	
	/**
	 * Both outcomes blank the cookie and reopen the login dialog, but only success clears
	 * loginSession and sets the logged-out state, so after a failed logout the session is still
	 * held.
	 */
	private AsyncCallback createLogOutCallback() {
		return new AsyncCallback(){
			public void onFailure(Throwable caught) {
				deleteSIDCookie();
				notifyLogoutFailure(caught);
				doLogin();
			}

			public void onSuccess(Object result) {
				LOGIN_MANAGER_STATE = CLIENT_STATE_LOGGED_OUT;
				loginSession = null;
				deleteSIDCookie();
				notifyLogoutSuccess();
				doLogin();
			}			
		};
	}
	
	/**
	 * On success the session and cookie are stored; if the dialog was opened over a live session,
	 * the dialog is closed directly and listeners are not told again, otherwise listeners receive
	 * loginSucceeded; failures are split into not-authorized and service failures.
	 */
	private AsyncCallback createLoginCallback() {
		return new AsyncCallback(){
			public void onFailure(Throwable caught) {
				if(caught instanceof NotAuthorizedException)
					notifyLoginNotAuthFailure((NotAuthorizedException) caught);
				else
					notifyLoginServiceFailure(caught);
			}

			public void onSuccess(Object result) {
				if(result instanceof CLCClientSession){
					loginSession = (CLCClientSession)result;
					setSIDCookie(loginSession.getSessionId());
					if(CLIENT_STATE_LOGGED_IN_SHOWING_LOGIN_DIALOG.equals(LOGIN_MANAGER_STATE))
						loginDialog.clearAndClose();
					else
						notifyLoginSuccess((CLCClientSession) result);
					LOGIN_MANAGER_STATE = CLIENT_STATE_LOGGED_IN;
				} else {
					//An unexpected result type is reported as a service failure.
					notifyLoginServiceFailure(null);
				}
			}
		};
	}

	/**
	 * Creates the instance on the first call and returns the same one on every later call.
	 */
	public static LoginManager getManager(){
		if(loginManager==null){
			loginManager = new LoginManager();
		}
		return loginManager;
	}
	
	public void addListener(ILoginListener listener){
		getListeners().add(listener);
	}
	public void addListener(ILogoutListener listener){
		getLogoutListeners().add(listener);
	}
	public boolean removeListener(ILoginListener listener){
		return getListeners().remove(listener);
	}
	public boolean removeListener(ILogoutListener listener){
		return getLogoutListeners().remove(listener);
	}
	/**
	 * True only in the logged-in state; the two dialog-showing states count as not logged in.
	 */
	public boolean isLoggedIn(){
		return CLIENT_STATE_LOGGED_IN.equals(LOGIN_MANAGER_STATE);
	}
	private ArrayList getLogoutListeners() {
		if(logoutListeners==null){
			logoutListeners = new ArrayList();
		}
		return logoutListeners;
	}

	private ArrayList getListeners() {
		if(listeners==null){
			listeners = new ArrayList();
		}
		return listeners;
	}

	private void notifyLoginSuccess(CLCClientSession sessionContainer){
		for(Object _listener : getListeners()){
			ILoginListener listener = (ILoginListener)_listener;
			listener.loginSucceeded(sessionContainer);
		}
	}
	
	private void notifyLoginServiceFailure(Throwable e){
		for(Object _listener : getListeners()){
			ILoginListener listener = (ILoginListener)_listener;
			listener.loginFailedServiceException(e);
		}
	}
	
	private void notifyLoginNotAuthFailure(NotAuthorizedException e){
		for(Object _listener : getListeners()){
			ILoginListener listener = (ILoginListener)_listener;
			listener.loginFailedNotAuthorized((NotAuthorizedException)e);
		}
	}
	
	private void notifyLogoutFailure(Throwable e){
		// Logout notifications loop over a copy, so a listener can add or remove logout listeners
		// during its call without disturbing the loop.
		for(Object _listener : new ArrayList(getLogoutListeners())){
			ILogoutListener listener = (ILogoutListener)_listener;
			listener.logoutFailed((Throwable) e);
		}
	}
	
	private void notifyLogoutSuccess(){
		for(Object _listener : new ArrayList(getLogoutListeners())){
			ILogoutListener listener = (ILogoutListener)_listener;
			listener.logoutSucceeded();
		}
	}
	
	/**
	 * Returns true only if every listener returned true, or if there are none; doLogout sends the
	 * logout request only in that case.
	 */
	private boolean notifyLogoutImminent(){
		boolean hasFailed = true;
		for(Object _listener : new ArrayList(getLogoutListeners())){
			ILogoutListener listener = (ILogoutListener)_listener;
			//Every listener is notified, even after one has refused
			boolean imminent = listener.logoutImminent(loginSession);
			hasFailed = hasFailed && imminent;
		}
		return hasFailed;
	}
	
	//Login components
	private LoginDialog loginDialog;
	
	/**
	 * Returns an empty string when there is no session; while logged in, each read also restarts
	 * the LoginTimer countdown.
	 */
	public String getSessionID(){
		if(loginSession==null){
			return "";
		} else if(CLIENT_STATE_LOGGED_IN.equals(LOGIN_MANAGER_STATE)){
			loginManagerHelper.resetTimer();
		}
		return loginSession.getSessionId();
	}
	
	/**
	 * Method to be called by RPC clients, to fetch the currently used
	 * session. If the login has not been done, this will return null.
	 */
	public CLCClientSession getLoginSession(){
		return loginSession;
	}

	
	/**
	 * Records whether the dialog opens over a live session so that loginCallBack can tell a
	 * re-login from a first login.
	 */
	public void doLogin(){
		if(CLIENT_STATE_LOGGED_IN.equals(LOGIN_MANAGER_STATE))
			LOGIN_MANAGER_STATE = CLIENT_STATE_LOGGED_IN_SHOWING_LOGIN_DIALOG;
		else
			LOGIN_MANAGER_STATE = CLIENT_STATE_LOGGED_OUT_SHOWING_LOGIN_DIALOG;
		loginDialog.showLoginDialog();
	}
	
	/**
	 * Checks the stored session id by sending it as a heartbeat, with the reply going to
	 * cookieLoginCallBack.
	 */
	public void doCookieLogin(){
		String tempSid = getSIDCookie();
		ServiceLocator.getAdminService().heartBeat(tempSid, cookieLoginCallBack);
	}
	
	public void doLogin(Widget parent){
		if(CLIENT_STATE_LOGGED_IN.equals(LOGIN_MANAGER_STATE))
			LOGIN_MANAGER_STATE = CLIENT_STATE_LOGGED_IN_SHOWING_LOGIN_DIALOG;
		else
			LOGIN_MANAGER_STATE = CLIENT_STATE_LOGGED_OUT_SHOWING_LOGIN_DIALOG;
		loginDialog.showLoginDialog(parent);
	}
	
	/**
	 * Only sends the credentials; the state and the dialog are handled later in loginCallBack.
	 */
	public void doLogin(String login, String password){
		ServiceLocator.getAdminService().login(login, password, loginCallBack);
	}

	/**
	 * Does nothing while logged out with the dialog already open; otherwise it asks the logout
	 * listeners and sends the request only when all agree, with the result going to
	 * logoutCallBack.
	 */
	public void doLogout(){
		if(!CLIENT_STATE_LOGGED_OUT_SHOWING_LOGIN_DIALOG.equals(LOGIN_MANAGER_STATE)){
			if(notifyLogoutImminent())
				ServiceLocator.getAdminService().logout(loginSession, logoutCallBack);
		}
	}
	
	/**
	 * Sends a heartbeat only when logged in; getSessionID also restarts the countdown, and a
	 * failed heartbeat leads to doLogout.
	 */
	public void heartBeat(){
		if(isLoggedIn()){
			ServiceLocator.getAdminService().heartBeat(getSessionID(), heartBeatCallBack);
		}
	}
	
	private void setSIDCookie(String SID){
		// 3600 * 1000 * 2 = 7,200,000 ms, so the cookie expires two hours from now; the path is
		// null and the secure flag is false.
		int cookieExpires = 3600 * 1000 * 2;//2 Hours
		Date expires = new java.util.Date(
				System.currentTimeMillis()+cookieExpires
				);
		Cookies.setCookie(sidCookieName,SID,expires,null,"",false);
	}
	
	private String getSIDCookie(){
		return Cookies.getCookie(sidCookieName);
	}
	/**
	 * Overwrites the cookie with an empty value and a fresh two-hour expiry rather than removing
	 * it.
	 */
	private void deleteSIDCookie(){
		setSIDCookie("");
	}
	
	public void invalidateCookie(){
		deleteSIDCookie();
	}
}
