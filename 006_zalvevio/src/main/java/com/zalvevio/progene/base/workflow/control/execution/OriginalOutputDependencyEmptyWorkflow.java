package com.zalvevio.progene.base.workflow.control.execution;

import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.EndControlInEmptyConnectionSource;

/**
 * One element within this with an output value will cause the specified element to be executed
 */
class OriginalOutputDependencyEmptyWorkflow extends OriginalOutputDependency {

    private final EndControlInEmptyConnectionSource endControl;

    public OriginalOutputDependencyEmptyWorkflow(WorkflowElement originalElement, EndControlInEmptyConnectionSource endControl) {
        super(originalElement);
        this.endControl = endControl;
    }

    @Override
    public String toString() {
        // The order is the reverse of the input dependencies: the end control comes first, then
        // the element name, as in "<endControl> -> <name>".
        return endControl.toString() + " -> " + super.toString();
    }
}
