package com.zalvevio.api.clc.workflow.util;

import com.zalvevio.api.clc.base.workflow.restrict.WorkflowRestriction;

import java.util.Collection;

/**
 * Exposes the target description and target types of a workflow restriction for an input element.
 */
public class InputElementTypeFilter {
    private final WorkflowRestriction restriction;

    public InputElementTypeFilter(WorkflowRestriction restriction) {
        this.restriction = restriction;
    }

    public String getTargetDescription() {
        return restriction.getTargetDescription();
    }

    /**
     * Passes the restriction's target object types through unchanged. Nothing is resolved here.
     */
    public Collection<Class<?>> getResolvedTypes() {
        return restriction.getTargetObjectTypes();
    }
}
