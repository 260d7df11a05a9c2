/*
 * Split input that comes from an upstream iterate batch unit through a begin control and also
 * carries a predetermined iterate unit definition. It inherits the origin key (based on the
 * original control element's name) and the upstream batch unit from its parent, and adds only the
 * definition. Replacing the definition copies the source, batch unit, input object and input
 * source into a new instance.
 */
package com.zalvevio.progene.base.workflow.control.batchset;

import com.zalvevio.api.clc.base.workflow.control.iterateunit.PredeterminedIterateUnitDefinition;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.BeginControlAsConnectionSource;
import com.zalvevio.progene.base.workflow.control.iterateunit.PredeterminedIterateUnitDefinitionImpl;
import com.zalvevio.progene.base.workflow.input.WorkflowInputObject;

class PreviewBatchSetUpstreamAlgoThenNestedSplitInput extends PreviewBatchSetUpstreamIterateSplitInput implements PreviewBatchSetSplitInput.HavingUpstreamBatchUnit,
        PreviewBatchSetSplitInput.HavingPredeterminedIterateUnitDefinition {

    private final PredeterminedIterateUnitDefinitionImpl predetermined;

    public PreviewBatchSetUpstreamAlgoThenNestedSplitInput(WorkflowInputObject inputObject, InputSource inputSource, BeginControlAsConnectionSource source,
            IterateBatchSet.IterateBatchUnit upstreamBatchUnit, PredeterminedIterateUnitDefinitionImpl predetermined) {
        super(inputObject, inputSource, source, upstreamBatchUnit);
        this.predetermined = predetermined;
    }

    /**
     * Overrides the base's null result with the definition given at construction.
     */
    @Override
    public PredeterminedIterateUnitDefinition getPredeterminedIterateUnitDefinition() {
        return this.predetermined;
    }

    @Override
    public PreviewBatchSetUpstreamAlgoThenNestedSplitInput replacePredeterminedIterateUnitDefinition(PredeterminedIterateUnitDefinitionImpl newPredetermined) {
        WorkflowInputObject inputObject = getInputObject();
        InputSource inputSource = getInputSource();
        BeginControlAsConnectionSource source = getSource();
        IterateBatchSet.IterateBatchUnit upstreamBatchUnit = getUpstreamBatchUnit();
        return new PreviewBatchSetUpstreamAlgoThenNestedSplitInput(inputObject, inputSource, source, upstreamBatchUnit, newPredetermined);
    }

}
