/*
 * Immutable k-mer entry holding the symbol bytes, an expected probability and a base-wise
 * distribution stored as IndexedCounts. A FrequencyDistribution given to the constructor is
 * converted to IndexedCounts once and converted back on each getBaseWiseDistribution call.
 * writeReplace places the IndexedCounts itself into a KmerAnalysisEntryValue, and REPLACER casts
 * it back when rebuilding. ObservedExpectedComparator sorts entries by cumulative observed count
 * over expected probability, highest first.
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

public final class KmerAnalysisEntry implements Replaceable
{
    private final byte[] symbols;
    private final double expectedProbability;
    private final IndexedCounts baseWiseDistribution;

    /**
     * Converts the distribution through IndexedCountsTools and then delegates to the IndexedCounts
     * constructor.
     */
    public KmerAnalysisEntry(byte[] palindrome, double expectedProbabilitySum, FrequencyDistribution baseWiseDistribution)
    {
        this(palindrome, expectedProbabilitySum, IndexedCountsTools.getIndexedCountsFor(baseWiseDistribution));
    }
    /**
     * palindrome is kept by reference as symbols, so the caller's array must not be changed
     * afterwards.
     */
    public KmerAnalysisEntry(byte[] palindrome, double expectedProbability, IndexedCounts baseWiseDistribution)
    {
        this.symbols = palindrome;
        this.expectedProbability= expectedProbability;
        this.baseWiseDistribution = baseWiseDistribution;
    }

    public byte[] getSymbols()
    {
        return symbols;
    }

    public String getSymbolString()
    {
        return new String( NucleotideDistributions.dnaAlphabet.getCharNames( symbols ) );
    }

    public double getExpectedProbability()
    {
        return expectedProbability;
    }

    /**
     * Builds a FrequencyDistribution from the stored counts on every call, so callers that need it
     * repeatedly should keep the result.
     */
    public FrequencyDistribution getBaseWiseDistribution()
    {
        return baseWiseDistribution.asFrequencyDistribution();
    }

    /**
     * other must be non-null. Symbols are compared byte by byte, the probability with exact double
     * equality, then the counts by their own sameContentsAs.
     */
    public boolean sameContentsAs( KmerAnalysisEntry other )
    {
       if (Arrays.equals(symbols, other.symbols) == false)
       {
           return false;
       }
       if (this.expectedProbability != other.expectedProbability)
       {
           return false;
       }
       return this.baseWiseDistribution.sameContentsAs( other.baseWiseDistribution );
    }

    /**
     * Stores the IndexedCounts object itself, which REPLACER relies on when it casts the field
     * back.
     */
    public Object writeReplace() throws ObjectStreamException
    {
        KmerAnalysisEntryValue palindromEntryValue = new KmerAnalysisEntryValue();
        palindromEntryValue.symbols = symbols; 
        palindromEntryValue.expectedProbability = expectedProbability;
        palindromEntryValue.baseWiseDistribution = baseWiseDistribution;
        return palindromEntryValue;
    }

    @Override
    public void restoreState(Object object) throws ObjectStreamException
    {
        throw new UnsupportedOperationException();
    }

    public static final Replacer<?> REPLACER = new AbstractReplacer<KmerAnalysisEntryValue>( KmerAnalysisEntry.class,
                                                                                                     KmerAnalysisEntryValue.class )
    {

        // The cast to IndexedCounts succeeds for values made by writeReplace; a value holding any
        // other type fails here with ClassCastException.
        @Override
        public Replaceable getReplacementFor( KmerAnalysisEntryValue palindromEntryValue )
        {
            return new KmerAnalysisEntry( palindromEntryValue.symbols,
                                          palindromEntryValue.expectedProbability,
                                          (IndexedCounts) palindromEntryValue.baseWiseDistribution );
        }

    };

    /**
     * Adds this class's REPLACER to the caller's collection; a second call adds it again.
     */
    public static void addReplacers( Collection<Replacer<?>> replacers )
    {
        replacers.add( REPLACER );
    }

    /**
     * Orders entries by observed/expected ratio, highest first, and breaks exact ties by symbol
     * string in ascending order.
     */
    public static class ObservedExpectedComparator implements Comparator<KmerAnalysisEntry>
    {

        @Override
        public int compare( KmerAnalysisEntry o1, KmerAnalysisEntry o2 )
        {
            // The ratio is the cumulative count divided by expectedProbability; a count of 8 with
            // probability 0.5 gives 16.
            double observedExpected1 = o1.getBaseWiseDistribution().getCummulativeCount() / o1.expectedProbability;
            double observedExpected2 = o2.getBaseWiseDistribution().getCummulativeCount() / o2.expectedProbability;
            if (observedExpected1 != observedExpected2)
            {
                // Returns -1 when o1 has the larger ratio. Ratios 16 and 4 give 4 - 16 < 0, so -1,
                // and o1 sorts first.
                return observedExpected2 - observedExpected1 < 0 ? -1 : 1;
            }
            // Tie-break on the decoded symbol strings, so entries with the same ratio come out in
            // a fixed order.
            return o1.getSymbolString().compareTo( o2.getSymbolString() );
        }
    }


}
