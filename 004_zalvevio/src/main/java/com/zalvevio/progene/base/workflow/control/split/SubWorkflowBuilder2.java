/*
 * Turns a Workflow into a SubWorkflowGraph in stages. createGraph first rejects elements that fail
 * a per-element cycle visit. SplitWorkflowBuilder then produces a SplitGraph of element nodes and
 * body nodes, where each body node holds a nested SplitGraph. connectNodes groups the element
 * nodes and opens one sub-workflow per group on a SubWorkflowGraphBuilder, going one level deeper
 * for each body node. checkEdges rejects unsupported link kinds, and connectEdges runs four passes
 * that connect what they can through ConnectionSource and ConnectionTarget objects from the
 * builder; links that no pass connects are an error unless they feed a tandem input channel.
 */
package com.zalvevio.progene.base.workflow.control.split;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.logging.ClcLogger;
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
import com.zalvevio.api.clc.base.workflow.control.subworkflow.OutputElementEndControlConnectionSource;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.SubWorkflowGraph;
import com.zalvevio.progene.base.workflow.StronglyConnectedComponents;
import com.zalvevio.progene.base.workflow.control.LogHandler;
import com.zalvevio.progene.base.workflow.control.SplitUpValidator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.slf4j.Logger;

/**
 * No per-call state is kept in fields. Each createGraph call makes its own SplitGraph and
 * SubWorkflowGraphBuilder, and passes that builder down through every helper as an argument; the
 * only shared state is the context and the validation policy.
 */
public class SubWorkflowBuilder2 {
    /**
     * Not logged to directly: logMessage hands this logger to the context's LogHandler, so every
     * diagnostic below goes through that handler.
     */
    private static final Logger logger = ClcLogger.getLogger(ClcLogger.Core, SubWorkflowBuilder2.class);

    /**
     * Supplies the AlgoParametersAccessor used to read iterate parameters and channel class keys,
     * and the LogHandler used for diagnostics. Both are fetched anew on each use rather than
     * cached.
     */
    private final SplitContext context;

    /**
     * isStrict compares this policy's settings to SplitStrictness.STRICT. Under STRICT, tandem
     * channel mismatches throw ElementsException instead of being logged, and createGraph also
     * runs SplitUpValidator on the result. The same object is handed to each
     * SubWorkflowGraphBuilder when it is created.
     */
    private SplitOptions validationPolicy = SplitOptions.DEFAULT;


    /**
     * Uses whatever SplitSettings.create() returns as the split context.
     */
    public SubWorkflowBuilder2() {
        this(SplitSettings.create());
    }

    /**
     * The context is stored as given. createGraph dereferences it right after the cycle check, so
     * it must not be null.
     */
    public SubWorkflowBuilder2(SplitContext context) {
        this.context = context;
    }


    /**
     * Creates the sub-workflow graph for the given workflow.
     */
    public SubWorkflowGraph createGraph(Workflow workflow) throws ControlException {
        // Runs before splitting, so SplitWorkflowBuilder only sees workflows in which every
        // element passed the cycle visit. A failure surfaces as CycleException, which passes out
        // of this method unchanged.
        validateElements(workflow);

        // Split the workflow into a graph of element nodes and body nodes.
        final SplitGraph splitGraph;
        // The splitter reads element parameters through the same accessor and logs through the
        // same handler that the edge passes below use.
        try {
            final AlgoParametersAccessor accessor = this.context.getParametersAccessor();
            final LogHandler logHandler = this.context.getControlInfo();

            splitGraph = new SplitWorkflowBuilder(accessor, logHandler).split(workflow);
        } catch (NodesException ne) {
            // Keeps the name and element list of the NodesException but re-raises it as
            // ElementsException, with the original as cause.
            throw new ElementsException(ne.getName(), ne.getElements(), ne);
        }

        // Construct the actual sub-workflow graph from the split graph.
        final SubWorkflowGraph graph;
        try {
            // The builder gets the original workflow as well as the context and policy, so it can
            // resolve sources and targets against real WorkflowElements.
            final SubWorkflowGraphBuilder builder
                    = new SubWorkflowGraphBuilder(workflow, this.context, this.validationPolicy);

            // Order matters here. connectNodes creates the sub-workflows that connectEdges later
            // looks up through builderFor. checkEdges throws on unsupported patterns before any
            // edge is connected, and buildGraph runs only after every pass has finished.
            connectNodes(splitGraph, builder);
            checkEdges(splitGraph);
            connectEdges(splitGraph, builder);
            graph = builder.buildGraph();
        } catch (SplitFailureException sfe) {
            // Only SplitFailureException is wrapped. Other runtime exceptions raised by the
            // passes, such as ElementsException or UnsupportedOperationException, leave
            // createGraph unchanged.
            throw new ControlException(sfe);
        }

        // In strict mode the result is validated as well.
        try {
            // The extra validation runs only in strict mode. Its checked ValidationException
            // becomes SanityCheckException, while a NodesException from inside passes through as
            // the same object.
            if (isStrict()) {
                try {
                    SplitUpValidator.validate(graph);
                } catch (com.zalvevio.progene.base.workflow.control.ValidationException e) {
                    throw new SanityCheckException(e);
                }
            }
        } catch (NodesException n) {
            // rethrow returns its argument, so this rethrows the original NodesException rather
            // than wrapping it.
            throw rethrow(n);
        }

        return graph;
    }

    /**
     * Sets policy for handling problematic workflows.
     */
    public void setValidationPolicy(SplitOptions validationPolicy) {
        // Takes effect at once for isStrict, and for any SubWorkflowGraphBuilder created after
        // this call. The policy must not be null, because isStrict calls getSettings on it.
        this.validationPolicy = validationPolicy;
    }

    /**
     * Checks every workflow element of the given workflow, and throws an exception listing
     * the elements that failed the check.
     */
    private static void validateElements(Workflow workflow) throws CycleException {
        // An empty workflow has no elements, so nothing fails and the method returns normally.
        final Collection<WorkflowElement> elements = workflow.getWorkflowElements();
        final Collection<WorkflowElement> failedElements = new ArrayList<WorkflowElement>();
        for (WorkflowElement element : elements) {
            // A fresh StronglyConnectedComponents is made for each element, so no visit state
            // carries over from one element's check to the next.
            final StronglyConnectedComponents components = new StronglyConnectedComponents();
            try {
                // A false result only records the element; checking goes on, so a single
                // CycleException later lists every failing element. A CycleException thrown by the
                // visit itself stops the loop at once and skips the remaining elements.
                if (!components.visitForCycles(workflow, element)) {
                    failedElements.add(element);
                }
            } catch (CycleException ce) {
                throw rethrow(ce);
            }
        }
        try {
            // Example: if two of five elements return false, one CycleException carrying those two
            // is thrown here.
            if (failedElements.size() > 0) {
                throw new CycleException(failedElements);
            }
        } catch (CycleException ce) {
            throw rethrow(ce);
        }
    }

    /**
     * Creates a sub-workflow for each group of element nodes, unless all nodes in the group
     * are boundary nodes. Nested graphs are handled one level deeper.
     */
    private static void connectNodes(SplitGraph graph, SubWorkflowGraphBuilder builder) {
        // Each call, including each recursive one, builds its own index from the graph it is given
        // and all graphs nested in it. Boundary lookups can therefore map a workflow node to an
        // element node at any deeper level.
        final Map<WorkflowGraph.Node, SplitGraph.ElementNode> elementToNode = indexElements(graph);

        // Groups come from groupAssociations. Boundary nodes may join several groups or none.
        final Collection<SplitPartition.ElementList<SplitGraph.ElementNode>> groups = groupAssociations(graph, elementToNode);
        for (SplitPartition.ElementList<SplitGraph.ElementNode> list : groups) {
            final Collection<SplitGraph.ElementNode> nodes = list.getItems();

            // A group is skipped only when every node in it is a boundary node. An empty group
            // keeps allBoundary true, so it is skipped as well. Example: a group of one input
            // boundary and one ordinary node still gets a sub-workflow.
            boolean allBoundary = true;
            for (SplitGraph.ElementNode node : nodes) {
                if (!node.isBoundary()) {
                    allBoundary = false;
                }
            }
            try {
                if (allBoundary) {
                    continue;
                }
            } catch (NodesException n) {
                throw rethrow(n);
            }
            // One new sub-workflow per remaining group, with the group's nodes handed over as its
            // channels.
            builder.createSubWorkflow().setChannels(nodes);
        }

        // Nested graphs are handled after all groups of this level, in node order. enterLevel and
        // exitLevel bracket each recursion, so sub-workflows created inside land one level deeper.
        final Collection<SplitGraph.Node> nodes = graph.getNodes();
        for (SplitGraph.Node node : nodes) {
            if (node instanceof SplitGraph.BodyNode) {
                final SplitGraph.BodyNode bodyNode = (SplitGraph.BodyNode) node;
                final SplitGraph subGraph = bodyNode.getGraph();
                builder.enterLevel();
                connectNodes(subGraph, builder);
                builder.exitLevel();
            }
        }

    }

    /**
     * Rejects edge patterns that are not supported, in this graph and in all nested graphs.
     */
    private void checkEdges(SplitGraph graph) throws ControlException {
        // Throws on the first link that matches an unsupported pattern. Each rejecting branch
        // first calls the ControlWorkflowAsserts method for that case, then throws
        // ElementsException naming the elements involved.
        final Collection<SplitGraph.Link> links = graph.getLinks();
        for (SplitGraph.Link link : links) {
            // The instanceof tests run in this order, so a link matching more than one type is
            // handled only by the first matching branch.
            if (link instanceof SplitGraph.SelfBodyLink) {
                ControlWorkflowAsserts.assertInputDirectlyToOutputNotValid();
                final SplitGraph.SelfBodyLink selfBodyLink = (SplitGraph.SelfBodyLink) link;
                final SplitGraph.ElementBranch source = selfBodyLink.getSourceBranch();
                final SplitGraph.ElementBranch target = selfBodyLink.getTargetBranch();
                // A SelfBodyLink is always rejected, naming both its source and target branches.
                throw ElementsException.forElements("Iterate cannot be connected directly to Collect and Distribute.", source, target);
            } else if (link instanceof SplitGraph.BodySplitLink) {
                ControlWorkflowAsserts.assertDisallowBackcheckToNestedIteration();
                final SplitGraph.BodySplitLink bodySplitLink = (SplitGraph.BodySplitLink) link;
                // A BodySplitLink is always rejected.
                throw ElementsException.forElements("A resumed inner iteration cannot be connected to a path from a collected outer iteration."
                        , bodySplitLink.getSourceElement(), bodySplitLink.getTargetElement());
            } else if (link instanceof SplitGraph.ElementToBodySplitLink) {
                ControlWorkflowAsserts.assertDisallowBackcheckToNestedIteration();
                final SplitGraph.ElementToBodySplitLink elementToBodySplitLink = (SplitGraph.ElementToBodySplitLink) link;
                // An ElementToBodySplitLink is always rejected.
                throw ElementsException.forElements("A resumed iteration cannot be connected to both the collected path and the iterating path."
                        , elementToBodySplitLink.getSourceElement(), elementToBodySplitLink.getTargetElement());
            } else if (link instanceof SplitGraph.BodyToElementSplitLink) {
                // Nothing to check for these.
            } else if (link instanceof SplitGraph.BodyToElementLink) {
                ControlWorkflowAsserts.assertInputDirectlyToOutputNotValid();
                final SplitGraph.BodyToElementLink bodyToElementLink = (SplitGraph.BodyToElementLink) link;
                // Rejected only if the body branch reaches an input-boundary element node
                // directly; see checkInputs.
                checkInputs(bodyToElementLink.getBodyBranch());
            } else if (link instanceof SplitGraph.BodyToBodyLinkCopy) {
                ControlWorkflowAsserts.assertInputDirectlyToOutputNotValid();
                final SplitGraph.BodyToBodyLinkCopy bodyToBodyLinkCopy = (SplitGraph.BodyToBodyLinkCopy) link;
                // Same input-boundary check, applied to the copy link's source branch.
                checkInputs(bodyToBodyLinkCopy.getSourceBranch());
            } else if (link instanceof SplitGraph.SimpleBodyToBodyLink) {
                final SplitGraph.SimpleBodyToBodyLink bodyToBodyLink = (SplitGraph.SimpleBodyToBodyLink) link;
                // Only SimpleBodyToBodyLink gets the nested-iterate check. Link kinds not listed
                // in this chain pass unchecked.
                checkNestedIterate(bodyToBodyLink);
            }
        }

        // Check nested graphs.
        final Collection<SplitGraph.Node> nodes = graph.getNodes();
        for (SplitGraph.Node node : nodes) {
            if (node instanceof SplitGraph.BodyNode) {
                final SplitGraph.BodyNode bodyNode = (SplitGraph.BodyNode) node;
                checkEdges(bodyNode.getGraph());
            }
        }

    }


    /**
     * Only element nodes among the branch's connections are examined, and body nodes are ignored.
     * A branch with no connections passes. The first input-boundary node found throws, naming the
     * branch.
     */
    private static void checkInputs(SplitGraph.ElementBranch branch) throws ControlException {
        final Collection<SplitGraph.NodeConnection> connections = branch.getConnections();
        for (SplitGraph.NodeConnection connection : connections) {

            final SplitGraph.Node node = connection.getNode();
            if (node instanceof SplitGraph.ElementNode) {
                final SplitGraph.ElementNode elementNode = (SplitGraph.ElementNode) node;
                if (elementNode.isInputBoundary()) {
                    throw ElementsException.forElements("An input cannot be connected directly to Collect and Distribute.", branch);
                }
            }
        }
    }

    /**
     * Checks that an outer iterate is not connected directly to an iterating path of a nested iterate.
     */
    private void checkNestedIterate(SplitGraph.SimpleBodyToBodyLink link) {
        // The source branch's connections are split into directly connected element nodes and body
        // nodes. A breadth-first walk then gathers every element node of every nested graph, at
        // any depth, reachable from those body nodes. If a directly connected element also lies
        // inside one of those nested graphs, the link is rejected. Example: the source connects to
        // element E and body B, and B's graph contains E, so this throws, naming the source, the
        // target and E.
        ControlWorkflowAsserts.assertDisallowNestedWhereOuterConnectsDirectlyToBodyOfInner();
        final SplitGraph.ElementBranch sourceBranch = link.getSourceBranch();
        final Collection<SplitGraph.NodeConnection> connections = sourceBranch.getConnections();
        final Collection<SplitGraph.ElementNode> others = new ArrayList<SplitGraph.ElementNode>();
        final Queue<SplitGraph.BodyNode> bodyNodeQueue = new LinkedList<SplitGraph.BodyNode>();
        for (SplitGraph.NodeConnection connection : connections) {
            final SplitGraph.Node node = connection.getNode();
            try {
                if (node instanceof SplitGraph.ElementNode) {
                    final SplitGraph.ElementNode otherNode = (SplitGraph.ElementNode) node;
                    others.add(otherNode);
                } else if (node instanceof SplitGraph.BodyNode) {
                    final SplitGraph.BodyNode bodyNode = (SplitGraph.BodyNode) node;
                    bodyNodeQueue.add(bodyNode);
                }
            } catch (NodesException n) {
                throw rethrow(n);
            }
        }
        try {
            // No directly connected element nodes means nothing can overlap, so the check ends
            // without error.
            if (others.isEmpty()) {
                return;
            }
        } catch (NodesException n) {
            throw rethrow(n);
        }
        try {
            // Element nodes but no body nodes is unexpected here. It is only logged, not treated
            // as an error.
            if (bodyNodeQueue.isEmpty()) {
                logMessage("Got edge from start-control to start-control, but none of the targets seem to be controls");
                return;
            }
        } catch (NodesException n) {
            throw rethrow(n);
        }
        // Collect the element nodes of all nested graphs reachable through the body nodes.
        final Collection<SplitGraph.ElementNode> collectedOthers = new ArrayList<SplitGraph.ElementNode>();
        while (!bodyNodeQueue.isEmpty()) {
            final SplitGraph.BodyNode bodyNode = bodyNodeQueue.poll();
            final SplitGraph bodyNodeGraph = bodyNode.getGraph();
            for (SplitGraph.Node node : bodyNodeGraph.getNodes()) {
                try {
                    if (node instanceof SplitGraph.ElementNode) {
                        final SplitGraph.ElementNode otherNode = (SplitGraph.ElementNode) node;
                        collectedOthers.add(otherNode);
                    } else if (node instanceof SplitGraph.BodyNode) {
                        final SplitGraph.BodyNode connectedBodyNode = (SplitGraph.BodyNode) node;
                        // Body nodes found inside nested graphs are queued too, so the walk covers
                        // every depth until the queue empties.
                        bodyNodeQueue.add(connectedBodyNode);
                    }
                } catch (NodesException n) {
                    throw rethrow(n);
                }
            }
        }
        // A directly connected element must not be part of a nested graph.
        for (SplitGraph.ElementNode elementNode : others) {
            // contains uses equals on the ArrayList, so the same node object, or an equal one,
            // found in a nested graph triggers the error.
            if (collectedOthers.contains(elementNode)) {
                final SplitGraph.ElementBranch targetBranch = link.getTargetBranch();
                throw ElementsException.forNodes("An outer Iterate cannot be directly connected to an inner iterating path.", sourceBranch.getElement(), targetBranch.getElement(), elementNode.getElement());
            }
        }
    }

    /**
     * Connects the sub-workflows along the edges of the split graph. Each pass collects the
     * edges it could not handle; edges that no pass handled, and that are not tandem-channel
     * edges, are reported as unsupported.
     */
    private void connectEdges(SplitGraph graph, SubWorkflowGraphBuilder builder) throws ControlException {
        // Pass one adds channel connections for element links whose ends share a sub-workflow, and
        // lists every other link. Every pass walks nested graphs too, so each list covers all
        // levels.
        final ArrayList<SplitGraph.Link> unhandledEdges = new ArrayList<SplitGraph.Link>();
        collectUnhandledEdges(graph, builder, unhandledEdges);

        // The root level is finished after the same-sub-workflow channel connections are added and
        // before any connection between sub-workflows is made.
        finishWorkflow(builder);

        // The three remaining passes are independent. Each one connects every link it can resolve
        // and lists the rest. A link may therefore be connected by more than one pass; for
        // example, an ElementToBodyLink can gain targets in all three.
        final ArrayList<SplitGraph.Link> connections = new ArrayList<SplitGraph.Link>();
        collectConnections(graph, builder, connections);

        final ArrayList<SplitGraph.Link> targets = new ArrayList<SplitGraph.Link>();
        collectTargets(graph, builder, targets);

        final ArrayList<SplitGraph.Link> sources = new ArrayList<SplitGraph.Link>();
        collectSources(graph, builder, sources);

        // Edges that none of the passes handled.
        final Set<SplitGraph.Link> hmm = new HashSet<SplitGraph.Link>(unhandledEdges);
        hmm.retainAll(connections);
        hmm.retainAll(targets);
        hmm.retainAll(sources);

        if (hmm.size() > 0) {
            // Tandem-channel edges left unresolved are accepted without error.
            final Collection<SplitGraph.Link> tandemChannels = filterTandemEdges(hmm);
            final Collection<SplitGraph.Link> reallyUnhandled = new ArrayList<SplitGraph.Link>(hmm);
            reallyUnhandled.removeAll(tandemChannels);
            if (reallyUnhandled.size() > 0) {
                // Class names go into a set, so each unsupported link type is named once no matter
                // how many links of that type remain.
                final Set<String> edgeClasses = new HashSet<String>();
                for (SplitGraph.Link link : reallyUnhandled) {
                    edgeClasses.add(link.getClass().getName());
                }
                // Thrown as UnsupportedOperationException, not ControlException, so it leaves
                // createGraph unwrapped.
                throw new UnsupportedOperationException("Unhandled kinds of edges: " + edgeClasses);
            }
        }
    }

    /**
     * Selects the edges whose connection targets a tandem input channel.
     */
    private Collection<SplitGraph.Link> filterTandemEdges(Collection<SplitGraph.Link> edges) {
        // Only ElementToBodyLink, SimpleBodyToBodyLink and BodyToBodyLinkCopy can qualify. For
        // those, the class key of the connection's target input is mapped to a tandem input
        // channel index. Any index other than -1 counts as tandem, and -1 is also the value
        // matchesTandemChannels reports as an unexpected channel. Order of the input is kept.
        final Collection<SplitGraph.Link> result = new ArrayList<SplitGraph.Link>();
        for (SplitGraph.Link link : edges) {
            boolean add = false;
            try {
                if (link instanceof SplitGraph.ElementToBodyLink) {
                    add = true;
                } else if (link instanceof SplitGraph.SimpleBodyToBodyLink) {
                    add = true;
                } else if (link instanceof SplitGraph.BodyToBodyLinkCopy) {
                    add = true;
                }
            } catch (NodesException n) {
                throw rethrow(n);
            }
            if (add) {
                final WorkflowConnection connection = link.getConnection();
                final AlgoParametersAccessor accessor = this.context.getParametersAccessor();
                final LogHandler controlInfo = this.context.getControlInfo();
                final String classKey
                        = ControlConnections.getTargetInputClassKey(connection, accessor, controlInfo);
                final int index = TandemChannels.getInputChannelIndexByClassKey(classKey);
                try {
                    if (index != -1) {
                        result.add(link);
                    }
                } catch (NodesException n) {
                    throw rethrow(n);
                }
            }
        }
        return result;
    }

    /**
     * For an element link, the target's sub-workflow builder is looked up. A DirectElementLink
     * reuses it for the source without a second lookup, so it always counts as internal. Builders
     * are compared by identity: the same object means both ends are in one sub-workflow, and the
     * link becomes a channel connection there. Every other link, including every non-element link,
     * goes to the result. Nested graphs are walked with the same builder and no level change.
     */
    private void collectUnhandledEdges(SplitGraph graph, SubWorkflowGraphBuilder builder, Collection<SplitGraph.Link> result) {
        final Collection<SplitGraph.Link> links = graph.getLinks();
        for (SplitGraph.Link link : links) {
            if (link instanceof SplitGraph.ElementLink) {
                final SplitGraph.ElementLink elementLink = (SplitGraph.ElementLink) link;
                final SplitGraph.ElementNode target = elementLink.getTarget();
                // SubWorkflowBuilder is a per-subworkflow thing.
                final SubWorkflowBuilder builder1 = builder.builderFor(target);
                final SplitGraph.ElementNode source = elementLink.getSource();

                final SubWorkflowBuilder builder2;
                if (link instanceof SplitGraph.DirectElementLink) {
                    builder2 = builder1;
                } else {
                    builder2 = builder.builderFor(source);
                }

                try {
                    if (builder1 == builder2) {
                        // Both ends are in the same sub-workflow.
                        builder1.addChannelConnection(elementLink);
                    } else {
                        result.add(link);
                    }
                } catch (NodesException n) {
                    throw rethrow(n);
                }
            } else {
                result.add(link);
            }
        }

        final Collection<SplitGraph.Node> nodes = graph.getNodes();
        for (SplitGraph.Node node : nodes) {
            if (node instanceof SplitGraph.BodyNode) {
                final SplitGraph.BodyNode bodyNode = (SplitGraph.BodyNode) node;
                final SplitGraph subGraph = bodyNode.getGraph();
                collectUnhandledEdges(subGraph, builder, result);
            }
        }
    }

    /**
     * Delegates to finishRootLevel. connectEdges calls it exactly once, between pass one and the
     * other passes.
     */
    private void finishWorkflow(SubWorkflowGraphBuilder builder) {
        builder.finishRootLevel();
    }

    /**
     * Connects the edges between sub-workflows that can be resolved directly, and collects
     * the edges that could not.
     */
    private void collectConnections(SplitGraph graph, SubWorkflowGraphBuilder builder, Collection<SplitGraph.Link> result) {
        // The instanceof chain runs in order and each link is handled by the first match. An
        // element link inside one sub-workflow is listed as unresolved here because pass one
        // already connected it.
        final Collection<SplitGraph.Link> links = graph.getLinks();
        for (SplitGraph.Link link : links) {
            if (link instanceof SplitGraph.ElementLink) {
                final SplitGraph.ElementLink elementLink = (SplitGraph.ElementLink) link;
                final SplitGraph.ElementNode target = elementLink.getTarget();
                final SubWorkflowBuilder builder1 = builder.builderFor(target);
                final SplitGraph.ElementNode source = elementLink.getSource();
                final SubWorkflowBuilder builder2;
                if (link instanceof SplitGraph.DirectElementLink) {
                    builder2 = builder1;
                } else {
                    builder2 = builder.builderFor(source);
                }
                try {
                    if (builder2 == builder1) {
                        result.add(link);
                        continue;
                    }
                } catch (NodesException n) {
                    throw rethrow(n);
                }
                final WorkflowConnection connection = elementLink.getConnection();
                // Different sub-workflows: the source's connection source is joined to the
                // target's single target, using the link's own connection.
                builder.addConnection(builder.sourceFor(source, connection), builder.singleTargetFor(target, connection), connection);
            } else if (link instanceof SplitGraph.MultiElementLink) {
                final SplitGraph.MultiElementLink multiElementLink = (SplitGraph.MultiElementLink) link;
                final SplitGraph.ElementNode source = multiElementLink.getSource();
                final WorkflowConnection connection = multiElementLink.getConnection();
                // Like a plain element link, but the link's count is passed as an extra argument
                // to addConnection.
                builder.addConnection(builder.sourceFor(source, connection), builder.singleTargetFor(multiElementLink.getTarget(), connection), connection, multiElementLink.count());
            } else if (link instanceof SplitGraph.ElementToBodyLink) {
                final SplitGraph.ElementToBodyLink elementToBodyLink = (SplitGraph.ElementToBodyLink) link;
                final WorkflowConnection connection = elementToBodyLink.getConnection();
                final ConnectionSource source
                        = builder.sourceFor(elementToBodyLink.getSource(), connection);
                // Targets come from getTargets. For a preserved branch this is the end target;
                // otherwise it is the valid non-output-boundary element nodes of the body branch.
                final Set<ConnectionTarget> targets
                        = getTargets(connection, elementToBodyLink.getBodyBranch(), builder);
                if (targets.size() > 0) {
                    // The source is connected to each target with the connection's channel
                    // priority and the link's edge priority, which is the count for Multiplicity2
                    // links and 0 otherwise. No targets means the link is listed as unresolved.
                    connectTargets(source, targets, connection.getPriority(), getEdgePriority(link), builder);
                } else {
                    result.add(link);
                }
            } else if (link instanceof SplitGraph.BodyToElementLink) {
                final SplitGraph.BodyToElementLink bodyToElementLink = (SplitGraph.BodyToElementLink) link;
                final SplitGraph.ElementBranch subGraph = bodyToElementLink.getBodyBranch();
                final WorkflowConnection connection = bodyToElementLink.getConnection();
                // Each source in the map keeps the WorkflowConnection it was found through.
                // connectSourceMap passes that connection, not the link's, to addConnection.
                final Map<ConnectionSource, WorkflowConnection> sources = getSourceMap(connection, subGraph, builder);
                if (sources.size() > 0) {
                    final ConnectionTarget connectionTarget = builder.singleTargetFor(bodyToElementLink.getTarget(), connection);
                    connectSourceMap(sources, connectionTarget, getEdgePriority(link), builder);
                } else {
                    result.add(link);
                }
            } else if (link instanceof SplitGraph.BodyToBodyLink) {
                final SplitGraph.BodyToBodyLink bodyToBodyLink = (SplitGraph.BodyToBodyLink) link;
                final WorkflowConnection connection = bodyToBodyLink.getConnection();

                final SplitGraph.ElementBranch sourceGraph = bodyToBodyLink.getSourceBranch();
                final Set<ConnectionSource> sourceOutputs;
                // SimpleBodyToBodyLink takes at most one source from getInputSources, the first
                // sibling whose output class key matches. Other body-to-body links take every
                // upstream source from getSources.
                if (bodyToBodyLink instanceof SplitGraph.SimpleBodyToBodyLink) {
                    sourceOutputs = getInputSources(connection, sourceGraph, builder);
                } else {
                    sourceOutputs = getSources(connection, sourceGraph, builder);
                }
                final SplitGraph.ElementBranch targetGraph = bodyToBodyLink.getTargetBranch();
                final Set<ConnectionTarget> targetInputs;
                // BodyToBodyLinkAlt always yields exactly one target from getBackcheckTargets2, so
                // for these links only the source side can leave the link unresolved.
                if (bodyToBodyLink instanceof SplitGraph.BodyToBodyLinkAlt) {
                    targetInputs = getBackcheckTargets2(connection, targetGraph, builder);
                } else {
                    targetInputs = getTargets(connection, targetGraph, builder);
                }

                if (sourceOutputs.size() > 0 && targetInputs.size() > 0) {
                    // Every source is joined to every target. Example: 2 sources and 3 targets
                    // give 6 connections.
                    connectPairs(sourceOutputs, targetInputs, connection.getPriority(), getEdgePriority(link), builder);
                } else {
                    result.add(link);
                }
            } else if (link instanceof SplitGraph.ElementSplitLink) {
                final SplitGraph.ElementSplitLink elementSplitLink = (SplitGraph.ElementSplitLink) link;
                // ElementSplitLink is always connected and never listed. The source node's builder
                // makes an end source from the end boundary and end elements, and the target
                // node's builder makes a begin target from the begin boundary and begin elements.
                final SplitGraph.EndBoundary endBoundary = elementSplitLink.getEndBoundary();
                final Collection<SplitGraph.ElementNode> endElements = elementSplitLink.getSource().getEndElements();
                final OutputElementEndControlConnectionSource elementOutputSource
                        = builder.builderFor(elementSplitLink.getSourceNode()).createOutputEndSource(endBoundary, endElements);
                final SplitGraph.BeginBoundary beginBoundary = elementSplitLink.getBeginBoundary();
                final Collection<SplitGraph.ElementNode> beginElements = elementSplitLink.getTarget().getBeginElements();
                builder.addConnection(elementOutputSource, builder.builderFor(elementSplitLink.getTargetNode()).createInputBeginTarget(beginBoundary, beginElements), elementSplitLink.getConnection());
            } else if (link instanceof SplitGraph.BodyToElementSplitLink) {
                final SplitGraph.BodyToElementSplitLink bodyToElementSplitLink
                        = (SplitGraph.BodyToElementSplitLink) link;
                final SplitGraph.ElementBranch branch = bodyToElementSplitLink.getBranch();
                // Sources are collected before any target is made, so the empty begin-control
                // sub-workflow behind the backcheck end target is only created when there is
                // something to connect to it.
                final Map<ConnectionSource, WorkflowConnection> outputSources = getSourceMap(link.getConnection(), branch, builder);
                if (outputSources.size() > 0) {
                    final ConnectionTarget backcheckEndTarget = createBackcheckEndTarget(bodyToElementSplitLink, builder);
                    connectSourceMap(outputSources, backcheckEndTarget, getEdgePriority(link), builder);
                } else {
                    result.add(link);
                }
            } else {
                result.add(link);
            }
        }
        // Add for nested graphs.
        final Collection<SplitGraph.Node> nodes = graph.getNodes();
        for (SplitGraph.Node node : nodes) {
            if (node instanceof SplitGraph.BodyNode) {
                final SplitGraph.BodyNode bodyNode = (SplitGraph.BodyNode) node;
                collectConnections(bodyNode.getGraph(), builder, result);
            }
        }
    }


    /**
     * Connects the edges that need backcheck targets or output sources of iterates, and
     * collects the edges that could not be connected.
     */
    private void collectTargets(SplitGraph graph, SubWorkflowGraphBuilder builder, Collection<SplitGraph.Link> result) {
        // Handles the same link kinds as collectConnections, but with backcheck targets and output
        // sources. Element links and link kinds not listed fall to the final else and are always
        // listed as unresolved.
        final Collection<SplitGraph.Link> links = graph.getLinks();
        for (SplitGraph.Link link : links) {
            if (link instanceof SplitGraph.ElementToBodyLink) {
                final SplitGraph.ElementToBodyLink elementToBodyLink = (SplitGraph.ElementToBodyLink) link;
                final WorkflowConnection connection = elementToBodyLink.getConnection();
                final ConnectionSource source = builder.sourceFor(elementToBodyLink.getSource(), connection);
                // Backcheck targets are empty unless the body branch has a body or output-boundary
                // connection and every valid downstream element with a source builder is a
                // collecting element; see getBackcheckTargets.
                final Set<ConnectionTarget> backcheckTargets = getBackcheckTargets(connection, elementToBodyLink.getBodyBranch(), builder);
                final int channelPriority = connection.getPriority();
                final int edgePriority = getEdgePriority(link);
                try {
                    if (backcheckTargets.size() > 0) {
                        connectTargets(source, backcheckTargets, channelPriority, edgePriority, builder);
                    } else {
                        result.add(link);
                    }
                } catch (NodesException n) {
                    throw rethrow(n);
                }
            } else if (link instanceof SplitGraph.BodyToElementLink) {
                final SplitGraph.BodyToElementLink bodyToElementLink = (SplitGraph.BodyToElementLink) link;
                final WorkflowConnection connection = bodyToElementLink.getConnection();
                final SplitGraph.ElementBranch branch = bodyToElementLink.getBodyBranch();
                // Output sources need a body-node connection in the branch. A preserved branch
                // instead needs a found end node and an existing builder for the control element.
                final Set<ConnectionSource> sources = getOutputSources(connection, branch, builder);
                final ConnectionTarget target = builder.singleTargetFor(bodyToElementLink.getTarget(), connection);
                final int channelPriority = connection.getPriority();
                final int edgePriority = getEdgePriority(link);
                try {
                    if (sources.size() > 0) {
                        connectSources(sources, target, channelPriority, edgePriority, builder);
                    } else {
                        result.add(link);
                    }
                } catch (NodesException n) {
                    throw rethrow(n);
                }
            } else if (link instanceof SplitGraph.BodyToBodyLink) {
                final SplitGraph.BodyToBodyLink bodyToBodyLink = (SplitGraph.BodyToBodyLink) link;
                final WorkflowConnection connection = bodyToBodyLink.getConnection();
                final SplitGraph.ElementBranch sourceGraph = bodyToBodyLink.getSourceBranch();
                final SplitGraph.ElementBranch targetGraph = bodyToBodyLink.getTargetBranch();

                final Set<ConnectionSource> sourceOutputs;
                final Set<ConnectionSource> sourceInputs;
                // For a SimpleBodyToBodyLink, the input side is the single matching sibling from
                // getInputSources and the output side is the backcheck source. Other body-to-body
                // links use every upstream source and the output source.
                if (bodyToBodyLink instanceof SplitGraph.SimpleBodyToBodyLink) {
                    sourceInputs = getInputSources(connection, sourceGraph, builder);
                    sourceOutputs = getBackcheckSources(connection, sourceGraph, builder);
                } else {
                    sourceInputs = getSources(connection, sourceGraph, builder);
                    sourceOutputs = getOutputSources(connection, sourceGraph, builder);
                }

                final Set<ConnectionTarget> targetInputs;
                final Set<ConnectionTarget> targetBackchecks;

                // For BodyToBodyLinkAlt there are no backcheck targets, so of the three pairings
                // below only output-to-input can connect anything.
                if (bodyToBodyLink instanceof SplitGraph.BodyToBodyLinkAlt) {
                    targetInputs = getBackcheckTargets2(connection, targetGraph, builder);
                    targetBackchecks = Collections.emptySet();
                } else {
                    targetInputs = getTargets(connection, targetGraph, builder);
                    targetBackchecks = getBackcheckTargets(connection, targetGraph, builder);
                }
                final int channelPriority = connection.getPriority();
                final int edgePriority = getEdgePriority(link);

                try {
                    // Three pairings are tried: input sources to backcheck targets, output sources
                    // to input targets, and output sources to backcheck targets. An empty side
                    // makes its pairing add nothing.
                    connectPairs(sourceInputs, targetBackchecks, channelPriority, edgePriority, builder);
                    connectPairs(sourceOutputs, targetInputs, channelPriority, edgePriority, builder);
                    connectPairs(sourceOutputs, targetBackchecks, channelPriority, edgePriority, builder);

                    // The link counts as resolved if at least one pairing had both sides
                    // non-empty. Example: a simple link with one input source, no backcheck source
                    // and one backcheck target resolves through the first pairing alone.
                    final boolean resolved = sourceInputs.size() > 0 && targetBackchecks.size() > 0
                            || sourceOutputs.size() > 0 && targetInputs.size() > 0
                            || sourceOutputs.size() > 0 && targetBackchecks.size() > 0;
                    if (!resolved) {
                        result.add(link);
                    }
                } catch (NodesException n) {
                    throw rethrow(n);
                }
            } else if (link instanceof SplitGraph.BodyToElementSplitLink) {
                final SplitGraph.BodyToElementSplitLink bodyToElementSplitLink
                        = (SplitGraph.BodyToElementSplitLink) link;
                final WorkflowConnection connection = bodyToElementSplitLink.getConnection();
                final Set<ConnectionSource> sources = getOutputSources(connection, bodyToElementSplitLink.getBranch(), builder);
                if (sources.size() > 0) {
                    // Each call to createBackcheckEndTarget creates a new empty begin-control
                    // sub-workflow. When both collectConnections and collectTargets find sources
                    // for this link, each pass creates its own.
                    connectSources(sources, createBackcheckEndTarget(bodyToElementSplitLink, builder), connection.getPriority(), getEdgePriority(link), builder);
                } else {
                    result.add(link);
                }
            } else {
                result.add(link);
            }
        }
        // Add for nested graphs.
        final Collection<SplitGraph.Node> nodes = graph.getNodes();
        for (SplitGraph.Node node : nodes) {
            if (node instanceof SplitGraph.BodyNode) {
                final SplitGraph.BodyNode bodyNode = (SplitGraph.BodyNode) node;
                collectTargets(bodyNode.getGraph(), builder, result);
            }
        }
    }

    /**
     * Connects edges into an iterating path from the output source of the branch, and
     * collects the edges that could not be connected.
     */
    private void collectSources(SplitGraph graph, SubWorkflowGraphBuilder builder, Collection<SplitGraph.Link> result) {
        // Only links that feed an iterating path are considered: ElementToBodyLink,
        // SimpleBodyToBodyLink and BodyToBodyLinkCopy. All others are listed as unresolved.
        final Collection<SplitGraph.Link> links = graph.getLinks();
        for (SplitGraph.Link link : links) {
            try {
                if (!(link instanceof SplitGraph.ElementToBodyLink || link instanceof SplitGraph.SimpleBodyToBodyLink || link instanceof SplitGraph.BodyToBodyLinkCopy)) {
                    result.add(link);
                    continue;
                }
            } catch (NodesException n) {
                throw rethrow(n);
            }

            final WorkflowConnection connection;
            final SplitGraph.ElementBranch targetBranch;
            if (link instanceof SplitGraph.ElementToBodyLink) {
                final SplitGraph.ElementToBodyLink elementToBodyLink = (SplitGraph.ElementToBodyLink) link;
                connection = elementToBodyLink.getConnection();
                targetBranch = elementToBodyLink.getBodyBranch();
            } else if (link instanceof SplitGraph.SimpleBodyToBodyLink) {
                final SplitGraph.SimpleBodyToBodyLink bodyToBodyLink = (SplitGraph.SimpleBodyToBodyLink) link;
                connection = bodyToBodyLink.getConnection();
                targetBranch = bodyToBodyLink.getTargetBranch();
            } else if (link instanceof SplitGraph.BodyToBodyLinkCopy) {
                final SplitGraph.BodyToBodyLinkCopy bodyToBodyLinkCopy
                        = (SplitGraph.BodyToBodyLinkCopy) link;
                connection = bodyToBodyLinkCopy.getConnection();
                targetBranch = bodyToBodyLinkCopy.getTargetBranch();
            } else {
                throw new UnsupportedOperationException("Unexpected edge " + link);
            }
            // Input targets are the output-boundary element nodes of the target branch reached
            // through a valid connection, the reverse of getTargets.
            final Set<ConnectionTarget> inputTargets = getInputTargets(connection, targetBranch, builder);
            if (inputTargets.size() > 0) {
                // resolveOutputSource is only called once input targets exist. It throws
                // ControlException if the branch has no valid output-boundary connection.
                connectTargets(resolveOutputSource(connection, targetBranch, builder), inputTargets, connection.getPriority(), getEdgePriority(link), builder);
                continue;
            }
            result.add(link);
        }
        // Add for nested graphs.
        final Collection<SplitGraph.Node> nodes = graph.getNodes();
        for (SplitGraph.Node node : nodes) {
            if (node instanceof SplitGraph.BodyNode) {
                final SplitGraph.BodyNode bodyNode = (SplitGraph.BodyNode) node;
                collectSources(bodyNode.getGraph(), builder, result);
            }
        }
    }


    /**
     * Creates an empty begin-control sub-workflow whose source is connected to the begin
     * boundary of the link's target, and returns its backcheck end target.
     */
    private BackcheckEndControlConnectionTarget createBackcheckEndTarget(
            SplitGraph.BodyToElementSplitLink link, SubWorkflowGraphBuilder builder) {
        // The bundle supplies both ends of a new empty begin-control sub-workflow. Its in-empty
        // source is wired at once, using the link's connection, to a begin target built by the
        // target node's builder from the link's begin boundary and begin elements. The returned
        // backcheck end target is left for the caller to connect sources into.
        final BackcheckSubWorkflowBundle bundle = builder.createEmptyBeginControlSubWorkflow();
        final BackcheckEndControlConnectionTarget connectionTarget = bundle.getConnectionTarget();
        final BackcheckEndControlInEmptyConnectionSource connectionSource = bundle.getInEmptyConnectionSource();
        final SplitGraph.BeginBoundary beginBoundary = link.getBeginBoundary();
        final Collection<SplitGraph.ElementNode> beginElements = link.getTarget().getBeginElements();
        builder.addConnection(connectionSource, builder.builderFor(link.getTargetNode()).createInputBeginTarget(beginBoundary, beginElements), link.getConnection());
        return connectionTarget;
    }

    /**
     * Unlike connectSources, each addConnection call receives the WorkflowConnection stored for
     * that source, plus only the edge priority.
     */
    private static void connectSourceMap(Map<ConnectionSource, WorkflowConnection> sources, ConnectionTarget connectionTarget, int priority, SubWorkflowGraphBuilder builder) {
        for (Map.Entry<ConnectionSource, WorkflowConnection> entry : sources.entrySet()) {
            builder.addConnection(entry.getKey(), connectionTarget, entry.getValue(), priority);
        }
    }

    /**
     * Every source goes to the same target with the same channel and edge priorities. An empty set
     * adds nothing.
     */
    private static void connectSources(Set<ConnectionSource> sources, ConnectionTarget connectionTarget, int channelPriority, int connectionPriority, SubWorkflowGraphBuilder builder) {
        for (ConnectionSource source : sources) {
            builder.addConnection(source, connectionTarget, channelPriority, connectionPriority);
        }
    }

    /**
     * One source fans out to every target. An empty target set adds nothing.
     */
    private static void connectTargets(ConnectionSource connectionSource, Set<ConnectionTarget> targets, int channelPriority, int connectionPriority, SubWorkflowGraphBuilder builder) {
        for (ConnectionTarget target : targets) {
            builder.addConnection(connectionSource, target, channelPriority, connectionPriority);
        }
    }

    /**
     * Adds the full cross product, one connection per source and target pair.
     */
    private static void connectPairs(Set<ConnectionSource> sources, Set<ConnectionTarget> targets, int channelPriority, int connectionPriority, SubWorkflowGraphBuilder builder) {
        for (ConnectionSource source : sources) {
            connectTargets(source, targets, channelPriority, connectionPriority, builder);
        }
    }

    /**
     * Example: a Multiplicity2 link with count 3 gives edge priority 3. Any other link gives 0.
     */
    private static int getEdgePriority(SplitGraph.Link link) {
        try {
            if (link instanceof SplitGraph.Multiplicity2) {
                final SplitGraph.Multiplicity2 multiplicity2 = (SplitGraph.Multiplicity2) link;
                return multiplicity2.count();
            }
            return 0;
        } catch (NodesException n) {
            throw rethrow(n);
        }
    }

    /**
     * A preserved branch resolves straight to its end target. Otherwise each element-node
     * connection that is not an output boundary and passes isValidConnection gives one target;
     * body nodes are skipped. The LinkedHashSet keeps discovery order and drops equal targets.
     * checkDownstream only logs, so a mismatched connection is still considered.
     */
    private Set<ConnectionTarget> getTargets(WorkflowConnection connection, SplitGraph.ElementBranch graph, SubWorkflowGraphBuilder builder) throws ControlException {
        try {
            if (graph instanceof SplitGraph.PreservedBranch) {
                final SplitGraph.PreservedBranch preservedGraph = (SplitGraph.PreservedBranch) graph;
                return resolveEndTarget(connection, preservedGraph, builder);
            }
        } catch (ControlException e) {
            throw rethrow(e);
        }
        final WorkflowElement element = graph.getWorkflowElement();
        final Set<ConnectionTarget> result = new LinkedHashSet<ConnectionTarget>();
        for (SplitGraph.NodeConnection edge : graph.getConnections()) {
            final SplitGraph.Node node = edge.getNode();
            if (node instanceof SplitGraph.ElementNode) {
                final SplitGraph.ElementNode elementNode = (SplitGraph.ElementNode) node;
                final WorkflowConnection connection2 = edge.getConnection();
                try {
                    checkDownstream(connection, connection2);
                    if (elementNode.isOutputBoundary()) {
                        continue;
                    }
                } catch (ControlException e) {
                    throw rethrow(e);
                }
                if (isValidConnection(element, connection, connection2)) {
                    final ConnectionTarget target2 = builder.targetFor(elementNode, connection, connection2);
                    result.add(target2);
                }
            } else if (node instanceof SplitGraph.BodyNode) {
                // Body nodes are not resolved here.
            }
        }
        return result;
    }

    /**
     * Always returns exactly one target. A preserved branch uses the singleton sub-workflow for
     * its control element; otherwise the branch element's own builder creates the target.
     */
    private Set<ConnectionTarget> getBackcheckTargets2(WorkflowConnection connection, SplitGraph.ElementBranch graph, SubWorkflowGraphBuilder builder) {
        ControlWorkflowAsserts.assertEndAsTargetInOwnSubWorkflow();
        final ConnectionTarget connectionTarget;
        if (graph instanceof SplitGraph.PreservedBranch) {
            final SplitGraph.PreservedBranch preservedGraph = (SplitGraph.PreservedBranch) graph;
            connectionTarget = resolveControlTarget(connection, preservedGraph, builder);
        } else {
            connectionTarget = resolveElementTarget(connection, graph, builder);
        }
        return Collections.singleton(connectionTarget);
    }

    /**
     * Used only for preserved branches; the target comes from the control element's singleton
     * sub-workflow.
     */
    private ConnectionTarget resolveControlTarget(WorkflowConnection connection, SplitGraph.PreservedBranch graph, SubWorkflowGraphBuilder builder) {
        return builder.singletonSubWorkflowFor(graph.getElement()).createConnectionTarget(connection);
    }

    /**
     * The branch element's own sub-workflow builder creates the target for the given connection.
     */
    private ConnectionTarget resolveElementTarget(WorkflowConnection connection, SplitGraph.ElementBranch graph, SubWorkflowGraphBuilder builder) {
        return builder.builderFor(graph.getElement()).createConnectionTarget(connection);
    }

    /**
     * Resolves the target on the end node of a preserved control.
     */
    private Set<ConnectionTarget> resolveEndTarget(WorkflowConnection connection, SplitGraph.PreservedBranch graph, SubWorkflowGraphBuilder builder) {
        // A mismatch between the branch's control element and the connection's target is only
        // logged. The target is still created on the builder of the preserved branch's end node.
        final WorkflowElement actualControlElement1 = graph.getWorkflowElement();
        final WorkflowElement expectedControlElement1 = connection.getTarget();
        try {
            if (!actualControlElement1.equals(expectedControlElement1)) {
                logMessage("Expected connection to be to control-element, got "
                        + expectedControlElement1 + " vs expected " + actualControlElement1);
            }
        } catch (NodesException n) {
            throw rethrow(n);
        }
        return Collections.singleton(builder.builderFor(graph.getEndNode()).createPreservedControlTarget(connection));
    }

    /**
     * Returns the backcheck target of the branch, or nothing if the branch has no nested or
     * output-boundary edges, or if a valid downstream edge leads to a non-collecting element.
     */
    private Set<ConnectionTarget> getBackcheckTargets(WorkflowConnection connection, SplitGraph.ElementBranch graph, SubWorkflowGraphBuilder builder) {
        // Returns nothing unless the branch has a body-node or output-boundary connection. Then
        // every connection that passes isValidConnection and has a source builder must lead to a
        // collecting element, one whose BeginControl is preserving. The first that does not makes
        // the result empty. Example: edges to body B and to element X, where X is valid, has a
        // builder and has no BeginControl, give an empty set.
        final Collection<SplitGraph.NodeConnection> nodeConnections = graph.getConnections();
        try {
            if (!hasNestedEdge(nodeConnections)) {
                return Collections.emptySet();
            }
        } catch (NodesException n) {
            throw rethrow(n);
        }

        final WorkflowElement element = graph.getWorkflowElement();
        for (SplitGraph.NodeConnection edge : nodeConnections) {
            final WorkflowConnection edgeConnection = edge.getConnection();
            checkDownstream(connection, edgeConnection);
            if (isValidConnection(element, connection, edgeConnection) && builder.builderForSource(edgeConnection) != null) {
                final WorkflowElement otherElement = edgeConnection.getTarget();
                try {
                    if (!isCollectingElement(otherElement)) {
                        return Collections.emptySet();
                    }
                } catch (NodesException n) {
                    throw rethrow(n);
                }
            }
        }

        // All checks passed, so the single backcheck target is created on the branch element's own
        // builder.
        return Collections.singleton(builder.builderFor(graph.getElement()).createConnectionTarget(connection));
    }

    /**
     * The reverse of getTargets: only output-boundary element nodes reached through a valid
     * connection give targets, in discovery order without duplicates. Body nodes are skipped, and
     * there is no special case for preserved branches.
     */
    private Set<ConnectionTarget> getInputTargets(WorkflowConnection connection, SplitGraph.ElementBranch branch, SubWorkflowGraphBuilder builder) throws ControlException {
        final WorkflowElement element = branch.getWorkflowElement();
        final Set<ConnectionTarget> result = new LinkedHashSet<ConnectionTarget>();
        for (SplitGraph.NodeConnection edge : branch.getConnections()) {
            final SplitGraph.Node node = edge.getNode();
            if (node instanceof SplitGraph.ElementNode) {
                final SplitGraph.ElementNode elementNode = (SplitGraph.ElementNode) node;
                final WorkflowConnection connection2 = edge.getConnection();
                try {
                    checkDownstream(connection, connection2);
                    if (!elementNode.isOutputBoundary()) {
                        continue;
                    }
                } catch (ControlException e) {
                    throw rethrow(e);
                }
                if (isValidConnection(element, connection, connection2)) {
                    final ConnectionTarget target2 = builder.targetFor(elementNode, connection, connection2);
                    result.add(target2);
                }
            } else if (node instanceof SplitGraph.BodyNode) {
                // Body nodes are not resolved here.
            }
        }
        return result;
    }

    /**
     * Tells whether any of the connections leads to a body node or to an output-boundary node.
     */
    private static boolean hasNestedEdge(Collection<SplitGraph.NodeConnection> connections) {
        // Stops at the first body node or output-boundary element node. An empty collection gives
        // false.
        try {
            for (SplitGraph.NodeConnection connection : connections) {
                final SplitGraph.Node node = connection.getNode();
                if (node instanceof SplitGraph.BodyNode) {
                    return true;
                } else if (node instanceof SplitGraph.ElementNode) {
                    final SplitGraph.ElementNode elementNode = (SplitGraph.ElementNode) node;
                    if (elementNode.isOutputBoundary()) {
                        return true;
                    }
                }
            }
        } catch (NodesException n) {
            throw rethrow(n);
        }
        return false;
    }


    /**
     * A connection through an iterate is only valid if its channels match the channel mode
     * of the iterate. Connections through any other element are always valid.
     */
    private boolean isValidConnection(WorkflowElement element, WorkflowConnection connection, WorkflowConnection connection2) {
        // Only an element whose class key is "workflow_control_iterate" has its channels checked.
        // Any other element accepts every connection pair. The downstream check here only logs.
        try {
            checkDownstream(connection, connection2);

            final String classKey = element.getClassKey();
            if ("workflow_control_iterate".equals(classKey)) {
                return matchesChannelMode(element, connection, connection2);
            }
            return true;
        } catch (NodesException n) {
            throw rethrow(n);
        }
    }

    /**
     * Parameters are read through the context's accessor on every call; nothing is cached.
     */
    private AlgoParameters getAlgoParameters(WorkflowElement element) {
        final AlgoParametersAccessor accessor = this.context.getParametersAccessor();
        return accessor.getAlgoParameters(element);
    }

    /**
     * A SIMPLE iterate accepts any pair of connections. A TANDEM iterate needs matching channel
     * indexes, and any other mode throws IllegalArgumentException.
     */
    private boolean matchesChannelMode(WorkflowElement element, WorkflowConnection incoming, WorkflowConnection outgoing) {
        final AlgoParameters algoParameters = getAlgoParameters(element);
        final IterateParameters parameters = new IterateParameters(algoParameters);
        final IterateChannelMode channelMode = parameters.getChannelMode();
        try {
            switch (channelMode) {
                case SIMPLE:
                    return true;
                case TANDEM:
                    return matchesTandemChannels(element, incoming, outgoing);
                default:
                    throw new IllegalArgumentException("Unsupported channel-mode " + channelMode);
            }
        } catch (NodesException n) {
            throw rethrow(n);
        }
    }

    /**
     * The incoming connection's target input class key and the outgoing connection's source output
     * class key are each mapped to a tandem channel index. Example: input index 1 and output index
     * 1 match, while 1 and 2 do not. A -1 index throws in strict mode; otherwise it is logged and
     * the comparison still runs, so two -1 indexes compare equal.
     */
    private boolean matchesTandemChannels(WorkflowElement element, WorkflowConnection incoming, WorkflowConnection outgoing) {
        final AlgoParametersAccessor accessor = this.context.getParametersAccessor();
        final LogHandler controlInfo = this.context.getControlInfo();

        final String classKey1 = ControlConnections.getTargetInputClassKey(incoming, accessor, controlInfo);
        final int channel1 = TandemChannels.getInputChannelIndexByClassKey(classKey1);
        try {
            if (channel1 == -1) {
                reportElementError("Unexpected incoming connection channel: " + classKey1, element);
            }
        } catch (NodesException n) {
            throw rethrow(n);
        }

        final String classKey2 = ControlConnections.getSourceOutputClassKey(outgoing, accessor, controlInfo);
        final int channel2 = TandemChannels.getOutputChannelIndexByClassKey(classKey2);
        try {
            if (channel2 == -1) {
                reportElementError("Unexpected outgoing connection channel: " + classKey2, element);
            }
        } catch (NodesException n) {
            throw rethrow(n);
        }
        return channel1 == channel2;
    }


    /**
     * Returns the key set of the source map, dropping the connections each source was found
     * through.
     */
    private Set<ConnectionSource> getSources(WorkflowConnection connection, SplitGraph.ElementBranch graph, SubWorkflowGraphBuilder builder) throws ControlException {
        return getSourceMap(connection, graph, builder).keySet();
    }

    /**
     * A preserved branch gives one entry: its control source mapped to the outer connection.
     * Otherwise each element-node connection gives the source that the builder returns for that
     * node and connection, and body nodes are skipped. When two connections give an equal source,
     * the collision is logged and the later connection replaces the earlier. The entry keeps its
     * first position, because LinkedHashMap does not reorder on re-insert.
     */
    private Map<ConnectionSource, WorkflowConnection> getSourceMap(WorkflowConnection connection, SplitGraph.ElementBranch graph, SubWorkflowGraphBuilder builder) throws ControlException {
        if (graph instanceof SplitGraph.PreservedBranch) {
            return Collections.singletonMap(resolveControlSource(connection, (SplitGraph.PreservedBranch) graph, builder), connection);
        }
        final Map<ConnectionSource, WorkflowConnection> result = new LinkedHashMap<ConnectionSource, WorkflowConnection>();
        for (SplitGraph.NodeConnection edge : graph.getConnections()) {
            final SplitGraph.Node node = edge.getNode();

            if (node instanceof SplitGraph.ElementNode) {
                final SplitGraph.ElementNode elementNode = (SplitGraph.ElementNode) node;
                final WorkflowConnection connection2 = edge.getConnection();
                checkUpstream(connection, connection2);
                final ConnectionSource source2 = builder.sourceFor(elementNode, connection2);
                final WorkflowConnection collision = result.get(source2);
                try {
                    if (null != collision) {
                        logMessage("Got multiple connections for " + source2 + ": " + connection2 + " and " + collision);
                    }
                } catch (ControlException ce) {
                    throw rethrow(ce);
                }
                result.put(source2, connection2);
            } else if (node instanceof SplitGraph.BodyNode) {
                // Body nodes are not resolved here.
            }
        }
        return result;
    }

    /**
     * Returns at most one source. A preserved branch uses its control source. Otherwise the first
     * non-output-boundary element node whose connection has the same source output class key as
     * the outer connection wins, and its builder creates a source for the outer connection. No
     * match gives an empty set.
     */
    private Set<ConnectionSource> getInputSources(WorkflowConnection connection, SplitGraph.ElementBranch graph, SubWorkflowGraphBuilder builder) {
        if (graph instanceof SplitGraph.PreservedBranch) {
            final SplitGraph.PreservedBranch preservedGraph = (SplitGraph.PreservedBranch) graph;
            return Collections.singleton(resolveControlSource(connection, preservedGraph, builder));
        }
        final WorkflowElement element = graph.getWorkflowElement();
        for (SplitGraph.NodeConnection edge : graph.getConnections()) {
            final SplitGraph.Node node = edge.getNode();
            if (node instanceof SplitGraph.ElementNode) {
                final SplitGraph.ElementNode elementNode = (SplitGraph.ElementNode) node;
                final WorkflowConnection connection2 = edge.getConnection();
                try {
                    checkSourceSiblings(connection, connection2);
                    if (elementNode.isOutputBoundary()) {
                        continue;
                    }
                } catch (NodesException n) {
                    throw rethrow(n);
                }
                if (channelsMatch(element, connection, connection2)) {
                    return Collections.singleton(builder.builderFor(elementNode).createConnectionSource(connection));
                }
            } else if (node instanceof SplitGraph.BodyNode) {
                // Body nodes are not resolved here.
            }
        }
        return Collections.emptySet();
    }

    /**
     * A mismatch between the branch's control element and the connection's source is only logged.
     * The source always comes from the branch's end node.
     */
    private ConnectionSource resolveControlSource(WorkflowConnection connection, SplitGraph.PreservedBranch graph, SubWorkflowGraphBuilder builder) {
        final WorkflowElement actualControlElement = graph.getWorkflowElement();
        final WorkflowElement expectedControlElement = connection.getSource();
        try {
            if (!actualControlElement.equals(expectedControlElement)) {
                logMessage("Expected connection to be from control-element, got "
                        + expectedControlElement + " vs expected " + actualControlElement);
            }
        } catch (NodesException n) {
            throw rethrow(n);
        }
        return builder.sourceFor(graph.getEndNode(), connection);
    }

    /**
     * A preserved branch goes through the end-node lookup in getControlOutputSources; any other
     * branch goes through getOutputSources2.
     */
    private Set<ConnectionSource> getOutputSources(WorkflowConnection connection, SplitGraph.ElementBranch graph, SubWorkflowGraphBuilder builder) {
        try {
            ControlWorkflowAsserts.assertEndAsTargetInOwnSubWorkflow();
            if (graph instanceof SplitGraph.PreservedBranch) {
                return getControlOutputSources(connection, (SplitGraph.PreservedBranch) graph, builder);
            }
        } catch (NodesException ne) {
            throw rethrow(ne);
        }
        return getOutputSources2(connection, graph, builder);
    }

    /**
     * Gives the end node's source only when the builder finds an end node for the control element
     * and already has a builder for a freshly made ElementNode wrapping that element. Either
     * lookup failing gives an empty set.
     */
    private Set<ConnectionSource> getControlOutputSources(WorkflowConnection connection, SplitGraph.PreservedBranch graph, SubWorkflowGraphBuilder builder) {
        final WorkflowGraph.Node controlElement = graph.getElement();
        final EndControlNode endNode = builder.findEndNode(controlElement);

        if (endNode != null) {
            final SplitGraph.ElementNode sourceElementNode = new SplitGraph.ElementNode(controlElement);
            final boolean splitOnOutput;
            try {
                splitOnOutput = !builder.hasBuilderFor(sourceElementNode);
            } catch (NodesException ne) {
                throw rethrow(ne);
            }
            if (!splitOnOutput) {
                return Collections.singleton(endNode.createConnectionSource(connection));
            }
            return Collections.emptySet();
        }
        return Collections.emptySet();
    }

    /**
     * Requires at least one body-node connection. The loop runs the upstream check on each
     * connection until it reaches the first body node, then returns a single source created on the
     * branch element's own builder for the outer connection.
     */
    private Set<ConnectionSource> getOutputSources2(WorkflowConnection connection, SplitGraph.ElementBranch graph, SubWorkflowGraphBuilder builder) {
        final Collection<SplitGraph.NodeConnection> nodeConnections = graph.getConnections();
        try {
            if (!hasEndEdge(nodeConnections)) {
                return Collections.emptySet();
            }
        } catch (NodesException n) {
            throw rethrow(n);
        }
        for (SplitGraph.NodeConnection edge : nodeConnections) {
            checkUpstream(connection, edge.getConnection());
            if (edge.getNode() instanceof SplitGraph.BodyNode) {
                ControlWorkflowAsserts.assertEndAsTargetInOwnSubWorkflow();
                return Collections.singleton(builder.builderFor(graph.getElement()).createConnectionSource(connection));
            }
        }
        return Collections.emptySet();
    }

    /**
     * Like getBackcheckTargets, but only body-node connections count as a precondition, and
     * connections are filtered with channelsMatch rather than isValidConnection. Any matching
     * connection with a source builder that leads to a non-collecting element gives an empty set;
     * otherwise the single source comes from the branch element's builder.
     */
    private Set<ConnectionSource> getBackcheckSources(WorkflowConnection connection, SplitGraph.ElementBranch graph, SubWorkflowGraphBuilder builder) {
        final Collection<SplitGraph.NodeConnection> nodeConnections = graph.getConnections();
        try {
            if (!hasEndEdge(nodeConnections)) {
                return Collections.emptySet();
            }
        } catch (NodesException n) {
            throw rethrow(n);
        }
        final WorkflowElement element = graph.getWorkflowElement();
        for (SplitGraph.NodeConnection edge : nodeConnections) {
            final WorkflowConnection edgeConnection = edge.getConnection();
            checkSourceSiblings(connection, edgeConnection);
            if (channelsMatch(element, connection, edgeConnection) && builder.builderForSource(edgeConnection) != null) {
                final WorkflowElement otherElement = edgeConnection.getTarget();
                try {
                    if (!isCollectingElement(otherElement)) {
                        return Collections.emptySet();
                    }
                } catch (NodesException n) {
                    throw rethrow(n);
                }
            }
        }

        return Collections.singleton(builder.builderFor(graph.getElement()).createConnectionSource(connection));
    }

    /**
     * Finds the source for a connection into the iterating path of the branch, based on the
     * first valid connection to an output-boundary node.
     */
    private ConnectionSource resolveOutputSource(WorkflowConnection connection, SplitGraph.ElementBranch graph, SubWorkflowGraphBuilder builder) {
        // Two scans are made. The first picks the first output-boundary connection that passes
        // isValidConnection; that connection is used for whatever source is returned. The second
        // returns a source from the first non-output-boundary element node with a valid
        // connection. If there is none, the branch element's own builder makes the source.
        final WorkflowElement element = graph.getWorkflowElement();
        final Collection<SplitGraph.NodeConnection> nodeConnections = graph.getConnections();

        WorkflowConnection expected = null;
        for (SplitGraph.NodeConnection edge : nodeConnections) {
            final SplitGraph.Node node = edge.getNode();
            try {
                if (!(node instanceof SplitGraph.ElementNode) || !((SplitGraph.ElementNode) node).isOutputBoundary()) {
                    continue;
                }
            } catch (NodesException n) {
                throw rethrow(n);
            }
            if (isValidConnection(element, connection, edge.getConnection())) {
                expected = edge.getConnection();
                break;
            }
        }
        try {
            // With no valid output-boundary connection there is no connection to build a source
            // from, so the pass stops with ControlException.
            if (expected == null) {
                throw new ControlException("No connections to output element");
            }
        } catch (NodesException n) {
            throw rethrow(n);
        }

        for (SplitGraph.NodeConnection edge : nodeConnections) {
            final SplitGraph.Node edgeNode = edge.getNode();
            if (edgeNode instanceof SplitGraph.ElementNode) {
                final SplitGraph.ElementNode elementNode = ((SplitGraph.ElementNode) edgeNode);
                final WorkflowConnection edgeConnection = edge.getConnection();
                try {
                    checkDownstream(connection, edgeConnection);
                    if (elementNode.isOutputBoundary()) {
                        continue;
                    }
                } catch (NodesException n) {
                    throw rethrow(n);
                }
                if (isValidConnection(element, connection, edgeConnection)) {
                    final ConnectionSource source2 = builder.builderFor(elementNode).createConnectionSource(expected);
                    try {
                        // A source of an unexpected kind is only logged and is still returned.
                        if (!(source2 instanceof BeginControlAsConnectionSource)) {
                            logMessage("Expected begin-control-source, got " + source2);
                        }
                        return source2;
                    } catch (NodesException n) {
                        throw rethrow(n);
                    }
                }
            }
        }

        return builder.builderFor(graph.getElement()).createConnectionSource(expected);
    }

    /**
     * Only body nodes count here; output-boundary element nodes do not, unlike hasNestedEdge. An
     * empty collection gives false.
     */
    private static boolean hasEndEdge(Collection<SplitGraph.NodeConnection> nodeConnections) {
        for (SplitGraph.NodeConnection edge : nodeConnections) {
            final SplitGraph.Node edgeNode = edge.getNode();
            try {
                if (edgeNode instanceof SplitGraph.BodyNode) {
                    return true;
                }
            } catch (NodesException n) {
                throw rethrow(n);
            }
        }
        return false;
    }


    /**
     * Compares the source output class keys of both connections. Both present: they must be equal.
     * Exactly one missing: the gap is logged and the result is false. Both missing: each gap is
     * logged and the result is true. Example: keys "a" and null give false.
     */
    private boolean channelsMatch(WorkflowElement element, WorkflowConnection connection, WorkflowConnection connection2) {
        checkSourceSiblings(connection, connection2);
        final AlgoParametersAccessor accessor = this.context.getParametersAccessor();
        final LogHandler controlInfo = this.context.getControlInfo();
        final String classKey = ControlConnections.getSourceOutputClassKey(connection, accessor, controlInfo);
        final String classKey2 = ControlConnections.getSourceOutputClassKey(connection2, accessor, controlInfo);
        try {
            if (classKey != null && classKey2 != null) {
                return classKey.equals(classKey2);
            }
            if (classKey == null) {
                logMessage("No from-channel on " + connection);
            }
            if (classKey2 == null) {
                logMessage("No to-channel on " + connection2);
            }
            return classKey == null && classKey2 == null;
        } catch (NodesException n) {
            throw rethrow(n);
        }
    }

    /**
     * An element without a BeginControl is never collecting. Otherwise the result is the
     * BeginControl's preserving flag.
     */
    private boolean isCollectingElement(WorkflowElement element) {
        final BeginControl beginControl = BeginControl.find(element);
        try {
            if (beginControl == null) {
                return false;
            }
        } catch (NodesException n) {
            throw rethrow(n);
        }
        return beginControl.isPreserving();
    }


    /**
     * Expects the next connection to start where the previous one ends. A mismatch is only logged,
     * so callers carry on regardless.
     */
    private void checkDownstream(WorkflowConnection previous, WorkflowConnection next) {
        try {
            if (!previous.getTarget().equals(next.getSource())) {
                logMessage("Not downstream: " + previous + " vs " + next);
            }
        } catch (NodesException n) {
            throw rethrow(n);
        }
    }

    /**
     * Expects both connections to leave the same element. A mismatch is only logged.
     */
    private void checkSourceSiblings(WorkflowConnection previous, WorkflowConnection next) {
        try {
            if (!previous.getSource().equals(next.getSource())) {
                logMessage("Not source sibling: " + previous + " vs " + next);
            }
        } catch (NodesException n) {
            throw rethrow(n);
        }
    }

    /**
     * Expects the next connection to end where the previous one starts. A mismatch is only logged.
     */
    private void checkUpstream(WorkflowConnection previous, WorkflowConnection next) {
        try {
            if (!previous.getSource().equals(next.getTarget())) {
                logMessage("Not upstream: " + previous + " vs " + next);
            }
        } catch (NodesException n) {
            throw rethrow(n);
        }
    }

    /**
     * Partitions the element nodes into groups, based on their association to body-nodes.
     * Input- and output-boundary nodes are added afterwards to the groups they link to.
     */
    private static Collection<SplitPartition.ElementList<SplitGraph.ElementNode>> groupAssociations(SplitGraph graph, Map<WorkflowGraph.Node, SplitGraph.ElementNode> elementToNode) {
        // Element nodes are sorted into input boundaries, output boundaries and ordinary nodes.
        // Each body node contributes its loop-input and loop-output node lists, and SplitPartition
        // forms the groups from the ordinary nodes and those lists. Boundary nodes are added only
        // afterwards, by link direction. Any node that is neither an element node nor a body node
        // throws.
        final Collection<SplitGraph.Node> nodes = graph.getNodes();
        final Collection<SplitGraph.ElementNode> inputs = new ArrayList<SplitGraph.ElementNode>();
        final Collection<SplitGraph.ElementNode> outputs = new ArrayList<SplitGraph.ElementNode>();
        final Collection<SplitGraph.ElementNode> buffer1 = new ArrayList<SplitGraph.ElementNode>();
        final Map<SplitGraph.BodyNode, Collection<SplitGraph.ElementNode>> buffer1Map = new HashMap<SplitGraph.BodyNode, Collection<SplitGraph.ElementNode>>();
        final Map<SplitGraph.BodyNode, Collection<SplitGraph.ElementNode>> buffer3Map = new HashMap<SplitGraph.BodyNode, Collection<SplitGraph.ElementNode>>();
        for (SplitGraph.Node node : nodes) {
            if (node instanceof SplitGraph.ElementNode) {
                final SplitGraph.ElementNode elementNode = ((SplitGraph.ElementNode) node);
                try {
                    if (elementNode.isInputBoundary()) {
                        inputs.add(elementNode);
                    } else if (elementNode.isOutputBoundary()) {
                        outputs.add(elementNode);
                    } else {
                        buffer1.add(elementNode);
                    }
                } catch (NodesException n) {
                    throw rethrow(n);
                }
            } else if (node instanceof SplitGraph.BodyNode) {
                final SplitGraph.BodyNode bodyNode = ((SplitGraph.BodyNode) node);
                final Collection<SplitGraph.ElementNode> buffer2 = loopInputs(graph, bodyNode, elementToNode);
                buffer1Map.put(bodyNode, buffer2);
                final Collection<SplitGraph.ElementNode> buffer3 = loopOutputs(graph, bodyNode, elementToNode);
                buffer3Map.put(bodyNode, buffer3);
            } else {
                throw new UnsupportedOperationException("Unexpected node " + node.getClass());
            }
        }

        final Collection<SplitPartition.ElementList<SplitGraph.ElementNode>> result
                = SplitPartition.partition(buffer1, buffer1Map, buffer3Map).getCandidates();

        // Inputs are placed before outputs; each kind is matched only against the groups the
        // partition produced.
        assignToGroups(graph, inputs, result);
        assignOutputsToGroups(graph, outputs, result);
        return result;
    }

    /**
     * Adds each node to every group that contains a target of an element link from the node.
     */
    private static void assignToGroups(SplitGraph graph, Collection<SplitGraph.ElementNode> additions, Collection<SplitPartition.ElementList<SplitGraph.ElementNode>> result) {
        // A node joins every group holding a target of an element link that starts at the node, so
        // it may join several groups. A node with no such link joins none.
        for (SplitGraph.ElementNode addition : additions) {
            for (SplitPartition.ElementList<SplitGraph.ElementNode> resultNode : result) {
                try {
                    if (isInGroup(graph, addition, resultNode)) {
                        resultNode.add(addition);
                    }
                } catch (NodesException n) {
                    throw rethrow(n);
                }
            }
        }
    }

    /**
     * Scans every link of the graph for each node and group pair. Only element links that start at
     * the node are considered, and the first target found in the group decides.
     */
    private static boolean isInGroup(SplitGraph graph, SplitGraph.ElementNode node, SplitPartition.ElementList<SplitGraph.ElementNode> targetGroup) {
        for (SplitGraph.Link link : graph.getLinks()) {
            try {
                if (!(link instanceof SplitGraph.ElementLink)) {
                    continue;
                }
            } catch (NodesException n) {
                throw rethrow(n);
            }
            final SplitGraph.ElementLink elementLink = (SplitGraph.ElementLink) link;
            try {
                if (!node.equals(elementLink.getSource())) {
                    continue;
                }
            } catch (NodesException n) {
                throw rethrow(n);
            }
            final SplitGraph.ElementNode target = elementLink.getTarget();
            try {
                if (targetGroup.contains(target)) {
                    return true;
                }
            } catch (NodesException n) {
                throw rethrow(n);
            }
        }
        return false;
    }

    /**
     * The mirror of assignToGroups: an output node joins every group holding the source of an
     * element link that ends at it.
     */
    private static void assignOutputsToGroups(SplitGraph graph, Collection<SplitGraph.ElementNode> additions, Collection<SplitPartition.ElementList<SplitGraph.ElementNode>> result) {
        for (SplitGraph.ElementNode addition : additions) {
            for (SplitPartition.ElementList<SplitGraph.ElementNode> resultNode : result) {
                try {
                    if (isOutputInGroup(graph, addition, resultNode)) {
                        resultNode.add(addition);
                    }
                } catch (NodesException n) {
                    throw rethrow(n);
                }
            }
        }
    }

    /**
     * Only element links ending at the node are considered; the first source found in the group
     * decides.
     */
    private static boolean isOutputInGroup(SplitGraph graph, SplitGraph.ElementNode node, SplitPartition.ElementList<SplitGraph.ElementNode> targetGroup) {
        for (SplitGraph.Link link : graph.getLinks()) {
            try {
                if (!(link instanceof SplitGraph.ElementLink)) {
                    continue;
                }
            } catch (NodesException n) {
                throw rethrow(n);
            }
            final SplitGraph.ElementLink elementLink = (SplitGraph.ElementLink) link;
            try {
                if (!node.equals(elementLink.getTarget())) {
                    continue;
                }
            } catch (NodesException n) {
                throw rethrow(n);
            }
            final SplitGraph.ElementNode source = elementLink.getSource();
            try {
                if (targetGroup.contains(source)) {
                    return true;
                }
            } catch (NodesException n) {
                throw rethrow(n);
            }
        }
        return false;
    }

    /**
     * Collects the element nodes that the body node links to, together with the indexed
     * element nodes of their incoming edges.
     */
    private static Collection<SplitGraph.ElementNode> loopInputs(SplitGraph graph, SplitGraph.BodyNode bodyNode, Map<WorkflowGraph.Node, SplitGraph.ElementNode> elementToNode) {
        // Starts from the targets of BodyToElementLinks leaving this body node, then adds the
        // element node of each workflow predecessor found in the index, at any depth. Predecessors
        // not in the index are skipped. Example: body B links to X, and X has predecessors W
        // (indexed) and V (not indexed), giving [X, W]. The LinkedHashSet drops repeats and keeps
        // first-seen order.
        final Collection<SplitGraph.Link> links = graph.getLinks();
        final Queue<SplitGraph.ElementNode> queue = new LinkedList<SplitGraph.ElementNode>();
        for (SplitGraph.Link link : links) {
            if (link instanceof SplitGraph.BodyToElementLink) {
                final SplitGraph.BodyToElementLink bodyToElementLink = (SplitGraph.BodyToElementLink) link;
                try {
                    if (bodyNode.equals(bodyToElementLink.getSource())) {
                        queue.add(bodyToElementLink.getTarget());
                    }
                } catch (NodesException n) {
                    throw rethrow(n);
                }
            }
        }

        final Collection<SplitGraph.ElementNode> result = new LinkedHashSet<SplitGraph.ElementNode>();
        for (SplitGraph.ElementNode node : queue) {
            result.add(node);
            for (WorkflowGraph.Node node2 : node.getElement().getIncomingEdges()) {
                final SplitGraph.ElementNode node3 = elementToNode.get(node2);
                try {
                    if (node3 != null) {
                        result.add(node3);
                    }
                } catch (NodesException n) {
                    throw rethrow(n);
                }
            }
        }
        return new ArrayList<SplitGraph.ElementNode>(result);
    }

    /**
     * Collects the element nodes that link to the body node, together with the indexed
     * element nodes of their outgoing edges.
     */
    private static Collection<SplitGraph.ElementNode> loopOutputs(SplitGraph graph, SplitGraph.BodyNode bodyNode, Map<WorkflowGraph.Node, SplitGraph.ElementNode> elementToNode) {
        // Starts from the sources of MultiElementToBodyLinks, ElementToBodyLinks and
        // MultiElementLinks tied to this body node, then adds each indexed workflow successor of
        // those sources. Repeats are dropped and first-seen order is kept.
        final Collection<SplitGraph.Link> links = graph.getLinks();
        final Queue<SplitGraph.ElementNode> queue = new LinkedList<SplitGraph.ElementNode>();
        for (SplitGraph.Link link : links) {
            if (link instanceof SplitGraph.MultiElementToBodyLink) {
                final SplitGraph.MultiElementToBodyLink multiElementToBodyLink = (SplitGraph.MultiElementToBodyLink) link;
                try {
                    if (bodyNode.equals(multiElementToBodyLink.getBodyNode())) {
                        queue.add(multiElementToBodyLink.getSource());
                    }
                } catch (NodesException n) {
                    throw rethrow(n);
                }
            } else if (link instanceof SplitGraph.ElementToBodyLink) {
                final SplitGraph.ElementToBodyLink elementToBodyLink = (SplitGraph.ElementToBodyLink) link;
                try {
                    if (bodyNode.equals(elementToBodyLink.getTarget())) {
                        queue.add(elementToBodyLink.getSource());
                    }
                } catch (NodesException n) {
                    throw rethrow(n);
                }
            } else if (link instanceof SplitGraph.MultiElementLink) {
                final SplitGraph.MultiElementLink multiElementLink = (SplitGraph.MultiElementLink) link;
                try {
                    if (bodyNode.equals(multiElementLink.getBodyNode())) {
                        queue.add(multiElementLink.getSource());
                    }
                } catch (NodesException n) {
                    throw rethrow(n);
                }
            }
        }

        final Collection<SplitGraph.ElementNode> result = new LinkedHashSet<SplitGraph.ElementNode>();
        for (SplitGraph.ElementNode node : queue) {
            result.add(node);
            for (WorkflowGraph.Node node2 : node.getElement().getOutgoingEdges()) {
                final SplitGraph.ElementNode node3 = elementToNode.get(node2);
                try {
                    if (node3 != null) {
                        result.add(node3);
                    }
                } catch (NodesException n) {
                    throw rethrow(n);
                }
            }
        }
        return new ArrayList<SplitGraph.ElementNode>(result);
    }

    /**
     * Indexes the element nodes of the graph and all nested graphs by their element.
     */
    private static Map<WorkflowGraph.Node, SplitGraph.ElementNode> indexElements(SplitGraph graph) {
        // Backed by a HashMap keyed by element. If one element has element nodes at several
        // levels, the one met last in the depth-first walk wins.
        final Map<WorkflowGraph.Node, SplitGraph.ElementNode> result = new HashMap<WorkflowGraph.Node, SplitGraph.ElementNode>();
        indexElementsInto(graph, result);
        return result;
    }

    /**
     * Body nodes are walked in place, depth first in node order, so a nested graph's entries are
     * written before the outer graph's later nodes.
     */
    private static void indexElementsInto(SplitGraph graph, Map<WorkflowGraph.Node, SplitGraph.ElementNode> map) {
        for (SplitGraph.Node node : graph.getNodes()) {
            if (node instanceof SplitGraph.ElementNode) {
                final SplitGraph.ElementNode elementNode = ((SplitGraph.ElementNode) node);
                map.put(elementNode.getElement(), elementNode);
            } else {
                try {
                    if (node instanceof SplitGraph.BodyNode) {
                        final SplitGraph.BodyNode bodyNode = ((SplitGraph.BodyNode) node);
                        final SplitGraph subGraph = bodyNode.getGraph();
                        indexElementsInto(subGraph, map);
                    }
                } catch (NodesException n) {
                    throw rethrow(n);
                }
            }
        }
    }

    /**
     * In strict mode this throws ElementsException listing only this element. Otherwise it logs
     * with the element's name as a prefix and returns, so the caller carries on.
     */
    private void reportElementError(String message, WorkflowElement element) {
        try {
            if (isStrict()) {
                final Set<WorkflowElement> problems = Collections.singleton(element);
                throw new ElementsException(message, problems);
            }
        } catch (NodesException n) {
            throw rethrow(n);
        }
        logMessage("For workflow element " + element.getName() + ": " + message);
    }

    /**
     * True only when the policy's settings are exactly SplitStrictness.STRICT.
     */
    private boolean isStrict() {
        final SplitStrictness settings = this.validationPolicy.getSettings();
        try {
            return SplitStrictness.STRICT == settings;
        } catch (NodesException n) {
            throw rethrow(n);
        }
    }

    /**
     * The context's LogHandler is fetched on every call and receives this class's logger along
     * with the message.
     */
    private void logMessage(String msg) {
        this.context.getControlInfo().log(logger, msg);
    }

    /**
     * Returns its argument unchanged, with no wrapping or copying, so `throw rethrow(x)` throws
     * the same exception object.
     */
    private static RuntimeException rethrow(RuntimeException e) {
        return e;
    }

}
