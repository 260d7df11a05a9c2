/*
 * Assembles a ServerFacade for code running inside the server. It pairs a LoginManagerStub for the
 * given session with an API object that the subclass chooses through createApi. The stub is
 * created eagerly in the constructor. The facade is built on the first call to
 * getLocalServerFacade and reused afterwards.
 */
package com.zalvevio.server.services.local;

import com.zalvevio.api.server.facade.impl.ServerFacade;
import com.zalvevio.api.server.facade.model.CLCServerFacade;
import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.services.remote.LocalServletRequest;
import com.zalvevio.server.soap.CLCServerApi;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

public abstract class LocalServerFacadeAbstract
{
  private CLCServerApplicationSession userSession;
  private ServletContext servletContext;
  private CLCServerFacade facade;
  private LoginManagerStub loginManager;
  private HttpServletRequest request;

  public LocalServerFacadeAbstract(CLCServerApplicationSession session, ServletContext servletContext, HttpServletRequest request)
  {
    this.userSession = session;
    this.servletContext = servletContext;
    this.request = request;
    // The stub looks up the session's last HTTP session at this point, so its later
    // getLoginSession calls use the HTTP session found now.
    this.loginManager = new LoginManagerStub(session);
  }

  public LocalServerFacadeAbstract(CLCServerApplicationSession session, ServletContext servletContext)
  {
    this(session, servletContext, new LocalServletRequest());
  }

  public CLCServerFacade getLocalServerFacade()
  {
    if (facade == null) {
      CLCServerApi api = createApi(userSession, servletContext, request);
      facade = new ServerFacade(loginManager, api);
    }
    return facade;
  }

  /**
   * Called once per facade, with the session, context and request given to the constructor.
   */
  protected abstract CLCServerApi createApi(CLCServerApplicationSession session, ServletContext servletContext, HttpServletRequest request);

  protected LoginManagerStub getLoginManager()
  {
    return loginManager;
  }

  protected CLCServerApplicationSession getUserContext()
  {
    return userSession;
  }

  protected ServletContext getServletContext()
  {
    return servletContext;
  }
}
