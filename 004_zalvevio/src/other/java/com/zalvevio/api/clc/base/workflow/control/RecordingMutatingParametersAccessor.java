/*
 * Serves algorithm parameters from the element's configured values unless a mutable instance has
 * been stored for it. The first getAlgoParametersForModification call for an element's unique id
 * snapshots the configured parameters into a new AlgoParameters and stores it in the map. Every
 * later read or modification request for that id returns that same instance. setAlgoParameters
 * writes to the element instead and leaves any stored instance in place, so reads keep returning
 * the stored one.
 */
package com.zalvevio.api.clc.base.workflow.control;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.workflow.util.WorkflowBaseTool;
import com.zalvevio.api.clc.workflows.WorkflowElementBeanParameterInternal;

import java.util.HashMap;
import java.util.Map;

public class RecordingMutatingParametersAccessor implements MutatingAlgoParametersAccessor {

    /**
     * Entries are added and never removed, so each stored instance lasts as long as this accessor.
     */
    private final Map<String, AlgoParameters> elementToMutableAlgoParameters = new HashMap<>();

    @Override
    public AlgoParameters getAlgoParameters(WorkflowElement workflowElement) {
        String id = workflowElement.getUniqueId();
        AlgoParameters usedParameters = elementToMutableAlgoParameters.get(id);
        if (usedParameters != null) {
            return usedParameters;
        }
        return getFromConfigured(workflowElement);
    }

    @Override
    public void setAlgoParameters(WorkflowElement workflowElement, AlgoParameters algoParameters) {
        workflowElement.setParameters(WorkflowElementBeanParameterInternal.createFrom(algoParameters));
    }

    @Override
    public AlgoParameters getAlgoParametersForModification(WorkflowElement workflowElement) {
        String id = workflowElement.getUniqueId();
        AlgoParameters algoParameters = elementToMutableAlgoParameters.get(id);
        if (algoParameters != null) {
            return algoParameters;
        }
        algoParameters = getFromConfigured(workflowElement);
        AlgoParameters mutableCopy = new AlgoParameters();
        mutableCopy.restoreFromMap(algoParameters.asMap());
        elementToMutableAlgoParameters.put(id, mutableCopy);
        return mutableCopy;
    }

    /**
     * Both read paths use this for uncached elements, so a subclass can override it to change
     * where those parameters come from.
     */
    protected AlgoParameters getFromConfigured(WorkflowElement workflowElement) {
        return WorkflowBaseTool.toAlgoParameters(workflowElement);
    }
}
