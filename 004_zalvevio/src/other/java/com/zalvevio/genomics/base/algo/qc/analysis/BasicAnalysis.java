/*
 * Holds the outcome of a basic sequence QC pass: eleven distributions kept as IndexedCounts and
 * nine totals, all set once in the constructor. The package-private constructor converts
 * FrequencyDistribution inputs and delegates to the public one, which passes its distributions to
 * Null.check. Getters convert the distributions back to FrequencyDistribution on each call. For
 * serialization, writeReplace copies every field into a BasicAnalysisValue, and REPLACER, handed
 * out through addReplacers, builds a new BasicAnalysis from such a value. restoreState is
 * unsupported, so the replacer is the only way back.
 */
package com.zalvevio.genomics.base.algo.qc.analysis;

import com.zalvevio.api.base.math.FrequencyDistribution;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.free.datatypes.bioinformatics.stats.IndexedCounts;
import com.zalvevio.api.free.datatypes.bioinformatics.stats.IndexedCountsTools;
import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;
import com.zalvevio.data.bioinformatics.sequences.qc.BasicAnalysisValue;

import java.io.ObjectStreamException;
import java.util.Collection;

/**
 * Stores the sequence- and base-wise distributions and total counts of a basic QC analysis.
 */
public class BasicAnalysis implements Replaceable {

    /**
     * Stored as IndexedCounts whatever form the caller supplied, and handed out again as
     * FrequencyDistribution. These references are final, and only the public constructor assigns
     * them.
     */
    private final IndexedCounts seqLengthDistribution, baseCoverageDistribution,
            seqWiseGcPercentDistribution, seqWiseNPercentDistribution,
            baseWiseAdenineDistribution, baseWiseThymineDistribution,
            baseWiseCytosineDistribution, baseWiseGuanineDistribution,
            baseWiseGcDistribution, baseWiseNDistribution,
            baseWiseNonNDistribution;

    /**
     * Kept exactly as passed. Nothing here derives these totals from the distributions or compares
     * them with one another.
     */
    private final long totalSeqCount, totalBaseCount, totalAdenineCount,
            totalThymineCount, totalCytosineCount, totalGuanineCount,
            totalGcCount, totalNCount, totalNonNCount;

    /**
     * Creates an analysis from frequency distributions, converting each to indexed counts.
     */
    BasicAnalysis(FrequencyDistribution seqLengthDistribution,
                  FrequencyDistribution baseCoverageDistribution, FrequencyDistribution seqWiseGcPercentDistribution,
                  FrequencyDistribution seqWiseNPercentDistribution, FrequencyDistribution baseWiseAdenineDistribution,
                  FrequencyDistribution baseWiseThymineDistribution, FrequencyDistribution baseWiseCytosineDistribution,
                  FrequencyDistribution baseWiseGuanineDistribution, FrequencyDistribution baseWiseGcDistribution,
                  FrequencyDistribution baseWiseNDistribution, FrequencyDistribution baseWiseNonNDistribution,
                  long totalSeqCount, long totalBaseCount, long totalAdenineCount, long totalThymineCount,
                  long totalCytosineCount, long totalGuanineCount, long totalGcCount, long totalNCount,
                  long totalNonNCount) {
        // Converts each distribution with IndexedCountsTools before delegating, so the null check
        // in the public constructor sees the converted values rather than these arguments.
        this(IndexedCountsTools.getIndexedCountsFor(seqLengthDistribution),
                IndexedCountsTools.getIndexedCountsFor(baseCoverageDistribution),
                IndexedCountsTools.getIndexedCountsFor(seqWiseGcPercentDistribution),
                IndexedCountsTools.getIndexedCountsFor(seqWiseNPercentDistribution),
                IndexedCountsTools.getIndexedCountsFor(baseWiseAdenineDistribution),
                IndexedCountsTools.getIndexedCountsFor(baseWiseThymineDistribution),
                IndexedCountsTools.getIndexedCountsFor(baseWiseCytosineDistribution),
                IndexedCountsTools.getIndexedCountsFor(baseWiseGuanineDistribution),
                IndexedCountsTools.getIndexedCountsFor(baseWiseGcDistribution),
                IndexedCountsTools.getIndexedCountsFor(baseWiseNDistribution),
                IndexedCountsTools.getIndexedCountsFor(baseWiseNonNDistribution),
                totalSeqCount, totalBaseCount, totalAdenineCount, totalThymineCount,
                totalCytosineCount, totalGuanineCount, totalGcCount, totalNCount,
                totalNonNCount);
    }

    /**
     * Stores the given IndexedCounts references as they are, with no conversion, once they have
     * passed Null.check.
     */
    public BasicAnalysis(IndexedCounts seqLengthDistribution,
                         IndexedCounts baseCoverageDistribution, IndexedCounts seqWiseGcPercentDistribution,
                         IndexedCounts seqWiseNPercentDistribution, IndexedCounts baseWiseAdenineDistribution,
                         IndexedCounts baseWiseThymineDistribution, IndexedCounts baseWiseCytosineDistribution,
                         IndexedCounts baseWiseGuanineDistribution, IndexedCounts baseWiseGcDistribution,
                         IndexedCounts baseWiseNDistribution, IndexedCounts baseWiseNonNDistribution,
                         long totalSeqCount, long totalBaseCount, long totalAdenineCount, long totalThymineCount,
                         long totalCytosineCount, long totalGuanineCount, long totalGcCount, long totalNCount,
                         long totalNonNCount) {
        // Only the eleven distributions go to the check. The totals are primitives, and any value,
        // including a negative one, is accepted.
        Null.check(new Object[]{
                seqLengthDistribution, baseCoverageDistribution, seqWiseGcPercentDistribution,
                seqWiseNPercentDistribution, baseWiseAdenineDistribution, baseWiseThymineDistribution,
                baseWiseCytosineDistribution, baseWiseGuanineDistribution, baseWiseGcDistribution,
                baseWiseNDistribution, baseWiseNonNDistribution,
        });

        this.seqLengthDistribution = seqLengthDistribution;
        this.baseCoverageDistribution = baseCoverageDistribution;
        this.seqWiseGcPercentDistribution = seqWiseGcPercentDistribution;
        this.seqWiseNPercentDistribution = seqWiseNPercentDistribution;
        this.baseWiseAdenineDistribution = baseWiseAdenineDistribution;
        this.baseWiseThymineDistribution = baseWiseThymineDistribution;
        this.baseWiseCytosineDistribution = baseWiseCytosineDistribution;
        this.baseWiseGuanineDistribution = baseWiseGuanineDistribution;
        this.baseWiseGcDistribution = baseWiseGcDistribution;
        this.baseWiseNDistribution = baseWiseNDistribution;
        this.baseWiseNonNDistribution = baseWiseNonNDistribution;
        // The totals are assigned in parameter order. writeReplace and REPLACER rely on this same
        // order when they copy fields out and back in.
        this.totalSeqCount = totalSeqCount;
        this.totalBaseCount = totalBaseCount;
        this.totalAdenineCount = totalAdenineCount;
        this.totalThymineCount = totalThymineCount;
        this.totalCytosineCount = totalCytosineCount;
        this.totalGuanineCount = totalGuanineCount;
        this.totalGcCount = totalGcCount;
        this.totalNCount = totalNCount;
        this.totalNonNCount = totalNonNCount;
    }

    /**
     * Each distribution getter runs asFrequencyDistribution again on every call, so calling it
     * repeatedly in a loop repeats the conversion work.
     */
    public FrequencyDistribution getSeqLengthDistribution() {
        return seqLengthDistribution.asFrequencyDistribution();
    }

    public FrequencyDistribution getBaseCoverageDistribution() {
        return baseCoverageDistribution.asFrequencyDistribution();
    }

    public FrequencyDistribution getSeqWiseGcPercentDistribution() {
        return seqWiseGcPercentDistribution.asFrequencyDistribution();
    }

    public FrequencyDistribution getSeqWiseNPercentDistribution() {
        return seqWiseNPercentDistribution.asFrequencyDistribution();
    }

    /**
     * The adenine, thymine, cytosine and guanine getters each read their own field. The GC, N and
     * non-N getters below follow the same pattern.
     */
    public FrequencyDistribution getBaseWiseAdenineDistribution() {
        return baseWiseAdenineDistribution.asFrequencyDistribution();
    }

    public FrequencyDistribution getBaseWiseThymineDistribution() {
        return baseWiseThymineDistribution.asFrequencyDistribution();
    }

    public FrequencyDistribution getBaseWiseCytosineDistribution() {
        return baseWiseCytosineDistribution.asFrequencyDistribution();
    }

    public FrequencyDistribution getBaseWiseGuanineDistribution() {
        return baseWiseGuanineDistribution.asFrequencyDistribution();
    }

    public FrequencyDistribution getBaseWiseGcDistribution() {
        return baseWiseGcDistribution.asFrequencyDistribution();
    }

    public FrequencyDistribution getBaseWiseNDistribution() {
        return baseWiseNDistribution.asFrequencyDistribution();
    }

    public FrequencyDistribution getBaseWiseNonNDistribution() {
        return baseWiseNonNDistribution.asFrequencyDistribution();
    }

    /**
     * Totals are returned as stored, with no conversion, unlike the distribution getters.
     */
    public long getTotalSeqCount() {
        return totalSeqCount;
    }

    public long getTotalBaseCount() {
        return totalBaseCount;
    }

    public long getTotalAdenineCount() {
        return totalAdenineCount;
    }

    public long getTotalThymineCount() {
        return totalThymineCount;
    }

    public long getTotalCytosineCount() {
        return totalCytosineCount;
    }

    public long getTotalGuanineCount() {
        return totalGuanineCount;
    }

    public long getTotalGcCount() {
        return totalGcCount;
    }

    public long getTotalNCount() {
        return totalNCount;
    }

    public long getTotalNonNCount() {
        return totalNonNCount;
    }

    /**
     * Compares field by field, stopping at the first difference. The eleven distributions are
     * compared through IndexedCounts.sameContentsAs and the nine totals with ==. The argument is
     * dereferenced directly, so a null argument throws NullPointerException. Because equals and
     * hashCode are not overridden here, this method is the content comparison.
     */
    public boolean sameContentsAs(BasicAnalysis that) {
        return this.baseCoverageDistribution.sameContentsAs(that.baseCoverageDistribution)
                && this.baseWiseAdenineDistribution.sameContentsAs(that.baseWiseAdenineDistribution)
                && this.baseWiseCytosineDistribution.sameContentsAs(that.baseWiseCytosineDistribution)
                && this.baseWiseGcDistribution.sameContentsAs(that.baseWiseGcDistribution)
                && this.baseWiseGuanineDistribution.sameContentsAs(that.baseWiseGuanineDistribution)
                && this.baseWiseNDistribution.sameContentsAs(that.baseWiseNDistribution)
                && this.baseWiseNonNDistribution.sameContentsAs(that.baseWiseNonNDistribution)
                && this.baseWiseThymineDistribution.sameContentsAs(that.baseWiseThymineDistribution)
                && this.seqLengthDistribution.sameContentsAs(that.seqLengthDistribution)
                && this.seqWiseGcPercentDistribution.sameContentsAs(that.seqWiseGcPercentDistribution)
                && this.seqWiseNPercentDistribution.sameContentsAs(that.seqWiseNPercentDistribution)
                && this.totalAdenineCount == that.totalAdenineCount
                && this.totalBaseCount == that.totalBaseCount
                && this.totalCytosineCount == that.totalCytosineCount
                && this.totalGcCount == that.totalGcCount
                && this.totalGuanineCount == that.totalGuanineCount
                && this.totalNCount == that.totalNCount
                && this.totalNonNCount == that.totalNonNCount
                && this.totalSeqCount == that.totalSeqCount
                && this.totalThymineCount == that.totalThymineCount;
    }

    /**
     * Returns a new instance that holds the same IndexedCounts references and totals. It goes
     * through the public constructor, so the null check runs again.
     */
    public BasicAnalysis createObject() {
        return new BasicAnalysis(seqLengthDistribution,
                baseCoverageDistribution, seqWiseGcPercentDistribution,
                seqWiseNPercentDistribution, baseWiseAdenineDistribution,
                baseWiseThymineDistribution, baseWiseCytosineDistribution,
                baseWiseGuanineDistribution, baseWiseGcDistribution,
                baseWiseNDistribution, baseWiseNonNDistribution,
                totalSeqCount, totalBaseCount, totalAdenineCount, totalThymineCount,
                totalCytosineCount, totalGuanineCount, totalGcCount, totalNCount,
                totalNonNCount);
    }

    /**
     * Serialization writes a BasicAnalysisValue in place of this object. Every field must be
     * copied here and read back in REPLACER, or its value is lost on a round trip. A new field
     * also belongs in sameContentsAs and createObject.
     */
    @Override
    public Object writeReplace() throws ObjectStreamException {
        // The value object carries the distributions in their stored IndexedCounts form and the
        // totals unchanged.
        BasicAnalysisValue result = new BasicAnalysisValue();
        result.seqLengthDistribution = seqLengthDistribution;
        result.baseCoverageDistribution = baseCoverageDistribution;
        result.seqWiseGcPercentDistribution = seqWiseGcPercentDistribution;
        result.seqWiseNPercentDistribution = seqWiseNPercentDistribution;
        result.baseWiseAdenineDistribution = baseWiseAdenineDistribution;
        result.baseWiseThymineDistribution = baseWiseThymineDistribution;
        result.baseWiseCytosineDistribution = baseWiseCytosineDistribution;
        result.baseWiseGuanineDistribution = baseWiseGuanineDistribution;
        result.baseWiseGcDistribution = baseWiseGcDistribution;
        result.baseWiseNDistribution = baseWiseNDistribution;
        result.baseWiseNonNDistribution = baseWiseNonNDistribution;
        result.totalSeqCount = totalSeqCount;
        result.totalBaseCount = totalBaseCount;
        result.totalAdenineCount = totalAdenineCount;
        result.totalThymineCount = totalThymineCount;
        result.totalCytosineCount = totalCytosineCount;
        result.totalGuanineCount = totalGuanineCount;
        result.totalGcCount = totalGcCount;
        result.totalNCount = totalNCount;
        result.totalNonNCount = totalNonNCount;

        return result;
    }

    @Override
    public void restoreState(Object state) throws ObjectStreamException {
        // Always throws. The fields are final, so nothing could be set afterwards, and REPLACER
        // builds a fresh object instead.
        throw new UnsupportedOperationException();
    }

    /**
     * Maps a BasicAnalysisValue back to a BasicAnalysis. Each distribution field is cast to
     * IndexedCounts, which throws ClassCastException if the field holds another type. The fields
     * are passed in the public constructor's order, so the null check runs on them again.
     */
    public static final Replacer<?> REPLACER = new AbstractReplacer<BasicAnalysisValue>(BasicAnalysis.class, BasicAnalysisValue.class) {
        @Override
        public Replaceable getReplacementFor(BasicAnalysisValue value) {
            return new BasicAnalysis(
                    (IndexedCounts) value.seqLengthDistribution,
                    (IndexedCounts) value.baseCoverageDistribution,
                    (IndexedCounts) value.seqWiseGcPercentDistribution,
                    (IndexedCounts) value.seqWiseNPercentDistribution,
                    (IndexedCounts) value.baseWiseAdenineDistribution,
                    (IndexedCounts) value.baseWiseThymineDistribution,
                    (IndexedCounts) value.baseWiseCytosineDistribution,
                    (IndexedCounts) value.baseWiseGuanineDistribution,
                    (IndexedCounts) value.baseWiseGcDistribution,
                    (IndexedCounts) value.baseWiseNDistribution,
                    (IndexedCounts) value.baseWiseNonNDistribution,
                    value.totalSeqCount,
                    value.totalBaseCount,
                    value.totalAdenineCount,
                    value.totalThymineCount,
                    value.totalCytosineCount,
                    value.totalGuanineCount,
                    value.totalGcCount,
                    value.totalNCount,
                    value.totalNonNCount
            );
        }
    };

    /**
     * Adds the single shared REPLACER to the caller's collection. Whatever consumes that
     * collection can then turn BasicAnalysisValue objects back into BasicAnalysis.
     */
    public static void addReplacers(Collection<Replacer<?>> replacers) {
        replacers.add(REPLACER);
    }
}
