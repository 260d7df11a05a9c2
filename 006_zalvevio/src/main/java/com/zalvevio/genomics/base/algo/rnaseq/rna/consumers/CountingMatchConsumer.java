/*
 * Passes each batch of multi-alignment matches straight to the RnaSeqExpressionBuilder given at
 * construction, which counts the batch and updates its ambiguity graph. The consumer keeps no
 * other state.
 */
package com.zalvevio.genomics.base.algo.rnaseq.rna.consumers;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.genomics.base.rnaseq.match.MultiAlignMatchResult;

public final class CountingMatchConsumer implements MultiMatchesConsumer {
	private final RnaSeqExpressionBuilder consumer;
	
	public CountingMatchConsumer(RnaSeqExpressionBuilder consumer) {
		this.consumer = consumer;
	}

	@Override
	public void put(MultiAlignMatchResult matches) throws AlgoException {
		consumer.countUpdateAmbiguityGraph(matches);
	}
}
