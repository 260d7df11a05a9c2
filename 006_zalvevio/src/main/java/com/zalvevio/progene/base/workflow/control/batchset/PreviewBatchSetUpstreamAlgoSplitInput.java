/*
 * Split input whose data come from an upstream algorithm element and carry a predetermined iterate
 * unit definition. Its origin key compares by the upstream element, so split inputs from the same
 * element group together whatever their input object or definition. Instances do not change:
 * replacing the definition builds a new instance with the same input object, input source and
 * upstream element.
 */
package com.zalvevio.progene.base.workflow.control.batchset;

import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.base.workflow.control.ControlWorkflowAsserts;
import com.zalvevio.api.clc.base.workflow.control.iterateunit.IterateUnitsSplitOriginKey;
import com.zalvevio.api.clc.base.workflow.control.iterateunit.PredeterminedIterateUnitDefinition;
import com.zalvevio.progene.base.workflow.control.iterateunit.PredeterminedIterateUnitDefinitionImpl;
import com.zalvevio.progene.base.workflow.input.WorkflowInputObject;

class PreviewBatchSetUpstreamAlgoSplitInput extends PreviewBatchSetSplitInput implements PreviewBatchSetSplitInput.HavingPredeterminedIterateUnitDefinition {

    private final UpstreamElementAsOriginKey originKey = new UpstreamElementAsOriginKey();
    private final PredeterminedIterateUnitDefinitionImpl predetermined;
    private final WorkflowElement upstreamElement;

    public PreviewBatchSetUpstreamAlgoSplitInput(WorkflowInputObject inputObject, InputSource inputSource, PredeterminedIterateUnitDefinitionImpl predetermined,
            WorkflowElement upstreamElement) {
        super(inputObject, inputSource);
        // Runs on every construction, including the copies made by
        // replacePredeterminedIterateUnitDefinition, so each replacement repeats this check.
        ControlWorkflowAsserts.assertNoExternalBatchingForUpstreamDefined();
        this.predetermined = predetermined;
        this.upstreamElement = upstreamElement;
    }

    @Override
    public String getOriginDescription() {
        return upstreamElement.getName();
    }

    @Override
    public IterateUnitsSplitOriginKey getOriginKey() {
        return originKey;
    }

    @Override
    public PredeterminedIterateUnitDefinition getPredeterminedIterateUnitDefinition() {
        return predetermined;
    }

    /**
     * As an inner class, each key reads the upstream element of the split input that created it.
     * The private getter lets equals reach the other key's element.
     */
    private class UpstreamElementAsOriginKey implements IterateUnitsSplitOriginKey {

        private WorkflowElement getUpstreamElement() {
            return upstreamElement;
        }

        @Override
        public int hashCode() {
            WorkflowElement upstreamElement = PreviewBatchSetUpstreamAlgoSplitInput.this.upstreamElement;
            return upstreamElement.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            // Keys are equal when their upstream elements are equal by the element's own equals.
            // For example, two split inputs built from the same element give equal keys even if
            // their predetermined definitions differ.
            if (obj instanceof UpstreamElementAsOriginKey) {
                UpstreamElementAsOriginKey that = (UpstreamElementAsOriginKey) obj;
                WorkflowElement thatUpstreamElement = that.getUpstreamElement();
                return PreviewBatchSetUpstreamAlgoSplitInput.this.upstreamElement.equals(thatUpstreamElement);
            } else {
                return false;
            }
        }

        @Override
        public String toString() {
            // Prints the upstream element's name, the same text getOriginDescription returns.
            return PreviewBatchSetUpstreamAlgoSplitInput.this.upstreamElement.getName();
        }

    }

    @Override
    public PreviewBatchSetUpstreamAlgoSplitInput replacePredeterminedIterateUnitDefinition(PredeterminedIterateUnitDefinitionImpl newPredetermined) {
        WorkflowInputObject inputObject = getInputObject();
        InputSource inputSource = getInputSource();
        return new PreviewBatchSetUpstreamAlgoSplitInput(inputObject, inputSource, newPredetermined, upstreamElement);
    }
}
