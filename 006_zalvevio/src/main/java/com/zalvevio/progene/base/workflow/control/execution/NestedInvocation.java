/*
 * Represents one nested run, which is one sub-workflow or if-execution, inside the group of runs
 * that come from the same statement. It keeps its order on its level and a set of control
 * execution infos that callers look up by type. Equality and hashing use only a generated id built
 * from the level, the order and a random UUID. Two instances built from identical arguments are
 * therefore never equal.
 */
package com.zalvevio.progene.base.workflow.control.execution;

import java.util.Collection;
import java.util.UUID;

/**
 * Corresponds to one sub-workflow or if-execution
 *
 */
class NestedInvocation {

    private final NestedInvocationGroup group;
    private final int order;
    private final String id;

    private final Collection<ControlExecutionInfo> controlExecutionInfos;

    public NestedInvocation(NestedInvocationGroup group, int level, int orderOnThisLevel, Collection<ControlExecutionInfo> controlExecutionInfos) {
        this.group = group;
        this.order = orderOnThisLevel;
        // For level 2 and order 0 this gives "level-2-0-" followed by a random UUID, so the level
        // and order are readable in logs while the UUID keeps each instance distinct.
        this.id = "level-" + level + "-" + orderOnThisLevel + "-" + UUID.randomUUID().toString();

        this.controlExecutionInfos = controlExecutionInfos;

    }

    public NestedInvocationGroup getGroup() {
        return group;
    }

    public int getOrder() {
        return order;
    }

    /**
     * Returns the first info, in the collection's iteration order, that is an instance of clazz;
     * subclasses of clazz also match. Returns null when none matches, so callers must handle a
     * missing info.
     */
    public <T extends ControlExecutionInfo> T tryGetControlExecutionInfo(Class<T> clazz) {

        for (ControlExecutionInfo each : controlExecutionInfos) {
            if (clazz.isInstance(each)) {
                return clazz.cast(each);
            }
        }

        return null;

    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public boolean equals(Object obj) {

        if (obj instanceof NestedInvocation) {
            NestedInvocation that = (NestedInvocation) obj;
            return id.equals(that.id);
        } else {
            return false;
        }

    }

    @Override
    public String toString() {
        return id;
    }

}
