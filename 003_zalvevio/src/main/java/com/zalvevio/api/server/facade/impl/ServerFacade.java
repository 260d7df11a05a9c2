/*
 * Hands AbstractServerFacade the login manager and server API given to the constructor, and
 * returns that same API object on each getServerApi call.
 */
package com.zalvevio.api.server.facade.impl;

import com.zalvevio.api.server.facade.model.login.LoginManager;
import com.zalvevio.server.soap.CLCServerApi;

public class ServerFacade extends AbstractServerFacade {
    private CLCServerApi serverApi;
	public ServerFacade(LoginManager loginManager, CLCServerApi clcServerApi) {
		super(loginManager);
		this.serverApi = clcServerApi;
	}

	@Override
	CLCServerApi getServerApi() {
		return serverApi;
	}
}
