/*
 * Defines the contract for server commands as plugins: a command describes itself through a
 * reference, hands out fresh instances, receives an application context through init, and turns
 * request parameters into a runnable process bound to a session.
 */
package com.zalvevio.server.api.command;

import com.zalvevio.api.base.framework.ClcPlugin;
import com.zalvevio.api.base.process.ClcProcess;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.client.thin.model.command.ServerCommandParameters;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.model.CLCServerProcessHolder;
import com.zalvevio.server.model.ServerServiceException;

import javax.servlet.ServletContext;

public interface ServerCommand extends ClcPlugin {
	
	
	ClcProcess createExecuteable(CLCServerProcessHolder holder,CLCServerApplicationSession session, ServletContext servletContext, ServerCommandParameters parameters) throws ServerServiceException;
	ServerCommandReference getReference();
	
	ServerCommand createInstance();
	
	void init(ApplicationContext applicationContext);
}
