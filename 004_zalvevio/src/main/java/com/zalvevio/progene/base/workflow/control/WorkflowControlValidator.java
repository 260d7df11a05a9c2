/*
 * Checks how a workflow's control elements (Iterate, Collect and Distribute) are wired, and
 * records failures in a WorkflowValidationObject. validate first removes failures left by earlier
 * runs of this validator. It then skips workflows that have no controls or already carry other
 * failures, and builds a sub-workflow graph whose exceptions become total or per-element failures.
 * If the build succeeds, validateGraph builds a WorkflowGraph and runs ten independent checks in a
 * fixed order. Each check gathers offending elements and reports them through addElementFailure,
 * which reuses an element's existing validation entry or creates one.
 */
package com.zalvevio.progene.base.workflow.control;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.base.workflow.WorkflowConnection;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.base.workflow.AlgoParametersAccessor;
import com.zalvevio.api.clc.base.workflow.control.ControlWorkflowAsserts;
import com.zalvevio.api.clc.base.workflow.control.IterateChannelMode;
import com.zalvevio.api.clc.base.workflow.control.StaticAlgoParametersAccessor;
import com.zalvevio.api.clc.base.workflow.control.TandemChannels;
import com.zalvevio.api.clc.base.workflow.control.parameter.IterateParameters;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.SubWorkflowGraph;
import com.zalvevio.api.clc.workflow.util.WorkflowBaseTool;
import com.zalvevio.api.clc.workflow.validation.WorkflowValidationObject;
import com.zalvevio.api.clc.workflow.validation.WorkflowValidationObject.WorkflowElementValidation;
import com.zalvevio.api.clc.workflow.validation.WorkflowValidationSource;
import com.zalvevio.progene.base.workflow.control.distribute.DistributeLinkFinder;
import com.zalvevio.progene.base.workflow.control.distribute.DistributeUpstream;
import com.zalvevio.progene.base.workflow.control.split.BeginControl;
import com.zalvevio.progene.base.workflow.control.split.ControlException;
import com.zalvevio.progene.base.workflow.control.split.CycleException;
import com.zalvevio.progene.base.workflow.control.split.ElementsException;
import com.zalvevio.progene.base.workflow.control.split.EndControlType;
import com.zalvevio.progene.base.workflow.control.split.SanityCheckException;
import com.zalvevio.progene.base.workflow.control.split.SourceKey;
import com.zalvevio.progene.base.workflow.control.split.SubWorkflowBuilder2;
import com.zalvevio.progene.base.workflow.control.split.WorkflowGraph;
import com.zalvevio.progene.base.workflow.control.split.WorkflowGraph.Edge;
import com.zalvevio.progene.base.workflow.control.split.WorkflowGraph.Node2;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;

/**
 * Holds only static members, and the one entry point is validate; no state lives between calls
 * except the constant source tag, parameter accessor and logger.
 */
public class WorkflowControlValidator {
	private static final Logger log = ClcLogger.getLogger(ClcLogger.Core, WorkflowControlValidator.class);
	/**
	 * Tags every failure this class adds, so that removeAllFrom at the start of validate can drop
	 * exactly these without touching failures from other sources.
	 */
	private static final WorkflowValidationSource validationSource = new ValidationSource();

	/**
	 * Shared accessor used both to build the WorkflowGraph and to resolve EndControlType from
	 * elements in checkCollectChaining.
	 */
	private static final AlgoParametersAccessor parameters = StaticAlgoParametersAccessor.STATIC_PARAMETERS;

	/**
	 * Has no members; only the identity of the single instance held in validationSource matters.
	 */
	private static class ValidationSource implements WorkflowValidationSource {
	}

	/**
	 * Runs the control checks only when every earlier gate passes, so a workflow gets structural
	 * control messages only when it has no other reported problems.
	 */
	public static void validate(Workflow workflow, WorkflowValidationObject validationObject) {
		// Removing first keeps repeated validation from piling up duplicate messages from this
		// source.
		validationObject.removeAllFrom(validationSource);

		if(!WorkflowTransformationFacadeImpl.checkHasControls(workflow)) {
			// only validate connection checks if the workflow also contains controls
			return;
		}

		// Own failures were just removed, so any remaining total failure comes from another source
		// and is enough to stop here.
		if(validationObject.getTotalValidation().size() > 0) {
			return;
		}
		// A single invalid element validation from any source also stops the control checks.
		for(WorkflowElementValidation validationElement : validationObject.getValidations()) {
			if(!validationElement.isValid()) {
				return;
			}
		}

		// createGraph may throw one of the exceptions handled below; if it throws, validateGraph
		// never runs.
		SubWorkflowBuilder2 builder = new SubWorkflowBuilder2();
		try {
			SubWorkflowGraph graph = builder.createGraph(workflow);
			validateGraph(workflow, graph, validationObject);
		} catch(CycleException e) {
			// ignore cycle exceptions
		} catch(SanityCheckException e) {
			// A sanity-check message is added only while nothing else has made the object invalid,
			// so it never stacks on other failures.
			if(validationObject.isValid()) {
				String message = e.getMessage();
				validationObject.addTotalValidation(validationSource, message);
			}
		} catch(ElementsException e) {
			// Uses getName rather than getMessage as the text, and only the first element of the
			// exception's collection gets the failure, so that collection must not be empty.
			String message = e.getName();
			WorkflowElement firstElement = e.getElements().iterator().next();
			addElementFailure(validationObject, firstElement, message);
		} catch(ControlException e) {
			String message = e.getMessage();
			validationObject.addTotalValidation(validationSource, message);
		} catch(RuntimeException e) {
			// Any other runtime failure is logged and reduced to one generic total message; only
			// in debug mode is the exception text appended for diagnosis.
			log.warn("Error in validation", e);
			String message;
			if(ApplicationContext.DEBUGMODE) {
				message = "Invalid workflow design: the control flow elements are connected in an unsupported structure (details: " + e.getMessage() + ")";
			} else {
				message = "Invalid workflow design: the control flow elements are connected in an unsupported structure";
			}
			validationObject.addTotalValidation(validationSource, message);

		}
	}

	/**
	 * Failures from one check do not stop the later checks, so a single workflow can receive
	 * messages from several of them.
	 */
	private static void validateGraph(Workflow workflow, SubWorkflowGraph flowGraph, WorkflowValidationObject validationObject) {
		WorkflowGraph graph = WorkflowGraph.fromWorkflow(workflow, parameters);
		checkIterateSources(workflow, graph, flowGraph, validationObject);
		checkTandemDownstream(workflow, graph, flowGraph, validationObject);
		checkDirectAndIndirectChannels(workflow, graph, flowGraph, validationObject);
		checkNestedIterate(workflow, graph, flowGraph, validationObject);
		checkSingleCollectInput(workflow, graph, flowGraph, validationObject);
		checkDuplicateDistributeChannels(workflow, graph, flowGraph, validationObject);
		checkCollectChaining(workflow, graph, flowGraph, validationObject);
		checkDistributeResumed(workflow, graph, flowGraph, validationObject);
		checkIterateChannelConnections(workflow, graph, flowGraph, validationObject);
		checkNoDirectOutput(workflow, graph, flowGraph, validationObject);
	}

	/**
	 * For each connection whose target resolves to a begin control, the source is accepted if it
	 * is an input action, another begin control or an end control. Any other input element gets
	 * the importer message, and every remaining element gets the tool-output message.
	 */
	private static void checkIterateSources(Workflow workflow, WorkflowGraph graph, SubWorkflowGraph flowGraph, WorkflowValidationObject validationObject) {
		Collection<? extends WorkflowConnection> connections = workflow.getWorkflowConnections();
		for(WorkflowConnection connection : connections) {
			WorkflowElement target = connection.getTarget();

			BeginControl beginControl = BeginControl.find(target);
			if(beginControl == null) {
				continue;
			}

			WorkflowElement source = connection.getSource();
			// Input elements are handled on their own because input actions are allowed while
			// other inputs are rejected with a different message.
			if(source.isInput()) {
				if(WorkflowBaseTool.isInputAction(source)) {
					continue;
				}

				String message = "Importers cannot be connected to Iterate";
				addElementFailure(validationObject, source, message);
				continue;
			}

			if(BeginControl.isBeginControl(source)) {
				continue;
			}
			if(EndControlType.isEndControl(source)) {
				continue;
			}

			String message = "An output of a tool cannot be connected to Iterate";
			addElementFailure(validationObject, source, message);
		}
	}

	/**
	 * For each begin control whose Iterate parameters select TANDEM mode, collects the channel
	 * indices of its incoming and outgoing connections. Every incoming index must also appear
	 * among the outgoing ones. Example: inputs on channels 0 and 1 with outputs only on channel 0
	 * give a failure; extra outgoing channels are allowed.
	 */
	private static void checkTandemDownstream(Workflow workflow, WorkflowGraph graph, SubWorkflowGraph flowGraph, WorkflowValidationObject validationObject) {
		Collection<? extends WorkflowElement> elements = workflow.getWorkflowElements();
		Collection<? extends WorkflowConnection> connections = workflow.getWorkflowConnections();

		for(WorkflowElement element : elements) {
			BeginControl beginControl = BeginControl.find(element);
			if(beginControl == null) {
				continue;
			}

			AlgoParameters parameters = WorkflowBaseTool.toAlgoParameters(element);
			IterateParameters iterate = new IterateParameters(parameters);
			IterateChannelMode channelMode = iterate.getChannelMode();
			boolean isTandem = IterateChannelMode.TANDEM == channelMode;
			if(!isTandem) {
				continue;
			}

			Set<Integer> outgoingChannels = new HashSet<Integer>();
			Set<Integer> incomingChannels = new HashSet<Integer>();
			// Scans all connections once per tandem element, so one connection can count as both
			// incoming and outgoing if it loops back to the same element.
			for(WorkflowConnection connection : connections) {
				if(element.equals(connection.getSource())) {
					Integer outputIndex = getOutputChannelIndex(connection);
					outgoingChannels.add(outputIndex);
				}
				if(element.equals(connection.getTarget())) {
					Integer inputIndex = getInputChannelIndex(connection);
					incomingChannels.add(inputIndex);
				}
			}
			boolean allChannelsConnected = outgoingChannels.containsAll(incomingChannels);
			if(!allChannelsConnected) {
				String message = "Iterate does not have downstream connections on all channels";
				addElementFailure(validationObject, element, message);
			}
		}
	}

	private static void checkDirectAndIndirectChannels(Workflow workflow, WorkflowGraph graph, SubWorkflowGraph flowGraph, WorkflowValidationObject validationObject) {
		Collection<Node2> nodes = graph.getNodes();

		Map<OutgoingChannelKey,Set<IncomingChannelKey>> allChannels = new HashMap<OutgoingChannelKey,Set<IncomingChannelKey>>();
		for(Node2 node : nodes) {
			if(node.isIterateBegin()) {
				Collection<Edge> edges = node.getIncomingEdges();
				for(Edge edge : edges) {
					Node2 source = edge.getSource();
					// Iterate-to-Iterate edges are skipped here because collectChannelElements
					// already follows them from the outermost Iterate.
					if(source.isIterateBegin()) {
						continue;
					}

					Collection<IncomingChannelKey> channelKeys = collectChannelElements(node, edge);
					if(channelKeys.size() > 0) {
						OutgoingChannelKey channelKey = new OutgoingChannelKey(edge);
						Set<IncomingChannelKey> correspondingElements = allChannels.get(channelKey);
						if(correspondingElements == null) {
							// A LinkedHashSet keeps the discovered inputs in insertion order and
							// merges duplicates reached through different Iterates.
							correspondingElements = new LinkedHashSet<IncomingChannelKey>();
							allChannels.put(channelKey, correspondingElements);
						}
						correspondingElements.addAll(channelKeys);
					}
				}
			}
		}
		// No source output reaches any non-Iterate target through an Iterate, so no direct and
		// indirect pair can exist.
		if(allChannels.isEmpty()) {
			return;
		}

		Set<WorkflowElement> broadList = new LinkedHashSet<WorkflowElement>();
		for(Entry<OutgoingChannelKey,Set<IncomingChannelKey>> entry : allChannels.entrySet()) {
			OutgoingChannelKey channelKey = entry.getKey();
			Set<IncomingChannelKey> correspondingElements = entry.getValue();

			Node2 node = channelKey.getNode();
			String classKey = channelKey.getChannel();

			Collection<Edge> edges = node.getOutgoingEdges();
			for(Edge edge : edges) {
				String edgeClassKey = edge.getOutputClassKey();
				// Only direct edges leaving the same output class key as the key under test can
				// form the conflicting pair.
				if(!valuesEqual(classKey, edgeClassKey)) {
					continue;
				}
				Node2 target = edge.getTarget();
				if(target.isIterateBegin()) {
					continue;
				}

				IncomingChannelKey incomingElement = new IncomingChannelKey(edge);
				if(correspondingElements.contains(incomingElement)) {
					broadList.add(channelKey.getNode().getElement());
					// One match is enough; the source element is already in broadList for this
					// channel.
					break;
				}
			}
		}

		if(broadList.size() > 0) {
			String message = "The same channel cannot be connected both directly and through a path containing Iterate";
			for(WorkflowElement element : broadList) {
				addElementFailure(validationObject, element, message);
			}
		}
	}

	/**
	 * Identifies a source node together with the output class key an edge leaves from.
	 */
	private static class OutgoingChannelKey extends ElementChannelKey {
		public OutgoingChannelKey(Edge edge) {
			super(edge.getSource(), edge.getOutputClassKey());
		}
	}

	/**
	 * Identifies a target node together with the input class key an edge enters; it is used for
	 * sets of target inputs and for Iterate channels.
	 */
	private static class IncomingChannelKey extends ElementChannelKey {
		public IncomingChannelKey(Edge edge) {
			super(edge.getTarget(), edge.getInputClassKey());
		}
	}

	/**
	 * Value key for hashed sets and maps: equals and hashCode both use only node and channel, and
	 * a null channel is tolerated by Objects.hash and valuesEqual. Subclass type is ignored in
	 * equality.
	 */
	private static class ElementChannelKey {
		private final Node2 node;
		private final String channel;
		public ElementChannelKey(Node2 node, String channel) {
			this.node = node;
			this.channel = channel;
		}

		public Node2 getNode() {
			return node;
		}
		public String getChannel() {
			return channel;
		}

		@Override
		public int hashCode() {
			return Objects.hash(node, channel);
		}

		@Override
		public boolean equals(Object obj) {
			if(obj instanceof ElementChannelKey) {
				ElementChannelKey other = (ElementChannelKey) obj;
				return node.equals(other.node) && valuesEqual(channel, other.channel);
			}
			return false;
		}

		@Override
		public String toString() {
			return node + ": " + channel;
		}
	}

	/**
	 * Null-safe equality, so two absent class keys compare equal.
	 */
	private static boolean valuesEqual(String value1, String value2) {
		return Objects.equals(value1, value2);
	}

	/**
	 * For each node, gathers the Iterate channels reachable through chains of Iterates fed by its
	 * own Iterate targets. It then checks whether the node also feeds one of those channels
	 * directly. The Iterate on the direct edge is flagged, not the node. Example: A feeds I1, I1
	 * feeds I2 on channel c, and A also feeds I2 on c, so I2 is flagged.
	 */
	private static void checkNestedIterate(Workflow workflow, WorkflowGraph graph, SubWorkflowGraph flowGraph, WorkflowValidationObject validationObject) {
		Collection<Node2> nodes = graph.getNodes();

		Set<WorkflowElement> guiltyElements = new HashSet<WorkflowElement>();
		for(Node2 node : nodes) {
			Collection<Edge> edges = node.getOutgoingEdges();

			Set<IncomingChannelKey> nestedDownstream = new HashSet<IncomingChannelKey>();
			for(Edge edge : edges) {
				Node2 target = edge.getTarget();
				if(target.isIterateBegin()) {
					collectNestedPaths(target, nestedDownstream);
				}
			}
			if(nestedDownstream.isEmpty()) {
				continue;
			}

			// All outgoing edges are tested, but only edges into Iterates can match, because
			// nestedDownstream holds only Iterate channel keys.
			for(Edge edge : edges) {
				IncomingChannelKey outgoing = new IncomingChannelKey(edge);
				if(nestedDownstream.contains(outgoing)) {
					guiltyElements.add(outgoing.getNode().getElement());
					break;
				}
			}
		}

		if(guiltyElements.size() > 0) {
			String message = "The same Iterate cannot be connected to both directly and through nesting";
			for(WorkflowElement element : guiltyElements) {
				addElementFailure(validationObject, element, message);
			}
		}
	}

	/**
	 * Depth-first walk that follows only Iterate-to-Iterate edges, adding the target channel of
	 * each edge it passes; non-Iterate targets end that branch.
	 */
	private static void collectNestedPaths(Node2 node, Set<IncomingChannelKey> nestedDownstream) {
		Collection<Edge> edges = node.getOutgoingEdges();
		for(Edge edge : edges) {
			Node2 target = edge.getTarget();
			if(target.isIterateBegin()) {
				nestedDownstream.add(new IncomingChannelKey(edge));
				collectNestedPaths(target, nestedDownstream);
			}
		}
	}

	/**
	 * Counts incoming connections per end-control target in connection order; an element seen a
	 * second time goes into multipleConnected. The LinkedHashSet means a third or later connection
	 * adds no duplicate failure.
	 */
	private static void checkSingleCollectInput(Workflow workflow, WorkflowGraph graph, SubWorkflowGraph flowGraph, WorkflowValidationObject validationObject) {
		Collection<? extends WorkflowConnection> connections = workflow.getWorkflowConnections();

		Set<WorkflowElement> connected = new HashSet<WorkflowElement>();
		Collection<WorkflowElement> multipleConnected = new LinkedHashSet<WorkflowElement>();

		for(WorkflowConnection connection : connections) {
			WorkflowElement target = connection.getTarget();
			if(!EndControlType.isEndControl(target)) {
				continue;
			}

			if(connected.contains(target)) {
				multipleConnected.add(target);
			}
			connected.add(target);
		}

		if(multipleConnected.size() > 0) {
			String message = "Only one input connection is allowed to Collect and Distribute";
			for(WorkflowElement element : multipleConnected) {
				addElementFailure(validationObject, element, message);
			}
		}
	}

	/**
	 * Among connections into end controls, a SourceKey seen before marks that connection's source
	 * element as feeding more than one end-control connection. Only the repeat is flagged, and the
	 * source element is reported rather than the end control.
	 */
	private static void checkDuplicateDistributeChannels(Workflow workflow, WorkflowGraph graph, SubWorkflowGraph flowGraph, WorkflowValidationObject validationObject) {
		Collection<? extends WorkflowConnection> connections = workflow.getWorkflowConnections();

		Set<SourceKey> connected = new HashSet<SourceKey>();
		Collection<WorkflowElement> duplicateConnected = new LinkedHashSet<WorkflowElement>();

		for(WorkflowConnection connection : connections) {
			WorkflowElement target = connection.getTarget();
			if(!EndControlType.isEndControl(target)) {
				continue;
			}

			SourceKey source = new SourceKey(connection);

			if(connected.contains(source)) {
				duplicateConnected.add(connection.getSource());
			}
			connected.add(source);
		}

		if(duplicateConnected.size() > 0) {
			String message = "The same channel cannot be connected to multiple Collect and Distribute";
			for(WorkflowElement element : duplicateConnected) {
				addElementFailure(validationObject, element, message);
			}
		}
	}

	/**
	 * Pass one records the SourceKey of every connection whose source and target both resolve to a
	 * distributing end-control type. Pass two flags the target of any other connection sharing one
	 * of those SourceKeys whose target is not distributing. Example: Collect C1 feeds Collect C2
	 * and also tool T from the same source key, so T is flagged.
	 */
	private static void checkCollectChaining(Workflow workflow, WorkflowGraph graph, SubWorkflowGraph flowGraph, WorkflowValidationObject validationObject) {
		Set<SourceKey> collectSources = new HashSet<SourceKey>();

		Collection<? extends WorkflowConnection> connections = workflow.getWorkflowConnections();

		for(WorkflowConnection connection : connections) {
			EndControlType sourceEndType = EndControlType.fromElement(connection.getSource(), parameters);
			if(sourceEndType == null || !sourceEndType.isDistributing()) {
				continue;
			}
			EndControlType targetEndType = EndControlType.fromElement(connection.getTarget(), parameters);
			if(targetEndType == null || !targetEndType.isDistributing()) {
				continue;
			}
			SourceKey connectionSource = new SourceKey(connection);
			collectSources.add(connectionSource);
		}
		// Without any distributing-to-distributing link there is nothing to compare against, so
		// the second scan is skipped.
		if(collectSources.isEmpty()) {
			return;
		}

		Collection<WorkflowElement> invalidConnection = new LinkedHashSet<WorkflowElement>();
		for(WorkflowConnection connection : connections) {
			SourceKey source = new SourceKey(connection);
			if(!collectSources.contains(source)) {
				continue;
			}

			WorkflowElement target = connection.getTarget();
			EndControlType targetEndType = EndControlType.fromElement(target, parameters);
			if(targetEndType != null && targetEndType.isDistributing()) {
				continue;
			}

			invalidConnection.add(target);
		}


		if(invalidConnection.size() > 0) {
			String message = "Collect and Distribute cannot simultaneously be connected to another Collect and Distribute and a third element.";
			for(WorkflowElement element : invalidConnection) {
				addElementFailure(validationObject, element, message);
			}
		}
	}

	private static void checkDistributeResumed(Workflow workflow, WorkflowGraph graph, SubWorkflowGraph flowGraph, WorkflowValidationObject validationObject) {
		ControlWorkflowAsserts.assertDistributeInDownstreamSerialNotAllowed();

		// Each link that DistributeLinkFinder returns as a NestedDistributeUpstream contributes
		// its element to the failure set; other link kinds are accepted.
		Collection<DistributeUpstream> distributeLinks = DistributeLinkFinder.findLinks(workflow);
		if(distributeLinks.isEmpty()) {
			return;
		}

		Set<WorkflowElement> multipleConnected = new HashSet<WorkflowElement>();
		for(DistributeUpstream distribute : distributeLinks) {
			if(distribute instanceof DistributeUpstream.NestedDistributeUpstream) {
				multipleConnected.add(distribute.getElement());
			}
		}

		if(multipleConnected.size() > 0) {
			String message = "Collect and Distribute must have a single output when it ends a resumed iteration.";
			for(WorkflowElement element : multipleConnected) {
				addElementFailure(validationObject, element, message);
			}
		}
	}

	/**
	 * Walks every graph edge into an Iterate and keys it by the Iterate node and its input class
	 * key. Set.add returning false reveals a second edge on the same channel, and that Iterate is
	 * flagged once however many extra edges it has.
	 */
	private static void checkIterateChannelConnections(Workflow workflow, WorkflowGraph graph, SubWorkflowGraph flowGraph, WorkflowValidationObject validationObject) {
		Collection<Edge> edges = graph.getAllConnections();

		Set<WorkflowElement> multipleNodes = new HashSet<WorkflowElement>();

		Set<IncomingChannelKey> existingChannels = new HashSet<IncomingChannelKey>();
		for(Edge edge : edges) {
			Node2 target = edge.getTarget();
			if(!target.isIterateBegin()) {
				continue;
			}

			IncomingChannelKey channelKey = new IncomingChannelKey(edge);

			boolean added = existingChannels.add(channelKey);
			if(!added) {
				multipleNodes.add(target.getElement());
			}
		}

		if(multipleNodes.size() > 0) {
			String message = "Only one connection is allowed to each channel of Iterate";
			for(WorkflowElement element : multipleNodes) {
				addElementFailure(validationObject, element, message);
			}
		}
	}

	/**
	 * Flags every end control reached by an edge whose source node reports hasInjectedBegin; edges
	 * from other sources or to non-end-control targets are ignored.
	 */
	private static void checkNoDirectOutput(Workflow workflow, WorkflowGraph graph, SubWorkflowGraph flowGraph, WorkflowValidationObject validationObject) {
		ControlWorkflowAsserts.assertCannotConnectToOutput();

		Collection<Edge> edges = graph.getAllConnections();

		Set<WorkflowElement> problemElements = new HashSet<WorkflowElement>();

		for(Edge edge : edges) {
			Node2 source = edge.getSource();
			if(!source.hasInjectedBegin()) {
				continue;
			}

			Node2 target = edge.getTarget();
			if(!target.isEndControl()) {
				continue;
			}

			problemElements.add(target.getElement());
		}

		if(problemElements.size() > 0) {
			String message = "Collect and Distribute cannot be connected directly to an output. Connect the output to the element upstream of Collect and Distribute instead.";
			for(WorkflowElement element : problemElements) {
				addElementFailure(validationObject, element, message);
			}
		}
	}

	/**
	 * Starts from the channel index that the incoming edge enters on node and follows each
	 * outgoing edge that leaves at the same index. Iterate targets are followed recursively; any
	 * other target adds its input key to the result. Example: an edge into input channel 1 follows
	 * only outputs mapped to index 1.
	 */
	private static Collection<IncomingChannelKey> collectChannelElements(Node2 node, Edge edge) {
		int inputIndex = getInputChannelIndex(edge.getConnection());

		Collection<Edge> edges = node.getOutgoingEdges();

		Collection<IncomingChannelKey> result = new LinkedHashSet<IncomingChannelKey>();

		for(Edge downstream : edges) {
			int outputChannelIndex = getOutputChannelIndex(downstream.getConnection());

			// This relies on TandemChannels giving matching indices for an Iterate's input and
			// output class keys of the same channel.
			if(outputChannelIndex != inputIndex) {
				continue;
			}

			Node2 target = downstream.getTarget();
			if(target.isIterateBegin()) {
				Collection<IncomingChannelKey> children = collectChannelElements(target, downstream);
				result.addAll(children);
			} else {
				result.add(new IncomingChannelKey(downstream));
			}
		}

		return result;
	}

	/**
	 * Maps the class key of the connection's output reference to a tandem channel index through
	 * TandemChannels.
	 */
	private static int getOutputChannelIndex(WorkflowConnection connection) {
		ControlWorkflowAsserts.assertConnectionOutputChannelIsForSource();
		String classKey = connection.getOutputReference().getClassKey();
		return TandemChannels.getOutputChannelIndexByClassKey(classKey);
	}

	/**
	 * Maps the class key of the connection's input reference to a tandem channel index, the
	 * counterpart of getOutputChannelIndex.
	 */
	private static int getInputChannelIndex(WorkflowConnection connection) {
		ControlWorkflowAsserts.assertConnectionInputChannelIsForTarget();
		String classKey = connection.getInputReference().getClassKey();
		return TandemChannels.getInputChannelIndexByClassKey(classKey);
	}

	/** Add a new failure or expand an existing failure element */
	private static void addElementFailure(WorkflowValidationObject validationObject, WorkflowElement element, String message) {
		// All messages for one element end up on a single validation entry, tagged with this
		// class's source so the next run can remove them.
		WorkflowElementValidation validation = findOrCreateValidation(validationObject, element);
		validation.addFailedValidation(validationSource, message);
	}

	/**
	 * Linear search by equals over the existing validations. If none matches, a new entry is
	 * created and registered at once, so a second failure for the same element within this run
	 * finds and extends it.
	 */
	private static WorkflowElementValidation findOrCreateValidation(WorkflowValidationObject validationObject, WorkflowElement element) {
		for(WorkflowElementValidation validation : validationObject.getValidations()) {
			WorkflowElement thisElement = validation.getElement();
			if(element.equals(thisElement)) {
				return validation;
			}
		}

		WorkflowElementValidation created = WorkflowElementValidation.createFor(element);
		validationObject.addValidation(created);
		return created;
	}
}
