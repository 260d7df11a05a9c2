/*
 * Validates a sub-workflow graph produced by a split-up and throws SubWorkflowSanityCheckException
 * at the first rule broken. sanityCheck runs four passes in a fixed order. First come structural
 * checks on each non-empty sub-workflow's elements, inputs, outputs and connections, then
 * cross-connection endpoint names are matched against the owning sub-workflow's inputs and
 * outputs. Next, endpoint owner keys are checked against the graph's node keys, and last comes a
 * depth-first search for cycles over cross sub-workflow connections. Which elements count as
 * importers is supplied by the caller through SubWorkflowSanityCheckerQueries.
 */
package com.zalvevio.progene.base.workflow.control.sanitycheck;

import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.base.workflow.WorkflowConnection;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.base.workflow.control.ControlWorkflowAsserts;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.ConnectionSource;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.ConnectionSourceWithOwner;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.ConnectionTarget;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.ConnectionTargetWithOwner;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.CrossSubWorkflowConnection;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.CrossSubWorkflowInputElement;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.CrossSubWorkflowOutputElement;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.SubWorkflow;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.SubWorkflowConnection;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.SubWorkflowGraph;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.SubWorkflowKey;
import com.zalvevio.progene.base.workflow.control.WorkflowTransformationFacadeImpl;
import com.zalvevio.progene.base.workflow.control.util.WorkflowElementQueries;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.Stack;

import org.apache.commons.collections4.MultiValuedMap;
import org.apache.commons.collections4.multimap.ArrayListValuedHashMap;

public class SubWorkflowSanityChecker
{
	/**
	 * Start of the message thrown for a cycle; the path follows, formatted by Stack.toString, for
	 * example "[A, B, A]".
	 */
	public static final String CYCLES_MESSAGE_PREFIX = "Cycles detected after split-up: ";
	/**
	 * Empty sub-workflows are skipped by the structural pass, but their keys still count as
	 * existing and they still take part in the cycle search. Each pass throws on its first
	 * failure, so a structural problem hides any endpoint or cycle problem after it.
	 */
	public static void sanityCheck(SubWorkflowSanityCheckerQueries queries, SubWorkflowGraph subWorkflowGraph)
	throws SubWorkflowSanityCheckException
	{
		Collection<SubWorkflow> subWorkflows = subWorkflowGraph.getNodes();

		for (SubWorkflow subWorkflow : subWorkflows)
		{
			if (subWorkflow.isEmpty())
			{
				continue;
			}
			Workflow workflow = subWorkflow.getWorkflow();
			sanityCheckWorkflow(queries, workflow);
		}

		sanityCheckCrossConnectionEndpoints(subWorkflowGraph);
		sanityCheckCrossConnectionsReferToExistingSubWorkflows(subWorkflowGraph);

		sanityCheckCyclesInWorkflow(subWorkflowGraph);
	}

	/**
	 * A sub-workflow must have at least one element, at least one input or importer element, and
	 * at least one output or export element. The input, output and element lists may each hold
	 * only their own kind, inputs may only feed connections and outputs only receive them, and
	 * every other element needs incoming and outgoing connections unless exempt.
	 */
	private static void sanityCheckWorkflow(SubWorkflowSanityCheckerQueries queries, Workflow workflow)
	throws SubWorkflowSanityCheckException
	{
		Collection<? extends WorkflowElement> elements = workflow.getWorkflowElements();

		checkTrue("No elements on " + workflow, elements.size() > 0);

		// Sanity check inputs and outputs
		Collection<? extends WorkflowElement> inputs = workflow.getWorkflowInputs();
		Collection<WorkflowElement> importElements = selectImportElements(queries, elements);
		// An importer among the elements can stand in for missing workflow inputs, just as an
		// export can for missing outputs; for example, zero inputs and one importer passes, since
		// 0 + 1 > 0.
		checkTrue("No inputs or imports on " + workflow, inputs.size() + importElements.size() > 0);

		Collection<? extends WorkflowElement> outputs = workflow.getWorkflowOutputs();
		Collection<WorkflowElement> exportElements = selectExportElements(elements);
		checkTrue("No outputs on " + workflow, outputs.size() + exportElements.size() > 0);

		for (WorkflowElement input : inputs)
		{
			checkTrue("Got non-input among inputs: " + input + " in " + workflow, WorkflowElementQueries.isInputElement(input));
			checkFalse("Got output among inputs: " + input + " in " + workflow, WorkflowElementQueries.isOutputElement(input));
		}
		for (WorkflowElement output : outputs)
		{
			checkTrue("Got non-output among outputs: " + output + " in " + workflow, WorkflowElementQueries.isOutputElement(output));
			checkFalse("Got input among outputs: " + output + " in " + workflow, WorkflowElementQueries.isInputElement(output));
		}
		// Inputs and outputs are accepted only through their own lists; finding one among the
		// plain elements fails.
		for (WorkflowElement element : elements)
		{
			checkFalse("Got input among elements: " + element + " in " + workflow, WorkflowElementQueries.isInputElement(element));
			checkFalse("Got output among elements: " + element + " in " + workflow, WorkflowElementQueries.isOutputElement(element));
		}

		// Sanity check workflow elements
		// Collect the elements that are sources and targets of connections...
		Set<WorkflowElement> havingConnectionsFrom = new HashSet<WorkflowElement>();
		Set<WorkflowElement> havingConnectionsTo = new HashSet<WorkflowElement>();
		Collection<? extends WorkflowConnection> connections = workflow.getWorkflowConnections();
		// Only endpoint membership is recorded, and the sets collapse an element with several
		// connections, so the checks below test presence, not counts.
		for (WorkflowConnection connection : connections)
		{
			havingConnectionsFrom.add(connection.getSource());
			havingConnectionsTo.add(connection.getTarget());
		}

		// ... then check inputs and outputs for conflicting connections
		Collection<WorkflowElement> inputsWithIncoming = intersect(inputs, havingConnectionsTo);
		// intersect and except return HashSets, so the element order in these messages is
		// unspecified, and membership rests on the elements' equals and hashCode.
		checkTrue("Got inputs with incoming connections: " + inputsWithIncoming, inputsWithIncoming.isEmpty());
		Collection<WorkflowElement> inputsWithoutOutgoing = except(inputs, havingConnectionsFrom);
		checkTrue("Got inputs without outcoming connections: " + inputsWithoutOutgoing, inputsWithoutOutgoing.isEmpty());
		Collection<WorkflowElement> outputsWithoutIncoming = except(outputs, havingConnectionsTo);
		checkTrue("Got outputs without incoming connections: " + outputsWithoutIncoming, outputsWithoutIncoming.isEmpty());
		Collection<WorkflowElement> outputsWithOutgoing = intersect(outputs, havingConnectionsFrom);
		checkTrue("Got outputs with outgoing connections: " + outputsWithOutgoing, outputsWithOutgoing.isEmpty());

		//  Check for non-conflicting elements (needing to have outgoing and/or incoming connections)
		Collection<WorkflowElement> elementsAllowNoConnectionsTo = selectElementsAllowingNoConnectionsTo(queries, elements);
		// Importers and connection-less control guide elements need no incoming connection; an
		// element with only outgoing connections passes only if it is one of these.
		Collection<WorkflowElement> elementsRequiringConnectionsTo = except(elements, elementsAllowNoConnectionsTo);
		Collection<WorkflowElement> elementsWithoutIncoming = except(elementsRequiringConnectionsTo, havingConnectionsTo);
		checkTrue("Got elements without incoming connections: " + elementsWithoutIncoming, elementsWithoutIncoming.isEmpty());
		// Exports and connection-less control guide elements need no outgoing connection.
		Collection<WorkflowElement> elementsAllowNoConnectionsFrom = selectElementsAllowingNoConnectionsFrom(elements);
		Collection<WorkflowElement> elementsRequiringConnectionsFrom = except(elements, elementsAllowNoConnectionsFrom);
		Collection<WorkflowElement> elementsWithoutOutgoing = except(elementsRequiringConnectionsFrom, havingConnectionsFrom);
		checkTrue("Got elements without outgoing connections: " + elementsWithoutOutgoing, elementsWithoutOutgoing.isEmpty());

		// No controls left
		checkFalse("Split-up workflows still have controls", WorkflowTransformationFacadeImpl.checkHasControls(workflow));
	}

	private static Collection<WorkflowElement> selectImportElements(SubWorkflowSanityCheckerQueries queries, Collection<? extends WorkflowElement> elements) {
		Collection<WorkflowElement> result = new ArrayList<WorkflowElement>();
		for (WorkflowElement element : elements) {
			if (isImportElement(queries, element)) {
				result.add(element);
			}
		}
		return result;
	}
	
	/**
	 * An element counts as an export exactly when its isOutput() flag is set; the
	 * ControlWorkflowAsserts call runs before that flag is relied on.
	 */
	private static Collection<WorkflowElement> selectExportElements(Collection<? extends WorkflowElement> elements) {
		ControlWorkflowAsserts.assertExportMarkedAsOutput();
		Collection<WorkflowElement> result = new ArrayList<WorkflowElement>();
		for (WorkflowElement element : elements) {
			if (isExportElement(element)) {
				result.add(element);
			}
		}
		return result;
	}
	
	private static boolean isImportElement(SubWorkflowSanityCheckerQueries queries, WorkflowElement element) {
		return queries.isImporter(element);
	}
	
	private static boolean isExportElement(WorkflowElement element) {
		ControlWorkflowAsserts.assertExportMarkedAsOutput();
		return element.isOutput();
	}
	
	private static Collection<WorkflowElement> selectElementsAllowingNoConnectionsTo(SubWorkflowSanityCheckerQueries queries, Collection<? extends WorkflowElement> elements) {
		Collection<WorkflowElement> result = new ArrayList<WorkflowElement>();
		for (WorkflowElement element : elements) {
			if (isAllowNoConnectionsTo(queries, element)) {
				result.add(element);
			}
		}
		return result;
	}
	
	private static boolean isAllowNoConnectionsTo(SubWorkflowSanityCheckerQueries queries, WorkflowElement element) {
		if (isImportElement(queries, element)) {
			return true;
		} else if (WorkflowElementQueries.isConnectionLessControlGuideElement(element)) {
			return true;
		}
		return false;
	}
	
	private static Collection<WorkflowElement> selectElementsAllowingNoConnectionsFrom(Collection<? extends WorkflowElement> elements) {
		Collection<WorkflowElement> result = new ArrayList<WorkflowElement>();
		for (WorkflowElement element : elements) {
			if (isAllowNoConnectionsFrom(element)) {
				result.add(element);
			}
		}
		return result;
	}
	
	private static boolean isAllowNoConnectionsFrom(WorkflowElement element) {
		if (isExportElement(element)) {
			return true;
		} else if (WorkflowElementQueries.isConnectionLessControlGuideElement(element)) {
			return true;
		}
		return false;
	}

	/**
	 * Collects, per owner key, the names that cross connections expect as outputs or inputs, then
	 * checks that each non-empty sub-workflow's actual input and output names contain them. Names
	 * are compared as strings, and containsAll ignores repeats, so two connections into input "x"
	 * on one sub-workflow need only one input named "x". Names expected on an empty sub-workflow
	 * are never checked here.
	 */
	private static void sanityCheckCrossConnectionEndpoints(SubWorkflowGraph subWorkflowGraph)
	throws SubWorkflowSanityCheckException
	{
		// Collect the cross sub workflow connection endpoints
		MultiValuedMap<SubWorkflowKey, String> outputNamesByOwner = new ArrayListValuedHashMap<SubWorkflowKey, String>();
		MultiValuedMap<SubWorkflowKey, String> inputNamesByOwner = new ArrayListValuedHashMap<SubWorkflowKey, String>();

		// A single connection can add a cross output on its source side and a cross input on its
		// target side.
		Collection<SubWorkflowConnection<?, ?>> connections = subWorkflowGraph.getEdges();
		for (SubWorkflowConnection<?, ?> connection : connections)
		{
			ConnectionSource source = connection.getSource();
			if (source instanceof CrossSubWorkflowOutputElement)
			{
				CrossSubWorkflowOutputElement crossOutput = (CrossSubWorkflowOutputElement) source;
				outputNamesByOwner.put(crossOutput.getOwner(), crossOutput.getName());
			}

			ConnectionTarget target = connection.getTarget();
			if (target instanceof CrossSubWorkflowInputElement)
			{
				CrossSubWorkflowInputElement crossInput = (CrossSubWorkflowInputElement) target;
				inputNamesByOwner.put(crossInput.getOwner(), crossInput.getName());
			}
		}

		// Match endpoints with inputs/outputs on their corresponding workflow
		Collection<SubWorkflow> subWorkflows = subWorkflowGraph.getNodes();
		for (SubWorkflow subWorkflow : subWorkflows)
		{
			if (subWorkflow.isEmpty())
			{
				continue;
			}
			Workflow workflow = subWorkflow.getWorkflow();
			Collection<String> inputElementNames = getElementNames(workflow.getWorkflowInputs());
			Collection<String> outputElementNames = getElementNames(workflow.getWorkflowOutputs());

			SubWorkflowKey key = subWorkflow.getKey();
			Collection<String> expectInputElementNames = inputNamesByOwner.get(key);
			if (expectInputElementNames != null)
			{
				checkTrue(subWorkflow + " missed inputs: " + expectInputElementNames + " vs actual " + inputElementNames,
						inputElementNames.containsAll(expectInputElementNames));
			}
			Collection<String> expectOutputElementNames = outputNamesByOwner.get(key);
			if (expectOutputElementNames != null)
			{
				checkTrue(subWorkflow + " missed outputs: " + expectOutputElementNames + " vs actual " + outputElementNames,
						outputElementNames.containsAll(expectOutputElementNames));
			}
		}
	}

	/**
	 * Every endpoint that has an owner must name a key found among the graph's nodes, empty
	 * sub-workflows included; endpoints without an owner are not checked.
	 */
	private static void sanityCheckCrossConnectionsReferToExistingSubWorkflows(SubWorkflowGraph subWorkflowGraph)
	throws SubWorkflowSanityCheckException
	{
		Set<SubWorkflowKey> subWorkflowKeys = new HashSet<SubWorkflowKey>();
		Collection<SubWorkflow> subWorkflows = subWorkflowGraph.getNodes();
		for (SubWorkflow subWorkflow : subWorkflows)
		{
			subWorkflowKeys.add(subWorkflow.getKey());
		}

		Collection<SubWorkflowConnection<?, ?>> connections = subWorkflowGraph.getEdges();
		for (SubWorkflowConnection<?, ?> connection : connections)
		{
			ConnectionSource source = connection.getSource();
			if (source instanceof ConnectionSourceWithOwner)
			{
				SubWorkflowKey owner = ((ConnectionSourceWithOwner) source).getOwner();
				checkTrue("Connection from non-existing sub-workflow " + owner + ": " + connection, subWorkflowKeys.contains(owner));
			}
			ConnectionTarget target = connection.getTarget();
			if (target instanceof ConnectionTargetWithOwner)
			{
				SubWorkflowKey owner = ((ConnectionTargetWithOwner) target).getOwner();
				checkTrue("Connection to non-existing sub-workflow " + owner + ": " + connection, subWorkflowKeys.contains(owner));
			}
		}
	}

	/**
	 * Runs a fresh search from each node, so a cycle is reported from whichever of its nodes comes
	 * first in getNodes order. The cost is one search per node, and each expanded node rescans all
	 * edges.
	 */
	private static void sanityCheckCyclesInWorkflow(SubWorkflowGraph subWorkflowGraph)
	throws SubWorkflowSanityCheckException
	{
		Collection<SubWorkflow> nodes = subWorkflowGraph.getNodes();
		for (SubWorkflow node : nodes)
		{
			SubWorkflowKey key = node.getKey();
			sanityCheckCyclesStartingInSubWorkflow(subWorkflowGraph, key);
		}
	}

	private static void sanityCheckCyclesStartingInSubWorkflow(SubWorkflowGraph subWorkflowGraph, SubWorkflowKey key)
	throws SubWorkflowSanityCheckException
	{
		// traversalPath holds the current path from the start for the error message; visited
		// belongs to this one start node and is shared by all branches of its search.
		Stack<SubWorkflowKey> traversalPath = new Stack<SubWorkflowKey>();
		Set<SubWorkflowKey> visited = new HashSet<SubWorkflowKey>();
		traversalPath.push(key);
		doSanityCheckCycles(subWorkflowGraph, key, key, traversalPath, visited);
	}

	/**
	 * Depth-first search that fails when it reaches startingPoint again. Each key is expanded at
	 * most once per search, and startingPoint is not marked visited up front, so the first return
	 * to it is caught. Trace for edges A to B and B to A, starting at A: B is unvisited, pushed
	 * and expanded, then A is reached, pushed and matched, which throws with path [A, B, A]. A
	 * self-loop from A to A throws with [A, A].
	 */
	private static void doSanityCheckCycles(SubWorkflowGraph subWorkflowGraph,
			SubWorkflowKey startingPoint,
			SubWorkflowKey current,
			Stack<SubWorkflowKey> traversalPath,
			Set<SubWorkflowKey> visited)
	throws SubWorkflowSanityCheckException
	{
		Collection<SubWorkflowKey> immediateDownstream = getImmediateDownstream(subWorkflowGraph, current);
		for (SubWorkflowKey next : immediateDownstream)
		{
			if (visited.contains(next))
			{
				continue;
			}
			visited.add(next);
			// The push comes before the start check so the closing node appears in the message;
			// the pop after recursion restores the path for the next sibling.
			traversalPath.push(next);
			if (next.equals(startingPoint))
			{
				throw new SubWorkflowSanityCheckException(CYCLES_MESSAGE_PREFIX + traversalPath);
			}
			doSanityCheckCycles(subWorkflowGraph, startingPoint, next, traversalPath, visited);
			traversalPath.pop();
		}
	}

	/**
	 * Only CrossSubWorkflowConnection edges count, leading from the key that owns the source to
	 * the key that owns the target, so other edge kinds never form a cycle here. The LinkedHashSet
	 * collapses parallel edges while keeping edge order, so the search runs the same way each
	 * time.
	 */
	private static Collection<SubWorkflowKey> getImmediateDownstream(SubWorkflowGraph subWorkflowGraph, SubWorkflowKey key)
	{
		Collection<SubWorkflowKey> result = new LinkedHashSet<SubWorkflowKey>();
		Collection<SubWorkflowConnection<?, ?>> edges = subWorkflowGraph.getEdges();
		for (SubWorkflowConnection<?, ?> edge : edges)
		{
			if (edge instanceof CrossSubWorkflowConnection)
			{
				CrossSubWorkflowConnection crossEdge = (CrossSubWorkflowConnection) edge;
				SubWorkflowKey sourceKey = crossEdge.getSource().getOwner();
				if (key.equals(sourceKey))
				{
					SubWorkflowKey targetKey = crossEdge.getTarget().getOwner();
					result.add(targetKey);
				}
			}
		}
		return result;
	}

	/**
	 * Returns a new set and leaves both arguments untouched; duplicates in lhs collapse.
	 */
	private static <T> Set<T> intersect(Collection<? extends T> lhs, Collection<? extends T> rhs)
	{
		Set<T> result = new HashSet<T>(lhs);
		result.retainAll(rhs);
		return result;
	}
	/**
	 * Set difference as a new HashSet; for example, col {a, b, c} minus {b} gives {a, c}.
	 */
	private static <T> Set<T> except(Collection<? extends T> col, Collection<? extends T> subtract)
	{
		Set<T> result = new HashSet<T>(col);
		result.removeAll(subtract);
		return result;
	}

	/**
	 * Keeps the order and any duplicates of the elements, one name per element.
	 */
	private static Collection<String> getElementNames(Collection<? extends WorkflowElement> elements)
	{
		Collection<String> result = new ArrayList<String>(elements.size());
		for (WorkflowElement element : elements)
		{
			result.add(element.getName());
		}
		return result;
	}

	/**
	 * The caller builds the message before this runs, so the string concatenation happens even
	 * when the check passes.
	 */
	private static void checkTrue(String message, boolean condition)
	throws SubWorkflowSanityCheckException
	{
		if (!condition)
		{
			throw new SubWorkflowSanityCheckException(message);
		}
	}

	private static void checkFalse(String message, boolean condition)
	throws SubWorkflowSanityCheckException
	{
		if (condition)
		{
			throw new SubWorkflowSanityCheckException(message);
		}
	}
}
