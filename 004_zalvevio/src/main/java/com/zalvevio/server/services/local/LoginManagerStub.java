/*
 * Answers the LoginManager interface for in-server callers without any real authentication. It
 * always reports being logged in, and login and logout only notify registered listeners. User
 * details come from the CLCServerApplicationSession given at construction. The client session is
 * taken from that session's last HTTP session when one exists. Listeners are held in plain lists,
 * so a listener registered twice is notified twice.
 */
package com.zalvevio.server.services.local;

import com.zalvevio.api.server.facade.model.SecurityWarnings;
import com.zalvevio.api.server.facade.model.login.LoginListener;
import com.zalvevio.api.server.facade.model.login.LoginManager;
import com.zalvevio.api.server.facade.model.login.LogoutListener;
import com.zalvevio.client.thin.model.CLCClientSession;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.users.UserMetainformation;
import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.model.CLCServerHttpSession;
import com.zalvevio.server.model.CLCServerSessionAttributes;

import java.util.ArrayList;
import java.util.List;

public class LoginManagerStub implements LoginManager, CLCServerSessionAttributes
{
  private CLCServerApplicationSession userSession;
  private List<LoginListener> loginListeners;
  private List<LogoutListener> logoutListeners;

  private CLCServerHttpSession httpSession;

  public LoginManagerStub(CLCServerApplicationSession userSession)
  {
    this.userSession = userSession;

    // Looked up once, here. When this yields null, getLoginSession builds a client session from
    // the user session instead.
    this.httpSession = userSession.getUserCLCServerHttpSessionFromId(userSession.getLastHttpSessionId());

    loginListeners = new ArrayList<LoginListener>();
    logoutListeners = new ArrayList<LogoutListener>();
  }

  public void addListener(LoginListener listener)
  {
    loginListeners.add(listener);
  }

  public void removeLoginListener(LoginListener listener)
  {
    loginListeners.remove(listener);
  }

  @Override
  public void addListener(LogoutListener listener)
  {
    logoutListeners.add(listener);
  }

  public void removeLogoutListener(LogoutListener listener)
  {
    logoutListeners.remove(listener);
  }

  public void doLogin(String hostName, String user, String password, char[] password1)
  {
    doLogin(hostName, user, password, password1, null);
  }

  public void doLogin(String hostName, String user, String password, char[] password1, ClassLoader classLoader)
  {
    // Host, user name and passwords are ignored. Every registered listener is told the login
    // succeeded, with a new SecurityWarnings and the current login session.
    for (LoginListener listener : this.loginListeners) {
      listener.loginSucceeded(getLoginSession(), new SecurityWarnings());
    }
  }

  @Override
  public void doLogout(boolean isError)
  {
    // Two passes: all listeners hear logoutImminent before any hears logoutSucceeded. isError is
    // ignored.
    for (LogoutListener listener : this.logoutListeners) {
      listener.logoutImminent(getLoginSession());
    }
    for (LogoutListener listener : this.logoutListeners) {
      listener.logoutSucceeded();
    }
  }

  public void doCancelLogin()
  {
  }

  public boolean isLoggedIn()
  {
    return true;
  }

  public boolean isLoggingIn()
  {
    return false;
  }

  @Override
  public CLCClientSession getLoginSession()
  {
    if (this.httpSession == null) {
      return buildClientSession();
    }
    // Each call invokes createClientSession again; nothing is cached here.
    return this.httpSession.createClientSession();
  }

  private CLCClientSession buildClientSession()
  {
    CLCClientSession session = new CLCClientSession();
    // Admin flag, user name and metainformation are the only fields filled in.
    session.setAdmin(this.userSession.isAdmin());
    session.setUsername(this.userSession.getUsername());
    session.setUserMetainformation(this.userSession.getUserMetainformation());
    return session;
  }

  public String getSessionID()
  {
    return this.userSession.getLastHttpSessionId();
  }

  public String getHostIp()
  {
    // The loopback address is reported whatever the session's real client is.
    return "127.0.0.1";
  }

  public boolean isSSL()
  {
    return false;
  }

  public void reLogin()
  {
  }

  @Override
  public String getUserId()
  {
    return this.userSession.getUsername();
  }

  @Override
  public boolean isAdmin()
  {
    return this.userSession.isAdmin();
  }

  @Override
  public UserMetainformation getUserMetainformation()
  {
    return this.userSession.getUserMetainformation();
  }
}
