/*
 * Wraps the iterate element a distribute observes; name, label and toString all resolve to that
 * element's name.
 */
package com.zalvevio.progene.base.workflow.control.distribute;

import com.zalvevio.api.base.workflow.WorkflowElement;

public class IterateTarget {


    private final WorkflowElement element;


    public IterateTarget(WorkflowElement element) {

        this.element = element;
    }


    public WorkflowElement getElement() {

        return element;
    }


    public String   getName() {

        return element.getName();
    }


    /**
     * The label is the name, so changing getName changes toString too.
     */
    public String   getLabel() {

        return getName();
    }


    @Override
    public String toString() {

        return getLabel();
    }
}
