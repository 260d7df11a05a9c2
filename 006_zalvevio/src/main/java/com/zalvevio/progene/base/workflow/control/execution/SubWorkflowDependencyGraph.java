/*
 * Builds a per-sub-workflow index over a sub-workflow graph in the constructor, then answers
 * read-only queries against it. Each graph node gets a DependencyNode keyed by its SubWorkflowKey.
 * Each edge is filed by its type: cross-sub-workflow edges go on both the owning source node and
 * the owning target node, input edges go on their target, and output edges go on their source. The
 * query methods look a sub-workflow up by key. They then turn the stored connections into
 * upstream, downstream, pair, original-input or original-output dependency objects by checking the
 * concrete source or target type. All state lives in the one map, which the constructor fills
 * completely before any query can run.
 */
package com.zalvevio.progene.base.workflow.control.execution;

import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.BeginControlAsConnectionSource;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.BeginControlInEmptySubWorkflowConnectionTarget;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.ConnectionSourceWithOwner;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.ConnectionTargetWithOwner;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.CrossSubWorkflowConnection;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.CrossSubWorkflowConnectionNested;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.EndControlAsConnectionTarget;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.EndControlInEmptyConnectionSource;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.InputElementConnectionTarget;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.InputToSubWorkflowConnection;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.OriginalWorkflowInputElement;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.OriginalWorkflowOutputElement;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.OutputElementConnectionSource;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.OutputFromSubWorkflowConnection;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.SubWorkflow;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.SubWorkflowConnection;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.SubWorkflowGraph;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.SubWorkflowKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * The sub-workflow dependency graph is a copy of the sub-workflow graph
 * but with references from input/output elements replaced by references
 * to the owning sub-workflow.
 */
class SubWorkflowDependencyGraph {

    /**
     * Keyed by each node's SubWorkflowKey. Connection owners and query arguments are both resolved
     * through this key, so every lookup depends on key equality rather than object identity.
     */
    private final Map<SubWorkflowKey, DependencyNode> subWorkflowToDependencyNode;

    public SubWorkflowDependencyGraph(SubWorkflowGraph subWorkflowGraph) {
        subWorkflowToDependencyNode = new HashMap<SubWorkflowKey, DependencyNode>();
        Collection<SubWorkflow> swfgNodes = subWorkflowGraph.getNodes();
        // Nodes go in first so that every owner lookup in the edge loop below can find its node.
        // If two nodes share a key, the later put replaces the earlier node.
        for (SubWorkflow sfwgNode : swfgNodes) {
            SubWorkflowKey key = sfwgNode.getKey();
            subWorkflowToDependencyNode.put(key, new DependencyNode(sfwgNode));
        }
        Collection<SubWorkflowConnection<?, ?>> swfgEdges = subWorkflowGraph.getEdges();
        // Edges of any other connection type are skipped without error. If an edge's owner key has
        // no node, get returns null and the following add call fails with a NullPointerException.
        for (SubWorkflowConnection<?, ?> swfgEdge : swfgEdges) {
            if (swfgEdge instanceof CrossSubWorkflowConnection) { // superset of CrossSubWorkflowConnectionNested
                CrossSubWorkflowConnection crossConnection = (CrossSubWorkflowConnection) swfgEdge;
                ConnectionSourceWithOwner swfgSource = crossConnection.getSource();
                DependencyNode source = subWorkflowToDependencyNode.get(swfgSource.getOwner());
                // The same connection object is stored on both ends. This is what lets the pair
                // queries build the same pair whether they start from the upstream side or the
                // downstream side.
                source.addOutgoingConnection(crossConnection);
                ConnectionTargetWithOwner swfgTarget = crossConnection.getTarget();
                DependencyNode target = subWorkflowToDependencyNode.get(swfgTarget.getOwner());
                target.addIncomingConnection(crossConnection);
            } else if (swfgEdge instanceof InputToSubWorkflowConnection) {
                InputToSubWorkflowConnection inputConnection = (InputToSubWorkflowConnection) swfgEdge;
                ConnectionTargetWithOwner swfgTarget = inputConnection.getTarget();
                DependencyNode target = subWorkflowToDependencyNode.get(swfgTarget.getOwner());
                // Input edges have no owning sub-workflow on the source side, so only the target
                // node records them. They do not count as incoming cross connections.
                target.addOriginalInputConnection(inputConnection);
            } else if (swfgEdge instanceof OutputFromSubWorkflowConnection) {
                OutputFromSubWorkflowConnection outputConnection = (OutputFromSubWorkflowConnection) swfgEdge;
                ConnectionSourceWithOwner swfgSource = outputConnection.getSource();
                DependencyNode source = subWorkflowToDependencyNode.get(swfgSource.getOwner());
                // Output edges are recorded only on the source node, because their target is an
                // element of the original workflow rather than a sub-workflow.
                source.addOriginalOutputConnection(outputConnection);
            }
        }
    }

    /**
     * @return All workflows which have no incoming dependencies
     *
     * @throws ControlWorkflowUnexpectedExecutionException if all workflows have incoming dependencies
     */
    public Collection<SubWorkflow> getWorkflowsWithoutUpstreamDependencies() throws ControlWorkflowUnexpectedExecutionException {
        // Only cross connections count as dependencies here, so a sub-workflow fed solely by
        // original input connections still qualifies. Result order follows HashMap iteration and
        // is not fixed.
        Collection<SubWorkflow> result = new ArrayList<SubWorkflow>();
        for (DependencyNode executionNode : subWorkflowToDependencyNode.values()) {
            if (!executionNode.hasIncomingCrossConnections()) {
                result.add(executionNode.getSubWorkflow());
            }
        }
        // Also thrown for a graph with no nodes, because the map is then empty and so is the
        // result. Otherwise an empty result means every node has at least one incoming cross
        // connection, as happens when sub-workflows feed each other in a cycle.
        if (result.isEmpty()) {
            throw new ControlWorkflowUnexpectedExecutionException("No workflows without incoming dependencies");
        }
        return result;
    }

    /**
     * @return The workflows which have incoming dependencies, all of them nested
     * (any non-nested upstream dependency excludes the workflow)
     */
    public Collection<SubWorkflow> getWorkflowsWithOnlyNestedUpstreamDependencies() {
        Collection<SubWorkflow> result = new ArrayList<SubWorkflow>();
        for (DependencyNode executionNode : subWorkflowToDependencyNode.values()) {
            // Nodes with no incoming cross connections are left out, so this result never overlaps
            // getWorkflowsWithoutUpstreamDependencies.
            if (!executionNode.hasIncomingCrossConnections()) {
                continue;
            }
            boolean allIncomingAreNested = true;
            Collection<CrossSubWorkflowConnection> incomingConnections = executionNode.getIncomingConnections();
            // Example: a node with two nested incoming connections is kept. A node with one nested
            // and one plain connection is dropped as soon as the plain one is reached, and the
            // break skips the rest.
            for (CrossSubWorkflowConnection incomingConnection : incomingConnections) {
                if (!(incomingConnection instanceof CrossSubWorkflowConnectionNested)) {
                    allIncomingAreNested = false;
                    break;
                }
            }
            if (allIncomingAreNested) {
                result.add(executionNode.getSubWorkflow());
            }
        }
        return result;
    }

    public Collection<UpstreamDependency> getUpstreamDependencies(SubWorkflow subWorkflow) {
        // Throws ControlWorkflowUnexpectedExecutionException for a sub-workflow whose key is not
        // in the graph. A known sub-workflow with no incoming cross connections gives an empty
        // list.
        DependencyNode dependencyNode = getDependencyNode(subWorkflow);
        Collection<CrossSubWorkflowConnection> incomingConnections = dependencyNode.getIncomingConnections();
        Collection<UpstreamDependency> result = new ArrayList<UpstreamDependency>(incomingConnections.size());
        for (CrossSubWorkflowConnection incomingConnection : incomingConnections) {
            // Each incoming connection is described by its source side. There is one entry per
            // connection, even when two connections come from the same upstream sub-workflow.
            UpstreamDependency dependency = toUpstreamDependency(incomingConnection);
            result.add(dependency);
        }
        return result;
    }

    public Collection<DownstreamDependency> getDownstreamDependencies(SubWorkflow subWorkflow) {
        DependencyNode dependencyNode = getDependencyNode(subWorkflow);
        Collection<CrossSubWorkflowConnection> outgoingConnections = dependencyNode.getOutgoingConnections();
        Collection<DownstreamDependency> result = new ArrayList<DownstreamDependency>(outgoingConnections.size());
        for (CrossSubWorkflowConnection outgoingConnection : outgoingConnections) {
            // Each outgoing connection is described by its target side, which carries the target
            // sub-workflow and the connection's nesting level.
            DownstreamDependency dependency = toDownstreamDependency(outgoingConnection);
            result.add(dependency);
        }
        return result;
    }

    public Collection<DependencyPair> getDependencyPairsByDownstream(SubWorkflow downstreamSubWorkflow) {
        DependencyNode dependencyNode = getDependencyNode(downstreamSubWorkflow);
        Collection<CrossSubWorkflowConnection> incomingConnections = dependencyNode.getIncomingConnections();
        Collection<DependencyPair> result = new ArrayList<DependencyPair>(incomingConnections.size());
        for (CrossSubWorkflowConnection incomingConnection : incomingConnections) {
            // Both views are built from the same incoming connection, so each pair links an input
            // of this sub-workflow to the upstream source that feeds it.
            DownstreamDependency downstream = toDownstreamDependency(incomingConnection);
            UpstreamDependency upstream = toUpstreamDependency(incomingConnection);
            result.add(new DependencyPair(downstream, upstream));
        }
        return result;
    }

    public Collection<DependencyPair> getDependencyPairsByUpstream(SubWorkflow upstreamSubWorkflow) {
        DependencyNode dependencyNode = getDependencyNode(upstreamSubWorkflow);
        Collection<CrossSubWorkflowConnection> outgoingConnections = dependencyNode.getOutgoingConnections();
        Collection<DependencyPair> result = new ArrayList<DependencyPair>(outgoingConnections.size());
        for (CrossSubWorkflowConnection outgoingConnection : outgoingConnections) {
            // Mirrors getDependencyPairsByDownstream but is driven by outgoing connections. A
            // connection from A to B yields an equal pair from A's query here and from B's
            // downstream query.
            DownstreamDependency downstream = toDownstreamDependency(outgoingConnection);
            UpstreamDependency upstream = toUpstreamDependency(outgoingConnection);
            result.add(new DependencyPair(downstream, upstream));
        }
        return result;
    }

    public Collection<OriginalInputDependency> getOriginalInputDependencies(SubWorkflow downstreamSubWorkflow) {
        DependencyNode dependencyNode = getDependencyNode(downstreamSubWorkflow);
        Collection<InputToSubWorkflowConnection> originalInputConnections = dependencyNode.getOriginalInputConnections();
        Collection<OriginalInputDependency> result = new ArrayList<OriginalInputDependency>(originalInputConnections.size());
        for (InputToSubWorkflowConnection originalInputConnection : originalInputConnections) {
            // Original input connections are kept apart from cross connections, so none of these
            // appear in getUpstreamDependencies.
            OriginalInputDependency originalInputDependency = toOriginalInputDependency(originalInputConnection);
            result.add(originalInputDependency);
        }
        return result;
    }

    public Collection<OriginalOutputDependency> getOriginalOutputDependencies(SubWorkflow upstreamSubWorkflow) {
        DependencyNode dependencyNode = getDependencyNode(upstreamSubWorkflow);
        Collection<OutputFromSubWorkflowConnection> originalOutputConnections = dependencyNode.getOriginalOutputConnections();
        Collection<OriginalOutputDependency> result = new ArrayList<OriginalOutputDependency>(originalOutputConnections.size());
        for (OutputFromSubWorkflowConnection originalOutputConnection : originalOutputConnections) {
            // Reads the list the constructor filed on the source node. Cross connections leaving
            // the same sub-workflow are returned by getDownstreamDependencies instead.
            OriginalOutputDependency originalOutputDependency = toOriginalOutputDependency(originalOutputConnection);
            result.add(originalOutputDependency);
        }
        return result;
    }

    //
    // Helper methods
    //

    private UpstreamDependency toUpstreamDependency(CrossSubWorkflowConnection connection) {

        ConnectionSourceWithOwner source = connection.getSource();
        // Resolves the owner key back to the SubWorkflow held in the map rather than using the
        // owner directly. An unknown key throws ControlWorkflowUnexpectedExecutionException.
        SubWorkflow sourceSubWorkflow = getSubWorkflow(source.getOwner());
        Integer priority = connection.getPriority();

        UpstreamDependency dependency;
        // The checks run in this order, and the first matching source type decides the subclass. A
        // source of any other type throws UnsupportedOperationException, naming its simple class
        // name.
        if (source instanceof OutputElementConnectionSource) {
            OutputElementConnectionSource outputElementSource = (OutputElementConnectionSource) source;
            dependency = new UpstreamDependencyNonEmptyWorkflow(sourceSubWorkflow, priority, outputElementSource);
        } else if (source instanceof EndControlInEmptyConnectionSource) {
            EndControlInEmptyConnectionSource endControl = (EndControlInEmptyConnectionSource) source;
            dependency = new UpstreamDependencyEmptyWorkflow(sourceSubWorkflow, priority, endControl);
        } else if (source instanceof BeginControlAsConnectionSource) {
            BeginControlAsConnectionSource beginControl = (BeginControlAsConnectionSource) source;
            dependency = new UpstreamDependencyWithBeginControl(sourceSubWorkflow, priority, beginControl);
        } else {
            throw new UnsupportedOperationException("Unexpected source " + source.getClass().getSimpleName());
        }
        return dependency;
    }

    private DownstreamDependency toDownstreamDependency(CrossSubWorkflowConnection outgoingConnection) {

        ConnectionTargetWithOwner target = outgoingConnection.getTarget();
        SubWorkflow targetSubWorkflow = getSubWorkflow(target.getOwner());
        // Example: a plain cross connection gives level 0, while a
        // CrossSubWorkflowConnectionNested reporting level 2 passes 2 to whichever downstream
        // subclass is built.
        final int nestingLevel;
        if (outgoingConnection instanceof CrossSubWorkflowConnectionNested) {
            CrossSubWorkflowConnectionNested nestedConnection = (CrossSubWorkflowConnectionNested) outgoingConnection;
            nestingLevel = nestedConnection.getNestingLevel();
        } else {
            nestingLevel = 0;
        }

        DownstreamDependency dependency;
        // Dispatches on the target type the way toUpstreamDependency dispatches on the source:
        // input element, begin control of an empty sub-workflow, or end control. No priority is
        // passed on this side.
        if (target instanceof InputElementConnectionTarget) {
            InputElementConnectionTarget inputElementTarget = (InputElementConnectionTarget) target;
            dependency = new DownstreamDependencyNonEmptyWorkflow(targetSubWorkflow, nestingLevel, inputElementTarget);
        } else if (target instanceof BeginControlInEmptySubWorkflowConnectionTarget) {
            BeginControlInEmptySubWorkflowConnectionTarget beginControl = (BeginControlInEmptySubWorkflowConnectionTarget) target;
            dependency = new DownstreamDependencyEmptyWorkflow(targetSubWorkflow, nestingLevel, beginControl);
        } else if (target instanceof EndControlAsConnectionTarget) {
            EndControlAsConnectionTarget endControl = (EndControlAsConnectionTarget) target;
            dependency = new DownstreamDependencyWithEndControl(targetSubWorkflow, nestingLevel, endControl);
        } else {
            throw new UnsupportedOperationException("Unexpected target " + target.getClass().getSimpleName());
        }
        return dependency;
    }

    private OriginalInputDependency toOriginalInputDependency(InputToSubWorkflowConnection originalInputConnection) {

        // The source is an element of the original workflow, not a sub-workflow, so unlike the
        // cross-connection converters this one does no owner lookup through the map.
        OriginalWorkflowInputElement source = originalInputConnection.getSource();
        ConnectionTargetWithOwner target = originalInputConnection.getTarget();
        Integer priority = originalInputConnection.getPriority();

        OriginalInputDependency dependency;
        // Only two target types are accepted. An end-control target, which is valid for cross
        // connections, throws UnsupportedOperationException here.
        if (target instanceof InputElementConnectionTarget) {
            InputElementConnectionTarget inputElementTarget = (InputElementConnectionTarget) target;
            dependency = new OriginalInputDependencyNonEmptyWorkflow(source, priority, inputElementTarget);
        } else if (target instanceof BeginControlInEmptySubWorkflowConnectionTarget) {
            BeginControlInEmptySubWorkflowConnectionTarget beginControl = (BeginControlInEmptySubWorkflowConnectionTarget) target;
            dependency = new OriginalInputDependencyEmptyWorkflow(source, priority, beginControl);
        } else {
            throw new UnsupportedOperationException("Unexpected target " + target.getClass().getSimpleName());
        }
        return dependency;
    }

    private OriginalOutputDependency toOriginalOutputDependency(OutputFromSubWorkflowConnection originalOutputConnection) {

        ConnectionSourceWithOwner source = originalOutputConnection.getSource();
        OriginalWorkflowOutputElement target = originalOutputConnection.getTarget();
        // Only the original element behind the output target is kept, and unlike the input
        // converter the connection's priority is not read.
        WorkflowElement originalElement = target.getOriginalElement();

        OriginalOutputDependency dependency;
        // Accepts the same three source types as toUpstreamDependency, each mapped to its
        // original-output subclass, and throws for any other.
        if (source instanceof OutputElementConnectionSource) {
            OutputElementConnectionSource outputElementSource = (OutputElementConnectionSource) source;
            dependency = new OriginalOutputDependencyNonEmptyWorkflow(originalElement, outputElementSource);
        } else if (source instanceof EndControlInEmptyConnectionSource) {
            EndControlInEmptyConnectionSource endControl = (EndControlInEmptyConnectionSource) source;
            dependency = new OriginalOutputDependencyEmptyWorkflow(originalElement, endControl);
        } else if (source instanceof BeginControlAsConnectionSource) {
            BeginControlAsConnectionSource beginControl = (BeginControlAsConnectionSource) source;
            dependency = new OriginalOutputDependencyOnBeginControl(originalElement, beginControl);
        } else {
            throw new UnsupportedOperationException("Unexpected source " + source.getClass().getSimpleName());
        }
        return dependency;
    }

    private DependencyNode getDependencyNode(SubWorkflow subWorkflow) {
        // The lookup is by key, so any SubWorkflow whose key equals a stored key finds the node,
        // even if it is not the same object held in the graph.
        SubWorkflowKey key = subWorkflow.getKey();
        DependencyNode dependencyNode = subWorkflowToDependencyNode.get(key);
        if (dependencyNode == null) {
            throw new ControlWorkflowUnexpectedExecutionException("Unexpected sub-workflow " + subWorkflow);
        }
        return dependencyNode;
    }

    private SubWorkflow getSubWorkflow(SubWorkflowKey key) {
        // Fails the same way as getDependencyNode but reports the key, since the converters that
        // call this know only the owner key.
        DependencyNode dependencyNode = subWorkflowToDependencyNode.get(key);
        if (dependencyNode == null) {
            throw new ControlWorkflowUnexpectedExecutionException(
                    "Unexpected sub-workflow key " + key);
        }
        return dependencyNode.getSubWorkflow();
    }

    //
    // Helper Class
    //

    private static class DependencyNode {

        /**
         * Per-sub-workflow record. The four lists are filled only by the graph constructor through
         * the add methods and are only read afterwards.
         */
        private final SubWorkflow subWorkflow;
        private final Collection<CrossSubWorkflowConnection> outgoingConnections;
        private final Collection<CrossSubWorkflowConnection> incomingConnections;
        private final Collection<InputToSubWorkflowConnection> originalInputConnections;
        private final Collection<OutputFromSubWorkflowConnection> originalOutputConnections;

        public DependencyNode(SubWorkflow subWorkflow) {
            this.subWorkflow = subWorkflow;
            outgoingConnections = new ArrayList<CrossSubWorkflowConnection>();
            incomingConnections = new ArrayList<CrossSubWorkflowConnection>();
            originalInputConnections = new ArrayList<InputToSubWorkflowConnection>();
            originalOutputConnections = new ArrayList<OutputFromSubWorkflowConnection>();
        }

        //
        // Simple getters
        //

        public Collection<CrossSubWorkflowConnection> getOutgoingConnections() {
            // Returns the node's own list rather than a copy, so the graph's query methods iterate
            // the same list the constructor filled.
            return outgoingConnections;
        }

        public Collection<CrossSubWorkflowConnection> getIncomingConnections() {
            return incomingConnections;
        }

        public Collection<InputToSubWorkflowConnection> getOriginalInputConnections() {
            return originalInputConnections;
        }

        public Collection<OutputFromSubWorkflowConnection> getOriginalOutputConnections() {
            return originalOutputConnections;
        }

        //
        // Helper methods
        //

        public boolean hasIncomingCrossConnections() {
            // Counts cross connections only and ignores the separate original-input list. This is
            // how a sub-workflow fed only by the workflow's inputs counts as having no upstream
            // dependencies.
            return incomingConnections.size() > 0;
        }

        //
        // Simple setters
        //

        public void addOutgoingConnection(CrossSubWorkflowConnection outgoingConnection) {
            // A plain list append, so adding the same connection twice records it twice.
            outgoingConnections.add(outgoingConnection);
        }

        public void addIncomingConnection(CrossSubWorkflowConnection incomingConnection) {
            incomingConnections.add(incomingConnection);
        }

        public void addOriginalInputConnection(InputToSubWorkflowConnection originalInputConnection) {
            originalInputConnections.add(originalInputConnection);
        }

        public void addOriginalOutputConnection(OutputFromSubWorkflowConnection originalOutputConnection) {
            originalOutputConnections.add(originalOutputConnection);
        }

        public SubWorkflow getSubWorkflow() {
            return subWorkflow;
        }
    }
}
