/*
 * Builds a hash key from a connection's source key. When the connection's target is a
 * begin-control element, the key also carries the input class key at that target. Keys are equal
 * only if they have the same connected flag and equal source keys, and connected keys also need
 * equal class keys. hashCode follows the same split, so equal keys hash alike.
 */
package com.zalvevio.progene.base.workflow.control.split;

import com.zalvevio.api.base.workflow.WorkflowConnection;
import com.zalvevio.api.clc.base.workflow.AlgoParametersAccessor;
import com.zalvevio.progene.base.workflow.control.LogHandler;

import java.util.Objects;

/**
 * Key identifying a connection by its source.
 * If the connection goes to a begin-control element, 
 * the input class key at that element also distinguishes the key.
 *
 */
class ConnectedSourceKey 
{
	private final SourceKey connectionKey;
	private final String connectedClassKey;
	private final boolean connected;
	
	
	public ConnectedSourceKey (WorkflowConnection connection, AlgoParametersAccessor algoParametersAccessor)
	{
		// ensureLoaded has an empty body, so this call has no effect on the key.
		ControlConnections.ensureLoaded();
		this.connectionKey = new SourceKey(connection);
		this.connectedClassKey = ControlConnections.getInputClassKeyIfBeginControl(connection, algoParametersAccessor, LogHandler.logOnly);
		// getInputClassKeyIfBeginControl returns null for any target that is not a begin-control
		// element, so those connections end up unconnected.
		this.connected = connectedClassKey != null;
	}


	@Override
	public int hashCode() 
	{
		int hash;
		if (connected)
		{
			hash = Objects.hash(connectionKey, connectedClassKey);
		}
		else
		{
			hash = connectionKey.hashCode();
		}
		return hash;
	}


	@Override
	public boolean equals(Object obj) 
	{
		if (obj instanceof ConnectedSourceKey)
		{
			ConnectedSourceKey other = (ConnectedSourceKey)obj;
			// A connected key never equals an unconnected one, even when their source keys match,
			// which keeps equals consistent with the two hash formulas.
			if (connected != other.connected)
			{
				return false;
			}
			else
			{
				boolean result = connectionKey.equals(other.connectionKey);
				if (connected)
				{
					result = result && connectedClassKey.equals(other.connectedClassKey);
				}
				return result;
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
		StringBuilder sb = new StringBuilder();
		sb.append(connectionKey);
		if (connected)
		{
			sb.append(" (connected to ").append(connectedClassKey).append(")");
		}
		return sb.toString();
	}
}
