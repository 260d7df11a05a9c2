/*
 * Gathers every sub-workflow into one node list and keeps the connections given as edges. It walks
 * SubWorkflowLevel children breadth-first from the top level, then appends the empty and the
 * singleton sub-workflows; size counts that combined list.
 */
package com.zalvevio.api.clc.base.workflow.control.subworkflow;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.Queue;

/**
 * A collection of sub-workflows (that is all singleton and non-singleton sub-workflows)
 * with all outgoing connections from these sub-workflows.
 */
public class SubWorkflowGraph {

    private final SubWorkflowLevel topLevel;
    private final Collection<SubWorkflow> nodes;
    private final Collection<SubWorkflowConnection<?, ?>> edges;

    public SubWorkflowGraph(SubWorkflowLevel topLevel, Collection<SubWorkflow> emptyNodes, Collection<SubWorkflow> singletonSubWorkflows, Collection<SubWorkflowConnection<?, ?>> edges) {
        this.topLevel = topLevel;
        // An ArrayList keeps insertion order and does not drop duplicates, so a sub-workflow
        // passed in twice is counted twice by size().
        this.nodes = new ArrayList<>();
        // Collect the sub-workflows of all levels, breadth-first from the top level
        Queue<SubWorkflowLevel> toVisit = new LinkedList<>();
        toVisit.add(topLevel);
        while (!toVisit.isEmpty()) {
            SubWorkflowLevel level = toVisit.poll();
            Collection<SubWorkflow> subWorkflows = level.getSubWorkflows();
            nodes.addAll(subWorkflows);
            toVisit.addAll(level.getChildren());
        }
        nodes.addAll(emptyNodes);
        nodes.addAll(singletonSubWorkflows);
        // Stored by reference, so later changes to the caller's collection show through getEdges.
        this.edges = edges;
    }

    public SubWorkflowLevel getTopLevel() {
        return topLevel;
    }

    public Collection<SubWorkflow> getNodes() {
        return nodes;
    }

    public Collection<SubWorkflowConnection<?, ?>> getEdges() {
        return edges;
    }

    public int size() {
        return nodes.size();
    }

}
