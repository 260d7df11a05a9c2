/*
 * Immutable pairing of a distribute element with the iterate target it observes; the nested
 * subclass adds no state and only marks links whose upstream walk passed through other bodies.
 */
package com.zalvevio.progene.base.workflow.control.distribute;

import com.zalvevio.api.base.workflow.WorkflowElement;

public class DistributeUpstream {


    private final WorkflowElement   element;
    private final IterateTarget     upstream;


    public DistributeUpstream(WorkflowElement element, IterateTarget upstream) {

        this.element = element;
        this.upstream = upstream;
    }


    public String getElementName() {

        return element.getName();
    }


    public WorkflowElement getElement() {
        return element;
    }


    public IterateTarget getUpstream() {

        return upstream;
    }


    @Override
    public String toString() {

        // Reads as the distribute's name followed by the target's label.
        return getElementName() + " with upstream " + upstream;
    }


    public static class NestedDistributeUpstream extends DistributeUpstream {


        public NestedDistributeUpstream(WorkflowElement element, IterateTarget upstream) {

            super(element, upstream);
        }
    }
}
