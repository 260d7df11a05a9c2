/*
 * Builds a directed graph over workflow elements, with one node per distinct element and one edge
 * per connection whose two endpoints both have nodes, so that split logic can query inputs,
 * control markers and transitive reachability. createGraph maps each element to a node in
 * insertion order and then wires each connection by putting the same edge object into the source's
 * outgoing list and the target's incoming list. Nodes from another graph are matched to this
 * graph's nodes by element equality, which is how addInnerConnectionsFrom copies edges across
 * graphs. Nodes cache their upstream set, their downstream set and their input-or-import flag on
 * first query, so all edges should be in place before those are asked for.
 */
package com.zalvevio.progene.base.workflow.control.split;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.base.workflow.WorkflowConnection;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.base.workflow.WorkflowHandler;
import com.zalvevio.api.clc.base.workflow.AlgoParametersAccessor;
import com.zalvevio.api.clc.base.workflow.control.ControlWorkflowAsserts;
import com.zalvevio.progene.base.workflow.control.util.WorkflowElementQueries;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

public class WorkflowGraph implements Iterable<WorkflowGraph.WorkflowNode> {
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Workflow, WorkflowGraph.class);

    /**
     * Kept in insertion order; addNode does not check for duplicates, so adding a node twice lists
     * it twice.
     */
    private final Collection<WorkflowNode> nodes = new ArrayList<>();

    public void addNode(WorkflowNode node) {
        nodes.add(node);
    }

    public Collection<WorkflowNode> getNodes() {
        // Returns the live list, not a copy, so changes made by a caller change this graph.
        return nodes;
    }

    /**
     * Gathers edges from the outgoing lists of this graph's nodes only, so an edge made through
     * connect from a node not in this list is not returned; builds a fresh list on each call.
     */
    public Collection<WorkflowEdge> getEdges() {
        final Collection<WorkflowEdge> result = new ArrayList<>();
        for (final WorkflowNode  node: nodes) {
            final Collection<WorkflowEdge> outgoingEdges = node.getOutgoingEdges();
            result.addAll(outgoingEdges);
        }
        return result;
    }


    @Override
    public Iterator<WorkflowNode> iterator() {
        return nodes.iterator();
    }

    public Collection<WorkflowNode> getInputs() {
        final Collection<WorkflowNode> result = new ArrayList<>();
        for (final WorkflowNode node: nodes) {
            if (node.isInput()) {
                result.add(node);
            }
        }
        return result;
    }

    /**
     * Relies on each node's cached flag, so the answer reflects the incoming edges each node had
     * when it was first asked.
     */
    public Collection<WorkflowNode> getInputsAndImports() {
        final Collection<WorkflowNode> result = new ArrayList<>();
        for (final WorkflowNode node: nodes) {
            if (node.isInputOrImport()) {
                result.add(node);
            }
        }
        return result;
    }

    /**
     * Linear scan that returns the first node whose element equals the other node's element, or
     * null if none does.
     */
    public WorkflowNode getCorrespondingTo(WorkflowNode fromOtherGraph) {
        for (final WorkflowNode node : this) {
            if (node.getElement().equals(fromOtherGraph.getElement())) {
                return node;
            }
        }
        return null;
    }

    /**
     * Copies only edges whose source and target both have counterparts here, reusing the same
     * connection objects. For example, if the other graph has A->B and B->C and this graph holds
     * only A and B, only A->B is added. Calling this twice adds each edge twice, because connect
     * does not look for an existing edge.
     */
    public void addInnerConnectionsFrom(WorkflowGraph otherGraph) {
        for (final WorkflowNode fromInOtherGraph: otherGraph) {
            final Collection<WorkflowEdge> outgoingEdges = fromInOtherGraph.getOutgoingEdges();
            for (final WorkflowEdge outgoingEdge : outgoingEdges) {
                final WorkflowNode fromInThisGraph = getCorrespondingTo(fromInOtherGraph);
                final WorkflowNode toInOtherGraph = outgoingEdge.getTo();
                final WorkflowNode toInThisGraph = getCorrespondingTo(toInOtherGraph);

                if (fromInThisGraph != null && toInThisGraph != null) {
                    final WorkflowConnection connection = outgoingEdge.getConnection();
                    connect(fromInThisGraph, toInThisGraph, connection);
                }
            }
        }
    }

    /**
     * No duplicate check, and no reset of cached upstream or downstream sets, so nodes that were
     * already queried keep their earlier sets.
     */
    public void connect(final WorkflowNode sourceNode, final WorkflowNode targetNode,
                        final WorkflowConnection connection) {
        final WorkflowEdge edge = new WorkflowEdge(sourceNode, targetNode, connection);
        sourceNode.addOutgoingEdge(edge);
        targetNode.addIncomingEdge(edge);
    }


    /**
     * Elements are concatenated as inputs, then inner elements, then outputs, and that order
     * becomes the node order.
     */
    public static WorkflowGraph createGraph(final Workflow workflow, final AlgoParametersAccessor algoParametersAccessor) {
        final Collection<? extends WorkflowElement> inputs = workflow.getWorkflowInputs();
        final Collection<? extends WorkflowElement> elements = workflow.getWorkflowElements();
        final Collection<? extends WorkflowElement> outputs = workflow.getWorkflowOutputs();

        final List<WorkflowElement> allElements = CreateList.asConcatenationOf(inputs, elements, outputs);
        final Collection<? extends WorkflowConnection> connections = workflow.getWorkflowConnections();

        return createGraph(allElements, connections, algoParametersAccessor);
    }

    public static WorkflowGraph createGraph(
            final Collection<? extends WorkflowElement> allElements,
            final Collection<? extends WorkflowConnection> connections,
            final AlgoParametersAccessor algoParametersAccessor)
    {
        // A LinkedHashMap keeps the element order. If an element is listed twice, the second put
        // replaces the node but keeps the first position, so only one node is made per element.
        final Map<WorkflowElement, WorkflowNode> elementToNodes = new LinkedHashMap<>();
        for (final WorkflowElement each : allElements) {
            elementToNodes.put(each, new WorkflowNode(each, algoParametersAccessor));
        }
        final WorkflowGraph graph = new WorkflowGraph();
        for (final WorkflowNode node : elementToNodes.values()) {
            graph.addNode(node);
        }
        // A connection is skipped with a warning when either end has no node. The source is
        // checked first, so when both ends are missing only the source is logged.
        for (final WorkflowConnection connection : connections) {
            final WorkflowElement source = connection.getSource();
            final WorkflowElement target = connection.getTarget();

            final WorkflowNode sourceNode = elementToNodes.get(source);
            if (sourceNode != null) {
                final WorkflowNode targetNode = elementToNodes.get(target);
                if (targetNode != null) {
                    graph.connect(sourceNode, targetNode, connection);
                }
                else {
                    LOGGER.warn("Failed to find target node corresponding to " + target);
                }
            }
            else {
                LOGGER.warn("Failed to find source node corresponding to " + source);
            }
        }
        return graph;
    }


    /**
     * Wraps one element together with its edges. The edge lists are filled only through the
     * enclosing graph's connect.
     */
    public static class WorkflowNode {
        private final WorkflowElement element;
        private final Collection<WorkflowEdge> incomingEdges = new ArrayList<>();
        private final Collection<WorkflowEdge> outgoingEdges = new ArrayList<>();
        private final AlgoParametersAccessor algoParametersAccessor;

        /**
         * Null until first computed, then reused on every later call even if edges are added
         * afterwards.
         */
        private Collection<WorkflowNode> downstream;
        private Collection<WorkflowNode> upstream;
        /**
         * Boxed so that null can mean "not computed yet".
         */
        private Boolean inputOrImport;

        public WorkflowNode(final WorkflowElement element, final AlgoParametersAccessor algoParametersAccessor) {
            this.element = element;
            this.algoParametersAccessor = algoParametersAccessor;
        }

        public WorkflowElement getElement() {
            return element;
        }

        public void addIncomingEdge(final WorkflowEdge edge) {
            incomingEdges.add(edge);
        }

        public void addOutgoingEdge(final WorkflowEdge edge) {
            outgoingEdges.add(edge);
        }

        public Collection<WorkflowEdge> getIncomingEdges() {
            return incomingEdges;
        }

        public Collection<WorkflowEdge> getOutgoingEdges() {
            return outgoingEdges;
        }

        public boolean isIgnore() {
            return WorkflowElementQueries.isConnectionLessControlGuideElement(element);
        }

        public boolean isInput(){
            return WorkflowElementQueries.isInputElement(element);
        }

        public boolean isInputOrImport() {
            if (inputOrImport == null) {
                // The adapter exposes the connections of this node's incoming edges, so the cached
                // result depends on the edges present at the first call.
                inputOrImport = SplitInternalUtils.isInputOrImport(element, new WorkflowNodeAsIncomingConnectionSource());
            }
            return inputOrImport;
        }

        public boolean isOutput() {
            return WorkflowElementQueries.isOutputElement(element);
        }

        public boolean isBeginControl() {
            final BeginControlType beginControlType = BeginControlType.tryGetBeginControlType(element);
            return beginControlType != null;
        }

        public boolean isBeginControlPreserve() {
            // Unlike isBeginControl, this does not handle a missing type itself: if
            // getBeginControlType returns null, the call on it throws NullPointerException.
            final BeginControlType beginControlType = BeginControlType.getBeginControlType(element);
            return beginControlType.isPreserveInSplit();
        }

        public boolean isEndControl() {
            final EndControlType endControlType = EndControlType.tryGetEndControlType(element, algoParametersAccessor);
            return endControlType != null;
        }

        public boolean isEndControlPreserve() {
            // Same pattern as isBeginControlPreserve: a null end control type here ends in a
            // NullPointerException rather than false.
            final EndControlType endControlType = EndControlType.getEndControlType(element, algoParametersAccessor);
            return endControlType.isPreserveInSplit();
        }

        public Collection<WorkflowNode> getImmediateDownstream() {
            // A LinkedHashSet collapses parallel edges to the same target and keeps the order of
            // first appearance.
            final Collection<WorkflowNode> result = new LinkedHashSet<>();
            for (final WorkflowEdge outgoingEdge : outgoingEdges) {
                final WorkflowNode target = outgoingEdge.getTo();
                result.add(target);
            }
            return result;
        }

        /**
         * Depth-first union of each target and the target's own downstream set, memoized per node.
         * For A->B->C, C gives {}, B gives {C} and A gives {B, C}. The set is stored only after
         * the loop, so the recursion relies on the edges forming no cycle.
         */
        public Collection<WorkflowNode> getDownstream() {
            if (downstream == null) {
                final Collection<WorkflowNode> result = new LinkedHashSet<>();
                for (final WorkflowEdge outgoingEdge : outgoingEdges) {
                    final WorkflowNode target = outgoingEdge.getTo();
                    result.add(target);
                    result.addAll(target.getDownstream());
                }
                downstream = result;
            }
            return downstream;
        }

        public Collection<WorkflowNode> getImmediateUpstream() {
            final Collection<WorkflowNode> result = new LinkedHashSet<>();
            for (final WorkflowEdge incomingEdge : incomingEdges) {
                final WorkflowNode source = incomingEdge.getFrom();
                result.add(source);
            }
            return result;
        }

        /**
         * Mirror of getDownstream along incoming edges, with the same memoization and the same
         * reliance on an acyclic graph.
         */
        public Collection<WorkflowNode> getUpstream() {
            if (upstream == null) {
                final Collection<WorkflowNode> result = new LinkedHashSet<>();
                for (final WorkflowEdge incomingEdge : incomingEdges) {
                    final WorkflowNode source = incomingEdge.getFrom();
                    result.add(source);
                    result.addAll(source.getUpstream());
                }
                upstream = result;
            }
            return upstream;
        }

        public String getName() {
            return element.getName();
        }

        /**
         * Uses the element's equals, the same test that getCorrespondingTo applies.
         */
        public boolean matchesElement(final WorkflowElement thatElement) {
            return element.equals(thatElement);
        }

        @Override
        public String toString() {
            return element.getName();
        }


        /**
         * A non-static inner class, so it reads the enclosing node's incomingEdges and builds a
         * new list of their connections on each call.
         */
        private class WorkflowNodeAsIncomingConnectionSource implements SplitInternalUtils.IncomingConnectionSource {

            @Override
            public Collection<? extends WorkflowConnection> getIncomingConnections() {
                final Collection<WorkflowConnection> result = new ArrayList<>(incomingEdges.size());
                for (WorkflowEdge edge : incomingEdges) {
                    result.add(edge.getConnection());
                }
                return result;
            }
        }
    }

    /**
     * Immutable triple. The same instance is shared by the source node's outgoing list and the
     * target node's incoming list.
     */
    public static class WorkflowEdge {
        private final WorkflowNode from;
        private final WorkflowNode to;
        private final WorkflowConnection connection;

        public WorkflowEdge(final WorkflowNode from, final WorkflowNode to, final WorkflowConnection connection) {
            this.from = from;
            this.to = to;
            this.connection = connection;
        }

        public WorkflowNode getFrom() {
            return from;
        }

        public WorkflowNode getTo() {
            return to;
        }

        public WorkflowConnection getConnection() {
            return connection;
        }

        /**
         * When the from part of the edge is a Collection element, then the element's class key
         * might give an indication of an element type
         */
        public String getFromChannelClassKey() {
            // The assertion runs before the output reference is read. The result is null when the
            // connection has no output reference.
            ControlWorkflowAsserts.assertConnectionOutputChannelIsForSource();
            final WorkflowHandler outputReference = connection.getOutputReference();
            if (outputReference != null) {
                return outputReference.getClassKey();
            }
            return null;
        }

        /**
         * When the to part of the edge is a Collection element, then the element's class key
         * might give an indication of an element type
         */
        public String getToChannelClassKey() {
            // The assertion runs before the input reference is read. The result is null when the
            // connection has no input reference.
            ControlWorkflowAsserts.assertConnectionInputChannelIsForTarget();
            final WorkflowHandler inputReference = connection.getInputReference();
            if (inputReference != null) {
                return inputReference.getClassKey();
            }
            return null;
        }

        @Override
        public String toString() {
            // Shows the edge through element names, for example "A -> B".
            return from.toString() + " -> " + to.toString();
        }
    }

}
