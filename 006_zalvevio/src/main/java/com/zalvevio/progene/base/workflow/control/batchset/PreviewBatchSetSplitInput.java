/*
 * Base for the preview batch-set split inputs. It holds the workflow input object and its input
 * source, both fixed at construction, and leaves the origin key and description to subclasses. The
 * two nested interfaces mark subclasses that belong to an upstream batch unit, or that carry a
 * predetermined iterate unit definition that is swapped by building a new instance.
 */
package com.zalvevio.progene.base.workflow.control.batchset;

import com.zalvevio.api.clc.base.workflow.control.iterateunit.IterateUnitsSplitInput;
import com.zalvevio.api.clc.base.workflow.control.iterateunit.PredeterminedIterateUnitDefinition;
import com.zalvevio.progene.base.workflow.control.iterateunit.PredeterminedIterateUnitDefinitionImpl;
import com.zalvevio.progene.base.workflow.input.WorkflowInputObject;

abstract class PreviewBatchSetSplitInput implements IterateUnitsSplitInput {

    private final WorkflowInputObject inputObject;
    private final InputSource inputSource;

    public PreviewBatchSetSplitInput(WorkflowInputObject inputObject, InputSource inputSource) {
        this.inputObject = inputObject;
        this.inputSource = inputSource;
    }

    public WorkflowInputObject getInputObject() {
        return inputObject;
    }

    public InputSource getInputSource() {
        return inputSource;
    }

    /**
     * Returns null here; subclasses that carry a predetermined definition override this to return
     * it.
     */
    @Override
    public PredeterminedIterateUnitDefinition getPredeterminedIterateUnitDefinition() {
        return null;
    }

    public interface HavingUpstreamBatchUnit {

        public IterateBatchSet.IterateBatchUnit getUpstreamBatchUnit();
    }

    public interface HavingPredeterminedIterateUnitDefinition {

        /**
         * Returns a new split input instead of changing this one, since the shown implementations
         * keep all their fields final.
         */
        public PreviewBatchSetSplitInput replacePredeterminedIterateUnitDefinition(PredeterminedIterateUnitDefinitionImpl newPredetermined);
    }

}
