/*
 * Wraps an RNA-seq context so that getActivity returns the activity given at construction, while
 * the base class receives the wrapped context through getDelegate; the computer uses it to give
 * the implementor only part of the overall progress.
 */
package com.zalvevio.genomics.base.algo.rnaseq.rna.computer;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.genomics.base.rnaseq.DelegatingRnaSeqContext;
import com.zalvevio.api.genomics.base.rnaseq.RnaSeqContext;

class GivenActivityRnaSeqContext extends DelegatingRnaSeqContext {
	private final RnaSeqContext delegate;
	private final Activity activity;

	public GivenActivityRnaSeqContext(RnaSeqContext delegate, Activity activity) {
		this.delegate = delegate;
		this.activity = activity;
	}

	@Override
	protected RnaSeqContext getDelegate() {
		return delegate;
	}

	@Override
	public Activity getActivity() {
		return activity;
	}
}
