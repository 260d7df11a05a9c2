/*
 * Carries the inputs for merging clonotypes by ambiguous segments: the clonotypes, the callback
 * that absorbs merged clonotypes into a target, and an activity. Instances can only be built
 * through begin() and the Builder, whose finish() rejects a missing collection or callback. The
 * activity falls back to NullActivity.INSTANCE.
 */
package com.zalvevio.api.genomics.base.immune.merge;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;

import java.util.Collection;

public class MergeByAmbiguousSegmentsInput<C extends MergeableClonotype> {

    /**
     * The Class argument only binds C at the call site, as in begin(X.class), and every call
     * returns a fresh Builder.
     */
    public static <C extends MergeableClonotype> Builder<C> begin(Class<C> clazz) {
        return new Builder<>();
    }
    
    /**
     * The collection is kept by reference as it was handed to the builder, so changes the caller
     * makes to it later are seen through getClonotypes.
     */
    private final Collection<C> clonotypes;
    private final MergeClonotypeCallback<C> callback;
    private final Activity activity;
    
    private MergeByAmbiguousSegmentsInput(Collection<C> clonotypes, MergeClonotypeCallback<C> callback, Activity activity) {
        this.clonotypes = clonotypes;
        this.callback = callback;
        this.activity = activity;
    }

    public Collection<C> getClonotypes() {
        return clonotypes;
    }

    public MergeClonotypeCallback<C> getCallback() {
        return callback;
    }

    public Activity getActivity() {
        return activity;
    }

    public static class Builder<C extends MergeableClonotype> {
        private Collection<C> clonotypes;
        private MergeClonotypeCallback<C> callback;
        private Activity activity = NullActivity.INSTANCE;
        
        public Builder<C> clonotypes(Collection<C> clonotypes) {
            this.clonotypes = clonotypes;
            return this;
        }
        
        public Builder<C> callback(MergeClonotypeCallback<C> callback) {
            this.callback = callback;
            return this;
        }
        
        public Builder<C> activity(Activity activity) {
            this.activity = activity;
            return this;
        }
        
        /**
         * Clonotypes are checked before the callback. A null passed to activity() is not checked
         * and is kept in the input.
         */
        public MergeByAmbiguousSegmentsInput<C> finish() {
            if (clonotypes == null) {
                throw new IllegalStateException("Clonotypes have not been set");
            }
            if (callback == null) {
                throw new IllegalStateException("Callback has not been set");
            }
            return new MergeByAmbiguousSegmentsInput<>(
                    clonotypes, callback, activity);
        }
    }
}
