/*
 * Records, across observed read pairs, whether any pair had a reverse-complemented mate, using a
 * three-state value that only ever moves upward. Each observed pair advances the state through
 * nextState. Observers can be merged with lub, so partial results from separate observers combine
 * to the same state in any order. Only paired-end alignments are counted, and other scattered
 * alignments leave the state unchanged.
 */
package com.zalvevio.api.genomics.base.algo.variation;

import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AlignmentFlag;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.PairedEndLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;

public class PairedReversalObserver {
	public enum PairedReversalState {
		NO_PAIRS_SEEN,
		ONLY_SEEN_FORWARD_READS,
		SEEN_BOTH_FORWARD_AND_REVERSE_READS;


		/**
		 * A pair with neither side reversed raises the state at most to ONLY_SEEN_FORWARD_READS,
		 * and any reversed side jumps straight to SEEN_BOTH_FORWARD_AND_REVERSE_READS. For
		 * example, from NO_PAIRS_SEEN, (false, false) gives ONLY_SEEN_FORWARD_READS, then (true,
		 * false) gives SEEN_BOTH, and later forward pairs keep it there.
		 */
		PairedReversalState nextState(boolean leftReversed, boolean rightReversed) {
			if (!leftReversed && !rightReversed) {
				return lub(this, ONLY_SEEN_FORWARD_READS);
			}
			return SEEN_BOTH_FORWARD_AND_REVERSE_READS;
		}

		/**
		 * Least upper bound in the order NO_PAIRS_SEEN < ONLY_SEEN_FORWARD_READS <
		 * SEEN_BOTH_FORWARD_AND_REVERSE_READS; swapping the arguments gives the same result.
		 */
		static PairedReversalState lub(PairedReversalState s1, PairedReversalState s2) {
			if (s1 == SEEN_BOTH_FORWARD_AND_REVERSE_READS || s2 == SEEN_BOTH_FORWARD_AND_REVERSE_READS) {
				return SEEN_BOTH_FORWARD_AND_REVERSE_READS;
			}
			if (s1 == ONLY_SEEN_FORWARD_READS || s2 == ONLY_SEEN_FORWARD_READS) {
				return ONLY_SEEN_FORWARD_READS;
			}
			return NO_PAIRS_SEEN;
		}
	}

	/**
	 * Package-private, so classes in this package can read or set it directly without going
	 * through observe.
	 */
	PairedReversalState state;

	public PairedReversalObserver() {
		this.state = PairedReversalState.NO_PAIRS_SEEN;
	}

	public void observe(boolean leftReversed, boolean rightReversed) {
		state = state.nextState(leftReversed, rightReversed);
	}

	public void observe(PairedReversalObserver other) {
		state = PairedReversalState.lub(state, other.state);
	}

	public PairedReversalState getState() {
		return state;
	}

	public void observe(ScatteredLocalAlignment scatteredLocalAlignment) {
		if (scatteredLocalAlignment instanceof PairedEndLocalAlignment) {
			PairedEndLocalAlignment pe = (PairedEndLocalAlignment) scatteredLocalAlignment;
			observe(isLeftReversed(pe), isRightReversed(pe));
		}
	}

	private boolean isLeftReversed(PairedEndLocalAlignment pe) {
		return pe.getLeftLocalAlignment().getFlags().contains(AlignmentFlag.SEQ_REVERSE_COMPLEMENTED);
	}

	private boolean isRightReversed(PairedEndLocalAlignment pe) {
		return pe.getRightLocalAlignment().getFlags().contains(AlignmentFlag.SEQ_REVERSE_COMPLEMENTED);
	}

}
