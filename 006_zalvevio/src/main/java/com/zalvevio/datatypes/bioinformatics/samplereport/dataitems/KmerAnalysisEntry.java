/*
 * Holds one k-mer from a k-mer analysis: its symbol indices, the probability expected for it, and
 * a base-wise count distribution. Both constructors end up storing the distribution as
 * IndexedCounts, and the getter turns it back into a FrequencyDistribution on each call. For
 * serialization, writeReplace swaps the entry for a KmerAnalysisEntryValue, and REPLACER builds a
 * new entry from such a value, so restoreState is not used. The nested comparator orders entries
 * by observed total over expected probability.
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

    public KmerAnalysisEntry(byte[] symbols, double expectedProbability, FrequencyDistribution baseWiseDistribution) {
        // Converts the FrequencyDistribution to IndexedCounts so that every instance keeps the
        // distribution in one form.
        this(symbols, expectedProbability, IndexedCountsTools.getIndexedCountsFor(baseWiseDistribution));
    }

    public KmerAnalysisEntry(byte[] symbols, double expectedProbability, IndexedCounts baseWiseDistribution) {
        this.symbols = symbols;
        this.expectedProbability = expectedProbability;
        this.baseWiseDistribution = baseWiseDistribution;
    }

    public byte[] getSymbols() {
        return this.symbols;
    }

    public String getSymbolString() {
        // The symbols are indices into the DNA alphabet of Tools, and getCharNames maps each one
        // to its character, giving one character per symbol.
        return new String(Tools.DNA_ALPHABET.getCharNames(this.symbols));
    }

    public double getExpectedProbability() {
        return this.expectedProbability;
    }

    public FrequencyDistribution getBaseWiseDistribution() {
        // A new conversion is made on each call, so the comparator pays for it on every
        // comparison.
        return this.baseWiseDistribution.asFrequencyDistribution();
    }

    /**
     * Sorts the entries with the largest ratio of cumulative count to expected probability first;
     * e.g. a count of 50 over 0.01 gives 5000 and 30 over 0.001 gives 30000, so the second entry
     * sorts earlier.
     */
    public static class OverrepresentationComparator implements Comparator<KmerAnalysisEntry> {
        @Override
        public int compare(KmerAnalysisEntry kmer1, KmerAnalysisEntry kmer2) {
            double fold1 = kmer1.getBaseWiseDistribution().getCummulativeCount() / kmer1.expectedProbability;
            double fold2 = kmer2.getBaseWiseDistribution().getCummulativeCount() / kmer2.expectedProbability;
            if (fold1!=fold2) {
                // A negative fold2 - fold1 means kmer1 has the larger fold, so it gets -1 and
                // comes first.
                return ((fold2 - fold1) < 0) ? -1 : 1;
            }
            // Equal folds fall back to alphabetical order of the symbol strings, so distinct
            // k-mers with the same fold still get a fixed order.
            return kmer1.getSymbolString().compareTo(kmer2.getSymbolString());
        }
    }

    /**
     * Compares contents in place of equals, which this class does not override; the probability is
     * compared with exact double equality.
     */
    public boolean sameContentsAs(KmerAnalysisEntry other) {
        if (!Arrays.equals(this.symbols, other.symbols)) {
            return false;
        }
        if (this.expectedProbability != other.expectedProbability) {
            return false;
        }
        if (!this.baseWiseDistribution.sameContentsAs(other.baseWiseDistribution)) {
            return false;
        }
        return true;
    }
    @Override
    public Object writeReplace() throws ObjectStreamException {
        KmerAnalysisEntryValue value = new KmerAnalysisEntryValue();
        value.symbols = this.symbols;
        value.expectedProbability = this.expectedProbability;
        value.baseWiseDistribution = this.baseWiseDistribution;
        return value;
    }

    @Override
    public void restoreState(Object value) throws ObjectStreamException {
        throw new UnsupportedOperationException();
    }

    /**
     * writeReplace stores an IndexedCounts in baseWiseDistribution, and the cast in
     * getReplacementFor relies on that.
     */
    public static final Replacer<?> REPLACER = new AbstractReplacer<KmerAnalysisEntryValue>(KmerAnalysisEntry.class,KmerAnalysisEntryValue.class) {
        @Override
        public Replaceable getReplacementFor(KmerAnalysisEntryValue value) {
            return new KmerAnalysisEntry(value.symbols, value.expectedProbability, (IndexedCounts)value.baseWiseDistribution);
        }
    };

    /**
     * Adds REPLACER to the given collection so that the value objects written by writeReplace can
     * be turned back into entries.
     */
    public static void addReplacers(Collection<Replacer<?>> replacers) {
        replacers.add(REPLACER);
    }
    @Override
    public String toString() {
        return getSymbolString()+", "+expectedProbability+", "+baseWiseDistribution.asFrequencyDistribution();
    }
}
