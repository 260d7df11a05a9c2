/*
 * Groups the entries of one invocation level under the graph node it belongs to, keeping them in
 * the order they were added, with no check for duplicates.
 */
package com.zalvevio.progene.base.workflow.control;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import com.zalvevio.progene.base.workflow.control.WorkflowGraph.WorkflowNode;

/**
 * Represents an invocation level
 */

class WorkflowLevel implements Iterable<WorkflowLevelEntry> {
    private final WorkflowNode root;
    /**
     * getItems and iterator expose this list directly, so changes made through them alter the
     * level.
     */
    private final Collection<WorkflowLevelEntry> items = new ArrayList<WorkflowLevelEntry>();

    public WorkflowLevel(WorkflowNode root) {
        this.root = root;
    }

    public void add(WorkflowLevelEntry entry) {
        this.items.add(entry);
    }

    public WorkflowNode getRoot() {
        return root;
    }

    public Collection<WorkflowLevelEntry> getItems() {
        return items;
    }

    public int count() {
        return this.items.size();
    }

    @Override
    public Iterator<WorkflowLevelEntry> iterator() {
        return this.items.iterator();
    }

    @Override
    public String toString() {
        return items.toString();
    }
}
