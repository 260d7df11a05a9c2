/*
 * Split input taken from an original workflow input element. Its origin key, origin description
 * and toString all come from the name of the source's original element, which is read from the
 * source on each call. The origin key is one inner object per instance and compares by that name.
 * Split inputs for different input objects of the same input element therefore yield equal keys
 * and group together.
 */
package com.zalvevio.progene.base.workflow.control.batchset;

import com.zalvevio.api.clc.base.workflow.control.iterateunit.IterateUnitsSplitInput;
import com.zalvevio.api.clc.base.workflow.control.iterateunit.IterateUnitsSplitOriginKey;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.OriginalWorkflowInputElement;
import com.zalvevio.progene.base.workflow.input.WorkflowInputObject;

class PreviewBatchSetInputElementSplitInput extends PreviewBatchSetSplitInput implements IterateUnitsSplitInput.OriginalInputSplitInput {

    private final OriginalWorkflowInputElement source;

    public PreviewBatchSetInputElementSplitInput(WorkflowInputObject inputObject, InputSource inputSource, OriginalWorkflowInputElement source) {
        super(inputObject, inputSource);
        this.source = source;
    }

    /**
     * The key is created once per instance and holds no copy of the name; it asks the outer split
     * input for the name on every hashCode and equals call.
     */
    private final OriginalWorkflowInputElementAsOriginKey originKey = new OriginalWorkflowInputElementAsOriginKey();

    @Override
    public IterateUnitsSplitOriginKey getOriginKey() {
        return originKey;
    }

    private class OriginalWorkflowInputElementAsOriginKey implements IterateUnitsSplitOriginKey {

        private String getOriginalInputName() {
            return PreviewBatchSetInputElementSplitInput.this.getOriginalInputName();
        }

        @Override
        public int hashCode() {
            return getOriginalInputName().hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            // Only keys of this inner class can be equal. For example, keys from two split inputs
            // whose original element is named Reads compare equal even when their input objects
            // differ.
            if (obj instanceof OriginalWorkflowInputElementAsOriginKey) {
                String thisOriginalInputElementName = this.getOriginalInputName();
                OriginalWorkflowInputElementAsOriginKey that = (OriginalWorkflowInputElementAsOriginKey) obj;
                String thatOriginalInputName = that.getOriginalInputName();
                return thisOriginalInputElementName.equals(thatOriginalInputName);
            } else {
                return false;
            }
        }

    }

    @Override
    public String getOriginDescription() {
        return getOriginalInputName();
    }

    @Override
    public String getOriginalInputName() {
        return source.getOriginalElement().getName();
    }

    @Override
    public String toString() {
        // Prints the input object, then " at ", then the original input name.
        return getInputObject() + " at " + getOriginalInputName();
    }

}
