/*
 * Pairs the original element targeted by a sub-workflow output connection with that connection's
 * OutputElementConnectionSource. SubWorkflowConnectionIndex.createOutputInfo builds it for sources
 * of that type, and it exposes the cross-sub-workflow output element the source refers to.
 */
package com.zalvevio.progene.base.workflow.control;

import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.CrossSubWorkflowOutputElement;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.OutputElementConnectionSource;

class OutputElementOutput extends ElementHolder {

    private final OutputElementConnectionSource outputConnectionSource;

    public OutputElementOutput(final WorkflowElement originalElement, final OutputElementConnectionSource outputConnectionSource) {
        super(originalElement);
        this.outputConnectionSource = outputConnectionSource;
    }

    public CrossSubWorkflowOutputElement getOutputElement() {
        // Asks the stored source on each call instead of caching the element.
        return this.outputConnectionSource.getOutputElement();
    }

    @Override
    public String toString() {
        // Uses the same source-arrow-element format as EndControlOutput.
        return outputConnectionSource.toString() + " -> " + super.toString();
    }
}
