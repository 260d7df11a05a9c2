/*
 * Splitter exception that carries the workflow elements a failure concerns, keeping both the bare
 * message and the element collection for callers. The constructors build the full message through
 * a helper before storing fields, and the static factories convert graph nodes or control nodes
 * into elements and funnel into the two-argument constructor.
 */
package com.zalvevio.progene.base.workflow.control.split;

import com.zalvevio.api.base.workflow.WorkflowElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

public class SubWorkflowSplitterElementRelatedException extends SubWorkflowSplitterException {
	
	private static final long serialVersionUID = 1L;

	private final Collection<WorkflowElement> relatedElements;
	private final String messageNotListingElements;

	public SubWorkflowSplitterElementRelatedException(String messageNotListingElements, Collection<WorkflowElement> relatedElements) {
		super(SubWorkflowExceptionCommons.constructMessage(messageNotListingElements, relatedElements));
		
		this.relatedElements = relatedElements;
		this.messageNotListingElements = messageNotListingElements;

		// The check runs after super, so an empty collection is rejected with
		// IllegalArgumentException instead of producing this exception; the static factories
		// inherit the rule, so calling byWorkflowNodes with no nodes also throws.
		if (relatedElements.isEmpty()) {
			throw new IllegalArgumentException("Elements must be given when using this constructor");
		}
	}

	public SubWorkflowSplitterElementRelatedException(String messageNotListingElements, Collection<WorkflowElement> relatedElements, Throwable cause) {
		this(messageNotListingElements, relatedElements);
		
		// The cause is attached via initCause because the delegated constructor has already called
		// super without one.
		initCause(cause);
	}

	public Collection<WorkflowElement> getRelatedElements() {
		return relatedElements;
	}
	
	public String getMessageNotListingElements() {
		return messageNotListingElements;
	}
	
	public static SubWorkflowSplitterElementRelatedException byWorkflowNodes(String messageNotListingElements, Collection<WorkflowGraph.WorkflowNode> workflowNodes) {
		Collection<WorkflowElement> elements = new ArrayList<>(workflowNodes.size());
		for (WorkflowGraph.WorkflowNode each : workflowNodes) {
			elements.add(each.getElement());
		}
		return new SubWorkflowSplitterElementRelatedException(messageNotListingElements, elements);
	}

	public static SubWorkflowSplitterElementRelatedException byWorkflowNodes(String messageNotListingElements, WorkflowGraph.WorkflowNode... workflowNodes) {
		return byWorkflowNodes(messageNotListingElements, Arrays.asList(workflowNodes));
	}

	/**
	 * Each control node is reduced to its workflow node, then mapped to its element by the
	 * collection overload.
	 */
	public static SubWorkflowSplitterElementRelatedException byControlNodes(String messageNotListingElements, CompositeWorkflowGraph.ControlNodeAndConnections... nodesAndConnections) {
		Collection<WorkflowGraph.WorkflowNode> workflowNodes = new ArrayList<>(nodesAndConnections.length);
		for (CompositeWorkflowGraph.ControlNodeAndConnections nodeAndConnection : nodesAndConnections) {
			workflowNodes.add(nodeAndConnection.getWorkflowNode());
		}
		return byWorkflowNodes(messageNotListingElements, workflowNodes);
	}
	
}
