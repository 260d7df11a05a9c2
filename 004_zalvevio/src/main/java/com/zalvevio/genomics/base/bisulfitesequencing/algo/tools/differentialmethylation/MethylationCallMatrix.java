package com.zalvevio.genomics.base.bisulfitesequencing.algo.tools.differentialmethylation;

import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.base.util.primitive.bools.BooleanCollections;
import com.zalvevio.api.base.util.primitive.bools.BooleanList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.genomics.base.bisulfitesequencing.algo.tools.methylationcalling.MethylationLevel;

import java.util.ArrayList;
import java.util.List;

/**
 * 2-dimensional matrix of methylation calls for a given interval.
 * <p/>
 * Samples are split into two groups; group one samples come first.
 */
public class MethylationCallMatrix {
    /**
     * Cached from the interval: start is the minimum of its first position and end is the maximum
     * of its last position.
     */
    private final Interval interval;

    private final int start;

    private final int end;

    @SuppressWarnings({"FieldMustBeImmutable", "FieldCanBeLocal"})
    private final BooleanList groupMask;
    /**
     * One list per sample, indexed [sample][position]. Every sample list always has the same
     * length. A null entry means that sample has no call at that site. Index i in calls and in
     * groupMask always refers to the same sample.
     */
    private final List<List<MethylationLevel>> calls;

    /**
     * Create a new empty call matrix.
     *
     * @param interval      the interval to build the methylation call matrix for.
     * @param groupOneCount number of samples in group one.
     * @param groupTwoCount number of samples in group two.
     */
    public MethylationCallMatrix(Interval interval, int groupOneCount, int groupTwoCount) {
        this.interval = interval;
        this.start = interval.getFirstPos().getMin();
        this.end = interval.getLastPos().getMax();
        final int sampleCount = groupOneCount + groupTwoCount;
        groupMask = BooleanCollections.mutableListOf();
        for (int i = 0; i < sampleCount; i++) {
            // Group one takes indices 0 to groupOneCount - 1, and the range helpers below rely on
            // group one staying first. For counts 2 and 3 the mask is true, true, false, false,
            // false.
            groupMask.add(i < groupOneCount);
        }
        calls = new ArrayList<>(sampleCount);
        for (int i = 0; i < sampleCount; i++) {
            calls.add(new ArrayList<MethylationLevel>());
        }
    }

    /**
     * The genomic interval this matrix represents.
     *
     * @return this matrix's genomic interval.
     */
    public Interval getInterval() {
        return interval;
    }

    /**
     * @return the first position of the matrix's interval.
     */
    public int getStart() {
        return start;
    }

    /**
     * @return the end position of the matrix's interval.
     */
    public int getEnd() {
        return end;
    }

    /**
     * @return the span of the matrix's interval.
     */
    public int getSpan() {
        // This is the difference of the cached ends, not a count of positions: start 100 and end
        // 109 give 9.
        return end - start;
    }

    /**
     * @return total number of samples included in this matrix.
     */
    public int getSampleCount() {
        return calls.size();
    }

    /**
     * @return number of samples in group one.
     */
    public int getGroupOneCount() {
        // The count comes from the mask rather than a stored field, so it stays correct after the
        // filters remove samples.
        return ArrayTools.countOccurrences((boolean[]) groupMask.toArray(), true);
    }

    /**
     * @return number of samples in group two.
     */
    public int getGroupTwoCount() {
        return ArrayTools.countOccurrences((boolean[]) groupMask.toArray(), false);
    }

    /**
     * @param i the sample index
     * @return true if the sample at the given index is in group one.
     */
    public boolean isInGroupOne(int i) {
        return groupMask.get(i);
    }

    /**
     * @param i the sample index
     * @return true if the sample at the given index is in group two.
     */
    public boolean isInGroupTwo(int i) {
        return !groupMask.get(i);
    }

    public int getPositionCount() {
        // Only the first sample's list is read, which works because all sample lists have the same
        // length. This needs at least one sample.
        return calls.get(0).size();
    }

    /**
     * @return true if matrix contains no data
     */
    public boolean isEmpty() {
        // The sample count is tested first, so getPositionCount is not reached when there are no
        // samples.
        return getSampleCount() == 0 || getPositionCount() == 0;
    }

    /**
     * Add a set of new positions to the matrix.
     *
     * @param call_set an <code>MethylationLevel[]</code> array with one call per sample.
     */
    public void addPositions(MethylationLevel[] call_set) {
        // Arrays whose length differs from the sample count are rejected, which keeps all sample
        // lists the same length. Entries may be null for samples without a call.
        if (call_set == null || call_set.length != calls.size()) {
            throw new IllegalArgumentException();
        }
        for (int i = 0; i < calls.size(); i++) {
            calls.get(i).add(call_set[i]);
        }
    }

    /**
     * Merges call_set into the existing site at index, which must already have been added. For
     * each sample, two present calls give a call built from both, and a new call alone replaces a
     * null. A null new entry leaves the old call as it was.
     */
    public void mergeCalls(MethylationLevel[] call_set, int index) {
        if (call_set == null || call_set.length != calls.size()) {
            throw new IllegalArgumentException();
        }
        for (int i = 0; i < calls.size(); i++) {
            MethylationLevel call = calls.get(i).get(index);
            final MethylationLevel call_set_i = call_set[i];
            if (call != null && call_set_i != null) {
                calls.get(i).set(index, new MethylationLevel(call, call_set_i));//merge calls!

            } else {
                if (call_set_i != null) {
                    calls.get(i).set(index, call_set_i);
                }
            }
        }
    }

    /**
     * Get the methylation call for a site in one sample.
     *
     * @param sampleIndex   sample index
     * @param positionIndex position index
     * @return the <code>MethylationLevel</code> for the given sample and site.
     */
    public MethylationLevel getCall(int sampleIndex, int positionIndex) {
        return calls.get(sampleIndex).get(positionIndex);
    }

    /**
     * Remove all calls with coverage smaller than the specified minimum.
     * <p/>
     * If there are no calls remaining for a given site (over all samples) then remove this site.
     *
     * @param minCoverage minimum required coverage.
     */
    public void removeLowCoverage(int minCoverage) {
        // getPositionCount is read again on every pass because sites are removed inside the loop.
        for (int i = 0; i < getPositionCount(); i++) {
            boolean keep = false;
            for (int j = 0; j < getSampleCount(); j++) {
                final MethylationLevel call = calls.get(j).get(i);
                if (call != null) {
                    // A call below minCoverage is set to null, and a site stays if at least one
                    // sample keeps its call. With minCoverage 5, coverages 3 and 7 null the first
                    // and keep the site. Coverage 3 plus no call removes the whole site.
                    if (minCoverage <= call.getContextCoverage()) {
                        keep = true;
                    } else {
                        calls.get(j).set(i, null);
                    }
                }
            }
            if (!keep) {
                for (List<MethylationLevel> sampleCalls : calls) {
                    sampleCalls.remove(i);
                }
                // Removing a site shifts the next one into index i, so i is stepped back to test
                // it.
                i--;
            }
        }

    }

    /**
     * Remove all samples with fewer covered sites than the specified minimum, or, if the minimum is not
     * positive, samples with any uncovered site. Samples without calls are always removed.
     * A site is 'covered' if its coverage is at least minCoverage.
     *
     * @param minCoverage          Minimum methylation coverage to consider a site covered.
     * @param minCoveredPercentage Minimum number of covered sites.
     */
    public void filterSamples(int minCoverage, int minCoveredPercentage) {
        //For each sample, count the number of covered sites
        for (int sample = 0; sample < getSampleCount(); sample++) {
            int coveredSites = 0;
            int totalSites = 0;
            for (int site = 0; site < getPositionCount(); site++) {
                final MethylationLevel call = calls.get(sample).get(site);
                if (call != null) {
                    totalSites++;
                    if (minCoverage <= call.getContextCoverage()) {
                        coveredSites++;
                    }
                }
            }
            // minCoveredPercentage is compared as a plain count of covered sites. With minCoverage
            // 10 and calls of coverage 12, 4 and none, totalSites is 2 and coveredSites is 1. A
            // value of 1 keeps the sample and 2 removes it. A value of 0 or less also removes it,
            // because not every call is covered.
            if (totalSites == 0 ||
                ((minCoveredPercentage > 0 &&
                  (coveredSites < minCoveredPercentage))) ||
                ((minCoveredPercentage <= 0 &&
                  (coveredSites < totalSites)))) {
                // The call list and the mask entry are removed together so indices stay aligned.
                // Relative order is kept, so group one samples stay first. sample is stepped back
                // to test the sample that shifted into its place.
                calls.remove(sample);
                groupMask.removeAt(sample);
                sample--;
            }
        }
    }

    /**
     * Remove samples as functions of mean methylation coverage.
     *
     * @param minMeanCoverage Minimum mean methylation coverage of a sample; ignored if not positive.
     * @param maxMeanCoverage Maximum mean methylation coverage of a sample; ignored if not positive.
     */
    public void filterSamplesByMean(double minMeanCoverage, double maxMeanCoverage) {
        //For each sample, sum the coverage over all sites with calls
        for (int sample = 0; sample < getSampleCount(); sample++) {
            int coveredSites = 0;
            int totalSites = 0;
            for (int site = 0; site < getPositionCount(); site++) {
                final MethylationLevel call = calls.get(sample).get(site);
                if (call != null) {
                    totalSites++;
                    coveredSites += call.getContextCoverage();
                }
            }
            // A sample with no calls gives 0.0 / 0, which is NaN, but the totalSites test removes
            // that sample before the NaN is compared. Calls of coverage 4, 6 and 8 give 6.0.
            final double meanCoverage = (double) coveredSites / totalSites;
            if (totalSites == 0 ||
                (minMeanCoverage > 0.0 && meanCoverage < minMeanCoverage) ||
                (maxMeanCoverage > 0.0 && meanCoverage > maxMeanCoverage)) {
                calls.remove(sample);
                groupMask.removeAt(sample);
                sample--;
            }
        }
    }

    /**
     * Get a matrix of total coverage per sample.
     *
     * @return the total coverage (accumulated over all sites) for each sample
     */
    public int[] getSampleCoverages() {
        return sumCoverages(0, getSampleCount());
    }

    /**
     * Get an array of total coverages for group one.
     *
     * @return an array with number of elements equal to number of samples in group one. Each entry records the sum
     *         of coverages over all positions for a given sample.
     */
    public int[] getGroupOneCoverages() {
        return sumCoverages(0, getGroupOneCount());
    }

    /**
     * Get an array of total coverages for group two.
     *
     * @return an array with number of elements equal to number of samples in group two. Each entry records the sum
     *         of coverages over all positions for a given sample.
     */
    public int[] getGroupTwoCoverages() {
        // Group two is the tail of the sample list, from getGroupOneCount() to the end.
        return sumCoverages(getGroupOneCount(), getSampleCount());
    }

    /**
     * Get an array with total coverages for each sample from sample range start (inclusive) - end (exclusive).
     * Coverages are summed over all positions in the matrix.
     *
     * @param start first sample to include.
     * @param end   last sample to include (exclusive)
     * @return array with size = number of samples included; each entry holds the sum of coverages of a particular
     *         sample.
     */
    private int[] sumCoverages(int start, int end) {
        // result[k] belongs to sample start + k. Null calls add nothing.
        int result[] = new int[end - start];
        for (int i = start; i < end; i++) {
            for (int j = 0; j < getPositionCount(); j++) {
                final MethylationLevel call = calls.get(i).get(j);
                if (call != null) {
                    result[i - start] += call.getContextCoverage();
                }
            }
        }
        return result;
    }

    /**
     * @return the total methylation coverage accumulated over all samples and positions.
     */
    public int getTotalCoverage() {
        return sumCoverage(0, getSampleCount());
    }

    /**
     * @return the total coverage accumulated over all group one samples and positions.
     */
    public int getGroupOneTotalCoverage() {
        return sumCoverage(0, getGroupOneCount());
    }

    /**
     * @return the total coverage accumulated over all group two samples and positions.
     */
    public int getGroupTwoTotalCoverage() {
        return sumCoverage(getGroupOneCount(), getSampleCount());
    }

    /**
     * Sum the coverages of all calls falling with in the given range of samples (inclusive start, exclusive end).
     *
     * @param start first sample to include.
     * @param end   last sample to include (exclusive)
     * @return the sum of coverages of position for the samples specified.
     */
    private int sumCoverage(int start, int end) {
        int result = 0;
        for (int i = start; i < end; i++) {
            for (int j = 0; j < getPositionCount(); j++) {
                final MethylationLevel call = calls.get(i).get(j);
                if (call != null) {
                    result += call.getContextCoverage();
                }
            }
        }
        return result;
    }

    /**
     * @return for each sample, the total number of methylated calls in this interval.
     */
    public int[] getMethylatedCounts() {
        return sumMethylatedPerSample(0, getSampleCount());
    }

    /**
     * @return for each sample in group one, the total number of methylated calls in this interval.
     */
    public int[] getGroupOneMethylatedCounts() {
        return sumMethylatedPerSample(0, getGroupOneCount());
    }

    /**
     * @return for each sample in group two, the total number of methylated calls in this interval.
     */
    public int[] getGroupTwoMethylatedCounts() {
        return sumMethylatedPerSample(getGroupOneCount(), getSampleCount());
    }

    /**
     * Sum the methylated coverages of each sample falling within the given range of samples
     * (inclusive start, exclusive end).
     *
     * @param start first sample to include.
     * @param end   last sample to include (exclusive)
     * @return an array with size = number of samples included. Each entry holds the methylated position coverage
     *         summed over all positions in this matrix.
     */
    private int[] sumMethylatedPerSample(int start, int end) {
        final int[] result = new int[end - start];
        for (int i = start; i < end; i++) {
            for (int j = 0; j < getPositionCount(); j++) {
                final MethylationLevel call = calls.get(i).get(j);
                if (call != null) {
                    result[i - start] += call.getMethylatedCoverage();
                }
            }
        }
        return result;
    }

    /**
     * @return the total number of methylated calls for all samples and positions of this matrix.
     */
    public int getTotalMethylated() {
        return sumMethylated(0, getSampleCount());
    }

    /**
     * @return the total number of methylated calls for group one samples and all positions of this matrix.
     */
    public int getGroupOneMethylated() {
        return sumMethylated(0, getGroupOneCount());
    }

    /**
     * @return the total number of methylated calls for group two samples and all positions of this matrix.
     */
    public int getGroupTwoMethylated() {
        return sumMethylated(getGroupOneCount(), getSampleCount());
    }

    /**
     * Sum the number of methylated positions for the range of sample specified.
     *
     * @param start first sample to include.
     * @param end   last sample to include (exclusive)
     * @return the sum of methylated coverages for the specified samples over all positions.
     */
    private int sumMethylated(int start, int end) {
        int methylatedCount = 0;
        for (int i = start; i < end; i++) {
            for (int j = 0; j < getPositionCount(); j++) {
                final MethylationLevel call = calls.get(i).get(j);
                if (call != null) {
                    methylatedCount += call.getMethylatedCoverage();
                }
            }
        }
        return methylatedCount;
    }

    /**
     * @return the methylation ratio for each sample.
     */
    public double[] getMethylationRatios() {
        return ratiosPerSample(0, getSampleCount());
    }

    /**
     * @return the methylation ratio for group one.
     */
    public double[] getGroupOneRatios() {
        return ratiosPerSample(0, getGroupOneCount());
    }

    /**
     * @return the methylation ratio for group two.
     */
    public double[] getGroupTwoRatios() {
        return ratiosPerSample(getGroupOneCount(), getSampleCount());
    }

    private double[] ratiosPerSample(int start, int end) {
        final double[] result = new double[end - start];
        for (int i = start; i < end; i++) {
            int coverage = 0, methylated = 0;
            for (int j = 0; j < getPositionCount(); j++) {
                final MethylationLevel call = calls.get(i).get(j);
                if (call != null) {
                    coverage += call.getContextCoverage();
                    methylated += call.getMethylatedCoverage();
                }
            }
            // A sample with no coverage gets 0.0 instead of NaN. Methylated 3 of coverage 12 gives
            // 0.25.
            result[i - start] = coverage == 0 ? 0.0 : (double) methylated / (double) coverage;
        }
        return result;
    }

    /**
     * @return total methylation ratio, over all samples and positions.
     */
    public double getMethylationRatio() {
        return overallRatio(0, getSampleCount());
    }

    /**
     * @return total methylation ratio for group one samples and all positions of this matrix.
     */
    public double getGroupOneRatio() {
        return overallRatio(0, getGroupOneCount());
    }

    /**
     * @return total methylation ratio for group two samples and all positions of this matrix.
     */
    public double getGroupTwoRatio() {
        return overallRatio(getGroupOneCount(), getSampleCount());
    }

    private double overallRatio(int start, int end) {
        int coverage = 0;
        int methylated = 0;
        for (int i = start; i < end; i++) {
            for (int j = 0; j < getPositionCount(); j++) {
                final MethylationLevel call = calls.get(i).get(j);
                if (call != null) {
                    coverage += call.getContextCoverage();
                    methylated += call.getMethylatedCoverage();
                }
            }
        }
        // Counts are pooled before dividing, so samples weigh by their coverage: 1 of 2 and 9 of
        // 10 give 10 / 12, about 0.83, not the mean ratio 0.7.
        return coverage == 0 ? 0.0 : (double) methylated / (double) coverage;
    }


}
