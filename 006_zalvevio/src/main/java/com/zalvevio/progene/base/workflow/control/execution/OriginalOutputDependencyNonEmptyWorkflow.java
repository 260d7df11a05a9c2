/*
 * Output dependency for a non-empty sub-workflow. An output element reached through a connection
 * source feeds the original workflow element. The output element is read from the connection
 * source on each call and is not stored. The string form shows the source, then an arrow, then the
 * element name.
 */
package com.zalvevio.progene.base.workflow.control.execution;

import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.CrossSubWorkflowOutputElement;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.OutputElementConnectionSource;

/**
 * One element within this with an output value will cause the specified element to be executed
 */
class OriginalOutputDependencyNonEmptyWorkflow extends OriginalOutputDependency {

    private final OutputElementConnectionSource connectionSource;

    public OriginalOutputDependencyNonEmptyWorkflow(WorkflowElement originalElement, OutputElementConnectionSource connectionSource) {
        super(originalElement);
        this.connectionSource = connectionSource;
    }

    public CrossSubWorkflowOutputElement getOutputElement() {
        return connectionSource.getOutputElement();
    }

    @Override
    public String toString() {
        // For example, "<connectionSource> -> <element name>", with the name taken from the
        // superclass's toString.
        return connectionSource.toString() + " -> " + super.toString();
    }
}
