/*
 * Collects methylation sites for an interval as a table of samples by site groups, filters that
 * table, and sums its read counts per sample or per case and control group. Samples are ordered
 * with all case samples first, and isCaseSample runs parallel to the table's rows. Every removal
 * updates both lists at the same index, so case samples always stay a prefix and the case range is
 * simply indices 0 up to the case count. Columns are added with add, the discard methods then drop
 * weak sites, groups and samples, and the sum and mean methods read what remains, skipping null
 * cells.
 */
package com.zalvevio.genomics.base.bisulfitesequencing.algo.tools.differentialmethylation;

import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.base.util.primitive.bools.BooleanCollections;
import com.zalvevio.api.base.util.primitive.bools.BooleanList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.genomics.base.bisulfitesequencing.algo.tools.methylationcalling.MethylationSite;

import java.util.ArrayList;
import java.util.List;

public class Window {

	private final Interval interval;

	/**
	 * Bounds taken from the interval's first and last positions; they are read by the position
	 * getters and getLength.
	 */
	private final int mainStart;
	private final int mainEnd;
	private final BooleanList isCaseSample;
	/**
	 * Indexed [sample][group]. Every row has the same length because columns are only added or
	 * removed across all rows at once. A null cell means that sample has no site in that group.
	 */
	private final List<List<MethylationSite>> methylationSiteTable;

	public Window(Interval interval, final int caseSampleCount, final int controlSampleCount) {
		this.interval = interval;
		mainStart = interval.getFirstPos().getMin();
		mainEnd = interval.getLastPos().getMax();
		final int sampleCount = caseSampleCount + controlSampleCount;

		isCaseSample = BooleanCollections.mutableListOf();
		for (int sampleIndex = 0; sampleIndex < sampleCount; sampleIndex++) {
			// The first caseSampleCount samples are case samples and the rest are controls.
			isCaseSample.add(sampleIndex < caseSampleCount);
		}

		this.methylationSiteTable = new ArrayList<List<MethylationSite>>(sampleCount);
		for (int sampleIndex = 0; sampleIndex < sampleCount; sampleIndex++) {
			methylationSiteTable.add(new ArrayList<MethylationSite>());
		}
	}

	public Interval getInterval() {
		return interval;
	}

	public int getMainStartPosition() {
		return mainStart;
	}

	public int getMainEndPosition() {
		return mainEnd;
	}

	public int getLength() {
		return mainEnd - mainStart;
	}

	public int getSampleCount() {
		return methylationSiteTable.size();
	}

	/**
	 * Counts the true flags, so after samples are discarded it reflects only the case samples that
	 * remain.
	 */
	public int getCaseSampleCount() {
		return ArrayTools.countOccurrences((boolean[]) isCaseSample.toArray(), true);
	}

	public int getControlSampleCount() {
		return ArrayTools.countOccurrences((boolean[]) isCaseSample.toArray(), false);
	}

	public boolean isCaseSample(int sampleIndex) {
		return isCaseSample.get(sampleIndex);
	}

	public boolean isControlSample(int sampleIndex) {
		return !isCaseSample.get(sampleIndex);
	}

	/**
	 * Reads the length of row 0, which equals the length of every row; this throws if no sample is
	 * left.
	 */
	public int getGroupCount() {
		return methylationSiteTable.get(0).size();
	}

	public boolean isEmpty() {
		// The sample count is checked first so that getGroupCount is never called on an empty
		// table.
		return (getSampleCount() == 0) || (getGroupCount() == 0);
	}

	/**
	 * Appends one group column; the array needs exactly one entry per current sample, in sample
	 * order, and its entries may be null.
	 */
	public void add(MethylationSite[] methylationSites) {

		if (methylationSites == null || methylationSites.length != methylationSiteTable.size()) {
			throw new IllegalArgumentException();
		}

		for (int sampleIndex = 0; sampleIndex < methylationSiteTable.size(); sampleIndex++) {
			methylationSiteTable.get(sampleIndex).add(methylationSites[sampleIndex]);
		}
	}

	/**
	 * Merges sites into an existing column instead of appending. Two present sites are combined
	 * with the two-argument MethylationSite constructor, and a lone new site replaces a null. A
	 * null new site leaves the old cell untouched. toGroupIndex must already exist.
	 */
	public void add(MethylationSite[] methylationSites, int toGroupIndex) {

		if (methylationSites == null || methylationSites.length != methylationSiteTable.size()) {
			throw new IllegalArgumentException();
		}

		for (int sampleIndex = 0; sampleIndex < methylationSiteTable.size(); sampleIndex++) {
			final MethylationSite oldSite = methylationSiteTable.get(sampleIndex).get(toGroupIndex);
			final MethylationSite newSite = methylationSites[sampleIndex];
			
			if (oldSite != null && newSite != null) {
				methylationSiteTable.get(sampleIndex).set(toGroupIndex, new MethylationSite(oldSite, newSite));
			} else if (newSite != null) {
				methylationSiteTable.get(sampleIndex).set(toGroupIndex, newSite);
			}
		}
	}
	
	public MethylationSite getMethylationSite(int sampleIndex, int groupIndex) {
		return methylationSiteTable.get(sampleIndex).get(groupIndex);
	}

	/**
	 * Nulls every site with coverage below minSiteCoverage and drops the whole column when no site
	 * in it reaches that minimum. E.g. with a minimum of 5, a column with coverages 7 and 3 keeps
	 * the 7 and nulls the 3, while a column holding 3 and null is removed.
	 */
	public void discardGroups(int minSiteCoverage) {
		for (int groupIndex = 0; groupIndex < getGroupCount(); groupIndex++) {
			boolean validGroup = false;
			for (int sampleIndex = 0; sampleIndex < getSampleCount(); sampleIndex++) {
				final MethylationSite site = methylationSiteTable.get(sampleIndex).get(groupIndex);

				if (site != null) {
					if (minSiteCoverage <= site.getContextCoverage()) {
						validGroup  = true;
					} else {
						methylationSiteTable.get(sampleIndex).set(groupIndex, null);
					}
				}
			}
			if (!validGroup) {
				for (List<MethylationSite> sample : methylationSiteTable) {
					sample.remove(groupIndex);
				}
				// Steps back so the column that shifted into this index is checked as well.
				groupIndex--;
			}
		}
	}

	/**
	 * Drops a sample that has no sites. With a positive minPrincipalSiteCount, the sample needs at
	 * least that many sites with coverage of minPrincipalSiteCoverage or more. Otherwise every
	 * present site must reach that coverage, e.g. a minimum of 10 with sites of 12 and 8 removes
	 * the sample.
	 */
	public void discardSamples(int minPrincipalSiteCoverage, int minPrincipalSiteCount) {
		for (int sampleIndex = 0; sampleIndex < getSampleCount(); sampleIndex++) {

			int totalSiteCount = 0;
			int principalSiteCount = 0;
			for (int groupIndex = 0; groupIndex < getGroupCount(); groupIndex++) {
				final MethylationSite site = methylationSiteTable.get(sampleIndex).get(groupIndex);

				if (site != null) {
					totalSiteCount++;
					if (minPrincipalSiteCoverage <= site.getContextCoverage()) {
						principalSiteCount++;
					}
				}
			}

			if ( (totalSiteCount == 0)
					|| (0 < minPrincipalSiteCount && principalSiteCount < minPrincipalSiteCount)
					|| (minPrincipalSiteCount <= 0 && principalSiteCount < totalSiteCount)
					) {
				// Removing from both lists keeps the case flags aligned with the rows; the
				// decrement revisits the sample that has moved into this index.
				methylationSiteTable.remove(sampleIndex);
				isCaseSample.removeAt(sampleIndex);
				sampleIndex--;
			}

		}
	}

	/**
	 * Drops a sample that has no sites or whose mean coverage per present site falls outside the
	 * bounds; a bound of 0 or less is ignored. E.g. coverages 4 and 6 give a mean of 5, so the
	 * sample is removed when the minimum is 6.
	 */
	public void discardSamples(double minSiteCoverageMean, double maxSiteCoverageMean) {
		for (int sampleIndex = 0; sampleIndex < getSampleCount(); sampleIndex++) {

			int siteCount = 0;
			int siteCoverageSum = 0;
			for (int groupIndex = 0; groupIndex < getGroupCount(); groupIndex++) {
				final MethylationSite site = methylationSiteTable.get(sampleIndex).get(groupIndex);
				if (site != null) {
					siteCount++;
					siteCoverageSum += site.getContextCoverage();
				}
			}
			// With no sites this is 0/0, which is NaN, but the siteCount test below short-circuits
			// and removes the sample before the bound checks run.
			final double siteCoverageMean = (double) siteCoverageSum / siteCount;

			if ( (siteCount == 0)
				|| (0 < minSiteCoverageMean && siteCoverageMean < minSiteCoverageMean)
				|| (0 < maxSiteCoverageMean && maxSiteCoverageMean < siteCoverageMean) ) {
				methylationSiteTable.remove(sampleIndex);
				isCaseSample.removeAt(sampleIndex);
				sampleIndex--;
			}

		}
	}

	public int[] getCoverageSums() {
		return getCoverageSums(0, getSampleCount());
	}

	public int[] getCaseCoverageSums() {
		return getCoverageSums(0, getCaseSampleCount());
	}

	public int[] getControlCoverageSums() {
		return getCoverageSums(getCaseSampleCount(), getSampleCount());
	}

	/**
	 * Per-sample totals of context coverage over present sites, from fromSampleIndex inclusive to
	 * toSampleIndex exclusive; slot 0 holds the first sample of the range.
	 */
	private int[] getCoverageSums(int fromSampleIndex, int toSampleIndex) {
		final int length = toSampleIndex - fromSampleIndex;
		final int[] sums = new int[length];
		for (int sampleIndex = fromSampleIndex; sampleIndex < toSampleIndex; sampleIndex++) {
			for (int groupIndex = 0; groupIndex < getGroupCount(); groupIndex++) {
				final MethylationSite site = methylationSiteTable.get(sampleIndex).get(groupIndex);
				if (site != null) {
					sums[sampleIndex - fromSampleIndex] += site.getContextCoverage();
				}
			}
		}
		return sums;
	}

	public int getCoverageSum() {
		return getCoverageSum(0, getSampleCount());
	}

	public int getCaseCoverageSum() {
		return getCoverageSum(0, getCaseSampleCount());
	}

	public int getControlCoverageSum() {
		return getCoverageSum(getCaseSampleCount(), getSampleCount());
	}

	/**
	 * Gives one total over the same kind of range; the case and control ranges split at the case
	 * count because case samples come first.
	 */
	private int getCoverageSum(int fromSampleIndex, int toSampleIndex) {
		int sum = 0;
		for (int sampleIndex = fromSampleIndex; sampleIndex < toSampleIndex; sampleIndex++) {
			for (int groupIndex = 0; groupIndex < getGroupCount(); groupIndex++) {
				final MethylationSite site = methylationSiteTable.get(sampleIndex).get(groupIndex);
				if (site != null) {
					sum += site.getContextCoverage();
				}
			}
		}
		return sum;
	}

	public int[] getMethylatedCoverageSums() {
		return getMethylatedCoverageSums(0, getSampleCount());
	}

	public int[] getCaseMethylatedCoverageSums() {
		return getMethylatedCoverageSums(0, getCaseSampleCount());
	}

	public int[] getControlMethylatedSiteCoverageSums() {
		return getMethylatedCoverageSums(getCaseSampleCount(), getSampleCount());
	}

	/**
	 * Works like getCoverageSums but adds methylated coverage instead of context coverage.
	 */
	private int[] getMethylatedCoverageSums(int fromSampleIndex, int toSampleIndex) {
		final int length = toSampleIndex - fromSampleIndex;
		final int[] sums = new int[length];
		for (int sampleIndex = fromSampleIndex; sampleIndex < toSampleIndex; sampleIndex++) {
			for (int groupIndex = 0; groupIndex < getGroupCount(); groupIndex++) {
				final MethylationSite site = methylationSiteTable.get(sampleIndex).get(groupIndex);
				if (site != null) {
					sums[sampleIndex - fromSampleIndex] += site.getMethylatedCoverage();
				}
			}
		}
		return sums;
	}

	public int getMethylatedCoverageSum() {
		return getMethylatedCoverageSum(0, getSampleCount());
	}

	public int getCaseMethylatedCoverageSum() {
		return getMethylatedCoverageSum(0, getCaseSampleCount());
	}

	public int getControlMethylatedCoverageSum() {
		return getMethylatedCoverageSum(getCaseSampleCount(), getSampleCount());
	}

	private int getMethylatedCoverageSum(int fromSampleIndex, int toSampleIndex) {
		int sum = 0;
		for (int sampleIndex = fromSampleIndex; sampleIndex < toSampleIndex; sampleIndex++) {
			for (int groupIndex = 0; groupIndex < getGroupCount(); groupIndex++) {
				final MethylationSite site = methylationSiteTable.get(sampleIndex).get(groupIndex);
				if (site != null) {
					sum += site.getMethylatedCoverage();
				}
			}
		}
		return sum;
	}

	public double[] getMethylationLevelMeans() {
		return getMethylationLevelMeans(0, getSampleCount());
	}

	public double[] getCaseMethylationLevelMeans() {
		return getMethylationLevelMeans(0, getCaseSampleCount());
	}

	public double[] getControlMethylationLevelMeans() {
		return getMethylationLevelMeans(getCaseSampleCount(), getSampleCount());
	}

	/**
	 * For each sample, pools reads across groups before dividing. E.g. sites with 4 of 10 and 6 of
	 * 30 reads methylated give 10/40 = 0.25, not 0.3, the average of the two site levels. A sample
	 * with no coverage gets 0.
	 */
	private double[] getMethylationLevelMeans(final int fromSampleIndex, final int toSampleIndex) {
		final int length = toSampleIndex - fromSampleIndex;
		final double[] means = new double[length];
		for (int sampleIndex = fromSampleIndex; sampleIndex < toSampleIndex; sampleIndex++) {

			int totalCoverage = 0;
			int methylatedCoverage = 0;
			for (int groupIndex = 0; groupIndex < getGroupCount(); groupIndex++) {
				final MethylationSite site = methylationSiteTable.get(sampleIndex).get(groupIndex);
				if (site != null) {
					totalCoverage += site.getContextCoverage();
					methylatedCoverage += site.getMethylatedCoverage();
				}
			}

			means[sampleIndex - fromSampleIndex] = (totalCoverage == 0) ? (0) : ( (double) methylatedCoverage / totalCoverage );
		}
		return means;
	}

	public double getMethylationLevelMean() {
		return getMethylationLevelMean(0, getSampleCount());
	}

	public double getCaseMethylationLevelMean() {
		return getMethylationLevelMean(0, getCaseSampleCount());
	}

	public double getControlMethylationLevelMean() {
		return getMethylationLevelMean(getCaseSampleCount(), getSampleCount());
	}

	/**
	 * Pools reads over all samples and groups in the range into a single ratio, which is 0 when
	 * the range has no coverage.
	 */
	private double getMethylationLevelMean(final int fromSampleIndex, final int toSampleIndex) {

		int totalCoverage = 0;
		int methylatedCoverage = 0;
		for (int sampleIndex = fromSampleIndex; sampleIndex < toSampleIndex; sampleIndex++) {
			for (int groupIndex = 0; groupIndex < getGroupCount(); groupIndex++) {
				final MethylationSite site = methylationSiteTable.get(sampleIndex).get(groupIndex);
				if (site != null) {
					totalCoverage += site.getContextCoverage();
					methylatedCoverage += site.getMethylatedCoverage();
				}
			}
		}

		return (totalCoverage == 0) ? (0) : ( (double) methylatedCoverage / totalCoverage );
	}

}
