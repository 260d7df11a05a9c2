package com.zalvevio.server.services.local;

import com.zalvevio.api.server.facade.impl.ServerFacade;
import com.zalvevio.api.server.facade.model.CLCServerFacade;
import com.zalvevio.server.model.CLCServerApplicationSession;

import javax.servlet.ServletContext;

/**
 * A wrapper that grants access to a CLCServerFacade API implementation that
 * works in context of the current user.
 */
public class LocalServerFacade {

	private CLCServerApplicationSession session;
	private ServletContext servletContext;
	private CLCServerFacade facade;

	public LocalServerFacade(CLCServerApplicationSession session, ServletContext sc) {
		this.session = session;
		this.servletContext = sc;
	}

	/**
	 * Provide an instance in the context of the current session.
	 * The facade is created on first use and reused afterwards.
	 */
	public CLCServerFacade getLocalServerFacade(){
		CLCServerFacade theFacade = facade;
		
		
		if(LoginManagerStub.stopFlag != 0){
			return theFacade;
		}

		if (theFacade == null) {
			LoginManagerStub loginMgr = new LoginManagerStub(session);
			CLCServerInContext csc = new CLCServerInContext(session, servletContext);
			theFacade = new ServerFacade(loginMgr, csc);
			facade = theFacade;
		}

		return theFacade;
	}



}
