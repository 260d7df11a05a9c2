/*
 * Models a workflow as a graph whose nodes are either element nodes or control nodes. An element
 * node wraps one original WorkflowNode. A control node groups its beginnings, a nested body graph
 * and its endings. The graph holds its nodes and edges in two mutable lists, and the getters hand
 * those lists out live. Each edge subtype fixes, by its constructor parameter types, whether each
 * end is an element or the start or end of a control node. Every edge keeps the original
 * WorkflowConnection it stands for. Nested edge variants carry a path of control nodes whose size
 * is their nesting level. Backcheck control nodes also carry extra beginnings and endings, found
 * by connection keys and joined by the backcheck edge types.
 */
package com.zalvevio.progene.base.workflow.control.split;

import com.zalvevio.api.base.workflow.WorkflowConnection;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.progene.base.workflow.control.split.WorkflowGraph.WorkflowEdge;
import com.zalvevio.progene.base.workflow.control.split.WorkflowGraph.WorkflowNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class CompositeWorkflowGraph {
    /**
     * Top-level nodes only; the nodes inside a control node live in that node's own body graph.
     * Being a list, it keeps insertion order and allows duplicates.
     */
    private final Collection<CompositeWorkflowNode> nodes = new ArrayList<>();
    private final Collection<CompositeWorkflowEdge> edges = new ArrayList<>();

    /**
     * No duplicate check is made. Two element nodes wrapping the same original can both be added,
     * and removeElementNodeFor then refuses to remove either.
     */
    public void addNode(CompositeWorkflowNode node) {
        nodes.add(node);
    }

    /**
     * Returns the backing list itself, so changes a caller makes through it change this graph.
     * CompositeWorkflowControlNode.toString reads its size.
     */
    public Collection<CompositeWorkflowNode> getNodes() {
        return nodes;
    }

    /**
     * Nothing checks that the edge's source and target were added as nodes of this graph.
     */
    public void addEdge(CompositeWorkflowEdge edge) {
        edges.add(edge);
    }

    /**
     * Returns the backing list, not a copy.
     */
    public Collection<CompositeWorkflowEdge> getEdges() {
        return edges;
    }

    /**
     * Finds the element node, or a preserved control element node since it is a subclass, that
     * wraps exactly this WorkflowNode instance, and removes it from the top level. Control nodes
     * and their bodies are not searched. Edges that point at the removed node stay in the edge
     * list.
     */
    public void removeElementNodeFor(WorkflowNode wfNode) {
        Collection<CompositeWorkflowNode> deathrow = new ArrayList<>();
        for (CompositeWorkflowNode n : nodes) {
            if (n instanceof CompositeWorkflowElementNode) {
                CompositeWorkflowElementNode elNode = (CompositeWorkflowElementNode) n;
                // Matching uses reference identity, so a wrapper around a different WorkflowNode
                // that is equal to wfNode is not counted here.
                if (elNode.getOriginalNode() == wfNode) {
                    deathrow.add(n);
                }
            }
        }
        // Both zero matches and more than one match fail before anything is removed. For example,
        // if the same original was added twice, the size is 2 and the exception leaves the list
        // unchanged.
        if (deathrow.size() != 1) {
            throw new CompositeWorkflowGraphException("Expected exactly one instance of " + wfNode + ", got " + deathrow.size());
        }
        // removeAll asks each listed node whether it equals the matched one, and element nodes
        // compare their originals with equals. So any other element node whose original equals
        // wfNode is removed as well.
        nodes.removeAll(deathrow);
    }

    @Override
    public String toString() {
        // Shows only the top-level nodes; edges are left out.
        return nodes.toString();
    }

    /**
     * Has no members of its own. Subclasses that do not override equals, such as the control
     * nodes, compare by identity.
     */
    public static abstract class CompositeWorkflowNode {
    }

    /**
     * Wraps one original WorkflowNode and takes its equality, hash and text from it. Two wrappers
     * of the same original are therefore interchangeable in sets and in list removal.
     */
    public static class CompositeWorkflowElementNode extends CompositeWorkflowNode {
        /**
         * Set once in the constructor. It is never checked for null, but hashCode, equals and
         * toString all dereference it.
         */
        private final WorkflowNode originalNode;

        public CompositeWorkflowElementNode(WorkflowNode originalNode) {
            this.originalNode = originalNode;
        }

        public WorkflowNode getOriginalNode() {
            return originalNode;
        }

        /**
         * Delegates to the original node; this wrapper keeps no flag of its own.
         */
        public boolean isInput() {
            return originalNode.isInput();
        }

        public boolean isOutput() {
            return originalNode.isOutput();
        }

        /**
         * True when the original reports itself as an input, an output, or both.
         */
        public boolean isInputOrOutput() {
            return isInput() || isOutput();
        }

        @Override
        public int hashCode() {
            // Kept consistent with equals by hashing the same original node.
            return originalNode.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            // A subclass instance passes this test too. A preserved control element node and a
            // plain element node that wrap the same original therefore compare equal in both
            // directions.
            if (obj instanceof CompositeWorkflowElementNode) {
                CompositeWorkflowElementNode that = (CompositeWorkflowElementNode) obj;
                return this.originalNode.equals(that.getOriginalNode());
            } else {
                return false;
            }
        }

        @Override
        public String toString() {
            return originalNode.toString();
        }
    }

    /**
     * Adds no state or behaviour. Only its type separates it from a plain element node, and
     * PreservedControlNodeAndConnections requires that type.
     */
    public static class CompositeWorkflowPreservedControlElementNode extends CompositeWorkflowElementNode {
        /**
         * Equivalent to CompositeWorkflowElementNode except it is a control that is preserved and not split.
         *
         * @param originalControlNode the control node
         */
        public CompositeWorkflowPreservedControlElementNode(WorkflowNode originalControlNode) {
            super(originalControlNode);
        }
    }

    /**
     * Stands in the outer graph for a control structure. The beginnings and endings pair control
     * WorkflowNodes with what they connect to, and the body is a separate graph of the nodes
     * enclosed. Equality is by identity, since equals is not overridden.
     */
    public static class CompositeWorkflowControlNode extends CompositeWorkflowNode {
        /**
         * Stored as passed, without a copy, so the caller and this node share the same collection.
         */
        private final Collection<ControlNodeAndConnections> beginnings;
        private final CompositeWorkflowGraph body;
        private final Collection<ControlNodeAndConnections> endings;

        /*
         * note: if there are multiple beginnings, they must be subsequently represented in the body by separate copies of the single
         * WorkflowNode in such a way that there is no confusion with, e.g., multiple foreach-nodes being connected with their
         * loop-start nodes provided in the right order
         */
        protected CompositeWorkflowControlNode(Collection<ControlNodeAndConnections> beginnings, CompositeWorkflowGraph body, Collection<ControlNodeAndConnections> endings) {
            // The constructor is protected, so only this package and subclasses can supply several
            // beginnings directly.
            this.beginnings = beginnings;
            this.body = body;
            this.endings = endings;
        }

        public CompositeWorkflowControlNode(ControlNodeAndConnections beginning, CompositeWorkflowGraph body, Collection<ControlNodeAndConnections> endings) {
            // Collections.singleton yields an immutable one-element set, so the collection
            // returned by getBeginnings cannot be added to for nodes built this way.
            this(Collections.singleton(beginning), body, endings);
        }

        public Collection<ControlNodeAndConnections> getBeginnings() {
            return beginnings;
        }

        public Collection<ControlNodeAndConnections> getEndings() {
            return endings;
        }

        public CompositeWorkflowGraph getBody() {
            return body;
        }

        /**
         * Builds a new list on each call, in the iteration order of the endings, keeping
         * duplicates. Changing the result does not affect this node.
         */
        public Collection<WorkflowNode> getEndOfControlNodes() {
            Collection<WorkflowNode> result = new ArrayList<>(endings.size());
            for (ControlNodeAndConnections ending : endings) {
                result.add(ending.getWorkflowNode());
            }
            return result;
        }

        /**
         * Joins the beginning nodes with ", " and then appends the top-level size of the body. For
         * example, beginnings A and B with 3 body nodes give "A, B: 3 in body". With no beginnings
         * the text starts with ": ".
         */
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            for (ControlNodeAndConnections beginning : beginnings) {
                // A non-empty builder means something was appended before, so the separator goes
                // only between entries.
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(beginning.getWorkflowNode().toString());
            }
            sb.append(": ").append(body.getNodes().size()).append(" in body");
            return sb.toString();
        }
    }

    /**
     * Pairs one control WorkflowNode with the composite nodes it connects to, each recorded with
     * its original connection. The pair lets a control node's beginning or ending be linked to
     * specific neighbours.
     */
    public static class ControlNodeAndConnections {
        private final WorkflowNode workflowNode;
        /**
         * Owned by this instance. Both constructors fill it from the arguments, and only
         * addConnectedToNode adds to it later.
         */
        private final Collection<ConnectedToNode> connectedToNodes = new ArrayList<>();

        public ControlNodeAndConnections(WorkflowNode workflowNode) {
            this.workflowNode = workflowNode;
        }

        public ControlNodeAndConnections(WorkflowNode workflowNode, Collection<ConnectedToNode> connectedToNodes) {
            this(workflowNode);
            // Copies the given entries into the owned list, so later changes to the argument do
            // not reach this instance.
            this.connectedToNodes.addAll(connectedToNodes);
        }

        public WorkflowNode getWorkflowNode() {
            return workflowNode;
        }

        public WorkflowElement getControlWorkflowElement() {
            // Returns the original node's element, with no copying.
            return workflowNode.getElement();
        }

        /**
         * Only the edge's connection is kept, not the edge itself, together with the node it leads
         * to.
         */
        public void addConnectedToNode(CompositeWorkflowNode node, WorkflowEdge viaEdge) {
            connectedToNodes.add(new ConnectedToNode(node, viaEdge.getConnection()));
        }

        /**
         * Returns the owned list itself, so callers can change it directly.
         */
        public Collection<ConnectedToNode> getConnectedToNodes() {
            return connectedToNodes;
        }

        public String getControlNodeName() {
            return workflowNode.getName();
        }

        /**
         * Copy-on-change. If the new collection equals the current one, the same instance is
         * returned; otherwise a new instance is built with the new entries. For List arguments
         * equality is element by element in order. ConnectedToNode compares by identity, so the
         * same objects in the same order return this, while a reordered list returns a new
         * instance.
         */
        public ControlNodeAndConnections withConnectedToNodes(Collection<ConnectedToNode> newConnectedToNodes) {
            if (newConnectedToNodes.equals(connectedToNodes)) {
                return this;
            } else {
                // Always builds the base type. Subclasses that must keep their own type override
                // this method.
                return new ControlNodeAndConnections(workflowNode, newConnectedToNodes);
            }
        }

        @Override
        public String toString() {
            return workflowNode.toString();
        }
    }

    /**
     * A control beginning or ending whose control node is preserved rather than split. It keeps
     * the preserved element node, whose original serves as the workflow node of the base class.
     */
    public static class PreservedControlNodeAndConnections extends ControlNodeAndConnections {
        private final CompositeWorkflowPreservedControlElementNode controlElementNode;

        public PreservedControlNodeAndConnections(CompositeWorkflowPreservedControlElementNode controlElementNode) {
            // The base class stores the original node, so getWorkflowNode and getControlNodeName
            // behave as for any other control pair.
            super(controlElementNode.getOriginalNode());
            this.controlElementNode = controlElementNode;
        }

        public PreservedControlNodeAndConnections(CompositeWorkflowPreservedControlElementNode controlElementNode, Collection<ConnectedToNode> connectedToNodes) {
            super(controlElementNode.getOriginalNode(), connectedToNodes);
            this.controlElementNode = controlElementNode;
        }

        public CompositeWorkflowPreservedControlElementNode getControlElementNode() {
            return controlElementNode;
        }

        /**
         * Overridden so that a changed collection yields this subclass, keeping
         * controlElementNode. The base version would return a plain ControlNodeAndConnections.
         */
        @Override
        public PreservedControlNodeAndConnections withConnectedToNodes(Collection<ConnectedToNode> newConnectedToNodes) {
            // Uses the same equality rule as the base method, applied to the inherited list.
            if (newConnectedToNodes.equals(getConnectedToNodes())) {
                return this;
            } else {
                return new PreservedControlNodeAndConnections(controlElementNode, newConnectedToNodes);
            }
        }

        /**
         * Connections of a preserved control pair can be given only at construction or through
         * withConnectedToNodes. The base constructor copies its entries with addAll and never
         * calls this method, so the two-argument constructor still works.
         */
        @Override
        public void addConnectedToNode(CompositeWorkflowNode node, WorkflowEdge viaEdge) {
            throw new UnsupportedOperationException("Did not expect this to be called for a preserved control node");
        }
    }

    /**
     * Records one neighbour of a control node and the original connection that leads to it. equals
     * is not overridden, so instances compare by identity, which decides whether
     * withConnectedToNodes returns the same pair.
     */
    public static class ConnectedToNode {
        private final CompositeWorkflowNode node;
        private final WorkflowConnection originalConnection;

        public ConnectedToNode(CompositeWorkflowNode node, WorkflowConnection originalConnection) {
            this.node = node;
            this.originalConnection = originalConnection;
        }

        public CompositeWorkflowNode getNode() {
            return node;
        }

        public WorkflowConnection getOriginalConnection() {
            return originalConnection;
        }

        @Override
        public String toString() {
            // Shows only the neighbour node and leaves out the connection.
            return node.toString();
        }
    }

    /**
     * A control node that also holds backcheck beginnings and endings, plus separate allBeginnings
     * and allEndings collections. All of these are stored as passed, without copies. The base
     * beginnings and endings are handed to the superclass and are still what getBeginnings and
     * getEndings return.
     */
    public static class BackcheckCompositeWorkflowControlNode extends CompositeWorkflowControlNode {
        private final Collection<BackcheckBeginning> backcheckBeginnings;
        private final Collection<BackcheckEnding> backcheckEndings;
        /**
         * Held apart from the base beginnings. Nothing in this class checks how the two
         * collections relate.
         */
        private final Collection<ControlNodeAndConnections> allBeginnings;
        private final Collection<ControlNodeAndConnections> allEndings;


        public BackcheckCompositeWorkflowControlNode(Collection<ControlNodeAndConnections> beginnings, CompositeWorkflowGraph body, Collection<ControlNodeAndConnections> endings,
                                                     Collection<BackcheckBeginning> backcheckBeginnings, Collection<BackcheckEnding> backcheckEndings,
                                                     Collection<ControlNodeAndConnections> allBeginnings, Collection<ControlNodeAndConnections> allEndings) {
            super(beginnings, body, endings);
            this.backcheckBeginnings = backcheckBeginnings;
            this.backcheckEndings = backcheckEndings;
            this.allBeginnings = allBeginnings;
            this.allEndings = allEndings;
        }

        @Override
        public Collection<ControlNodeAndConnections> getBeginnings() {
            return super.getBeginnings();
        }

        @Override
        public Collection<ControlNodeAndConnections> getEndings() {
            return super.getEndings();
        }

        public Collection<BackcheckBeginning> getBackcheckBeginnings() {
            return backcheckBeginnings;
        }

        public Collection<BackcheckEnding> getBackcheckEndings() {
            return backcheckEndings;
        }

        public Collection<ControlNodeAndConnections> getAllBeginnings() {
            return allBeginnings;
        }

        public Collection<ControlNodeAndConnections> getAllEndings() {
            return allEndings;
        }

        /**
         * Wraps the connection in a source key and scans the backcheck endings in iteration order.
         * It returns the first ending whose key equals it, or null if none does. The match depends
         * on how ConnectionSourceKey defines equals.
         */
        public BackcheckEnding tryFindBackcheckEndingForSource(WorkflowConnection connection) {
            ConnectionSourceKey lookFor = new ConnectionSourceKey(connection);
            for (BackcheckEnding ending : backcheckEndings) {
                if (lookFor.equals(ending.getConnectionSourceKey())) {
                    return ending;
                }
            }
            return null;
        }

        /**
         * Same linear search as for endings, but matches target keys of the backcheck beginnings.
         * It returns the first match or null.
         */
        public BackcheckBeginning tryFindBackcheckBeginningForTarget(WorkflowConnection connection) {
            InputElementConnectionTargetKey lookFor = new InputElementConnectionTargetKey(connection);
            for (BackcheckBeginning beginning : backcheckBeginnings) {
                if (lookFor.equals(beginning.getConnectionTargetKey())) {
                    return beginning;
                }
            }
            return null;
        }

        /**
         * Lists the ordinary beginnings first, then each backcheck beginning, all separated by ",
         * ", and ends with ": ... " instead of a body count. For example, beginning L and one
         * backcheck beginning on node X give "L, bc begin on X: ... ".
         */
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            for (ControlNodeAndConnections beginning : getBeginnings()) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(beginning.getWorkflowNode().toString());
            }
            for (BackcheckBeginning backcheckBeginning : backcheckBeginnings) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(backcheckBeginning);
            }
            sb.append(": ... ");
            return sb.toString();
        }
    }

    /**
     * Marks where a backcheck enters a node downstream. It holds the composite node, the
     * WorkflowNode behind it, and the key of the connection's input target that
     * tryFindBackcheckBeginningForTarget matches against.
     */
    public static class BackcheckBeginning {
        private final CompositeWorkflowNode downstreamNode;
        private final WorkflowNode downstreamOriginalNode;
        private final InputElementConnectionTargetKey connectionTargetKey;

        public BackcheckBeginning(CompositeWorkflowNode downstreamNode, WorkflowNode downstreamOriginalNode, InputElementConnectionTargetKey connectionTargetKey) {
            this.downstreamNode = downstreamNode;
            this.downstreamOriginalNode = downstreamOriginalNode;
            this.connectionTargetKey = connectionTargetKey;
        }

        public CompositeWorkflowNode getDownstreamNode() {
            return downstreamNode;
        }

        public WorkflowNode getDownstreamOriginalNode() {
            return downstreamOriginalNode;
        }

        public InputElementConnectionTargetKey getConnectionTargetKey() {
            return connectionTargetKey;
        }

        /**
         * True when the downstream composite node is a control node. The backcheck edge subclasses
         * cast getToInTarget to the element or the control node type to match this.
         */
        public boolean isDownstreamControl() {
            return downstreamNode instanceof CompositeWorkflowControlNode;
        }

        @Override
        public String toString() {
            return "bc begin on " + downstreamNode;
        }
    }

    /**
     * Mirror of BackcheckBeginning on the upstream side. It holds the composite node a backcheck
     * leaves from and the source key that tryFindBackcheckEndingForSource matches against.
     */
    public static class BackcheckEnding {
        private final CompositeWorkflowNode upstreamNode;
        private final WorkflowNode upstreamOriginalNode;
        private final ConnectionSourceKey connectionSourceKey;

        public BackcheckEnding(CompositeWorkflowNode upstreamNode, WorkflowNode upstreamOriginalNode, ConnectionSourceKey connectionSourceKey) {
            this.upstreamNode = upstreamNode;
            this.upstreamOriginalNode = upstreamOriginalNode;
            this.connectionSourceKey = connectionSourceKey;
        }

        public CompositeWorkflowNode getUpstreamNode() {
            return upstreamNode;
        }

        public WorkflowNode getUpstreamOriginalNode() {
            return upstreamOriginalNode;
        }

        public ConnectionSourceKey getConnectionSourceKey() {
            return connectionSourceKey;
        }

        /**
         * True for a control node upstream, false for an element node. It matches the cast that
         * the backcheck edge subclasses apply in getFromInSource.
         */
        public boolean isUpstreamControl() {
            return upstreamNode instanceof CompositeWorkflowControlNode;
        }

        @Override
        public String toString() {
            return "bc end on " + upstreamNode;
        }
    }

    /**
     * Base of every edge. Source and target are required, and subclasses narrow their types
     * through constructor parameters and overridden getters. The original connection is not
     * checked and may be null.
     */
    public static abstract class CompositeWorkflowEdge {
        private final CompositeWorkflowNode source;
        private final CompositeWorkflowNode target;
        private final WorkflowConnection originalConnection;

        public CompositeWorkflowEdge(CompositeWorkflowNode source, CompositeWorkflowNode target, WorkflowConnection originalConnection) {
            // A null end fails in the constructor, so no edge ever has a null source or target.
            if (source == null) {
                throw new IllegalArgumentException("The source cannot be null");
            }
            this.source = source;
            if (target == null) {
                throw new IllegalArgumentException("The target cannot be null");
            }
            this.target = target;
            this.originalConnection = originalConnection;
        }

        public CompositeWorkflowNode getSource() {
            return source;
        }

        public CompositeWorkflowNode getTarget() {
            return target;
        }

        public WorkflowConnection getOriginalConnection() {
            return originalConnection;
        }

        @Override
        public String toString() {
            // Prints both ends and the original connection, for example "A -> B (original: c)".
            return source + " -> " + target + " (original: " + originalConnection + ")";
        }
    }

    /**
     * Implemented by every nested edge variant, each of which returns the size of the nesting path
     * it was built with.
     */
    public interface EdgeHavingNesting {
        int getNestingLevel();
    }

    /**
     * Joins two element nodes on the same level for one original connection. The constructor
     * accepts only element nodes, so the casts in the getters cannot fail.
     */
    public static class CompositeWorkflowConnectionEdge extends CompositeWorkflowEdge {
        public CompositeWorkflowConnectionEdge(CompositeWorkflowElementNode source, CompositeWorkflowElementNode target, WorkflowConnection connection) {
            super(source, target, connection);
        }

        @Override
        public CompositeWorkflowElementNode getSource() {
            return (CompositeWorkflowElementNode) super.getSource();
        }

        @Override
        public CompositeWorkflowElementNode getTarget() {
            return (CompositeWorkflowElementNode) super.getTarget();
        }
    }

    /**
     * Adds no members; it is told apart from an ordinary connection edge only by its type.
     */
    public static class CompositeWorkflowInputConnectionEdge extends CompositeWorkflowConnectionEdge {
        public CompositeWorkflowInputConnectionEdge(CompositeWorkflowElementNode source, CompositeWorkflowElementNode target, WorkflowConnection connection) {
            super(source, target, connection);
        }
    }

    /**
     * Joins an element node on this level to an element node inside the body of a control node,
     * possibly several levels down.
     */
    public static class CompositeWorkflowIntoNodeInControlEdge extends CompositeWorkflowEdge implements EdgeHavingNesting {
        /**
         * Stored as passed. Its size is the nesting level; a path of two control nodes gives level
         * 2. getControlNodeOnSameLevel reads index 0, which throws on an empty path.
         */
        private final List<CompositeWorkflowControlNode> nestingPath;

        public CompositeWorkflowIntoNodeInControlEdge(CompositeWorkflowElementNode source, CompositeWorkflowElementNode target, WorkflowConnection originalConnection, List<CompositeWorkflowControlNode> nestingPath) {
            super(source, target, originalConnection);
            this.nestingPath = nestingPath;
        }

        /**
         * The nested control element that has its body containing the target of this edge.
         *
         * @return the first element of the nesting path
         */
        public CompositeWorkflowControlNode getControlNodeOnSameLevel() {
            return nestingPath.get(0);
        }

        @Override
        public CompositeWorkflowElementNode getSource() {
            return (CompositeWorkflowElementNode) super.getSource();
        }

        @Override
        public CompositeWorkflowElementNode getTarget() {
            return (CompositeWorkflowElementNode) super.getTarget();
        }

        @Override
        public int getNestingLevel() {
            return nestingPath.size();
        }
    }

    /**
     * Leads from an element node to a control node. toNodeAndConnections names which beginning of
     * the target the edge enters.
     */
    public static class CompositeWorkflowToStartOfControlEdge extends CompositeWorkflowEdge {
        private final ControlNodeAndConnections toNodeAndConnections;

        public CompositeWorkflowToStartOfControlEdge(CompositeWorkflowElementNode source, CompositeWorkflowControlNode target, ControlNodeAndConnections toNodeAndConnections,
                WorkflowConnection originalConnection) {
            super(source, target, originalConnection);
            this.toNodeAndConnections = toNodeAndConnections;
        }

        @Override
        public CompositeWorkflowElementNode getSource() {
            return (CompositeWorkflowElementNode) super.getSource();
        }

        @Override
        public CompositeWorkflowControlNode getTarget() {
            return (CompositeWorkflowControlNode) super.getTarget();
        }

        public ControlNodeAndConnections getToNodeAndConnections() {
            return toNodeAndConnections;
        }
    }

    /**
     * Adds nothing; its type alone separates it from the plain start-of-control edge.
     */
    public static class CompositeWorkflowInputToStartOfControlEdge extends CompositeWorkflowToStartOfControlEdge {
        public CompositeWorkflowInputToStartOfControlEdge(CompositeWorkflowElementNode source, CompositeWorkflowControlNode target, ControlNodeAndConnections toNodeAndConnections,
                WorkflowConnection originalConnection) {
            super(source, target, toNodeAndConnections, originalConnection);
        }
    }

    /**
     * Start-of-control edge whose source lies inside the body of a nested control node. The
     * nesting path gives both the level and, at index 0, the control node on this level.
     */
    public static class CompositeWorkflowToStartOfControlNestedEdge extends CompositeWorkflowToStartOfControlEdge implements EdgeHavingNesting {
        private final List<CompositeWorkflowControlNode> nestingPath;

        public CompositeWorkflowToStartOfControlNestedEdge(CompositeWorkflowElementNode source, CompositeWorkflowControlNode target, ControlNodeAndConnections toNodeAndConnections,
                WorkflowConnection originalConnection, List<CompositeWorkflowControlNode> nestingPath) {
            super(source, target, toNodeAndConnections, originalConnection);
            this.nestingPath = nestingPath;
        }

        /**
         * The nested control element that has its body containing the source of this edge
         *
         * @return the first element of the nesting path
         */
        public CompositeWorkflowControlNode getControlNodeOnSameLevel() {
            // An empty path makes this throw, since get(0) has no element to return.
            return nestingPath.get(0);
        }

        @Override
        public int getNestingLevel() {
            return nestingPath.size();
        }
    }

    /**
     * Leads from a control node to an element node. fromNodeAndConnections names which ending of
     * the source the edge leaves from.
     */
    public static class CompositeWorkflowFromEndOfControlEdge extends CompositeWorkflowEdge {
        private final ControlNodeAndConnections fromNodeAndConnections;

        public CompositeWorkflowFromEndOfControlEdge(CompositeWorkflowControlNode source, CompositeWorkflowElementNode target, ControlNodeAndConnections fromNodeAndConnections,
                WorkflowConnection originalConnection) {
            super(source, target, originalConnection);
            this.fromNodeAndConnections = fromNodeAndConnections;
        }

        @Override
        public CompositeWorkflowControlNode getSource() {
            return (CompositeWorkflowControlNode) super.getSource();
        }

        @Override
        public CompositeWorkflowElementNode getTarget() {
            return (CompositeWorkflowElementNode) super.getTarget();
        }

        public ControlNodeAndConnections getFromNodeAndConnections() {
            return fromNodeAndConnections;
        }
    }

    /**
     * Nested variant of the end-of-control edge. Its nesting level is the size of the given path.
     */
    public static class CompositeWorkflowFromEndOfControlNestedEdge extends CompositeWorkflowFromEndOfControlEdge implements EdgeHavingNesting {
        private final List<CompositeWorkflowControlNode> nestingPath;

        public CompositeWorkflowFromEndOfControlNestedEdge(CompositeWorkflowControlNode source, CompositeWorkflowElementNode target, ControlNodeAndConnections nodeAndConnections,
                WorkflowConnection originalConnection, List<CompositeWorkflowControlNode> nestingPath) {
            super(source, target, nodeAndConnections, originalConnection);
            this.nestingPath = nestingPath;
        }

        @Override
        public int getNestingLevel() {
            return nestingPath.size();
        }
    }

    /**
     * Both ends are control nodes. fromNodeAndConnections and toNodeAndConnections say which
     * beginning or ending on each side the edge uses, and the subclass says whether each is a
     * start or an end.
     */
    public static abstract class CompositeWorkflowFromControlToControlEdge extends CompositeWorkflowEdge {
        private final ControlNodeAndConnections fromNodeAndConnections;
        private final ControlNodeAndConnections toNodeAndConnections;

        public CompositeWorkflowFromControlToControlEdge(CompositeWorkflowControlNode source, CompositeWorkflowControlNode target, ControlNodeAndConnections fromNodeAndConnections,
                ControlNodeAndConnections toNodeAndConnections, WorkflowConnection originalConnection) {
            super(source, target, originalConnection);
            this.fromNodeAndConnections = fromNodeAndConnections;
            this.toNodeAndConnections = toNodeAndConnections;
        }

        @Override
        public CompositeWorkflowControlNode getSource() {
            return (CompositeWorkflowControlNode) super.getSource();
        }

        @Override
        public CompositeWorkflowControlNode getTarget() {
            return (CompositeWorkflowControlNode) super.getTarget();
        }

        public ControlNodeAndConnections getFromNodeAndConnections() {
            return fromNodeAndConnections;
        }

        public ControlNodeAndConnections getToNodeAndConnections() {
            return toNodeAndConnections;
        }
    }

    /**
     * Joins the start of one control node to the start of another.
     */
    public static class CompositeWorkflowFromStartOfControlToStartOfControlEdge extends CompositeWorkflowFromControlToControlEdge {
        public CompositeWorkflowFromStartOfControlToStartOfControlEdge(CompositeWorkflowControlNode source, CompositeWorkflowControlNode target, ControlNodeAndConnections fromNodeAndConnections,
                ControlNodeAndConnections toNodeAndConnections, WorkflowConnection originalConnection) {
            super(source, target, fromNodeAndConnections, toNodeAndConnections, originalConnection);
        }
    }

    /**
     * Nested start-to-start edge. The nesting level is the size of the path.
     */
    public static class CompositeWorkflowFromStartOfControlToStartOfControlNestedEdge extends CompositeWorkflowFromStartOfControlToStartOfControlEdge implements EdgeHavingNesting {
        private final List<CompositeWorkflowControlNode> nestingPath;

        public CompositeWorkflowFromStartOfControlToStartOfControlNestedEdge(CompositeWorkflowControlNode source, CompositeWorkflowControlNode target, ControlNodeAndConnections fromNodeAndConnections,
                ControlNodeAndConnections toNodeAndConnections, WorkflowConnection originalConnection, List<CompositeWorkflowControlNode> nestingPath) {
            super(source, target, fromNodeAndConnections, toNodeAndConnections, originalConnection);
            this.nestingPath = nestingPath;
        }

        @Override
        public int getNestingLevel() {
            return nestingPath.size();
        }
    }

    /**
     * Source and target are the same control node, so this edge loops back on its node in the
     * composite graph. It joins one of the node's beginnings to one of its endings.
     */
    public static class CompositeWorkflowFromStartOfControlToEndOfControlEdge extends CompositeWorkflowFromControlToControlEdge {
        public CompositeWorkflowFromStartOfControlToEndOfControlEdge(CompositeWorkflowControlNode sourceAndTarget, ControlNodeAndConnections fromNodeAndConnections,
                ControlNodeAndConnections toNodeAndConnections, WorkflowConnection originalConnection) {
            super(sourceAndTarget, sourceAndTarget, fromNodeAndConnections, toNodeAndConnections, originalConnection);
        }
    }

    /**
     * Joins the end of one control node to the start of another.
     */
    public static class CompositeWorkflowFromEndOfControlToStartOfControlEdge extends CompositeWorkflowFromControlToControlEdge {
        public CompositeWorkflowFromEndOfControlToStartOfControlEdge(CompositeWorkflowControlNode source, CompositeWorkflowControlNode target, ControlNodeAndConnections fromNodeAndConnections,
                ControlNodeAndConnections toNodeAndConnections, WorkflowConnection originalConnection) {
            super(source, target, fromNodeAndConnections, toNodeAndConnections, originalConnection);
        }
    }

    /**
     * Nested end-to-start edge. The nesting level is the size of the path.
     */
    public static class CompositeWorkflowFromEndOfControlToStartOfControlNestedEdge extends CompositeWorkflowFromEndOfControlToStartOfControlEdge implements EdgeHavingNesting {
        private final List<CompositeWorkflowControlNode> nestingPath;

        public CompositeWorkflowFromEndOfControlToStartOfControlNestedEdge(CompositeWorkflowControlNode source, CompositeWorkflowControlNode target, ControlNodeAndConnections fromNodeAndConnections,
                ControlNodeAndConnections toNodeAndConnections, WorkflowConnection originalConnection, List<CompositeWorkflowControlNode> nestingPath) {
            super(source, target, fromNodeAndConnections, toNodeAndConnections, originalConnection);
            this.nestingPath = nestingPath;
        }

        @Override
        public int getNestingLevel() {
            return nestingPath.size();
        }
    }

    /**
     * Joins the end of one control node to the end of another.
     */
    public static class CompositeWorkflowFromEndOfControlToEndOfControlEdge extends CompositeWorkflowFromControlToControlEdge {
        public CompositeWorkflowFromEndOfControlToEndOfControlEdge(CompositeWorkflowControlNode source, CompositeWorkflowControlNode target, ControlNodeAndConnections fromNodeAndConnections,
                ControlNodeAndConnections toNodeAndConnections, WorkflowConnection originalConnection) {
            super(source, target, fromNodeAndConnections, toNodeAndConnections, originalConnection);
        }
    }

    /**
     * Nested end-to-end edge. The nesting level is the size of the path.
     */
    public static class CompositeWorkflowFromEndOfControlToEndOfControlNestedEdge extends CompositeWorkflowFromEndOfControlToEndOfControlEdge implements EdgeHavingNesting {
        private final List<CompositeWorkflowControlNode> nestingPath;

        public CompositeWorkflowFromEndOfControlToEndOfControlNestedEdge(CompositeWorkflowControlNode source, CompositeWorkflowControlNode target, ControlNodeAndConnections fromNodeAndConnections,
                ControlNodeAndConnections toNodeAndConnections, WorkflowConnection originalConnection, List<CompositeWorkflowControlNode> nestingPath) {
            super(source, target, fromNodeAndConnections, toNodeAndConnections, originalConnection);
            this.nestingPath = nestingPath;
        }

        @Override
        public int getNestingLevel() {
            return nestingPath.size();
        }
    }

    /**
     * Both ends are backcheck control nodes. The ending gives the upstream node the edge leaves
     * from, and the beginning gives the downstream node it reaches. Subclasses narrow those two
     * nodes to element or control types.
     */
    public static abstract class CompositeWorkflowBackcheckEdge extends CompositeWorkflowEdge {
        private final BackcheckEnding ending;
        private final BackcheckBeginning beginning;

        public CompositeWorkflowBackcheckEdge(BackcheckCompositeWorkflowControlNode source, BackcheckCompositeWorkflowControlNode target, BackcheckEnding ending, BackcheckBeginning beginning,
                WorkflowConnection connection) {
            super(source, target, connection);
            this.ending = ending;
            this.beginning = beginning;
        }

        @Override
        public BackcheckCompositeWorkflowControlNode getSource() {
            return (BackcheckCompositeWorkflowControlNode) super.getSource();
        }

        @Override
        public BackcheckCompositeWorkflowControlNode getTarget() {
            return (BackcheckCompositeWorkflowControlNode) super.getTarget();
        }

        public BackcheckEnding getEnding() {
            return ending;
        }

        public BackcheckBeginning getBeginning() {
            return beginning;
        }

        /**
         * Reads the upstream node of the stored ending rather than the edge's source.
         */
        public CompositeWorkflowNode getFromInSource() {
            return ending.getUpstreamNode();
        }

        /**
         * Reads the downstream node of the stored beginning rather than the edge's target.
         */
        public CompositeWorkflowNode getToInTarget() {
            return beginning.getDownstreamNode();
        }

        public WorkflowNode getFromOriginalNode() {
            return ending.getUpstreamOriginalNode();
        }

        public WorkflowNode getToOriginalNode() {
            return beginning.getDownstreamOriginalNode();
        }
    }

    /**
     * Both inner nodes are element nodes. The constructor does not check this, so the casts below
     * throw ClassCastException if isUpstreamControl or isDownstreamControl was true.
     */
    public static class CompositeWorkflowBackcheckFromElementToElementEdge extends CompositeWorkflowBackcheckEdge {
        public CompositeWorkflowBackcheckFromElementToElementEdge(BackcheckCompositeWorkflowControlNode source, BackcheckCompositeWorkflowControlNode target, BackcheckEnding ending,
                BackcheckBeginning beginning, WorkflowConnection connection) {
            super(source, target, ending, beginning, connection);
        }

        @Override
        public CompositeWorkflowElementNode getFromInSource() {
            return (CompositeWorkflowElementNode) super.getFromInSource();
        }

        @Override
        public CompositeWorkflowElementNode getToInTarget() {
            return (CompositeWorkflowElementNode) super.getToInTarget();
        }
    }

    /**
     * Both inner nodes are control nodes. The two extra pairs say which beginning or ending of
     * each inner control node the edge uses.
     */
    public static class CompositeWorkflowBackcheckFromControlToControlEdge extends CompositeWorkflowBackcheckEdge {
        private final ControlNodeAndConnections fromNodeAndConnections;
        private final ControlNodeAndConnections toNodeAndConnections;

        public CompositeWorkflowBackcheckFromControlToControlEdge(BackcheckCompositeWorkflowControlNode source, BackcheckCompositeWorkflowControlNode target, BackcheckEnding ending,
                BackcheckBeginning beginning, ControlNodeAndConnections fromNodeAndConnections, ControlNodeAndConnections toNodeAndConnections, WorkflowConnection connection) {
            super(source, target, ending, beginning, connection);
            this.fromNodeAndConnections = fromNodeAndConnections;
            this.toNodeAndConnections = toNodeAndConnections;
        }

        @Override
        public CompositeWorkflowControlNode getFromInSource() {
            // Throws ClassCastException if the ending's upstream node is an element node; the
            // constructor does not check this.
            return (CompositeWorkflowControlNode) super.getFromInSource();
        }

        @Override
        public CompositeWorkflowControlNode getToInTarget() {
            return (CompositeWorkflowControlNode) super.getToInTarget();
        }

        public ControlNodeAndConnections getFromNodeAndConnections() {
            return fromNodeAndConnections;
        }

        public ControlNodeAndConnections getToNodeAndConnections() {
            return toNodeAndConnections;
        }
    }

    /**
     * Leaves from a control node inside the source and reaches an element node inside the target.
     * Only the control side carries a ControlNodeAndConnections.
     */
    public static class CompositeWorkflowBackcheckFromControlToElementEdge extends CompositeWorkflowBackcheckEdge {
        private final ControlNodeAndConnections fromNodeAndConnections;

        public CompositeWorkflowBackcheckFromControlToElementEdge(BackcheckCompositeWorkflowControlNode source, BackcheckCompositeWorkflowControlNode target, BackcheckEnding ending,
                BackcheckBeginning beginning, ControlNodeAndConnections fromNodeAndConnections, WorkflowConnection connection) {
            super(source, target, ending, beginning, connection);
            this.fromNodeAndConnections = fromNodeAndConnections;
        }

        @Override
        public CompositeWorkflowControlNode getFromInSource() {
            return (CompositeWorkflowControlNode) super.getFromInSource();
        }

        @Override
        public CompositeWorkflowElementNode getToInTarget() {
            return (CompositeWorkflowElementNode) super.getToInTarget();
        }

        public ControlNodeAndConnections getFromNodeAndConnections() {
            return fromNodeAndConnections;
        }
    }

    /**
     * Leaves from an element node inside the source and reaches a control node inside the target.
     * Only the control side carries a ControlNodeAndConnections.
     */
    public static class CompositeWorkflowBackcheckFromElementToControlEdge extends CompositeWorkflowBackcheckEdge {
        private final ControlNodeAndConnections toNodeAndConnections;

        public CompositeWorkflowBackcheckFromElementToControlEdge(BackcheckCompositeWorkflowControlNode source, BackcheckCompositeWorkflowControlNode target, BackcheckEnding ending,
                BackcheckBeginning beginning, ControlNodeAndConnections toNodeAndConnections, WorkflowConnection connection) {
            super(source, target, ending, beginning, connection);
            this.toNodeAndConnections = toNodeAndConnections;
        }

        @Override
        public CompositeWorkflowElementNode getFromInSource() {
            return (CompositeWorkflowElementNode) super.getFromInSource();
        }

        @Override
        public CompositeWorkflowControlNode getToInTarget() {
            // Throws ClassCastException if the beginning's downstream node is an element node; the
            // constructor does not check this.
            return (CompositeWorkflowControlNode) super.getToInTarget();
        }

        public ControlNodeAndConnections getToNodeAndConnections() {
            return toNodeAndConnections;
        }
    }
}
