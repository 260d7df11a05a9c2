/*
 * Finds regions whose per-position value falls below or rises above the cutoffs, and merges
 * neighbouring positions into signatures. Cutoffs must be calculated first; a call while still
 * accepting reads throws. The scan walks positions 0 to mainEnd - 1 once. It adds each value to a
 * fresh frequency distribution and tracks a low run and a high run independently, so one position
 * can extend both. When a run ends it emits a raw signature through the consumer. That signature
 * carries the run's mean p-value and its integer-averaged value, and is typed with the matching
 * low or high feature type.
 */
package com.zalvevio.api.base.algo.structuralvariation.signaturefinders;

import com.zalvevio.api.base.algo.structuralvariation.SignatureList;
import com.zalvevio.api.base.algo.structuralvariation.signature.SignatureRaw;
import com.zalvevio.api.base.algo.structuralvariation.signature.SignatureUtil;
import com.zalvevio.api.base.math.FrequencyDistribution;
import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchListSession;

abstract class AbstractMergingSignatureFinder extends AbstractSignatureFinder {

	/**
	 * The length threshold for emitted runs; low runs must be longer than it, and high runs at
	 * least as long.
	 */
	private final int minLength;

	public AbstractMergingSignatureFinder(final int base, final int minLength) {
		super(base);
		this.minLength = minLength;
	}

	@Override
	public void findAbberantRegions(
		final Activity activity, final MatchListSession session, final SignatureList.Builder consumer
	) throws InterruptedException {
		// Guards the required call order: the cutoffs read during the scan exist only after the
		// reads phase has ended.
		if (state == State.ACCEPTING_READS)
			throw new IllegalStateException("calculate cutoffs first");
		if (lowerThanExpected() == null && higherThanExpected() == null)
			return;
		if (state == State.COULD_NOT_ESTIMATE) {
			return;
		}
		findAbberantRegionMerging(activity, session, consumer);
	}

	private void findAbberantRegionMerging(
		final Activity activity, final MatchListSession session, final SignatureList.Builder consumer
	) throws InterruptedException {
		// Replaced on each scan, so fd reflects only the most recent pass.
		fd = new FrequencyDistribution();

		final boolean useLow = lowerThanExpected() != null;
		final boolean useHigh = higherThanExpected() != null;
		if (!useLow && !useHigh) {
			activity.setProgress(1);
			return;
		}

		int lowStart = -1;
		int lowSum = 0;
		double lowPSum = 0;
		int lowMin = Integer.MAX_VALUE;
		int lowMax = Integer.MIN_VALUE;

		int highStart = -1;
		int highSum = 0;
		double highPSum = 0;
		int highMin = Integer.MAX_VALUE;
		int highMax = Integer.MIN_VALUE;

		// i is both the position and the exclusive end of a closing run, so a run from lowStart to
		// i covers i - lowStart positions.
		for (int i = 0; i < mainEnd; ++i) {
			final int val = getValue(i);
			fd.add(val);

			final DoubleInt cutOff = cutoffs.getCutOff(i);

			// Example: with cutoff n1 = 10, values 4, 6, 8 at positions 100 to 102 and 12 at 103
			// start a run at 100 and close it at i = 103. That gives a length of 3, a sum of 18 /
			// 3 = 6 and a p of (sum of the three p-values) / 3, emitted only if 3 > minLength.
			if (useLow && val < cutOff.n1) {
				if (lowStart == -1)
					lowStart = i;
				lowMin = Math.min(lowMin, val);
				lowMax = Math.max(lowMax, val);
				lowSum += val;
				lowPSum += cutoffs.getPValue(val, i);
			} else if (lowStart != -1) {
				// Uses a strict comparison, so a low run exactly minLength long is dropped.
				if ((i - lowStart) > minLength) {
					final SignatureRaw lowSignature = SignatureUtil.createRawSignature(
						lowStart, i, lowPSum / (i - lowStart), lowSum / (i - lowStart), lowerThanExpected()
					);
					consumer.consume(lowSignature);
				}
				lowStart = -1;
				lowMin = Integer.MAX_VALUE;
				lowMax = Integer.MIN_VALUE;
				lowSum = 0;
				lowPSum = 0;
			}

			if (useHigh && val > cutOff.n2) {
				if (highStart == -1)
					highStart = i;
				highSum += val;
				highPSum += cutoffs.getPValue(val, i);
				highMin = Math.min(highMin, val);
				highMax = Math.max(highMax, val);
			} else if (highStart != -1) {
				// Uses an inclusive comparison, so a high run of exactly minLength is kept.
				if ((i - highStart) >= minLength) {
					final SignatureRaw highSignature = SignatureUtil.createRawSignature(
						highStart, i, highPSum / (i - highStart), highSum / (i - highStart), higherThanExpected()
					);
					consumer.consume(highSignature);
				}
				highStart = -1;
				highMax = Integer.MIN_VALUE;
				highMin = Integer.MAX_VALUE;
				highSum = 0;
				highPSum = 0;
			}

			// The mask is zero at every multiple of 1024, so stop checks and progress updates
			// happen once per 1024 positions and also at position 0.
			if ((i & 0x3FF) == 0) {
				activity.checkStop();
				activity.setProgress(((double) i) / mainEnd);
			}
		}
	}

}
