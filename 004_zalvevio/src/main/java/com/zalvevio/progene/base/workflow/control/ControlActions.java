/*
 * Static checks that sort a workflow element into input, output, distribute-as-simple-collect or
 * externally set metadata, each relying on library helpers; only the distribute check reads the
 * element's algorithm parameters.
 */
package com.zalvevio.progene.base.workflow.control;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.base.workflow.AlgoParametersAccessor;
import com.zalvevio.api.clc.base.workflow.control.StaticAlgoParametersAccessor;
import com.zalvevio.api.clc.base.workflow.control.parameter.DistributeParameters;
import com.zalvevio.api.clc.base.workflow.metadata.ExternallySetMetadataParameters;
import com.zalvevio.api.clc.workflow.util.WorkflowBaseTool;

/**
 * Utility checks for workflow elements
 */

public class ControlActions {
    public static boolean isInput(WorkflowElement element) {
        return WorkflowBaseTool.isInputAction(element);
    }

    public static boolean isOutput(WorkflowElement element) {
        return WorkflowBaseTool.isOutputAction(element);
    }

    /**
     * Same as isDistribute, but the parameters are read through the static accessor.
     */
    public static boolean isDistributeDefault(WorkflowElement element) {
        return isDistribute(element, StaticAlgoParametersAccessor.STATIC_PARAMETERS);

    }

    /**
     * True only for elements whose class key is the distribute key and whose parameters ask for a
     * simple collect.
     */
    public static boolean isDistribute(WorkflowElement element, AlgoParametersAccessor parametersAccessor) {
        // Checking the key first means parameters are never fetched for other element kinds.
        if (!"workflow_control_distribute".equals(element.getClassKey())) {
            return false;
        }

        AlgoParameters parameters = parametersAccessor.getAlgoParameters(element);
        DistributeParameters distributeParams = new DistributeParameters(parameters);

        return distributeParams.isDistributeAsSimpleCollect();
    }

    /**
     * Gives the same result as the helper call it wraps.
     */
    public static boolean isExternallySetMetadata(WorkflowElement element) {
        if (ExternallySetMetadataParameters.isExternallySetMetadataElement(element)) {
            return true;
        }
        return false;
    }

}
