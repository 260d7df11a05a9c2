package com.zalvevio.server.servlet.ajax;

import com.google.gwt.user.server.rpc.RemoteServiceServlet;

/**
 * The base of the web client's service servlets. Each service method hands its exceptions to
 * ClientExceptionHelper, which puts the stack trace into the exception as text, so the web
 * client receives it with the serialized exception.
 */
public abstract class XtraExceptionInfoToClient extends RemoteServiceServlet {

	private static final long serialVersionUID = 1L;
}
