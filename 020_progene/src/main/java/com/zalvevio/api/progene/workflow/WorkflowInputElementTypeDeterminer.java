/*
 * Classifies an input element by where its outgoing connections lead. A first pass follows each
 * connection that leaves the element through forwarding targets; if any resolved connection ends
 * at a parameter handler, the result is CONNECTED_TO_PARAMETER at once. Otherwise each resolved
 * end is recorded as a key made of target id and input class key. A second pass collects the same
 * kind of keys from other elements' connections whose handlers are INPUT or null. If every own key
 * is also fed by others, the element counts as a shared algorithm input; if only some are, a plain
 * one; with no keys at all, NOT_CONNECTED.
 */
package com.zalvevio.api.progene.workflow;

import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.base.workflow.WorkflowConnection;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.base.workflow.WorkflowHandler;
import com.zalvevio.api.base.workflow.WorkflowHandler.ConnectedType;
import com.zalvevio.api.clc.base.workflow.traverse.WorkflowTraverseContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public class WorkflowInputElementTypeDeterminer 
{
	/**
	 * A convenience overload that reads every connection from the workflow and delegates.
	 */
	public static WorkflowInputElementType determineInputElementType(WorkflowElement inputElement, Workflow workflow, WorkflowTraverseContext traverseContext) 
	{
		Collection<? extends WorkflowConnection> workflowConnections = workflow.getWorkflowConnections();
		return determineInputElementType(inputElement, workflowConnections, traverseContext);
	}

	public static WorkflowInputElementType determineInputElementType(WorkflowElement inputElement, Collection<? extends WorkflowConnection> workflowConnections, WorkflowTraverseContext traverseContext) 
	{
		String thisUniqueId = inputElement.getUniqueId();

		Set<ConnectToKey> thisIsConnectedTo = new HashSet<ConnectToKey>();
		// The first pass only looks at connections whose source has this element's unique id.
		for (WorkflowConnection connection : workflowConnections) 
		{
			WorkflowElement source = connection.getSource();
			String sourceUniqueId = source.getUniqueId();
			if (thisUniqueId.equals(sourceUniqueId)) 
			{
				Collection<? extends WorkflowConnection> withForwardings = stepThroughForwarding(connection, workflowConnections, traverseContext);
				for (WorkflowConnection withForwarding : withForwardings) 
				{
					WorkflowHandler inputReference = withForwarding.getInputReference();
					if (inputReference != null) 
					{
						// This returns at once, so a parameter link takes priority over any
						// algorithm-input links already recorded.
						if (ConnectedType.PARAMETER == inputReference.getConnectedType()) 
						{
							return WorkflowInputElementType.CONNECTED_TO_PARAMETER;
						}
					}
					// Keys compare by target id and input class key, so two connections into the
					// same target slot count once.
					thisIsConnectedTo.add(new ConnectToKey(withForwarding));
				}
			}
		}
		
		
		
		// Targets that other elements feed through input-to-input connections
		Set<ConnectToKey> othersAreConnectedTo = new HashSet<ConnectToKey>();
		for (WorkflowConnection connection : workflowConnections) 
		{
			WorkflowElement source = connection.getSource();
			String sourceUniqueId = source.getUniqueId();
			// The second pass uses raw connections and does not step through forwarding, so a
			// match needs another element's connection to end directly at the same target slot.
			if (!thisUniqueId.equals(sourceUniqueId)) 
			{
				WorkflowHandler inputReference = connection.getInputReference();
				if (inputReference != null) 
				{
					// A null handler does not exclude a connection; only a non-null handler whose
					// type is not INPUT does, on either end.
					if (ConnectedType.INPUT != inputReference.getConnectedType()) 
					{
						continue;
					}
				}
				
				WorkflowHandler outputReference = connection.getOutputReference();
				if (outputReference != null) 
				{
					if (ConnectedType.INPUT != outputReference.getConnectedType()) 
					{
						continue;
					}
				}
				
				othersAreConnectedTo.add(new ConnectToKey(connection));
					
			}
		}

		if (thisIsConnectedTo.size() > 0) 
		{
			// Example: this element feeds A:x and B:y, and others feed only A:x, so containsAll is
			// false and the result is CONNECTED_TO_ALGO_INPUT. If others also fed B:y, the result
			// would be CONNECTED_TO_ALGO_INPUT_WITH_MULTIPLE_CONNECTIONS.
			if (othersAreConnectedTo.containsAll(thisIsConnectedTo)) 
			{
				return WorkflowInputElementType.CONNECTED_TO_ALGO_INPUT_WITH_MULTIPLE_CONNECTIONS;
			}
			else 
			{
				return WorkflowInputElementType.CONNECTED_TO_ALGO_INPUT;
			}
		}

		return WorkflowInputElementType.NOT_CONNECTED;
	}

	// Follows input connections through forwarding elements to the connections they lead to
	private static Collection<? extends WorkflowConnection> stepThroughForwarding(WorkflowConnection workflowConnection, Collection<? extends WorkflowConnection> connections, WorkflowTraverseContext traverseContext) 
	{
		// The walk stops at a non-forwarding target, or at a forwarding target reached through a
		// handler that is not INPUT, and returns the connection itself.
		WorkflowElement target = workflowConnection.getTarget();
		if (traverseContext.isForwarding(target)) 
		{
			Collection<WorkflowConnection> result = new ArrayList<WorkflowConnection>();
			WorkflowHandler inputReference = workflowConnection.getInputReference();
			if (ConnectedType.INPUT == inputReference.getConnectedType()) 
			{
				// Recurses into every outgoing connection of the forwarding element. If the
				// element has no outgoing connections, the result is empty, and this connection
				// adds no key at all.
				Collection<WorkflowConnection> allOutgoing = WorkflowInputRestrictorTool.findOutgoing(target, connections);
				for (WorkflowConnection outgoing : allOutgoing) 
				{
					Collection<? extends WorkflowConnection> forOutgoing = stepThroughForwarding(outgoing, connections, traverseContext);
					result.addAll(forOutgoing);
				}
				return result;
			}
			else
			{
				return Collections.singleton(workflowConnection);
			}
		}
		else 
		{
			return Collections.singleton(workflowConnection);
		}
	}

	/**
	 * Identifies a connection end by the target's unique id plus the input handler's class key. A
	 * null handler gives a null class key, which equals any other null.
	 */
	private static class ConnectToKey
	{
		private final WorkflowElement target;
		private final WorkflowHandler inputReference;

		public ConnectToKey(WorkflowConnection connection) 
		{
			this(connection.getTarget(), connection.getInputReference());
		}

		public ConnectToKey(WorkflowElement target, WorkflowHandler inputReference) 
		{
			this.target = target;
			this.inputReference = inputReference;
		}

		private String getInputReferenceClassKey() 
		{
			if (inputReference != null) 
			{
				return inputReference.getClassKey();
			}
			else 
			{
				return null;
			}
		}

		/**
		 * Both hashCode and equals use the same two parts, so HashSet lookups and containsAll
		 * agree with equality.
		 */
		public int hashCode() 
		{
			return Objects.hash(target.getUniqueId(), getInputReferenceClassKey());
		}

		public boolean equals(Object obj) 
		{
			if (obj instanceof ConnectToKey) 
			{
				ConnectToKey that = (ConnectToKey) obj;
				return 
						target.getUniqueId().equals(that.target.getUniqueId()) &&
						Objects.equals(getInputReferenceClassKey(), that.getInputReferenceClassKey());
			}
			else 
			{
				return false;
			}
		}
        
        public String toString()
        {
        	return target.getUniqueId() + "-" + getInputReferenceClassKey();
        }
	}
}
