package com.zalvevio.progene.base.workflow;

import com.zalvevio.api.base.workflow.WorkflowHandler;
import com.zalvevio.api.progene.base.workflow.control.PassThroughConnectionUtils;
import com.zalvevio.api.progene.base.workflow.traverse.WorkflowTraverseContext;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflow;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflowConnection;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflowElement;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflowHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Class capable of resolving the input and output handlers for pass through workflow elements.
 *
 */
public class PassThroughResolver {

	/**
	 * Resolve the output handler of a pass through element given an input handler of a target element
	 * 
	 * @param element the element of which to resolve output handler
	 * @param inputHandlerOfTarget the input handler in the target element for the given element
	 * @param workflow the workflow
	 * 
	 * @return the resolved output handler in the given element for the given target element input handler
	 */
	public static EditableWorkflowHandler resolveUpstreamHandler(EditableWorkflowElement element, WorkflowHandler inputHandlerOfTarget, EditableWorkflow workflow) {
		// A fresh visited set is created per public call. Nested calls share it and never remove
		// from it, so each element is expanded at most once, which also ends recursion on cyclic
		// pass-through chains.
		return resolveUpstream(element, inputHandlerOfTarget, workflow, new HashSet<>());
	}

	/**
	 * Follows incoming connections of a pass-through element back to the nearest non-pass-through
	 * outputs and merges them. When nothing is found it returns an unconnected handler, never
	 * null.
	 */
	private static EditableWorkflowHandler resolveUpstream(EditableWorkflowElement element, WorkflowHandler inputHandlerOfTarget, EditableWorkflow workflow, Set<EditableWorkflowElement> previous) {
		WorkflowTraverseContext context = traverseContext();
		previous.add(element);
		Collection<EditableWorkflowConnection> sourceConnections = incomingConnections(element, inputHandlerOfTarget, workflow, context);
		Collection<EditableWorkflowHandler> handlers = new ArrayList<>();
		for (EditableWorkflowConnection connection: sourceConnections) {
			EditableWorkflowElement source = connection.getSource();
			EditableWorkflowHandler sourceHandler = connection.getOutputReference();
			// A connection without an output reference, or from an element already expanded in
			// this walk, adds nothing.
			if (sourceHandler == null || previous.contains(source)) {
				continue;
			}
			EditableWorkflowHandler result = null;
			// Chained pass-throughs are walked through until a non-pass-through producer is
			// reached.
			if (PassThroughUtils.isPassThroughElement(source)) {
				result = resolveUpstream(source, sourceHandler, workflow, previous);
			}
			else {
				result = sourceHandler;
			}
			// A chain that ends without a producer resolves to the wildcard ClcObject handler,
			// which would widen the merged types, so it is dropped.
			if (result != null && !(result instanceof UnconnectedPassThroughHandler)) {
				handlers.add(result);
			}
		}
		return combineHandlers(handlers);
	}

	/**
	 * Resolve the downstream input handler of a pass through element given an output handler of that element
	 *
	 * @param element the element of which to resolve the downstream input handler
	 * @param outputHandlerOfTarget the output handler in the given element
	 * @param workflow the workflow
	 *
	 * @return the resolved input handler downstream of the given element for the given output handler
	 */
	public static EditableWorkflowHandler resolveDownstreamHandler(EditableWorkflowElement element, WorkflowHandler outputHandlerOfTarget, EditableWorkflow workflow) {
		return resolveDownstream(element, outputHandlerOfTarget, workflow, new HashSet<>());
	}

	/**
	 * Mirrors resolveUpstream, but follows outgoing connections to consuming inputs, with the same
	 * visited-set rules.
	 */
	private static EditableWorkflowHandler resolveDownstream(EditableWorkflowElement element, WorkflowHandler outputHandlerOfSource, EditableWorkflow workflow, Set<EditableWorkflowElement> previous) {
		WorkflowTraverseContext context = traverseContext();
		previous.add(element);
		Collection<EditableWorkflowConnection> targetConnections = outgoingConnections(element, outputHandlerOfSource, workflow, context);
		Collection<EditableWorkflowHandler> handlers = new ArrayList<>();
		for (EditableWorkflowConnection connection: targetConnections) {
			EditableWorkflowElement target = connection.getTarget();
			EditableWorkflowHandler targetHandler = connection.getInputReference();
			if (targetHandler == null || previous.contains(target)) {
				continue;
			}
			EditableWorkflowHandler result = null;
			if (PassThroughUtils.isPassThroughElement(target)) {
				result = resolveDownstream(target, targetHandler, workflow, previous);
			}
			else {
				result = targetHandler;
			}
			if (result != null) {
				handlers.add(result);
			}
		}
		return combineHandlers(handlers);
	}

	/**
	 * Determine if a given handler is an unconnected pass through handler.
	 *
	 * That is, it is a handler that does not have any connections.
	 *
	 * @param handler the handler to check
	 *
	 * @return {@code true} if the handler is an unconnected pass through, {@code false} otherwise
	 */
	public static boolean isPassThroughHandler(EditableWorkflowHandler handler) {
		return handler instanceof UnconnectedPassThroughHandler;
	}

	/**
	 * For a tandem pass-through, only connections into the matching channel count. The channel
	 * index is read from the handler and compared with each connection's input reference index.
	 * Otherwise every connection targeting the element is a parent.
	 */
	private static Collection<EditableWorkflowConnection> incomingConnections(EditableWorkflowElement element, WorkflowHandler inputHandler, EditableWorkflow workflow, WorkflowTraverseContext context) {
		Collection<EditableWorkflowConnection> connections = workflow.getWorkflowConnections();
		Collection<EditableWorkflowConnection> targetConnections = new ArrayList<>();
		String uniqueId = element.getUniqueId();
		if (context.isTandemPassThrough(element)) {
			// we are looking for a tandem parent connection
			int childIndex = PassThroughConnectionUtils.getTandemOutputChannelIndex(inputHandler);
			// -1 means the handler maps to no tandem channel. The empty result then becomes an
			// unconnected handler in the caller.
			if (-1 == childIndex) {
				return Collections.emptySet();
			}
			for (EditableWorkflowConnection connection : connections) {
				if (uniqueId.equals(connection.getTarget().getUniqueId())) {
					if (PassThroughConnectionUtils.getTandemInputChannelIndex(connection.getInputReference()) == childIndex) {
						targetConnections.add(connection);
					}
				}
			}
		}
		else {
			// we are looking for any parent
			for (EditableWorkflowConnection connection: connections) {
				if (uniqueId.equals(connection.getTarget().getUniqueId())) {
					targetConnections.add(connection);
				}
			}
		}
		return targetConnections;
	}

	private static Collection<EditableWorkflowConnection> outgoingConnections(EditableWorkflowElement element, WorkflowHandler outputHandler, EditableWorkflow workflow, WorkflowTraverseContext context) {
		Collection<EditableWorkflowConnection> connections = workflow.getWorkflowConnections();
		String uniqueId = element.getUniqueId();
		Collection<EditableWorkflowConnection> sourceConnections = new ArrayList<>();
		for (EditableWorkflowConnection connection: connections) {
			if (uniqueId.equals(connection.getSource().getUniqueId())) {
				sourceConnections.add(connection);
			}
		}
		// Narrowing down to the connections relevant to the given output handler is left to the
		// shared utility, using the editable context.
		return PassThroughConnectionUtils.selectRelevantOutgoingConnections(sourceConnections, element, outputHandler, context);
	}

	/**
	 * Even a single handler is wrapped in a merged handler, so callers always get a pass-through
	 * handler back.
	 */
	private static EditableWorkflowHandler combineHandlers(Collection<EditableWorkflowHandler> handlers) {
		if (handlers.isEmpty()) {
			return new UnconnectedPassThroughHandler();
		}
		else {
			return new MergedPassThroughHandler(handlers);
		}
	}

	private static WorkflowTraverseContext traverseContext() {
		return EditableTraverseContext.instance;
	}

}
