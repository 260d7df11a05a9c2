/*
 * Wraps a TargetKey built from a connection and delegates hashing, equality and toString to it, so
 * two keys are equal exactly when their target keys are equal. The getters expose the connection,
 * its target element and its input handler from that TargetKey. ControlConnectionFactory uses
 * these keys to reuse one end-control target for each equal key.
 */
package com.zalvevio.progene.base.workflow.control.split;

import com.zalvevio.api.base.workflow.WorkflowConnection;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.base.workflow.WorkflowHandler;

/**
 * Key identifying a control-workflow connection by its target end.
 *
 */
class ConnectionTargetKey 
{
	private final TargetKey connectionKey;
	
	
	public ConnectionTargetKey (WorkflowConnection connection)
	{
		this.connectionKey = new TargetKey(connection);
	}
	
	
	public WorkflowConnection getConnection ()
	{
		return connectionKey.getConnection();
	}
	
	
	public WorkflowElement getElement ()
	{
		return connectionKey.getTarget();
	}
	
	
	public WorkflowHandler getHandler ()
	{
		return connectionKey.getInputHandler();
	}


	@Override
	public int hashCode() 
	{
		return connectionKey.hashCode();
	}


	@Override
	public boolean equals(Object obj) 
	{
		if (obj instanceof ConnectionTargetKey)
		{
			ConnectionTargetKey other = (ConnectionTargetKey)obj;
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
