/*
 * Supplies migration information for workflow elements that are not algorithms, so they report no
 * input or output handlers. Each subclass supplies an interpreter through getParameters, and the
 * base class uses it to describe the parameters. Fresh parameters come from wrapping a new
 * AlgoParameters in that interpreter and resetting it to defaults.
 */
package com.zalvevio.api.clc.workflow.util;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.base.workflow.WorkflowHandler;

import java.util.Collection;

public abstract class AbstractNonAlgoInformationProvider extends AbstractWorkflowElementInformationProvider {

    protected AbstractNonAlgoInformationProvider(WorkflowElement workflowElement) {
        super(workflowElement);
    }
    
    @Override
    public final Collection<? extends WorkflowHandler> getOutputHandlers() {
        return CreateList.of();
    }

    @Override
    public final Collection<? extends WorkflowHandler> getInputHandlers() {
        return CreateList.of();
    }

    @Override
    public final AlgoParameters getNewAlgoParameters() {
        final AlgoParameters algoParameters = new AlgoParameters();
        getParameters (algoParameters).setToDefault();
        return algoParameters;
    }

    @Override
    public final Collection<Key<?>> getParameterKeys() {
        // Keys are read from an interpreter over a freshly defaulted set, so they do not depend on
        // the element's current values.
        return getParameters (getNewAlgoParameters()).getKeyObjects();
    }
    
    protected abstract AlgoParametersInterpreter getParameters (AlgoParameters algoParameters);
}
