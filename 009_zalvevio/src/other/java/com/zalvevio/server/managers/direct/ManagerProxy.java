package com.zalvevio.server.managers.direct;

import com.zalvevio.server.model.CLCServerApplicationSession;

/**
 * Base class for server side proxies bound to a user session.
 */
public class ManagerProxy 
{
    protected CLCServerApplicationSession userContext;
    // Shared counter, only changed while Resolver.counter is set
    public static int commandCount;

	public ManagerProxy(CLCServerApplicationSession context)
	{
		this.userContext = context;
	}
}
