/*
 * Holds a batch's name and its member list, read-only through getMembers, in the order given.
 */
package com.zalvevio.api.clc.workflow.batchable.support;

import com.zalvevio.api.clc.workflow.batchable.BatchableElementBatch;
import com.zalvevio.api.clc.workflow.batchable.BatchableElementBatchMember;

import java.util.Collections;
import java.util.List;

/**
 * A named batch of members, in the order given.
 */
public class DefaultBatchableElementBatch implements BatchableElementBatch {
    private final String name;
    private final List<? extends BatchableElementBatchMember> members;

    public DefaultBatchableElementBatch(String name, List<? extends BatchableElementBatchMember> members) {
        this.name = name;
        // Collections.unmodifiableList makes a read-only view of the list, not a copy, so changes
        // made later to the caller's list still show through.
        this.members = Collections.unmodifiableList(members);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public List<? extends BatchableElementBatchMember> getMembers() {
        return members;
    }

    @Override
    public String toString() {
        // Gives the name followed by the list's own text, such as "batch: [a, b]".
        return name + ": " + members;
    }
}
