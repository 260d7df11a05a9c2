package com.zalvevio.progene.base.workflow.control.execution;

import com.zalvevio.api.base.workflow.WorkflowElement;

/**
 * One element within this with an output value will cause the specified element to be executed
 */
abstract class OriginalOutputDependency {

    private final WorkflowElement originalElement;

    /**
     * The element must be non-null, because toString calls getName on it.
     */
    public OriginalOutputDependency(WorkflowElement originalElement) {
        this.originalElement = originalElement;
    }

    public WorkflowElement getOriginalElement() {
        return originalElement;
    }

    @Override
    public String toString() {
        // Subclasses put their connection source in front of this name, followed by " -> ".
        return originalElement.getName();
    }
}
