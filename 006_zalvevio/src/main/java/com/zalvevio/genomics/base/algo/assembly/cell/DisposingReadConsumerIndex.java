/*
 * Drops every read it receives while counting it; a pair counts once. The single and paired
 * targets are fixed and returned whatever the read source, and each one passes its reads to
 * dispose.
 */
package com.zalvevio.genomics.base.algo.assembly.cell;

import com.zalvevio.api.base.math.misc.PairTarget;
import com.zalvevio.api.base.math.misc.SingleInt;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.genomics.base.algo.assembly.cell.CasMatchResult;
import com.zalvevio.api.genomics.base.algo.assembly.io.MatchCasBuilder;

public final class DisposingReadConsumerIndex implements CasMatchResult.ReadConsumerIndex {

	private final SingleInt singleCount = new SingleInt(0);
	private final SingleInt pairedCount = new SingleInt(0);
	private final Target<BasicSequence> singleTarget = new Target<BasicSequence>() {
		
		public void put(BasicSequence bs) {
			singleCount.n++;
			dispose(bs);
		}
		
	};
	private final PairTarget<BasicSequence, BasicSequence> pairedTarget = new PairTarget<BasicSequence, BasicSequence>() {
		
		public void put(BasicSequence bs1, BasicSequence bs2) {
			pairedCount.n++;
			dispose(bs1);
			dispose(bs2);
		}
		
	};
	
	public Target<BasicSequence> getSingleReadConsumer(MatchCasBuilder.ReadSource readSource) {
		return singleTarget;
	}
	
	public PairTarget<BasicSequence, BasicSequence> getPairedReadConsumer(MatchCasBuilder.ReadSource readSource) {
		return pairedTarget;
	}

	public void cleanup() {
		// nothing
	}

	/**
	 * Only Sequence instances get the increaseUsage/decreaseUsage pair; any other BasicSequence is
	 * left as it is.
	 */
	private void dispose(BasicSequence bs) {
		if (bs instanceof Sequence) {
			((Sequence)bs).increaseUsage();
			((Sequence)bs).decreaseUsage();
		}
	}
	
}
