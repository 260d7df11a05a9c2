package com.zalvevio.progene.base.workflow.control;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Represents a nested invocation path as a list of level entries.
 * <p>
 * The empty path is the root path, outside of any nested invocation.
 */

class InvocationPath {
    /**
     * Paths are never changed in place: appendChild builds a new list and getParent wraps a view
     * of this one, so entries can be shared across paths.
     */
    private final List<WorkflowLevelEntry> items;

    private InvocationPath(List<WorkflowLevelEntry> items) {
        this.items = items;

    }

    /**
     * Returns whether two invocation paths are identical
     */
    public boolean isSameAs(InvocationPath other) {
        List<WorkflowLevelEntry> otherEntries = other.items;
        // Entries compare by their random key, so paths match only when they hold the very same
        // entry objects in the same order.
        return this.items.equals(otherEntries);
    }

    /**
     * Returns whether this path is a direct child of the parent
     */

    public boolean isChildOf(InvocationPath other) {
        List<WorkflowLevelEntry> parentEntries = other.items;
        // Is the path one level longer?
        if (this.items.size() != parentEntries.size() + 1) return false;

        // Is the path equal to the sub path?
        return this.items.subList(0, parentEntries.size()).equals(parentEntries);
    }

    /**
     * Returns the last nested invocation entry of the invocation path.
     * <p>
     * If this is used with root-level data items, this throws an exception.
     *
     * @throws WorkflowGraphException If there are no nested invocations
     */

    public WorkflowLevelEntry getLastInvocation() {
        if (items.isEmpty()) {
            // The root path has no last entry to return.
            throw new WorkflowGraphException("This should not be called if there are no nested invocations");
        }

        return items.get(items.size() - 1);
    }

    /**
     * Returns whether this path is a prefix of the passed path
     */

    public boolean startsWith(InvocationPath other) {
        List<WorkflowLevelEntry> otherEntries = other.items;
        return isPrefix(this.items, otherEntries);
    }

    /**
     * Returns whether the parent of this path is a prefix of the passed path
     *
     * @throws WorkflowGraphException If there are no nested invocations
     */

    public boolean isWithinParentOf(InvocationPath other) {
        if (this.items.isEmpty()) {
            throw new WorkflowGraphException("This should not be called if there are no nested invocations");
        }

        // For [a,b], the parent [a] is a prefix of [a], [a,b] and [a,x,y], so siblings and their
        // descendants also count.
        List<WorkflowLevelEntry> otherEntries = other.items;

        // Is the parent path a prefix of the other path?
        return isPrefix(this.items.subList(0, this.items.size() - 1), otherEntries);
    }

    /**
     * Returns the parent of this invocation
     * <p>
     * Must not be called on an empty path
     */

    public InvocationPath getParent() {
        // The result is a subList view backed by this path's list. On an empty path, subList fails
        // here instead of raising WorkflowGraphException.
        List<WorkflowLevelEntry> entries = items.subList(0, items.size() - 1);
        return new InvocationPath(entries);
    }

    /**
     * Creates a new invocation that has this as a parent
     */
    public InvocationPath appendChild(WorkflowLevelEntry entry) {
        // Copy first so this path and any views of it stay unchanged. For example, appending c to
        // [a,b] gives a new [a,b,c] and leaves [a,b] as it was.
        List<WorkflowLevelEntry> list = new ArrayList<>(this.items);
        list.add(entry);
        return new InvocationPath(list);
    }

    /**
     * Returns the backing list itself. For the root path it is the immutable empty list, so
     * callers must not modify it.
     */
    public List<WorkflowLevelEntry> getItems() {
        return this.items;
    }

    public int count() {
        return this.items.size();
    }

    public boolean isRoot() {
        return this.items.isEmpty();
    }

    @Override
    public String toString() {
        return this.items.toString();
    }

    public static InvocationPath emptyPath() {
        return new InvocationPath(Collections.<WorkflowLevelEntry>emptyList());
    }


    /**
     * An empty subList is a prefix of every path. When both lists have the same length, this means
     * full equality.
     */
    private static boolean isPrefix(List<WorkflowLevelEntry> subList, List<WorkflowLevelEntry> otherEntries) {
        if (otherEntries.size() < subList.size()) {
            return false;
        }

        if (otherEntries.size() == subList.size()) {
            // The other path must equal this one
            return subList.equals(otherEntries);
        }

        return subList.equals(otherEntries.subList(0, subList.size()));
    }


}
