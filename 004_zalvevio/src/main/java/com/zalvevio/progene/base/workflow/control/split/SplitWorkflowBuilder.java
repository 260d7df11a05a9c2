/*
 * Turns a workflow graph into a nested SplitGraph in which each iterate-begin control becomes a
 * body node with its own subgraph, and each workflow connection becomes a link placed at the right
 * nesting level. splitGraph drives one run: collectControls builds, checks, prunes and merges the
 * bodies; the remaining nodes become root element nodes; begin-node copies are added per level;
 * linkConnections then turns each edge into links. Nesting is tracked as paths, lists of enclosing
 * bodies from the outermost down, and the inner PathIndex, InputIndex and PathEntry types key
 * split nodes by workflow node plus such a path. The builder keeps only its accessor and log
 * handler, so every index is rebuilt on each split call.
 */
package com.zalvevio.progene.base.workflow.control.split;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.base.workflow.WorkflowConnection;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.base.workflow.AlgoParametersAccessor;
import com.zalvevio.api.clc.base.workflow.control.ControlWorkflowAsserts;
import com.zalvevio.api.clc.base.workflow.control.OutputOperationType;
import com.zalvevio.progene.base.workflow.control.LogHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.Stack;

import org.slf4j.Logger;

public class SplitWorkflowBuilder {
    /**
     * Trace messages go to this core logger directly; warnings reach it through the LogHandler in
     * logWarning.
     */
    private static final Logger LOG = ClcLogger.getLogger(ClcLogger.Core, SplitWorkflowBuilder.class);
    /**
     * Handed to WorkflowGraph when the graph is built, and read again in createBackChecks to find
     * the operation type of each end control.
     */
    private final AlgoParametersAccessor parametersAccessor;
    /**
     * Receives every warning, including the duplicate-entry warnings raised by PathIndex.put.
     */
    private final LogHandler logger;

    public SplitWorkflowBuilder(AlgoParametersAccessor apac, LogHandler logger) {
        parametersAccessor = apac;
        this.logger = logger;
    }

    /**
     * Builds the WorkflowGraph from loose elements and connections, then runs the same pipeline as
     * split(Workflow).
     */
    public SplitGraph split(Collection<? extends WorkflowElement> elements,
                            Collection<? extends WorkflowConnection> connections) {
        return splitGraph(WorkflowGraph.fromElements(elements, connections, parametersAccessor));
    }

    /**
     * Builds the WorkflowGraph from the whole workflow and hands it to the shared pipeline in
     * splitGraph.
     */
    public SplitGraph split(Workflow workflow) throws SplitException {
        return splitGraph(WorkflowGraph.fromWorkflow(workflow, parametersAccessor));
    }

    /**
     * Step order matters: bodies must exist before paths are indexed, root element nodes must
     * exist before begin copies are placed, because hasElementConnection looks for them, and every
     * index plus the begin copies must be complete before linkConnections resolves the edges.
     */
    private SplitGraph splitGraph(WorkflowGraph graph) throws SplitException {
        SplitGraph root = new SplitGraph();
        // Only top-level bodies come back; nested bodies sit inside their parent's graph and are
        // reached through it.
        Collection<SplitGraph.BodyNode> controls = collectControls(graph);
        for (SplitGraph.BodyNode splitResult : controls) {
            root.addNode(splitResult);
        }
        // Maps each element nested at any depth inside a body to its ElementNode and the path of
        // bodies enclosing it, with the owning body last.
        PathIndex<SplitGraph.ElementNode> controlNodes = buildPathIndex(controls);
        Collection<WorkflowGraph.Node2> otherNodes = new ArrayList<>();
        for (WorkflowGraph.Node2 node : graph) {
            // Begin and end controls are represented by body branches, so they never become root
            // element nodes.
            if (node.isIterateBegin() || node.isEndControl()) {
                continue;
            }
            // A node already indexed inside some body stays only there; anything not inside a body
            // belongs to the root level.
            if (!controlNodes.contains(node)) {
                otherNodes.add(node);
            }
        }

        PathIndex<SplitGraph.ElementNode> elementNodes = new PathIndex<>();
        for (WorkflowGraph.Node2 node : otherNodes) {
            // Nodes for which isPreserving() is true get neither a root ElementNode nor an entry
            // in elementNodes.
            if (node.isPreserving()) {
                continue;
            }
            SplitGraph.ElementNode elementNode = new SplitGraph.ElementNode(node);
            // An empty path marks the root level; resolveGraph maps it back to root.
            elementNodes.put(node, Collections.emptyList(), elementNode);
            root.addNode(elementNode);
        }
        // Also registers every begin node on root and adds, level by level, copies of begin nodes
        // that feed an element there, keyed by (path, begin node).
        Map<PathEntry<WorkflowGraph.Node2>, SplitGraph.ElementNode> elements = indexNestedElements(graph, root);
        // The two indices have disjoint keys, since otherNodes excluded everything in
        // controlNodes, so merging them raises no duplicate warning.
        PathIndex<SplitGraph.ElementNode> allElements = new PathIndex<>();
        allElements.putAll(controlNodes);
        allElements.putAll(elementNodes);
        linkConnections(graph, root, controls, allElements, elements);
        return root;
    }

    /**
     * Picks the graph that a path points into. Example: path [A, B] yields B.getGraph(), and an
     * empty path yields root.
     */
    private static SplitGraph resolveGraph(SplitGraph root, List<SplitGraph.BodyNode> path) throws ControlException {
        return path.isEmpty() ? root : path.get(path.size() - 1).getGraph();
    }

    /**
     * Breadth-first walk from the input nodes that stops at each iterate-begin. There buildControl
     * builds the whole body, and the walk resumes downstream of that body's output elements. Nodes
     * inside a body are therefore handled at this level only if some other path leads to them. The
     * visited set lets a node be queued several times but handled only once.
     */
    private Collection<SplitGraph.BodyNode> collectControls(WorkflowGraph graph) {
        Collection<SplitGraph.BodyNode> ret = new ArrayList<>();
        Queue<WorkflowGraph.Node2> queue = new LinkedList<>();
        queue.addAll(graph.getInputNodes());
        Set<WorkflowGraph.Node2> visited = new HashSet<>();
        while (!queue.isEmpty()) {
            WorkflowGraph.Node2 next = queue.poll();
            if (visited.contains(next)) {
                continue;
            }
            if (next.isIterateBegin()) {
                SplitGraph.BodyNode control = buildControl(next);
                ret.add(control);
                // Skipping the body interior here is what keeps nested elements out of the top
                // level; only what lies after the body's outputs is walked on.
                for (WorkflowGraph.Node2 output : control.getOutputElements()) {
                    queue.addAll(output.getDirectDownstream());
                }
            } else {
                queue.addAll(next.getDirectDownstream());
            }
            visited.add(next);
        }
        // Drops duplicate bodies built for the same begin, keeping the deepest copy, and fails if
        // two copies remain at that depth.
        checkUniqueBegins(ret);
        // Runs before validateIterateMatching, so an end held by both an outer and a nested body
        // has already been removed from the outer one and is not counted twice.
        pruneInner(ret);
        validateIterateMatching(ret);
        // Replaces bodies whose nested nodes fall into several collect groups with SplitResults;
        // validateDistributeBelow runs afterwards, so it also checks those results.
        mergeNested(ret);
        validateDistributeBelow(ret);
        return ret;
    }

    /**
     * Builds one body from its iterate-begin. A breadth-first walk from the begin's direct
     * downstream stops at end controls, recurses at nested iterate-begins and wraps every other
     * node in an ElementNode of the body's own SplitGraph. Only after the walk are the begin's
     * outgoing edges and each end's incoming edges resolved into branch connections through the
     * connections map, which by then holds every node of the body.
     */
    private SplitGraph.BodyNode buildControl(WorkflowGraph.Node2 begin) {
        Collection<WorkflowGraph.Node2> endNodes = new ArrayList<>();
        Queue<WorkflowGraph.Node2> queue = new LinkedList<>();
        queue.addAll(begin.getDirectDownstream());

        // Maps each workflow node to the split node representing it in this body; branch edges are
        // resolved through it.
        Map<WorkflowGraph.Node2, SplitGraph.Node2> connections = new HashMap<>();
        // Maps each output element of a nested body to that body, so an edge from a nested end
        // into one of this body's ends can attach to the nested body.
        Map<WorkflowGraph.Node2, SplitGraph.BodyNode> nestedConnections = new HashMap<>();
        Set<WorkflowGraph.Node2> visited = new HashSet<>();
        SplitGraph graph = new SplitGraph();

        while (!queue.isEmpty()) {
            WorkflowGraph.Node2 next = queue.poll();
            if (visited.contains(next)) {
                continue;
            }
            // End controls are recorded but not walked past; they close this body.
            if (next.isEndControl()) {
                endNodes.add(next);
            } else if (next.isIterateBegin()) {
                // A nested begin gets its own body recursively; its interior stays inside that
                // body and only the walk past its outputs continues here.
                SplitGraph.BodyNode control = buildControl(next);
                connections.put(next, control);
                graph.addNode(control);
                for (WorkflowGraph.Node2 output : control.getOutputElements()) {
                    nestedConnections.put(output, control);
                    queue.addAll(output.getDirectDownstream());
                }
            } else {
                SplitGraph.ElementNode elementNode = new SplitGraph.ElementNode(next);
                connections.put(next, elementNode);
                graph.addNode(elementNode);
                queue.addAll(next.getDirectDownstream());
            }
            visited.add(next);
        }
        SplitGraph.ElementBranch in;
        // A preserved begin is kept as a node inside the body, and its branch wraps that node
        // instead of listing edges.
        if (begin.isPreservedBeginControl()) {
            SplitGraph.SimpleElementNode elementNode = new SplitGraph.SimpleElementNode(begin);
            connections.put(begin, elementNode);
            ControlWorkflowAsserts.assertPreservedBeginControlInInitiatedControl();
            graph.addNode(elementNode);
            in = new SplitGraph.PreservedBranch(elementNode);
        } else {
            in = new SplitGraph.ElementBranch(begin);
            // Each outgoing edge of the begin becomes a connection to the node built for its
            // target; an edge straight to an end is only traced, and any other unmatched target is
            // warned about.
            for (WorkflowGraph.Edge edge : begin.getOutgoingEdges()) {
                WorkflowGraph.Node2 to = edge.getTarget();
                SplitGraph.Node2 node = connections.get(to);
                if (node != null) {
                    in.addConnection(node, edge);
                } else if (to.isEndControl()) {
                    trace("Got beginning of control to end of control: " + edge);
                } else {
                    logWarning("Unexpected edge " + edge);
                }
            }
        }
        Collection<SplitGraph.ElementBranch> out = new ArrayList<>(endNodes.size());
        // One output branch per end control reached, in the order the walk found them.
        for (WorkflowGraph.Node2 end : endNodes) {
            SplitGraph.ElementBranch entry;
            if (end.isPreservedEndControl()) {
                SplitGraph.SimpleElementNode elementNode = new SplitGraph.SimpleElementNode(end);
                connections.put(end, elementNode);
                ControlWorkflowAsserts.assertPreservedEndControlInTerminatedControl();
                graph.addNode(elementNode);
                entry = new SplitGraph.PreservedBranch(elementNode);
            } else {
                entry = new SplitGraph.ElementBranch(end);
                // Incoming edges are resolved in this order: a node of this body, an input node
                // (only traced), an end of a nested body (attached to that body through
                // nestedConnections), and anything else is skipped.
                for (WorkflowGraph.Edge edge : end.getIncomingEdges()) {
                    WorkflowGraph.Node2 from = edge.getSource();
                    SplitGraph.Node2 node = connections.get(from);
                    if (node != null) {
                        entry.addConnection(node, edge);
                    } else if (from.isInput()) {
                        trace("Got input to end-of-control: " + edge);
                    } else if (from.isEndControl()) {
                        SplitGraph.Node2 nestedNode = nestedConnections.get(from);
                        if (nestedNode != null) {
                            entry.addConnection(nestedNode, edge);
                        } else {
                            trace("Skipping edge from end-of-control " + edge);
                        }
                    } else {
                        trace("Skipping " + edge);
                    }
                }
            }
            out.add(entry);
        }
        // The body receives exactly one input branch and one output branch per end.
        return new SplitGraph.BodyNode(in, graph, out);
    }

    /**
     * Indexes every body at every depth under its single begin element and keeps only those at the
     * deepest level where that begin occurs. Example: begin B built both as a top-level body
     * (level 0) and inside body A (level 1) keeps only the level-1 copy, and pruneNested then
     * removes the top-level one. Two copies at the same deepest level make checkUnique throw.
     */
    private static void checkUniqueBegins(Collection<SplitGraph.BodyNode> controls) {
        BeginIndex index = new BeginIndex();
        // All top-level bodies start at level 0; indexBegins adds one for each step inward.
        int level = 0;
        for (SplitGraph.BodyNode control : controls) {
            indexBegins(control, level, index);
        }
        index.checkUnique();
        pruneNested(controls, index.getAll());
    }

    /**
     * Depth-first; level counts the bodies enclosing this one.
     */
    private static void indexBegins(SplitGraph.BodyNode control, int level, BeginIndex index) {
        index.add(control, level);
        for (SplitGraph.Node2 node : control.getGraph().getNodes()) {
            if (node instanceof SplitGraph.BodyNode) {
                indexBegins((SplitGraph.BodyNode) node, level + 1, index);
            }
        }
    }

    // Removes body nodes that are not among the kept ones, at every nesting level
    private static void pruneNested(Collection<? extends SplitGraph.Node2> nodes,
                                    Collection<SplitGraph.BodyNode> kept) {
        // Recurses before deciding on the body itself, so inner graphs are pruned even when their
        // parent is later removed; kept is tested with contains, that is, with BodyNode equality.
        Collection<SplitGraph.Node2> removed = new ArrayList<>();
        for (SplitGraph.Node2 node : nodes) {
            if (node instanceof SplitGraph.BodyNode) {
                SplitGraph.BodyNode control = (SplitGraph.BodyNode) node;
                Collection<SplitGraph.Node2> nested = control.getGraph().getNodes();
                pruneNested(nested, kept);
                if (!kept.contains(control)) {
                    removed.add(control);
                }
            }
        }
        if (removed.size() > 0) {
            nodes.removeAll(removed);
        }
    }

    /**
     * Post-order: nested bodies are pruned first, then every element node and output element found
     * anywhere below them is removed from this body, so each element node and each end stays only
     * in the innermost body holding it. Example: if body A contains nested body B and both list
     * element X and end E, A loses X and its branch for E.
     */
    private static void pruneControl(SplitGraph.BodyNode control) {
        Set<SplitGraph.ElementNode> nodeInputs = new LinkedHashSet<>();
        Set<WorkflowGraph.Node2> outputInputs = new LinkedHashSet<>();
        Collection<SplitGraph.Node2> nodes = control.getGraph().getNodes();
        for (SplitGraph.Node2 node : nodes) {
            if (node instanceof SplitGraph.BodyNode) {
                SplitGraph.BodyNode nested = (SplitGraph.BodyNode) node;
                pruneControl(nested);
                // Gathers from the already pruned nested body, so nodes removed at a deeper level
                // are not collected again.
                collectInputs(nested, nodeInputs, outputInputs);
            }
        }

        // Removals are gathered first and applied after the loop, so the node collection is not
        // changed while it is being iterated.
        Collection<SplitGraph.Node2> nested = new ArrayList<>();
        for (SplitGraph.Node2 node : nodes) {
            if (nodeInputs.contains(node)) {
                nested.add(node);
            }
        }
        if (nested.size() > 0) {
            nodes.removeAll(nested);
        }
        // Output branches are removed by their element, not by branch identity, so every branch of
        // this body ending at a nested body's end goes.
        Collection<SplitGraph.ElementBranch> branches = control.getOutputBranches();
        Collection<SplitGraph.ElementBranch> nestedOutputs = new ArrayList<>();
        for (SplitGraph.ElementBranch branch : branches) {
            if (outputInputs.contains(branch.getElement())) {
                nestedOutputs.add(branch);
            }
        }
        if (nestedOutputs.size() > 0) {
            branches.removeAll(nestedOutputs);
        }
    }

    /**
     * Gathers element nodes and output-branch elements of a body and of every body nested in it,
     * at any depth.
     */
    private static void collectInputs(SplitGraph.BodyNode control, Set<SplitGraph.ElementNode> inputs,
                                      Set<WorkflowGraph.Node2> outputs) {
        for (SplitGraph.Node2 node : control.getGraph().getNodes()) {
            if (node instanceof SplitGraph.ElementNode) {
                inputs.add((SplitGraph.ElementNode) node);
            } else if (node instanceof SplitGraph.BodyNode) {
                collectInputs((SplitGraph.BodyNode) node, inputs, outputs);
            }
        }
        for (SplitGraph.ElementBranch output : control.getOutputBranches()) {
            WorkflowGraph.Node2 element = output.getElement();
            outputs.add(element);
        }
    }

    /**
     * Breadth-first over all bodies at every depth, recording each end element with the begin of
     * the body owning it; an end met a second time throws. Example: if end E is an output of both
     * the body started by B1 and the one started by B2, the second visit fails naming B1 and B2.
     */
    private static void validateIterateMatching(Collection<SplitGraph.BodyNode> controls) throws SplitException {
        Queue<SplitGraph.BodyNode> todo = new LinkedList<>();
        todo.addAll(controls);
        Map<WorkflowGraph.Node2, WorkflowGraph.Node2> outputs = new HashMap<>();
        while (!todo.isEmpty()) {
            SplitGraph.BodyNode control = todo.poll();
            Collection<SplitGraph.ElementBranch> begins = control.getInputBranches();
            for (SplitGraph.ElementBranch begin : begins) {
                WorkflowGraph.Node2 b = begin.getElement();
                Collection<SplitGraph.ElementBranch> ends = control.getOutputBranches();
                for (SplitGraph.ElementBranch end : ends) {
                    WorkflowGraph.Node2 e = end.getElement();
                    WorkflowGraph.Node2 prev = outputs.get(e);
                    if (prev != null) {
                        throw NodesException.forNodes("Collect and Distribute must match exactly one Iterate, " +
                                "but multiple matches were found: " + prev.getName() + " and " + b.getName(), e);
                    }
                    outputs.put(e, b);
                }
            }
            // Nested bodies are queued so the whole tree shares one map of ends.
            Collection<SplitGraph.Node2> nodes = control.getGraph().getNodes();
            for (SplitGraph.Node2 node : nodes) {
                if (node instanceof SplitGraph.BodyNode) {
                    todo.add((SplitGraph.BodyNode) node);
                }
            }
        }
    }

    /**
     * Each top-level body prunes its whole subtree through pruneControl.
     */
    private static void pruneInner(Collection<SplitGraph.BodyNode> controls) {
        for (SplitGraph.BodyNode control : controls) {
            pruneControl(control);
        }
    }

    // Each element node may lie directly below only one input branch
    private static void validateDistributeBelow(Collection<SplitGraph.BodyNode> controls) {
        Queue<SplitGraph.BodyNode> todo = new LinkedList<>();
        todo.addAll(controls);

        // Maps each element to the begin it was first recorded under; one map for the whole tree,
        // so an element may appear under one begin only.
        Map<WorkflowGraph.Node2, WorkflowGraph.Node2> endOutputs = new HashMap<>();
        while (!todo.isEmpty()) {
            SplitGraph.BodyNode control = todo.poll();
            Collection<SplitGraph.ElementBranch> outputs = control.getInputBranches();
            Collection<SplitGraph.Node2> nested = control.getGraph().getNodes();
            for (SplitGraph.ElementBranch output : outputs) {
                WorkflowGraph.Node2 begin = output.getElement();
                for (SplitGraph.Node2 node : nested) {
                    // Nested bodies and other node kinds are skipped here; bodies are queued below
                    // and checked on their own.
                    if (!(node instanceof SplitGraph.ElementNode)) {
                        continue;
                    }
                    SplitGraph.ElementNode branch = (SplitGraph.ElementNode) node;
                    WorkflowGraph.Node2 end = branch.getElement();
                    WorkflowGraph.Node2 prev = endOutputs.get(end);
                    if (prev != null) {
                        throw NodesException.forNodes(begin.getName() + " must either be directly below " +
                                prev.getName() + ", or in a separate path", end);
                    }
                    endOutputs.put(end, begin);
                }
            }
            for (SplitGraph.Node2 node : nested) {
                if (node instanceof SplitGraph.BodyNode) {
                    todo.add((SplitGraph.BodyNode) node);
                }
            }
        }
    }

    // Replaces controls that split into several results by those results
    private void mergeNested(Collection<SplitGraph.BodyNode> controls) {
        // Top-level controls hold only bodies, so unlike findNested no overlapping element nodes
        // are filtered at this level.
        NestedChanges changes = findNested(controls);
        Collection<SplitGraph.SplitResult> splits = changes.getSplits();
        Collection<SplitGraph.BodyNode> subControls = changes.getNestedBodies();
        // Results are added before the split bodies are removed, and nothing changes when no body
        // split; SplitResult is a BodyNode subtype, so results take the bodies' place in the same
        // list.
        if (splits.size() > 0) {
            controls.addAll(splits);
            controls.removeAll(subControls);
        }
    }

    /**
     * Bottom-up: each body's subgraph is settled first, with split nested bodies replaced by their
     * results and element nodes now owned by a result removed, and only then is the body itself
     * tested with createBackChecks. A body that yields results is reported to the caller, which
     * swaps it out at its own level.
     */
    private NestedChanges findNested(Collection<? extends SplitGraph.Node2> nodes) {
        Collection<SplitGraph.SplitResult> results = new ArrayList<>();
        Collection<SplitGraph.BodyNode> subControls = new ArrayList<>();
        for (SplitGraph.Node2 node : nodes) {
            if (node instanceof SplitGraph.BodyNode) {
                SplitGraph.BodyNode control = (SplitGraph.BodyNode) node;
                Collection<SplitGraph.Node2> nested = control.getGraph().getNodes();
                NestedChanges changes = findNested(nested);
                Collection<SplitGraph.SplitResult> splits = changes.getSplits();
                Collection<SplitGraph.BodyNode> nestedControls = changes.getNestedBodies();
                if (splits.size() > 0) {
                    // Update subgraph
                    nested.addAll(splits);
                    // Removal follows the addition, so a nested body is only dropped once its
                    // results are in place.
                    nested.removeAll(nestedControls);

                    // Remove all nodes overlapping with added nodes
                    Collection<SplitGraph.ElementNode> filteredNodes = selectDirectInputs(nested, splits);
                    if (filteredNodes.size() > 0) {
                        nested.removeAll(filteredNodes);
                    }
                }
                // Runs on the already updated subgraph, so results of inner splits take part in
                // this body's grouping.
                Collection<SplitGraph.SplitResult> controlChecks = createBackChecks(control);
                if (controlChecks.size() > 0) {
                    results.addAll(controlChecks);
                    subControls.add(control);
                }
            }
        }
        return new NestedChanges(results, subControls);
    }

    /**
     * Merge Iterate --> n paths <-- Collect to n paths.
     *
     * @param control The Iterate body node to process
     * @return A collection of the nested results
     */
    private Collection<SplitGraph.SplitResult> createBackChecks(SplitGraph.BodyNode control) {
        Collection<SplitGraph.Node2> nested = control.getGraph().getNodes();
        Collection<SplitGraph.ElementBranch> outputs = control.getOutputBranches();
        // One group per collect path; exactly one group means nothing to split, so the body is
        // kept unchanged.
        Collection<SplitPartition.ElementList<SplitGraph.Node2>> collectNodes = groupCollectInputs(nested, outputs);
        if (collectNodes.size() == 1) {
            return Collections.emptySet();
        }
        // Splitting is only allowed when every end of the body is a COLLECT; any other operation
        // type aborts the whole split. With zero groups this check still runs, but no builder is
        // made and the result is empty.
        for (SplitGraph.ElementBranch output : outputs) {
            OutputOperationType type = EndControlType.requireFromElement(output.getElement().getElement(),
                    parametersAccessor).getOperationType();
            if (OutputOperationType.COLLECT != type) {
                throw new SplitException("Backchecks are only supported for iterate/collect");
            }
        }

        Collection<SplitGraph.ElementBranch> inputs = control.getInputBranches();
        // Each builder gets one group's nodes but all of the body's input and output branches.
        Collection<SplitBuilder> builders = new ArrayList<>(collectNodes.size());
        for (SplitPartition.ElementList<SplitGraph.Node2> collectNode : collectNodes) {
            SplitBuilder builder = new SplitBuilder();
            builder.setBodyNodes(collectNode.getItems());
            builder.setBeginnings(inputs);
            builder.setEndings(outputs);
            builders.add(builder);
        }
        // Every builder merges from every other one before any is built: n groups give n·(n−1)
        // merge calls, so 3 groups give 6.
        for (SplitBuilder a : builders) {
            for (SplitBuilder b : builders) {
                if (a != b) {
                    a.mergeFrom(b);
                }
            }
        }
        Collection<SplitGraph.SplitResult> ret = new ArrayList<>(builders.size());
        for (SplitBuilder builder : builders) {
            ret.add(builder.build());
        }
        return ret;
    }

    /**
     * For every end of the body, sorts nested nodes into those downstream of the end element
     * (inputs) and those upstream of it (outs), then lets SplitPartition group them and
     * resolveFixedPoint place leftovers. A nested body counts as downstream if any of its begins
     * is downstream of the end, and as upstream if any of its ends is upstream; each break adds a
     * body at most once per end.
     */
    private Collection<SplitPartition.ElementList<SplitGraph.Node2>> groupCollectInputs(
            Collection<SplitGraph.Node2> nested, Collection<SplitGraph.ElementBranch> outputs) {

        /*
         * Group all inputs from the next downstream collect(s) and the next
         * upstream collect(s).
         */
        Map<SplitGraph.ElementBranch, Collection<SplitGraph.Node2>> inputsToEnds = new HashMap<>();
        Map<SplitGraph.ElementBranch, Collection<SplitGraph.Node2>> outputsByEnds = new HashMap<>();
        for (SplitGraph.ElementBranch output : outputs) {
            Collection<SplitGraph.Node2> inputs = new ArrayList<>();
            Collection<SplitGraph.Node2> outs = new ArrayList<>();
            WorkflowGraph.Node2 output2 = output.getElement();
            // Full downstream and upstream sets are taken once per end and reused for every nested
            // node.
            Collection<WorkflowGraph.Node2> all = output2.getAllDownstream();
            Collection<WorkflowGraph.Node2> upstream = output2.getAllUpstream();
            for (SplitGraph.Node2 node : nested) {
                if (node instanceof SplitGraph.ElementNode) {
                    WorkflowGraph.Node2 element = ((SplitGraph.ElementNode) node).getElement();
                    if (all.contains(element)) {
                        inputs.add(node);
                    }
                    if (upstream.contains(element)) {
                        outs.add(node);
                    }
                    // The end element can itself be a node of the body; it is counted upstream
                    // either way, and a match that is not a preserved end is warned about.
                    if (element.equals(output2)) {
                        ControlWorkflowAsserts.assertPreservedEndControlInTerminatedControl();
                        if (!element.isPreservedEndControl()) {
                            logWarning(
                                    "Unexpected node matching end-control " + element + "; expected preserved end-control");
                        }
                        outs.add(node);
                    }
                } else if (node instanceof SplitGraph.BodyNode) {
                    SplitGraph.BodyNode control = (SplitGraph.BodyNode) node;
                    Collection<SplitGraph.ElementBranch> ends = control.getInputBranches();
                    for (SplitGraph.ElementBranch branchedNode : ends) {
                        WorkflowGraph.Node2 end = branchedNode.getElement();
                        if (all.contains(end)) {
                            inputs.add(control);
                            break;
                        }
                    }
                    ends = control.getOutputBranches();
                    for (SplitGraph.ElementBranch branchedNode : ends) {
                        WorkflowGraph.Node2 end = branchedNode.getElement();
                        if (upstream.contains(end)) {
                            outs.add(control);
                            break;
                        }
                    }
                }
            }
            inputsToEnds.put(output, inputs);
            outputsByEnds.put(output, outs);
        }
        SplitPartition<SplitGraph.Node2, SplitGraph.ElementBranch> partition
                = SplitPartition.partition(nested, inputsToEnds, outputsByEnds);
        // Groups are only final after leftover single nodes have been attached where they fit.
        SplitPartition<SplitGraph.Node2, SplitGraph.ElementBranch> fixedPartition = resolveFixedPoint(partition);
        return fixedPartition.getCandidates();
    }

    /**
     * Attaches partition singles to candidate groups until a pass attaches nothing. Each pass
     * tries every remaining single against the groups in order and stops at the first match, so a
     * single joins at most one group. Passes repeat because an attachment can change what later
     * checks see; each repeating pass removes at least one single, so n singles take at most n+1
     * passes. Groups are changed in place and confirmed items carry over unchanged.
     */
    private SplitPartition<SplitGraph.Node2, SplitGraph.ElementBranch> resolveFixedPoint(
            SplitPartition<SplitGraph.Node2, SplitGraph.ElementBranch> partition) {
        SplitPartition.ElementList<SplitGraph.Node2> singles = partition.getSingles();
        // No singles means nothing to attach, so the same partition is returned.
        if (!singles.hasItems()) {
            return partition;
        }
        SplitPartition.ElementList<SplitGraph.Node2> originalConfirmed = partition.getConfirmed();
        Collection<SplitPartition.ElementGroup<SplitGraph.Node2, SplitGraph.ElementBranch>> candidates
                = partition.getGroups();
        Collection<SplitGraph.Node2> remaining = singles.getItems();
        // Works on a copy, so removing attached singles leaves the collection returned by getItems
        // untouched.
        Collection<SplitGraph.Node2> originalSingles = new ArrayList<>(remaining);
        while (true) {
            boolean changed = false;
            Collection<SplitGraph.Node2> identified = new ArrayList<>();

            nodes:
            for (SplitGraph.Node2 single : originalSingles) {
                for (SplitPartition.ElementGroup<SplitGraph.Node2, SplitGraph.ElementBranch> candidate : candidates) {
                    if (matchesInput(candidate, single)) {
                        candidate.addMember(single);
                        identified.add(single);
                        continue nodes;
                    }
                }
            }
            if (identified.size() > 0) {
                originalSingles.removeAll(identified);
                changed = true;
            }
            if (!changed) {
                break;
            }
        }
        // Whatever no group accepted stays single in the new partition.
        SplitPartition.ElementList<SplitGraph.Node2> ret = new SplitPartition.ElementList<>();
        for (SplitGraph.Node2 single : originalSingles) {
            ret.add(single);
        }
        return new SplitPartition<>(originalConfirmed, ret, candidates);
    }

    /**
     * A single joins a group when it is an element node directly downstream of one of the group's
     * upstream element nodes and not downstream of any of the group's ends. Example: with U in the
     * group's upstream and an edge U to X, X matches unless it is reachable from the group's
     * collect C.
     */
    private boolean matchesInput(SplitPartition.ElementGroup<SplitGraph.Node2, SplitGraph.ElementBranch> candidate,
                                 SplitGraph.Node2 node) {
        // Bodies and other node kinds never join a group here.
        if (!(node instanceof SplitGraph.ElementNode)) {
            return false;
        }
        SplitGraph.ElementNode outgoing = (SplitGraph.ElementNode) node;
        WorkflowGraph.Node2 element = outgoing.getElement();
        boolean matched = false;
        Collection<SplitGraph.Node2> inputs = candidate.getUpstream();
        for (SplitGraph.Node2 input : inputs) {
            if (input instanceof SplitGraph.ElementNode) {
                SplitGraph.ElementNode internal = (SplitGraph.ElementNode) input;
                WorkflowGraph.Node2 inputElement = internal.getElement();
                Collection<WorkflowGraph.Node2> downstream = inputElement.getDirectDownstream();
                if (downstream.contains(element)) {
                    matched = true;
                    break;
                }
            }
        }
        if (!matched) {
            return false;
        }
        // Being downstream of the group's own end would put the node after the collect, outside
        // this group.
        Collection<SplitGraph.ElementBranch> ends = candidate.getDownstream();
        for (SplitGraph.ElementBranch end : ends) {
            WorkflowGraph.Node2 elementNode = end.getElement();
            if (elementNode.getAllDownstream().contains(element)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Finds element nodes of the parent subgraph that also appear in some split result's graph;
     * these are removed so each node sits only in a result. Only ElementNodes are checked, bodies
     * are never filtered here.
     */
    private static Collection<SplitGraph.ElementNode> selectDirectInputs(Collection<SplitGraph.Node2> nested,
                                                                         Collection<SplitGraph.SplitResult> splits) {
        Collection<SplitGraph.ElementNode> filteredNodes = new ArrayList<>();
        for (SplitGraph.Node2 node : nested) {
            if (!(node instanceof SplitGraph.ElementNode)) {
                continue;
            }
            SplitGraph.ElementNode elementNode = (SplitGraph.ElementNode) node;
            for (SplitGraph.SplitResult splitResult : splits) {
                Collection<SplitGraph.Node2> inputs = splitResult.getGraph().getNodes();
                if (inputs.contains(elementNode)) {
                    filteredNodes.add(elementNode);
                    break;
                }
            }
        }
        return filteredNodes;
    }

    /**
     * Indexes every element node inside the top-level bodies by its workflow element, together
     * with its path of enclosing bodies.
     */
    private PathIndex<SplitGraph.ElementNode> buildPathIndex(Collection<SplitGraph.BodyNode> controls) {
        PathIndex<SplitGraph.ElementNode> ret = new PathIndex<>();
        Stack<SplitGraph.BodyNode> stack = new Stack<>();
        for (SplitGraph.BodyNode control : controls) {
            indexPaths(control, stack, ret);
        }
        return ret;
    }

    /**
     * Depth-first, with the stack holding the current bodies; the body is pushed before its nodes,
     * so it ends the path, and each path is copied because the stack keeps changing. Example: X
     * inside B inside A gets path [A, B]. Any node that is neither a body nor an element node
     * aborts with UnsupportedOperationException.
     */
    private static void indexPaths(SplitGraph.BodyNode control, Stack<SplitGraph.BodyNode> stack,
                                   PathIndex<SplitGraph.ElementNode> out) {
        stack.push(control);
        SplitGraph control2 = control.getGraph();
        Collection<SplitGraph.Node2> nodes = control2.getNodes();
        for (SplitGraph.Node2 node : nodes) {
            if (node instanceof SplitGraph.BodyNode) {
                indexPaths((SplitGraph.BodyNode) node, stack, out);
            } else if (node instanceof SplitGraph.ElementNode) {
                SplitGraph.ElementNode elementNode = (SplitGraph.ElementNode) node;
                out.put(elementNode.getElement(), new ArrayList<>(stack), elementNode);
            } else {
                throw new UnsupportedOperationException("Unexpected node: " + node.getClass());
            }
        }
        // Popping after all nodes restores the stack for the caller's next sibling.
        stack.pop();
    }

    /**
     * Registers all begin nodes on root, then places the per-level begin copies and returns the
     * map from (path, begin node) to copy that linkNestedBody looks up later.
     */
    private static Map<PathEntry<WorkflowGraph.Node2>, SplitGraph.ElementNode> indexNestedElements(
            WorkflowGraph graph, SplitGraph root) {
        HashMap<PathEntry<WorkflowGraph.Node2>, SplitGraph.ElementNode> ret = new HashMap<>();
        for (WorkflowGraph.Node2 beginNode : graph.getBeginNodes()) {
            root.registerBeginNode(beginNode);
        }
        indexNestedNodes(graph, root, new Stack<>(), ret);
        return ret;
    }

    private static void indexNestedNodes(
            WorkflowGraph graph,
            SplitGraph root,
            Stack<SplitGraph.BodyNode> stack,
            Map<PathEntry<WorkflowGraph.Node2>, SplitGraph.ElementNode> mapping) {
        for (WorkflowGraph.Node2 beginNode : graph.getBeginNodes()) {
            if (hasElementConnection(graph, root, beginNode)) {
                SplitGraph.ElementNode elementNode = new SplitGraph.ElementNode(beginNode);
                root.addNode(elementNode);
                // The stack is copied so the key stays fixed; PathEntry equality compares the path
                // list, and linkNestedBody rebuilds the key from the target's own path.
                mapping.put(new PathEntry<>(new ArrayList<>(stack), beginNode), elementNode);
            }
        }
        for (SplitGraph.Node2 node : root.getNodes()) {
            if (node instanceof SplitGraph.BodyNode) {
                SplitGraph.BodyNode body = (SplitGraph.BodyNode) node;
                stack.push(body);
                indexNestedNodes(graph, body.getGraph(), stack, mapping);
                stack.pop();
            }
        }
        // Runs after the recursion, so bodies deeper down are handled before the bodies of this
        // level.
        attachBeginNodes(root);
    }

    /**
     * Connects the input nodes feeding the output branches of each body node in the graph.
     *
     * @param root the graph whose body nodes are processed.
     */
    private static void attachBeginNodes(SplitGraph root) {
        for (SplitGraph.Node2 node : root.getNodes()) {
            if (!(node instanceof SplitGraph.BodyNode)) {
                continue;
            }
            SplitGraph.BodyNode body = (SplitGraph.BodyNode) node;
            Collection<SplitGraph.Node2> nested = body.getGraph().getNodes();
            // Input-boundary element nodes already in the body are reused by element; nodes
            // created below are shared by later branches of the same body.
            Map<WorkflowGraph.Node2, SplitGraph.ElementNode> added = new HashMap<>();
            for (SplitGraph.Node2 node2 : nested) {
                if (!(node2 instanceof SplitGraph.ElementNode)) {
                    continue;
                }
                SplitGraph.ElementNode elementNode = (SplitGraph.ElementNode) node2;
                if (elementNode.isInputBoundary()) {
                    added.put(elementNode.getElement(), elementNode);
                }
            }
            // A branch already connected to an input-boundary node aborts the split.
            for (SplitGraph.ElementBranch model : body.getOutputBranches()) {
                for (SplitGraph.NodeConnection connection : model.getConnections()) {
                    SplitGraph.Node2 innerNode2 = connection.getNode();
                    if (innerNode2 instanceof SplitGraph.ElementNode
                            && ((SplitGraph.ElementNode) innerNode2).isInputBoundary()) {
                        throw new SplitException("Already had recorded input-nodes connected to " + model.getLabel());
                    }
                }
                WorkflowGraph.Node2 element = model.getElement();
                // Preserved ends are skipped, since their branch wraps a node inside the body
                // instead of edges.
                if (element.isPreservedEndControl()) {
                    continue;
                }
                Collection<WorkflowGraph.Edge> edges = element.getIncomingEdges();
                for (WorkflowGraph.Edge edge : edges) {
                    WorkflowGraph.Node2 begin = edge.getSource();
                    // Only edges whose source is an input node are attached here; the other
                    // incoming edges were resolved by buildControl.
                    if (!begin.isInput()) {
                        continue;
                    }
                    SplitGraph.ElementNode elementNode = added.get(begin);
                    if (elementNode == null) {
                        elementNode = new SplitGraph.ElementNode(begin);
                        added.put(begin, elementNode);
                    }
                    model.addConnection(elementNode, edge);
                }
            }
        }
    }

    /**
     * True if any edge from beginNode targets a workflow node that has an element node directly in
     * this graph; the cost is edges times nodes of the level. Begin copies already added to this
     * level are included in the search.
     */
    private static boolean hasElementConnection(WorkflowGraph graph, SplitGraph root, WorkflowGraph.Node2 beginNode) {
        Collection<WorkflowGraph.Edge> allConnections = graph.getAllConnections();
        Collection<SplitGraph.Node2> nodes = root.getNodes();
        for (WorkflowGraph.Edge edge : allConnections) {
            if (beginNode != edge.getSource()) {
                continue;
            }
            for (SplitGraph.Node2 node2 : nodes) {
                if (!(node2 instanceof SplitGraph.ElementNode)) {
                    continue;
                }
                SplitGraph.ElementNode candidate = (SplitGraph.ElementNode) node2;
                WorkflowGraph.Node2 element = candidate.getElement();
                if (element == edge.getTarget()) {
                    return true;
                }
            }
        }
        return false;
    }

    // Creates the links for all connections of the workflow graph
    private void linkConnections(
            WorkflowGraph graph,
            SplitGraph root,
            Collection<SplitGraph.BodyNode> controls,
            PathIndex<SplitGraph.ElementNode> nodes,
            Map<PathEntry<WorkflowGraph.Node2>, SplitGraph.ElementNode> nested) {
        // loopInputs and loopOutputs map begin and end elements to every (path, branch) pair
        // holding them, owning body last in each path; starts and ends index boundary elements of
        // SplitResults only.
        InputIndex<SplitGraph.ElementBranch> loopInputs = findLoopInputs(controls);
        InputIndex<SplitGraph.ElementBranch> loopOutputs = findLoopOutputs(controls);
        PathIndex<SplitGraph.SplitResult> starts = indexStartNodes(controls);
        PathIndex<SplitGraph.SplitResult> ends = indexEndNodes(controls);

        Collection<WorkflowGraph.Edge> connections = graph.getAllConnections();
        // Each edge is linked once, decided in this order: a link between two different split
        // results if linkBodyNodes accepts it, otherwise a case chosen by the kinds of source and
        // target.
        for (WorkflowGraph.Edge edge : connections) {
            WorkflowGraph.Node2 from = edge.getSource();
            WorkflowGraph.Node2 to = edge.getTarget();
            WorkflowConnection connection = edge.getConnection();

            PathEntry<SplitGraph.SplitResult> bodyFrom = ends.get(from);
            PathEntry<SplitGraph.SplitResult> bodyTo = starts.get(to);
            PathList<SplitGraph.ElementBranch> splitFrom = loopOutputs.get(from);
            PathList<SplitGraph.ElementBranch> splitTo = loopInputs.get(to);
            // Both endpoints must be boundaries of split results, and of different ones; a refusal
            // falls through to the ordinary cases.
            if (bodyFrom != null && bodyTo != null && !bodyFrom.equals(bodyTo)) {
                if (linkBodyNodes(root, from, to, connection, bodyFrom, bodyTo, splitFrom, splitTo)) {
                    continue;
                }
            }
            PathEntry<SplitGraph.ElementNode> fromEntry = nodes.get(from);
            PathEntry<SplitGraph.ElementNode> toEntry = nodes.get(to);
            // A non-preserved begin feeding an ordinary element gets no link here, because
            // buildControl already put that edge on the body's input branch.
            if (from.isIterateBegin()) {
                if (to.isEndControl()) {
                    linkNestedElements(root, from, to, connection, loopInputs.get(from), loopOutputs.get(to));
                } else if (to.isIterateBegin()) {
                    linkBeginElements(root, from, to, connection, loopInputs.get(from), splitTo);
                } else if (from.isPreservedBeginControl()) {
                    linkBodyBoundaries(root, from, to, connection, fromEntry, toEntry);
                }
            } else if (to.isEndControl()) {
                if (from.isEndControl()) {
                    linkDistributeElements(root, from, to, connection, splitFrom, loopOutputs.get(to));
                } else if (to.isPreservedEndControl()) {
                    linkWithMap(root, from, to, connection, fromEntry, toEntry, nested);
                }
            } else if (from.isInput()) {
                // Input nodes never get a root element node, so they are linked through their
                // copies.
                linkFromBranch(root, from, to, connection, toEntry, splitTo, nested);
            } else if (to.isIterateBegin()) {
                linkSplitPair(root, from, to, connection, fromEntry, splitFrom, splitTo);
            } else if (from.isEndControl()) {
                linkEndOfControl(root, from, to, connection, toEntry, splitFrom, splitTo);
            } else {
                linkDirect(root, from, to, connection, fromEntry, toEntry);
            }
        }
    }

    /**
     * Links an end boundary of one split result to a begin boundary of another, both looked up by
     * the connection. The isFromBody flags choose among four link kinds, and a body side fans out
     * over the loop branches registered for its node: 2 output branches on the from side and 3
     * input branches on the to side give 6 BodySplitLinks. Every link goes on root.
     */
    private static boolean linkBodyNodes(
            SplitGraph root, WorkflowGraph.Node2 from, WorkflowGraph.Node2 to,
            WorkflowConnection connection,
            PathEntry<SplitGraph.SplitResult> bodyFrom, PathEntry<SplitGraph.SplitResult> bodyTo,
            PathList<SplitGraph.ElementBranch> splitFrom,
            PathList<SplitGraph.ElementBranch> splitTo) {
        SplitGraph.SplitResult fromNode = bodyFrom.getValue();
        SplitGraph.EndBoundary fromBranch = fromNode.getEndBoundary(connection);
        if (fromBranch == null) {
            return false;  // No outgoing connection
        }
        SplitGraph.SplitResult toNode = bodyTo.getValue();
        SplitGraph.BeginBoundary toBranch = toNode.getBeginBoundary(connection);
        if (toBranch == null) {
            return false;  // No incoming connection
        }
        boolean inputFrom = fromBranch.isFromBody();
        boolean inputTo = toBranch.isFromBody();
        if (inputFrom && inputTo) {
            for (PathEntry<SplitGraph.ElementBranch> out : splitFrom) {
                SplitGraph.ElementBranch outputBranch = out.getValue();
                for (PathEntry<SplitGraph.ElementBranch> in : splitTo) {
                    SplitGraph.ElementBranch inputBranch = in.getValue();
                    root.addLink(new SplitGraph.BodySplitLink(fromNode, toNode, fromBranch, toBranch,
                            outputBranch, inputBranch, connection));
                }
            }
        } else if (inputFrom) {
            for (PathEntry<SplitGraph.ElementBranch> out : splitFrom) {
                SplitGraph.ElementBranch outputBranch = out.getValue();
                root.addLink(new SplitGraph.BodyToElementSplitLink(fromNode, toNode, fromBranch, toBranch, outputBranch, connection));
            }
        } else if (inputTo) {
            for (PathEntry<SplitGraph.ElementBranch> in : splitTo) {
                SplitGraph.ElementBranch inputBranch = in.getValue();
                root.addLink(new SplitGraph.ElementToBodySplitLink(fromNode, toNode, fromBranch, toBranch, inputBranch, connection));
            }
        } else {
            root.addLink(new SplitGraph.ElementSplitLink(fromNode, toNode, fromBranch, toBranch, connection));
        }
        return true;
    }

    /**
     * An input feeding an iterate-begin links to every body started by it; otherwise it links
     * through the per-level copy of the input.
     */
    private static void linkFromBranch(
            SplitGraph root,
            WorkflowGraph.Node2 from, WorkflowGraph.Node2 to,
            WorkflowConnection connection,
            PathEntry<SplitGraph.ElementNode> toEntry, PathList<SplitGraph.ElementBranch> splitTo,
            Map<PathEntry<WorkflowGraph.Node2>, SplitGraph.ElementNode> nested) {
        if (to.isIterateBegin()) {
            linkToSplitElements(root, from, to, connection, splitTo);
            return;
        }
        linkNestedBody(root, from, to, connection, toEntry, nested);
    }

    /**
     * One ElementNode copy of the input is shared by every link; each input branch of the begin
     * yields a link to its owning body, the last entry of its path, and all links land on root.
     */
    private static void linkToSplitElements(
            SplitGraph root, WorkflowGraph.Node2 from, WorkflowGraph.Node2 to,
            WorkflowConnection connection,
            PathList<SplitGraph.ElementBranch> splitTo) {
        SplitGraph.ElementNode copy = new SplitGraph.ElementNode(from);
        SplitGraph graph = root;
        for (PathEntry<SplitGraph.ElementBranch> entry : splitTo) {
            SplitGraph.ElementBranch inputBranch = entry.getValue();
            List<SplitGraph.BodyNode> path = entry.getPath();
            SplitGraph.BodyNode last = path.get(path.size() - 1);
            graph.addLink(new SplitGraph.ElementToBodyLinkCopy(copy, last, inputBranch, connection));
        }
    }

    /**
     * Finds the input copy that indexNestedNodes placed at the target's level by rebuilding the
     * key (target path, input), then links it to the target inside that level's graph.
     */
    private static void linkNestedBody(
            SplitGraph root, WorkflowGraph.Node2 from, WorkflowGraph.Node2 to,
            WorkflowConnection connection,
            PathEntry<SplitGraph.ElementNode> toEntry,
            Map<PathEntry<WorkflowGraph.Node2>, SplitGraph.ElementNode> nested) {
        List<SplitGraph.BodyNode> toPath = toEntry.getPath();
        PathEntry<WorkflowGraph.Node2> entry = new PathEntry<>(toPath, from);
        SplitGraph.ElementNode copy = nested.get(entry);
        SplitGraph graph = resolveGraph(root, toPath);
        SplitGraph.ElementNode toNode = toEntry.getValue();
        graph.addLink(new SplitGraph.DirectElementLink(copy, toNode, connection));
    }

    /**
     * Edge from an ordinary or end-control node into an iterate-begin. When the source is both an
     * indexed element and an end, the end case wins; a source that is neither aborts.
     */
    private void linkSplitPair(
            SplitGraph root, WorkflowGraph.Node2 from, WorkflowGraph.Node2 to, WorkflowConnection connection,
            PathEntry<SplitGraph.ElementNode> fromEntry,
            PathList<SplitGraph.ElementBranch> splitFrom, PathList<SplitGraph.ElementBranch> splitTo) {
        if (fromEntry != null && splitFrom != null) {
            linkEndElements(root, from, to, connection, splitFrom, splitTo);
        } else if (fromEntry != null) {
            linkNestedToElements(root, from, to, connection, fromEntry, splitTo);
        } else if (splitFrom != null) {
            linkEndElements(root, from, to, connection, splitFrom, splitTo);
        } else {
            throw new SplitException("Could not identify " + from +
                    " as neither ordinary nor end-of-control");
        }
    }

    /**
     * For each body started by the target begin, computes the bodies between the source's level
     * and that body. Example: source path [A] and target body path [A, B, C] give [B, C]; the
     * last, C, is the target body, and [B] lies between, so a MultiElementToBodyLink is made.
     * Links go into the source's graph.
     */
    private void linkNestedToElements(
            SplitGraph root, WorkflowGraph.Node2 from, WorkflowGraph.Node2 to, WorkflowConnection connection,
            PathEntry<SplitGraph.ElementNode> fromEntry, PathList<SplitGraph.ElementBranch> splitTo) {
        List<SplitGraph.BodyNode> fromPath = fromEntry.getPath();
        SplitGraph graph = resolveGraph(root, fromPath);
        for (PathEntry<SplitGraph.ElementBranch> entry : splitTo) {
            List<SplitGraph.BodyNode> toPath = entry.getPath();
            List<SplitGraph.BodyNode> path = unmatchedNesting(from, fromPath, to, toPath);
            SplitGraph.BodyNode last = path.get(path.size() - 1);
            List<SplitGraph.BodyNode> rest = path.subList(0, path.size() - 1);
            SplitGraph.ElementNode fromNode = fromEntry.getValue();
            SplitGraph.ElementBranch toBranch = entry.getValue();
            if (rest.isEmpty()) {
                graph.addLink(new SplitGraph.ElementToBodyLink(fromNode, last, toBranch, connection));
            } else {
                graph.addLink(new SplitGraph.MultiElementToBodyLink(fromNode, last, toBranch, connection, rest));
            }
        }
    }

    /**
     * A begin wired straight into an end: the nesting difference, taken from the level enclosing
     * the begin's body, must be exactly one body. Example: begin and end of body B both at path
     * [A, B]: [A] against [A, B] leaves [B], size 1, which gives a SelfBodyLink on B.
     */
    private void linkNestedElements(SplitGraph root,
                                    WorkflowGraph.Node2 from,
                                    WorkflowGraph.Node2 to,
                                    WorkflowConnection connection,
                                    PathList<SplitGraph.ElementBranch> fromEntry,
                                    PathList<SplitGraph.ElementBranch> toEntry) {
        linkWithFactory(root, from, to, connection, fromEntry, toEntry, new NestingFactory() {
            @Override
            public SplitGraph.SelfBodyLink create(SplitGraph.BodyNode fromNode, SplitGraph.BodyNode toNode,
                                                  SplitGraph.ElementBranch fromBranch, SplitGraph.ElementBranch toBranch,
                                                  WorkflowConnection connection, List<SplitGraph.BodyNode> nested) throws SplitException {
                if (nested.size() != 1) {
                    throw new SplitException("Mismatch detected in the nesting levels for control flow elements: " +
                            fromBranch.getLabel() + " and " + toBranch.getLabel());
                }
                return new SplitGraph.SelfBodyLink(fromNode, fromBranch, toBranch, connection);
            }
        });
    }

    /**
     * A begin wired into a nested begin. The difference drops its first body when that is the
     * source body, and its last, which is the target body; what is left lies between. Example:
     * from path [A] and to path [A, X, B] give [A, X, B], minus A gives [X, B], minus B gives [X],
     * so a MultiSimpleBodyToBodyLink through X is made; with to path [A, B] nothing is left and a
     * SimpleBodyToBodyLink is made.
     */
    private void linkBeginElements(SplitGraph root, WorkflowGraph.Node2 from, WorkflowGraph.Node2 to,
                                   WorkflowConnection connection,
                                   PathList<SplitGraph.ElementBranch> fromEntry, PathList<SplitGraph.ElementBranch> toEntry) {
        linkWithFactory(root, from, to, connection, fromEntry, toEntry, new NestingFactory() {
            @Override
            public SplitGraph.SimpleBodyToBodyLink create(SplitGraph.BodyNode fromNode, SplitGraph.BodyNode toNode,
                                                          SplitGraph.ElementBranch fromBranch, SplitGraph.ElementBranch toBranch,
                                                          WorkflowConnection connection, List<SplitGraph.BodyNode> nested) throws SplitException {
                List<SplitGraph.BodyNode> rest;
                if (nested.size() > 0 && fromNode == nested.get(0)) {
                    rest = nested.subList(1, nested.size()); // Start from node already represented
                } else {
                    rest = nested;
                }
                List<SplitGraph.BodyNode> real;
                if (rest.size() > 0) {
                    real = rest.subList(0, rest.size() - 1); // Terminating node represented by end
                } else {
                    real = Collections.emptyList();
                }
                if (real.size() > 0) {
                    return new SplitGraph.MultiSimpleBodyToBodyLink(fromNode, toNode, fromBranch, toBranch, connection, real);
                }
                return new SplitGraph.SimpleBodyToBodyLink(fromNode, toNode, fromBranch, toBranch, connection);
            }
        });
    }


    /**
     * The factory drops the last body of the difference, which is the target body itself. Example:
     * end of A at path [A] and begin of B at path [B]: enclosing level [] against [B] gives [B],
     * nothing remains, and a BodyToBodyLinkCopy goes into root.
     */
    private void linkEndElements(SplitGraph root,
                                 WorkflowGraph.Node2 from, WorkflowGraph.Node2 to,
                                 WorkflowConnection connection,
                                 PathList<SplitGraph.ElementBranch> fromEntry,
                                 PathList<SplitGraph.ElementBranch> toEntry) {
        linkWithFactoryReversed(root, from, to, connection, fromEntry, toEntry, new NestingFactory() {
            @Override
            public SplitGraph.BodyToBodyLinkCopy create(SplitGraph.BodyNode fromNode, SplitGraph.BodyNode toNode,
                                                        SplitGraph.ElementBranch fromBranch, SplitGraph.ElementBranch toBranch,
                                                        WorkflowConnection connection, List<SplitGraph.BodyNode> nested) throws SplitException {
                List<SplitGraph.BodyNode> rest = nested.subList(0, nested.size() - 1);
                if (rest.isEmpty()) {
                    return new SplitGraph.BodyToBodyLinkCopy(fromNode, toNode, fromBranch, toBranch, connection);
                }
                return new SplitGraph.MultiBodyToBodyLinkCopy(fromNode, toNode, fromBranch, toBranch, connection, rest);
            }
        });
    }

    /**
     * End into end; the target end must belong to some body, else the split fails naming the
     * target. Unlike linkEndElements, an empty difference is allowed and yields a plain
     * BodyToBodyLinkAlt.
     */
    private void linkDistributeElements(SplitGraph root,
                                        WorkflowGraph.Node2 from, WorkflowGraph.Node2 to,
                                        WorkflowConnection connection,
                                        PathList<SplitGraph.ElementBranch> fromEntry,
                                        PathList<SplitGraph.ElementBranch> toEntry) {
        if (toEntry == null) {
            throw NodesException.forNodes("Collect and Distribute must be preceded by an upstream Iterate",
                    to);
        }
        linkWithFactoryReversed(root, from, to, connection, fromEntry, toEntry, new NestingFactory() {
            @Override
            public SplitGraph.BodyToBodyLinkAlt create(SplitGraph.BodyNode fromNode, SplitGraph.BodyNode toNode,
                                                       SplitGraph.ElementBranch fromBranch, SplitGraph.ElementBranch toBranch,
                                                       WorkflowConnection connection, List<SplitGraph.BodyNode> nested) throws SplitException {
                List<SplitGraph.BodyNode> real;
                if (nested.isEmpty()) {
                    real = Collections.emptyList();
                } else {
                    real = nested.subList(0, nested.size() - 1);
                }
                if (real.size() > 0) {
                    return new SplitGraph.MultiBodyToBodyLinkAlt(fromNode, toNode, fromBranch, toBranch, connection, real);
                }
                return new SplitGraph.BodyToBodyLinkAlt(fromNode, toNode, fromBranch, toBranch, connection);
            }
        });
    }

    /**
     * Cross product of source and target branches, so 2 by 2 gives four links. The difference
     * starts at the level enclosing the source body, so it normally begins with that body, and
     * each link is placed in the source body's own graph.
     */
    private void linkWithFactory(SplitGraph root,
                                 WorkflowGraph.Node2 from, WorkflowGraph.Node2 to,
                                 WorkflowConnection connection,
                                 PathList<SplitGraph.ElementBranch> fromEntry,
                                 PathList<SplitGraph.ElementBranch> toEntry,
                                 NestingFactory factory) {
        for (PathEntry<SplitGraph.ElementBranch> fromInput : fromEntry) {
            for (PathEntry<SplitGraph.ElementBranch> toInput : toEntry) {
                List<SplitGraph.BodyNode> fromPath = fromInput.getPath();
                // Paths recorded by visitNode always include the owning body, so they are never
                // empty here.
                SplitGraph.BodyNode fromNode = fromPath.get(fromPath.size() - 1);
                SplitGraph.ElementBranch fromInputNode = fromInput.getValue();

                List<SplitGraph.BodyNode> toPath = toInput.getPath();
                SplitGraph.BodyNode toNode = toPath.get(toPath.size() - 1);
                SplitGraph.ElementBranch toInputNode = toInput.getValue();

                List<SplitGraph.BodyNode> nested = unmatchedNesting(from, fromPath.subList(0, fromPath.size() - 1),
                        to, toPath);
                SplitGraph target = resolveGraph(root, fromPath);
                target.addLink(factory.create(fromNode, toNode, fromInputNode,
                        toInputNode, connection, nested));
            }
        }
    }

    /**
     * Same cross product, but each link goes into the graph enclosing the source body, since the
     * link leaves that body through its end.
     */
    private void linkWithFactoryReversed(SplitGraph root,
                                         WorkflowGraph.Node2 from, WorkflowGraph.Node2 to,
                                         WorkflowConnection connection,
                                         PathList<SplitGraph.ElementBranch> fromEntry,
                                         PathList<SplitGraph.ElementBranch> toEntry,
                                         NestingFactory factory) {
        for (PathEntry<SplitGraph.ElementBranch> fromInput : fromEntry) {
            for (PathEntry<SplitGraph.ElementBranch> toInput : toEntry) {
                List<SplitGraph.BodyNode> fromPath = fromInput.getPath();
                SplitGraph.BodyNode fromNode = fromPath.get(fromPath.size() - 1);
                SplitGraph.ElementBranch fromInputNode = fromInput.getValue();
                List<SplitGraph.BodyNode> fromBodies = fromPath.subList(0, fromPath.size() - 1);
                SplitGraph graph = resolveGraph(root, fromBodies);

                List<SplitGraph.BodyNode> toPath = toInput.getPath();
                SplitGraph.BodyNode toNode = toPath.get(toPath.size() - 1);
                SplitGraph.ElementBranch toInputNode = toInput.getValue();

                SplitGraph.BodyToBodyLink link = factory.create(fromNode, toNode, fromInputNode,
                        toInputNode, connection, unmatchedNesting(from, fromBodies, to, toPath));
                graph.addLink(link);
            }
        }
    }

    /**
     * End control into an ordinary node. An indexed target is linked from every body ending at the
     * source, in the graph enclosing that body, with intermediate bodies listed when the target is
     * deeper. Example: source body path [A] and target path [] give the difference [] and a
     * BodyToElementLink in root. A target inside the very body it ends is rejected; a target that
     * is not indexed but has loop-input entries gets no link here; anything else aborts.
     */
    private void linkEndOfControl(SplitGraph root, WorkflowGraph.Node2 from, WorkflowGraph.Node2 to,
                                  WorkflowConnection connection,
                                  PathEntry<SplitGraph.ElementNode> toEntry,
                                  PathList<SplitGraph.ElementBranch> splitFrom,
                                  PathList<SplitGraph.ElementBranch> splitTo) {
        if (toEntry != null) {
            if (splitFrom == null) {
                throw NodesException.forNodes("Collect and Distribute must be preceded by an upstream Iterate",
                        from);
            }
            for (PathEntry<SplitGraph.ElementBranch> entry : splitFrom) {
                List<SplitGraph.BodyNode> fromPath = entry.getPath();
                List<SplitGraph.BodyNode> toPath = toEntry.getPath();
                SplitGraph fromRoot = resolveGraph(root, fromPath);
                SplitGraph toRoot = resolveGraph(root, toPath);
                if (fromRoot == toRoot) {
                    throw NodesException.forNodes("Element is connected to both from within and after end-of-control: "
                            + to.getName(), to);
                }

                SplitGraph.BodyNode fromNode = fromPath.get(fromPath.size() - 1);
                List<SplitGraph.BodyNode> fromRest = fromPath.subList(0, fromPath.size() - 1);
                SplitGraph.ElementBranch fromBranch = entry.getValue();
                List<SplitGraph.BodyNode> nested = unmatchedNesting(from, fromRest, to, toPath);
                SplitGraph.ElementNode toNode = toEntry.getValue();
                SplitGraph target = resolveGraph(root, fromRest);
                if (nested.isEmpty()) {
                    target.addLink(new SplitGraph.BodyToElementLink(fromNode, toNode, fromBranch, connection));
                } else {
                    target.addLink(new SplitGraph.MultiBodyToElementLink(fromNode, toNode, fromBranch, connection, nested));
                }
            }
            return;
        }
        if (splitTo != null) {
            return;
        }
        throw new SplitException("Could not identify " + to + " as neither ordinary nor start-of-control");
    }

    /**
     * Edges from a preserved begin are linked like ordinary element-to-element edges.
     */
    private void linkBodyBoundaries(SplitGraph root, WorkflowGraph.Node2 from, WorkflowGraph.Node2 to,
                                    WorkflowConnection connection,
                                    PathEntry<SplitGraph.ElementNode> fromEntry,
                                    PathEntry<SplitGraph.ElementNode> toEntry) {
        linkDirect(root, from, to, connection, fromEntry, toEntry);
    }

    /**
     * Edge into a preserved end, which must be indexed as an element; an input source goes through
     * its per-level copy, any other source links directly.
     */
    private void linkWithMap(SplitGraph root, WorkflowGraph.Node2 from, WorkflowGraph.Node2 to,
                             WorkflowConnection connection,
                             PathEntry<SplitGraph.ElementNode> fromEntry,
                             PathEntry<SplitGraph.ElementNode> toEntry,
                             Map<PathEntry<WorkflowGraph.Node2>, SplitGraph.ElementNode> nested) {
        if (toEntry == null) {
            throw NodesException.forNodes("Collect and Distribute must be preceded by an upstream Iterate",
                    to);
        }
        if (from.isInput()) {
            linkNestedBody(root, from, to, connection, toEntry, nested);
        } else {
            linkDirect(root, from, to, connection, fromEntry, toEntry);
        }
    }

    /**
     * Element to element. At the same level both must sit in the same graph, giving an
     * ElementLink; a deeper target gives a MultiElementLink listing the bodies entered. Example:
     * from path [A] and to path [A, B] give [B]. Links go in the source's graph.
     */
    private void linkDirect(SplitGraph root, WorkflowGraph.Node2 from, WorkflowGraph.Node2 to, WorkflowConnection connection,
                            PathEntry<SplitGraph.ElementNode> fromEntry, PathEntry<SplitGraph.ElementNode> toEntry) {
        List<SplitGraph.BodyNode> fromPath = fromEntry.getPath();
        SplitGraph fromRoot = resolveGraph(root, fromPath);
        List<SplitGraph.BodyNode> toPath = toEntry.getPath();
        List<SplitGraph.BodyNode> nested = unmatchedNesting(from, fromPath, to, toPath);
        SplitGraph.ElementNode fromNode = fromEntry.getValue();
        SplitGraph.ElementNode toNode = toEntry.getValue();
        if (nested.isEmpty()) {
            SplitGraph toRoot = resolveGraph(root, toPath);
            if (fromRoot != toRoot) {
                throw new SplitException("Got different graphs for " + from + " and " + to + ": " + fromRoot + " respectively " + toRoot);
            }
            fromRoot.addLink(new SplitGraph.ElementLink(fromNode, toNode, connection));
        } else {
            fromRoot.addLink(new SplitGraph.MultiElementLink(fromNode, toNode, connection, nested));
        }
    }

    /**
     * Returns the part of toPath below fromPath, which must be a prefix of it by equals. Example:
     * [A] and [A, B, C] give [B, C], and equal paths give an empty list; a longer fromPath or a
     * differing body at any index throws. The result is a subList view of toPath.
     */
    private List<SplitGraph.BodyNode> unmatchedNesting(WorkflowGraph.Node2 from, List<SplitGraph.BodyNode> fromPath,
                                                       WorkflowGraph.Node2 to, List<SplitGraph.BodyNode> toPath) throws ControlException {
        if (toPath.size() < fromPath.size()) {
            throw new SplitException("From is nested futher in than to");
        }
        for (int i = 0; i < fromPath.size(); i++) {
            SplitGraph.BodyNode fromBody = fromPath.get(i);
            SplitGraph.BodyNode toBody = toPath.get(i);
            if (!fromBody.equals(toBody)) {
                throw NodesException.forNodes("Different nestings at " + i, from, to);
            }
        }
        return toPath.size() > fromPath.size() ? toPath.subList(fromPath.size(), toPath.size()) : Collections.emptyList();
    }

    /**
     * Maps each begin element to every (path, input branch) pair found in the body tree; one
     * element may map to several.
     */
    private InputIndex<SplitGraph.ElementBranch> findLoopInputs(Collection<SplitGraph.BodyNode> controls) {
        return buildInputIndex(controls, new NodeVisitor<SplitGraph.ElementBranch>() {
            @Override
            public void visit(SplitGraph.BodyNode node, IndexVisitor<SplitGraph.ElementBranch> indices) {
                for (SplitGraph.ElementBranch loopInput : node.getInputBranches()) {
                    WorkflowGraph.Node2 element = loopInput.getElement();
                    indices.visit(element, loopInput);
                }
            }
        });
    }

    /**
     * Maps each end element to every (path, output branch) pair found in the body tree; one
     * element may map to several.
     */
    private InputIndex<SplitGraph.ElementBranch> findLoopOutputs(Collection<SplitGraph.BodyNode> controls) {
        return buildInputIndex(controls, new NodeVisitor<SplitGraph.ElementBranch>() {
            @Override
            public void visit(SplitGraph.BodyNode node, IndexVisitor<SplitGraph.ElementBranch> indices) {
                for (SplitGraph.ElementBranch loopOutput : node.getOutputBranches()) {
                    WorkflowGraph.Node2 begin = loopOutput.getElement();
                    indices.visit(begin, loopOutput);
                }
            }
        });
    }

    /**
     * Only SplitResults are indexed, by their begin boundary elements; PathIndex keeps one entry
     * per element, so a later result replaces an earlier one with a warning.
     */
    private PathIndex<SplitGraph.SplitResult> indexStartNodes(Collection<SplitGraph.BodyNode> controls) {
        return buildIndex(controls, new NodeVisitor<SplitGraph.SplitResult>() {
            @Override
            public void visit(SplitGraph.BodyNode child, IndexVisitor<SplitGraph.SplitResult> indices) {
                if (child instanceof SplitGraph.SplitResult) {
                    SplitGraph.SplitResult body = (SplitGraph.SplitResult) child;
                    for (SplitGraph.BeginBoundary boundary : body.getBeginBoundaries()) {
                        WorkflowGraph.Node2 node = boundary.getElement();
                        indices.visit(node, body);
                    }
                }
            }
        });
    }

    /**
     * Mirror of indexStartNodes using end boundaries, so linkConnections can find the result an
     * edge leaves.
     */
    private PathIndex<SplitGraph.SplitResult> indexEndNodes(Collection<SplitGraph.BodyNode> controls) {
        return buildIndex(controls, new NodeVisitor<SplitGraph.SplitResult>() {
            @Override
            public void visit(SplitGraph.BodyNode child, IndexVisitor<SplitGraph.SplitResult> indices) {
                if (child instanceof SplitGraph.SplitResult) {
                    SplitGraph.SplitResult body = (SplitGraph.SplitResult) child;
                    for (SplitGraph.EndBoundary boundary : body.getEndBoundaries()) {
                        WorkflowGraph.Node2 node = boundary.getElement();
                        indices.visit(node, body);
                    }
                }
            }
        });
    }

    /**
     * Both index builders share visitNodes and differ only in whether an element keeps one entry
     * or a list of them.
     */
    private <T> PathIndex<T> buildIndex(Collection<SplitGraph.BodyNode> controls, NodeVisitor<T> visitor) {
        PathIndexVisitor<T> index = new PathIndexVisitor<>();
        visitNodes(controls, index, visitor);
        return index.getIndex();
    }

    private <T> InputIndex<T> buildInputIndex(Collection<SplitGraph.BodyNode> controls, NodeVisitor<T> visitor) {
        InputIndexVisitor<T> index = new InputIndexVisitor<>();
        visitNodes(controls, index, visitor);
        return index.getIndex();
    }

    private static <T> void visitNodes(Collection<SplitGraph.BodyNode> controls,
                                       IndexVisitor<T> index, NodeVisitor<T> visitor) {
        for (SplitGraph.BodyNode control : controls) {
            visitNode(control, index, visitor);
        }
    }

    /**
     * Pre-order: the body is entered before the visitor runs, so paths recorded for a body's own
     * branches end with that body; exit pops it after all children.
     */
    private static <T> void visitNode(SplitGraph.BodyNode control, IndexVisitor<T> index, NodeVisitor<T> visitor) {
        index.enter(control);
        visitor.visit(control, index);
        Collection<SplitGraph.Node2> nodes = control.getGraph().getNodes();
        for (SplitGraph.Node2 node : nodes) {
            if (node instanceof SplitGraph.BodyNode) {
                visitNode((SplitGraph.BodyNode) node, index, visitor);
            }
        }
        index.exit();
    }

    /**
     * Trace output bypasses the LogHandler and goes straight to the logger.
     */
    private static void trace(String s) {
        LOG.trace(s);
    }

    private void logWarning(String message) {
        logger.log(LOG, message);
    }

    /**
     * Result of findNested for one level: the split results to add and the bodies they replace.
     */
    private static class NestedChanges {
        private final Collection<SplitGraph.SplitResult> splits;
        private final Collection<SplitGraph.BodyNode> nestedBodies;

        public NestedChanges(Collection<SplitGraph.SplitResult> splits, Collection<SplitGraph.BodyNode> nestedBodies) {
            this.splits = splits;
            this.nestedBodies = nestedBodies;
        }

        public Collection<SplitGraph.SplitResult> getSplits() {
            return splits;
        }

        public Collection<SplitGraph.BodyNode> getNestedBodies() {
            return nestedBodies;
        }
    }

    /**
     * Holds one entry per workflow node; it is non-static so that duplicate puts can warn through
     * logWarning. A second put with a different entry replaces the first.
     */
    private class PathIndex<T> {
        private final Map<WorkflowGraph.Node2, PathEntry<T>> entries = new HashMap<>();

        public boolean contains(WorkflowGraph.Node2 element) {
            return entries.containsKey(element);
        }

        public void put(WorkflowGraph.Node2 element, PathEntry<T> entry) {
            PathEntry<T> prev = entries.get(element);
            if (prev != null && !prev.equals(entry)) {
                logWarning("Got multiple values for " + element + ": " + prev + " and " + entry);
            }
            entries.put(element, entry);
        }

        public void put(WorkflowGraph.Node2 element, List<SplitGraph.BodyNode> path, T value) {
            put(element, new PathEntry<>(path, value));
        }

        public PathEntry<T> get(WorkflowGraph.Node2 element) {
            return entries.get(element);
        }

        public void putAll(PathIndex<T> other) {
            for (Map.Entry<WorkflowGraph.Node2, PathEntry<T>> entry : other.entries.entrySet()) {
                put(entry.getKey(), entry.getValue());
            }
        }

        @Override
        public String toString() {
            return entries.toString();
        }
    }

    /**
     * Holds several entries per workflow node in insertion order, dropping exact duplicates (same
     * path and value).
     */
    private class InputIndex<T> {
        private final Map<WorkflowGraph.Node2, PathList<T>> entries = new HashMap<>();

        public void add(WorkflowGraph.Node2 element, List<SplitGraph.BodyNode> path, T value) {
            PathEntry<T> entry = new PathEntry<>(path, value);
            PathList<T> ret = entries.get(element);
            if (ret == null) {
                ret = new PathList<>();
                entries.put(element, ret);
            }
            if (!ret.contains(entry)) {
                ret.add(entry);
            }
        }

        public PathList<T> get(WorkflowGraph.Node2 element) {
            return entries.get(element);
        }

        @Override
        public String toString() {
            return entries.toString();
        }
    }

    /**
     * Pairs a value with its path; equality and hash use both, so it works as a map key only while
     * the path list is not changed. A null value is rejected at construction; the path is not
     * checked.
     */
    private static class PathEntry<T> {
        private final List<SplitGraph.BodyNode> path;
        private final T value;

        public PathEntry(List<SplitGraph.BodyNode> path, T value) {
            if (value == null) {
                throw new IllegalArgumentException("The value cannot be null");
            }
            this.path = path;
            this.value = value;
        }

        public List<SplitGraph.BodyNode> getPath() {
            return path;
        }

        public T getValue() {
            return value;
        }

        @Override
        public int hashCode() {
            return Objects.hash(path, value);
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof PathEntry) {
                PathEntry<?> entry = (PathEntry<?>) obj;
                return path.equals(entry.path) && value.equals(entry.value);
            }
            return false;
        }

        @Override
        public String toString() {
            return path + ": " + value;
        }
    }

    /**
     * Insertion-ordered list of entries; contains is a linear scan using PathEntry equality.
     */
    private static class PathList<T> implements Iterable<PathEntry<T>> {
        private final List<PathEntry<T>> entries = new ArrayList<>();

        public void add(PathEntry<T> entry) {
            entries.add(entry);
        }

        public boolean contains(PathEntry<T> entry) {
            return entries.contains(entry);
        }

        @Override
        public Iterator<PathEntry<T>> iterator() {
            return entries.iterator();
        }

        @Override
        public String toString() {
            return entries.toString();
        }
    }

    /**
     * Keeps, per key, only the values added at the highest nesting level seen. Example: add(x,1),
     * add(y,2), add(z,2), add(w,1) on one key leave [y, z] at level 2.
     */
    private static abstract class GroupingIndex<K, V> {
        private final Map<K, Integer> levels = new HashMap<>();
        private final Map<K, Collection<V>> groups = new HashMap<>();

        protected abstract K keyOf(V value);

        public void add(V value, int nestingLevel) {
            K key = keyOf(value);
            Integer currentLevel = levels.get(key);
            // Integer is unboxed here and in the test below, so levels compare by value.
            if (currentLevel != null && currentLevel > nestingLevel) {
                return;
            }

            Collection<V> items;
            // A first value or a deeper level starts a fresh group and discards the shallower one.
            if (currentLevel == null || currentLevel != nestingLevel) {
                items = new ArrayList<>();
                groups.put(key, items);
                levels.put(key, nestingLevel);
            } else {
                items = groups.get(key);
            }
            items.add(value);
        }

        /**
         * Returns some key whose group has more than one value, with HashMap order deciding which,
         * or null when none has.
         */
        public K findAmbiguousKey() {
            for (Map.Entry<K, Collection<V>> e : groups.entrySet()) {
                if (e.getValue().size() > 1) {
                    return e.getKey();
                }
            }
            return null;
        }

        public Collection<V> collectAll() {
            Collection<V> ret = new ArrayList<>(groups.size());
            for (Collection<V> targets : groups.values()) {
                ret.addAll(targets);
            }
            return ret;
        }
    }

    /**
     * Groups bodies by the element of their single input branch.
     */
    private static class BeginIndex extends GroupingIndex<SingleStartNode, SplitGraph.BodyNode> {
        private BeginIndex() {
            super();
        }

        @Override
        protected SingleStartNode keyOf(SplitGraph.BodyNode value) {
            return new SingleStartNode(value);
        }

        /**
         * Two bodies for the same begin at the same deepest level fail, naming that begin.
         */
        public void checkUnique() {
            SingleStartNode ambiguous = findAmbiguousKey();
            if (ambiguous != null) {
                String message = "Multiple upstream iterating paths cannot be connected to Iterate.";
                throw NodesException.forNodes(message, ambiguous.getBegin());
            }
        }

        public Collection<SplitGraph.BodyNode> getAll() {
            return collectAll();
        }
    }

    /**
     * Tracks the bodies entered so far; each visit records a copy of the stack as the path.
     */
    private static abstract class IndexVisitor<T> {
        protected final Stack<SplitGraph.BodyNode> stack = new Stack<>();

        public void visit(WorkflowGraph.Node2 element, T value) {
            record(element, new ArrayList<>(stack), value);
        }

        protected abstract void record(WorkflowGraph.Node2 element, List<SplitGraph.BodyNode> path, T value);

        void enter(SplitGraph.BodyNode control) {
            stack.push(control);
        }

        void exit() {
            stack.pop();
        }
    }

    private class PathIndexVisitor<T> extends IndexVisitor<T> {
        private final PathIndex<T> index = new PathIndex<>();

        @Override
        protected void record(WorkflowGraph.Node2 element, List<SplitGraph.BodyNode> path, T value) {
            index.put(element, path, value);
        }

        PathIndex<T> getIndex() {
            return index;
        }
    }

    private class InputIndexVisitor<T> extends IndexVisitor<T> {
        private final InputIndex<T> index = new InputIndex<>();

        @Override
        protected void record(WorkflowGraph.Node2 element, List<SplitGraph.BodyNode> path, T value) {
            index.add(element, path, value);
        }

        InputIndex<T> getIndex() {
            return index;
        }

        @Override
        public String toString() {
            return index.toString();
        }
    }

    /**
     * Equality needs the same node and the exact same class, so subclasses holding the same node
     * never compare equal.
     */
    private static abstract class StartNode {
        private final WorkflowGraph.Node2 node;

        public StartNode(WorkflowGraph.Node2 node) {
            this.node = node;
        }

        public WorkflowGraph.Node2 getNode() {
            return node;
        }

        @Override
        public int hashCode() {
            return node.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (!getClass().equals(obj.getClass())) {
                return false;
            }
            StartNode o = (StartNode) obj;
            return node.equals(o.node);
        }

        @Override
        public String toString() {
            return node.toString();
        }
    }

    /**
     * Keys a body by the element of its one input branch; a body with any other number of input
     * branches throws.
     */
    private static class SingleStartNode extends StartNode {
        public SingleStartNode(SplitGraph.BodyNode node) {
            super(first(node));
        }

        private static WorkflowGraph.Node2 first(SplitGraph.BodyNode node) {
            Collection<SplitGraph.ElementBranch> branches = node.getInputBranches();
            if (branches.size() != 1) {
                throw new SplitException("Expected exactly one beginning, got " + branches.size() + ": "
                        + branches);
            }
            SplitGraph.ElementBranch start = branches.iterator().next();
            return start.getElement();
        }

        public WorkflowGraph.Node2 getBegin() {
            return getNode();
        }
    }

    /**
     * Called once per body by visitNode; implementations report elements and values through
     * indices.
     */
    private interface NodeVisitor<T> {
        void visit(SplitGraph.BodyNode control, IndexVisitor<T> indices);
    }

    /**
     * Builds the link for one source and target branch pair; nested is the path difference
     * computed by the caller, which each implementation trims in its own way.
     */
    private interface NestingFactory {
        SplitGraph.BodyToBodyLink create(SplitGraph.BodyNode fromNode, SplitGraph.BodyNode toNode,
                                         SplitGraph.ElementBranch fromBranch, SplitGraph.ElementBranch toBranch,
                                         WorkflowConnection connection, List<SplitGraph.BodyNode> nested)
                throws SplitException;
    }
}
