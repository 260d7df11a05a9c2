/*
 * Runs CLCScienceServer operations in-process for one known session. The hooks that would normally
 * resolve the caller's session, request, context and attachments are overridden to return the
 * constructor's session and ServletContext, a new LocalServletRequest and an empty attachment
 * list. LocalServerFacade pairs it with LoginManagerStub to back a ServerFacade.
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

public class CLCServerInContext extends CLCScienceServer {
	private CLCServerApplicationSession session;
	private ServletContext servletContext;
	
	public CLCServerInContext(CLCServerApplicationSession session, ServletContext sc){
		this.session = session;
		this.servletContext = sc;
	}

	@Override
	protected CLCServerApplicationSession getSession(String u)
			throws NotAuthorizedException {
		// The user argument is ignored, and every call returns the constructor's session, so this
		// never throws NotAuthorizedException.
		return session;
	}

	@Override
	protected List<DataHandler> getInboundAttachmentsForCleanup() {
		// A new empty list on each call means there are never any inbound attachments to clean up.
		return new ArrayList<DataHandler>();
	}

	@Override
	protected HttpServletRequest getRC() {
		// There is no real HTTP request, so each call returns a new LocalServletRequest.
		return new LocalServletRequest();
	}

	@Override
	protected ServletContext getSC() {
		return servletContext;
	}
}
