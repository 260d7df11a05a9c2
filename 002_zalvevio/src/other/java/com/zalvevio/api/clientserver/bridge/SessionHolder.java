/*
 * Implements LoginManager around a CLCServerApi by keeping one login session and the credentials
 * needed to recreate it. The constructor stores the password in encrypted form and logs in
 * straight away. After that, currentSession logs in again whenever the session is null. doLogout
 * ends the session and clears the credentials, so reLogin can no longer log in. isLoggedIn,
 * getLoginSession, getSessionID and getHostIp all go through currentSession.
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

public class SessionHolder implements LoginManager
{
  private String username;
  private String password;
  private CLCServerApi cLCServerApi;
  private CLCClientSession session;

  public SessionHolder(final CLCServerApi cLCServerApi, final String username, final String password) throws ServiceException
  {
    this.cLCServerApi = cLCServerApi;
    this.username = username;
    // The password is always stored encrypted: it is kept as it is when EncryptionUtils recognises
    // it as encrypted and encrypted here otherwise. login is then sent this stored form.
    if(EncryptionUtils.isEncrypted(password))
    {
      this.password = password;
    }
    else
    {
      this.password = EncryptionUtils.encrypt(password);
    }
    // Logging in during construction means a ServiceException from the server makes the
    // constructor fail.
    reLogin();
  }

  @Override
	public void addListener(final LoginListener listener)
  {
  }

  @Override
	public void addListener(final LogoutListener listener)
  {
  }

  public void doLogin(final String userName, final String host, final String company, final char[] password)
  {
  }

  public void doLogin(final String userName, final String host, final String company, final char[] password, final ClassLoader platformSpecificClassLoader)
  {
  }

  @Override
	public void doLogout(final boolean reLogin) throws LogoutVetoedException
  {
    // Once username and password are cleared, reLogin throws NotLoggedInException instead of
    // logging in again.
    cLCServerApi.logout(session);
    session = null;
    username = null;
    password = null;
  }

  public void doCancelLogin()
  {
  }

  public boolean isLoggedIn()
  {
    // This check can set off a login attempt; a ServiceException during that attempt leaves the
    // session null, so the result is false.
    return currentSession() != null;

  }

  public boolean isLoggingIn()
  {
    return false;
  }

  @Override
	public CLCClientSession getLoginSession()
  {
    return currentSession();
  }

  private CLCClientSession currentSession()
  {
    // A null session, whether never set, cleared by doLogout or left by an earlier failure, sets
    // off a new login. A ServiceException is logged at debug level and null is returned.
    if (session == null) {
		try {
			reLogin();
		}
		catch (final ServiceException e) {
			session = null;
			ClcLogger.getLogger(ClcLogger.Auth, SessionHolder.class).debug("SessionHolder relogin failed", e);
		}
	}
    return session;
  }

  public String getSessionID()
  {
    // currentSession may return null, and in that case this line throws NullPointerException.
    return currentSession().getSessionId();
  }

  public String getHostIp()
  {
    return currentSession().getServerName();
  }

  public boolean isSSL() throws NotLoggedInException
  {
    return false;
  }

  public void reLogin() throws ServiceException
  {
    try {
      // Both credentials must be present, and after doLogout they are null.
      if(username != null && password != null)
      {
          session = cLCServerApi.login(username, password);
      } else {
          throw new NotLoggedInException();
      }
    } catch (final ServiceException e) {
      throw e;
    }
  }
}
