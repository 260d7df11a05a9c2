/*
 * Pairs a workflow element with the EndControlInEmptyConnectionSource of an output connection.
 * SubWorkflowConnectionIndex.createOutputInfo builds it when an output connection has that kind of
 * source.
 */
package com.zalvevio.progene.base.workflow.control;

import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.EndControlInEmptyConnectionSource;

class EndControlOutput extends ElementHolder {

    private final EndControlInEmptyConnectionSource connectionSource;

    public EndControlOutput(final WorkflowElement originalElement, final EndControlInEmptyConnectionSource connectionSource) {
        super(originalElement);
        this.connectionSource = connectionSource;
    }

    @Override
    public String toString() {
        // Renders as the source text, an arrow, then the holder's own text.
        return connectionSource.toString() + " -> " + super.toString();
    }
}
