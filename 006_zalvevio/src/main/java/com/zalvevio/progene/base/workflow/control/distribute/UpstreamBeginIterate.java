/*
 * Holds an iterate workflow element and exposes its name, read from the element on each call, as
 * both caption and string form.
 */
package com.zalvevio.progene.base.workflow.control.distribute;

import com.zalvevio.api.base.workflow.WorkflowElement;

public class UpstreamBeginIterate {

    private final WorkflowElement iterateElement;
    
    public UpstreamBeginIterate(final WorkflowElement iterateElement) {
        this.iterateElement = iterateElement;
    }
    
    public WorkflowElement getIterateElement() {
        return iterateElement;
    }
    
    public String getIterateElementName() {
        return iterateElement.getName();
    }
    
    public String getCaption() {
        return getIterateElementName();
    }
    
    @Override
    public String toString() {
        return getCaption();
    }
}
