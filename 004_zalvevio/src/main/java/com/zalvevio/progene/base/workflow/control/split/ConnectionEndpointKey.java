/*
 * Wraps a SourceKey built from a connection and delegates hashing, equality and toString to it, so
 * two endpoint keys are equal exactly when their source keys are equal. The getters expose the
 * connection, its source element and its output handler, all taken from that same SourceKey.
 */
package com.zalvevio.progene.base.workflow.control.split;

import com.zalvevio.api.base.workflow.WorkflowConnection;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.base.workflow.WorkflowHandler;

/**
 * Key identifying a control-workflow connection by its source end.
 *
 */
class ConnectionEndpointKey 
{
	private final SourceKey connectionKey;
	
	
	public ConnectionEndpointKey (WorkflowConnection connection)
	{
		this.connectionKey = new SourceKey(connection);
	}
	
	
	public WorkflowConnection getConnection ()
	{
		return connectionKey.getConnection();
	}
	
	
	public WorkflowElement getElement ()
	{
		return connectionKey.getSource();
	}
	
	
	public WorkflowHandler getHandler ()
	{
		return connectionKey.getOutputHandler();
	}


	@Override
	public int hashCode() 
	{
		return connectionKey.hashCode();
	}


	@Override
	public boolean equals(Object obj) 
	{
		if (obj instanceof ConnectionEndpointKey)
		{
			ConnectionEndpointKey other = (ConnectionEndpointKey)obj;
			return connectionKey.equals(other.connectionKey);
		}
		else
		{
			return false;
		}
	}


	@Override
	public String toString() 
	{
		return connectionKey.toString();
	}
}
