/*
 * Enforces a one-way lifecycle on a tag counter: countTags must succeed before createIterator or
 * streamTagCounts may run, and cleanup ends all further use. Subclasses do the work in the Impl
 * methods and onDispose, and each public method first calls checkState.
 */
package com.zalvevio.genomics.base.algo.tagcount;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.genomics.base.algo.tagcount.TagCounter;
import com.zalvevio.api.genomics.base.algo.tagcount.TagCountsIterator;
import com.zalvevio.api.genomics.base.algo.tagcount.TagCountsReceiver;

public abstract class BondRule implements TagCounter {

    private boolean counted = false;
    private boolean disposed = false;

    protected abstract boolean countTagsImpl(Activity activity) throws InterruptedException, AlgoException;

    protected abstract TagCountsIterator createIteratorImpl(Activity activity) throws AlgoException;

    protected abstract void streamTagCountsImpl(TagCountsReceiver receiver, boolean keepInputIndices, Activity activity) throws InterruptedException, AlgoException;

    /**
     * Hook run by cleanup; the default releases nothing.
     */
    protected void onDispose() {
    }

    @Override
    public boolean countTags(Activity activity) throws InterruptedException, AlgoException {
        checkState(false);
        final boolean result = countTagsImpl(activity);
        // Set only after countTagsImpl returns normally, so an exception leaves the counter
        // uncounted and countTags may be retried.
        counted = true;
        return result;
    }

    public final TagCountsIterator createIterator(Activity activity) throws AlgoException {
        checkState(true);
        return createIteratorImpl(activity);
    }

    @Override
    public final void streamTagCounts(TagCountsReceiver receiver, boolean keepInputIndices, Activity activity) throws InterruptedException, AlgoException {
        checkState(true);
        streamTagCountsImpl(receiver, keepInputIndices, activity);
    }

    @Override
    public final void cleanup() {
        // Only the first cleanup call runs onDispose; later calls do nothing.
        if (!disposed) {
            onDispose();
            disposed = true;
        }
    }

    /**
     * Any call after disposal fails; otherwise false requires a fresh counter and true requires a
     * finished count.
     */
    private void checkState(boolean mustBeCounted) {
        if (disposed) {
            throw new IllegalStateException("Tag counter has been disposed");
        }
        if (counted && !mustBeCounted) {
            throw new IllegalStateException("Tags already counted");
        }
        if (!counted && mustBeCounted) {
            throw new IllegalStateException("Tags not counted yet");
        }
    }
}
