/*
 * Acts as a read consumer index that keeps no reads. It counts single reads and read pairs, and
 * for each read that is a Sequence it raises and then lowers its usage. The same two consumers
 * serve every read source, and cleanup has nothing to release.
 */
package com.zalvevio.genomics.base.algo.assembly.cell;

import com.zalvevio.api.base.math.misc.PairTarget;
import com.zalvevio.api.base.math.misc.SingleInt;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.genomics.base.algo.assembly.cell.CasMatchResult;
import com.zalvevio.api.genomics.base.algo.assembly.io.MatchCasBuilder;

/*
 * Counts single and paired reads and increases and decreases the usage
 * of every read it receives.
 */
public final class CountingReadConsumerIndex implements CasMatchResult.ReadConsumerIndex {
	/**
	 * Each counter is a mutable int updated by its consumer; a pair counts once in pairedCounter
	 * even though both of its reads are touched.
	 */
	private final SingleInt singleCounter = new SingleInt(0);
	private final SingleInt pairedCounter = new SingleInt(0);
	private final Target<BasicSequence> singleConsumer = new Target<BasicSequence>() {
		@Override
		public void put(BasicSequence bs) {
			CountingReadConsumerIndex.this.singleCounter.n++;
			CountingReadConsumerIndex.this.touchSequence(bs);
		}
	};
	private final PairTarget<BasicSequence, BasicSequence> pairedConsumer = new PairTarget<BasicSequence, BasicSequence>() {
		@Override
		public void put(BasicSequence bs1, BasicSequence bs2) {
			CountingReadConsumerIndex.this.pairedCounter.n++;
			CountingReadConsumerIndex.this.touchSequence(bs1);
			CountingReadConsumerIndex.this.touchSequence(bs2);
		}
	};

	/**
	 * The read source is ignored; every caller shares the same consumer and counter.
	 */
	@Override
	public Target<BasicSequence> getSingleReadConsumer(MatchCasBuilder.ReadSource source) {
		return this.singleConsumer;
	}

	@Override
	public PairTarget<BasicSequence, BasicSequence> getPairedReadConsumer(MatchCasBuilder.ReadSource source) {
		return this.pairedConsumer;
	}

	@Override
	public void cleanup() {
	}

	/**
	 * The increase and decrease leave the usage count where it was before; reads that are only a
	 * BasicSequence are skipped.
	 */
	private void touchSequence(BasicSequence seq) {
		if (seq instanceof Sequence) {
			((Sequence) seq).increaseUsage();
			((Sequence) seq).decreaseUsage();
		}
	}
}
