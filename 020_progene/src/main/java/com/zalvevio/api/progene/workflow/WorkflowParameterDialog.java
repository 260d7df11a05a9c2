/*
 * A parameter dialog that is created from a title and an input selection.
 */
package com.zalvevio.api.progene.workflow;

import com.zalvevio.api.base.algorithm.parameter.AlgoInputSelection;

public interface WorkflowParameterDialog {

    public void create(String title, AlgoInputSelection selection);

    public boolean hasParametersToShow();
}
