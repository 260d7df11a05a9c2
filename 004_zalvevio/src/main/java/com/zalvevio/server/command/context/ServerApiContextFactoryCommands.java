/*
 * Context factory whose local facade is a plain LocalServerFacade built from the session and
 * servlet context alone, without process holder, execution environment or sharing preferences.
 */
package com.zalvevio.server.command.context;

import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.services.local.LocalServerFacade;

import javax.servlet.ServletContext;

public class ServerApiContextFactoryCommands extends ServerApiContextFactory
{

	public ServerApiContextFactoryCommands(CLCServerApplicationSession userContext,
			ServletContext servletContext)
	{
		super(userContext, servletContext);
	}

	@Override
	protected LocalServerFacade createFacade()
	{
		return new LocalServerFacade(userContext, servletContext);
	}

}
