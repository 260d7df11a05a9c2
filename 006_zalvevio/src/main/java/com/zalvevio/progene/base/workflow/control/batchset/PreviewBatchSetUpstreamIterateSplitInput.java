/*
 * Split input reached through a begin control from an upstream iterate batch unit. It keeps the
 * connection source and the batch unit. The origin key and origin description both come from the
 * name of the source's original control element, read on each call. Keys compare by that name
 * only, so split inputs for different objects or batch units under the same control group
 * together.
 */
package com.zalvevio.progene.base.workflow.control.batchset;

import com.zalvevio.api.clc.base.workflow.control.iterateunit.IterateUnitsSplitOriginKey;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.BeginControlAsConnectionSource;
import com.zalvevio.progene.base.workflow.input.WorkflowInputObject;

class PreviewBatchSetUpstreamIterateSplitInput extends PreviewBatchSetSplitInput implements PreviewBatchSetSplitInput.HavingUpstreamBatchUnit {

    private final BeginControlAsConnectionSource source;
    private final IterateBatchSet.IterateBatchUnit upstreamBatchUnit;

    public PreviewBatchSetUpstreamIterateSplitInput(WorkflowInputObject inputObject, InputSource inputSource, BeginControlAsConnectionSource source,
            IterateBatchSet.IterateBatchUnit upstreamBatchUnit) {
        super(inputObject, inputSource);
        this.source = source;
        this.upstreamBatchUnit = upstreamBatchUnit;
    }

    /**
     * Protected so subclasses can pass the same source to the replacement instances they build.
     */
    protected BeginControlAsConnectionSource getSource() {
        return this.source;
    }

    @Override
    public IterateBatchSet.IterateBatchUnit getUpstreamBatchUnit() {
        return upstreamBatchUnit;
    }

    /**
     * As an inner class, each key looks up the name through its outer split input at call time,
     * not when the key is created.
     */
    private class UpstreamIterateAsOriginKey implements IterateUnitsSplitOriginKey {

        private String getOriginalControlName() {
            return PreviewBatchSetUpstreamIterateSplitInput.this.getOriginalControlName();
        }

        @Override
        public int hashCode() {
            return getOriginalControlName().hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            // Only keys of this class can be equal. For example, two keys whose controls are both
            // named Iterate are equal whatever their batch units.
            if (obj instanceof UpstreamIterateAsOriginKey) {
                String thisOriginalControlName = this.getOriginalControlName();
                UpstreamIterateAsOriginKey that = (UpstreamIterateAsOriginKey) obj;
                String thatOriginalControlName = that.getOriginalControlName();
                return thisOriginalControlName.equals(thatOriginalControlName);
            } else {
                return false;
            }
        }

    }

    /**
     * One key per instance, returned on every getOriginKey call.
     */
    private final UpstreamIterateAsOriginKey originKey = new UpstreamIterateAsOriginKey();

    @Override
    public IterateUnitsSplitOriginKey getOriginKey() {
        return originKey;
    }

    @Override
    public String getOriginDescription() {
        return this.getOriginalControlName();
    }

    private String getOriginalControlName() {
        return source.getOriginalControlElement().getName();
    }

}
