/*
 * Indexes the edges of a SubWorkflowGraph by the sub-workflow that owns each end, then answers
 * queries per workflow by turning the stored connections into entry objects. The constructor does
 * all the indexing. It first creates one SubWorkflowConnections bucket per graph node, then files
 * each edge into the buckets of its owners. No shown method changes the index after that. Each
 * per-workflow query converts one bucket into a new list with a create* helper, which dispatches
 * on the concrete source or target type. These queries raise WorkflowGraphException for a workflow
 * or owner key that was not a node of the graph.
 */
package com.zalvevio.progene.base.workflow.control;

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
 * Contains information on connections within a SubWorkflowGraph
 * and provides access to this information per sub-workflow
 */
class SubWorkflowConnectionIndex {

    /**
     * The constructor fills this map and nothing changes it afterwards.
     */
    private final Map<SubWorkflowKey, SubWorkflowConnections> entriesByKey = new HashMap<>();

    /**
     * Nodes must all be registered before any edge is read, because the edge loop looks buckets up
     * by owner key and expects them to exist.
     */
    public SubWorkflowConnectionIndex(final SubWorkflowGraph subWorkflowGraph) {
        // Initialize graph
        for (SubWorkflow node : subWorkflowGraph.getNodes()) {
            SubWorkflowKey workflowKey = node.getKey();
            // A later node with an equal key replaces the earlier bucket, since put overwrites.
            entriesByKey.put(workflowKey, new SubWorkflowConnections(node));
        }

        // Add connections
        for (SubWorkflowConnection edge : subWorkflowGraph.getEdges()) {
            // A cross connection links two sub-workflows, so it is recorded twice: as outgoing on
            // the source owner and as incoming on the target owner. For example, an edge from
            // workflow A to workflow B appears in A's outgoing list and in B's incoming list.
            if (edge instanceof CrossSubWorkflowConnection) {
                CrossSubWorkflowConnection connection = (CrossSubWorkflowConnection) edge;
                // Create connection between nodes
                ConnectionSourceWithOwner source = connection.getSource();
                entriesByKey.get(source.getOwner()).addOutgoingConnection(connection);
                ConnectionTargetWithOwner target = connection.getTarget();
                entriesByKey.get(target.getOwner()).addIncomingConnection(connection);
            } else if (edge instanceof InputToSubWorkflowConnection) {
                // Input and output connections touch one sub-workflow only, so each is recorded
                // once. An input connection goes on the owner of its target end, an output
                // connection on the owner of its source end. Edges of any other type match no
                // branch and are not indexed.
                InputToSubWorkflowConnection connection = (InputToSubWorkflowConnection) edge;
                // Create connection within node
                ConnectionTargetWithOwner target = connection.getTarget();
                entriesByKey.get(target.getOwner()).addInputConnection(connection);
            } else if (edge instanceof OutputFromSubWorkflowConnection) {
                OutputFromSubWorkflowConnection connection = (OutputFromSubWorkflowConnection) edge;
                // Create connection within node
                ConnectionSourceWithOwner source = connection.getSource();
                entriesByKey.get(source.getOwner()).addOutputConnection(connection);
            }
        }
    }

    /**
     * Collects the workflows whose bucket holds no incoming cross connection; input and output
     * connections do not count. The result follows HashMap iteration order, so callers must not
     * rely on its order. An empty result is thrown as WorkflowGraphException instead of being
     * returned. For example, with edges A to B and B to A, every workflow has an incoming edge and
     * the call throws.
     */
    public Collection<SubWorkflow> getWorkflowsWithoutIncoming() throws WorkflowGraphException {
        Collection<SubWorkflow> withoutIncoming = new ArrayList<>();
        for (SubWorkflowConnections entry : entriesByKey.values()) {
            if (!entry.hasIncomingConnections()) {
                withoutIncoming.add(entry.getWorkflow());
            }
        }
        if (withoutIncoming.isEmpty()) {
            throw new WorkflowGraphException("No workflows without incoming dependencies");
        }
        return withoutIncoming;
    }

    /**
     * @return a collection of all workflows that have incoming connections, all of which are nested
     */
    public Collection<SubWorkflow> getNestedRootWorkflows() {
        // A workflow qualifies only when it has at least one incoming cross connection and every
        // one of them is a CrossSubWorkflowConnectionNested. Incoming connections that are both
        // nested qualify. A nested and a plain connection do not, since the loop stops at the
        // plain one. A workflow with no incoming connections is skipped by the check below.
        Collection<SubWorkflow> ret = new ArrayList<>();
        for (SubWorkflowConnections entry : entriesByKey.values()) {
            if (!entry.hasIncomingConnections()) {
                // Not considered contained in a loop
                continue;
            }
            boolean onlyLoopConnection = true;
            // One non-nested connection is enough to disqualify the workflow, so the loop breaks
            // there.
            for (CrossSubWorkflowConnection connection : entry.getIncomingConnections()) {
                if (!(connection instanceof CrossSubWorkflowConnectionNested)) {
                    onlyLoopConnection = false;
                    break;
                }
            }
            if (onlyLoopConnection) {
                ret.add(entry.getWorkflow());
            }
        }
        return ret;
    }

    /**
     * Lists the sources of the connections to elements of the workflow through the edges of the graph
     */
    public Collection<SubWorkflowOutputEntry> getCrossConnections(final SubWorkflow workflow) {
        // Each incoming cross connection yields one source entry describing the other workflow's
        // end; getEntry throws for a workflow outside the graph.
        SubWorkflowConnections entry = getEntry(workflow);
        Collection<CrossSubWorkflowConnection> incoming = entry.getIncomingConnections();
        Collection<SubWorkflowOutputEntry> ret = new ArrayList<>(incoming.size());
        for (CrossSubWorkflowConnection connection : incoming) {
            ret.add(createSourceInfo(connection));
        }
        return ret;
    }

    /**
     * Lists the targets of the connections from elements of the workflow to elements within other workflows through the edges of the graph
     */
    public Collection<InjectionSource> getCrossConnectionTargets(final SubWorkflow workflow) {
        // Mirrors getCrossConnections over the outgoing list, describing the far end of each
        // connection as an injection target.
        SubWorkflowConnections entry = getEntry(workflow);
        Collection<CrossSubWorkflowConnection> outgoing = entry.getOutgoingConnections();
        Collection<InjectionSource> ret = new ArrayList<>(outgoing.size());
        for (CrossSubWorkflowConnection connection : outgoing) {
            ret.add(createTargetInfo(connection));
        }
        return ret;
    }

    /**
     * Lists the connections from elements within other workflows to elements of the workflow through the edges of the graph
     */
    public Collection<DefinitionBinding> getOutgoingConnectionEntries(final SubWorkflow workflow) {
        // Built from the workflow's incoming cross connections. Each binding pairs the target and
        // source information of the same connection, so both helpers run once per connection.
        SubWorkflowConnections entry = getEntry(workflow);
        Collection<CrossSubWorkflowConnection> incoming = entry.getIncomingConnections();
        Collection<DefinitionBinding> ret = new ArrayList<>(incoming.size());
        for (CrossSubWorkflowConnection connection : incoming) {
            InjectionSource targetInfo = createTargetInfo(connection);
            SubWorkflowOutputEntry sourceInfo = createSourceInfo(connection);
            ret.add(new DefinitionBinding(targetInfo, sourceInfo));
        }
        return ret;
    }

    /**
     * Lists the connections from elements of the workflow to elements within other workflows through the edges of the graph
     */
    public Collection<DefinitionBinding> getIncomingConnectionEntries(final SubWorkflow workflow) {
        // Same pairing as getOutgoingConnectionEntries, but over the workflow's outgoing cross
        // connections.
        SubWorkflowConnections entry = getEntry(workflow);
        Collection<CrossSubWorkflowConnection> outgoing = entry.getOutgoingConnections();
        Collection<DefinitionBinding> ret = new ArrayList<>(outgoing.size());
        for (CrossSubWorkflowConnection connection : outgoing) {
            InjectionSource targetInfo = createTargetInfo(connection);
            SubWorkflowOutputEntry sourceInfo = createSourceInfo(connection);
            ret.add(new DefinitionBinding(targetInfo, sourceInfo));
        }
        return ret;
    }

    /**
     * Lists the connections from the original workflow inputs to elements of the workflow through the internal edges of the graph
     */
    public Collection<OriginalInputEntry> getInputConnectionEntries(final SubWorkflow workflow) {
        // Each input connection of this workflow becomes an OriginalInputEntry whose source is the
        // original workflow input.
        SubWorkflowConnections entry = getEntry(workflow);
        Collection<InputToSubWorkflowConnection> outgoing = entry.getInputConnections();
        Collection<OriginalInputEntry> ret = new ArrayList<>(outgoing.size());
        for (InputToSubWorkflowConnection connection : outgoing) {
            ret.add(createInputInfo(connection));
        }
        return ret;
    }

    /**
     * Lists the connections from the workflow elements to the outputs of the workflow through the internal edges of the graph
     */
    public Collection<ElementHolder> getOutputConnectionEntries(final SubWorkflow workflow) {
        // Each output connection of this workflow becomes an ElementHolder whose concrete class
        // depends on the kind of source inside the sub-workflow.
        SubWorkflowConnections entry = getEntry(workflow);
        Collection<OutputFromSubWorkflowConnection> outgoing = entry.getOutputConnections();
        Collection<ElementHolder> ret = new ArrayList<>(outgoing.size());
        for (OutputFromSubWorkflowConnection connection : outgoing) {
            ret.add(createOutputInfo(connection));
        }
        return ret;
    }

    /**
     * Converts the source end of a cross connection into an entry. The connection's priority is
     * passed on unchanged, together with the workflow that owns the source.
     */
    private SubWorkflowOutputEntry createSourceInfo(final CrossSubWorkflowConnection connection) {
        // Determine information about source
        ConnectionSourceWithOwner source = connection.getSource();
        // Resolves the owner key through the index, which throws WorkflowGraphException for an
        // unknown key.
        SubWorkflow sourceWorkflow = getWorkflowByKey(source.getOwner());
        Integer sourcePriority = connection.getPriority();
        SubWorkflowOutputEntry sourceInfo;
        // The instanceof checks run in this order and the first match wins. A source implementing
        // more than one of these types becomes an OutputElementEntry before the other two are
        // tried.
        if (source instanceof OutputElementConnectionSource) {
            OutputElementConnectionSource os = (OutputElementConnectionSource) source;
            sourceInfo = new OutputElementEntry(sourceWorkflow, sourcePriority, os);
        } else if (source instanceof EndControlInEmptyConnectionSource) {
            EndControlInEmptyConnectionSource cs = (EndControlInEmptyConnectionSource) source;
            sourceInfo = new EmptyEndControlOutputEntry(sourceWorkflow, sourcePriority, cs);
        } else if (source instanceof BeginControlAsConnectionSource) {
            BeginControlAsConnectionSource cs = (BeginControlAsConnectionSource) source;
            sourceInfo = new BeginControlOutputEntry(sourceWorkflow, sourcePriority, cs);
        } else {
            // A source of any other type makes the whole query fail; createOutputInfo accepts the
            // same three source kinds.
            throw new UnsupportedOperationException("Unexpected source " + source.getClass().getSimpleName());
        }
        return sourceInfo;
    }

    /**
     * Converts the target end of a cross connection. Unlike createSourceInfo, it carries a nesting
     * level instead of the priority.
     */
    private InjectionSource createTargetInfo(final CrossSubWorkflowConnection connection) {
        // Determine information about target
        ConnectionTargetWithOwner target = connection.getTarget();
        SubWorkflow targetWorkflow = getWorkflowByKey(target.getOwner());
        // Non-nested connections keep level 0. A nested connection supplies its own level, so one
        // reporting 2 gives targetNestingLevel 2.
        int targetNestingLevel = 0;
        if (connection instanceof CrossSubWorkflowConnectionNested) {
            targetNestingLevel = ((CrossSubWorkflowConnectionNested) connection).getNestingLevel();
        }
        InjectionSource targetInfo;
        // Same first-match order as createSourceInfo. An EndControlAsConnectionTarget is accepted
        // here but not in createInputInfo.
        if (target instanceof InputElementConnectionTarget) {
            InputElementConnectionTarget is = (InputElementConnectionTarget) target;
            targetInfo = new InputTargetControlEdit(targetWorkflow, targetNestingLevel, is);
        } else if (target instanceof BeginControlInEmptySubWorkflowConnectionTarget) {
            BeginControlInEmptySubWorkflowConnectionTarget cs = (BeginControlInEmptySubWorkflowConnectionTarget) target;
            targetInfo = new EmptySubWorkflowInjection(targetWorkflow, targetNestingLevel, cs);
        } else if (target instanceof EndControlAsConnectionTarget) {
            EndControlAsConnectionTarget cs = (EndControlAsConnectionTarget) target;
            targetInfo = new EndControlTargetEdit(targetWorkflow, targetNestingLevel, cs);
        } else {
            throw new UnsupportedOperationException("Unexpected target " + target.getClass().getSimpleName());
        }
        return targetInfo;
    }

    /**
     * Converts an input connection. The source is the original workflow input itself, so no
     * workflow lookup happens, and the priority travels with the entry.
     */
    private OriginalInputEntry createInputInfo(final InputToSubWorkflowConnection connection) {
        OriginalWorkflowInputElement source = connection.getSource();
        ConnectionTargetWithOwner target = connection.getTarget();
        Integer targetPriority = connection.getPriority();
        OriginalInputEntry sourceInfo;
        // Only these two target kinds are accepted. Any other target, including
        // EndControlAsConnectionTarget, throws UnsupportedOperationException.
        if (target instanceof InputElementConnectionTarget) {
            InputElementConnectionTarget its = (InputElementConnectionTarget) target;
            sourceInfo = new ConnectionTargetInputEntry(source, targetPriority, its);
        } else if (target instanceof BeginControlInEmptySubWorkflowConnectionTarget) {
            BeginControlInEmptySubWorkflowConnectionTarget cs = (BeginControlInEmptySubWorkflowConnectionTarget) target;
            sourceInfo = new EmptySubWorkflowInputEntry(source, targetPriority, cs);
        } else {
            throw new UnsupportedOperationException("Unexpected target " + target.getClass().getSimpleName());
        }
        return sourceInfo;
    }


    /**
     * Converts an output connection. The holder wraps the original element of the connection's
     * target, and the kind of source picks the holder class.
     */
    private ElementHolder createOutputInfo(final OutputFromSubWorkflowConnection connection) {
        // Determine information about target
        ConnectionSourceWithOwner source = connection.getSource();
        WorkflowElement targetElement = connection.getTarget().getOriginalElement();
        ElementHolder targetInfo;
        if (source instanceof OutputElementConnectionSource) {
            OutputElementConnectionSource os = (OutputElementConnectionSource) source;
            targetInfo = new OutputElementOutput(targetElement, os);
        } else if (source instanceof EndControlInEmptyConnectionSource) {
            EndControlInEmptyConnectionSource cs = (EndControlInEmptyConnectionSource) source;
            targetInfo = new EndControlOutput(targetElement, cs);
        } else if (source instanceof BeginControlAsConnectionSource) {
            BeginControlAsConnectionSource cs = (BeginControlAsConnectionSource) source;
            targetInfo = new BeginControlOutput(targetElement, cs);
        } else {
            throw new UnsupportedOperationException("Unexpected source " + source.getClass().getSimpleName());
        }
        return targetInfo;
    }

    /**
     * Looks the bucket up by the workflow's key, so two SubWorkflow objects with equal keys share
     * one bucket.
     */
    private SubWorkflowConnections getEntry(final SubWorkflow workflow) {
        SubWorkflowKey key = workflow.getKey();
        SubWorkflowConnections entry = entriesByKey.get(key);
        if (entry == null) {
            throw new WorkflowGraphException("Unexpected sub-workflow " + workflow);
        }
        return entry;
    }

    /**
     * Maps an owner key back to the SubWorkflow registered for it in the constructor.
     */
    private SubWorkflow getWorkflowByKey(final SubWorkflowKey key) {
        SubWorkflowConnections entry = entriesByKey.get(key);
        if (entry == null) {
            throw new WorkflowGraphException("Unexpected sub-workflow key " + key);
        }
        return entry.getWorkflow();
    }

    /**
     * Per-workflow buckets of connections, split by kind. The getters return the internal lists
     * themselves, not copies. The outer class only iterates them and never hands them out.
     */
    private static class SubWorkflowConnections {
        private final SubWorkflow workflow;
        /**
         * Cross connections in which this workflow owns the source end.
         */
        private final Collection<CrossSubWorkflowConnection> outgoingConnections = new ArrayList<>();
        /**
         * Cross connections in which this workflow owns the target end. Whether this list is empty
         * decides the results of getWorkflowsWithoutIncoming and getNestedRootWorkflows.
         */
        private final Collection<CrossSubWorkflowConnection> incomingConnections = new ArrayList<>();
        private final Collection<InputToSubWorkflowConnection> inputConnections = new ArrayList<>();
        private final Collection<OutputFromSubWorkflowConnection> outputConnections = new ArrayList<>();

        public SubWorkflowConnections(final SubWorkflow workflow) {
            this.workflow = workflow;
        }

        public Collection<CrossSubWorkflowConnection> getOutgoingConnections() {
            return outgoingConnections;
        }

        public Collection<CrossSubWorkflowConnection> getIncomingConnections() {
            return incomingConnections;
        }

        public Collection<InputToSubWorkflowConnection> getInputConnections() {
            return inputConnections;
        }

        public Collection<OutputFromSubWorkflowConnection> getOutputConnections() {
            return outputConnections;
        }

        public boolean hasIncomingConnections() {
            return incomingConnections.size() > 0;
        }

        public void addOutgoingConnection(final CrossSubWorkflowConnection connection) {
            this.outgoingConnections.add(connection);
        }

        public void addIncomingConnection(final CrossSubWorkflowConnection connection) {
            this.incomingConnections.add(connection);
        }

        public void addInputConnection(final InputToSubWorkflowConnection connection) {
            this.inputConnections.add(connection);
        }

        public void addOutputConnection(final OutputFromSubWorkflowConnection connection) {
            this.outputConnections.add(connection);
        }

        public SubWorkflow getWorkflow() {
            return workflow;
        }
    }
}
