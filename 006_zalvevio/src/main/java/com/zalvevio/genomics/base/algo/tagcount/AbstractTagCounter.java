/*
 * Enforces the call order shared by the tag counters: countTags once, then any number of
 * createIterator or streamTagCounts calls, then cleanup, after which counting, iterating and
 * streaming all throw. Two flags hold the whole lifecycle state, so subclasses implement the Inner
 * hooks without checking order themselves.
 */
package com.zalvevio.genomics.base.algo.tagcount;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.genomics.base.algo.tagcount.TagCounter;
import com.zalvevio.api.genomics.base.algo.tagcount.TagCountsIterator;
import com.zalvevio.api.genomics.base.algo.tagcount.TagCountsReceiver;

public abstract class AbstractTagCounter implements TagCounter {

	private boolean counted = false;
	private boolean disposed = false;

	protected abstract boolean countTagsInner(Activity activity) throws InterruptedException, AlgoException;
	protected abstract TagCountsIterator createIteratorInner(Activity activity) throws AlgoException;
	protected abstract void streamTagCountsInner(TagCountsReceiver receiver, boolean includeInputIndices, Activity activity)
			throws InterruptedException, AlgoException;
	protected void disposeInner() {}

	@Override
	public boolean countTags(Activity activity) throws InterruptedException, AlgoException {
		checkState(false);
		boolean result = countTagsInner(activity);
		// Set only after countTagsInner returns, so an exception leaves the counter uncounted and
		// countTags can be tried again.
		counted = true;
		return result;
	}

	public final TagCountsIterator createIterator(Activity activity) throws AlgoException {
		checkState(true);
		return createIteratorInner(activity);
	}

	@Override
	public final void streamTagCounts(TagCountsReceiver receiver, boolean includeInputIndices, Activity activity)
			throws InterruptedException, AlgoException {
		checkState(true);
		streamTagCountsInner(receiver, includeInputIndices, activity);
	}

	@Override
	public final void cleanup() {
		// Repeated cleanup calls run disposeInner only once.
		if (!disposed) {
			disposeInner();
			disposed = true;
		}
	}

	private void checkState(boolean expectCounted) {
		// Disposal is checked first, so a disposed counter reports that state whatever the counted
		// flag says.
		if (disposed) throw new IllegalStateException("Tag counter has been disposed");
		if (counted && !expectCounted) throw new IllegalStateException("Tags already counted");
		if (!counted && expectCounted) throw new IllegalStateException("Tags not counted yet");
	}

}
