/*
 * Declares the hooks an automatic import step offers: accessors for parameter handling and
 * algorithm lookup, an import command id for each workflow element, and ways to fill an
 * algorithm's parameters or add one parameter under a node name.
 */
package com.zalvevio.api.clc.base.workflow.importer;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.Parameter;
import com.zalvevio.api.clc.base.workflow.AlgoParametersAccessor;
import com.zalvevio.api.clc.base.workflow.execution.AlgoLookup;
import com.zalvevio.api.clc.workflows.bean.WorkflowElementBean;

public interface AutomaticImportHandler {
    AlgoParametersAccessor getAlgoParametersAccessor();

    AlgoLookup getAlgoLookup();

    String getImportCommandId(WorkflowElementBean workflowElementBean);

    void setParameters(WorkflowElementBean workflowElementBean, Algo algo, AlgoParameters algoParameters);

    void addParameter(WorkflowElementBean workflowElementBean, String nodeName, Parameter<?> algorithm);

    /**
     * The default does nothing, so implementers override it only when an element needs more set
     * up.
     */
    default void populateAdditional(WorkflowElementBean workflowElementBean){
        // do nothing
    };

}
