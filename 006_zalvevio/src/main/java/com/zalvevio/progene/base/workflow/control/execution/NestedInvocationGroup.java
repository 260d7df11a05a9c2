package com.zalvevio.progene.base.workflow.control.execution;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * Corresponds to all sub-workflows or if-executions originating from the same statement.
 */
class NestedInvocationGroup implements Iterable<NestedInvocation> {

    private final SubWorkflowExecutionGraph.ChildExecutionFailureMode failureMode;
    /**
     * An ArrayList keeps members in insertion order and does not drop duplicates.
     */
    private final Collection<NestedInvocation> members = new ArrayList<>();

    public NestedInvocationGroup(SubWorkflowExecutionGraph.ChildExecutionFailureMode failureMode) {
        this.failureMode = failureMode;
    }

    public void addMember(NestedInvocation member) {
        members.add(member);
    }

    public SubWorkflowExecutionGraph.ChildExecutionFailureMode getFailureMode() {
        return failureMode;
    }

    /**
     * Returns the live list, so changes made through it show up in size() and iteration.
     */
    public Collection<NestedInvocation> getMembers() {
        return members;
    }

    public int size() {
        return members.size();
    }

    @Override
    public Iterator<NestedInvocation> iterator() {
        return members.iterator();
    }

    @Override
    public String toString() {
        return members.toString();
    }

}
