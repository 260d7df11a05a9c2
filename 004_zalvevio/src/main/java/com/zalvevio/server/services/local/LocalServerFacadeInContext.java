/*
 * Picks the uncloned API variant for the lazily built facade. Use it where callers may work on the
 * server's objects directly, and LocalServerFacade where they need clones.
 */
package com.zalvevio.server.services.local;

import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.soap.CLCServerApi;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

// An extension of LocalServerFacadeAbstract that creates CLCServerInContext instances,
// which return their results without cloning them.
public class LocalServerFacadeInContext extends LocalServerFacadeAbstract
{
  public LocalServerFacadeInContext(CLCServerApplicationSession session, ServletContext servletContext, HttpServletRequest request)
  {
    super(session, servletContext, request);
  }

  public LocalServerFacadeInContext(CLCServerApplicationSession session, ServletContext servletContext)
  {
    super(session, servletContext);
  }

  @Override
  protected CLCServerApi createApi(CLCServerApplicationSession session, ServletContext servletContext, HttpServletRequest request)
  {
    // The request passed in is the caller's, or a new LocalServletRequest when the two-argument
    // constructor was used.
    return new CLCServerInContext(session, servletContext, request);
  }
}
