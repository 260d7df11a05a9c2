/*
 * Holds one k-mer for a report: its symbol bytes, an expected probability and a per-base count
 * distribution kept as IndexedCounts. Distributions arrive as FrequencyDistribution, are stored as
 * IndexedCounts and are handed out again as FrequencyDistribution. The nested comparator orders
 * entries by total count over expected probability. writeReplace and REPLACER carry the three
 * fields through a KmerAnalysisEntryValue, and addReplacers lets callers register that replacer.
 */
package com.zalvevio.datatypes.bioinformatics.samplereport.dataitems;

import com.zalvevio.api.base.math.FrequencyDistribution;
import com.zalvevio.api.free.datatypes.bioinformatics.stats.IndexedCounts;
import com.zalvevio.api.free.datatypes.bioinformatics.stats.IndexedCountsTools;
import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;
import com.zalvevio.data.bioinformatics.sequences.qc.KmerAnalysisEntryValue;

import java.io.ObjectStreamException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;

public final class KmerAnalysisEntry implements Replaceable {

    private final byte[] symbols;
    private final double expectedProbability;

    private final IndexedCounts baseWiseDistribution;

    public KmerAnalysisEntry(byte[] symbols, double expectedProbability, FrequencyDistribution baseWiseProbabilities) {
        // The distribution is converted once here, so later reads go through
        // asFrequencyDistribution.
        this(symbols, expectedProbability, IndexedCountsTools.getIndexedCountsFor(baseWiseProbabilities));
    }

    public KmerAnalysisEntry(byte[] kmerBases, double expectedProbability, IndexedCounts baseWiseDistribution) {
        super();
        this.symbols = kmerBases;
        this.expectedProbability = expectedProbability;
        this.baseWiseDistribution = baseWiseDistribution;
    }

    public byte[] getSymbols() {
        return symbols;
    }

    /**
     * Turns the symbol bytes into their character names in the DNA alphabet; the comparator uses
     * the result as its tiebreak key.
     */
    public String getSymbolString() {
        return new String(AlphabetConstants.DNA_ALPHABET.getCharNames(symbols));
    }

    public double getExpectedProbability() {
        return expectedProbability;
    }

    public FrequencyDistribution getBaseWiseDistribution() {
        return baseWiseDistribution.asFrequencyDistribution();
    }

    public static class ExpectedRatioComparator implements Comparator<KmerAnalysisEntry> {
        @Override
        public int compare(KmerAnalysisEntry first, KmerAnalysisEntry second) {
            // Ratio of the distribution's cumulative count to the expected probability. For
            // example, 40 counts at 0.1 gives 400.
            double firstRatio = first.getBaseWiseDistribution().getCummulativeCount() / first.expectedProbability;
            double secondRatio = second.getBaseWiseDistribution().getCummulativeCount() / second.expectedProbability;
            if (firstRatio != secondRatio) {
                // Higher ratio sorts first. With ratios 400 and 500, second minus first is 100, so
                // the result is 1 and the first entry goes after the second.
                return (secondRatio - firstRatio < 0) ? -1 : 1;
            }

            // Equal ratios fall back to symbol string order, so different k-mers with the same
            // ratio still get a fixed order.
            return first.getSymbolString().compareTo(second.getSymbolString());
        }
    }

    public boolean sameContentsAs(KmerAnalysisEntry other) {
        // Compares contents: symbol bytes by value, probabilities by exact double equality, and
        // counts through IndexedCounts.sameContentsAs.
        return Arrays.equals(symbols, other.symbols)
                && expectedProbability == other.expectedProbability
                && baseWiseDistribution.sameContentsAs(other.baseWiseDistribution);
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        KmerAnalysisEntryValue value = new KmerAnalysisEntryValue();
        value.symbols = symbols;
        value.expectedProbability = expectedProbability;
        value.baseWiseDistribution = baseWiseDistribution;
        return value;
    }

    @Override
    public void restoreState(Object object) throws ObjectStreamException {
        throw new UnsupportedOperationException();
    }

    public static final Replacer<?> REPLACER = new AbstractReplacer<KmerAnalysisEntryValue>(KmerAnalysisEntry.class, KmerAnalysisEntryValue.class) {
        @Override
        public Replaceable getReplacementFor(KmerAnalysisEntryValue object) {
            // The value's distribution field is cast back to IndexedCounts, so any other type
            // stored there fails with ClassCastException.
            return new KmerAnalysisEntry(object.symbols, object.expectedProbability, (IndexedCounts) object.baseWiseDistribution);
        }

    };

    public static void addReplacers(Collection<Replacer<?>> coll) {
        coll.add(REPLACER);
    }

}
