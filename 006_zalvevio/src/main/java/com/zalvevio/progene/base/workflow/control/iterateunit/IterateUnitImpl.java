/*
 * Holds one group of members together with the grouping definitions that describe it, both stored
 * as given. create wraps a single definition in an immutable singleton set, while fromDefinitions
 * keeps the supplied collection.
 */
package com.zalvevio.progene.base.workflow.control.iterateunit;

import com.zalvevio.api.clc.base.workflow.control.iterateunit.IterateUnit;
import com.zalvevio.api.clc.base.workflow.control.iterateunit.IterateUnitGroupingDefinition;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class IterateUnitImpl<T> implements IterateUnit<T> {
    private final Collection<? extends IterateUnitGroupingDefinition> groupingDefinitions;
    private final List<T> members;

    private IterateUnitImpl(Collection<? extends IterateUnitGroupingDefinition> groupingDefinitions, List<T> members) {
        this.groupingDefinitions = groupingDefinitions;
        this.members = members;
    }

    @Override
    public Collection<? extends IterateUnitGroupingDefinition> getGroupingDefinitions() {
        return groupingDefinitions;
    }

    @Override
    public List<T> getMembers() {
        return members;
    }

    /**
     * Looks only at the members; a unit with definitions but no members counts as empty.
     */
    public boolean isEmpty() {
        return members.isEmpty();
    }

    @Override
    public String toString() {
        // Shows the number of definitions, not their contents: one definition with members a and b
        // prints "1: [a, b]".
        return groupingDefinitions.size() + ": " + members;
    }

    public static <T> IterateUnitImpl<T> create(IterateUnitGroupingDefinition groupingDefinition, List<T> members) {
        return new IterateUnitImpl<T>(Collections.singleton(groupingDefinition), members);
    }

    public static <T> IterateUnitImpl<T> fromDefinitions(Collection<? extends IterateUnitGroupingDefinition> groupingDefinitions, List<T> members) {
        return new IterateUnitImpl<T>(groupingDefinitions, members);
    }
}
