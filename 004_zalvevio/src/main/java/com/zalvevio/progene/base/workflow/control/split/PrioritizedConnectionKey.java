/*
 * Builds a hash key from a connection's target key, and adds its source key when the connection's
 * priority is anything other than Integer.MAX_VALUE. Equality and hashing both branch on that
 * prioritized flag. As a result, default-priority connections into the same target collapse to one
 * key, while prioritized ones are kept apart by their source. The getters and toString use only
 * the target key.
 */
package com.zalvevio.progene.base.workflow.control.split;

import com.zalvevio.api.base.workflow.WorkflowConnection;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.base.workflow.WorkflowHandler;

import java.util.Objects;

/**
 * Key identifying a connection by its target.
 * Connections with a non-default priority are also distinguished by their source.
 *
 */
class PrioritizedConnectionKey 
{
	private final TargetKey endpointKey;
	private final SourceKey connectionKey;
	private final boolean prioritized;
	
	
	/** Creates a prioritized connection key */
	public PrioritizedConnectionKey (WorkflowConnection connection)
	{
		this.endpointKey = new TargetKey(connection);
		this.connectionKey = new SourceKey(connection);
		// Integer.MAX_VALUE counts as the default priority; any other value, such as 0 or 5, marks
		// the key prioritized.
		this.prioritized = connection.getPriority() != Integer.MAX_VALUE;
	}
	
	
	public WorkflowConnection getConnection ()
	{
		return endpointKey.getConnection();
	}
	
	
	public WorkflowElement getElement ()
	{
		return endpointKey.getTarget();
	}
	
	
	public WorkflowHandler getHandler ()
	{
		return endpointKey.getInputHandler();
	}


	@Override
	public int hashCode() 
	{
		final int hash;
		if (prioritized)
		{
			hash = Objects.hash(endpointKey, connectionKey);
		}
		else
		{
			hash = endpointKey.hashCode();
		}
		return hash;
	}


	@Override
	public boolean equals(Object obj) 
	{
		if (obj instanceof PrioritizedConnectionKey)
		{
			PrioritizedConnectionKey other = (PrioritizedConnectionKey)obj;
			// A prioritized key never equals a non-prioritized one, which matches the separate
			// hash formulas.
			if (prioritized != other.prioritized)
			{
				return false;
			}
			else
			{
				boolean result = endpointKey.equals(other.endpointKey);
				if (prioritized)
				{
					return result && connectionKey.equals(other.connectionKey);
				}
				else
				{
					return result;
				}
			}
		}
		else
		{
			return false;
		}
	}


	@Override
	public String toString() 
	{
		return endpointKey.toString();
	}
}
