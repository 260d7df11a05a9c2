/*
 * Splits a workflow into a graph of sub-workflows in one call to partition. It rejects cyclic
 * workflows, then turns the workflow into a composite graph of element nodes and control nodes,
 * where each control node's body is itself a nested composite graph. All later steps share a
 * single SubWorkflowGraphBuilder that is passed through every recursive call. Element nodes are
 * grouped into clusters by how they depend on control nodes, and each cluster with an ordinary
 * element gets its own sub-workflow builder. Forbidden edge kinds are then rejected, and four
 * connection passes walk the graph and its bodies, each recording the edges it left unconnected;
 * an edge left over by all four must be an accepted kind or the split fails. The settings decide
 * whether channel problems warn or fail and whether the result is sanity-checked.
 */
package com.zalvevio.progene.base.workflow.control.split;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.base.workflow.WorkflowConnection;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.base.workflow.AlgoParametersAccessor;
import com.zalvevio.api.clc.base.workflow.control.ControlWorkflowAsserts;
import com.zalvevio.api.clc.base.workflow.control.IterateChannelMode;
import com.zalvevio.api.clc.base.workflow.control.TandemChannels;
import com.zalvevio.api.clc.base.workflow.control.parameter.IterateParameters;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.BackcheckEndControlConnectionTarget;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.BackcheckEndControlInEmptyConnectionSource;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.BeginControlAsConnectionSource;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.ConnectionSource;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.ConnectionTarget;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.InputElementBeginControlConnectionTarget;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.OutputElementEndControlConnectionSource;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.SubWorkflowGraph;
import com.zalvevio.progene.base.workflow.control.sanitycheck.SubWorkflowSanityCheckException;
import com.zalvevio.progene.base.workflow.control.sanitycheck.SubWorkflowSanityChecker;
import com.zalvevio.progene.base.workflow.control.sanitycheck.SubWorkflowSanityCheckerQueries;
import com.zalvevio.progene.base.workflow.control.sanitycheck.SubWorkflowSanityCheckerQueriesImpl;
import com.zalvevio.progene.base.workflow.control.split.CompositeWorkflowGraph.BackcheckBeginning;
import com.zalvevio.progene.base.workflow.control.split.CompositeWorkflowGraph.BackcheckCompositeWorkflowControlNode;
import com.zalvevio.progene.base.workflow.control.split.CompositeWorkflowGraph.BackcheckEnding;
import com.zalvevio.progene.base.workflow.control.split.CompositeWorkflowGraph.CompositeWorkflowBackcheckFromControlToControlEdge;
import com.zalvevio.progene.base.workflow.control.split.CompositeWorkflowGraph.CompositeWorkflowBackcheckFromControlToElementEdge;
import com.zalvevio.progene.base.workflow.control.split.CompositeWorkflowGraph.CompositeWorkflowBackcheckFromElementToControlEdge;
import com.zalvevio.progene.base.workflow.control.split.CompositeWorkflowGraph.CompositeWorkflowBackcheckFromElementToElementEdge;
import com.zalvevio.progene.base.workflow.control.split.CompositeWorkflowGraph.CompositeWorkflowConnectionEdge;
import com.zalvevio.progene.base.workflow.control.split.CompositeWorkflowGraph.CompositeWorkflowControlNode;
import com.zalvevio.progene.base.workflow.control.split.CompositeWorkflowGraph.CompositeWorkflowEdge;
import com.zalvevio.progene.base.workflow.control.split.CompositeWorkflowGraph.CompositeWorkflowElementNode;
import com.zalvevio.progene.base.workflow.control.split.CompositeWorkflowGraph.CompositeWorkflowFromControlToControlEdge;
import com.zalvevio.progene.base.workflow.control.split.CompositeWorkflowGraph.CompositeWorkflowFromEndOfControlEdge;
import com.zalvevio.progene.base.workflow.control.split.CompositeWorkflowGraph.CompositeWorkflowFromEndOfControlToEndOfControlEdge;
import com.zalvevio.progene.base.workflow.control.split.CompositeWorkflowGraph.CompositeWorkflowFromEndOfControlToStartOfControlEdge;
import com.zalvevio.progene.base.workflow.control.split.CompositeWorkflowGraph.CompositeWorkflowFromStartOfControlToEndOfControlEdge;
import com.zalvevio.progene.base.workflow.control.split.CompositeWorkflowGraph.CompositeWorkflowFromStartOfControlToStartOfControlEdge;
import com.zalvevio.progene.base.workflow.control.split.CompositeWorkflowGraph.CompositeWorkflowInputConnectionEdge;
import com.zalvevio.progene.base.workflow.control.split.CompositeWorkflowGraph.CompositeWorkflowIntoNodeInControlEdge;
import com.zalvevio.progene.base.workflow.control.split.CompositeWorkflowGraph.CompositeWorkflowNode;
import com.zalvevio.progene.base.workflow.control.split.CompositeWorkflowGraph.CompositeWorkflowPreservedControlElementNode;
import com.zalvevio.progene.base.workflow.control.split.CompositeWorkflowGraph.CompositeWorkflowToStartOfControlEdge;
import com.zalvevio.progene.base.workflow.control.split.CompositeWorkflowGraph.CompositeWorkflowToStartOfControlNestedEdge;
import com.zalvevio.progene.base.workflow.control.split.CompositeWorkflowGraph.ConnectedToNode;
import com.zalvevio.progene.base.workflow.control.split.CompositeWorkflowGraph.ControlNodeAndConnections;
import com.zalvevio.progene.base.workflow.control.split.CompositeWorkflowGraph.EdgeHavingNesting;
import com.zalvevio.progene.base.workflow.control.split.CompositeWorkflowGraph.PreservedControlNodeAndConnections;
import com.zalvevio.progene.base.workflow.control.split.UpAndDownstreamSplitting.Cluster;
import com.zalvevio.progene.base.workflow.control.split.WorkflowGraph.WorkflowNode;
import com.zalvevio.progene.base.workflow.control.util.WarningReceiver;
import com.zalvevio.progene.base.workflow.util.TarjanAlgorithm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Queue;
import java.util.Set;

import org.slf4j.Logger;

/**
 * Holds no per-call state besides the settings; every intermediate result lives in the builder
 * object and the collections created inside partition, which are handed to the helpers as
 * arguments.
 */
public class SubWorkflowSplitter {

    /**
     * Handed to the warning receiver together with each message by warn; nothing in this class
     * logs to it directly.
     */
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, SubWorkflowSplitter.class);

    /**
     * Queried afresh at each use for the parameter accessor and the warning receiver, and also
     * handed whole to the SubWorkflowGraphBuilder.
     */
    private final SubWorkflowSplitterEnvironment environment;
    /**
     * Starts as the default settings and can be replaced through setSettings. isStrict
     * dereferences it on every call, so it must not be null when partition runs; it is also passed
     * to the SubWorkflowGraphBuilder.
     */
    private SubWorkflowSplitterSettings settings = SubWorkflowSplitterSettings.DEFAULT;

    /**
     * Delegates to the other constructor with the environment returned by
     * DefaultSubWorkflowSplitterEnvironment.create().
     */
    public SubWorkflowSplitter() {
        this(DefaultSubWorkflowSplitterEnvironment.create());
    }

    /**
     * Stores the environment as given; every step that needs parameter access or warnings reads it
     * from this field.
     */
    public SubWorkflowSplitter(final SubWorkflowSplitterEnvironment environment) {
        this.environment = environment;
    }

    /**
     * The cycle check comes first, so a cyclic workflow fails with CyclicWorkflowException before
     * any graph is built. Builders are created for every cluster before validation and connecting,
     * because the connection passes look up the builder already assigned to each element node.
     * Element-related failures from graph creation are rethrown with their message and related
     * elements kept, and builder failures are wrapped in SubWorkflowSplitterException. In strict
     * mode a sanity-check failure becomes SubWorkflowSplitterSanityCheckException.
     */
    public SubWorkflowGraph partition(final Workflow workflow) throws SubWorkflowSplitterException {
        checkAgainstCycles(workflow);
        final CompositeWorkflowGraph topGraph;
        try {
            final AlgoParametersAccessor algoParametersAccessor = environment.getAlgoParametersAccessor();
            final WarningReceiver warningReceiver = environment.getWarningReceiver();
            final CompositeWorkflowGraphCreator topGraphCreator = new CompositeWorkflowGraphCreator(algoParametersAccessor, warningReceiver);
            // A new graph creator is made for each call, using the environment's parameter
            // accessor and warning receiver.
            topGraph = topGraphCreator.create(workflow);
        } catch (final CompositeWorkflowGraphElementRelatedException e) {
            throw new SubWorkflowSplitterElementRelatedException(e.getMessageNotListingElements(), e.getRelatedElements(), e);
        }
        final SubWorkflowGraph subWorkflowGraph;
        try {
            // This one object owns every sub-workflow builder of the call. The cluster step, the
            // four connection passes and finish all read and change it.
            final SubWorkflowGraphBuilder builders = new SubWorkflowGraphBuilder(workflow, environment, settings);
            createAllSubWorkflowsForPlainElements(topGraph, builders);
            // Runs over the whole nested graph before any connection is added, so a forbidden edge
            // stops the split before anything is connected.
            checkForInvalidConnections(topGraph);
            connectAllSubWorkflows(topGraph, builders);
            // The result comes only from the builder object, after every pass has run.
            subWorkflowGraph = builders.finish();
        } catch (final SubWorkflowBuilderException e) {
            throw new SubWorkflowSplitterException(e);
        }
        // Only in strict mode is the finished graph checked against queries over the workflow; in
        // any other mode it is returned unchecked.
        if (isStrict()) {
            try {
                final SubWorkflowSanityCheckerQueries queries = new SubWorkflowSanityCheckerQueriesImpl(workflow);
                SubWorkflowSanityChecker.sanityCheck(queries, subWorkflowGraph);
            } catch (final SubWorkflowSanityCheckException e) {
                throw new SubWorkflowSplitterSanityCheckException(e);
            }
        }
        return subWorkflowGraph;
    }

    /**
     * Affects later partition calls, because both the validation mode read by isStrict and the
     * settings passed to the graph builder come from this field.
     */
    public void setSettings(final SubWorkflowSplitterSettings settings) {
        this.settings = settings;
    }

    /**
     * Runs a new TarjanAlgorithm from each element in turn and collects every element for which a
     * cycle is found. The exception therefore lists all of them at once instead of stopping at the
     * first, at the cost of one traversal per element. An empty workflow passes.
     */
    private static void checkAgainstCycles(final Workflow workflow) throws CyclicWorkflowException {
        final Collection<? extends WorkflowElement> elements = workflow.getWorkflowElements();
        final Collection<WorkflowElement> elementsInCycles = new ArrayList<>();
        for (WorkflowElement element : elements) {
            final TarjanAlgorithm ta = new TarjanAlgorithm();
            // A false answer from hasNoCycles, asked with this element as the start, puts the
            // element in the list.
            if (!ta.hasNoCycles(workflow, element)) {
                elementsInCycles.add(element);
            }
        }
        if (elementsInCycles.size() > 0) {
            throw new CyclicWorkflowException(elementsInCycles);
        }
    }

    /**
     * Works one graph level at a time, then recurses into control bodies, so the builders for an
     * outer level are created before those of its nested bodies. The original-node map is rebuilt
     * at each level and covers that level and everything nested under it.
     */
    private static void createAllSubWorkflowsForPlainElements(final CompositeWorkflowGraph graph, final SubWorkflowGraphBuilder builders) {
        final Map<WorkflowNode, CompositeWorkflowElementNode> originalToElementNode = getOriginalToElementNode(graph);
        // The clusters come back with inputs and outputs already attached to every cluster that
        // uses them directly.
        final Collection<Cluster<CompositeWorkflowElementNode>> elementClusters = splitElementsIntoClustersByDependency(graph, originalToElementNode);
        for (Cluster<CompositeWorkflowElementNode> elementCluster : elementClusters) {
            final Collection<CompositeWorkflowElementNode> elementNodes = elementCluster.getMembers();
            // Starts true and is cleared by any ordinary member, so an empty cluster also counts
            // as inputs and outputs only and is skipped. Example: members {input A, element B}
            // clear the flag at B and get a builder, while {input A, output C} keep it true and
            // get none.
            boolean onlyInputAndOutput = true;
            for (CompositeWorkflowElementNode elementNode : elementNodes) {
                if (!elementNode.isInputOrOutput()) {
                    onlyInputAndOutput = false;
                }
            }
            if (onlyInputAndOutput) {
                continue;
            }
            // Each kept cluster gets a new builder holding exactly its members. Inputs and outputs
            // can belong to several clusters, so one input node may end up in more than one
            // builder.
            final SubWorkflowBuilder builder = builders.newBuilder();
            builder.setElementNodes(elementNodes);
        }
        // Recursion starts only after every cluster of this level has its builder.
        final Collection<CompositeWorkflowNode> nodes = graph.getNodes();
        for (CompositeWorkflowNode node : nodes) {
            if (node instanceof CompositeWorkflowControlNode) {
                final CompositeWorkflowControlNode controlNode = (CompositeWorkflowControlNode) node;
                final CompositeWorkflowGraph body = controlNode.getBody();
                // The nesting counter is raised before each body and lowered after it, so builders
                // created while the body is processed are made under a counter one higher than the
                // parent level. The two calls must stay paired, or every later sibling would be
                // created at the wrong depth.
                builders.incrementNesting();
                createAllSubWorkflowsForPlainElements(body, builders);
                builders.decrementNesting();
            }
        }
    }


    /**
     * Walks the edges of one level, then recurses into each control body, throwing on the first
     * forbidden edge met. The branches form an ordered if-else chain, so an edge that is an
     * instance of several listed types is judged only by the first matching branch. Direct
     * start-to-end control edges fail, as do backcheck edges from a control or an element into a
     * control. Backcheck edges from a control to an element pass, end-of-control edges fail only
     * when an input feeds the control, and start-to-start edges go through the nested-iterate
     * check. Every other kind passes.
     */
    private void checkForInvalidConnections(final CompositeWorkflowGraph graph) throws SubWorkflowSplitterException {
        final Collection<CompositeWorkflowEdge> edges = graph.getEdges();
        for (CompositeWorkflowEdge edge : edges) {
            if (edge instanceof CompositeWorkflowFromStartOfControlToEndOfControlEdge) {
                ControlWorkflowAsserts.assertInputDirectlyToOutputNotValid();
                final CompositeWorkflowFromStartOfControlToEndOfControlEdge cast = (CompositeWorkflowFromStartOfControlToEndOfControlEdge) edge;
                final ControlNodeAndConnections from = cast.getFromNodeAndConnections();
                final ControlNodeAndConnections to = cast.getToNodeAndConnections();
                String msg = "Iterate cannot be connected directly to Collect and Distribute.";
                // The exception names both the source and the target control together with their
                // connections.
                throw SubWorkflowSplitterElementRelatedException.byControlNodes(msg, from, to);
            } else if (edge instanceof CompositeWorkflowBackcheckFromControlToControlEdge) {
                ControlWorkflowAsserts.assertDisallowBackcheckToNestedIteration();
                final CompositeWorkflowBackcheckFromControlToControlEdge cast = (CompositeWorkflowBackcheckFromControlToControlEdge) edge;
                String msg = "A resumed inner iteration cannot be connected to a path from a collected outer iteration.";
                // Reports the workflow nodes at both ends of the backcheck edge.
                throw SubWorkflowSplitterElementRelatedException.byWorkflowNodes(msg, cast.getFromOriginalNode(), cast.getToOriginalNode());
            } else if (edge instanceof CompositeWorkflowBackcheckFromElementToControlEdge) {
                ControlWorkflowAsserts.assertDisallowBackcheckToNestedIteration();
                final CompositeWorkflowBackcheckFromElementToControlEdge cast = (CompositeWorkflowBackcheckFromElementToControlEdge) edge;
                String msg = "A resumed iteration cannot be connected to both the collected path and the iterating path.";
                throw SubWorkflowSplitterElementRelatedException.byWorkflowNodes(msg, cast.getFromOriginalNode(), cast.getToOriginalNode());
            } else if (edge instanceof CompositeWorkflowBackcheckFromControlToElementEdge) {
                // OK
            } else if (edge instanceof CompositeWorkflowFromEndOfControlEdge) {
                ControlWorkflowAsserts.assertInputDirectlyToOutputNotValid();
                // The check looks at the control the edge leaves from, not at the element the edge
                // enters.
                final ControlNodeAndConnections fromNodeAndConnections = ((CompositeWorkflowFromEndOfControlEdge) edge).getFromNodeAndConnections();
                checkNoInputs(fromNodeAndConnections);
            } else if (edge instanceof CompositeWorkflowFromEndOfControlToStartOfControlEdge) {
                ControlWorkflowAsserts.assertInputDirectlyToOutputNotValid();
                final CompositeWorkflowFromEndOfControlToStartOfControlEdge cast = (CompositeWorkflowFromEndOfControlToStartOfControlEdge) edge;
                final ControlNodeAndConnections fromNodeAndConnections = cast.getFromNodeAndConnections();
                checkNoInputs(fromNodeAndConnections);
            } else if (edge instanceof CompositeWorkflowFromStartOfControlToStartOfControlEdge) {
                final CompositeWorkflowFromStartOfControlToStartOfControlEdge cast = (CompositeWorkflowFromStartOfControlToStartOfControlEdge) edge;
                checkAgainstNestedIteratesWhereOuterConnectsDirectlyToBodyOfInner(cast);
            }
        }
        // Bodies are checked after this level's edges, so an error at an outer level is reported
        // before any error inside a body.
        final Collection<CompositeWorkflowNode> nodes = graph.getNodes();
        for (CompositeWorkflowNode node : nodes) {
            if (node instanceof CompositeWorkflowControlNode) {
                final CompositeWorkflowControlNode controlNode = (CompositeWorkflowControlNode) node;
                final CompositeWorkflowGraph body = controlNode.getBody();
                checkForInvalidConnections(body);
            }
        }
    }

    /**
     * Fails on the first input element node among the nodes listed as connected to the given
     * control, naming only that control. Control nodes and non-input elements in the list are
     * ignored, and an empty list passes.
     */
    private static void checkNoInputs(final ControlNodeAndConnections fromNodeAndConnections) throws SubWorkflowSplitterException {
        final Collection<ConnectedToNode> connectedToNodes = fromNodeAndConnections.getConnectedToNodes();
        for (ConnectedToNode connectedToNode : connectedToNodes) {
            final CompositeWorkflowNode node = connectedToNode.getNode();
            if (node instanceof CompositeWorkflowElementNode && ((CompositeWorkflowElementNode) node).isInput()) {
                String msg = "An input cannot be connected directly to Collect and Distribute.";
                throw SubWorkflowSplitterElementRelatedException.byControlNodes(msg, fromNodeAndConnections);
            }
        }
    }

    private void checkAgainstNestedIteratesWhereOuterConnectsDirectlyToBodyOfInner(final CompositeWorkflowFromStartOfControlToStartOfControlEdge edge) {
        ControlWorkflowAsserts.assertDisallowNestedWhereOuterConnectsDirectlyToBodyOfInner();
        final ControlNodeAndConnections fromNodeAndConnections = edge.getFromNodeAndConnections();
        // For a start-to-start edge these are the nodes the outer control feeds.
        final Collection<ConnectedToNode> fromOuter = fromNodeAndConnections.getConnectedToNodes();
        final Collection<CompositeWorkflowElementNode> connectToElementNodes = new ArrayList<>();
        final Queue<CompositeWorkflowControlNode> toVisit = new LinkedList<>();
        for (ConnectedToNode each : fromOuter) {
            final CompositeWorkflowNode toNode = each.getNode();
            if (toNode instanceof CompositeWorkflowElementNode) {
                connectToElementNodes.add((CompositeWorkflowElementNode) toNode);
            } else if (toNode instanceof CompositeWorkflowControlNode) {
                toVisit.add((CompositeWorkflowControlNode) toNode);
            }
        }
        // With no directly connected element, nothing can reach into a nested body, so the walk is
        // skipped.
        if (connectToElementNodes.isEmpty()) {
            return;
        }
        // The edge itself goes into a start control, so finding no control target is unexpected;
        // the method only warns and skips the check.
        if (toVisit.isEmpty()) {
            warn("Got edge from start-control to start-control, but none of the targets seem to be controls");
            return;
        }
        final Collection<CompositeWorkflowElementNode> elementNodesInNestedControls = new ArrayList<>();
        while (!toVisit.isEmpty()) {
            final CompositeWorkflowControlNode curToVisit = toVisit.poll();
            // Control nodes found inside bodies are queued too, so element nodes at any depth
            // below the outer control's targets are collected.
            final Collection<CompositeWorkflowNode> nodesInNested = curToVisit.getBody().getNodes();
            for (CompositeWorkflowNode node : nodesInNested) {
                if (node instanceof CompositeWorkflowElementNode) {
                    elementNodesInNestedControls.add((CompositeWorkflowElementNode) node);
                } else if (node instanceof CompositeWorkflowControlNode) {
                    toVisit.add((CompositeWorkflowControlNode) node);
                }
            }
        }
        // Membership uses equals on the list, so a node counts as nested when an equal node was
        // collected from any body.
        for (CompositeWorkflowElementNode connectToElementNode : connectToElementNodes) {
            if (elementNodesInNestedControls.contains(connectToElementNode)) {
                // The reported inner control is always the edge's target, even when the element
                // was found through further nesting or through a different target control.
                final ControlNodeAndConnections toNodeAndConnections = edge.getToNodeAndConnections();
                final WorkflowNode outerIterateNode = fromNodeAndConnections.getWorkflowNode();
                final WorkflowNode innerIterateNode = toNodeAndConnections.getWorkflowNode();
                final WorkflowNode inInnerIterateNode = connectToElementNode.getOriginalNode();
                throw SubWorkflowSplitterElementRelatedException.byWorkflowNodes(
                        "An outer Iterate cannot be directly connected to an inner iterating path.",
                        outerIterateNode, innerIterateNode, inInnerIterateNode
                );
            }
        }
    }


    /**
     * Runs the four passes in a fixed order over the whole nested graph, each with its own list of
     * edges it left unconnected. An edge counts as unhandled only if it appears in all four lists,
     * because each retainAll keeps only the intersection. Example: an edge connected by pass two
     * is missing from that list, so it drops out even though the other passes record it. The
     * dangling-end step runs once, after pass one has registered internal edges and before any
     * connection across builders is made.
     */
    private void connectAllSubWorkflows(final CompositeWorkflowGraph graph, final SubWorkflowGraphBuilder builders) throws SubWorkflowSplitterException {
        final Collection<CompositeWorkflowEdge> unhandledByFirstStep = new ArrayList<>();
        // Pass one makes the same-builder edges internal; everything else it records for the later
        // passes.
        connectSubWorkflowsInternally(graph, builders, unhandledByFirstStep);
        preventDanglingPreservedEndControls(builders);
        final Collection<CompositeWorkflowEdge> unhandledBySecondStep = new ArrayList<>();
        connectSubWorkflowsWhenConnectedToOrdinaryElements(graph, builders, unhandledBySecondStep);
        final Collection<CompositeWorkflowEdge> unhandledByThirdStep = new ArrayList<>();
        connectSubWorkflowsHandleStartAndEndControlsNotAlsoConnectedToOrdinaryElements(graph, builders, unhandledByThirdStep);
        final Collection<CompositeWorkflowEdge> unhandledByFourthStep = new ArrayList<>();
        connectSubWorkflowsHandleStartControlsToOutput(graph, builders, unhandledByFourthStep);
        // The intersection is built in a HashSet, so it relies on the equals and hashCode of the
        // edge classes, and an edge listed twice by one pass still counts once.
        final Set<CompositeWorkflowEdge> unhandled = new HashSet<>(unhandledByFirstStep);
        unhandled.retainAll(unhandledBySecondStep);
        unhandled.retainAll(unhandledByThirdStep);
        unhandled.retainAll(unhandledByFourthStep);
        if (unhandled.size() > 0) {
            // Leftover edges into a start control on a recognised channel are tolerated. Anything
            // else left over fails with UnsupportedOperationException listing the edge class
            // names; this is not a SubWorkflowBuilderException, so it passes through partition
            // unwrapped.
            final Collection<CompositeWorkflowEdge> validUnhandled = selectValidUnhandled(unhandled);
            // Copied into a list so that removeAll drops every accepted edge and leaves only the
            // unexpected ones.
            final Collection<CompositeWorkflowEdge> unexpectedUnhandled = new ArrayList<>(unhandled);
            unexpectedUnhandled.removeAll(validUnhandled);
            if (unexpectedUnhandled.size() > 0) {
                // A set, so each class name is reported once however many edges of that class are
                // left.
                final Set<String> classNames = new HashSet<>();
                for (CompositeWorkflowEdge each : unexpectedUnhandled) {
                    classNames.add(each.getClass().getName());
                }
                throw new UnsupportedOperationException("Unhandled kinds of edges: " + classNames);
            }
        }
    }


    /**
     * Accepts only edges into the start of a control, and of those only the ones whose channel
     * class key at the begin control has a tandem input index other than -1. Every other edge kind
     * is never accepted here. The parameter accessor and warning receiver are read again for each
     * edge.
     */
    private Collection<CompositeWorkflowEdge> selectValidUnhandled(final Collection<CompositeWorkflowEdge> unhandled) {
        final Collection<CompositeWorkflowEdge> result = new ArrayList<>();
        for (CompositeWorkflowEdge edge : unhandled) {
            if (edge instanceof CompositeWorkflowToStartOfControlEdge
                    || edge instanceof CompositeWorkflowFromStartOfControlToStartOfControlEdge
                    || edge instanceof CompositeWorkflowFromEndOfControlToStartOfControlEdge) {
                final WorkflowConnection connection = edge.getOriginalConnection();
                final AlgoParametersAccessor algoParametersAccessor = environment.getAlgoParametersAccessor();
                final WarningReceiver warningReceiver = environment.getWarningReceiver();
                // The key names the channel on which the connection enters the begin control.
                final String toControlChannelClassKey = SplitInternalUtils.getOriginalToChannelClassKeyExpectBeginControl(connection, algoParametersAccessor, warningReceiver);
                // -1 means the key is not a known tandem input channel, and such an edge stays
                // unexpected.
                final int toControlChannelIndex = TandemChannels.getInputChannelIndexByClassKey(toControlChannelClassKey);
                if (toControlChannelIndex != -1) {
                    result.add(edge);
                }
            }
        }
        return result;
    }


    /**
     * Pass one: a connection edge between elements owned by the same builder becomes an internal
     * edge of that builder. Cross-builder connection edges and every non-connection edge are
     * recorded as unhandled for the later passes.
     */
    private void connectSubWorkflowsInternally(final CompositeWorkflowGraph graph, final SubWorkflowGraphBuilder builders, final Collection<CompositeWorkflowEdge> unhandledEdges) {
        final Collection<CompositeWorkflowEdge> edges = graph.getEdges();
        for (CompositeWorkflowEdge edge : edges) {
            if (edge instanceof CompositeWorkflowConnectionEdge) {
                final CompositeWorkflowConnectionEdge cast = (CompositeWorkflowConnectionEdge) edge;
                final CompositeWorkflowElementNode targetElementNode = cast.getTarget();
                // The lookup relies on the cluster step having assigned a builder to this element
                // node.
                final SubWorkflowBuilder builderForTarget = builders.getBuilderFor(targetElementNode);
                final SubWorkflowBuilder builderForSource;
                final CompositeWorkflowElementNode sourceElementNode = cast.getSource();
                // An input connection edge is treated as if its source belonged to the target's
                // builder, so such edges are always internal here. This matches the cluster step,
                // which adds each used input node to every cluster it feeds directly.
                if (edge instanceof CompositeWorkflowInputConnectionEdge) {
                    builderForSource = builderForTarget;
                } else {
                    builderForSource = builders.getBuilderFor(sourceElementNode);
                }
                // Identity comparison: the edge is internal only when both ends map to the very
                // same builder object.
                if (builderForSource == builderForTarget) {
                    builderForSource.addInternalEdge(cast);
                } else {
                    unhandledEdges.add(edge);
                }
            } else {
                unhandledEdges.add(edge);
            }
        }
        // Recursion into bodies appends to the same list, so the result covers every level.
        final Collection<CompositeWorkflowNode> nodes = graph.getNodes();
        for (CompositeWorkflowNode node : nodes) {
            if (node instanceof CompositeWorkflowControlNode) {
                final CompositeWorkflowControlNode controlNode = (CompositeWorkflowControlNode) node;
                final CompositeWorkflowGraph body = controlNode.getBody();
                connectSubWorkflowsInternally(body, builders, unhandledEdges);
            }
        }
    }


    /**
     * Runs once over all builders rather than once per graph level.
     */
    private void preventDanglingPreservedEndControls(final SubWorkflowGraphBuilder builders) {
        builders.movePreservedEndControlsWithoutIncomingInternalConnectionsToSingletons();
    }


    /**
     * Pass two makes every connection that can run through element nodes. Same-builder connection
     * edges were made internal in pass one, so here they are only recorded as unhandled;
     * cross-builder ones become connections between the builders for the edge's connection. Edges
     * into or out of a control are expanded into connections from or to the elements reachable
     * through the control, and edges whose expansion is empty are left for later passes. The two
     * accepted backcheck kinds are wired through the builders of the elements inside the backcheck
     * nodes.
     */
    private void connectSubWorkflowsWhenConnectedToOrdinaryElements(final CompositeWorkflowGraph graph, final SubWorkflowGraphBuilder builders, final Collection<CompositeWorkflowEdge> unhandledEdges) {
        final Collection<CompositeWorkflowEdge> edges = graph.getEdges();
        for (CompositeWorkflowEdge edge : edges) {
            if (edge instanceof CompositeWorkflowConnectionEdge) {
                final CompositeWorkflowConnectionEdge cast = (CompositeWorkflowConnectionEdge) edge;
                // Have to check for internal.
                final CompositeWorkflowElementNode targetElementNode = cast.getTarget();
                final SubWorkflowBuilder builderForTarget = builders.getBuilderFor(targetElementNode);
                final SubWorkflowBuilder builderForSource;
                final CompositeWorkflowElementNode sourceElementNode = cast.getSource();
                // Same rule as in pass one: the source builder of an input edge is the target's,
                // so an input edge never counts as crossing builders here.
                if (edge instanceof CompositeWorkflowInputConnectionEdge) {
                    builderForSource = builderForTarget;
                } else {
                    builderForSource = builders.getBuilderFor(sourceElementNode);
                }
                if (builderForSource == builderForTarget) {
                    unhandledEdges.add(edge);
                } else {
                    // The builders object supplies a source on the source element and a target on
                    // the target element for this connection, then records the connection between
                    // them.
                    final WorkflowConnection originalConnection = cast.getOriginalConnection();
                    final ConnectionSource source = builders.getConnectionSource(sourceElementNode, originalConnection);
                    final ConnectionTarget target = builders.getConnectionTarget(targetElementNode, originalConnection);
                    builders.connect(source, target, originalConnection);
                }
            } else if (edge instanceof CompositeWorkflowIntoNodeInControlEdge) {
                final CompositeWorkflowIntoNodeInControlEdge cast = (CompositeWorkflowIntoNodeInControlEdge) edge;
                final CompositeWorkflowElementNode sourceElementNode = cast.getSource();
                final WorkflowConnection originalConnection = cast.getOriginalConnection();
                final ConnectionSource source = builders.getConnectionSource(sourceElementNode, originalConnection);
                final CompositeWorkflowElementNode targetElementNode = cast.getTarget();
                final ConnectionTarget target = builders.getConnectionTarget(targetElementNode, originalConnection);
                // The edge's own nesting level is used rather than getNestingLevel's result.
                final int nestingLevel = cast.getNestingLevel();
                builders.connect(source, target, originalConnection, nestingLevel);
            } else if (edge instanceof CompositeWorkflowToStartOfControlEdge) {
                final CompositeWorkflowToStartOfControlEdge cast = (CompositeWorkflowToStartOfControlEdge) edge;
                final WorkflowConnection originalConnection = cast.getOriginalConnection();
                final CompositeWorkflowElementNode sourceElement = cast.getSource();
                final ConnectionSource connectionSource = builders.getConnectionSource(sourceElement, originalConnection);
                final ControlNodeAndConnections toNodeAndConnections = cast.getToNodeAndConnections();
                final Set<ConnectionTarget> connectionTargets = getConnectionTargets(originalConnection, toNodeAndConnections, builders);
                if (connectionTargets.size() > 0) {
                    final int originalPriority = originalConnection.getPriority();
                    // getNestingLevel returns 0 unless the edge carries a nesting level.
                    final int nestingLevel = getNestingLevel(edge);
                    connectAllTargets(connectionSource, connectionTargets, originalPriority, nestingLevel, builders);
                } else {
                    unhandledEdges.add(edge);
                }
            } else if (edge instanceof CompositeWorkflowFromEndOfControlEdge) {
                final CompositeWorkflowFromEndOfControlEdge cast = (CompositeWorkflowFromEndOfControlEdge) edge;
                final ControlNodeAndConnections fromNodeAndConnections = cast.getFromNodeAndConnections();
                final WorkflowConnection originalConnection = cast.getOriginalConnection();
                // Sources are keyed to their own upstream connections, so each keeps that
                // connection when it is connected.
                final Map<ConnectionSource, WorkflowConnection> sourcesAndOriginalConnections = getConnectionSourcesAndOriginalConnections(originalConnection, fromNodeAndConnections, builders);
                if (sourcesAndOriginalConnections.size() > 0) {
                    final CompositeWorkflowElementNode elementNode = cast.getTarget();
                    final ConnectionTarget connectionTarget = builders.getConnectionTarget(elementNode, originalConnection);
                    final int nestingLevel = getNestingLevel(edge);
                    connectAllSources(sourcesAndOriginalConnections, connectionTarget, nestingLevel, builders);
                } else {
                    unhandledEdges.add(edge);
                }
            } else if (edge instanceof CompositeWorkflowFromControlToControlEdge) {
                final CompositeWorkflowFromControlToControlEdge cast = (CompositeWorkflowFromControlToControlEdge) edge;
                final WorkflowConnection originalConnection = cast.getOriginalConnection();
                final ControlNodeAndConnections fromNodeAndConnections = cast.getFromNodeAndConnections();
                final Set<ConnectionSource> connectionSources;
                if (cast instanceof CompositeWorkflowFromStartOfControlToStartOfControlEdge) {
                    connectionSources = getSourcesForControlsToControlsSourceIsStartControl(originalConnection, fromNodeAndConnections, builders);
                } else {
                    connectionSources = getConnectionSources(originalConnection, fromNodeAndConnections, builders);
                }
                final ControlNodeAndConnections toNodeAndConnections = cast.getToNodeAndConnections();
                final Set<ConnectionTarget> connectionTargets;
                if (cast instanceof CompositeWorkflowFromEndOfControlToEndOfControlEdge) {
                    connectionTargets = getTargetsForControlsToControlsTargetIsEndControl(originalConnection, toNodeAndConnections, builders);
                } else {
                    connectionTargets = getConnectionTargets(originalConnection, toNodeAndConnections, builders);
                }
                // Example: two sources and three targets give six connections, while an empty side
                // leaves the edge for pass three.
                if (connectionSources.size() > 0 && connectionTargets.size() > 0) {
                    final int originalPriority = originalConnection.getPriority();
                    final int nestingLevel = getNestingLevel(edge);
                    connectAllPairs(connectionSources, connectionTargets, originalPriority, nestingLevel, builders);
                } else {
                    unhandledEdges.add(edge);
                }
            } else if (edge instanceof CompositeWorkflowBackcheckFromElementToElementEdge) {
                final CompositeWorkflowBackcheckFromElementToElementEdge cast = (CompositeWorkflowBackcheckFromElementToElementEdge) edge;
                final BackcheckEnding fromEnding = cast.getEnding();
                final BackcheckCompositeWorkflowControlNode fromBcNode = cast.getSource();
                // All endings of the source backcheck node are passed along, not just the ending
                // on this edge; likewise all beginnings on the target side.
                final Collection<ControlNodeAndConnections> originalEndings = fromBcNode.getAllEndings();
                final CompositeWorkflowElementNode fromInSource = cast.getFromInSource();
                final SubWorkflowBuilder fromBuilder = builders.getBuilderFor(fromInSource);
                final OutputElementEndControlConnectionSource source = fromBuilder.getOrCreateBackcheckConnectionSource(fromEnding, originalEndings);
                final BackcheckBeginning toBeginning = cast.getBeginning();
                final BackcheckCompositeWorkflowControlNode toBcNode = cast.getTarget();
                final Collection<ControlNodeAndConnections> originalBeginnings = toBcNode.getAllBeginnings();
                final CompositeWorkflowElementNode toInTarget = cast.getToInTarget();
                final SubWorkflowBuilder toBuilder = builders.getBuilderFor(toInTarget);
                final InputElementBeginControlConnectionTarget target = toBuilder.getOrCreateBackcheckConnectionTarget(toBeginning, originalBeginnings);
                final WorkflowConnection originalConnection = cast.getOriginalConnection();
                builders.connect(source, target, originalConnection);
            } else if (edge instanceof CompositeWorkflowBackcheckFromControlToElementEdge) {
                final CompositeWorkflowBackcheckFromControlToElementEdge cast = (CompositeWorkflowBackcheckFromControlToElementEdge) edge;
                final ControlNodeAndConnections fromNodeAndConnections = cast.getFromNodeAndConnections();
                final WorkflowConnection originalConnection = edge.getOriginalConnection();
                final Map<ConnectionSource, WorkflowConnection> sourcesAndOriginalConnections = getConnectionSourcesAndOriginalConnections(originalConnection, fromNodeAndConnections, builders);
                if (sourcesAndOriginalConnections.size() > 0) {
                    final BackcheckEndControlConnectionTarget emptyBcTarget = createBackcheckEndControlConnectionTargetConnectedToDownstream(cast, builders);
                    final int nestingLevel = getNestingLevel(edge);
                    connectAllSources(sourcesAndOriginalConnections, emptyBcTarget, nestingLevel, builders);
                } else {
                    unhandledEdges.add(edge);
                }
            } else {
                unhandledEdges.add(edge);
            }
        }
        final Collection<CompositeWorkflowNode> nodes = graph.getNodes();
        for (CompositeWorkflowNode node : nodes) {
            if (node instanceof CompositeWorkflowControlNode) {
                final CompositeWorkflowControlNode controlNode = (CompositeWorkflowControlNode) node;
                final CompositeWorkflowGraph body = controlNode.getBody();
                connectSubWorkflowsWhenConnectedToOrdinaryElements(body, builders, unhandledEdges);
            }
        }
    }

    /**
     * Pass three handles controls that connect to other controls, to outputs, or to no ordinary
     * element, by routing through empty or singleton builders made for the control itself. Edges
     * into a start control get the control's empty-builder target, and edges out of an end control
     * get a source from the control's empty or singleton builder. Control-to-control edges connect
     * every source and target combination except ordinary to ordinary, and backcheck edges from a
     * control use the end-control sources. Any edge that yields no connection is recorded as
     * unhandled.
     */
    private void connectSubWorkflowsHandleStartAndEndControlsNotAlsoConnectedToOrdinaryElements(final CompositeWorkflowGraph graph, final SubWorkflowGraphBuilder builders, final Collection<CompositeWorkflowEdge> unhandledEdges) {
        final Collection<CompositeWorkflowEdge> edges = graph.getEdges();
        for (CompositeWorkflowEdge edge : edges) {
            if (edge instanceof CompositeWorkflowToStartOfControlEdge) {
                final CompositeWorkflowToStartOfControlEdge cast = (CompositeWorkflowToStartOfControlEdge) edge;
                final WorkflowConnection originalConnection = cast.getOriginalConnection();
                final CompositeWorkflowElementNode sourceElement = cast.getSource();
                final ConnectionSource connectionSource = builders.getConnectionSource(sourceElement, originalConnection);
                final ControlNodeAndConnections toNodeAndConnections = cast.getToNodeAndConnections();
                final Set<ConnectionTarget> connectionTargets = getTargetsForControlsNotAlsoConnectedToOrdinaryElements(originalConnection, toNodeAndConnections, builders);
                // Read before the test even though it is only used when targets exist.
                final int originalPriority = originalConnection.getPriority();
                final int nestingLevel = getNestingLevel(edge);
                if (connectionTargets.size() > 0) {
                    connectAllTargets(connectionSource, connectionTargets, originalPriority, nestingLevel, builders);
                } else {
                    unhandledEdges.add(edge);
                }
            } else if (edge instanceof CompositeWorkflowFromEndOfControlEdge) {
                final CompositeWorkflowFromEndOfControlEdge cast = (CompositeWorkflowFromEndOfControlEdge) edge;
                final WorkflowConnection originalConnection = cast.getOriginalConnection();
                final ControlNodeAndConnections fromNodeAndConnections = cast.getFromNodeAndConnections();
                // For a non-preserved end control this set is non-empty only when a control node
                // feeds the control.
                final Set<ConnectionSource> sources = getSourcesForControlsConnectedToUpstreamControlsSourceIsEndControl(originalConnection, fromNodeAndConnections, builders);
                final CompositeWorkflowElementNode elementNode = cast.getTarget();
                final WorkflowConnection connectionValidOnlyForTarget = originalConnection;
                final ConnectionTarget connectionTarget = builders.getConnectionTarget(elementNode, connectionValidOnlyForTarget);
                final int originalPriority = originalConnection.getPriority();
                final int nestingLevel = getNestingLevel(edge);
                if (sources.size() > 0) {
                    // Unlike pass two, every source here is connected with the edge's own priority
                    // rather than its own upstream connection.
                    connectAllSources(sources, connectionTarget, originalPriority, nestingLevel, builders);
                } else {
                    unhandledEdges.add(edge);
                }
            } else if (edge instanceof CompositeWorkflowFromControlToControlEdge) {
                final CompositeWorkflowFromControlToControlEdge cast = (CompositeWorkflowFromControlToControlEdge) edge;
                final WorkflowConnection originalConnection = cast.getOriginalConnection();
                final ControlNodeAndConnections fromNodeAndConnections = cast.getFromNodeAndConnections();
                final ControlNodeAndConnections toNodeAndConnections = cast.getToNodeAndConnections();
                final Set<ConnectionSource> sourcesConnectedToOrdinaryElements;
                final Set<ConnectionSource> sourcesNotConnectedToOrdinaryElements;
                // The "connected" sets repeat pass two's lookups, while the "not connected" sets
                // come from the control's own empty or singleton builder.
                if (edge instanceof CompositeWorkflowFromStartOfControlToStartOfControlEdge) {
                    sourcesConnectedToOrdinaryElements = getSourcesForControlsToControlsSourceIsStartControl(originalConnection, fromNodeAndConnections, builders);
                    sourcesNotConnectedToOrdinaryElements = getSourcesForControlsNotAlsoConnectedToOrdinaryElementsSourceIsStartControl(originalConnection, fromNodeAndConnections, builders);
                } else {
                    sourcesConnectedToOrdinaryElements = getConnectionSources(originalConnection, fromNodeAndConnections, builders);
                    sourcesNotConnectedToOrdinaryElements = getSourcesForControlsConnectedToUpstreamControlsSourceIsEndControl(originalConnection, fromNodeAndConnections, builders);
                }
                final Set<ConnectionTarget> targetsConnectedToOrdinaryElements;
                final Set<ConnectionTarget> targetsNotConnectedToOrdinaryElements;
                if (edge instanceof CompositeWorkflowFromEndOfControlToEndOfControlEdge) {
                    targetsConnectedToOrdinaryElements = getTargetsForControlsToControlsTargetIsEndControl(originalConnection, toNodeAndConnections, builders);
                    // An end control as target has no second kind of target, so for end-to-end
                    // edges only the pairing of non-ordinary sources with ordinary targets
                    // remains.
                    targetsNotConnectedToOrdinaryElements = Collections.emptySet();
                } else {
                    targetsConnectedToOrdinaryElements = getConnectionTargets(originalConnection, toNodeAndConnections, builders);
                    targetsNotConnectedToOrdinaryElements = getTargetsForControlsNotAlsoConnectedToOrdinaryElements(originalConnection, toNodeAndConnections, builders);
                }
                final int originalPriority = originalConnection.getPriority();
                final int nestingLevel = getNestingLevel(edge);
                // The ordinary-to-ordinary pairing is left out because pass two already made it,
                // and an empty set turns a call into a no-op. Example: ordinary sources {S1} and
                // no others, ordinary targets {T1} and other targets {T2}; only S1 to T2 is
                // connected, and the edge counts as handled.
                connectAllPairs(sourcesConnectedToOrdinaryElements, targetsNotConnectedToOrdinaryElements, originalPriority, nestingLevel, builders);
                connectAllPairs(sourcesNotConnectedToOrdinaryElements, targetsConnectedToOrdinaryElements, originalPriority, nestingLevel, builders);
                connectAllPairs(sourcesNotConnectedToOrdinaryElements, targetsNotConnectedToOrdinaryElements, originalPriority, nestingLevel, builders);
                final boolean hasSourceToOrdinary = (sourcesConnectedToOrdinaryElements.size() > 0);
                final boolean hasSourceNotToOrdinary = (sourcesNotConnectedToOrdinaryElements.size() > 0);
                final boolean hasTargetToOrdinary = (targetsConnectedToOrdinaryElements.size() > 0);
                final boolean hasTargetNotToOrdinary = (targetsNotConnectedToOrdinaryElements.size() > 0);
                // Mirrors the three connectAllPairs calls: the edge is handled exactly when at
                // least one of them had both sides non-empty.
                if ((hasSourceToOrdinary && hasTargetNotToOrdinary)
                        || (hasSourceNotToOrdinary && hasTargetToOrdinary)
                        || (hasSourceNotToOrdinary && hasTargetNotToOrdinary)) {
                    // ok
                } else {
                    unhandledEdges.add(edge);
                }
            } else if (edge instanceof CompositeWorkflowBackcheckFromControlToElementEdge) {
                final CompositeWorkflowBackcheckFromControlToElementEdge cast = (CompositeWorkflowBackcheckFromControlToElementEdge) edge;
                final WorkflowConnection originalConnection = cast.getOriginalConnection();
                final ControlNodeAndConnections fromNodeAndConnections = cast.getFromNodeAndConnections();
                final Set<ConnectionSource> sources = getSourcesForControlsConnectedToUpstreamControlsSourceIsEndControl(originalConnection, fromNodeAndConnections, builders);
                if (sources.size() > 0) {
                    final BackcheckEndControlConnectionTarget emptyBcTarget = createBackcheckEndControlConnectionTargetConnectedToDownstream(cast, builders);
                    final int originalPriority = originalConnection.getPriority();
                    final int nestingLevel = getNestingLevel(edge);
                    connectAllSources(sources, emptyBcTarget, originalPriority, nestingLevel, builders);
                } else {
                    unhandledEdges.add(edge);
                }
            } else {
                unhandledEdges.add(edge);
            }
        }
        final Collection<CompositeWorkflowNode> nodes = graph.getNodes();
        for (CompositeWorkflowNode node : nodes) {
            if (node instanceof CompositeWorkflowControlNode) {
                final CompositeWorkflowControlNode controlNode = (CompositeWorkflowControlNode) node;
                final CompositeWorkflowGraph body = controlNode.getBody();
                connectSubWorkflowsHandleStartAndEndControlsNotAlsoConnectedToOrdinaryElements(body, builders, unhandledEdges);
            }
        }
    }

    /**
     * Pass four connects start controls to the outputs they feed. For each edge into a start
     * control it finds the output targets on the matching channel and, if there are any, one
     * source chosen by getSourceForStartControlToOutput, which is connected to each target. Every
     * other edge kind is recorded as unhandled.
     */
    private void connectSubWorkflowsHandleStartControlsToOutput(final CompositeWorkflowGraph graph, final SubWorkflowGraphBuilder builders, final Collection<CompositeWorkflowEdge> unhandledEdges) {
        // Remembers source-target pairs already connected, so several edges into the same control
        // connect each pair only once. The set is local to each call, so the check covers one
        // graph level, and each recursion into a body starts with an empty set.
        final Set<Pair<ConnectionSource, ConnectionTarget>> sourceTargetPairs = new HashSet<>();
        final Collection<CompositeWorkflowEdge> edges = graph.getEdges();
        for (CompositeWorkflowEdge edge : edges) {
            if (edge instanceof CompositeWorkflowToStartOfControlEdge
                    || edge instanceof CompositeWorkflowFromStartOfControlToStartOfControlEdge
                    || edge instanceof CompositeWorkflowFromEndOfControlToStartOfControlEdge) {
                final WorkflowConnection originalConnection;
                final ControlNodeAndConnections toNodeAndConnections;
                // The three edge kinds are cast separately only to read the same two values from
                // each.
                if (edge instanceof CompositeWorkflowToStartOfControlEdge) {
                    final CompositeWorkflowToStartOfControlEdge cast = (CompositeWorkflowToStartOfControlEdge) edge;
                    originalConnection = cast.getOriginalConnection();
                    toNodeAndConnections = cast.getToNodeAndConnections();
                } else if (edge instanceof CompositeWorkflowFromStartOfControlToStartOfControlEdge) {
                    final CompositeWorkflowFromStartOfControlToStartOfControlEdge cast = (CompositeWorkflowFromStartOfControlToStartOfControlEdge) edge;
                    originalConnection = cast.getOriginalConnection();
                    toNodeAndConnections = cast.getToNodeAndConnections();
                } else if (edge instanceof CompositeWorkflowFromEndOfControlToStartOfControlEdge) {
                    final CompositeWorkflowFromEndOfControlToStartOfControlEdge cast = (CompositeWorkflowFromEndOfControlToStartOfControlEdge) edge;
                    originalConnection = cast.getOriginalConnection();
                    toNodeAndConnections = cast.getToNodeAndConnections();
                } else {
                    throw new UnsupportedOperationException("Unexpected edge " + edge);
                }
                // Only outputs fed through the control on a channel matching this edge are
                // counted.
                final Set<ConnectionTarget> targets = getTargetsForStartControlToOutputs(originalConnection, toNodeAndConnections, builders);
                if (targets.size() > 0) {
                    // The source is looked up only once targets exist, because the lookup throws
                    // when the control has no matching output connection. A non-empty target set
                    // guarantees such a connection, since the same output-and-channel filter
                    // produced the targets.
                    final ConnectionSource source = getSourceForStartControlToOutput(originalConnection, toNodeAndConnections, builders);
                    for (ConnectionTarget target : targets) {
                        final Pair<ConnectionSource, ConnectionTarget> pair = Pair.of(source, target);
                        if (!sourceTargetPairs.contains(pair)) {
                            final int originalPriority = originalConnection.getPriority();
                            final int nestingLevel = getNestingLevel(edge);
                            // Priority and nesting come from the current edge, so when several
                            // edges yield the same pair, the first edge met decides them.
                            builders.connect(source, target, originalPriority, nestingLevel);
                            sourceTargetPairs.add(pair);
                        }
                    }
                } else {
                    unhandledEdges.add(edge);
                }
            } else {
                unhandledEdges.add(edge);
            }
        }
        final Collection<CompositeWorkflowNode> nodes = graph.getNodes();
        for (CompositeWorkflowNode node : nodes) {
            if (node instanceof CompositeWorkflowControlNode) {
                final CompositeWorkflowControlNode controlNode = (CompositeWorkflowControlNode) node;
                final CompositeWorkflowGraph body = controlNode.getBody();
                connectSubWorkflowsHandleStartControlsToOutput(body, builders, unhandledEdges);
            }
        }
    }


    /**
     * Creates a new empty backcheck builder and connects its end-control source to the backcheck
     * begin target on the builder owning the element inside the backcheck target node. It returns
     * the end-control target so the caller can connect the upstream sources to it. Each call makes
     * another empty backcheck builder.
     */
    private BackcheckEndControlConnectionTarget createBackcheckEndControlConnectionTargetConnectedToDownstream(final CompositeWorkflowBackcheckFromControlToElementEdge cast, final SubWorkflowGraphBuilder builders) {
        final EmptyBackcheckSubWorkflowBuilder emptyBackcheckBuilder = builders.createEmptyBackcheckBuilder();
        final BackcheckEndControlConnectionTarget emptyBcTarget = emptyBackcheckBuilder.getEndControlTarget();
        final BackcheckEndControlInEmptyConnectionSource emptyBcSource = emptyBackcheckBuilder.getEndControlSource();
        final BackcheckBeginning toBeginning = cast.getBeginning();
        final BackcheckCompositeWorkflowControlNode toBcNode = cast.getTarget();
        final Collection<ControlNodeAndConnections> originalBeginnings = toBcNode.getAllBeginnings();
        final CompositeWorkflowElementNode toInTarget = cast.getToInTarget();
        final SubWorkflowBuilder toBuilder = builders.getBuilderFor(toInTarget);
        final InputElementBeginControlConnectionTarget target = toBuilder.getOrCreateBackcheckConnectionTarget(toBeginning, originalBeginnings);
        final WorkflowConnection originalConnection = cast.getOriginalConnection();
        // This connection carries the backcheck edge's own connection, independent of the upstream
        // sources connected later.
        builders.connect(emptyBcSource, target, originalConnection);
        return emptyBcTarget;
    }


    /**
     * Passes each source's own upstream connection instead of one shared priority.
     */
    private static void connectAllSources(final Map<ConnectionSource, WorkflowConnection> sources, final ConnectionTarget target, final int nestingLevel, final SubWorkflowGraphBuilder builders) {
        for (Entry<ConnectionSource, WorkflowConnection> entry : sources.entrySet()) {
            final ConnectionSource connectionSource = entry.getKey();
            final WorkflowConnection originalConnection = entry.getValue();
            builders.connect(connectionSource, target, originalConnection, nestingLevel);
        }
    }

    /**
     * Every source is connected with the same priority and nesting level; an empty set connects
     * nothing.
     */
    private static void connectAllSources(final Set<ConnectionSource> sources, final ConnectionTarget target, final int originalPriority, final int nestingLevel, final SubWorkflowGraphBuilder builders) {
        for (ConnectionSource source : sources) {
            builders.connect(source, target, originalPriority, nestingLevel);
        }
    }

    private static void connectAllTargets(final ConnectionSource source, final Set<ConnectionTarget> targets, final int originalPriority, final int nestingLevel, final SubWorkflowGraphBuilder builders) {
        for (ConnectionTarget target : targets) {
            builders.connect(source, target, originalPriority, nestingLevel);
        }
    }

    /**
     * Connects the cross product with one call per pair: two sources and three targets give six
     * connections, and an empty side gives none.
     */
    private static void connectAllPairs(final Set<ConnectionSource> sources, final Set<ConnectionTarget> targets, final int originalPriority, final int nestingLevel, final SubWorkflowGraphBuilder builders) {
        for (ConnectionSource source : sources) {
            connectAllTargets(source, targets, originalPriority, nestingLevel, builders);
        }
    }

    /**
     * Edges that carry no nesting are connected at level 0.
     */
    private static int getNestingLevel(final CompositeWorkflowEdge edge) {
        if (edge instanceof EdgeHavingNesting) {
            return ((EdgeHavingNesting) edge).getNestingLevel();
        } else {
            return 0;
        }
    }

    /**
     * For a preserved control the single target sits on the builder owning the preserved control
     * element. Otherwise, each element node connected to the control yields a target only if it is
     * not an output and its outgoing channel matches the connection's incoming channel. Control
     * nodes are skipped. The LinkedHashSet keeps discovery order and drops equal targets.
     */
    private Set<ConnectionTarget> getConnectionTargets(final WorkflowConnection originalConnection, final ControlNodeAndConnections toNodeAndConnections, final SubWorkflowGraphBuilder builders) throws SubWorkflowSplitterException {
        if (toNodeAndConnections instanceof PreservedControlNodeAndConnections) {
            return getConnectionTargetsForPreserved(originalConnection, (PreservedControlNodeAndConnections) toNodeAndConnections, builders);
        }
        final WorkflowElement controlElement = toNodeAndConnections.getControlWorkflowElement();
        final Set<ConnectionTarget> connectionTargets = new LinkedHashSet<>();
        final Collection<ConnectedToNode> connectedToNodes = toNodeAndConnections.getConnectedToNodes();
        for (ConnectedToNode connectedToNode : connectedToNodes) {
            final CompositeWorkflowNode target = connectedToNode.getNode();
            if (target instanceof CompositeWorkflowElementNode) {
                final CompositeWorkflowElementNode elementNode = (CompositeWorkflowElementNode) target;
                final WorkflowConnection downstreamConnection = connectedToNode.getOriginalConnection();
                // Only warns on a mismatch; the element is still considered.
                checkDownstream(originalConnection, downstreamConnection);
                // The output test comes after the warning, so outputs are also checked for the
                // downstream relation before being skipped.
                if (elementNode.isOutput()) {
                    // outputs are handled in a separate step
                    continue;
                }
                // For a non-iterate control this is true for every connection.
                if (isSourceAndTargetChannelMatching(controlElement, originalConnection, downstreamConnection)) {
                    final ConnectionTarget connectionTarget = builders.getConnectionTargetFromControl(elementNode, originalConnection, downstreamConnection);
                    connectionTargets.add(connectionTarget);
                }
            } else if (target instanceof CompositeWorkflowControlNode) {
                // handled later
            }
        }
        return connectionTargets;
    }

    /**
     * Always returns exactly one target: the preserved end control's singleton builder target, or
     * the target of the empty builder made for a non-preserved end control.
     */
    private Set<ConnectionTarget> getTargetsForControlsToControlsTargetIsEndControl(final WorkflowConnection originalConnection, final ControlNodeAndConnections toNodeAndConnections, final SubWorkflowGraphBuilder builders) {
        ControlWorkflowAsserts.assertEndAsTargetInOwnSubWorkflow();
        final ConnectionTarget target;
        if (toNodeAndConnections instanceof PreservedControlNodeAndConnections) {
            target = getTargetForControlsToControlsTargetIsPreservedEndControl(originalConnection, (PreservedControlNodeAndConnections) toNodeAndConnections, builders);
        } else {
            target = getTargetForControlsToControlsTargetIsNonPreservedEndControl(originalConnection, toNodeAndConnections, builders);
        }
        return Collections.singleton(target);
    }

    private ConnectionTarget getTargetForControlsToControlsTargetIsPreservedEndControl(final WorkflowConnection originalConnection, final PreservedControlNodeAndConnections toNodeAndConnections, final SubWorkflowGraphBuilder builders) {
        final WorkflowNode workflowNode = toNodeAndConnections.getWorkflowNode();
        final SingletonElementSubWorkflowBuilder builder = builders.getOrCreateSingletonBuilderFor(workflowNode);
        final ConnectionTarget target = builder.getOrCreateConnectionTarget(originalConnection);
        return target;
    }

    private ConnectionTarget getTargetForControlsToControlsTargetIsNonPreservedEndControl(final WorkflowConnection originalConnection, final ControlNodeAndConnections toNodeAndConnections, final SubWorkflowGraphBuilder builders) {
        final WorkflowNode workflowNode = toNodeAndConnections.getWorkflowNode();
        final EmptySubWorkflowBuilder emptyBuilder = builders.getOrCreateEmptyBuilderFor(workflowNode);
        final ConnectionTarget target = emptyBuilder.getOrCreateTarget(originalConnection);
        return target;
    }

    /**
     * A connection that does not end at the preserved control element only triggers a warning; the
     * target is still taken from the builder owning that element.
     */
    private Set<ConnectionTarget> getConnectionTargetsForPreserved(final WorkflowConnection originalConnection, final PreservedControlNodeAndConnections toNodeAndConnections, final SubWorkflowGraphBuilder builders) {
        final WorkflowElement controlElement = toNodeAndConnections.getControlWorkflowElement();
        final WorkflowElement target = originalConnection.getTarget();
        // Compared with equals, not identity.
        if (!controlElement.equals(target)) {
            warn("Expected connection to be to control-element, got " + target + " vs expected " + controlElement);
        }
        final CompositeWorkflowPreservedControlElementNode elementNode = toNodeAndConnections.getControlElementNode();
        final SubWorkflowBuilder builder = builders.getBuilderFor(elementNode);
        final ConnectionTarget connectionTarget = builder.getConnectionTargetForPreservedControl(originalConnection);
        return Collections.singleton(connectionTarget);
    }

    /**
     * Returns the control's own empty-builder target for the connection, but only when the control
     * feeds some control or output node. It returns an empty set instead when a channel-matching
     * downstream connection shares its source with a control input element of an existing builder
     * and does not end at a preserved begin control.
     */
    private Set<ConnectionTarget> getTargetsForControlsNotAlsoConnectedToOrdinaryElements(final WorkflowConnection originalConnection, final ControlNodeAndConnections toNodeAndConnections, final SubWorkflowGraphBuilder builders) {
        final Collection<ConnectedToNode> connectedToNodes = toNodeAndConnections.getConnectedToNodes();
        // A control that feeds only ordinary or input elements gets no target here.
        if (!hasAnyControlOrOutputNode(connectedToNodes)) {
            return Collections.emptySet();
        }
        final WorkflowElement controlElement = toNodeAndConnections.getControlWorkflowElement();
        for (ConnectedToNode connectedToNode : connectedToNodes) {
            final WorkflowConnection downstreamConnection = connectedToNode.getOriginalConnection();
            checkDownstream(originalConnection, downstreamConnection);
            if (isSourceAndTargetChannelMatching(controlElement, originalConnection, downstreamConnection)) {
                // When such a builder exists, the result is empty unless the downstream element is
                // a preserved begin control.
                final SubWorkflowBuilder existingBuilder = builders.getBuilderWithControlInputElementConnectedFromSameSourceAs(downstreamConnection);
                if (existingBuilder != null) {
                    final WorkflowElement downstreamTarget = downstreamConnection.getTarget();
                    if (!isPreservedBeginControl(downstreamTarget)) {
                        return Collections.emptySet();
                    }
                }
            }
        }
        // The target belongs to the empty builder for the control's own workflow node and is keyed
        // by the incoming connection.
        final WorkflowNode workflowNode = toNodeAndConnections.getWorkflowNode();
        final EmptySubWorkflowBuilder emptyBuilder = builders.getOrCreateEmptyBuilderFor(workflowNode);
        final ConnectionTarget target = emptyBuilder.getOrCreateTarget(originalConnection);
        return Collections.singleton(target);
    }

    /**
     * The output counterpart of getConnectionTargets: only output element nodes on a matching
     * channel produce targets, and no preserved-control shortcut is taken.
     */
    private Set<ConnectionTarget> getTargetsForStartControlToOutputs(final WorkflowConnection originalConnection, final ControlNodeAndConnections toNodeAndConnections, final SubWorkflowGraphBuilder builders) throws SubWorkflowSplitterException {
        final WorkflowElement controlElement = toNodeAndConnections.getControlWorkflowElement();
        final Set<ConnectionTarget> connectionTargets = new LinkedHashSet<>();
        final Collection<ConnectedToNode> connectedToNodes = toNodeAndConnections.getConnectedToNodes();
        for (ConnectedToNode connectedToNode : connectedToNodes) {
            final CompositeWorkflowNode target = connectedToNode.getNode();
            if (target instanceof CompositeWorkflowElementNode) {
                final CompositeWorkflowElementNode elementNode = (CompositeWorkflowElementNode) target;
                final WorkflowConnection downstreamConnection = connectedToNode.getOriginalConnection();
                checkDownstream(originalConnection, downstreamConnection);
                if (elementNode.isOutput()
                        && isSourceAndTargetChannelMatching(controlElement, originalConnection, downstreamConnection)) {
                    final ConnectionTarget connectionTarget = builders.getConnectionTargetFromControl(elementNode, originalConnection, downstreamConnection);
                    connectionTargets.add(connectionTarget);
                }
            } else if (target instanceof CompositeWorkflowControlNode) {
                // handled later
            }
        }
        return connectionTargets;
    }

    /**
     * Stops at the first control node or output element; ordinary and input elements never count.
     */
    private static boolean hasAnyControlOrOutputNode(final Collection<ConnectedToNode> connectedToNodes) {
        for (ConnectedToNode each : connectedToNodes) {
            final CompositeWorkflowNode node = each.getNode();
            if (node instanceof CompositeWorkflowControlNode) {
                return true;
            } else if (node instanceof CompositeWorkflowElementNode && ((CompositeWorkflowElementNode) node).isOutput()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only an element whose class key equals the iterate key is checked further; for any other
     * control, including one with a null key, every downstream connection matches. The downstream
     * relation is checked again here and only warns.
     */
    private boolean isSourceAndTargetChannelMatching(final WorkflowElement controlElement, final WorkflowConnection connectionToControl, final WorkflowConnection downstreamConnection) {
        checkDownstream(connectionToControl, downstreamConnection);
        if ("workflow_control_iterate".equals(controlElement.getClassKey())) {
            return isSourceAndTargetChannelMatchingForIterate(controlElement, connectionToControl, downstreamConnection);
        } else {
            return true;
        }
    }

    private AlgoParameters getAlgoParameters(final WorkflowElement element) {
        final AlgoParametersAccessor algoParametersAccessor = environment.getAlgoParametersAccessor();
        final AlgoParameters algoParameters = algoParametersAccessor.getAlgoParameters(element);
        return algoParameters;
    }

    /**
     * SIMPLE mode matches every pair and TANDEM compares channel indexes; any other mode throws
     * IllegalArgumentException, even in lenient mode.
     */
    private boolean isSourceAndTargetChannelMatchingForIterate(final WorkflowElement controlElement, final WorkflowConnection connectionToControl, final WorkflowConnection downstreamConnection) {
        final AlgoParameters algoParameters = getAlgoParameters(controlElement);
        // The control element's parameters are read through the environment's accessor on each
        // call.
        final IterateParameters p = new IterateParameters(algoParameters);
        final IterateChannelMode channelMode = p.getChannelMode();
        switch (channelMode) {
            case SIMPLE:
                return true;
            case TANDEM:
                return isSourceAndTargetChannelMatchingForIterateTandem(controlElement, connectionToControl, downstreamConnection);
            default:
                throw new IllegalArgumentException("Unsupported channel-mode " + channelMode);
        }
    }

    /**
     * Compares the tandem index of the channel the connection enters the control on with the index
     * of the channel the downstream connection leaves on. Example: entering on input index 1 and
     * leaving on output index 1 matches, while leaving on index 0 does not. An unknown key gives
     * -1, which fails in strict mode; in lenient mode it only warns, so two unknown keys still
     * match because -1 equals -1.
     */
    private boolean isSourceAndTargetChannelMatchingForIterateTandem(final WorkflowElement controlElement, final WorkflowConnection connectionToControl, final WorkflowConnection downstreamConnection) {
        final AlgoParametersAccessor algoParametersAccessor = environment.getAlgoParametersAccessor();
        final WarningReceiver warningReceiver = environment.getWarningReceiver();
        final String toControlChannelClassKey = SplitInternalUtils.getOriginalToChannelClassKeyExpectBeginControl(connectionToControl, algoParametersAccessor, warningReceiver);
        final int toControlChannelIndex = TandemChannels.getInputChannelIndexByClassKey(toControlChannelClassKey);
        // In strict mode the exception is thrown here and no comparison is made.
        if (toControlChannelIndex == -1) {
            warnOrFailIfStrict("Unexpected incoming connection channel: " + toControlChannelClassKey, controlElement);
        }
        final String fromControlChannelClassKey = SplitInternalUtils.getOriginalFromChannelClassKeyExpectBeginControl(downstreamConnection, algoParametersAccessor, warningReceiver);
        final int fromControlChannelIndex = TandemChannels.getOutputChannelIndexByClassKey(fromControlChannelClassKey);
        if (fromControlChannelIndex == -1) {
            warnOrFailIfStrict("Unexpected outgoing connection channel: " + fromControlChannelClassKey, controlElement);
        }
        return (toControlChannelIndex == fromControlChannelIndex);
    }

    /**
     * Returns the key set of the ordered map, so the sources keep the order in which their
     * upstream elements were listed.
     */
    private Set<ConnectionSource> getConnectionSources(final WorkflowConnection originalConnection, final ControlNodeAndConnections fromNodeAndConnections, final SubWorkflowGraphBuilder builders) throws SubWorkflowSplitterException {
        final Map<ConnectionSource, WorkflowConnection> withOriginals = getConnectionSourcesAndOriginalConnections(originalConnection, fromNodeAndConnections, builders);
        return withOriginals.keySet();
    }

    /**
     * For a preserved control the single source is the preserved control element's source, paired
     * with the edge's connection. Otherwise each element feeding the control gives a source paired
     * with its own upstream connection, and control nodes are skipped.
     */
    private Map<ConnectionSource, WorkflowConnection> getConnectionSourcesAndOriginalConnections(final WorkflowConnection originalConnection, final ControlNodeAndConnections fromNodeAndConnections, final SubWorkflowGraphBuilder builders) throws SubWorkflowSplitterException {
        if (fromNodeAndConnections instanceof PreservedControlNodeAndConnections) {
            final ConnectionSource connectionSource = getConnectionSourceForPreserved(originalConnection, (PreservedControlNodeAndConnections) fromNodeAndConnections, builders);
            return Collections.singletonMap(connectionSource, originalConnection);
        }
        final Map<ConnectionSource, WorkflowConnection> result = new LinkedHashMap<>();
        final Collection<ConnectedToNode> connectedToNodes = fromNodeAndConnections.getConnectedToNodes();
        for (ConnectedToNode connectedToNode : connectedToNodes) {
            final CompositeWorkflowNode source = connectedToNode.getNode();
            if (source instanceof CompositeWorkflowElementNode) {
                final CompositeWorkflowElementNode elementNode = (CompositeWorkflowElementNode) source;
                final WorkflowConnection upstreamConnection = connectedToNode.getOriginalConnection();
                checkUpstream(originalConnection, upstreamConnection);
                final ConnectionSource connectionSource = builders.getConnectionSource(elementNode, upstreamConnection);
                // Looking up before the put detects a second upstream connection that maps to the
                // same source.
                final WorkflowConnection existingConnection = result.get(connectionSource);
                if (existingConnection != null) {
                    warn("Got multiple connections for " + connectionSource + ": " + upstreamConnection + " and " + existingConnection);
                }
                // The later connection replaces the earlier one for that source.
                result.put(connectionSource, upstreamConnection);
            } else if (source instanceof CompositeWorkflowControlNode) {
                // handled later
            }
        }
        return result;
    }

    /**
     * Returns at most one source. For a preserved control it is the preserved element's source.
     * Otherwise it is the source, for the edge's connection, on the builder of the first
     * non-output element that leaves the control on the same channel as the edge; if there is no
     * such element the set is empty.
     */
    private Set<ConnectionSource> getSourcesForControlsToControlsSourceIsStartControl(final WorkflowConnection originalConnection, final ControlNodeAndConnections fromNodeAndConnections, final SubWorkflowGraphBuilder builders) {
        if (fromNodeAndConnections instanceof PreservedControlNodeAndConnections) {
            final ConnectionSource connectionSource = getConnectionSourceForPreserved(originalConnection, (PreservedControlNodeAndConnections) fromNodeAndConnections, builders);
            return Collections.singleton(connectionSource);
        }
        final WorkflowElement controlElement = fromNodeAndConnections.getControlWorkflowElement();
        final Collection<ConnectedToNode> connectedToNodes = fromNodeAndConnections.getConnectedToNodes();
        for (ConnectedToNode connectedToNode : connectedToNodes) {
            final CompositeWorkflowNode source = connectedToNode.getNode();
            if (source instanceof CompositeWorkflowElementNode) {
                final CompositeWorkflowElementNode elementNode = (CompositeWorkflowElementNode) source;
                final WorkflowConnection siblingConnection = connectedToNode.getOriginalConnection();
                checkSiblingBySource(originalConnection, siblingConnection);
                // Outputs are skipped even when their channel matches.
                if (elementNode.isOutput()) {
                    continue;
                }
                // Compares the from-channels of the edge and the sibling connection, which both
                // leave the source control.
                if (isSourceChannelsMatching(controlElement, originalConnection, siblingConnection)) {
                    final SubWorkflowBuilder builder = builders.getBuilderFor(elementNode);
                    final ConnectionSource connectionSource = builder.getOrCreateConnectionSource(originalConnection);
                    return Collections.singleton(connectionSource);
                }
            } else if (source instanceof CompositeWorkflowControlNode) {
                // these can be ignored here
            }
        }
        return Collections.emptySet();
    }

    /**
     * A connection that does not start at the preserved control element only warns; the source
     * still comes from that element's node.
     */
    private ConnectionSource getConnectionSourceForPreserved(final WorkflowConnection originalConnection, final PreservedControlNodeAndConnections fromNodeAndConnections, final SubWorkflowGraphBuilder builders) {
        final WorkflowElement controlElement = fromNodeAndConnections.getControlWorkflowElement();
        final WorkflowElement source = originalConnection.getSource();
        if (!controlElement.equals(source)) {
            warn("Expected connection to be from control-element, got " + source + " vs expected " + controlElement);
        }
        final CompositeWorkflowPreservedControlElementNode elementNode = fromNodeAndConnections.getControlElementNode();
        final ConnectionSource connectionSource = builders.getConnectionSource(elementNode, originalConnection);
        return connectionSource;
    }

    /**
     * Dispatches on whether the end control is preserved; both branches give at most one source.
     */
    private Set<ConnectionSource> getSourcesForControlsConnectedToUpstreamControlsSourceIsEndControl(final WorkflowConnection originalConnection, final ControlNodeAndConnections fromNodeAndConnections, final SubWorkflowGraphBuilder builders) {
        ControlWorkflowAsserts.assertEndAsTargetInOwnSubWorkflow();
        if (fromNodeAndConnections instanceof PreservedControlNodeAndConnections) {
            return getSourcesForControlsConnectedToUpstreamControlsSourceIsPreservedEndControl(originalConnection, (PreservedControlNodeAndConnections) fromNodeAndConnections, builders);
        } else {
            return getSourcesForControlsConnectedToUpstreamControlsSourceIsNonPreservedEndControl(originalConnection, fromNodeAndConnections, builders);
        }
    }

    /**
     * Returns the singleton builder's source for the connection only when a singleton builder
     * already exists for the end control's node and a non-singleton builder also exists for an
     * element node wrapping that node. If either condition is missing, the set is empty.
     */
    private Set<ConnectionSource> getSourcesForControlsConnectedToUpstreamControlsSourceIsPreservedEndControl(final WorkflowConnection originalConnection, final PreservedControlNodeAndConnections fromNodeAndConnections, final SubWorkflowGraphBuilder builders) {
        final WorkflowNode workflowNode = fromNodeAndConnections.getWorkflowNode();
        // May be null, and no builder is created here.
        final SingletonElementSubWorkflowBuilder builder = builders.getSingletonBuilderForIfExists(workflowNode);
        if (builder != null) {
            final CompositeWorkflowElementNode asElementNode = new CompositeWorkflowElementNode(workflowNode);
            // A new element node wrapping the workflow node serves as the lookup key.
            final boolean alreadyIncluded = !builders.hasNonSingletonBuilderFor(asElementNode);
            if (!alreadyIncluded) {
                final ConnectionSource source = builder.getOrCreateConnectionSource(originalConnection);
                return Collections.singleton(source);
            } else {
                // not relevant
                return Collections.emptySet();
            }
        } else {
            // not relevant
            return Collections.emptySet();
        }
    }

    /**
     * Gives a source only when at least one control node feeds this end control. The first control
     * node found returns the control's own empty-builder source, so element nodes feeding the
     * control are ignored apart from the upstream check on connections met before it.
     */
    private Set<ConnectionSource> getSourcesForControlsConnectedToUpstreamControlsSourceIsNonPreservedEndControl(final WorkflowConnection originalConnection, final ControlNodeAndConnections fromNodeAndConnections, final SubWorkflowGraphBuilder builders) {
        final Collection<ConnectedToNode> connectedToNodes = fromNodeAndConnections.getConnectedToNodes();
        if (!hasAnyControlNode(connectedToNodes)) {
            return Collections.emptySet();
        }
        for (ConnectedToNode connectedToNode : connectedToNodes) {
            final WorkflowConnection upstreamConnection = connectedToNode.getOriginalConnection();
            checkUpstream(originalConnection, upstreamConnection);
            final CompositeWorkflowNode source = connectedToNode.getNode();
            // Element nodes in the list are passed over after the upstream check.
            if (source instanceof CompositeWorkflowControlNode) {
                ControlWorkflowAsserts.assertEndAsTargetInOwnSubWorkflow();
                final WorkflowNode workflowNode = fromNodeAndConnections.getWorkflowNode();
                final EmptySubWorkflowBuilder emptyBuilder = builders.getOrCreateEmptyBuilderFor(workflowNode);
                final ConnectionSource connectionSource = emptyBuilder.getOrCreateSource(originalConnection);
                return Collections.singleton(connectionSource);
            }
        }
        return Collections.emptySet();
    }

    /**
     * The source-side twin of the start-control target rule. It gives the control's empty-builder
     * source only if the control connects to some control node. It returns an empty set instead
     * when a same-channel sibling connection shares its source with a control input element of an
     * existing builder and does not end at a preserved begin control.
     */
    private Set<ConnectionSource> getSourcesForControlsNotAlsoConnectedToOrdinaryElementsSourceIsStartControl(final WorkflowConnection originalConnection, final ControlNodeAndConnections fromNodeAndConnections, final SubWorkflowGraphBuilder builders) {
        final Collection<ConnectedToNode> connectedToNodes = fromNodeAndConnections.getConnectedToNodes();
        if (!hasAnyControlNode(connectedToNodes)) {
            return Collections.emptySet();
        }
        final WorkflowElement controlElement = fromNodeAndConnections.getControlWorkflowElement();
        for (ConnectedToNode connectedToNode : connectedToNodes) {
            final WorkflowConnection siblingConnection = connectedToNode.getOriginalConnection();
            checkSiblingBySource(originalConnection, siblingConnection);
            if (isSourceChannelsMatching(controlElement, originalConnection, siblingConnection)) {
                final SubWorkflowBuilder existingBuilder = builders.getBuilderWithControlInputElementConnectedFromSameSourceAs(siblingConnection);
                if (existingBuilder != null) {
                    final WorkflowElement siblingTarget = siblingConnection.getTarget();
                    if (!isPreservedBeginControl(siblingTarget)) {
                        return Collections.emptySet();
                    }
                }
            }
        }
        final WorkflowNode workflowNode = fromNodeAndConnections.getWorkflowNode();
        final EmptySubWorkflowBuilder emptyBuilder = builders.getOrCreateEmptyBuilderFor(workflowNode);
        final ConnectionSource source = emptyBuilder.getOrCreateSource(originalConnection);
        return Collections.singleton(source);
    }


    /**
     * First picks the first connection from the control to an output on a matching channel, and
     * throws if there is none. The source is then keyed by that output connection. The first
     * matching ordinary downstream element's builder supplies it, with a warning if it is not a
     * begin-control source; without such an element, the control's empty builder supplies it.
     */
    private ConnectionSource getSourceForStartControlToOutput(final WorkflowConnection connectionToBeginControl, final ControlNodeAndConnections toNodeAndConnections, final SubWorkflowGraphBuilder builders) {
        final WorkflowElement controlElement = toNodeAndConnections.getControlWorkflowElement();
        final Collection<ConnectedToNode> connectedToNodes = toNodeAndConnections.getConnectedToNodes();
        WorkflowConnection connectionToOutput = null;
        for (ConnectedToNode connectedToNode : connectedToNodes) {
            final CompositeWorkflowNode target = connectedToNode.getNode();
            // Only output element nodes are considered in this first loop.
            if (target instanceof CompositeWorkflowElementNode && ((CompositeWorkflowElementNode) target).isOutput()) {
                final WorkflowConnection downstreamConnection = connectedToNode.getOriginalConnection();
                if (isSourceAndTargetChannelMatching(controlElement, connectionToBeginControl, downstreamConnection)) {
                    connectionToOutput = connectedToNode.getOriginalConnection();
                    break;
                }
            }
        }
        // This exception is thrown without a throws clause on the method, so
        // SubWorkflowSplitterException is unchecked, and methods here may raise it whether or not
        // they declare it.
        if (connectionToOutput == null) {
            throw new SubWorkflowSplitterException("No connections to output element");
        }
        for (ConnectedToNode connectedToNode : connectedToNodes) {
            final CompositeWorkflowNode target = connectedToNode.getNode();
            if (target instanceof CompositeWorkflowElementNode) {
                final CompositeWorkflowElementNode elementNode = (CompositeWorkflowElementNode) target;
                final WorkflowConnection downstreamConnection = connectedToNode.getOriginalConnection();
                checkDownstream(connectionToBeginControl, downstreamConnection);
                if (elementNode.isOutput()) {
                    continue;
                }
                if (isSourceAndTargetChannelMatching(controlElement, connectionToBeginControl, downstreamConnection)) {
                    final SubWorkflowBuilder builder = builders.getBuilderFor(elementNode);
                    final ConnectionSource source = builder.getOrCreateConnectionSource(connectionToOutput);
                    // Only warns; the source is returned anyway.
                    if (!(source instanceof BeginControlAsConnectionSource)) {
                        warn("Expected begin-control-source, got " + source);
                    }
                    return source;
                }
            }
        }
        // Reached when no ordinary downstream element leaves the control on a matching channel.
        final WorkflowNode workflowNode = toNodeAndConnections.getWorkflowNode();
        final EmptySubWorkflowBuilder emptyBuilder = builders.getOrCreateEmptyBuilderFor(workflowNode);
        final ConnectionSource emptySource = emptyBuilder.getOrCreateSource(connectionToOutput);
        return emptySource;
    }


    /**
     * True on the first control node; element nodes, outputs included, never count.
     */
    private static boolean hasAnyControlNode(final Collection<ConnectedToNode> connectedToNodes) {
        for (ConnectedToNode each : connectedToNodes) {
            final CompositeWorkflowNode node = each.getNode();
            if (node instanceof CompositeWorkflowControlNode) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares the from-channel class keys of two connections that leave the same control. A
     * missing key on both sides counts as a match and a missing key on exactly one side as a
     * mismatch, each missing key producing a warning; otherwise the keys must be equal. Example:
     * "a" and "a" match, "a" and null do not, and null and null do.
     */
    private boolean isSourceChannelsMatching(final WorkflowElement controlElement, final WorkflowConnection connectionFromControl, final WorkflowConnection siblingConnection) {
        checkSiblingBySource(connectionFromControl, siblingConnection);
        final AlgoParametersAccessor algoParametersAccessor = environment.getAlgoParametersAccessor();
        final WarningReceiver warningReceiver = environment.getWarningReceiver();
        final String lhsFromChannelClassKey = SplitInternalUtils.getOriginalFromChannelClassKeyExpectBeginControl(connectionFromControl, algoParametersAccessor, warningReceiver);
        final String rhsFromChannelClassKey = SplitInternalUtils.getOriginalFromChannelClassKeyExpectBeginControl(siblingConnection, algoParametersAccessor, warningReceiver);
        if (lhsFromChannelClassKey == null || rhsFromChannelClassKey == null) {
            if (lhsFromChannelClassKey == null) {
                warn("No from-channel on " + connectionFromControl);
            }
            if (rhsFromChannelClassKey == null) {
                warn("No to-channel on " + siblingConnection);
            }
            // True only when both keys are null.
            return (lhsFromChannelClassKey == null && rhsFromChannelClassKey == null);
        }
        return lhsFromChannelClassKey.equals(rhsFromChannelClassKey);
    }


    /**
     * An element with no begin-control type is never preserved.
     */
    private boolean isPreservedBeginControl(final WorkflowElement downstreamElement) {
        final BeginControlType beginControlType = BeginControlType.tryGetBeginControlType(downstreamElement);
        if (beginControlType == null) {
            return false;
        }
        return beginControlType.isPreserveInSplit();
    }

    /**
     * Only warns when the downstream connection does not start where the original connection ends;
     * the caller carries on either way. The two checks below follow the same pattern.
     */
    private void checkDownstream(final WorkflowConnection originalConnection, final WorkflowConnection downstreamConnection) {
        if (!originalConnection.getTarget().equals(downstreamConnection.getSource())) {
            warn("Not downstream: " + originalConnection + " vs " + downstreamConnection);
        }
    }


    /**
     * Expects both connections to leave the same element.
     */
    private void checkSiblingBySource(final WorkflowConnection originalConnection, final WorkflowConnection siblingConnection) {
        if (!originalConnection.getSource().equals(siblingConnection.getSource())) {
            warn("Not source sibling: " + originalConnection + " vs " + siblingConnection);
        }
    }

    /**
     * Expects the upstream connection to end where the original connection starts.
     */
    private void checkUpstream(final WorkflowConnection originalConnection, final WorkflowConnection upstreamConnection) {
        if (!originalConnection.getSource().equals(upstreamConnection.getTarget())) {
            warn("Not upstream: " + originalConnection + " vs " + upstreamConnection);
        }
    }


    /**
     * Sorts the level's nodes into inputs, outputs and ordinary elements, and records for each
     * control node the element nodes downstream of its end and upstream of its start. Only
     * ordinary elements are split using that dependency data. Inputs and outputs are then added to
     * every cluster they connect to directly, so an input feeding two clusters belongs to both,
     * and one feeding none belongs to no cluster. A node that is neither an element nor a control
     * throws UnsupportedOperationException.
     */
    private static Collection<Cluster<CompositeWorkflowElementNode>> splitElementsIntoClustersByDependency(final CompositeWorkflowGraph graph, final Map<WorkflowNode, CompositeWorkflowElementNode> originalToElementNode) {
        final Collection<CompositeWorkflowNode> nodes = graph.getNodes();
        final Collection<CompositeWorkflowElementNode> inputNodes = new ArrayList<>();
        final Collection<CompositeWorkflowElementNode> outputNodes = new ArrayList<>();
        final Collection<CompositeWorkflowElementNode> elementNodes = new ArrayList<>();
        final Map<CompositeWorkflowControlNode, Collection<CompositeWorkflowElementNode>> controlNodeToDownstream = new HashMap<>();
        final Map<CompositeWorkflowControlNode, Collection<CompositeWorkflowElementNode>> controlNodeToUpstream = new HashMap<>();
        for (CompositeWorkflowNode node : nodes) {
            if (node instanceof CompositeWorkflowElementNode) {
                final CompositeWorkflowElementNode cast = (CompositeWorkflowElementNode) node;
                // Input is tested before output, so a node reporting both is treated as an input.
                if (cast.isInput()) {
                    inputNodes.add(cast);
                } else if (cast.isOutput()) {
                    outputNodes.add(cast);
                } else {
                    elementNodes.add(cast);
                }
            } else if (node instanceof CompositeWorkflowControlNode) {
                final CompositeWorkflowControlNode controlNode = (CompositeWorkflowControlNode) node;
                // The map spans this level and all nested bodies, so these dependency sets can
                // hold element nodes from inside bodies.
                final Collection<CompositeWorkflowElementNode> downstream = getAllDownstreamElementNodes(graph, controlNode, originalToElementNode);
                controlNodeToDownstream.put(controlNode, downstream);
                final Collection<CompositeWorkflowElementNode> upstream = getAllUpstreamElementNodes(graph, controlNode, originalToElementNode);
                controlNodeToUpstream.put(controlNode, upstream);
            } else {
                throw new UnsupportedOperationException("Unexpected node " + node.getClass());
            }
        }
        final UpAndDownstreamSplitting<CompositeWorkflowElementNode, CompositeWorkflowControlNode> splitting = UpAndDownstreamSplitting.splitByUpAndDownstream(elementNodes, controlNodeToDownstream, controlNodeToUpstream);
        final Collection<Cluster<CompositeWorkflowElementNode>> result = splitting.getAllClusters();
        // Inputs are attached first, then outputs, each to every cluster that uses it.
        addInputNodesInUse(graph, inputNodes, result);
        addOutputNodesInUse(graph, outputNodes, result);
        return result;
    }


    /**
     * Tests every input against every cluster, scanning all edges each time, so the cost grows
     * with inputs times clusters times edges.
     */
    private static void addInputNodesInUse(final CompositeWorkflowGraph graph, final Collection<CompositeWorkflowElementNode> inputNodes, final Collection<Cluster<CompositeWorkflowElementNode>> clusters) {
        for (CompositeWorkflowElementNode inputNode : inputNodes) {
            for (Cluster<CompositeWorkflowElementNode> cluster : clusters) {
                if (isUsingInputNode(graph, inputNode, cluster)) {
                    cluster.add(inputNode);
                }
            }
        }
    }

    /**
     * True when a connection edge of this level runs from the input straight to a cluster member;
     * indirect use does not count.
     */
    private static boolean isUsingInputNode(final CompositeWorkflowGraph graph, final CompositeWorkflowElementNode inputNode, final Cluster<CompositeWorkflowElementNode> cluster) {
        final Collection<CompositeWorkflowEdge> edges = graph.getEdges();
        for (CompositeWorkflowEdge edge : edges) {
            if (edge instanceof CompositeWorkflowConnectionEdge) {
                final CompositeWorkflowConnectionEdge cast = (CompositeWorkflowConnectionEdge) edge;
                if (inputNode.equals(cast.getSource())) {
                    final CompositeWorkflowElementNode target = cast.getTarget();
                    if (cluster.contains(target)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Same rule as for inputs, with the edge running from a cluster member into the output.
     */
    private static void addOutputNodesInUse(final CompositeWorkflowGraph graph, final Collection<CompositeWorkflowElementNode> outputNodes, final Collection<Cluster<CompositeWorkflowElementNode>> clusters) {
        for (CompositeWorkflowElementNode outputNode : outputNodes) {
            for (Cluster<CompositeWorkflowElementNode> cluster : clusters) {
                if (isUsingOutputNode(graph, outputNode, cluster)) {
                    cluster.add(outputNode);
                }
            }
        }
    }

    private static boolean isUsingOutputNode(final CompositeWorkflowGraph graph, final CompositeWorkflowElementNode outputNode, final Cluster<CompositeWorkflowElementNode> cluster) {
        final Collection<CompositeWorkflowEdge> edges = graph.getEdges();
        for (CompositeWorkflowEdge edge : edges) {
            if (edge instanceof CompositeWorkflowConnectionEdge) {
                final CompositeWorkflowConnectionEdge cast = (CompositeWorkflowConnectionEdge) edge;
                if (outputNode.equals(cast.getTarget())) {
                    final CompositeWorkflowElementNode source = cast.getSource();
                    if (cluster.contains(source)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }


    /**
     * Seeds with the targets of end-of-control edges leaving this control, then adds each seed and
     * the element nodes for whatever its original node lists as downstream. Nodes added from a
     * seed's downstream list are not expanded further. The LinkedHashSet removes duplicates and
     * keeps first-seen order.
     */
    private static Collection<CompositeWorkflowElementNode> getAllDownstreamElementNodes(final CompositeWorkflowGraph graph, final CompositeWorkflowControlNode controlNode, final Map<WorkflowNode, CompositeWorkflowElementNode> originalToElementNode) {
        final Collection<CompositeWorkflowEdge> edges = graph.getEdges();
        final Queue<CompositeWorkflowElementNode> toVisit = new LinkedList<>();
        for (CompositeWorkflowEdge edge : edges) {
            if (edge instanceof CompositeWorkflowFromEndOfControlEdge) {
                final CompositeWorkflowFromEndOfControlEdge cast = (CompositeWorkflowFromEndOfControlEdge) edge;
                if (controlNode.equals(cast.getSource())) {
                    toVisit.add(cast.getTarget());
                }
            }
        }
        final Collection<CompositeWorkflowElementNode> distinct = new LinkedHashSet<CompositeWorkflowElementNode>();
        // The queue is only iterated, never polled or extended inside the loop, which is why only
        // one step beyond the seeds is taken.
        for (CompositeWorkflowElementNode each : toVisit) {
            distinct.add(each);
            final Collection<WorkflowNode> downstream = each.getOriginalNode().getDownstream();
            for (WorkflowNode eachDownstream : downstream) {
                // Downstream nodes with no element node in the map give null and are dropped.
                final CompositeWorkflowElementNode downstreamElementNode = originalToElementNode.get(eachDownstream);
                if (downstreamElementNode != null) {
                    distinct.add(downstreamElementNode);
                }
            }
        }
        final Collection<CompositeWorkflowElementNode> result = new ArrayList<>(distinct);
        return result;
    }


    /**
     * Seeds with the sources of three edge kinds: edges into this control's start, nested edges
     * whose same-level control is this one, and edges into nodes inside a control whose same-level
     * control is this one. It then adds each seed and the element nodes for its original node's
     * upstream list, without expanding those further.
     */
    private static Collection<CompositeWorkflowElementNode> getAllUpstreamElementNodes(final CompositeWorkflowGraph graph, final CompositeWorkflowControlNode controlNode, final Map<WorkflowNode, CompositeWorkflowElementNode> originalToElementNode) {
        final Collection<CompositeWorkflowEdge> edges = graph.getEdges();
        final Queue<CompositeWorkflowElementNode> toVisit = new LinkedList<>();
        for (CompositeWorkflowEdge edge : edges) {
            // Nested edges are tested first, so such an edge is matched by its same-level control
            // rather than by its own target.
            if (edge instanceof CompositeWorkflowToStartOfControlNestedEdge) {
                final CompositeWorkflowToStartOfControlNestedEdge cast = (CompositeWorkflowToStartOfControlNestedEdge) edge;
                if (controlNode.equals(cast.getControlNodeOnSameLevel())) {
                    toVisit.add(cast.getSource());
                }
            } else if (edge instanceof CompositeWorkflowToStartOfControlEdge) {
                final CompositeWorkflowToStartOfControlEdge cast = (CompositeWorkflowToStartOfControlEdge) edge;
                if (controlNode.equals(cast.getTarget())) {
                    toVisit.add(cast.getSource());
                }
            } else if (edge instanceof CompositeWorkflowIntoNodeInControlEdge) {
                final CompositeWorkflowIntoNodeInControlEdge cast = (CompositeWorkflowIntoNodeInControlEdge) edge;
                if (controlNode.equals(cast.getControlNodeOnSameLevel())) {
                    toVisit.add(cast.getSource());
                }
            }
        }
        final Collection<CompositeWorkflowElementNode> distinct = new LinkedHashSet<CompositeWorkflowElementNode>();
        for (CompositeWorkflowElementNode each : toVisit) {
            distinct.add(each);
            final Collection<WorkflowNode> upstream = each.getOriginalNode().getUpstream();
            for (WorkflowNode eachUpstream : upstream) {
                final CompositeWorkflowElementNode upstreamElementNode = originalToElementNode.get(eachUpstream);
                if (upstreamElementNode != null) {
                    distinct.add(upstreamElementNode);
                }
            }
        }
        final Collection<CompositeWorkflowElementNode> result = new ArrayList<>(distinct);
        return result;
    }


    /**
     * Covers this level and every nested body; if two element nodes share an original node, the
     * one met later wins.
     */
    private static Map<WorkflowNode, CompositeWorkflowElementNode> getOriginalToElementNode(final CompositeWorkflowGraph graph) {
        final Map<WorkflowNode, CompositeWorkflowElementNode> result = new HashMap<>();
        doGetOriginalToElementNode(graph, result);
        return result;
    }


    private static void doGetOriginalToElementNode(final CompositeWorkflowGraph graph, final Map<WorkflowNode, CompositeWorkflowElementNode> result) {
        final Collection<CompositeWorkflowNode> nodes = graph.getNodes();
        for (CompositeWorkflowNode node : nodes) {
            if (node instanceof CompositeWorkflowElementNode) {
                final CompositeWorkflowElementNode elementNode = (CompositeWorkflowElementNode) node;
                result.put(elementNode.getOriginalNode(), elementNode);
            } else if (node instanceof CompositeWorkflowControlNode) {
                // Bodies write into the same map, so one map serves every depth.
                doGetOriginalToElementNode(((CompositeWorkflowControlNode) node).getBody(), result);
            }
        }
    }


    /**
     * In strict mode it throws an element-related exception naming the element; otherwise it only
     * warns, with the element's name put in front of the message.
     */
    private void warnOrFailIfStrict(final String messageNotListingElement, final WorkflowElement workflowElement) {
        if (isStrict()) {
            throw new SubWorkflowSplitterElementRelatedException(messageNotListingElement, Collections.singleton(workflowElement));
        } else {
            warn("For workflow element " + workflowElement.getName() + ": " + messageNotListingElement);
        }
    }

    /**
     * Any mode other than STRICT counts as lenient.
     */
    private boolean isStrict() {
        final SubWorkflowSplitterValidationMode validationMode = settings.getValidationMode();
        return SubWorkflowSplitterValidationMode.STRICT == validationMode;
    }

    /**
     * Every warning of this class goes through the environment's receiver together with this
     * class's logger.
     */
    private void warn(final String message) {
        final WarningReceiver warningReceiver = environment.getWarningReceiver();
        warningReceiver.warn(LOGGER, message);
    }


}
