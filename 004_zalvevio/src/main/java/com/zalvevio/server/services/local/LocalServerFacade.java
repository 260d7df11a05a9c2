/*
 * Builds a server facade whose API is a CLCServerApiLocal, so results returned through the facade
 * are clones rather than the server's own objects. The facade itself is created lazily by
 * LocalServerFacadeAbstract.
 */
package com.zalvevio.server.services.local;

import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.soap.CLCServerApi;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

public class LocalServerFacade extends LocalServerFacadeAbstract
{
  public LocalServerFacade(CLCServerApplicationSession session, ServletContext servletContext, HttpServletRequest request)
  {
    super(session, servletContext, request);
  }

  public LocalServerFacade(CLCServerApplicationSession session, ServletContext servletContext)
  {
    super(session, servletContext);
  }

  @Override
  protected CLCServerApi createApi(CLCServerApplicationSession session, ServletContext servletContext, HttpServletRequest request)
  {
    return new CLCServerApiLocal(session, servletContext, request);
  }
}
