/*
 * Accumulates paired-end insert distances for one read group and reduces them to a
 * PairedEndDistributionInfo. addMatch measures each alignment and keeps only positive distances.
 * Each one goes to the subclass through addPairedInfo and is also counted in the shared histogram
 * fd. finish returns a no-reads info when nothing was recorded, and otherwise delegates to
 * finishInner. The simple variant reads the mode and spreads straight from fd, while the
 * window-based variant buffers every pair, draws windows and takes the mode of the per-window
 * results; PairedEndDeviation chooses how spreads are measured.
 */
package com.zalvevio.api.base.algo.structuralvariation.pairedend;

import com.zalvevio.api.base.algo.structuralvariation.basicstats.StatisticalTools;
import com.zalvevio.api.base.algo.structuralvariation.pairedend.PairedEndDistanceEstimations.PairedEndDistributionInfo;
import com.zalvevio.api.base.math.FrequencyDistribution;
import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.util.Named;
import com.zalvevio.api.base.util.iterator.MovableObjectIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;
import com.zalvevio.api.free.datatypes.lazycontainer.DefaultIoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoListBuffer;

import java.io.Serializable;
import java.util.Iterator;

public abstract class PairedEndDistribution implements Cleanupable {

	/**
	 * Because of this empty check, finishInner only ever runs with at least one distance in fd.
	 */
	public final PairedEndDistributionInfo finish(PairedEndDeviation pd, double cutoff) {
		if(fd.isEmpty()) {
			return new PairedEndDistributionInfo();
		} else {
			return finishInner(pd, cutoff);
		}
	}

	protected abstract PairedEndDistributionInfo finishInner(PairedEndDeviation pd, double cutoff);

	protected final FrequencyDistribution fd = new FrequencyDistribution();
	protected final ReadGroup rg;

    /**
     * The constructor is private, so only the nested subclasses below can extend this class; each
     * one sets the read group that addMatch uses.
     */
    private PairedEndDistribution(ReadGroup rg){
        this.rg = rg;
    }

	public static class PairedInfo implements Serializable {





		private static final long serialVersionUID = 1L;
		private final int distance;

		private PairedInfo(int distance) {
			this.distance = distance;
		}

		public int getDistance()
		{
			return this.distance;
		}



	}
	public final void addMatch(ScatteredLocalAlignment match) {
		int distance = StructuralVariantTools.getDistanceOnlyCountFirstBrokenPair(match, rg);
		// -1 marks an unusable pair and 0 an overlapping one; both are dropped, so fd holds only
		// distances of at least 1.
		if(distance != -1 && distance > 0) {
			PairedInfo pi = new PairedInfo(distance);
			addPairedInfo(pi);
			fd.add(distance);
		}
	}

	public final boolean isEmpty() {
		return fd.isEmpty();
	}

	public abstract void addPairedInfo(PairedInfo pair);








	public static PairedEndDistribution createWindowBasedEstimator(int windowSize, int nrOfWindows, ReadGroup rg) {
		return new PairedEndDistributionWindowBased(windowSize, nrOfWindows, rg);
	}




	public static PairedEndDistribution createSimpleEstimator(ReadGroup rg) {
		return new PairedEndDistributionSimple(rg);
	}









	private static class PairedEndDistributionWindowBased extends PairedEndDistribution {


		private final IoListBuffer<PairedInfo> pairedReads;
		private final FrequencyDistribution windowsMode = new FrequencyDistribution();
		private final FrequencyDistribution windowsDevLeft = new FrequencyDistribution();
		private final FrequencyDistribution windowsDevRight = new FrequencyDistribution();
		private final int windowSize;
		private final int windows;

        private PairedEndDistributionWindowBased(int windowSize, int windows, ReadGroup rg) {
            super(rg);
            this.pairedReads = new IoListBuffer<PairedInfo>(new DefaultIoList());
            this.windows = windows;
            this.windowSize = windowSize;
        }


		@Override
		public PairedEndDistributionInfo finishInner(PairedEndDeviation pd, double cutoff) {
			// Windows are index ranges into the flushed list. Each DoubleInt carries a start index
			// in n1 and an exclusive end in n2, as the loop below reads them.
			IoList list = pairedReads.flush().getList();
			WindowProvider wp = WindowProvider.createRandomWindowProvider(list, windowSize, windows);
			Iterator<DoubleInt> iter1 = wp.getWindows();
			MovableObjectIterator<PairedInfo> iter = null;
			// This local histogram shadows the field fd and is cleared for each window, while the
			// field keeps all distances and is passed on as the total.
			FrequencyDistribution fd = new FrequencyDistribution();
			while(iter1.hasNext()) {
				fd.clear();
				DoubleInt value1 = iter1.next();
				int index = value1.n1;
				int windowEnd = value1.n2;
				// One iterator is opened at the first window's start and moved to each later
				// window instead of being reopened.
				if(iter == null) {
					iter = list.movableIterator(index);
				} else {
					iter.moveTo(index);
				}
				// The loop stops at the window end or the list end, whichever comes first.
				while(iter.hasNext() && index < windowEnd) {
					fd.add(iter.next().getDistance());
					index++;
				}
				long mode = fd.getMode();
				windowsMode.add(mode);

				// Spreads are truncated to whole numbers before being counted, so 37.8 becomes 37.
				long devLeft = (long) pd.getLeftDeviation(fd);
				windowsDevLeft.add(devLeft);
				long devRight = (long) pd.getRightDeviation(fd);
				windowsDevRight.add(devRight);
			}
			// The final values are the most frequent window mode and spreads. For example, windows
			// with modes 300, 300 and 310 give 300.
			PairedEndDistributionInfo info
					= new PairedEndDistributionInfo(windowsMode.getMode(), windowsDevLeft.getMode(), windowsDevRight.getMode(), this.fd, cutoff);
			return info;
		}

		@Override
		public void addPairedInfo(PairedInfo pair) {
			pairedReads.add(pair);

		}

		@Override
		public void cleanup() {
			if(pairedReads != null) {
				pairedReads.getList().cleanup();
			}
		}

	}

	private static class PairedEndDistributionSimple extends PairedEndDistribution {
		public PairedEndDistributionSimple(ReadGroup rg) {
            super(rg);
        }

		@Override
		public PairedEndDistributionInfo finishInner(PairedEndDeviation pd, double cutoff) {
			// The mode and both spreads are read from all recorded distances at once.
			double stdDeviationLeft = pd.getLeftDeviation(fd);
			double stdDeviationRight = pd.getRightDeviation(fd);
			PairedEndDistributionInfo info
					= new PairedEndDistributionInfo(this.fd.getMode(), stdDeviationLeft, stdDeviationRight, this.fd, cutoff);
			return info;
		}

		@Override
		public void cleanup() {
			// Nothing is buffered, so nothing to clean up

		}

		@Override
		public void addPairedInfo(PairedInfo pair) {
			// Only the frequency distribution is used; pairs are not kept

		}
	}
	/**
	 * Selects how the left and right spread around the histogram's peak are measured, and each
	 * constant supplies both sides.
	 */
	public enum PairedEndDeviation implements Named {
		GAUSIAN_STDEV("Gausian Standard Deviation") {

			@Override
			public double getLeftDeviation(FrequencyDistribution frequencyDistribution) {
				// This choice is symmetric: both sides use the histogram's overall standard
				// deviation.
				return frequencyDistribution.getStandardDeviation();
			}

			@Override
			public double getRightDeviation(FrequencyDistribution frequencyDistribution) {
				return frequencyDistribution.getStandardDeviation();
			}

		},
		MEDIAN_ABSOLUTE_DEVIATION("Median Absolute Deviation") {

			@Override
			public double getLeftDeviation(FrequencyDistribution frequencyDistribution) {
				return StatisticalTools.medianAbsoluteDeviationLeftOfMode(frequencyDistribution);
			}

			@Override
			public double getRightDeviation(FrequencyDistribution frequencyDistribution) {
				return StatisticalTools.medianAbsoluteDeviationRightOfMode(frequencyDistribution);
			}

		},
		EMPERICAL_STDEV("Emperical Standard Deviation") {

			@Override
			public double getLeftDeviation(FrequencyDistribution frequencyDistribution) {
				// 0.341 is the share of a normal distribution between its mean and one standard
				// deviation on one side. The distance from the mode down to the value at that
				// percentile below it therefore stands in for one left deviation.
				long mode = frequencyDistribution.getMode();
				return mode - frequencyDistribution.getEntryAtPercentileBelowValue(0.341, mode);
			}

			@Override
			public double getRightDeviation(FrequencyDistribution frequencyDistribution) {
				long mode = frequencyDistribution.getMode();
				// The right side mirrors the left, measured upward from the mode.
				return frequencyDistribution.getEntryAtPercentileAboveValue(0.341, mode) - mode;
			}
		};

		public abstract double getLeftDeviation(FrequencyDistribution frequencyDistribution);
		public abstract double getRightDeviation(FrequencyDistribution frequencyDistribution);

		private PairedEndDeviation(String desc) {
			this.desc = desc;
		}

		private String desc;

		@Override
		public String getName() {
			return desc;
		}

	}


}
