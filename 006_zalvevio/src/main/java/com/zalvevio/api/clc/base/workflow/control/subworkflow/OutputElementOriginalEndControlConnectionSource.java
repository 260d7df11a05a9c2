/*
 * Extends the output-element control source with a reference to a control workflow element, which
 * is passed in at construction and returned unchanged. The output element, to-channel key and info
 * all go to the parent constructor.
 */
package com.zalvevio.api.clc.base.workflow.control.subworkflow;

import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.base.workflow.control.ControlWorkflowOutputInfo;

/**
 * A connection source for control output from an output element which also keeps the original control element.
 */
public class OutputElementOriginalEndControlConnectionSource extends OutputElementEndControlConnectionSource {

    /**
     * Kept apart from the output element given to the parent, and left out of the inherited
     * toString, so two sources that differ only here print the same.
     */
    private final WorkflowElement originalControlElement;

    public OutputElementOriginalEndControlConnectionSource(CrossSubWorkflowOutputElement outputElement,
                                                           String originalToChannelClassKey,
                                                           ControlWorkflowOutputInfo info,
                                                           WorkflowElement originalControlElement) {
        super(outputElement, originalToChannelClassKey, info);
        this.originalControlElement = originalControlElement;
    }

    public WorkflowElement getOriginalControlElement() {
        return originalControlElement;
    }

}
