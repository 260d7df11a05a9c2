/*
 * Hands out algorithm parameters for workflow elements and records an editable copy per element
 * unique id the first time one is asked for modification. Later reads and modification requests
 * for that id return that same copy instead of the configured values. setAlgoParameters writes to
 * the element itself and leaves recorded copies alone.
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
     * Entries are only ever added, so once recorded a copy shadows the element's configured values
     * for the life of this accessor.
     */
    private final Map<String, AlgoParameters> elementToMutableAlgoParameters = new HashMap<>();

    @Override
    public AlgoParameters getAlgoParameters(WorkflowElement element) {
        String uniqueId = element.getUniqueId();

        AlgoParameters mutable = elementToMutableAlgoParameters.get(uniqueId);
        if (mutable != null) {
            return mutable;
        }
        return getFromConfigured(element);
    }

    @Override
    public void setAlgoParameters(WorkflowElement element, AlgoParameters algoParameters) {
        // A copy already recorded for this element is still returned by getAlgoParameters after
        // this call.
        WorkflowElementBeanParameterInternal parameters = WorkflowElementBeanParameterInternal.createFrom(algoParameters);
        element.setParameters(parameters);
    }

    @Override
    public AlgoParameters getAlgoParametersForModification(WorkflowElement element) {
        String uniqueId = element.getUniqueId();

        AlgoParameters mutable = elementToMutableAlgoParameters.get(uniqueId);
        if (mutable != null) {
            return mutable;
        }

        AlgoParameters original = getFromConfigured(element);
        AlgoParameters newMutable = new AlgoParameters();
        newMutable.restoreFromMap(original.asMap());
        elementToMutableAlgoParameters.put(uniqueId, newMutable);
        return newMutable;
    }

    /**
     * Override point for the configured values; the default converts the element's own parameters.
     */
    protected AlgoParameters getFromConfigured(WorkflowElement element) {
        return WorkflowBaseTool.toAlgoParameters(element);
    }
}
