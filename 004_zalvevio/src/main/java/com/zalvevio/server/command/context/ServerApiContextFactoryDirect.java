/*
 * Context factory that DirectCommandExecuter uses to inject contexts into direct commands. It
 * keeps the process holder, execution environment and sharing preferences of one command call and
 * hands them, with the session and servlet context, to a LocalServerFacadeMaster when a context
 * first asks for its local facade.
 */
package com.zalvevio.server.command.context;

import com.zalvevio.client.thin.model.command.SharingPreferences;
import com.zalvevio.client.thin.model.executionenvironment.ServerExecutionEnvironment;
import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.model.CLCServerProcessHolder;
import com.zalvevio.server.services.local.LocalServerFacade;
import com.zalvevio.server.services.local.LocalServerFacadeMaster;

import javax.servlet.ServletContext;

public class ServerApiContextFactoryDirect extends ServerApiContextFactory
{
	/**
	 * Held only to be passed to the facade built in createFacade.
	 */
	private CLCServerProcessHolder processHolder;
	private ServerExecutionEnvironment executionEnvironment;
	private SharingPreferences sharingPreferences;

	public ServerApiContextFactoryDirect(CLCServerApplicationSession userContext,
			ServletContext servletContext,
			CLCServerProcessHolder processHolder, ServerExecutionEnvironment executionEnvironment, SharingPreferences sharingPreferences)
	{
		super(userContext, servletContext);
		this.processHolder = processHolder;
		this.executionEnvironment = executionEnvironment;
		this.sharingPreferences = sharingPreferences;
	}

	@Override
	protected LocalServerFacade createFacade()
	{
		return new LocalServerFacadeMaster(userContext, servletContext, processHolder, executionEnvironment, sharingPreferences);
	}

}
