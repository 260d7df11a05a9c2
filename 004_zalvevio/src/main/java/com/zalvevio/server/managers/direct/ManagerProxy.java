/*
 * Base for per-user manager facades, holding the application session that subclasses pass to
 * server services.
 */
package com.zalvevio.server.managers.direct;

import com.zalvevio.server.model.CLCServerApplicationSession;

public class ManagerProxy
{
    protected CLCServerApplicationSession userContext;

    public ManagerProxy(
    		CLCServerApplicationSession _userContext)
    {
    	this.userContext = _userContext;
    }
}
