/*
 * Wraps another match consumer index and forwards every call to it unchanged, with getDelegate
 * giving access to the wrapped instance.
 */
package com.zalvevio.genomics.base.algo.readmapping;

import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchConsumer;
import com.zalvevio.api.genomics.base.algo.assembly.cell.CasMatchResult;
import com.zalvevio.api.genomics.base.algo.assembly.io.MatchCasBuilder;

/**
 * Package-private and not final, so a subclass in this package can override single calls while the
 * rest keep forwarding to the delegate.
 */
class DelegatingMatchConsumerIndex implements CasMatchResult.MatchConsumerIndex {

	private final CasMatchResult.MatchConsumerIndex delegate;

	public DelegatingMatchConsumerIndex(CasMatchResult.MatchConsumerIndex delegate) {
		this.delegate = delegate;
	}

	@Override
	public void cleanup() {
		delegate.cleanup();
	}

	public CasMatchResult.MatchConsumerIndex getDelegate() {
		return delegate;
	}

	@Override
	public MatchConsumer getMatchConsumer(int sequenceNo, MatchCasBuilder.ReadSource readSource) {
		return delegate.getMatchConsumer(sequenceNo, readSource);
	}

	@Override
	public String getReferenceName(int sequenceNo) {
		return delegate.getReferenceName(sequenceNo);
	}

	@Override
	public int getReferenceLength(int sequenceNo) {
		return delegate.getReferenceLength(sequenceNo);
	}

}
