/*
 * Finds each pairing of a distribute or collect ending element with an iterate element that begins
 * its control block. A graph creator decomposes the elements and connections into a nested graph
 * of control nodes. gatherDistributeDefinitions visits every control node at each nesting level
 * and picks the matching endings. For each ending it walks upstream along end-to-start edges to
 * nodes with no such predecessor, and their iterate beginnings yield the definitions. Results are
 * sorted by the execution number in each ending element's unique id.
 */
package com.zalvevio.progene.base.workflow.control.distribute;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.base.workflow.WorkflowConnection;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.base.workflow.AlgoParametersAccessor;
import com.zalvevio.api.clc.base.workflow.control.ControlWorkflowAsserts;
import com.zalvevio.api.clc.base.workflow.control.StaticAlgoParametersAccessor;
import com.zalvevio.api.clc.workflow.util.WorkflowElementUniqueIdUtils;
import com.zalvevio.progene.base.workflow.control.split.CompositeWorkflowGraph;
import com.zalvevio.progene.base.workflow.control.split.CompositeWorkflowGraph.BackcheckCompositeWorkflowControlNode;
import com.zalvevio.progene.base.workflow.control.split.CompositeWorkflowGraph.CompositeWorkflowControlNode;
import com.zalvevio.progene.base.workflow.control.split.CompositeWorkflowGraph.CompositeWorkflowEdge;
import com.zalvevio.progene.base.workflow.control.split.CompositeWorkflowGraph.CompositeWorkflowFromEndOfControlToStartOfControlEdge;
import com.zalvevio.progene.base.workflow.control.split.CompositeWorkflowGraph.CompositeWorkflowNode;
import com.zalvevio.progene.base.workflow.control.split.CompositeWorkflowGraph.ControlNodeAndConnections;
import com.zalvevio.progene.base.workflow.control.split.CompositeWorkflowGraphCreator;
import com.zalvevio.progene.base.workflow.control.split.CompositeWorkflowGraphException;
import com.zalvevio.progene.base.workflow.control.util.WarningReceiver;
import com.zalvevio.progene.base.workflow.control.util.WorkflowElementQueries;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Stack;

import org.slf4j.Logger;

public class CollectDefinitions {

	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, CollectDefinitions.class);
	/**
	 * Static parameter source handed to every graph creator built here.
	 */
	private static final AlgoParametersAccessor ALGO_PARAMETERS_ACCESSOR = StaticAlgoParametersAccessor.STATIC_PARAMETERS;

	/**
	 * Concatenates inputs, inner elements and outputs so the graph covers the whole workflow, then
	 * keeps only real distributes, not collects or distributes acting as simple collects.
	 */
	public static List<CollectDefinition> getDistributeDefinitions(Workflow workflow) {

		Collection<? extends WorkflowElement> inputs = workflow.getWorkflowInputs();
		Collection<? extends WorkflowElement> elements = workflow.getWorkflowElements();
		Collection<? extends WorkflowElement> outputs = workflow.getWorkflowOutputs();
		List<WorkflowElement> allElements = CreateList.asConcatenationOf(inputs, elements, outputs);

		Collection<? extends WorkflowConnection> connections = workflow.getWorkflowConnections();
		return getCollectDefinitions(allElements, connections, false);
	}

	/**
	 * Public variant that also reports collect elements and distributes used as simple collects.
	 */
	public static List<CollectDefinition> getCollectDefinitions(Collection<? extends WorkflowElement> workflowElements, Collection<? extends WorkflowConnection> workflowConnections) {
		return getCollectDefinitions(workflowElements, workflowConnections, true);
	}

	private static List<CollectDefinition> getCollectDefinitions(Collection<? extends WorkflowElement> workflowElements, Collection<? extends WorkflowConnection> workflowConnections, boolean includeSimpleCollect) {

		// When only distributes are wanted and none exists, no graph is built; with
		// includeSimpleCollect set the graph is always built, since plain collects may match.
		if (!hasDistributes(workflowElements) && !includeSimpleCollect) {
			return Collections.emptyList();
		}

		CompositeWorkflowGraphCreator graphCreator = new CompositeWorkflowGraphCreator(ALGO_PARAMETERS_ACCESSOR, WarningReceiver.LOGGING);

		CompositeWorkflowGraph graph;
		try {
			graph = graphCreator.create(workflowElements, workflowConnections);
		} catch (CompositeWorkflowGraphException e) {
			LOGGER.warn("Failed to decompose workflow", e);
			return Collections.emptyList();
		}

		return getCollectDefinitions(graph, includeSimpleCollect);
	}

	public static List<CollectDefinition> getCollectDefinitions(CompositeWorkflowGraph graph, boolean includeSimpleCollect) {
		List<CollectDefinition> result = new ArrayList<CollectDefinition>();
		gatherDistributeDefinitions(graph, result, includeSimpleCollect);
		// Sorting after gathering keeps the output order independent of recursion order; equal
		// execution numbers keep gather order because Collections.sort is stable.
		Collections.sort(result, CollectionDefinitionComparator.INSTANCE);
		return result;
	}

	/**
	 * Checks only the class key, so a distribute configured as a simple collect still counts and
	 * the graph is built; such elements are filtered out later.
	 */
	private static boolean hasDistributes(Collection<? extends WorkflowElement> workflowElements) {
		for (WorkflowElement element : workflowElements) {
			String classKey = element.getClassKey();
			if ("workflow_control_distribute".equals(classKey)) {
				return true;
			}
		}
		return false;
	}

	private static void gatherDistributeDefinitions(CompositeWorkflowGraph graph, Collection<CollectDefinition> result, boolean includeSimpleCollect) {

		Collection<CompositeWorkflowNode> nodes = graph.getNodes();
		for (CompositeWorkflowNode node : nodes) {
			if (!(node instanceof CompositeWorkflowControlNode)) {
				continue;
			}
			ControlWorkflowAsserts.assertDistributeByClosestIterate();
			CompositeWorkflowControlNode controlNode = (CompositeWorkflowControlNode) node;
			Collection<ControlNodeAndConnections> endings = controlNode.getEndings();
			for (ControlNodeAndConnections ending : endings) {
				WorkflowElement endControlElement = ending.getControlWorkflowElement();
				String classKey = endControlElement.getClassKey();
				// With includeSimpleCollect any distribute or collect ending qualifies, otherwise
				// only distributes not acting as simple collects; for example, a collect ending is
				// dropped by getDistributeDefinitions but kept by the public
				// getCollectDefinitions.
				if (includeSimpleCollect) {
					if (!"workflow_control_distribute".equals(classKey) && !"workflow_control_collect".equals(classKey)) {
						continue;
					}
				} else {
					if (!"workflow_control_distribute".equals(classKey) || WorkflowElementQueries.isDistributeAsSimpleCollect(endControlElement)) {
						continue;
					}
				}
				// Each ending gets a fresh stack, whose depth records whether the iterate was
				// reached through a serial hop.
				Stack<CompositeWorkflowControlNode> traverseSerialIterates = new Stack<CompositeWorkflowGraph.CompositeWorkflowControlNode>();
				gatherDistributeDefinitionsFor(graph, controlNode, endControlElement, traverseSerialIterates, result);
			}

			// Runs for every control node, even one without matching endings, so endings of blocks
			// nested inside it are found too.
			CompositeWorkflowGraph body = controlNode.getBody();
			gatherDistributeDefinitions(body, result, includeSimpleCollect);
		}
	}

	/**
	 * If other control nodes feed this one through end-to-start edges, each such predecessor is
	 * explored instead and this node adds nothing itself; only a node without such predecessors
	 * adds definitions. Example: blocks A, B, C chained end to start with the ending on C: C and B
	 * are pushed, A has no predecessor, so A's iterate beginnings are paired with C's ending as
	 * serial definitions.
	 */
	private static void gatherDistributeDefinitionsFor(CompositeWorkflowGraph graph, CompositeWorkflowControlNode controlNode, WorkflowElement endControlElement, Stack<CompositeWorkflowControlNode> traverseSerialIterates, Collection<CollectDefinition> result) {

		// Follow serial iterations upstream until control nodes without such predecessors are reached
		Collection<CompositeWorkflowControlNode> forUpstreamSerialIterations = getUpstreamSerialIterations(graph, controlNode);
		if (forUpstreamSerialIterations.size() > 0) {
			traverseSerialIterates.push(controlNode);
			for (CompositeWorkflowControlNode upstreamControlNode : forUpstreamSerialIterations) {
				gatherDistributeDefinitionsFor(graph, upstreamControlNode, endControlElement, traverseSerialIterates, result);
			}
			// Popping restores the stack for the caller's other branches.
			traverseSerialIterates.pop();
			return;
		}

		Collection<ControlNodeAndConnections> relevantBeginnings;
		// Backcheck nodes are asked for all their beginnings rather than the plain set, so each of
		// those can supply an iterate.
		if (controlNode instanceof BackcheckCompositeWorkflowControlNode) {
			relevantBeginnings = ((BackcheckCompositeWorkflowControlNode) controlNode).getAllBeginnings();
		} else {
			relevantBeginnings = controlNode.getBeginnings();
		}

		for (ControlNodeAndConnections beginning : relevantBeginnings) {
			WorkflowElement beginControlElement = beginning.getControlWorkflowElement();
			// Beginnings that are not iterate elements give no definition, so a node without any
			// iterate beginning yields nothing for this ending.
			if (!"workflow_control_iterate".equals(beginControlElement.getClassKey())) {
				continue;
			}
			UpstreamBeginIterate upstreamBeginIterate = new UpstreamBeginIterate(beginControlElement);
			final CollectDefinition collectDefinition;
			// A non-empty stack means at least one serial hop was taken, so the subtype marks the
			// pairing.
			if (traverseSerialIterates.size() > 0) {
				collectDefinition = new CollectDefinition.DownstreamSerialIterateCollectDefinition(endControlElement, upstreamBeginIterate);
			} else {
				collectDefinition = new CollectDefinition(endControlElement, upstreamBeginIterate);
			}
			result.add(collectDefinition);
		}
	}

	/**
	 * Scans every edge of this graph level only; each end-to-start edge targeting controlNode adds
	 * its source, so duplicate edges give duplicate entries.
	 */
	private static Collection<CompositeWorkflowControlNode> getUpstreamSerialIterations(CompositeWorkflowGraph graph, CompositeWorkflowControlNode controlNode) {
		Collection<CompositeWorkflowControlNode> result = new ArrayList<CompositeWorkflowControlNode>();
		Collection<CompositeWorkflowEdge> edges = graph.getEdges();
		for (CompositeWorkflowEdge edge : edges) {
			if (!(edge instanceof CompositeWorkflowFromEndOfControlToStartOfControlEdge)) {
				continue;
			}
			CompositeWorkflowFromEndOfControlToStartOfControlEdge castEdge = (CompositeWorkflowFromEndOfControlToStartOfControlEdge) edge;
			if (!controlNode.equals(castEdge.getTarget())) {
				continue;
			}
			result.add(castEdge.getSource());
		}
		return result;
	}

	/**
	 * Orders definitions ascending by the execution number read from the ending element's unique
	 * id.
	 */
	private static class CollectionDefinitionComparator implements Comparator<CollectDefinition> {

		public static final Comparator<CollectDefinition> INSTANCE = new CollectionDefinitionComparator();

		@Override
		public int compare(CollectDefinition o1, CollectDefinition o2) {
			int n1 = getExecutionNumber(o1);
			int n2 = getExecutionNumber(o2);
			return Integer.compare(n1, n2);
		}

		private int getExecutionNumber(CollectDefinition dd) {
			WorkflowElement collectElement = dd.getCollectElement();
			return WorkflowElementUniqueIdUtils.getExecutionNumber(collectElement.getUniqueId());
		}
	}
}
