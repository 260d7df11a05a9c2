/*
 * Runs the server API's calls inside the server process. They are bound to one application
 * session, servlet context and request, all fixed at construction rather than taken from an
 * incoming web-service call.
 */
package com.zalvevio.server.services.local;

import com.zalvevio.client.thin.model.exceptions.NotAuthorizedException;
import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.services.remote.LocalServletRequest;
import com.zalvevio.server.servlet.soap.CLCScienceServer;

import java.util.ArrayList;
import java.util.List;

import javax.activation.DataHandler;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

public class CLCServerInContext extends CLCScienceServer
{

  private CLCServerApplicationSession userContext;
  private ServletContext servletContext;
  private HttpServletRequest curReq;

  public CLCServerInContext(CLCServerApplicationSession userContext, ServletContext servletContext, HttpServletRequest request)
  {
    this.userContext = userContext;
    this.servletContext = servletContext;
    this.curReq = request;
  }

  public CLCServerInContext(CLCServerApplicationSession userContext, ServletContext servletContext)
  {
    // Without a caller's request, a new LocalServletRequest becomes the current request.
    this(userContext, servletContext, new LocalServletRequest());
  }

  @Override
  protected CLCServerApplicationSession getSession(String sessionId) throws NotAuthorizedException
  {
    // The session id is ignored: every call runs as the session given to the constructor.
    return userContext;
  }

  @Override
  protected List<DataHandler> getInboundAttachmentsForCleanup()
  {
    // A fresh empty list is returned each time, so no inbound attachments are cleaned up.
    return new ArrayList<DataHandler>();
  }

  @Override
  protected HttpServletRequest getRC()
  {
    return this.curReq;
  }

  @Override
  protected ServletContext getSC()
  {
    return this.servletContext;
  }
}
