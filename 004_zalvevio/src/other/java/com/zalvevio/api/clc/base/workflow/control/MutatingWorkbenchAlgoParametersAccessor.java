/*
 * Serves an element's algorithm parameters from three sources, in priority order. First comes a
 * cached mutable instance made for modification. Next come the element's own parameters, if the
 * element was marked to ignore the outside source. Otherwise the parameters come from the workflow
 * parameters retrieval. The first getAlgoParametersForModification call for an element snapshots
 * its current parameters into a new instance. Every later read for that element returns that same
 * instance, so edits to it are seen by all later reads. Both collections are keyed by the
 * element's unique id.
 */
package com.zalvevio.api.clc.base.workflow.control;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.base.workflow.WorkflowParametersRetrieval;
import com.zalvevio.api.clc.workflow.util.WorkflowBaseTool;
import com.zalvevio.api.clc.workflows.WorkflowElementBeanParameterInternal;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MutatingWorkbenchAlgoParametersAccessor implements MutatingAlgoParametersAccessor, ExternallyGivenAlgoParametersAccessor {

    private final WorkflowParametersRetrieval wfParametersRetrieval;
    /**
     * Entries are added and never removed here, so each cached instance lasts as long as this
     * accessor.
     */
    private final Map<String, AlgoParameters> elementToMutableAlgoParameters = new HashMap<>();
    private final Set<String> elementToNotGetFromRetrieval = new HashSet<>();

    public MutatingWorkbenchAlgoParametersAccessor(WorkflowParametersRetrieval wfParametersRetrieval) {
        this.wfParametersRetrieval = wfParametersRetrieval;
    }

    @Override
    public AlgoParameters getAlgoParameters(WorkflowElement workflowElement) {
        String id = workflowElement.getUniqueId();
        AlgoParameters usedParameters = elementToMutableAlgoParameters.get(id);
        if (usedParameters != null) {
            return usedParameters;
        }
        return getFromRetrievalOrElement(workflowElement);
    }

    @Override
    public void setAlgoParameters(WorkflowElement workflowElement, AlgoParameters algoParameters) {
        // Writes to the element only and leaves any cached instance in place, so getAlgoParameters
        // keeps returning an instance made earlier.
        workflowElement.setParameters(WorkflowElementBeanParameterInternal.createFrom(algoParameters));
    }

    @Override
    public AlgoParameters getAlgoParametersForModification(WorkflowElement workflowElement) {
        String id = workflowElement.getUniqueId();
        AlgoParameters algoParameters = elementToMutableAlgoParameters.get(id);
        if (algoParameters != null) {
            return algoParameters;
        }
        algoParameters = getFromRetrievalOrElement(workflowElement);
        AlgoParameters mutableCopy = new AlgoParameters();
        // Builds the new instance from the source's map view rather than handing out the source
        // object.
        mutableCopy.restoreFromMap(algoParameters.asMap());
        elementToMutableAlgoParameters.put(id, mutableCopy);
        return mutableCopy;
    }

    @Override
    public void forceIgnoreOutside(WorkflowElement workflowElement) {
        // Affects only instances not yet cached; an already cached instance still takes
        // precedence.
        elementToNotGetFromRetrieval.add(workflowElement.getUniqueId());
    }

    private AlgoParameters getFromRetrievalOrElement(WorkflowElement workflowElement) {
        if (elementToNotGetFromRetrieval.contains(workflowElement.getUniqueId())) {
            return WorkflowBaseTool.toAlgoParameters(workflowElement);
        }
        // Requires the retrieval to return a WorkflowElementBeanParameterInternal; any other type
        // makes the cast throw ClassCastException.
        return WorkflowBaseTool.toAlgoParameters((WorkflowElementBeanParameterInternal)wfParametersRetrieval.getParameters(workflowElement));
    }
}
