package com.zalvevio.progene.base.workflow.control.split;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.base.workflow.WorkflowConnection;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.base.workflow.AlgoParametersAccessor;
import com.zalvevio.api.clc.base.workflow.control.ControlWorkflowAsserts;
import com.zalvevio.api.clc.base.workflow.control.OutputOperationType;
import com.zalvevio.progene.base.workflow.control.split.UpAndDownstreamSplitting.Cluster;
import com.zalvevio.progene.base.workflow.control.split.UpAndDownstreamSplitting.ClusterForUpAndDownstream;
import com.zalvevio.progene.base.workflow.control.util.WarningReceiver;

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

/**
 * Holds only two final collaborators. Every map, queue and graph a build uses is created inside
 * the call, so nothing carries over from one create to the next.
 */
public class CompositeWorkflowGraphCreator {
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, CompositeWorkflowGraphCreator.class);

    /**
     * Passed to WorkflowGraph.createGraph and to EndControlType.getEndControlType;
     * splitAccordingToBackchecks uses the latter to require that every ending of a split control
     * is a collect.
     */
    private final AlgoParametersAccessor algoParametersAccessor;

    /**
     * Receives non-fatal anomalies through warn, such as an unexpected edge leaving a begin
     * control or two different values recorded for one node in a NodeMap.
     */
    private final WarningReceiver warningReceiver;

    public CompositeWorkflowGraphCreator(AlgoParametersAccessor algoParametersAccessor, WarningReceiver warningReceiver) {
        this.algoParametersAccessor = algoParametersAccessor;
        this.warningReceiver = warningReceiver;
    }

    /**
     * Builds the flat graph from loose elements and connections, then runs the shared pipeline.
     * Methods with no throws clause throw CompositeWorkflowGraphException, so it is unchecked, and
     * this overload can fail in the same ways as the Workflow overload.
     */
    public CompositeWorkflowGraph create(Collection<? extends WorkflowElement> workflowElements,
            Collection<? extends WorkflowConnection> workflowConnections) {
        WorkflowGraph wfGraph = WorkflowGraph.createGraph(workflowElements, workflowConnections, algoParametersAccessor);
        return create(wfGraph);
    }

    /**
     * Same pipeline as the collection overload, starting from a whole Workflow.
     */
    public CompositeWorkflowGraph create(Workflow workflow) throws CompositeWorkflowGraphException {
        WorkflowGraph wfGraph = WorkflowGraph.createGraph(workflow, algoParametersAccessor);
        return create(wfGraph);
    }

    /**
     * The order of steps matters. Controls must be built before element nodes are placed, because
     * forNodesInControl decides which originals stay off the top level. pushInputToControlsUsingIt
     * must see every level fully populated, since it decides per level whether an input feeds an
     * ordinary element there. addConnections comes last because it needs all element nodes, input
     * copies and control nodes to exist.
     */
    private CompositeWorkflowGraph create(WorkflowGraph wfGraph) throws CompositeWorkflowGraphException {
        CompositeWorkflowGraph result = new CompositeWorkflowGraph();
        // By the time these return, the copies of each control have been pruned to the deepest
        // one, the controls have been checked for shared endings and bodies, and they have been
        // split by backchecks.
        Collection<CompositeWorkflowGraph.CompositeWorkflowControlNode> topLevelControlNodes = findAndCreateForControls(wfGraph);
        for (CompositeWorkflowGraph.CompositeWorkflowControlNode controlNode : topLevelControlNodes) {
            result.addNode(controlNode);
        }
        // Each original node inside some control body maps to its element node plus the list of
        // enclosing control nodes, outermost first.
        NodeMap<CompositeWorkflowGraph.CompositeWorkflowElementNode> forNodesInControl = mapNodesInControls(topLevelControlNodes);
        Collection<WorkflowGraph.WorkflowNode> nodesNotInControl = new ArrayList<>();
        for (WorkflowGraph.WorkflowNode node : wfGraph) {
            // Begin and end controls never become top-level element nodes: a control node's
            // beginnings and endings stand for them, and preserved ones sit inside a body.
            if (node.isBeginControl() || node.isEndControl()) {
                continue;
            }
            if (forNodesInControl.containsKey(node)) {
                continue;
            }
            nodesNotInControl.add(node);
        }
        NodeMap<CompositeWorkflowGraph.CompositeWorkflowElementNode> forNodesNotInControl = new NodeMap<>();
        for (WorkflowGraph.WorkflowNode node : nodesNotInControl) {
            // An ignored node outside every control gets no composite node at all.
            if (node.isIgnore()) {
                continue;
            }
            CompositeWorkflowGraph.CompositeWorkflowElementNode elementNode = new CompositeWorkflowGraph.CompositeWorkflowElementNode(
                    node);
            // An empty nesting marks the top level; getGraphFor maps an empty list back to result.
            forNodesNotInControl.put(node, Collections.<CompositeWorkflowGraph.CompositeWorkflowControlNode> emptyList(),
                    elementNode);
            result.addNode(elementNode);
        }
        // Removes the top-level element nodes of inputs and re-creates them at each level where an
        // input feeds an ordinary element. It returns those copies keyed by nesting and input.
        Map<NestedValue<WorkflowGraph.WorkflowNode>, CompositeWorkflowGraph.CompositeWorkflowElementNode> nestingAndInputToInputNode = pushInputToControlsUsingIt(
                wfGraph, result);
        // Merged lookup from every original node that has an element node to that node and its
        // nesting; putAll warns if a node was mapped differently in both maps. Entries for
        // top-level inputs still point at nodes that pushInputToControlsUsingIt removed, but edges
        // that leave an input take their source from nestingAndInputToInputNode instead.
        NodeMap<CompositeWorkflowGraph.CompositeWorkflowElementNode> originalNodeToElementNode = new NodeMap<>();
        originalNodeToElementNode.putAll(forNodesInControl);
        originalNodeToElementNode.putAll(forNodesNotInControl);
        addConnections(wfGraph, result, topLevelControlNodes, originalNodeToElementNode, nestingAndInputToInputNode);
        return result;
    }

    /**
     * Finds the graph an edge belongs in. An empty nesting gives the top graph; otherwise the
     * result is the body of the innermost control. For nesting [A, B] the result is B's body.
     */
    private static CompositeWorkflowGraph getGraphFor(CompositeWorkflowGraph topGraph,
            List<CompositeWorkflowGraph.CompositeWorkflowControlNode> nesting) throws SubWorkflowSplitterException {
        if (nesting.isEmpty()) {
            return topGraph;
        }
        CompositeWorkflowGraph.CompositeWorkflowControlNode last = nesting.get(nesting.size() - 1);
        return last.getBody();
    }

    /**
     * Breadth-first walk over the flat graph, starting from the inputs and imports, that creates a
     * control node for each begin control it reaches. On a begin control it builds the whole
     * nested structure in one call and resumes from the nodes after that control's end controls,
     * so this walk skips the body unless it is reachable some other way. A begin control reachable
     * both directly and through another control's body is built twice;
     * ensureControlNodesOnlyOnDeepestLevels later keeps only the deeper copy.
     */
    private Collection<CompositeWorkflowGraph.CompositeWorkflowControlNode> findAndCreateForControls(WorkflowGraph wfGraph) {
        Collection<CompositeWorkflowGraph.CompositeWorkflowControlNode> result = new ArrayList<>();
        Queue<WorkflowGraph.WorkflowNode> toVisit = new LinkedList<>();
        Collection<WorkflowGraph.WorkflowNode> startingPoints = wfGraph.getInputsAndImports();
        toVisit.addAll(startingPoints);
        Set<WorkflowGraph.WorkflowNode> visited = new HashSet<>();
        while (!toVisit.isEmpty()) {
            WorkflowGraph.WorkflowNode currentNode = toVisit.poll();
            // A node can be queued once per predecessor; only its first poll is processed.
            if (visited.contains(currentNode)) {
                continue;
            }
            if (currentNode.isBeginControl()) {
                // Resumes after each end control of the new control node; the nodes in between
                // belong to its body.
                CompositeWorkflowGraph.CompositeWorkflowControlNode forControl = createForControl(currentNode);
                result.add(forControl);
                Collection<WorkflowGraph.WorkflowNode> endOfControlNodes = forControl.getEndOfControlNodes();
                for (WorkflowGraph.WorkflowNode endOfControlNode : endOfControlNodes) {
                    Collection<WorkflowGraph.WorkflowNode> immediateDownstream = endOfControlNode.getImmediateDownstream();
                    toVisit.addAll(immediateDownstream);
                }
            } else {
                Collection<WorkflowGraph.WorkflowNode> immediateDownstream = currentNode.getImmediateDownstream();
                toVisit.addAll(immediateDownstream);
            }
            // Marked after processing, so a begin control polled again later is not rebuilt at
            // this level.
            visited.add(currentNode);
        }
        // The order of this post-processing is load-bearing. Deepest-level pruning removes
        // duplicate copies before the end-sharing check, which rejects any second registration of
        // an end, even from a copy of the same begin. ControlNodeEqualityWrapper requires exactly
        // one beginning per control, which createForControl provides, so pruning runs before
        // handleBackchecks replaces some controls. The body-sharing check runs after splitting, so
        // it judges the final control nodes.
        ensureControlNodesOnlyOnDeepestLevels(result);
        ensureCommonsInNestedControlsOnlyOnDeepestLevels(result);
        checkNoEndControlSharedByBeginControls(result);
        handleBackchecks(result);
        checkNoBodySharedByBeginControls(result);
        return result;
    }

    /**
     * Builds the control node for one begin control by a breadth-first walk of what lies
     * downstream of it. End controls stop the walk and become endings. Nested begin controls are
     * built recursively and represented by their control node, and the walk resumes after their
     * end controls. Every other node becomes an element node in the new body. Afterwards the
     * beginning and endings record which body nodes the original control edges touch.
     */
    private CompositeWorkflowGraph.CompositeWorkflowControlNode createForControl(WorkflowGraph.WorkflowNode beginControlNode) {
        Collection<WorkflowGraph.WorkflowNode> endControlNodes = new ArrayList<>();
        Queue<WorkflowGraph.WorkflowNode> toVisit = new LinkedList<>();
        Collection<WorkflowGraph.WorkflowNode> immediateDownstreamOfBegin = beginControlNode.getImmediateDownstream();
        toVisit.addAll(immediateDownstreamOfBegin);
        // Maps each original body node to its composite node, with nested controls entered under
        // their begin node. Used below to resolve the targets of the begin control's edges and the
        // sources of end-control edges.
        Map<WorkflowGraph.WorkflowNode, CompositeWorkflowGraph.CompositeWorkflowNode> originalToNode = new HashMap<>();
        // Maps each end control of a nested control to that nested control node. This lets an edge
        // from a nested end straight into one of this control's ends be attributed to the nested
        // control.
        Map<WorkflowGraph.WorkflowNode, CompositeWorkflowGraph.CompositeWorkflowNode> originalEndOfControlToNode = new HashMap<>();
        Set<WorkflowGraph.WorkflowNode> visited = new HashSet<>();
        CompositeWorkflowGraph body = new CompositeWorkflowGraph();
        while (!toVisit.isEmpty()) {
            WorkflowGraph.WorkflowNode currentNode = toVisit.poll();
            if (visited.contains(currentNode)) {
                continue;
            }
            // Not expanded, since whatever follows an end control lies outside this control. An
            // end control reached from here becomes an ending even if another begin control also
            // reaches it; checkNoEndControlSharedByBeginControls turns that case into an error.
            if (currentNode.isEndControl()) {
                endControlNodes.add(currentNode);
            } else if (currentNode.isBeginControl()) {
                // Recursion depth follows nesting depth. A later poll of the nested begin node is
                // skipped because it is marked visited below.
                CompositeWorkflowGraph.CompositeWorkflowControlNode forNestedControl = createForControl(currentNode);
                originalToNode.put(currentNode, forNestedControl);
                body.addNode(forNestedControl);
                Collection<WorkflowGraph.WorkflowNode> endOfNestedControlNodes = forNestedControl.getEndOfControlNodes();
                for (WorkflowGraph.WorkflowNode endOfNestedControlNode : endOfNestedControlNodes) {
                    originalEndOfControlToNode.put(endOfNestedControlNode, forNestedControl);
                    Collection<WorkflowGraph.WorkflowNode> immediateDownstream = endOfNestedControlNode.getImmediateDownstream();
                    toVisit.addAll(immediateDownstream);
                }
            } else {
                // Ignored nodes are not filtered here, so inside a control they still get element
                // nodes.
                CompositeWorkflowGraph.CompositeWorkflowElementNode elementNode = new CompositeWorkflowGraph.CompositeWorkflowElementNode(
                        currentNode);
                originalToNode.put(currentNode, elementNode);
                body.addNode(elementNode);
                Collection<WorkflowGraph.WorkflowNode> immediateDownstream = currentNode.getImmediateDownstream();
                toVisit.addAll(immediateDownstream);
            }
            visited.add(currentNode);
        }
        CompositeWorkflowGraph.ControlNodeAndConnections beginning;
        // A preserved begin control stays in the body as an element node, and the beginning wraps
        // it. Its outgoing edges then act as ordinary body edges, and nothing is recorded for them
        // here.
        if (beginControlNode.isBeginControlPreserve()) {
            CompositeWorkflowGraph.CompositeWorkflowPreservedControlElementNode elementNode = new CompositeWorkflowGraph.CompositeWorkflowPreservedControlElementNode(
                    beginControlNode);
            originalToNode.put(beginControlNode, elementNode);
            ControlWorkflowAsserts.assertPreservedBeginControlInInitiatedControl();
            body.addNode(elementNode);
            beginning = new CompositeWorkflowGraph.PreservedControlNodeAndConnections(elementNode);
        } else {
            beginning = new CompositeWorkflowGraph.ControlNodeAndConnections(beginControlNode);
            Collection<WorkflowGraph.WorkflowEdge> outgoingEdges = beginControlNode.getOutgoingEdges();
            for (WorkflowGraph.WorkflowEdge edge : outgoingEdges) {
                WorkflowGraph.WorkflowNode originalTo = edge.getTo();
                // Null for targets missing from originalToNode: an end control reached directly
                // (preserved ends are only added further down), or anything the walk did not
                // enter.
                CompositeWorkflowGraph.CompositeWorkflowNode target = originalToNode.get(originalTo);
                if (target != null) {
                    beginning.addConnectedToNode(target, edge);
                    continue;
                }
                if (originalTo.isEndControl()) {
                    // A begin wired straight to an end is an empty path through the control;
                    // addConnections later turns it into a start-to-end edge.
                    trace("Got beginning of control to end of control: " + edge + "");
                    continue;
                }
                warn("Unexpected edge " + edge + "");
            }
        }
        // One ending per reached end control, in the order the walk discovered them.
        Collection<CompositeWorkflowGraph.ControlNodeAndConnections> endings = new ArrayList<>(endControlNodes.size());
        for (WorkflowGraph.WorkflowNode endControlNode : endControlNodes) {
            CompositeWorkflowGraph.ControlNodeAndConnections ending;
            // A preserved end control becomes an element node in the body. addConnections handles
            // its incoming edges as edges to that element, so none are recorded on the ending
            // here.
            if (endControlNode.isEndControlPreserve()) {
                CompositeWorkflowGraph.CompositeWorkflowPreservedControlElementNode elementNode = new CompositeWorkflowGraph.CompositeWorkflowPreservedControlElementNode(
                        endControlNode);
                originalToNode.put(endControlNode, elementNode);
                ControlWorkflowAsserts.assertPreservedEndControlInTerminatedControl();
                body.addNode(elementNode);
                ending = new CompositeWorkflowGraph.PreservedControlNodeAndConnections(elementNode);
            } else {
                ending = new CompositeWorkflowGraph.ControlNodeAndConnections(endControlNode);
                Collection<WorkflowGraph.WorkflowEdge> incomingEdges = endControlNode.getIncomingEdges();
                for (WorkflowGraph.WorkflowEdge edge : incomingEdges) {
                    WorkflowGraph.WorkflowNode originalFrom = edge.getFrom();
                    // Preserved end controls handled earlier in this loop are already in
                    // originalToNode, so an edge from one of them resolves to its element node.
                    CompositeWorkflowGraph.CompositeWorkflowNode source = originalToNode.get(originalFrom);
                    if (source != null) {
                        ending.addConnectedToNode(source, edge);
                        continue;
                    }
                    if (originalFrom.isInput()) {
                        // Edges from an input to a non-preserved end are attached later by
                        // handleInputDirectlyToEndControls.
                        trace("Got input to end-of-control: " + edge + "");
                        continue;
                    }
                    if (originalFrom.isEndControl()) {
                        // An edge from a nested control's end into this control's end is
                        // attributed to the nested control node; an edge from any other end
                        // control is skipped with a trace.
                        CompositeWorkflowGraph.CompositeWorkflowNode endOfControlSource = originalEndOfControlToNode
                                .get(originalFrom);
                        if (endOfControlSource != null) {
                            ending.addConnectedToNode(endOfControlSource, edge);
                            continue;
                        }
                        trace("Skipping edge from end-of-control " + edge + "");
                        continue;
                    }
                    trace("Skipping " + edge + "");
                }
            }
            endings.add(ending);
        }
        // Always built with exactly one beginning, which the deepest-level pruning relies on.
        return new CompositeWorkflowGraph.CompositeWorkflowControlNode(beginning, body, endings);
    }

    /**
     * For every begin control, keeps only the copy of its control node found at the greatest
     * nesting depth and removes the shallower copies from every level. Example: begin X built at
     * the top (depth 0) and again inside A's body (depth 1) keeps only the copy in A. Two copies
     * at the same greatest depth mean X sits below two different controls, and
     * checkNestedInnerControlNotSharedByMultipleOuter throws.
     */
    private static void ensureControlNodesOnlyOnDeepestLevels(
            Collection<CompositeWorkflowGraph.CompositeWorkflowControlNode> topLevelControlNodes) {
        ControlNodeAtMaxDepthMap map = new ControlNodeAtMaxDepthMap();
        // All top-level nodes start at depth 0; the recursion adds one per nesting step.
        int level = 0;
        for (CompositeWorkflowGraph.CompositeWorkflowControlNode controlNode : topLevelControlNodes) {
            doGatherMaxDepthsForSameControlNodes(controlNode, level, map);
        }
        map.checkNestedInnerControlNotSharedByMultipleOuter();
        Collection<CompositeWorkflowGraph.CompositeWorkflowControlNode> toRetain = map.getControlNodesToRetain();
        retainControlNodesIn(topLevelControlNodes, toRetain);
    }

    /**
     * Records controlNode at level, then recurses into its body's control nodes at level + 1, so
     * every control node at any depth is recorded.
     */
    private static void doGatherMaxDepthsForSameControlNodes(CompositeWorkflowGraph.CompositeWorkflowControlNode controlNode,
            int level, ControlNodeAtMaxDepthMap map) {
        map.recordAtDepth(controlNode, level);
        Collection<CompositeWorkflowGraph.CompositeWorkflowNode> childNodes = controlNode.getBody().getNodes();
        for (CompositeWorkflowGraph.CompositeWorkflowNode childNode : childNodes) {
            if (childNode instanceof CompositeWorkflowGraph.CompositeWorkflowControlNode) {
                CompositeWorkflowGraph.CompositeWorkflowControlNode childControlNode = (CompositeWorkflowGraph.CompositeWorkflowControlNode) childNode;
                doGatherMaxDepthsForSameControlNodes(childControlNode, level + 1, map);
            }
        }
    }

    /**
     * Recurses into each control body before judging the control itself. Unretained controls are
     * removed from the given collection in one removeAll after the loop, so the collection is not
     * changed while it is being iterated. At the top level the collection is the caller's list;
     * below, it is the result of a body's getNodes.
     */
    private static void retainControlNodesIn(Collection<? extends CompositeWorkflowGraph.CompositeWorkflowNode> nodes,
            Collection<CompositeWorkflowGraph.CompositeWorkflowControlNode> toRetain) {
        Collection<CompositeWorkflowGraph.CompositeWorkflowControlNode> deathrow = new ArrayList<>();
        for (CompositeWorkflowGraph.CompositeWorkflowNode childNode : nodes) {
            if (childNode instanceof CompositeWorkflowGraph.CompositeWorkflowControlNode) {
                CompositeWorkflowGraph.CompositeWorkflowControlNode controlNode = (CompositeWorkflowGraph.CompositeWorkflowControlNode) childNode;
                CompositeWorkflowGraph body = controlNode.getBody();
                Collection<CompositeWorkflowGraph.CompositeWorkflowNode> childNodes = body.getNodes();
                retainControlNodesIn(childNodes, toRetain);
                if (!toRetain.contains(controlNode)) {
                    deathrow.add(controlNode);
                }
            }
        }
        if (deathrow.size() > 0) {
            nodes.removeAll(deathrow);
        }
    }

    /**
     * Applies removeCommonsIfAlsoOnDeeperLevel to each top-level tree.
     */
    private static void ensureCommonsInNestedControlsOnlyOnDeepestLevels(
            Collection<CompositeWorkflowGraph.CompositeWorkflowControlNode> topLevelControlNodes) {
        for (CompositeWorkflowGraph.CompositeWorkflowControlNode controlNode : topLevelControlNodes) {
            removeCommonsIfAlsoOnDeeperLevel(controlNode);
        }
    }

    /**
     * Works bottom-up: nested controls are cleaned first. Then every element node in this body
     * that also appears in any descendant body is removed from this body, so it stays only at the
     * deepest level. Endings whose end control is also an ending of a descendant are dropped from
     * this control. Element nodes are matched with CompositeWorkflowElementNode equality, while
     * endings are matched by their original workflow node.
     */
    private static void removeCommonsIfAlsoOnDeeperLevel(CompositeWorkflowGraph.CompositeWorkflowControlNode controlNode) {
        // Linked sets keep the order of discovery and drop duplicates found in sibling subtrees.
        Set<CompositeWorkflowGraph.CompositeWorkflowElementNode> elementNodesInDescendants = new LinkedHashSet<>();
        Set<WorkflowGraph.WorkflowNode> endingNodesInDescendants = new LinkedHashSet<>();

        Collection<CompositeWorkflowGraph.CompositeWorkflowNode> bodyNodes = controlNode.getBody().getNodes();
        for (CompositeWorkflowGraph.CompositeWorkflowNode bodyNode : bodyNodes) {
            if (bodyNode instanceof CompositeWorkflowGraph.CompositeWorkflowControlNode) {
                CompositeWorkflowGraph.CompositeWorkflowControlNode nestedControlNode = (CompositeWorkflowGraph.CompositeWorkflowControlNode) bodyNode;
                removeCommonsIfAlsoOnDeeperLevel(nestedControlNode);
                gatherElementNodesInThisAndDescendants(nestedControlNode, elementNodesInDescendants, endingNodesInDescendants);
            }
        }

        Collection<CompositeWorkflowGraph.CompositeWorkflowNode> elementNodeDeathrow = new ArrayList<>();
        for (CompositeWorkflowGraph.CompositeWorkflowNode bodyNode : bodyNodes) {
            if (elementNodesInDescendants.contains(bodyNode)) {
                elementNodeDeathrow.add(bodyNode);
            }
        }
        // Removal happens after the scan, so bodyNodes does not change while it is being iterated.
        if (elementNodeDeathrow.size() > 0) {
            bodyNodes.removeAll(elementNodeDeathrow);
        }

        Collection<CompositeWorkflowGraph.ControlNodeAndConnections> endings = controlNode.getEndings();
        Collection<CompositeWorkflowGraph.ControlNodeAndConnections> endingDeathrow = new ArrayList<>();
        for (CompositeWorkflowGraph.ControlNodeAndConnections ending : endings) {
            // A nested control that also ends at this end control keeps it, and this control loses
            // that ending.
            if (endingNodesInDescendants.contains(ending.getWorkflowNode())) {
                endingDeathrow.add(ending);
            }
        }
        if (endingDeathrow.size() > 0) {
            endings.removeAll(endingDeathrow);
        }
    }

    /**
     * Collects the element nodes of this control's whole subtree into elementNodes, and the
     * end-control nodes of this control and every descendant into endingNodes. Both sets are
     * shared across the recursive calls and only grow.
     */
    private static void gatherElementNodesInThisAndDescendants(CompositeWorkflowGraph.CompositeWorkflowControlNode controlNode,
            Set<CompositeWorkflowGraph.CompositeWorkflowElementNode> elementNodes, Set<WorkflowGraph.WorkflowNode> endingNodes) {
        Collection<CompositeWorkflowGraph.CompositeWorkflowNode> bodyNodes = controlNode.getBody().getNodes();
        for (CompositeWorkflowGraph.CompositeWorkflowNode bodyNode : bodyNodes) {
            if (bodyNode instanceof CompositeWorkflowGraph.CompositeWorkflowElementNode) {
                elementNodes.add((CompositeWorkflowGraph.CompositeWorkflowElementNode) bodyNode);
            } else if (bodyNode instanceof CompositeWorkflowGraph.CompositeWorkflowControlNode) {
                gatherElementNodesInThisAndDescendants((CompositeWorkflowGraph.CompositeWorkflowControlNode) bodyNode,
                        elementNodes, endingNodes);
            }
        }
        Collection<CompositeWorkflowGraph.ControlNodeAndConnections> endings = controlNode.getEndings();
        for (CompositeWorkflowGraph.ControlNodeAndConnections ending : endings) {
            endingNodes.add(ending.getWorkflowNode());
        }
    }

    /**
     * Walks the control nodes breadth-first at every level, mapping each end control to the begin
     * control that owns it. Any second registration of the same end throws, naming both begins: if
     * iterates A and B both reach collect C, A records C and B's visit fails. It runs after
     * deepest-level pruning, so duplicate copies of one control are already gone.
     */
    private static void checkNoEndControlSharedByBeginControls(
            Collection<CompositeWorkflowGraph.CompositeWorkflowControlNode> topLevelControlNodes)
            throws CompositeWorkflowGraphException {
        Queue<CompositeWorkflowGraph.CompositeWorkflowControlNode> toVisit = new LinkedList<>();
        toVisit.addAll(topLevelControlNodes);
        Map<WorkflowGraph.WorkflowNode, WorkflowGraph.WorkflowNode> endToBeginning = new HashMap<>();
        while (!toVisit.isEmpty()) {
            CompositeWorkflowGraph.CompositeWorkflowControlNode controlNode = toVisit.poll();
            // At this point each control still has the single beginning createForControl gave it,
            // so this loop runs once per control.
            Collection<CompositeWorkflowGraph.ControlNodeAndConnections> beginnings = controlNode.getBeginnings();
            for (CompositeWorkflowGraph.ControlNodeAndConnections beginning : beginnings) {
                WorkflowGraph.WorkflowNode beginningNode = beginning.getWorkflowNode();
                Collection<CompositeWorkflowGraph.ControlNodeAndConnections> endings = controlNode.getEndings();
                for (CompositeWorkflowGraph.ControlNodeAndConnections ending : endings) {
                    WorkflowGraph.WorkflowNode endingNode = ending.getWorkflowNode();
                    WorkflowGraph.WorkflowNode existingBeginningNode = endToBeginning.get(endingNode);
                    if (existingBeginningNode != null) {
                        String messageNotListingElements = "Collect and Distribute must match exactly one Iterate, but multiple matches were "
                                + "found: " + existingBeginningNode.getName() + " and " + beginningNode.getName();
                        throw CompositeWorkflowGraphElementRelatedException.byWorkflowNodes(
                                messageNotListingElements, endingNode);
                    }
                    endToBeginning.put(endingNode, beginningNode);
                }
            }
            CompositeWorkflowGraph body = controlNode.getBody();
            Collection<CompositeWorkflowGraph.CompositeWorkflowNode> bodyNodes = body.getNodes();
            for (CompositeWorkflowGraph.CompositeWorkflowNode bodyNode : bodyNodes) {
                if (bodyNode instanceof CompositeWorkflowGraph.CompositeWorkflowControlNode) {
                    toVisit.add((CompositeWorkflowGraph.CompositeWorkflowControlNode) bodyNode);
                }
            }
        }
    }

    /**
     * Walks all control nodes breadth-first, mapping the original node of each body element to the
     * beginning that contains it; a second mapping for the same element throws. Example: element E
     * left in the bodies of two unrelated iterates A and B fails, with a message that B must be
     * directly below A or on a separate path. removeCommonsIfAlsoOnDeeperLevel has already thinned
     * copies along nesting chains, and backcheck splitting has already run.
     */
    private static void checkNoBodySharedByBeginControls(
            Collection<CompositeWorkflowGraph.CompositeWorkflowControlNode> topLevelControlNodes) {
        Queue<CompositeWorkflowGraph.CompositeWorkflowControlNode> toVisit = new LinkedList<>();
        toVisit.addAll(topLevelControlNodes);
        Map<WorkflowGraph.WorkflowNode, WorkflowGraph.WorkflowNode> elementToBeginning = new HashMap<>();
        while (!toVisit.isEmpty()) {
            CompositeWorkflowGraph.CompositeWorkflowControlNode controlNode = toVisit.poll();
            Collection<CompositeWorkflowGraph.ControlNodeAndConnections> beginnings = controlNode.getBeginnings();
            // Only element nodes are registered; nested control nodes are queued below and checked
            // against their own bodies.
            Collection<CompositeWorkflowGraph.CompositeWorkflowNode> bodyNodes = controlNode.getBody().getNodes();
            for (CompositeWorkflowGraph.ControlNodeAndConnections beginning : beginnings) {
                WorkflowGraph.WorkflowNode beginningNode = beginning.getWorkflowNode();
                for (CompositeWorkflowGraph.CompositeWorkflowNode bodyNode : bodyNodes) {
                    if (!(bodyNode instanceof CompositeWorkflowGraph.CompositeWorkflowElementNode)) {
                        continue;
                    }
                    WorkflowGraph.WorkflowNode originalNode = ((CompositeWorkflowGraph.CompositeWorkflowElementNode) bodyNode)
                            .getOriginalNode();
                    WorkflowGraph.WorkflowNode existingBeginningNode = elementToBeginning.get(originalNode);
                    if (existingBeginningNode != null) {
                        String messageNotListingElements = beginningNode.getName() + " must either be directly below "
                                + existingBeginningNode.getName() + ", or in a separate path";
                        throw CompositeWorkflowGraphElementRelatedException.byWorkflowNodes(messageNotListingElements,
                                originalNode);
                    }
                    elementToBeginning.put(originalNode, beginningNode);
                }
            }
            for (CompositeWorkflowGraph.CompositeWorkflowNode bodyNode : bodyNodes) {
                if (bodyNode instanceof CompositeWorkflowGraph.CompositeWorkflowControlNode) {
                    toVisit.add((CompositeWorkflowGraph.CompositeWorkflowControlNode) bodyNode);
                }
            }
        }
    }

    /**
     * Applies the top-level part of the backcheck split by replacing each split control with its
     * parts. New nodes are appended before the originals are removed. doHandleBackchecks fills
     * both lists together, so checking toAdd alone is enough.
     */
    private void handleBackchecks(Collection<CompositeWorkflowGraph.CompositeWorkflowControlNode> topLevelControlNodes) {
        BackcheckSplitResult forTopLevel = doHandleBackchecks(topLevelControlNodes);
        Collection<CompositeWorkflowGraph.BackcheckCompositeWorkflowControlNode> toAdd = forTopLevel.getControlNodesToAdd();
        Collection<CompositeWorkflowGraph.CompositeWorkflowControlNode> toRemove = forTopLevel.getControlNodesToRemove();
        if (toAdd.size() > 0) {
            topLevelControlNodes.addAll(toAdd);
            topLevelControlNodes.removeAll(toRemove);
        }
    }

    /**
     * Splits one level bottom-up: each control's body is handled first and the results are applied
     * to that body, and then the control itself is split. Controls split here are not replaced in
     * nodes; they are returned so the caller swaps them at its own level, which keeps this loop
     * from changing nodes while iterating it.
     */
    private BackcheckSplitResult doHandleBackchecks(Collection<? extends CompositeWorkflowGraph.CompositeWorkflowNode> nodes) {
        Collection<CompositeWorkflowGraph.BackcheckCompositeWorkflowControlNode> toAdd = new ArrayList<>();
        Collection<CompositeWorkflowGraph.CompositeWorkflowControlNode> toRemove = new ArrayList<>();
        for (CompositeWorkflowGraph.CompositeWorkflowNode node : nodes) {
            if (!(node instanceof CompositeWorkflowGraph.CompositeWorkflowControlNode)) {
                continue;
            }
            CompositeWorkflowGraph.CompositeWorkflowControlNode controlNode = (CompositeWorkflowGraph.CompositeWorkflowControlNode) node;
            CompositeWorkflowGraph body = controlNode.getBody();
            Collection<CompositeWorkflowGraph.CompositeWorkflowNode> childNodes = body.getNodes();
            BackcheckSplitResult forChild = doHandleBackchecks(childNodes);
            Collection<CompositeWorkflowGraph.BackcheckCompositeWorkflowControlNode> addForChild = forChild.getControlNodesToAdd();
            Collection<CompositeWorkflowGraph.CompositeWorkflowControlNode> removeForChild = forChild.getControlNodesToRemove();
            if (addForChild.size() > 0) {
                // New backcheck nodes join the body and the split controls leave it. Element nodes
                // that now belong to a new backcheck node's body are then removed from this body,
                // so they live only in the backcheck node.
                childNodes.addAll(addForChild);
                childNodes.removeAll(removeForChild);
                Collection<CompositeWorkflowGraph.CompositeWorkflowElementNode> alsoInBackchecks = getElementNodesAlsoInBackchecks(
                        childNodes, addForChild);
                if (alsoInBackchecks.size() > 0) {
                    childNodes.removeAll(alsoInBackchecks);
                }
            }

            // Splits this control only after its children are settled, so the clusters are formed
            // over the updated body.
            Collection<CompositeWorkflowGraph.BackcheckCompositeWorkflowControlNode> newControlNodes = splitAccordingToBackchecks(controlNode);
            if (newControlNodes.size() > 0) {
                toAdd.addAll(newControlNodes);
                toRemove.add(controlNode);
            }
        }
        return new BackcheckSplitResult(toAdd, toRemove);
    }

    /**
     * Partitions the control's body into clusters by how each node relates to the endings, and
     * turns each cluster into a BackcheckCompositeWorkflowControlNode. A body that forms a single
     * cluster needs no split and yields an empty set. When a split is needed, every ending must be
     * of the collect type; otherwise a CompositeWorkflowGraphException stops the build.
     */
    private Collection<CompositeWorkflowGraph.BackcheckCompositeWorkflowControlNode> splitAccordingToBackchecks(
            CompositeWorkflowGraph.CompositeWorkflowControlNode controlNode) {
        Collection<CompositeWorkflowGraph.CompositeWorkflowNode> bodyNodes = controlNode.getBody().getNodes();
        Collection<CompositeWorkflowGraph.ControlNodeAndConnections> endings = controlNode.getEndings();
        Collection<Cluster<CompositeWorkflowGraph.CompositeWorkflowNode>> clusters = splitByEndings(bodyNodes, endings);
        if (clusters.size() == 1) {
            return Collections.emptySet();
        }
        for (CompositeWorkflowGraph.ControlNodeAndConnections ending : endings) {
            WorkflowElement endingElement = ending.getWorkflowNode().getElement();
            EndControlType endControlType = EndControlType.getEndControlType(endingElement, algoParametersAccessor);
            OutputOperationType operationType = endControlType.getOutputOperationType();
            if (OutputOperationType.COLLECT != operationType) {
                throw new CompositeWorkflowGraphException("Backchecks are only supported for iterate/collect");
            }
        }
        Collection<CompositeWorkflowGraph.ControlNodeAndConnections> beginnings = controlNode.getBeginnings();
        // Each builder gets one cluster's members plus the original beginnings and endings it
        // accepts as applicable.
        Collection<BackcheckControlNodeBuilder> builders = new ArrayList<>(clusters.size());
        for (Cluster<CompositeWorkflowGraph.CompositeWorkflowNode> cluster : clusters) {
            BackcheckControlNodeBuilder builder = new BackcheckControlNodeBuilder();
            builder.setBodyNodes(cluster.getMembers());
            builder.includeOriginalBeginningsWhenApplicable(beginnings);
            builder.includeOriginalEndingsWhenApplicable(endings);
            builders.add(builder);
        }
        // Visits every ordered pair of distinct builders, so with three clusters
        // createBackcheckEndpointsAsNeeded runs six times; the builder decides whether a pair
        // needs endpoints.
        for (BackcheckControlNodeBuilder lhsBuilder : builders) {
            for (BackcheckControlNodeBuilder rhsBuilder : builders) {
                if (lhsBuilder == rhsBuilder) {
                    continue;
                }
                lhsBuilder.createBackcheckEndpointsAsNeeded(rhsBuilder);
            }
        }

        Collection<CompositeWorkflowGraph.BackcheckCompositeWorkflowControlNode> newControlNodes = new ArrayList<>(
                builders.size());
        // finish is called only after every pair has been processed, so it sees the state all pair
        // calls left behind.
        for (BackcheckControlNodeBuilder builder : builders) {
            CompositeWorkflowGraph.BackcheckCompositeWorkflowControlNode newControlNode = builder.finish();
            newControlNodes.add(newControlNode);
        }
        return newControlNodes;
    }

    /**
     * For each ending, lists the body nodes in its downstream set and in its upstream set. It then
     * hands both maps to UpAndDownstreamSplitting and folds loose downstream-only nodes into
     * existing clusters. Element nodes are tested by their original node. A nested control counts
     * as downstream when any of its beginnings is, and as upstream when any of its endings is.
     */
    private Collection<Cluster<CompositeWorkflowGraph.CompositeWorkflowNode>> splitByEndings(
            Collection<CompositeWorkflowGraph.CompositeWorkflowNode> bodyNodes,
            Collection<CompositeWorkflowGraph.ControlNodeAndConnections> endings) {
        Map<CompositeWorkflowGraph.ControlNodeAndConnections, Collection<CompositeWorkflowGraph.CompositeWorkflowNode>> endingsToDownstream = new HashMap<>();
        Map<CompositeWorkflowGraph.ControlNodeAndConnections, Collection<CompositeWorkflowGraph.CompositeWorkflowNode>> endingsToUpstream = new HashMap<>();
        for (CompositeWorkflowGraph.ControlNodeAndConnections ending : endings) {
            Collection<CompositeWorkflowGraph.CompositeWorkflowNode> downstreamForEnding = new ArrayList<>();
            Collection<CompositeWorkflowGraph.CompositeWorkflowNode> upstreamForEnding = new ArrayList<>();
            WorkflowGraph.WorkflowNode endControlNode = ending.getWorkflowNode();
            Collection<WorkflowGraph.WorkflowNode> downstreamOriginalNodes = endControlNode.getDownstream();
            Collection<WorkflowGraph.WorkflowNode> upstreamOriginalNodes = endControlNode.getUpstream();
            for (CompositeWorkflowGraph.CompositeWorkflowNode bodyNode : bodyNodes) {
                if (bodyNode instanceof CompositeWorkflowGraph.CompositeWorkflowElementNode) {
                    WorkflowGraph.WorkflowNode originalNode = ((CompositeWorkflowGraph.CompositeWorkflowElementNode) bodyNode)
                            .getOriginalNode();
                    if (downstreamOriginalNodes.contains(originalNode)) {
                        downstreamForEnding.add(bodyNode);
                    }
                    if (upstreamOriginalNodes.contains(originalNode)) {
                        upstreamForEnding.add(bodyNode);
                    }
                    // A body element that is the end control itself, as a preserved end is, counts
                    // as upstream of its own ending. A match that is not preserved is warned about
                    // but still counted.
                    if (originalNode.equals(endControlNode)) {
                        ControlWorkflowAsserts.assertPreservedEndControlInTerminatedControl();
                        boolean endControlPreserve = originalNode.isEndControlPreserve();
                        if (!endControlPreserve) {
                            warn("Unexpected node matching end-control " + originalNode + "; expected preserved end-control");
                        }
                        upstreamForEnding.add(bodyNode);
                    }
                } else if (bodyNode instanceof CompositeWorkflowGraph.CompositeWorkflowControlNode) {
                    CompositeWorkflowGraph.CompositeWorkflowControlNode childControlNode = (CompositeWorkflowGraph.CompositeWorkflowControlNode) bodyNode;
                    Collection<CompositeWorkflowGraph.ControlNodeAndConnections> childBeginnings = childControlNode
                            .getBeginnings();
                    for (CompositeWorkflowGraph.ControlNodeAndConnections childBeginning : childBeginnings) {
                        if (downstreamOriginalNodes.contains(childBeginning.getWorkflowNode())) {
                            downstreamForEnding.add(childControlNode);
                            // One matching beginning is enough; break keeps the child from being
                            // added twice.
                            break;
                        }
                    }
                    Collection<CompositeWorkflowGraph.ControlNodeAndConnections> childEndings = childControlNode.getEndings();
                    for (CompositeWorkflowGraph.ControlNodeAndConnections childEnding : childEndings) {
                        if (upstreamOriginalNodes.contains(childEnding.getWorkflowNode())) {
                            upstreamForEnding.add(childControlNode);
                            break;
                        }
                    }
                }
            }
            endingsToDownstream.put(ending, downstreamForEnding);
            endingsToUpstream.put(ending, upstreamForEnding);
        }
        // Groups the body using these per-ending lists. The resulting clusters are read back
        // through getOnlyDownstream, getNotDownstream, getUpAndDownstream and getAllClusters.
        UpAndDownstreamSplitting<CompositeWorkflowGraph.CompositeWorkflowNode, CompositeWorkflowGraph.ControlNodeAndConnections> splitting = UpAndDownstreamSplitting
                .splitByUpAndDownstream(bodyNodes, endingsToDownstream, endingsToUpstream);
        UpAndDownstreamSplitting<CompositeWorkflowGraph.CompositeWorkflowNode, CompositeWorkflowGraph.ControlNodeAndConnections> adjustedSplitting = mergeOnlyDownstreamNodesIntoExistingClusters(
                splitting);
        Collection<Cluster<CompositeWorkflowGraph.CompositeWorkflowNode>> clusters = adjustedSplitting.getAllClusters();
        return clusters;
    }

    /**
     * Moves nodes of the only-downstream cluster into up-and-downstream clusters whose element
     * members feed them directly, repeating until a pass moves nothing. notDownstream is passed on
     * unchanged, and the leftovers form a fresh only-downstream cluster. Example with P in cluster
     * K, edges P→Q→R and list [R, Q]: pass one rejects R, since Q is not yet in K, and moves Q;
     * pass two moves R; pass three moves nothing, and the loop ends.
     */
    private UpAndDownstreamSplitting<CompositeWorkflowGraph.CompositeWorkflowNode, CompositeWorkflowGraph.ControlNodeAndConnections> mergeOnlyDownstreamNodesIntoExistingClusters(
            UpAndDownstreamSplitting<CompositeWorkflowGraph.CompositeWorkflowNode, CompositeWorkflowGraph.ControlNodeAndConnections> splitting) {
        Cluster<CompositeWorkflowGraph.CompositeWorkflowNode> onlyDownstream = splitting.getOnlyDownstream();
        // Nothing to merge, so the splitting is returned as it is.
        if (!onlyDownstream.hasMembers()) {
            return splitting;
        }
        Cluster<CompositeWorkflowGraph.CompositeWorkflowNode> notDownstream = splitting.getNotDownstream();
        Collection<ClusterForUpAndDownstream<CompositeWorkflowGraph.CompositeWorkflowNode, CompositeWorkflowGraph.ControlNodeAndConnections>> upAndDownstream = splitting
                .getUpAndDownstream();
        Collection<CompositeWorkflowGraph.CompositeWorkflowNode> onlyDownstreamMembers = onlyDownstream.getMembers();
        // A working copy, so the removals below leave the original cluster's member list alone.
        Collection<CompositeWorkflowGraph.CompositeWorkflowNode> currentOnlyDownstreamMembers = new ArrayList<>(onlyDownstreamMembers);
        boolean anyChanges;
        do {
            anyChanges = false;
            // 1. find those that may be merged
            // 2. add them to the cluster
            // 3. repeat until no more may be merged
            // this is because a newly added node may enable the addition of others
            Collection<CompositeWorkflowGraph.CompositeWorkflowNode> merged = new ArrayList<>();
            for (CompositeWorkflowGraph.CompositeWorkflowNode toCheck : currentOnlyDownstreamMembers) {
                // The first cluster that accepts a node wins, so a node joins at most one cluster
                // per pass.
                for (ClusterForUpAndDownstream<CompositeWorkflowGraph.CompositeWorkflowNode, CompositeWorkflowGraph.ControlNodeAndConnections> candidateMergeTo : upAndDownstream) {
                    if (canMergeOnlyDownstreamMemberInto(candidateMergeTo, toCheck)) {
                        candidateMergeTo.add(toCheck);
                        merged.add(toCheck);
                        break;
                    }
                }
            }
            // Every productive pass shrinks currentOnlyDownstreamMembers, and a pass that moves
            // nothing stops the loop, so it always ends.
            if (merged.size() > 0) {
                currentOnlyDownstreamMembers.removeAll(merged);
                anyChanges = true;
            }
        } while (anyChanges);
        Cluster<CompositeWorkflowGraph.CompositeWorkflowNode> newOnlyDownstream = new Cluster<>();
        for (CompositeWorkflowGraph.CompositeWorkflowNode remaining : currentOnlyDownstreamMembers) {
            newOnlyDownstream.add(remaining);
        }
        return new UpAndDownstreamSplitting<CompositeWorkflowGraph.CompositeWorkflowNode, CompositeWorkflowGraph.ControlNodeAndConnections>(
                notDownstream, newOnlyDownstream, upAndDownstream);
    }

    /**
     * A candidate may join the cluster only if it is an element node, one of the cluster's element
     * members lists it as immediate downstream, and it is not downstream of any end control the
     * cluster is upstream of. Joining in that last case would put the cluster on both sides of
     * that end control.
     */
    private boolean canMergeOnlyDownstreamMemberInto(
            ClusterForUpAndDownstream<CompositeWorkflowGraph.CompositeWorkflowNode, CompositeWorkflowGraph.ControlNodeAndConnections> cluster,
            CompositeWorkflowGraph.CompositeWorkflowNode candidateMember) {
        if (!(candidateMember instanceof CompositeWorkflowGraph.CompositeWorkflowElementNode)) {
            return false;
        }
        WorkflowGraph.WorkflowNode candidateNode = ((CompositeWorkflowGraph.CompositeWorkflowElementNode) candidateMember)
                .getOriginalNode();
        Collection<CompositeWorkflowGraph.CompositeWorkflowNode> members = cluster.getMembers();
        boolean candidateIsDownstreamOfAnyMember = false;
        for (CompositeWorkflowGraph.CompositeWorkflowNode member : members) {
            if (!(member instanceof CompositeWorkflowGraph.CompositeWorkflowElementNode)) {
                continue;
            }
            WorkflowGraph.WorkflowNode memberNode = ((CompositeWorkflowGraph.CompositeWorkflowElementNode) member)
                    .getOriginalNode();
            // Only direct successors qualify; nested control members are skipped.
            if (memberNode.getImmediateDownstream().contains(candidateNode)) {
                candidateIsDownstreamOfAnyMember = true;
                break;
            }
        }
        if (!candidateIsDownstreamOfAnyMember) {
            return false;
        }
        Collection<CompositeWorkflowGraph.ControlNodeAndConnections> clusterIsUpstreamOf = cluster.getClusterIsUpstreamOf();
        for (CompositeWorkflowGraph.ControlNodeAndConnections endControl : clusterIsUpstreamOf) {
            WorkflowGraph.WorkflowNode controlNode = endControl.getWorkflowNode();
            if (controlNode.getDownstream().contains(candidateNode)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the element nodes of allNodes that also sit in the body of any new backcheck node;
     * the break adds each one at most once. The caller removes them from the parent body.
     */
    private static Collection<CompositeWorkflowGraph.CompositeWorkflowElementNode> getElementNodesAlsoInBackchecks(
            Collection<CompositeWorkflowGraph.CompositeWorkflowNode> allNodes,
            Collection<CompositeWorkflowGraph.BackcheckCompositeWorkflowControlNode> newBackcheckNodes) {
        Collection<CompositeWorkflowGraph.CompositeWorkflowElementNode> result = new ArrayList<>();
        for (CompositeWorkflowGraph.CompositeWorkflowNode node : allNodes) {
            if (!(node instanceof CompositeWorkflowGraph.CompositeWorkflowElementNode)) {
                continue;
            }
            CompositeWorkflowGraph.CompositeWorkflowElementNode elementNode = (CompositeWorkflowGraph.CompositeWorkflowElementNode) node;
            for (CompositeWorkflowGraph.BackcheckCompositeWorkflowControlNode newBackcheckNode : newBackcheckNodes) {
                Collection<CompositeWorkflowGraph.CompositeWorkflowNode> inBackcheck = newBackcheckNode.getBody().getNodes();
                if (inBackcheck.contains(elementNode)) {
                    result.add(elementNode);
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Maps every element node in any control body, at any depth, to its original node and the
     * outermost-first list of enclosing controls. The list ends with the control whose body holds
     * the node. Example: element E in B's body, with B inside A's body, gets nesting [A, B].
     */
    private NodeMap<CompositeWorkflowGraph.CompositeWorkflowElementNode> mapNodesInControls(
            Collection<CompositeWorkflowGraph.CompositeWorkflowControlNode> topLevelControlNodes) {
        NodeMap<CompositeWorkflowGraph.CompositeWorkflowElementNode> result = new NodeMap<>();
        Stack<CompositeWorkflowGraph.CompositeWorkflowControlNode> curParentControlNodes = new Stack<>();
        for (CompositeWorkflowGraph.CompositeWorkflowControlNode topLevelControlNode : topLevelControlNodes) {
            doMapNodesInControls(topLevelControlNode, curParentControlNodes, result);
        }
        return result;
    }

    private static void doMapNodesInControls(CompositeWorkflowGraph.CompositeWorkflowControlNode controlNode,
            Stack<CompositeWorkflowGraph.CompositeWorkflowControlNode> curParentControlNodes,
            NodeMap<CompositeWorkflowGraph.CompositeWorkflowElementNode> result) {
        // Pushed on entry and popped on exit, so the stack mirrors the path from the top level to
        // this control.
        curParentControlNodes.push(controlNode);
        CompositeWorkflowGraph body = controlNode.getBody();
        Collection<CompositeWorkflowGraph.CompositeWorkflowNode> nodes = body.getNodes();
        for (CompositeWorkflowGraph.CompositeWorkflowNode node : nodes) {
            if (node instanceof CompositeWorkflowGraph.CompositeWorkflowControlNode) {
                doMapNodesInControls((CompositeWorkflowGraph.CompositeWorkflowControlNode) node, curParentControlNodes, result);
                continue;
            }
            if (node instanceof CompositeWorkflowGraph.CompositeWorkflowElementNode) {
                CompositeWorkflowGraph.CompositeWorkflowElementNode cast = (CompositeWorkflowGraph.CompositeWorkflowElementNode) node;
                WorkflowGraph.WorkflowNode originalNode = cast.getOriginalNode();
                // Copied because the stack keeps changing after this entry is stored.
                List<CompositeWorkflowGraph.CompositeWorkflowControlNode> parentControlNodes = new ArrayList<>(
                        curParentControlNodes);
                result.put(originalNode, parentControlNodes, cast);
                continue;
            }
            // Only control and element nodes are expected in a body; anything else stops the
            // build.
            throw new UnsupportedOperationException("Unexpected node: " + node.getClass());
        }
        curParentControlNodes.pop();
    }

    /**
     * Moves input nodes from the top level into the levels that use them. First every top-level
     * element node of an input is removed. Then each graph level gets its own fresh element node
     * for every input that has an edge to an ordinary element node of that level. The returned map
     * keys those copies by the level's nesting and the input.
     */
    private static Map<NestedValue<WorkflowGraph.WorkflowNode>, CompositeWorkflowGraph.CompositeWorkflowElementNode> pushInputToControlsUsingIt(
            WorkflowGraph wfGraph, CompositeWorkflowGraph graph) {
        Map<NestedValue<WorkflowGraph.WorkflowNode>, CompositeWorkflowGraph.CompositeWorkflowElementNode> result = new HashMap<>();
        Collection<WorkflowGraph.WorkflowNode> inputs = wfGraph.getInputs();
        for (WorkflowGraph.WorkflowNode input : inputs) {
            graph.removeElementNodeFor(input);
        }
        Stack<CompositeWorkflowGraph.CompositeWorkflowControlNode> curParentControlNodes = new Stack<>();
        doPushInputToControlsUsingIt(wfGraph, graph, curParentControlNodes, result);
        return result;
    }

    private static void doPushInputToControlsUsingIt(WorkflowGraph wfGraph, CompositeWorkflowGraph graph,
            Stack<CompositeWorkflowGraph.CompositeWorkflowControlNode> curParentControlNodes,
            Map<NestedValue<WorkflowGraph.WorkflowNode>, CompositeWorkflowGraph.CompositeWorkflowElementNode> result) {
        Collection<WorkflowGraph.WorkflowNode> inputs = wfGraph.getInputs();
        for (WorkflowGraph.WorkflowNode input : inputs) {
            // Each level tests every input of the whole workflow, so an input used in several
            // bodies gets one element node per body.
            if (isReferringToOrdinaryElementOf(wfGraph, graph, input)) {
                CompositeWorkflowGraph.CompositeWorkflowElementNode newElementNode = new CompositeWorkflowGraph.CompositeWorkflowElementNode(
                        input);
                graph.addNode(newElementNode);
                // Keys compare by List.equals and List.hashCode, so the target's stored nesting
                // finds this copy in addConnectionFromInputToOrdinaryElement. At the top level,
                // this empty copy equals the Collections.emptyList used for nodes outside
                // controls.
                NestedValue<WorkflowGraph.WorkflowNode> key = new NestedValue<>(new ArrayList<>(curParentControlNodes), input);
                result.put(key, newElementNode);
            }
        }
        // Uses the same push and pop discipline as mapNodesInControls, so a body's key nesting
        // matches the nesting recorded for its elements.
        Collection<CompositeWorkflowGraph.CompositeWorkflowNode> nodes = graph.getNodes();
        for (CompositeWorkflowGraph.CompositeWorkflowNode node : nodes) {
            if (node instanceof CompositeWorkflowGraph.CompositeWorkflowControlNode) {
                CompositeWorkflowGraph.CompositeWorkflowControlNode cast = (CompositeWorkflowGraph.CompositeWorkflowControlNode) node;
                curParentControlNodes.push(cast);
                CompositeWorkflowGraph bodyGraph = cast.getBody();
                doPushInputToControlsUsingIt(wfGraph, bodyGraph, curParentControlNodes, result);
                curParentControlNodes.pop();
            }
        }

        // inputs connected directly to end controls are recorded on the endings of the control nodes
        handleInputDirectlyToEndControls(graph);
    }

    /**
     * For each control node at this level, attaches inputs wired directly to a non-preserved end
     * control to that ending's connections. An input element node already in the control's body is
     * reused. Otherwise one is created and cached in originalInputToNode, so several endings of
     * the same control share it. Preserved ends are skipped because addConnections handles their
     * input edges as edges to an element.
     */
    private static void handleInputDirectlyToEndControls(CompositeWorkflowGraph graph) {
        Collection<CompositeWorkflowGraph.CompositeWorkflowNode> nodes = graph.getNodes();
        for (CompositeWorkflowGraph.CompositeWorkflowNode node : nodes) {
            if (!(node instanceof CompositeWorkflowGraph.CompositeWorkflowControlNode)) {
                continue;
            }
            CompositeWorkflowGraph.CompositeWorkflowControlNode cast = (CompositeWorkflowGraph.CompositeWorkflowControlNode) node;
            CompositeWorkflowGraph body = cast.getBody();
            Collection<CompositeWorkflowGraph.CompositeWorkflowNode> bodyNodes = body.getNodes();
            Map<WorkflowGraph.WorkflowNode, CompositeWorkflowGraph.CompositeWorkflowElementNode> originalInputToNode = new HashMap<>();
            for (CompositeWorkflowGraph.CompositeWorkflowNode bodyNode : bodyNodes) {
                if (bodyNode instanceof CompositeWorkflowGraph.CompositeWorkflowElementNode) {
                    CompositeWorkflowGraph.CompositeWorkflowElementNode bodyElementNode = (CompositeWorkflowGraph.CompositeWorkflowElementNode) bodyNode;
                    if (!bodyElementNode.isInput()) {
                        continue;
                    }
                    // Input copies that pushInputToControlsUsingIt already placed in this body are
                    // picked up here for reuse below.
                    originalInputToNode.put(bodyElementNode.getOriginalNode(), bodyElementNode);
                }
            }
            Collection<CompositeWorkflowGraph.ControlNodeAndConnections> endings = cast.getEndings();
            for (CompositeWorkflowGraph.ControlNodeAndConnections ending : endings) {
                Collection<CompositeWorkflowGraph.ConnectedToNode> connectedToNodes = ending.getConnectedToNodes();
                for (CompositeWorkflowGraph.ConnectedToNode each : connectedToNodes) {
                    CompositeWorkflowGraph.CompositeWorkflowNode source = each.getNode();
                    if (source instanceof CompositeWorkflowGraph.CompositeWorkflowElementNode) {
                        // An ending that already lists an input element as a source stops the
                        // build instead of receiving a second attachment.
                        if (((CompositeWorkflowGraph.CompositeWorkflowElementNode) source).isInput()) {
                            String msg = "Already had recorded input-nodes connected to " + ending.getControlNodeName();
                            throw new CompositeWorkflowGraphException(msg);
                        }
                    }
                }
                WorkflowGraph.WorkflowNode endControlNode = ending.getWorkflowNode();
                if (endControlNode.isEndControlPreserve()) {
                    continue;
                }
                Collection<WorkflowGraph.WorkflowEdge> incomingEdges = endControlNode.getIncomingEdges();
                for (WorkflowGraph.WorkflowEdge incomingEdge : incomingEdges) {
                    WorkflowGraph.WorkflowNode from = incomingEdge.getFrom();
                    if (from.isInput()) {
                        CompositeWorkflowGraph.CompositeWorkflowElementNode elementNode = originalInputToNode.get(from);
                        if (elementNode == null) {
                            elementNode = new CompositeWorkflowGraph.CompositeWorkflowElementNode(from);
                            originalInputToNode.put(from, elementNode);
                        }
                        ending.addConnectedToNode(elementNode, incomingEdge);
                    }
                }
            }
        }
    }

    /**
     * Returns true when some original edge leaves this input and ends, by identity, at the
     * original node of an element node at this graph level; nested control nodes are not searched.
     * The cost grows with edges times nodes at the level.
     */
    private static boolean isReferringToOrdinaryElementOf(WorkflowGraph wfGraph, CompositeWorkflowGraph graph,
            WorkflowGraph.WorkflowNode input) {
        Collection<WorkflowGraph.WorkflowEdge> edges = wfGraph.getEdges();
        Collection<CompositeWorkflowGraph.CompositeWorkflowNode> nodes = graph.getNodes();
        for (WorkflowGraph.WorkflowEdge edge : edges) {
            if (input != edge.getFrom()) {
                continue;
            }
            for (CompositeWorkflowGraph.CompositeWorkflowNode node : nodes) {
                if (!(node instanceof CompositeWorkflowGraph.CompositeWorkflowElementNode)) {
                    continue;
                }
                WorkflowGraph.WorkflowNode thatNode = ((CompositeWorkflowGraph.CompositeWorkflowElementNode) node)
                        .getOriginalNode();
                if (thatNode == edge.getTo()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Walks every original edge once and adds composite edges for it. First it builds four
     * lookups: begin and end nodes to their control beginnings and endings (possibly several per
     * node), and original nodes to the backcheck nodes whose beginnings or endings name them.
     * Dispatch tries a backcheck edge first, then sorts by the kinds of the two ends. Combinations
     * with no branch, such as a non-preserved begin feeding an ordinary element, add nothing here
     * because createForControl already recorded them on the beginning or ending.
     */
    private void addConnections(WorkflowGraph wfGraph, CompositeWorkflowGraph result,
            Collection<CompositeWorkflowGraph.CompositeWorkflowControlNode> topLevelControlNodes,
            NodeMap<CompositeWorkflowGraph.CompositeWorkflowElementNode> originalNodeToElementNode,
            Map<NestedValue<WorkflowGraph.WorkflowNode>, CompositeWorkflowGraph.CompositeWorkflowElementNode> nestingAndInputToInputNode) {
        NodeMultiMap<CompositeWorkflowGraph.ControlNodeAndConnections> forBeginControlNodes = mapBeginControlNodes(
                topLevelControlNodes);
        NodeMultiMap<CompositeWorkflowGraph.ControlNodeAndConnections> forEndControlNodes = mapEndControlNodes(
                topLevelControlNodes);
        NodeMap<CompositeWorkflowGraph.BackcheckCompositeWorkflowControlNode> inBackcheckBeginnings = mapInBackcheckBeginnings(
                topLevelControlNodes);
        NodeMap<CompositeWorkflowGraph.BackcheckCompositeWorkflowControlNode> inBackcheckEndings = mapInBackcheckEndings(
                topLevelControlNodes);
        Collection<WorkflowGraph.WorkflowEdge> originalEdges = wfGraph.getEdges();
        for (WorkflowGraph.WorkflowEdge originalEdge : originalEdges) {
            WorkflowGraph.WorkflowNode from = originalEdge.getFrom();
            WorkflowGraph.WorkflowNode to = originalEdge.getTo();
            WorkflowConnection originalConnection = originalEdge.getConnection();

            // Any of these lookups may be null; only the backcheck pair has to be non-null for the
            // first test.
            NestedValue<CompositeWorkflowGraph.BackcheckCompositeWorkflowControlNode> fromBackcheck = inBackcheckEndings
                    .get(from);
            NestedValue<CompositeWorkflowGraph.BackcheckCompositeWorkflowControlNode> toBackcheck = inBackcheckBeginnings
                    .get(to);
            NestedValues<CompositeWorkflowGraph.ControlNodeAndConnections> fromEndControlNodes = forEndControlNodes
                    .get(from);
            NestedValues<CompositeWorkflowGraph.ControlNodeAndConnections> toBeginControlNodes = forBeginControlNodes
                    .get(to);
            // Only an edge crossing between two different backcheck nodes can become a backcheck
            // edge; when no matching endpoints exist, it falls through to the normal cases.
            if (fromBackcheck != null && toBackcheck != null && !fromBackcheck.equals(toBackcheck)) {
                boolean addedAsBackcheckConnection = tryAddBackcheckConnection(result, from, to, originalConnection,
                        fromBackcheck, toBackcheck, fromEndControlNodes, toBeginControlNodes);
                if (addedAsBackcheckConnection) {
                    continue;
                }
            }

            NestedValue<CompositeWorkflowGraph.CompositeWorkflowElementNode> pathToElementNodeForFrom = originalNodeToElementNode
                    .get(from);
            NestedValue<CompositeWorkflowGraph.CompositeWorkflowElementNode> pathToElementNodeForTo = originalNodeToElementNode
                    .get(to);
            // The order of branches matters. Edges from a begin control are settled before edges
            // into an end control. to.isBeginControl is tested before from.isEndControl, so an
            // end-to-begin edge reaches addConnectionToBeginControl.
            if (from.isBeginControl()) {
                if (to.isEndControl()) {
                    NestedValues<CompositeWorkflowGraph.ControlNodeAndConnections> fromBeginControlNodes = forBeginControlNodes
                            .get(from);
                    NestedValues<CompositeWorkflowGraph.ControlNodeAndConnections> toEndControlNodes = forEndControlNodes
                            .get(to);
                    addConnectionFromBeginOfControlToEndControl(result, from, to, originalConnection, fromBeginControlNodes,
                            toEndControlNodes);
                } else if (to.isBeginControl()) {
                    NestedValues<CompositeWorkflowGraph.ControlNodeAndConnections> fromBeginControlNodes = forBeginControlNodes
                            .get(from);
                    addConnectionFromBeginControlToBeginControl(result, from, to, originalConnection, fromBeginControlNodes,
                            toBeginControlNodes);
                } else if (from.isBeginControlPreserve()) {
                    addConnectionFromPreservedBeginControl(result, from, to, originalConnection, pathToElementNodeForFrom,
                            pathToElementNodeForTo);
                }
            } else if (to.isEndControl()) {
                if (from.isEndControl()) {
                    NestedValues<CompositeWorkflowGraph.ControlNodeAndConnections> toEndControlNodes = forEndControlNodes
                            .get(to);
                    addConnectionFromEndControlToEndControl(result, from, to, originalConnection, fromEndControlNodes,
                            toEndControlNodes);
                } else if (to.isEndControlPreserve()) {
                    addConnectionToPreservedEndControl(result, from, to, originalConnection, pathToElementNodeForFrom,
                            pathToElementNodeForTo, nestingAndInputToInputNode);
                }
            } else if (from.isInput()) {
                addConnectionFromInput(result, from, to, originalConnection, pathToElementNodeForTo, toBeginControlNodes,
                        nestingAndInputToInputNode);
            } else if (to.isBeginControl()) {
                addConnectionToBeginControl(result, from, to, originalConnection, pathToElementNodeForFrom, fromEndControlNodes,
                        toBeginControlNodes);
            } else if (from.isEndControl()) {
                addConnectionFromEndOfControl(result, from, to, originalConnection, pathToElementNodeForTo, fromEndControlNodes,
                        toBeginControlNodes);
            } else {
                addConnectionBetweenOrdinaryElements(result, from, to, originalConnection, pathToElementNodeForFrom,
                        pathToElementNodeForTo);
            }
        }
    }

    /**
     * Adds a backcheck edge when the source backcheck node has an ending for this connection and
     * the target node has a beginning for it; otherwise it returns false and normal dispatch takes
     * over. A side that is a control fans out over every control beginning or ending mapped for
     * its original node, and when both sides are controls the full cross product is added. All
     * these edges go into the top-level result graph.
     */
    private static boolean tryAddBackcheckConnection(CompositeWorkflowGraph result, WorkflowGraph.WorkflowNode from,
            WorkflowGraph.WorkflowNode to, WorkflowConnection originalConnection,
            NestedValue<CompositeWorkflowGraph.BackcheckCompositeWorkflowControlNode> fromBackcheck,
            NestedValue<CompositeWorkflowGraph.BackcheckCompositeWorkflowControlNode> toBackcheck,
            NestedValues<CompositeWorkflowGraph.ControlNodeAndConnections> fromEndControlNodes,
            NestedValues<CompositeWorkflowGraph.ControlNodeAndConnections> toBeginControlNodes) {
        CompositeWorkflowGraph.BackcheckCompositeWorkflowControlNode fromBcNode = fromBackcheck.getValue();
        CompositeWorkflowGraph.BackcheckEnding ending = fromBcNode.tryFindBackcheckEndingForSource(originalConnection);
        if (ending == null) {
            return false;
        }
        CompositeWorkflowGraph.BackcheckCompositeWorkflowControlNode toBcNode = toBackcheck.getValue();
        CompositeWorkflowGraph.BackcheckBeginning beginning = toBcNode.tryFindBackcheckBeginningForTarget(originalConnection);
        if (beginning == null) {
            return false;
        }
        boolean fromIsControl = ending.isUpstreamControl();
        boolean toIsControl = beginning.isDownstreamControl();
        if (fromIsControl && toIsControl) {
            for (NestedValue<CompositeWorkflowGraph.ControlNodeAndConnections> fromControl : fromEndControlNodes) {
                CompositeWorkflowGraph.ControlNodeAndConnections fromNodeAndConnections = fromControl.getValue();
                for (NestedValue<CompositeWorkflowGraph.ControlNodeAndConnections> toControl : toBeginControlNodes) {
                    CompositeWorkflowGraph.ControlNodeAndConnections toNodeAndConnections = toControl.getValue();
                    CompositeWorkflowGraph.CompositeWorkflowBackcheckFromControlToControlEdge edge = new CompositeWorkflowGraph.CompositeWorkflowBackcheckFromControlToControlEdge(
                            fromBcNode, toBcNode, ending, beginning, fromNodeAndConnections, toNodeAndConnections,
                            originalConnection);
                    result.addEdge(edge);
                }
            }
        } else if (fromIsControl) {
            for (NestedValue<CompositeWorkflowGraph.ControlNodeAndConnections> fromEndControlNode : fromEndControlNodes) {
                CompositeWorkflowGraph.ControlNodeAndConnections fromNodeAndConnections = fromEndControlNode.getValue();
                CompositeWorkflowGraph.CompositeWorkflowBackcheckFromControlToElementEdge edge = new CompositeWorkflowGraph.CompositeWorkflowBackcheckFromControlToElementEdge(
                        fromBcNode, toBcNode, ending, beginning, fromNodeAndConnections, originalConnection);
                result.addEdge(edge);
            }
        } else if (toIsControl) {
            for (NestedValue<CompositeWorkflowGraph.ControlNodeAndConnections> toBeginControlNode : toBeginControlNodes) {
                CompositeWorkflowGraph.ControlNodeAndConnections toNodeAndConnections = toBeginControlNode.getValue();
                CompositeWorkflowGraph.CompositeWorkflowBackcheckFromElementToControlEdge edge = new CompositeWorkflowGraph.CompositeWorkflowBackcheckFromElementToControlEdge(
                        fromBcNode, toBcNode, ending, beginning, toNodeAndConnections, originalConnection);
                result.addEdge(edge);
            }
        } else {
            CompositeWorkflowGraph.CompositeWorkflowBackcheckFromElementToElementEdge edge = new CompositeWorkflowGraph.CompositeWorkflowBackcheckFromElementToElementEdge(
                    fromBcNode, toBcNode, ending, beginning, originalConnection);
            result.addEdge(edge);
        }
        return true;
    }

    /**
     * An input feeding a begin control gets a top-level edge; any other target is wired from the
     * input copy placed at the target's level.
     */
    private static void addConnectionFromInput(CompositeWorkflowGraph result, WorkflowGraph.WorkflowNode from,
            WorkflowGraph.WorkflowNode to, WorkflowConnection originalConnection,
            NestedValue<CompositeWorkflowGraph.CompositeWorkflowElementNode> pathToElementNodeForTo,
            NestedValues<CompositeWorkflowGraph.ControlNodeAndConnections> toBeginControlNodes,
            Map<NestedValue<WorkflowGraph.WorkflowNode>, CompositeWorkflowGraph.CompositeWorkflowElementNode> nestingAndInputToInputNode) {
        if (to.isBeginControl()) {
            addConnectionFromInputToBeginControl(result, from, to, originalConnection, toBeginControlNodes);
        } else {
            addConnectionFromInputToOrdinaryElement(result, from, to, originalConnection, pathToElementNodeForTo,
                    nestingAndInputToInputNode);
        }
    }

    /**
     * Creates one element node for this edge's input, and one edge for each control beginning
     * mapped for the target begin node.
     */
    private static void addConnectionFromInputToBeginControl(CompositeWorkflowGraph result, WorkflowGraph.WorkflowNode from,
            WorkflowGraph.WorkflowNode to, WorkflowConnection originalConnection,
            NestedValues<CompositeWorkflowGraph.ControlNodeAndConnections> toBeginControlNodes) {
        // the input is modelled as an element node, with edges to the begin controls added on the top level
        CompositeWorkflowGraph.CompositeWorkflowElementNode fromNode = new CompositeWorkflowGraph.CompositeWorkflowElementNode(
                from);
        CompositeWorkflowGraph graphForFrom = result;
        for (NestedValue<CompositeWorkflowGraph.ControlNodeAndConnections> toBeginControlNode : toBeginControlNodes) {
            CompositeWorkflowGraph.ControlNodeAndConnections toNodeAndConnections = toBeginControlNode.getValue();
            // The nesting ends with the owning control, because the map traversal pushes a control
            // before recording its beginnings.
            List<CompositeWorkflowGraph.CompositeWorkflowControlNode> nestingForToPlusSelf = toBeginControlNode.getNesting();
            CompositeWorkflowGraph.CompositeWorkflowControlNode toControlNode = nestingForToPlusSelf
                    .get(nestingForToPlusSelf.size() - 1);
            CompositeWorkflowGraph.CompositeWorkflowInputToStartOfControlEdge edge = new CompositeWorkflowGraph.CompositeWorkflowInputToStartOfControlEdge(
                    fromNode, toControlNode, toNodeAndConnections, originalConnection);
            graphForFrom.addEdge(edge);
        }
    }

    /**
     * Looks up the input copy that pushInputToControlsUsingIt placed at the target's level, using
     * the target's nesting as the key, and adds the edge to that level's graph. Example: a target
     * at [A, B] is fed from the input copy in B's body.
     */
    private static void addConnectionFromInputToOrdinaryElement(CompositeWorkflowGraph result, WorkflowGraph.WorkflowNode from,
            WorkflowGraph.WorkflowNode to, WorkflowConnection originalConnection,
            NestedValue<CompositeWorkflowGraph.CompositeWorkflowElementNode> pathToElementNodeForTo,
            Map<NestedValue<WorkflowGraph.WorkflowNode>, CompositeWorkflowGraph.CompositeWorkflowElementNode> nestingAndInputToInputNode) {
        List<CompositeWorkflowGraph.CompositeWorkflowControlNode> nesting = pathToElementNodeForTo.getNesting();
        NestedValue<WorkflowGraph.WorkflowNode> key = new NestedValue<>(nesting, from);
        CompositeWorkflowGraph.CompositeWorkflowElementNode fromNode = nestingAndInputToInputNode.get(key);
        CompositeWorkflowGraph graphForFromAndTo = getGraphFor(result, nesting);
        CompositeWorkflowGraph.CompositeWorkflowElementNode toNode = pathToElementNodeForTo.getValue();
        graphForFromAndTo.addEdge(
                new CompositeWorkflowGraph.CompositeWorkflowInputConnectionEdge(fromNode, toNode, originalConnection));
    }

    /**
     * Classifies the source of an edge into a begin control. A source with both an element node
     * and end-control entries, as a preserved end has, is treated as an end of control; a source
     * with neither is an error.
     */
    private void addConnectionToBeginControl(CompositeWorkflowGraph result, WorkflowGraph.WorkflowNode from,
            WorkflowGraph.WorkflowNode to, WorkflowConnection originalConnection,
            NestedValue<CompositeWorkflowGraph.CompositeWorkflowElementNode> pathToElementNodeForFrom,
            NestedValues<CompositeWorkflowGraph.ControlNodeAndConnections> fromEndControlNodes,
            NestedValues<CompositeWorkflowGraph.ControlNodeAndConnections> toBeginControlNodes) {
        if (pathToElementNodeForFrom != null && fromEndControlNodes != null) {
            addConnectionFromEndOfControlToBeginControl(result, from, to, originalConnection, fromEndControlNodes,
                    toBeginControlNodes);
        } else if (pathToElementNodeForFrom != null) {
            addConnectionFromOrdinaryElementToBeginControl(result, from, to, originalConnection, pathToElementNodeForFrom,
                    toBeginControlNodes);
        } else if (fromEndControlNodes != null) {
            addConnectionFromEndOfControlToBeginControl(result, from, to, originalConnection, fromEndControlNodes,
                    toBeginControlNodes);
        } else {
            String msg = "Could not identify " + from + " as neither ordinary nor end-of-control";
            throw new CompositeWorkflowGraphException(msg);
        }
    }

    /**
     * Adds the edge in the source's graph. The target's nesting minus the source's nesting ends
     * with the target control, and any controls before it must be crossed. Example: source at [A],
     * target begin of C at [A, B, C]: the remainder is [B, C], so a nested edge through [B] goes
     * into A's body; for C at [A, C] the remainder is [C] and a plain edge is used.
     */
    private void addConnectionFromOrdinaryElementToBeginControl(CompositeWorkflowGraph result, WorkflowGraph.WorkflowNode from,
            WorkflowGraph.WorkflowNode to, WorkflowConnection originalConnection,
            NestedValue<CompositeWorkflowGraph.CompositeWorkflowElementNode> pathToElementNodeForFrom,
            NestedValues<CompositeWorkflowGraph.ControlNodeAndConnections> toBeginControlNodes) {
        List<CompositeWorkflowGraph.CompositeWorkflowControlNode> nestingForFrom = pathToElementNodeForFrom.getNesting();
        CompositeWorkflowGraph graphForFrom = getGraphFor(result, nestingForFrom);
        for (NestedValue<CompositeWorkflowGraph.ControlNodeAndConnections> toBeginControlNode : toBeginControlNodes) {
            List<CompositeWorkflowGraph.CompositeWorkflowControlNode> nestingForToPlusSelf = toBeginControlNode.getNesting();
            List<CompositeWorkflowGraph.CompositeWorkflowControlNode> remainingNestingForToPlusSelf = getRemainingNestingForTo(
                    from, nestingForFrom, to, nestingForToPlusSelf);
            CompositeWorkflowGraph.CompositeWorkflowControlNode toControlNode = remainingNestingForToPlusSelf
                    .get(remainingNestingForToPlusSelf.size() - 1);
            List<CompositeWorkflowGraph.CompositeWorkflowControlNode> remainingNestingForTo = remainingNestingForToPlusSelf
                    .subList(0, remainingNestingForToPlusSelf.size() - 1);
            CompositeWorkflowGraph.CompositeWorkflowElementNode fromNode = pathToElementNodeForFrom.getValue();
            CompositeWorkflowGraph.ControlNodeAndConnections toNodeAndConnections = toBeginControlNode.getValue();
            if (remainingNestingForTo.isEmpty()) {
                CompositeWorkflowGraph.CompositeWorkflowToStartOfControlEdge edge = new CompositeWorkflowGraph.CompositeWorkflowToStartOfControlEdge(
                        fromNode, toControlNode, toNodeAndConnections, originalConnection);
                graphForFrom.addEdge(edge);
            } else {
                CompositeWorkflowGraph.CompositeWorkflowToStartOfControlNestedEdge edge = new CompositeWorkflowGraph.CompositeWorkflowToStartOfControlNestedEdge(
                        fromNode, toControlNode, toNodeAndConnections, originalConnection, remainingNestingForTo);
                graphForFrom.addEdge(edge);
            }
        }
    }

    /**
     * Handles a begin wired directly to an end; the edge goes into the control's own body, and the
     * target's remaining nesting must be exactly that control. Example: begin and end of C at [A,
     * C] give the remainder [C]; an end owned by D at [A, C, D] gives [C, D], and the build fails.
     */
    private void addConnectionFromBeginOfControlToEndControl(CompositeWorkflowGraph result, WorkflowGraph.WorkflowNode from,
            WorkflowGraph.WorkflowNode to, WorkflowConnection originalConnection,
            NestedValues<CompositeWorkflowGraph.ControlNodeAndConnections> fromBeginControlNodes,
            NestedValues<CompositeWorkflowGraph.ControlNodeAndConnections> toEndControlNodes) {
        doAddConnectionFromControlToControlOnLevelOfFrom(result, from, to, originalConnection, fromBeginControlNodes,
                toEndControlNodes, new ControlToControlEdgeCreator() {
                    @Override
                    public CompositeWorkflowGraph.CompositeWorkflowFromStartOfControlToEndOfControlEdge createEdge(
                            CompositeWorkflowGraph.CompositeWorkflowControlNode fromControlNode,
                            CompositeWorkflowGraph.CompositeWorkflowControlNode toControlNode,
                            CompositeWorkflowGraph.ControlNodeAndConnections fromNodeAndConnections,
                            CompositeWorkflowGraph.ControlNodeAndConnections toNodeAndConnections,
                            WorkflowConnection originalConnection,
                            List<CompositeWorkflowGraph.CompositeWorkflowControlNode> remainingNestingForToPlusSelf)
                            throws CompositeWorkflowGraphException {
                        // A remainder of size one means the begin and end belong to the same
                        // control at the same level.
                        if (remainingNestingForToPlusSelf.size() != 1) {
                            String msg = "Mismatch detected in the nesting levels for control flow elements: "
                                    + fromNodeAndConnections.getControlNodeName() + " and "
                                    + toNodeAndConnections.getControlNodeName();
                            throw new CompositeWorkflowGraphException(msg);
                        }
                        CompositeWorkflowGraph.CompositeWorkflowControlNode fromAndToControlNode = fromControlNode;
                        return new CompositeWorkflowGraph.CompositeWorkflowFromStartOfControlToEndOfControlEdge(
                                fromAndToControlNode, fromNodeAndConnections, toNodeAndConnections, originalConnection);
                    }
                });
    }

    /**
     * Adds a begin-to-begin edge in the source control's body. Example: from C at [A, C] to D at
     * [A, C, E, D] gives the remainder [C, E, D]; dropping the leading C leaves [E, D], so a
     * nested edge through [E] is used. A target D at [A, C, D] leaves [D], and a plain edge is
     * used.
     */
    private void addConnectionFromBeginControlToBeginControl(CompositeWorkflowGraph result, WorkflowGraph.WorkflowNode from,
            WorkflowGraph.WorkflowNode to, WorkflowConnection originalConnection,
            NestedValues<CompositeWorkflowGraph.ControlNodeAndConnections> fromBeginControlNodes,
            NestedValues<CompositeWorkflowGraph.ControlNodeAndConnections> toBeginControlNodes) {
        doAddConnectionFromControlToControlOnLevelOfFrom(result, from, to, originalConnection, fromBeginControlNodes,
                toBeginControlNodes, new ControlToControlEdgeCreator() {
                    @Override
                    public CompositeWorkflowGraph.CompositeWorkflowFromStartOfControlToStartOfControlEdge createEdge(
                            CompositeWorkflowGraph.CompositeWorkflowControlNode fromControlNode,
                            CompositeWorkflowGraph.CompositeWorkflowControlNode toControlNode,
                            CompositeWorkflowGraph.ControlNodeAndConnections fromNodeAndConnections,
                            CompositeWorkflowGraph.ControlNodeAndConnections toNodeAndConnections,
                            WorkflowConnection originalConnection,
                            List<CompositeWorkflowGraph.CompositeWorkflowControlNode> remainingNestingForToPlusSelf)
                            throws CompositeWorkflowGraphException {
                        // drop fromControlNode when it leads the remaining nesting
                        List<CompositeWorkflowGraph.CompositeWorkflowControlNode> remainingNestingForToPlusSelfMinusFrom;
                        if (remainingNestingForToPlusSelf.size() > 0
                                && fromControlNode == remainingNestingForToPlusSelf.get(0)) {
                            remainingNestingForToPlusSelfMinusFrom = remainingNestingForToPlusSelf.subList(1,
                                    remainingNestingForToPlusSelf.size());
                        } else {
                            remainingNestingForToPlusSelfMinusFrom = remainingNestingForToPlusSelf;
                        }
                        List<CompositeWorkflowGraph.CompositeWorkflowControlNode> nesting;
                        if (remainingNestingForToPlusSelfMinusFrom.size() > 0) {
                            nesting = remainingNestingForToPlusSelfMinusFrom.subList(0,
                                    remainingNestingForToPlusSelfMinusFrom.size() - 1);
                        } else {
                            nesting = Collections.emptyList();
                        }
                        if (nesting.size() > 0) {
                            return new CompositeWorkflowGraph.CompositeWorkflowFromStartOfControlToStartOfControlNestedEdge(
                                    fromControlNode, toControlNode, fromNodeAndConnections, toNodeAndConnections,
                                    originalConnection, nesting);
                        }
                        return new CompositeWorkflowGraph.CompositeWorkflowFromStartOfControlToStartOfControlEdge(
                                fromControlNode, toControlNode, fromNodeAndConnections, toNodeAndConnections, originalConnection);
                    }
                });
    }

    /**
     * Adds an end-to-begin edge in the graph that contains the source control. Example: from C at
     * [A, C] to D at [A, D] gives the remainder [D] and a plain edge in A's body; D at [A, B, D]
     * gives [B, D] and a nested edge through [B].
     */
    private void addConnectionFromEndOfControlToBeginControl(CompositeWorkflowGraph result, WorkflowGraph.WorkflowNode from,
            WorkflowGraph.WorkflowNode to, WorkflowConnection originalConnection,
            NestedValues<CompositeWorkflowGraph.ControlNodeAndConnections> fromEndControlNodes,
            NestedValues<CompositeWorkflowGraph.ControlNodeAndConnections> toBeginControlNodes) {
        doAddConnectionFromControlToControlOnParentOfFrom(result, from, to, originalConnection, fromEndControlNodes,
                toBeginControlNodes, new ControlToControlEdgeCreator() {
                    @Override
                    public CompositeWorkflowGraph.CompositeWorkflowFromEndOfControlToStartOfControlEdge createEdge(
                            CompositeWorkflowGraph.CompositeWorkflowControlNode fromControlNode,
                            CompositeWorkflowGraph.CompositeWorkflowControlNode toControlNode,
                            CompositeWorkflowGraph.ControlNodeAndConnections fromNodeAndConnections,
                            CompositeWorkflowGraph.ControlNodeAndConnections toNodeAndConnections,
                            WorkflowConnection originalConnection,
                            List<CompositeWorkflowGraph.CompositeWorkflowControlNode> remainingNestingForToPlusSelf)
                            throws CompositeWorkflowGraphException {
                        List<CompositeWorkflowGraph.CompositeWorkflowControlNode> remainingNestingForTo = remainingNestingForToPlusSelf
                                .subList(0, remainingNestingForToPlusSelf.size() - 1);
                        // An empty list means the target control sits directly in the graph that
                        // holds the source control.
                        if (remainingNestingForTo.isEmpty()) {
                            return new CompositeWorkflowGraph.CompositeWorkflowFromEndOfControlToStartOfControlEdge(
                                    fromControlNode, toControlNode, fromNodeAndConnections, toNodeAndConnections,
                                    originalConnection);
                        }
                        return new CompositeWorkflowGraph.CompositeWorkflowFromEndOfControlToStartOfControlNestedEdge(
                                fromControlNode, toControlNode, fromNodeAndConnections, toNodeAndConnections, originalConnection,
                                remainingNestingForTo);
                    }
                });
    }

    /**
     * Adds an end-to-end edge, such as an inner collect feeding an outer one. Example: from the
     * end of C at [A, C] to the end of A at [A]: the source's parents are [A], the remainder is
     * empty, and a plain edge goes into A's body.
     */
    private void addConnectionFromEndControlToEndControl(CompositeWorkflowGraph result, WorkflowGraph.WorkflowNode from,
            WorkflowGraph.WorkflowNode to, WorkflowConnection originalConnection,
            NestedValues<CompositeWorkflowGraph.ControlNodeAndConnections> fromControls,
            NestedValues<CompositeWorkflowGraph.ControlNodeAndConnections> toControls) {
        // Null means no control node has this end control as an ending.
        if (toControls == null) {
            throw CompositeWorkflowGraphElementRelatedException.byWorkflowNodes(
                    "Collect and Distribute must be preceded by an upstream Iterate", to);
        }
        doAddConnectionFromControlToControlOnParentOfFrom(result, from, to, originalConnection, fromControls, toControls,
                new ControlToControlEdgeCreator() {
                    @Override
                    public CompositeWorkflowGraph.CompositeWorkflowFromEndOfControlToEndOfControlEdge createEdge(
                            CompositeWorkflowGraph.CompositeWorkflowControlNode fromControlNode,
                            CompositeWorkflowGraph.CompositeWorkflowControlNode toControlNode,
                            CompositeWorkflowGraph.ControlNodeAndConnections fromNodeAndConnections,
                            CompositeWorkflowGraph.ControlNodeAndConnections toNodeAndConnections,
                            WorkflowConnection originalConnection,
                            List<CompositeWorkflowGraph.CompositeWorkflowControlNode> remainingNestingForToPlusSelf)
                            throws CompositeWorkflowGraphException {
                        List<CompositeWorkflowGraph.CompositeWorkflowControlNode> nesting;
                        // An empty remainder means the target end's nesting equals the source's
                        // parents, as with the end of the enclosing control.
                        if (remainingNestingForToPlusSelf.isEmpty()) {
                            nesting = Collections.emptyList();
                        } else {
                            nesting = remainingNestingForToPlusSelf.subList(0, remainingNestingForToPlusSelf.size() - 1);
                        }
                        if (nesting.size() > 0) {
                            return new CompositeWorkflowGraph.CompositeWorkflowFromEndOfControlToEndOfControlNestedEdge(
                                    fromControlNode, toControlNode, fromNodeAndConnections, toNodeAndConnections,
                                    originalConnection, nesting);
                        }
                        return new CompositeWorkflowGraph.CompositeWorkflowFromEndOfControlToEndOfControlEdge(fromControlNode,
                                toControlNode, fromNodeAndConnections, toNodeAndConnections, originalConnection);
                    }
                });
    }

    /**
     * Takes the cross product of source and target control entries and adds each edge to the body
     * of the source control.
     */
    private void doAddConnectionFromControlToControlOnLevelOfFrom(CompositeWorkflowGraph result, WorkflowGraph.WorkflowNode from,
            WorkflowGraph.WorkflowNode to, WorkflowConnection originalConnection,
            NestedValues<CompositeWorkflowGraph.ControlNodeAndConnections> fromControls,
            NestedValues<CompositeWorkflowGraph.ControlNodeAndConnections> toControls, ControlToControlEdgeCreator edgeCreator) {
        for (NestedValue<CompositeWorkflowGraph.ControlNodeAndConnections> fromControl : fromControls) {
            for (NestedValue<CompositeWorkflowGraph.ControlNodeAndConnections> toControl : toControls) {
                List<CompositeWorkflowGraph.CompositeWorkflowControlNode> nestingForFromPlusSelf = fromControl.getNesting();
                CompositeWorkflowGraph.CompositeWorkflowControlNode fromControlNode = nestingForFromPlusSelf
                        .get(nestingForFromPlusSelf.size() - 1);
                CompositeWorkflowGraph.ControlNodeAndConnections fromNodeAndConnections = fromControl.getValue();
                List<CompositeWorkflowGraph.CompositeWorkflowControlNode> nestingForToPlusSelf = toControl.getNesting();
                CompositeWorkflowGraph.CompositeWorkflowControlNode toControlNode = nestingForToPlusSelf
                        .get(nestingForToPlusSelf.size() - 1);
                CompositeWorkflowGraph.ControlNodeAndConnections toNodeAndConnections = toControl.getValue();
                List<CompositeWorkflowGraph.CompositeWorkflowControlNode> nestingForFromMinusSelf = nestingForFromPlusSelf
                        .subList(0, nestingForFromPlusSelf.size() - 1);
                List<CompositeWorkflowGraph.CompositeWorkflowControlNode> remainingNestingForToPlusSelf = getRemainingNestingForTo(
                        from, nestingForFromMinusSelf, to, nestingForToPlusSelf);
                CompositeWorkflowGraph graphForFrom = getGraphFor(result, nestingForFromPlusSelf);
                CompositeWorkflowGraph.CompositeWorkflowFromControlToControlEdge edge = edgeCreator.createEdge(fromControlNode,
                        toControlNode, fromNodeAndConnections, toNodeAndConnections, originalConnection,
                        remainingNestingForToPlusSelf);
                graphForFrom.addEdge(edge);
            }
        }
    }

    /**
     * Takes the cross product of entries and adds each edge to the graph that holds the source
     * control, one level above its body. The target's remaining nesting is taken relative to that
     * parent level.
     */
    private void doAddConnectionFromControlToControlOnParentOfFrom(CompositeWorkflowGraph result, WorkflowGraph.WorkflowNode from,
            WorkflowGraph.WorkflowNode to, WorkflowConnection originalConnection,
            NestedValues<CompositeWorkflowGraph.ControlNodeAndConnections> fromControls,
            NestedValues<CompositeWorkflowGraph.ControlNodeAndConnections> toControls, ControlToControlEdgeCreator edgeCreator) {
        for (NestedValue<CompositeWorkflowGraph.ControlNodeAndConnections> fromControl : fromControls) {
            for (NestedValue<CompositeWorkflowGraph.ControlNodeAndConnections> toControl : toControls) {
                List<CompositeWorkflowGraph.CompositeWorkflowControlNode> nestingForFromPlusSelf = fromControl.getNesting();
                CompositeWorkflowGraph.CompositeWorkflowControlNode fromControlNode = nestingForFromPlusSelf
                        .get(nestingForFromPlusSelf.size() - 1);
                CompositeWorkflowGraph.ControlNodeAndConnections fromNodeAndConnections = fromControl.getValue();
                List<CompositeWorkflowGraph.CompositeWorkflowControlNode> nestingForFromMinusSelf = nestingForFromPlusSelf
                        .subList(0, nestingForFromPlusSelf.size() - 1);
                CompositeWorkflowGraph graphForParentOfFrom = getGraphFor(result, nestingForFromMinusSelf);
                List<CompositeWorkflowGraph.CompositeWorkflowControlNode> nestingForToPlusSelf = toControl.getNesting();
                CompositeWorkflowGraph.CompositeWorkflowControlNode toControlNode = nestingForToPlusSelf
                        .get(nestingForToPlusSelf.size() - 1);
                CompositeWorkflowGraph.ControlNodeAndConnections toNodeAndConnections = toControl.getValue();
                List<CompositeWorkflowGraph.CompositeWorkflowControlNode> remainingNestingForToPlusSelf = getRemainingNestingForTo(
                        from, nestingForFromMinusSelf, to, nestingForToPlusSelf);
                CompositeWorkflowGraph.CompositeWorkflowFromControlToControlEdge edge = edgeCreator.createEdge(fromControlNode,
                        toControlNode, fromNodeAndConnections, toNodeAndConnections, originalConnection,
                        remainingNestingForToPlusSelf);
                graphForParentOfFrom.addEdge(edge);
            }
        }
    }

    /**
     * Handles an edge from an end control into an ordinary element. The target must sit outside
     * the source control's body. The edge goes into the source control's parent graph: plain if
     * the target is at that level, nested otherwise. Example: C at [A, C] feeding E at [A] gives a
     * plain edge in A's body, while E at [A, C] lies in C's body and fails.
     */
    private void addConnectionFromEndOfControl(CompositeWorkflowGraph result, WorkflowGraph.WorkflowNode from,
            WorkflowGraph.WorkflowNode to, WorkflowConnection originalConnection,
            NestedValue<CompositeWorkflowGraph.CompositeWorkflowElementNode> pathToElementNodeForTo,
            NestedValues<CompositeWorkflowGraph.ControlNodeAndConnections> fromEndControlNodes,
            NestedValues<CompositeWorkflowGraph.ControlNodeAndConnections> toBeginControlNodes) {
        if (pathToElementNodeForTo != null) {
            // An end control with no owning control cannot feed an element.
            if (fromEndControlNodes == null) {
                throw CompositeWorkflowGraphElementRelatedException.byWorkflowNodes(
                        "Collect and Distribute must be preceded by an upstream Iterate", from);
            }
            for (NestedValue<CompositeWorkflowGraph.ControlNodeAndConnections> fromEndControlNode : fromEndControlNodes) {
                List<CompositeWorkflowGraph.CompositeWorkflowControlNode> nestingForFromPlusSelf = fromEndControlNode
                        .getNesting();
                List<CompositeWorkflowGraph.CompositeWorkflowControlNode> nestingForToPlusSelf = pathToElementNodeForTo
                        .getNesting();
                CompositeWorkflowGraph graphContainingFrom = getGraphFor(result, nestingForFromPlusSelf);
                CompositeWorkflowGraph graphContainingTo = getGraphFor(result, nestingForToPlusSelf);
                // The same graph means the target is inside the control it would follow, which the
                // build rejects.
                if (graphContainingFrom == graphContainingTo) {
                    String msg = "Element is connected to both from within and after end-of-control: " + to.getName();
                    throw CompositeWorkflowGraphElementRelatedException.byWorkflowNodes(msg, to);
                }
                CompositeWorkflowGraph.CompositeWorkflowControlNode fromControlNode = nestingForFromPlusSelf
                        .get(nestingForFromPlusSelf.size() - 1);
                List<CompositeWorkflowGraph.CompositeWorkflowControlNode> nestingForFromMinusSelf = nestingForFromPlusSelf
                        .subList(0, nestingForFromPlusSelf.size() - 1);
                CompositeWorkflowGraph.ControlNodeAndConnections fromNodeAndConnections = fromEndControlNode.getValue();
                List<CompositeWorkflowGraph.CompositeWorkflowControlNode> remainingNestingForTo = getRemainingNestingForTo(
                        from, nestingForFromMinusSelf, to, nestingForToPlusSelf);
                CompositeWorkflowGraph.CompositeWorkflowElementNode toNode = pathToElementNodeForTo.getValue();
                // The edge lives one level above the source control.
                CompositeWorkflowGraph graphForEdge = getGraphFor(result, nestingForFromMinusSelf);
                if (remainingNestingForTo.isEmpty()) {
                    CompositeWorkflowGraph.CompositeWorkflowFromEndOfControlEdge edge = new CompositeWorkflowGraph.CompositeWorkflowFromEndOfControlEdge(
                            fromControlNode, toNode, fromNodeAndConnections, originalConnection);
                    graphForEdge.addEdge(edge);
                } else {
                    CompositeWorkflowGraph.CompositeWorkflowFromEndOfControlNestedEdge edge = new CompositeWorkflowGraph.CompositeWorkflowFromEndOfControlNestedEdge(
                            fromControlNode, toNode, fromNodeAndConnections, originalConnection, remainingNestingForTo);

                    graphForEdge.addEdge(edge);
                }
            }
        } else if (toBeginControlNodes == null) {
            String msg = "Could not identify " + to + " as neither ordinary nor start-of-control";
            throw new CompositeWorkflowGraphException(msg);
        }
    }

    /**
     * Delegates because a preserved begin lives in its body as an element node and is mapped like
     * one.
     */
    private void addConnectionFromPreservedBeginControl(CompositeWorkflowGraph result, WorkflowGraph.WorkflowNode from,
            WorkflowGraph.WorkflowNode to, WorkflowConnection originalConnection,
            NestedValue<CompositeWorkflowGraph.CompositeWorkflowElementNode> pathToElementNodeForFrom,
            NestedValue<CompositeWorkflowGraph.CompositeWorkflowElementNode> pathToElementNodeForTo) {
        addConnectionBetweenOrdinaryElements(result, from, to, originalConnection, pathToElementNodeForFrom, pathToElementNodeForTo);
    }

    /**
     * The target is a preserved end control, which lives in a body as an element node. Without
     * that node it was never reached inside a control, and the build fails with the message that
     * it must follow an Iterate. An input source uses its per-level copy; any other source gives
     * an element-to-element edge.
     */
    private void addConnectionToPreservedEndControl(CompositeWorkflowGraph result, WorkflowGraph.WorkflowNode from,
            WorkflowGraph.WorkflowNode to, WorkflowConnection originalConnection,
            NestedValue<CompositeWorkflowGraph.CompositeWorkflowElementNode> pathToElementNodeForFrom,
            NestedValue<CompositeWorkflowGraph.CompositeWorkflowElementNode> pathToElementNodeForTo,
            Map<NestedValue<WorkflowGraph.WorkflowNode>, CompositeWorkflowGraph.CompositeWorkflowElementNode> nestingAndInputToInputNode) {
        if (pathToElementNodeForTo == null) {
            throw CompositeWorkflowGraphElementRelatedException.byWorkflowNodes(
                    "Collect and Distribute must be preceded by an upstream Iterate", to);
        }
        if (from.isInput()) {
            addConnectionFromInputToOrdinaryElement(result, from, to, originalConnection, pathToElementNodeForTo,
                    nestingAndInputToInputNode);
        } else {
            addConnectionBetweenOrdinaryElements(result, from, to, originalConnection, pathToElementNodeForFrom,
                    pathToElementNodeForTo);
        }
    }

    /**
     * Adds an edge between two element nodes in the source's graph. A target at the same level
     * gets a plain connection edge; a deeper target gets an into-node edge carrying the controls
     * to cross. Example: source at [A], target at [A, B] gives the remainder [B], and the edge
     * goes into A's body.
     */
    private void addConnectionBetweenOrdinaryElements(CompositeWorkflowGraph result, WorkflowGraph.WorkflowNode from,
            WorkflowGraph.WorkflowNode to, WorkflowConnection originalConnection,
            NestedValue<CompositeWorkflowGraph.CompositeWorkflowElementNode> pathToElementNodeForFrom,
            NestedValue<CompositeWorkflowGraph.CompositeWorkflowElementNode> pathToElementNodeForTo) {
        List<CompositeWorkflowGraph.CompositeWorkflowControlNode> nestingForFrom = pathToElementNodeForFrom.getNesting();
        CompositeWorkflowGraph graphForFrom = getGraphFor(result, nestingForFrom);
        List<CompositeWorkflowGraph.CompositeWorkflowControlNode> nestingForTo = pathToElementNodeForTo.getNesting();
        List<CompositeWorkflowGraph.CompositeWorkflowControlNode> remainingNestingForTo = getRemainingNestingForTo(from,
                nestingForFrom, to, nestingForTo);
        CompositeWorkflowGraph.CompositeWorkflowElementNode fromNode = pathToElementNodeForFrom.getValue();
        CompositeWorkflowGraph.CompositeWorkflowElementNode toNode = pathToElementNodeForTo.getValue();
        // if empty, from and to are on the same level and a normal connection is used
        if (remainingNestingForTo.isEmpty()) {
            CompositeWorkflowGraph graphForTo = getGraphFor(result, nestingForTo);
            // Guards that equal nestings resolved to the same body object.
            if (graphForFrom != graphForTo) {
                throw new CompositeWorkflowGraphException(
                        "Got different graphs for " + from + " and " + to + ": " + graphForFrom + " respectively " + graphForTo);
            }
            graphForFrom
                    .addEdge(new CompositeWorkflowGraph.CompositeWorkflowConnectionEdge(fromNode, toNode, originalConnection));
        } else {
            graphForFrom.addEdge(new CompositeWorkflowGraph.CompositeWorkflowIntoNodeInControlEdge(fromNode, toNode,
                    originalConnection, remainingNestingForTo));
        }
    }

    /**
     * Returns the part of the target's nesting below the source's. The target must be at least as
     * deep and must share the source's nesting as a prefix. Examples: [A] and [A, B, C] give [B,
     * C]; equal lists give an empty list; [A, X] against [A, B] fails at index 1. The result is a
     * subList view of nestingForTo.
     */
    private List<CompositeWorkflowGraph.CompositeWorkflowControlNode> getRemainingNestingForTo(WorkflowGraph.WorkflowNode from,
            List<CompositeWorkflowGraph.CompositeWorkflowControlNode> nestingForFrom, WorkflowGraph.WorkflowNode to,
            List<CompositeWorkflowGraph.CompositeWorkflowControlNode> nestingForTo) throws SubWorkflowSplitterException {
        if (nestingForTo.size() < nestingForFrom.size()) {
            throw new CompositeWorkflowGraphException("From is nested futher in than to");
        }
        // Each level the two share must hold the same control node.
        for (int i = 0; i < nestingForFrom.size(); i++) {
            CompositeWorkflowGraph.CompositeWorkflowControlNode curForFrom = nestingForFrom.get(i);
            CompositeWorkflowGraph.CompositeWorkflowControlNode curForTo = nestingForTo.get(i);
            if (!curForFrom.equals(curForTo)) {
                throw CompositeWorkflowGraphElementRelatedException.byWorkflowNodes("Different nestings at " + i, from, to);
            }
        }
        List<CompositeWorkflowGraph.CompositeWorkflowControlNode> remainingNesting;
        if (nestingForTo.size() > nestingForFrom.size()) {
            remainingNesting = nestingForTo.subList(nestingForFrom.size(), nestingForTo.size());
        } else {
            remainingNesting = Collections.emptyList();
        }
        return remainingNesting;
    }

    /**
     * Maps each begin workflow node to every control beginning that names it, with a nesting
     * ending in the owning control. It is a multimap because one node may appear in the beginnings
     * of several control nodes; callers create one edge per entry.
     */
    private NodeMultiMap<CompositeWorkflowGraph.ControlNodeAndConnections> mapBeginControlNodes(
            Collection<CompositeWorkflowGraph.CompositeWorkflowControlNode> topLevelControlNodes) {
        NodeMultiMap<CompositeWorkflowGraph.ControlNodeAndConnections> map = buildNodeMultiMapByTraversingControls(
                topLevelControlNodes, new BuildControlNodeMapVisitor<CompositeWorkflowGraph.ControlNodeAndConnections>() {
                    @Override
                    public void process(CompositeWorkflowGraph.CompositeWorkflowControlNode controlNode,
                            BuildControlTraverseResult<CompositeWorkflowGraph.ControlNodeAndConnections> result) {
                        Collection<CompositeWorkflowGraph.ControlNodeAndConnections> beginnings = controlNode.getBeginnings();
                        for (CompositeWorkflowGraph.ControlNodeAndConnections beginning : beginnings) {
                            WorkflowGraph.WorkflowNode workflowNode = beginning.getWorkflowNode();
                            result.put(workflowNode, beginning);
                        }
                    }
                });
        return map;
    }

    /**
     * Same as mapBeginControlNodes, but for endings; each nesting ends with the control that owns
     * the ending.
     */
    private NodeMultiMap<CompositeWorkflowGraph.ControlNodeAndConnections> mapEndControlNodes(
            Collection<CompositeWorkflowGraph.CompositeWorkflowControlNode> topLevelControlNodes) {
        NodeMultiMap<CompositeWorkflowGraph.ControlNodeAndConnections> map = buildNodeMultiMapByTraversingControls(
                topLevelControlNodes, new BuildControlNodeMapVisitor<CompositeWorkflowGraph.ControlNodeAndConnections>() {
                    @Override
                    public void process(CompositeWorkflowGraph.CompositeWorkflowControlNode controlNode,
                            BuildControlTraverseResult<CompositeWorkflowGraph.ControlNodeAndConnections> result) {
                        Collection<CompositeWorkflowGraph.ControlNodeAndConnections> endings = controlNode.getEndings();
                        for (CompositeWorkflowGraph.ControlNodeAndConnections ending : endings) {
                            WorkflowGraph.WorkflowNode workflowNode = ending.getWorkflowNode();
                            result.put(workflowNode, ending);
                        }
                    }
                });
        return map;
    }

    /**
     * Maps the downstream original node of each backcheck beginning to its backcheck node; NodeMap
     * keeps the last value and warns on conflicts.
     */
    private NodeMap<CompositeWorkflowGraph.BackcheckCompositeWorkflowControlNode> mapInBackcheckBeginnings(
            Collection<CompositeWorkflowGraph.CompositeWorkflowControlNode> topLevelControlNodes) {
        NodeMap<CompositeWorkflowGraph.BackcheckCompositeWorkflowControlNode> map = buildNodeMapByTraversingControls(
                topLevelControlNodes, new BuildControlNodeMapVisitor<CompositeWorkflowGraph.BackcheckCompositeWorkflowControlNode>() {
                    @Override
                    public void process(CompositeWorkflowGraph.CompositeWorkflowControlNode controlNode,
                            BuildControlTraverseResult<CompositeWorkflowGraph.BackcheckCompositeWorkflowControlNode> result) {
                        if (controlNode instanceof CompositeWorkflowGraph.BackcheckCompositeWorkflowControlNode) {
                            CompositeWorkflowGraph.BackcheckCompositeWorkflowControlNode cast = (CompositeWorkflowGraph.BackcheckCompositeWorkflowControlNode) controlNode;
                            Collection<CompositeWorkflowGraph.BackcheckBeginning> backcheckBeginnings = cast
                                    .getBackcheckBeginnings();
                            for (CompositeWorkflowGraph.BackcheckBeginning backcheckBeginning : backcheckBeginnings) {
                                WorkflowGraph.WorkflowNode workflowNode = backcheckBeginning.getDownstreamOriginalNode();
                                result.put(workflowNode, cast);
                            }
                        }
                    }
                });
        return map;
    }

    /**
     * Counterpart of mapInBackcheckBeginnings, keyed by the upstream original node of each
     * backcheck ending.
     */
    private NodeMap<CompositeWorkflowGraph.BackcheckCompositeWorkflowControlNode> mapInBackcheckEndings(
            Collection<CompositeWorkflowGraph.CompositeWorkflowControlNode> topLevelControlNodes) {
        NodeMap<CompositeWorkflowGraph.BackcheckCompositeWorkflowControlNode> map = buildNodeMapByTraversingControls(
                topLevelControlNodes, new BuildControlNodeMapVisitor<CompositeWorkflowGraph.BackcheckCompositeWorkflowControlNode>() {
                    @Override
                    public void process(CompositeWorkflowGraph.CompositeWorkflowControlNode controlNode,
                            BuildControlTraverseResult<CompositeWorkflowGraph.BackcheckCompositeWorkflowControlNode> result) {
                        if (controlNode instanceof CompositeWorkflowGraph.BackcheckCompositeWorkflowControlNode) {
                            CompositeWorkflowGraph.BackcheckCompositeWorkflowControlNode cast = (CompositeWorkflowGraph.BackcheckCompositeWorkflowControlNode) controlNode;
                            Collection<CompositeWorkflowGraph.BackcheckEnding> backcheckEndings = cast.getBackcheckEndings();
                            for (CompositeWorkflowGraph.BackcheckEnding backcheckEnding : backcheckEndings) {
                                WorkflowGraph.WorkflowNode workflowNode = backcheckEnding.getUpstreamOriginalNode();
                                result.put(workflowNode, cast);
                            }
                        }
                    }
                });
        return map;
    }

    /**
     * Single-valued variant of the shared traversal.
     */
    private <T> NodeMap<T> buildNodeMapByTraversingControls(
            Collection<CompositeWorkflowGraph.CompositeWorkflowControlNode> topLevelControlNodes,
            BuildControlNodeMapVisitor<T> visitor) {
        BuildControlNodeMapResult<T> result = new BuildControlNodeMapResult<>();
        doBuildNodeMapByTraversingControls(topLevelControlNodes, result, visitor);
        NodeMap<T> map = result.getMap();
        return map;
    }

    /**
     * Multi-valued variant of the shared traversal; used for begin and end controls.
     */
    private <T> NodeMultiMap<T> buildNodeMultiMapByTraversingControls(
            Collection<CompositeWorkflowGraph.CompositeWorkflowControlNode> topLevelControlNodes,
            BuildControlNodeMapVisitor<T> visitor) {
        BuildControlNodeMultiMapResult<T> result = new BuildControlNodeMultiMapResult<>();
        doBuildNodeMapByTraversingControls(topLevelControlNodes, result, visitor);
        NodeMultiMap<T> map = result.getMap();
        return map;
    }

    private static <T> void doBuildNodeMapByTraversingControls(
            Collection<CompositeWorkflowGraph.CompositeWorkflowControlNode> topLevelControlNodes,
            BuildControlTraverseResult<T> result, BuildControlNodeMapVisitor<T> visitor) {
        for (CompositeWorkflowGraph.CompositeWorkflowControlNode controlNode : topLevelControlNodes) {
            doBuildNodeMapByTraversingControls(controlNode, result, visitor);
        }
    }

    /**
     * Pushes before calling the visitor, so every recorded nesting ends with the control being
     * visited; pops after all controls in its body are done.
     */
    private static <T> void doBuildNodeMapByTraversingControls(
            CompositeWorkflowGraph.CompositeWorkflowControlNode controlNode, BuildControlTraverseResult<T> result,
            BuildControlNodeMapVisitor<T> visitor) {
        result.push(controlNode);
        visitor.process(controlNode, result);
        CompositeWorkflowGraph body = controlNode.getBody();
        Collection<CompositeWorkflowGraph.CompositeWorkflowNode> nodes = body.getNodes();
        for (CompositeWorkflowGraph.CompositeWorkflowNode node : nodes) {
            if (node instanceof CompositeWorkflowGraph.CompositeWorkflowControlNode) {
                doBuildNodeMapByTraversingControls((CompositeWorkflowGraph.CompositeWorkflowControlNode) node, result, visitor);
            }
        }
        result.pop();
    }

    /**
     * Logs at trace level directly, bypassing the warning receiver.
     */
    private static void trace(String message) {
        LOGGER.trace(message);
    }

    /**
     * An instance method because it needs warningReceiver; NodeMap is a non-static inner class so
     * that its put can call it.
     */
    private void warn(String message) {
        warningReceiver.warn(LOGGER, message);
    }

    /**
     * Carries one level's backcheck replacements to the caller, which adds the new nodes and
     * removes the split ones.
     */
    private static class BackcheckSplitResult {
        private final Collection<CompositeWorkflowGraph.BackcheckCompositeWorkflowControlNode> controlNodesToAdd;

        private final Collection<CompositeWorkflowGraph.CompositeWorkflowControlNode> controlNodesToRemove;

        public BackcheckSplitResult(Collection<CompositeWorkflowGraph.BackcheckCompositeWorkflowControlNode> controlNodesToAdd,
                Collection<CompositeWorkflowGraph.CompositeWorkflowControlNode> controlNodesToRemove) {
            this.controlNodesToAdd = controlNodesToAdd;
            this.controlNodesToRemove = controlNodesToRemove;
        }

        public Collection<CompositeWorkflowGraph.BackcheckCompositeWorkflowControlNode> getControlNodesToAdd() {
            return controlNodesToAdd;
        }

        public Collection<CompositeWorkflowGraph.CompositeWorkflowControlNode> getControlNodesToRemove() {
            return controlNodesToRemove;
        }
    }

    /**
     * Holds a single value per original node, paired with its nesting. It is non-static so put can
     * call the outer warn.
     */
    private class NodeMap<T> {
        private final Map<WorkflowGraph.WorkflowNode, NestedValue<T>> map = new HashMap<>();

        public NodeMap() {

        }

        public boolean containsKey(WorkflowGraph.WorkflowNode node) {
            return map.containsKey(node);
        }

        /**
         * A differing value for a known node is warned about and then overwrites the old one; an
         * equal value replaces it silently.
         */
        public void put(WorkflowGraph.WorkflowNode node, NestedValue<T> nestedValue) {
            NestedValue<T> existing = map.get(node);
            if (existing != null && !existing.equals(nestedValue)) {
                warn("Got multiple values for " + node + ": " + existing + " and " + nestedValue + "");
            }
            map.put(node, nestedValue);
        }

        /**
         * The nesting list is stored as passed, without a copy, so callers pass snapshots.
         */
        public void put(WorkflowGraph.WorkflowNode node,
                List<CompositeWorkflowGraph.CompositeWorkflowControlNode> nesting, T value) {
            NestedValue<T> nestedValue = new NestedValue<>(nesting, value);
            put(node, nestedValue);
        }

        /**
         * Returns null for nodes with no entry; callers check for it.
         */
        public NestedValue<T> get(WorkflowGraph.WorkflowNode node) {
            return map.get(node);
        }

        /**
         * Goes through put, so keys present in both maps with different values produce warnings.
         */
        public void putAll(NodeMap<T> that) {
            Map<WorkflowGraph.WorkflowNode, NestedValue<T>> thatMap = that.map;
            for (Map.Entry<WorkflowGraph.WorkflowNode, NestedValue<T>> entry : thatMap.entrySet()) {
                put(entry.getKey(), entry.getValue());
            }
        }

        @Override
        public String toString() {
            return map.toString();
        }
    }

    /**
     * Holds several distinct nested values per node in insertion order; equal duplicates are
     * dropped. get returns null for nodes with no entries, which several addConnection helpers
     * treat as an error.
     */
    private class NodeMultiMap<T> {
        private final Map<WorkflowGraph.WorkflowNode, NestedValues<T>> map = new HashMap<>();

        public void put(WorkflowGraph.WorkflowNode node,
                List<CompositeWorkflowGraph.CompositeWorkflowControlNode> nesting, T value) {
            NestedValue<T> nestedValue = new NestedValue<>(nesting, value);
            NestedValues<T> forNode = map.get(node);
            if (forNode == null) {
                forNode = new NestedValues<>();
                map.put(node, forNode);
            }
            if (!forNode.contains(nestedValue)) {
                forNode.add(nestedValue);
            }
        }

        public NestedValues<T> get(WorkflowGraph.WorkflowNode node) {
            return map.get(node);
        }

        @Override
        public String toString() {
            return map.toString();
        }
    }

    /**
     * A value paired with the outermost-first list of control nodes enclosing it. It is used as a
     * HashMap key, so equality and hash cover both parts; because List equality is element-wise,
     * copies of a nesting compare equal.
     */
    private static class NestedValue<T> {
        private final List<CompositeWorkflowGraph.CompositeWorkflowControlNode> nesting;

        private final T value;

        public NestedValue(List<CompositeWorkflowGraph.CompositeWorkflowControlNode> nesting, T value) {
            // Null values are rejected; the nesting is not checked.
            if (value == null) {
                throw new IllegalArgumentException("The value cannot be null");
            }
            this.nesting = nesting;
            this.value = value;
        }

        public List<CompositeWorkflowGraph.CompositeWorkflowControlNode> getNesting() {
            return nesting;
        }

        public T getValue() {
            return value;
        }

        @Override
        public int hashCode() {
            // Objects.hash goes through List.hashCode, so an empty ArrayList and
            // Collections.emptyList hash alike.
            return Objects.hash(nesting, value);
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof NestedValue<?>) {
                NestedValue<?> that = (NestedValue<?>) obj;
                return nesting.equals(that.nesting) && value.equals(that.value);
            }
            return false;
        }

        @Override
        public String toString() {
            return nesting + ": " + value;
        }
    }

    /**
     * Ordered list of nested values; contains is a linear scan using NestedValue equality.
     */
    private static class NestedValues<T> implements Iterable<NestedValue<T>> {
        private final List<NestedValue<T>> values = new ArrayList<>();

        public void add(NestedValue<T> value) {
            values.add(value);
        }

        public boolean contains(NestedValue<T> value) {
            return values.contains(value);
        }

        @Override
        public Iterator<NestedValue<T>> iterator() {
            return values.iterator();
        }

        @Override
        public String toString() {
            return values.toString();
        }
    }

    /**
     * Keeps, for each key, the values recorded at the greatest depth seen. Example for key K:
     * depth 0 stores [v0]; depth 1 replaces it with [v1]; another value at depth 1 gives [v1, v2];
     * a later value at depth 0 is ignored.
     */
    private static abstract class AtMaxDepthMap<K, V> {
        private final Map<K, Integer> keyToMaxDepth = new HashMap<>();

        private final Map<K, Collection<V>> keyToValuesAtMaxDepth = new HashMap<>();

        protected abstract K createKey(V value);

        public void recordAtDepth(V value, int level) {
            K key = createKey(value);
            Integer existingMax = keyToMaxDepth.get(key);
            if (existingMax != null) {
                if (existingMax > level) {
                    // ignore, existing is used
                    return;
                }
            }
            Collection<V> forLevel;
            // Equal depth appends; a greater depth starts a new list and raises the maximum.
            if (existingMax != null && existingMax == level) {
                forLevel = keyToValuesAtMaxDepth.get(key);
            } else {
                forLevel = new ArrayList<>();
                keyToValuesAtMaxDepth.put(key, forLevel);
                keyToMaxDepth.put(key, level);
            }
            forLevel.add(value);
        }

        /**
         * Returns some key with more than one value at its greatest depth, or null. When several
         * keys qualify, HashMap iteration order decides which one is returned.
         */
        public K checkUniqueReturnViolator() {
            for (Map.Entry<K, Collection<V>> entry : keyToValuesAtMaxDepth.entrySet()) {
                Collection<V> values = entry.getValue();
                if (values.size() > 1) {
                    K key = entry.getKey();
                    return key;
                }
            }
            return null;
        }

        /**
         * Flattens all kept values; once checkUniqueReturnViolator has found nothing, each list
         * holds one element.
         */
        public Collection<V> getValuesAtMaxDepth() {
            Collection<V> result = new ArrayList<>(keyToValuesAtMaxDepth.size());
            for (Collection<V> expectSingleton : keyToValuesAtMaxDepth.values()) {
                result.addAll(expectSingleton);
            }
            return result;
        }
    }

    /**
     * Keys control nodes by the workflow node of their single beginning, so copies of the same
     * begin control share a key.
     */
    private static class ControlNodeAtMaxDepthMap
            extends AtMaxDepthMap<ControlNodeEqualityWrapper, CompositeWorkflowGraph.CompositeWorkflowControlNode> {

        @Override
        protected ControlNodeEqualityWrapper createKey(CompositeWorkflowGraph.CompositeWorkflowControlNode value) {
            return new ControlNodeEqualityWrapper(value);
        }

        /**
         * Two copies at the same greatest depth mean the begin control sits below two different
         * controls at that depth; the build fails, naming the begin node.
         */
        public void checkNestedInnerControlNotSharedByMultipleOuter() {
            ControlNodeEqualityWrapper nonUniqueKey = checkUniqueReturnViolator();
            if (nonUniqueKey != null) {
                String messageNotListingElements = "Multiple upstream iterating paths cannot be connected to Iterate.";
                WorkflowGraph.WorkflowNode startNode = nonUniqueKey.getStartNode();
                throw CompositeWorkflowGraphElementRelatedException.byWorkflowNodes(messageNotListingElements, startNode);
            }
        }

        public Collection<CompositeWorkflowGraph.CompositeWorkflowControlNode> getControlNodesToRetain() {
            return getValuesAtMaxDepth();
        }

    }

    /**
     * Tracks the current control path during traversal. The public put snapshots it, so stored
     * nestings do not change as the traversal continues.
     */
    private static abstract class BuildControlTraverseResult<T> {
        protected final Stack<CompositeWorkflowGraph.CompositeWorkflowControlNode> curParentControlNodes = new Stack<>();

        public void put(WorkflowGraph.WorkflowNode workflowNode, T value) {
            List<CompositeWorkflowGraph.CompositeWorkflowControlNode> parentControlNodes = new ArrayList<>(curParentControlNodes);
            put(workflowNode, parentControlNodes, value);
        }

        protected abstract void put(WorkflowGraph.WorkflowNode workflowNode,
                List<CompositeWorkflowGraph.CompositeWorkflowControlNode> parentControlNodes, T value);

        void push(CompositeWorkflowGraph.CompositeWorkflowControlNode controlNode) {
            curParentControlNodes.push(controlNode);
        }

        void pop() {
            curParentControlNodes.pop();
        }
    }

    /**
     * Collects into a NodeMap; it must be an inner class because NodeMap is non-static and needs
     * the enclosing instance.
     */
    private class BuildControlNodeMapResult<T> extends BuildControlTraverseResult<T> {
        private final NodeMap<T> result = new NodeMap<>();

        @Override
        protected void put(WorkflowGraph.WorkflowNode workflowNode,
                List<CompositeWorkflowGraph.CompositeWorkflowControlNode> parentControlNodes, T value) {
            result.put(workflowNode, parentControlNodes, value);
        }

        NodeMap<T> getMap() {
            return result;
        }
    }

    /**
     * Collects into a NodeMultiMap; it is an inner class for the same reason as
     * BuildControlNodeMapResult.
     */
    private class BuildControlNodeMultiMapResult<T> extends BuildControlTraverseResult<T> {
        private final NodeMultiMap<T> result = new NodeMultiMap<>();

        @Override
        protected void put(WorkflowGraph.WorkflowNode workflowNode,
                List<CompositeWorkflowGraph.CompositeWorkflowControlNode> parentControlNodes, T value) {
            result.put(workflowNode, parentControlNodes, value);
        }

        NodeMultiMap<T> getMap() {
            return result;
        }

        @Override
        public String toString() {
            return result.toString();
        }
    }

    /**
     * Callback run once for each control node at any depth; the result already holds that
     * control's path when it runs.
     */
    private static interface BuildControlNodeMapVisitor<T> {
        void process(CompositeWorkflowGraph.CompositeWorkflowControlNode controlNode, BuildControlTraverseResult<T> result);
    }

    /**
     * Equality and hash come from the wrapped node, but two wrappers are equal only if they are of
     * exactly the same class.
     */
    private static abstract class WorkflowNodeEqualityWrapper {
        private final WorkflowGraph.WorkflowNode workflowNode;

        public WorkflowNodeEqualityWrapper(WorkflowGraph.WorkflowNode workflowNode) {
            this.workflowNode = workflowNode;
        }

        public WorkflowGraph.WorkflowNode getWorkflowNode() {
            return workflowNode;
        }

        @Override
        public int hashCode() {
            return workflowNode.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            } else if (!this.getClass().equals(obj.getClass())) {
                return false;
            }
            WorkflowNodeEqualityWrapper that = (WorkflowNodeEqualityWrapper) obj;
            return workflowNode.equals(that.workflowNode);
        }

        @Override
        public String toString() {
            return workflowNode.toString();
        }
    }

    /**
     * Throws unless the control has exactly one beginning, which createForControl guarantees for
     * the nodes it builds.
     */
    private static class ControlNodeEqualityWrapper extends WorkflowNodeEqualityWrapper {
        public ControlNodeEqualityWrapper(CompositeWorkflowGraph.CompositeWorkflowControlNode node) {
            super(getSingletonBeginning(node));
        }

        private static WorkflowGraph.WorkflowNode getSingletonBeginning(CompositeWorkflowGraph.CompositeWorkflowControlNode node) {
            Collection<CompositeWorkflowGraph.ControlNodeAndConnections> beginnings = node.getBeginnings();
            if (beginnings.size() != 1) {
                throw new CompositeWorkflowGraphException(
                        "Expected exactly one beginning, got " + beginnings.size() + ": " + beginnings);
            }
            CompositeWorkflowGraph.ControlNodeAndConnections beginning = beginnings.iterator().next();
            return beginning.getWorkflowNode();
        }

        public WorkflowGraph.WorkflowNode getStartNode() {
            return getWorkflowNode();
        }
    }

    /**
     * Lets the two placement helpers share their loops while each caller picks the edge type.
     * remainingNestingForToPlusSelf is the target's nesting below the comparison level and ends
     * with the target control.
     */
    private static interface ControlToControlEdgeCreator {
        CompositeWorkflowGraph.CompositeWorkflowFromControlToControlEdge createEdge(
                CompositeWorkflowGraph.CompositeWorkflowControlNode fromControlNode,
                CompositeWorkflowGraph.CompositeWorkflowControlNode toControlNode,
                CompositeWorkflowGraph.ControlNodeAndConnections fromNodeAndConnections,
                CompositeWorkflowGraph.ControlNodeAndConnections toNodeAndConnections,
                WorkflowConnection originalConnection,
                List<CompositeWorkflowGraph.CompositeWorkflowControlNode> remainingNestingForToPlusSelf)
                throws CompositeWorkflowGraphException;
    }
}
