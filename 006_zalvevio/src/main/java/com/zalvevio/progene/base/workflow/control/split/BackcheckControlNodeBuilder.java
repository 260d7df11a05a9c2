package com.zalvevio.progene.base.workflow.control.split;

import com.zalvevio.progene.base.workflow.control.split.CompositeWorkflowGraph.BackcheckBeginning;
import com.zalvevio.progene.base.workflow.control.split.CompositeWorkflowGraph.BackcheckCompositeWorkflowControlNode;
import com.zalvevio.progene.base.workflow.control.split.CompositeWorkflowGraph.BackcheckEnding;
import com.zalvevio.progene.base.workflow.control.split.CompositeWorkflowGraph.CompositeWorkflowControlNode;
import com.zalvevio.progene.base.workflow.control.split.CompositeWorkflowGraph.CompositeWorkflowElementNode;
import com.zalvevio.progene.base.workflow.control.split.CompositeWorkflowGraph.CompositeWorkflowNode;
import com.zalvevio.progene.base.workflow.control.split.CompositeWorkflowGraph.CompositeWorkflowPreservedControlElementNode;
import com.zalvevio.progene.base.workflow.control.split.CompositeWorkflowGraph.ConnectedToNode;
import com.zalvevio.progene.base.workflow.control.split.CompositeWorkflowGraph.ControlNodeAndConnections;
import com.zalvevio.progene.base.workflow.control.split.CompositeWorkflowGraph.PreservedControlNodeAndConnections;
import com.zalvevio.progene.base.workflow.control.split.WorkflowGraph.WorkflowEdge;
import com.zalvevio.progene.base.workflow.control.split.WorkflowGraph.WorkflowNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Builder for backcheck control nodes going into some body until {@link #finish()} is invoked.
 */
class BackcheckControlNodeBuilder {
    /** Work in progress */
    private final Collection<ControlNodeAndConnections> beginnings = new ArrayList<>();
    /** Already-built body */
    private Collection<CompositeWorkflowNode> bodyNodes;
    /** Work in progress */
    private final Collection<ControlNodeAndConnections> endings = new ArrayList<>();
    /** Original beginnings */
    private Collection<ControlNodeAndConnections> allBeginnings;
    /** Original endings */
    private Collection<ControlNodeAndConnections> allEndings;
    
    /** {@link WorkflowNode} for elements and the begin-/end-nodes of already-built nested control-nodes in the body */
    private Collection<WorkflowNode> elementsAndNestedControlBeginEnds;
    
    /** Keyed by {@link InputElementConnectionTargetKey} (the connection originating outside and coming inside the body) with distinct incoming nodes in body being the map value */
    private final Map<InputElementConnectionTargetKey, BackcheckBeginning> connectionKeyToBackcheckBeginnings = new HashMap<>();
    
    /** Keyed by {@link ConnectionSourceKey} (the connection going out of the body and the destination outside) with distinct outgoing nodes in body being the map value */
    private final Map<ConnectionSourceKey, BackcheckEnding> connectionKeyToBackcheckEndings = new HashMap<>();
    
    /**
     * Sets the nodes that are in the body.
     * @param bodyNodes nodes in the body
     * @return this builder (builder pattern)
     */
    public BackcheckControlNodeBuilder setBodyNodes(Collection<CompositeWorkflowNode> bodyNodes) {
        // Stored by reference. It must be set before the include methods and finish(), which read
        // it for membership checks.
        this.bodyNodes = bodyNodes;
        return this;
    }
    /**
     * Adds the beginnings (with adjusted connections) from the original workflow graph to the backcheck
     * control node as needed.
     * @param originalBeginnings
     * @return this instance (builder pattern)
     */
    public BackcheckControlNodeBuilder includeOriginalBeginningsWhenApplicable(Collection<ControlNodeAndConnections> originalBeginnings) {
        // Kept unfiltered for finish(). finish() throws if this method was never called.
        this.allBeginnings = originalBeginnings;
        for (ControlNodeAndConnections originalBeginning : originalBeginnings) {
            Collection<ConnectedToNode> inThis = selectConnectedToNodesInThis(originalBeginning);
            // Only connections to nodes in this body are kept. A beginning with none is dropped,
            // unless it is a preserved one whose own element node lies in this body; that one is
            // added unfiltered.
            if (inThis.size() > 0) {
                ControlNodeAndConnections beginning = new ControlNodeAndConnections(
                        originalBeginning.getWorkflowNode(),
                        inThis
                        );
                this.beginnings.add(beginning);
            } else if (isPreservedAndInThis(originalBeginning)) {
                // a preserved iterate in this body is also added as beginning
                this.beginnings.add(originalBeginning);
            }
        }
        return this;
    }
    /**
     * Adds the endings (with adjusted connections) from the original workflow graph to the backcheck control node as needed.
     * @param originalEndings
     * @return this instance (builder pattern)
     */
    public BackcheckControlNodeBuilder includeOriginalEndingsWhenApplicable(Collection<ControlNodeAndConnections> originalEndings) {
        // Kept unfiltered for finish(). finish() throws if this method was never called.
        this.allEndings = originalEndings;
        for (ControlNodeAndConnections originalEnding : originalEndings) {
            Collection<ConnectedToNode> inThis = selectConnectedToNodesInThis(originalEnding);
            if (inThis.size() > 0) {
                ControlNodeAndConnections ending = new ControlNodeAndConnections(
                        originalEnding.getWorkflowNode(),
                        inThis
                        );
                this.endings.add(ending);
            } else if (isPreservedAndInThis(originalEnding)) {
                // a preserved control in this body is also added as ending
                this.endings.add(originalEnding);
            }
        }
        return this;
    }
    /**
     * Scans the composite graph, adds backcheck beginnings and endings as needed.
     * @return this builder for further configuration (builder pattern)
     */
    public BackcheckControlNodeBuilder createBackcheckEndpointsAsNeeded(BackcheckControlNodeBuilder otherBuilderToCheckForMovedElements) {
        // The other builder's body must already be set. Its node set is computed once and reused
        // across calls.
        otherBuilderToCheckForMovedElements.ensureInitElementsAndNestedControlBeginEnds();
        Collection<WorkflowNode> otherElementsAndNestedControlBeginEnds = otherBuilderToCheckForMovedElements.elementsAndNestedControlBeginEnds;
        for (CompositeWorkflowNode bodyNode : this.bodyNodes) {
            // Not walking controls since they are split (nested), instead just looking for elements and control begin/end
            if (bodyNode instanceof CompositeWorkflowElementNode) {
                WorkflowNode originalNode = ((CompositeWorkflowElementNode)bodyNode).getOriginalNode();
                // Incoming edges of a begin control and outgoing edges of an end control never
                // yield backcheck endpoints here.
                if (!originalNode.isBeginControl()) {
                    Collection<WorkflowEdge> incomingEdges = originalNode.getIncomingEdges();
                    createBackcheckBeginningsForEdgesInOtherControl(bodyNode, incomingEdges, otherElementsAndNestedControlBeginEnds);
                }
                if (!originalNode.isEndControl()) {
                    Collection<WorkflowEdge> outgoingEdges = originalNode.getOutgoingEdges();
                    createBackcheckEndingsForEdgesInOtherControl(bodyNode, outgoingEdges, otherElementsAndNestedControlBeginEnds);
                }
            } else if (bodyNode instanceof CompositeWorkflowControlNode) {
                CompositeWorkflowControlNode controlNode = (CompositeWorkflowControlNode) bodyNode;
                
                // For a nested control, only edges into its beginnings and out of its endings
                // cross this body's boundary. The endpoint records the nested control node, not
                // the inner workflow node.
                Collection<ControlNodeAndConnections> curBeginnings = controlNode.getBeginnings();
                for (ControlNodeAndConnections each : curBeginnings) {
                    Collection<WorkflowEdge> incomingEdges = each.getWorkflowNode().getIncomingEdges();
                    createBackcheckBeginningsForEdgesInOtherControl(bodyNode, incomingEdges, otherElementsAndNestedControlBeginEnds);
                }
                Collection<ControlNodeAndConnections> curEndings = controlNode.getEndings();
                for (ControlNodeAndConnections each : curEndings) {
                    Collection<WorkflowEdge> outgoingEdges = each.getWorkflowNode().getOutgoingEdges();
                    createBackcheckEndingsForEdgesInOtherControl(bodyNode, outgoingEdges, otherElementsAndNestedControlBeginEnds);
                }
            }
        }
        
        return this;
    }
    /**
     * Returns the built node.
     * @return built node
     */
    public BackcheckCompositeWorkflowControlNode finish() {
        // Checks run in this order: missing body nodes are reported before missing original
        // beginnings or endings.
        checkBodyNodes();
        CompositeWorkflowGraph body = new CompositeWorkflowGraph();
        for (CompositeWorkflowNode bodyNode : this.bodyNodes) {
            body.addNode(bodyNode);
        }
        // There is one backcheck beginning per distinct connection key and one backcheck ending
        // per distinct source key.
        Collection<BackcheckBeginning> backcheckBeginnings = this.connectionKeyToBackcheckBeginnings.values();
        Collection<BackcheckEnding> backcheckEndings = this.connectionKeyToBackcheckEndings.values();
        if (allBeginnings == null) {
            throw new CompositeWorkflowGraphException("Original beginnings have not been set");
        }
        if (allEndings == null) {
            throw new CompositeWorkflowGraphException("Original endings have not been set");
        }
        return new BackcheckCompositeWorkflowControlNode(
                this.beginnings, body, this.endings, backcheckBeginnings, backcheckEndings, allBeginnings, allEndings
                );
    }
    /**
     * Creates a {@link BackcheckBeginning} for an output-connection (widget or channel) in another control
     * that goes to an input in this control.
     * @param downstreamNode node in this control that the incoming edge goes to
     * @param incomingEdges edge(s) coming from the left side
     * @param otherElementsAndNestedControlBeginEnds elements in the other backcheck body
     */
    private void createBackcheckBeginningsForEdgesInOtherControl(
            CompositeWorkflowNode downstreamNode,
            Collection<WorkflowEdge> incomingEdges,
            Collection<WorkflowNode> otherElementsAndNestedControlBeginEnds
            ) {
        for (WorkflowEdge incomingEdge : incomingEdges) {
            // Only edges whose source lies in the other body count. contains() is a linear scan of
            // a list.
            if (otherElementsAndNestedControlBeginEnds.contains(incomingEdge.getFrom())) {
                InputElementConnectionTargetKey connectionKey = new InputElementConnectionTargetKey(incomingEdge.getConnection());
                // The first edge per key wins. Later edges with an equal key keep the original
                // downstream node.
                if (!this.connectionKeyToBackcheckBeginnings.containsKey(connectionKey)) {
                    BackcheckBeginning newBackcheckBeginnings = new BackcheckBeginning(downstreamNode, incomingEdge.getTo(), connectionKey);
                    this.connectionKeyToBackcheckBeginnings.put(connectionKey, newBackcheckBeginnings);
                }
            }
        }
    }
    /**
     * Creates a {@link BackcheckEnding} for an output-connection (widget or channel) in this control
     * that goes to an input in another control.
     * @param upstreamNode node in this control that the outgoing edge comes from
     * @param outgoingEdges edge(s) going to the right side
     * @param otherElementsAndNestedControlBeginEnds elements in the other backcheck body
     */
    private void createBackcheckEndingsForEdgesInOtherControl(
            CompositeWorkflowNode upstreamNode,
            Collection<WorkflowEdge> outgoingEdges,
            Collection<WorkflowNode> otherElementsAndNestedControlBeginEnds
            ) {
        for (WorkflowEdge outgoingEdge : outgoingEdges) {
            // Only edges whose target lies in the other body count.
            if (otherElementsAndNestedControlBeginEnds.contains(outgoingEdge.getTo())) {
                ConnectionSourceKey connectionKey = new ConnectionSourceKey(outgoingEdge.getConnection());
                // Keys compare by source only, so several connections from the same output into
                // the other body yield a single ending.
                if (!this.connectionKeyToBackcheckEndings.containsKey(connectionKey)) {
                    BackcheckEnding newBackcheckEndings = new BackcheckEnding(upstreamNode, outgoingEdge.getFrom(), connectionKey);
                    this.connectionKeyToBackcheckEndings.put(connectionKey, newBackcheckEndings);
                }
            }
        }
    }
    /**
     * Returns the key to endings etc. of the input control-node and connections which are connected to
     * the body associated with this instance.
     * @param cnc control node and connections coming in
     * @return beginnings, i.e. the keys to endings etc. from this node into the body
     */
    private Collection<ConnectedToNode> selectConnectedToNodesInThis(ControlNodeAndConnections cnc) {
        // Returns a new list in input order. It is empty when no connected node is in this body.
        Collection<ConnectedToNode> connectedToNodes = cnc.getConnectedToNodes();
        Collection<ConnectedToNode> connectedToNodesInThis = new ArrayList<>();
        for (ConnectedToNode connectedToNode : connectedToNodes) {
            checkBodyNodes();
            CompositeWorkflowNode node = connectedToNode.getNode();
            if (this.bodyNodes.contains(node)) {
                connectedToNodesInThis.add(connectedToNode);
            }
        }
        return connectedToNodesInThis;
    }
    /**
     * Returns true if the control node is a {@link PreservedControlNodeAndConnections}
     * and that part of the body.
     * @param cnc the node to check
     * @return true if the node is preserved and in the body of this instance
     */
    private boolean isPreservedAndInThis(ControlNodeAndConnections cnc) {
        if (cnc instanceof PreservedControlNodeAndConnections) {
            // Membership is tested with the preserved control element node, not the workflow node.
            CompositeWorkflowPreservedControlElementNode controlElementNode = ((PreservedControlNodeAndConnections)cnc).getControlElementNode();
            return this.bodyNodes.contains(controlElementNode);
        }
        return false;
    }

    /**
     * Initializes {@link #elementsAndNestedControlBeginEnds}.
     */
    private void ensureInitElementsAndNestedControlBeginEnds() {
        // Computed only once; a later setBodyNodes() call does not refresh it.
        if (this.elementsAndNestedControlBeginEnds != null) {
            return;
        }
        checkBodyNodes();
        Collection<WorkflowNode> result = new ArrayList<>();
        for (CompositeWorkflowNode bodyNode : this.bodyNodes) {
            // Not walking controls since they are split (nested), instead just looking for elements and control begin/end
            if (bodyNode instanceof CompositeWorkflowElementNode) {
                // Nested controls add only their begin and end workflow nodes; their inner bodies
                // are not flattened.
                result.add(((CompositeWorkflowElementNode)bodyNode).getOriginalNode());
            } else if (bodyNode instanceof CompositeWorkflowControlNode) {
                CompositeWorkflowControlNode controlNode = (CompositeWorkflowControlNode) bodyNode;
                Collection<ControlNodeAndConnections> nestedBeginnings = controlNode.getBeginnings();
                for (ControlNodeAndConnections beginning : nestedBeginnings) {
                    result.add(beginning.getWorkflowNode());
                }
                Collection<ControlNodeAndConnections> nestedEndings = controlNode.getEndings();
                for (ControlNodeAndConnections ending : nestedEndings) {
                    result.add(ending.getWorkflowNode());
                }
            }
        }
        this.elementsAndNestedControlBeginEnds = result;
    }
    /**
     * Throws an exception if {@link #bodyNodes} has not been initialized.
     */
    private void checkBodyNodes() {
        if (this.bodyNodes == null) {
            throw new CompositeWorkflowGraphException("Nodes for the body have not been set");
        }
    }
    
}
