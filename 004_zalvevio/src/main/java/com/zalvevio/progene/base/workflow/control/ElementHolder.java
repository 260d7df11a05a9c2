/*
 * Abstract base that stores one workflow element, fixed at construction, and prints as that
 * element's name.
 */
package com.zalvevio.progene.base.workflow.control;

import com.zalvevio.api.base.workflow.WorkflowElement;

abstract class ElementHolder {
    private final WorkflowElement element;

    public ElementHolder(WorkflowElement element) {
        this.element = element;
    }

    public WorkflowElement getElement() {
        return element;
    }

    @Override
    public String toString() {
        return element.getName();
    }
}
