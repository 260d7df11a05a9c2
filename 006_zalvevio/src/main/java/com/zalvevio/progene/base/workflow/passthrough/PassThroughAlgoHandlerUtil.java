/*
 * Works out the handler a pass-through element effectively offers or needs by walking the
 * workflow's connections. getOutputHandler walks backwards from a pass-through output to the
 * outputs that feed its pass-through inputs. getInputHandler walks forwards to the inputs fed by
 * its pass-through outputs. When a neighbour is itself a pass-through element, the walk recurses
 * through it, and one visited set is shared across the whole walk. combine merges what was found
 * into a ConnectedPassThroughWorkflowHandler, or an UnconnectedPassThroughWorkflowHandler when
 * nothing was found. The short overloads use the editor's singleton traverse context.
 */
package com.zalvevio.progene.base.workflow.passthrough;

import com.zalvevio.api.base.workflow.WorkflowHandler;
import com.zalvevio.api.clc.base.workflow.traverse.WorkflowTraverseContext;
import com.zalvevio.api.progene.base.workflow.control.PassThroughConnectionUtils;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflow;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflowConnection;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflowElement;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflowHandler;
import com.zalvevio.progene.base.workflow.traverse.EditableWorkflowTraverseContext;
import com.zalvevio.progene.base.workflow.util.WorkflowWorkbenchBaseTool;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class PassThroughAlgoHandlerUtil {

	public static EditableWorkflowHandler getOutputHandler(EditableWorkflowElement passThroughSourceElement,
			EditableWorkflowHandler outputReference, EditableWorkflow workflow) {
		// Fills in EditableWorkflowTraverseContext.INSTANCE. Callers needing other tandem or
		// selection rules pass their own context to the four-argument overload.
		WorkflowTraverseContext workflowTraverseContext = getWorkflowTraverseContext();
		return getOutputHandler(passThroughSourceElement, outputReference, workflow, workflowTraverseContext);
	}

	public static EditableWorkflowHandler getOutputHandler(EditableWorkflowElement passThroughSourceElement,
			EditableWorkflowHandler outputReference, EditableWorkflow workflow, WorkflowTraverseContext workflowTraverseContext) {
		// A fresh visited set for each top-level call. It is handed down the recursion, so every
		// element is expanded at most once per walk.
		Set<EditableWorkflowElement> visitedElements = new HashSet<EditableWorkflowElement>();
		return getOutputHandler(passThroughSourceElement, outputReference, workflow, workflowTraverseContext, visitedElements);
	}

	private static EditableWorkflowHandler getOutputHandler(EditableWorkflowElement passThroughSourceElement,
			EditableWorkflowHandler outputReference, EditableWorkflow workflow, WorkflowTraverseContext workflowTraverseContext,
			Set<EditableWorkflowElement> visitedElements) {
		// The element is marked before its neighbours are examined. A loop such as A feeding B and
		// B feeding A then ends when B's walk meets A again, instead of recursing forever.
		visitedElements.add(passThroughSourceElement);
		Collection<EditableWorkflowConnection> incomingConnections = getIncomingConnections(passThroughSourceElement, outputReference, workflow, workflowTraverseContext);
		Collection<EditableWorkflowHandler> outputHandlersForIncoming = new ArrayList<EditableWorkflowHandler>();
		for(EditableWorkflowConnection incomingConnection : incomingConnections) {
			EditableWorkflowElement precedingSource = incomingConnection.getSource();
			EditableWorkflowHandler precedingOutputReference = incomingConnection.getOutputReference();
			// A connection with no output handler has nothing to contribute, so it is skipped.
			if(precedingOutputReference == null)
				continue;
			if(visitedElements.contains(precedingSource))
				continue;
			EditableWorkflowHandler precedingOutputHandler;
			// Recursion happens only when the source is a pass-through element and the connection
			// leaves one of its pass-through output channels. Otherwise the connection's own
			// output handler is already the concrete answer.
			if(WorkflowWorkbenchBaseTool.isPassThroughElement(precedingSource) &&
					WorkflowWorkbenchBaseTool.isPassThroughOutputChannel(precedingSource, precedingOutputReference.getClassKey())) {
				precedingOutputHandler = getOutputHandler(precedingSource, precedingOutputReference, workflow, workflowTraverseContext, visitedElements);
			} else {
				precedingOutputHandler = precedingOutputReference;
			}
			// Unconnected results from recursion are dropped. Example: X feeds P1 and P1 feeds P2,
			// both pass-through. Resolving P2 recurses into P1, which finds X's ordinary output,
			// so P1 yields a connected handler built from X. P2 then combines that one handler. If
			// X were absent, P1 would be unconnected and P2 would end up unconnected too.
			if(precedingOutputHandler != null && !(precedingOutputHandler instanceof UnconnectedPassThroughWorkflowHandler)) {
				outputHandlersForIncoming.add(precedingOutputHandler);
			}
		}
		// Combines using the element's own handler, whose types decide between the restricted and
		// unrestricted merge.
		return combine(passThroughSourceElement, outputReference, outputHandlersForIncoming);
	}

	public static EditableWorkflowHandler getInputHandler(EditableWorkflowElement passThroughTargetElement,
			EditableWorkflowHandler inputReference, EditableWorkflow workflow) {
		WorkflowTraverseContext workflowTraverseContext = getWorkflowTraverseContext();
		return getInputHandler(passThroughTargetElement, inputReference, workflow, workflowTraverseContext);
	}

	public static EditableWorkflowHandler getInputHandler(EditableWorkflowElement passThroughTargetElement,
			EditableWorkflowHandler inputReference, EditableWorkflow workflow, WorkflowTraverseContext workflowTraverseContext) {
		Set<EditableWorkflowElement> visitedElements = new HashSet<EditableWorkflowElement>();
		return getInputHandler(passThroughTargetElement, inputReference, workflow, workflowTraverseContext, visitedElements);
	}

	private static EditableWorkflowHandler getInputHandler(EditableWorkflowElement passThroughTargetElement, EditableWorkflowHandler inputReference,
			EditableWorkflow workflow, WorkflowTraverseContext workflowTraverseContext, Set<EditableWorkflowElement> visitedElements) {
		// Marked on entry for the same reason as in the output walk: a loop back to this element
		// is skipped.
		visitedElements.add(passThroughTargetElement);
		Collection<EditableWorkflowConnection> outgoingConnections = getOutgoingConnections(passThroughTargetElement, inputReference, workflow, workflowTraverseContext);
		Collection<EditableWorkflowHandler> inputHandlersForOutgoing = new ArrayList<EditableWorkflowHandler>();
		for(EditableWorkflowConnection outgoingConnection : outgoingConnections) {
			EditableWorkflowElement subsequentTarget = outgoingConnection.getTarget();
			EditableWorkflowHandler subsequentInputReference = outgoingConnection.getInputReference();
			if(subsequentInputReference == null)
				continue;
			if(visitedElements.contains(subsequentTarget))
				continue;
			EditableWorkflowHandler subsequentInputHandler;
			// Here the pass-through test runs on the input handler through
			// PassThroughConnectionUtils, rather than on the element's class key as in the output
			// walk.
			if(WorkflowWorkbenchBaseTool.isPassThroughElement(subsequentTarget) &&
					PassThroughConnectionUtils.isPassThroughInputChannel(subsequentInputReference)) {
				subsequentInputHandler = getInputHandler(subsequentTarget, subsequentInputReference, workflow, workflowTraverseContext, visitedElements);
			} else {
				subsequentInputHandler = subsequentInputReference;
			}
			// Only null is filtered here. An unconnected handler returned by recursion is kept and
			// reaches combine like any other handler.
			if(subsequentInputHandler != null) {
				inputHandlersForOutgoing.add(subsequentInputHandler);
			}
		}
		return combine(passThroughTargetElement, inputReference, inputHandlersForOutgoing);
	}

	public static boolean isUnconnectedPassThroughHandler(EditableWorkflowHandler handler) {
		return (handler instanceof UnconnectedPassThroughWorkflowHandler);
	}

	private static Collection<EditableWorkflowConnection> getIncomingConnections(EditableWorkflowElement passThroughSourceElement,
			WorkflowHandler outputReference, EditableWorkflow workflow, WorkflowTraverseContext workflowTraverseContext) {
		Collection<EditableWorkflowConnection> allConnections = workflow.getWorkflowConnections();
		Collection<EditableWorkflowConnection> result = new ArrayList<EditableWorkflowConnection>();
		String uniqueId = passThroughSourceElement.getUniqueId();
		// Tandem pass-through elements pair channels by number: output channel n only takes
		// connections into input channel n.
		if(workflowTraverseContext.isTandemPassThrough(passThroughSourceElement)) {
			// Only connect channels that have the same number
			int indexOfSource = PassThroughConnectionUtils.getTandemOutputChannelIndex(outputReference);
			if(-1 == indexOfSource) {
				// -1 means the output has no tandem index, so no incoming connection can pair with
				// it.
				return Collections.emptySet(); // No channel index for this output, so no matching input channels
			}
			for(EditableWorkflowConnection connection : allConnections) {
				EditableWorkflowElement target = connection.getTarget();
				// Targets are matched by unique id, not by object identity.
				if(uniqueId.equals(target.getUniqueId())) {
					EditableWorkflowHandler inputReference = connection.getInputReference();
					int indexOfTarget = PassThroughConnectionUtils.getTandemInputChannelIndex(inputReference);
					// Example: for output index 2, only connections whose input handler has tandem
					// index 2 are kept. Inputs with index 1 or -1 never match, because
					// indexOfSource cannot be -1 at this point.
					if(indexOfTarget == indexOfSource) {
						result.add(connection);
					}
				}
			}
		} else {
			// Just connect any pass-through channels among the input
			for(EditableWorkflowConnection connection : allConnections) {
				EditableWorkflowElement target = connection.getTarget();
				if(uniqueId.equals(target.getUniqueId())) {
					EditableWorkflowHandler inputReference = connection.getInputReference();
					// In the non-tandem case, every incoming connection to a pass-through input
					// channel counts, whichever output handler was asked about.
					if(PassThroughConnectionUtils.isPassThroughInputChannel(inputReference))
						result.add(connection);
				}
			}
		}
		return result;
	}

	private static Collection<EditableWorkflowConnection> getOutgoingConnections(EditableWorkflowElement passThroughTargetElement,
			WorkflowHandler inputReference, EditableWorkflow workflow, WorkflowTraverseContext workflowTraverseContext) {
		Collection<EditableWorkflowConnection> allConnections = workflow.getWorkflowConnections();
		String uniqueId = passThroughTargetElement.getUniqueId();
		Collection<EditableWorkflowConnection> outgoingFromTarget = new ArrayList<EditableWorkflowConnection>();
		for(EditableWorkflowConnection connection : allConnections) {
			EditableWorkflowElement source = connection.getSource();
			if(uniqueId.equals(source.getUniqueId())) {
				EditableWorkflowHandler outputReference = connection.getOutputReference();
				// Outgoing connections are first limited to those leaving this element's
				// pass-through output channels.
				if(WorkflowWorkbenchBaseTool.isPassThroughOutputChannel(source, outputReference.getClassKey()))
					outgoingFromTarget.add(connection);
			}
		}

		// The final choice among them, based on inputReference and the traverse context, is left
		// to PassThroughConnectionUtils.
		Collection<EditableWorkflowConnection> result = PassThroughConnectionUtils.selectRelevantOutgoingConnections(outgoingFromTarget, passThroughTargetElement,
				inputReference, workflowTraverseContext);
		return result;
	}

	/**
	 * Combine the handlers. If there are connected handlers, a {@link ConnectedPassThroughWorkflowHandler} is created
	 * from them, otherwise an {@link UnconnectedPassThroughWorkflowHandler} is created.
	 */
	private static EditableWorkflowHandler combine(EditableWorkflowElement passThroughElement, EditableWorkflowHandler passThroughHandler,
			Collection<EditableWorkflowHandler> workflowHandlers) {
		// Nothing resolved: the result wraps the element's own handler as an unconnected
		// pass-through.
		if(workflowHandlers.isEmpty()) {
			return UnconnectedPassThroughWorkflowHandler.forUnconnectedPassThrough(passThroughHandler);
		} else {
			// At least one handler resolved, which meets the non-empty precondition of the
			// connected handler's constructor.
			return ConnectedPassThroughWorkflowHandler.forConnectedPassThrough(passThroughElement, passThroughHandler, workflowHandlers);
		}
	}

	private static WorkflowTraverseContext getWorkflowTraverseContext() {
		// The singleton is shared by every caller of the short overloads.
		return EditableWorkflowTraverseContext.INSTANCE;
	}
}
