/*
 * Collects paired-end distances for one read group and turns them into a
 * PairedEndDistributionInfo. addMatch measures each match through StructuralVariantTools, keeps
 * only valid positive distances in fd, and also passes each one to addPairedInfo. finish returns a
 * no-reads info when fd is empty and otherwise calls finishInner. The simple variant takes the
 * mode and deviations from fd directly. The window-based variant also buffers every distance,
 * measures windows of that buffer, and uses the most frequent per-window mode and deviations.
 * PairedEndDeviation chooses how the left and right spreads are measured.
 */
package com.zalvevio.api.base.algo.structuralvariation.pairedend;

import com.zalvevio.api.base.algo.structuralvariation.basicstats.StatisticalTools;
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

	protected final FrequencyDistribution fd = new FrequencyDistribution();
	protected final ReadGroup rg;

	/**
	 * The constructor is private, so the only subclasses are the nested ones, created by the two
	 * factory methods.
	 */
	private PairedEndDistribution(ReadGroup rg) {
		this.rg = rg;
	}

	public final PairedEndDistanceEstimations.PairedEndDistributionInfo finish(PairedEndDeviation deviation, double pValue) {
		// Because of this check, finishInner always sees at least one distance in fd.
		if (fd.isEmpty()) {
			return new PairedEndDistanceEstimations.PairedEndDistributionInfo();
		}
		return finishInner(deviation, pValue);
	}

	protected abstract PairedEndDistanceEstimations.PairedEndDistributionInfo finishInner(PairedEndDeviation deviation, double pValue);

	public final void addMatch(ScatteredLocalAlignment match) {
		int distance = StructuralVariantTools.getDistanceOnlyCountFirstBrokenPair(match, rg);
		// Zero is excluded along with INVALID_DISTANCE; getDistance clamps overlapping reads to 0,
		// so overlapping pairs never enter the distribution.
		if (distance != StructuralVariantTools.INVALID_DISTANCE && distance > 0) {
			addPairedInfo(new PairedInfo(distance));
			fd.add(distance);
		}
	}

	public final boolean isEmpty() {
		return fd.isEmpty();
	}

	public abstract void addPairedInfo(PairedInfo pi);

	public static PairedEndDistribution createWindowBasedEstimator(int windowSize, int windows, ReadGroup rg) {
		return new PairedEndDistributionWindowBased(windowSize, windows, rg);
	}

	public static PairedEndDistribution createSimpleEstimator(ReadGroup rg) {
		return new PairedEndDistributionSimple(rg);
	}

	/**
	 * Each constant measures a left and a right spread around the distribution. GAUSIAN_STDEV
	 * returns the same standard deviation for both sides.
	 */
	public static enum PairedEndDeviation implements Named {
		GAUSIAN_STDEV("Gausian Standard Deviation") {
			@Override
			public double getLeftDeviation(FrequencyDistribution fd) {
				return fd.getStandardDeviation();
			}

			@Override
			public double getRightDeviation(FrequencyDistribution fd) {
				return fd.getStandardDeviation();
			}
		},
		MEDIAN_ABSOLUTE_DEVIATION("Median Absolute Deviation") {
			@Override
			public double getLeftDeviation(FrequencyDistribution fd) {
				return StatisticalTools.medianAbsoluteDeviationLeftOfMode(fd);
			}

			@Override
			public double getRightDeviation(FrequencyDistribution fd) {
				return StatisticalTools.medianAbsoluteDeviationRightOfMode(fd);
			}
		},
		EMPERICAL_STDEV("Emperical Standard Deviation") {
			@Override
			public double getLeftDeviation(FrequencyDistribution fd) {
				// 0.341 is the share of a normal distribution between the mean and one standard
				// deviation on one side. If the mode is 300 and the entry 34.1% below it is 280,
				// the left deviation is 20.
				final long mode = fd.getMode();
				return mode - fd.getEntryAtPercentileBelowValue(0.341, mode);
			}

			@Override
			public double getRightDeviation(FrequencyDistribution fd) {
				final long mode = fd.getMode();
				return fd.getEntryAtPercentileAboveValue(0.341, mode) - mode;
			}
		};

		private String desc;

		public abstract double getLeftDeviation(FrequencyDistribution fd);

		public abstract double getRightDeviation(FrequencyDistribution fd);

		PairedEndDeviation(String desc) {
			this.desc = desc;
		}

		@Override
		public String getName() {
			return desc;
		}
	}

	private static class PairedEndDistributionWindowBased extends PairedEndDistribution {
		/**
		 * Every accepted distance is buffered here in insertion order and flushed into an IoList
		 * when finishInner runs.
		 */
		private final IoListBuffer<PairedInfo> pairedReads = new IoListBuffer<PairedEndDistribution.PairedInfo>(new DefaultIoList<PairedEndDistribution.PairedInfo>());
		/**
		 * Each window adds one value to each of these three distributions, and finishInner reports
		 * the mode of each.
		 */
		private final FrequencyDistribution windowsMode = new FrequencyDistribution();
		private final FrequencyDistribution windowsDevLeft = new FrequencyDistribution();
		private final FrequencyDistribution windowsDevRight = new FrequencyDistribution();

		private final int windowSize;
		private final int windows;

		private PairedEndDistributionWindowBased(int windowSize, int windows, ReadGroup rg) {
			super(rg);
			this.windows = windows;
			this.windowSize = windowSize;
		}

		@Override
		public PairedEndDistanceEstimations.PairedEndDistributionInfo finishInner(PairedEndDeviation deviation, double pValue) {
			IoList<PairedInfo> list = pairedReads.flush().getList();
			WindowProvider indexProvider = WindowProvider.createRandomWindowProvider(list, windowSize, windows);
			Iterator<DoubleInt> windowIterator = indexProvider.getWindows();
			MovableObjectIterator<PairedInfo> pairsIterator = null;
			// This local fd shadows the field. The field, this.fd, still holds all distances and
			// is what goes into the result for the histogram and table.
			FrequencyDistribution fd = new FrequencyDistribution();
			while (windowIterator.hasNext()) {
				fd.clear();
				DoubleInt window = windowIterator.next();
				int start = window.n1;
				int end = window.n2;
				// The iterator is opened at the first window's start and moved for later windows
				// instead of being reopened.
				if (pairsIterator == null) {
					pairsIterator = list.movableIterator(start);
				}
				else {
					pairsIterator.moveTo(start);
				}
				// The loop reads at most end - start distances and stops early if the list runs
				// out.
				while (pairsIterator.hasNext() && start < end) {
					PairedInfo pi = pairsIterator.next();
					fd.add(pi.getDistance());
					start++;
				}
				long mode = fd.getMode();
				windowsMode.add(mode);
				// The deviations are truncated to whole numbers so that equal values are counted
				// together, so 23.8 counts as 23.
				windowsDevLeft.add((long) deviation.getLeftDeviation(fd));
				windowsDevRight.add((long) deviation.getRightDeviation(fd));
			}
			return new PairedEndDistanceEstimations.PairedEndDistributionInfo(windowsMode.getMode(), windowsDevLeft.getMode(), windowsDevRight.getMode(), this.fd, pValue);
		}

		@Override
		public void addPairedInfo(PairedInfo pi) {
			pairedReads.add(pi);
		}

		@Override
		public void cleanup() {
			if (pairedReads != null) {
				pairedReads.getList().cleanup();
			}
		}
	}

	private static class PairedEndDistributionSimple extends PairedEndDistribution {
		public PairedEndDistributionSimple(ReadGroup rg) {
			super(rg);
		}

		@Override
		public PairedEndDistanceEstimations.PairedEndDistributionInfo finishInner(PairedEndDeviation deviation, double pValue) {
			// Here both spreads are measured over the whole distribution, not per window.
			double sdleft = deviation.getLeftDeviation(fd);
			double sdright = deviation.getRightDeviation(fd);

			return new PairedEndDistanceEstimations.PairedEndDistributionInfo(fd.getMode(), sdleft, sdright, fd, pValue);
		}

		@Override
		public void cleanup() {
			// Nothing to do.
		}

		/**
		 * This variant needs no per-pair storage because fd already holds every distance.
		 */
		@Override
		public void addPairedInfo(PairedInfo pi) {

		}
	}

	public static class PairedInfo implements Serializable {
		private static final long serialVersionUID = 1L;
		private final int distance;

		private PairedInfo(int distance) {
			this.distance = distance;
		}

		public int getDistance() {
			return distance;
		}
	}

}
