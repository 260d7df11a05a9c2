/*
 * Immutable entry for duplicate-sequence analysis: a name, a symbol byte array, a count and a hash
 * supplied by the caller. equals and hashCode depend only on that stored hash and the symbols, so
 * the name and count play no part in identity. writeReplace copies all four fields into a
 * DuplSeqAnalysisEnrtyImmutableValue. REPLACER rebuilds an entry from it through the private
 * constructor, keeping the stored hash as it was.
 */
package com.zalvevio.datatypes.bioinformatics.samplereport.dataitems;

import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;

import java.io.ObjectStreamException;
import java.util.Arrays;

public class DuplSeqAnalysisEntryImmutable implements Replaceable
{

    private byte[] symbols;
    private String name;
    private long count;
    /**
     * Returned as-is by hashCode and compared first in equals; it is never recomputed from the
     * symbols.
     */
    private int hashCode;

    /**
     * symbols is kept by reference, so changing the caller's array afterwards changes this entry's
     * equality.
     */
    public DuplSeqAnalysisEntryImmutable(String name, byte[] symbols, long count, int hashCode)
    {
        this.symbols = symbols;
        this.name = name;
        this.count = count;
        this.hashCode = hashCode;
    }

    private DuplSeqAnalysisEntryImmutable(DuplSeqAnalysisEnrtyImmutableValue value)
    {
        count = value.count;
        hashCode = value.hashCode;
        name = value.name;
        symbols = value.symbols;
    }

    public String getName()
    {
        return name;
    }

    public byte[] getSymbols()
    {
        return symbols;
    }

    /**
     * Turns the symbol bytes into characters through dnaAlphabet's getCharNames and wraps them in
     * a new String on each call.
     */
    public String getSymbolString()
    {
        return new String( NucleotideDistributions.dnaAlphabet.getCharNames( symbols ) );
    }

    public long getCount()
    {
        return count;
    }

    /**
     * Shares the symbols array with the value object rather than copying it.
     */
    public Object writeReplace() throws ObjectStreamException
    {
        DuplSeqAnalysisEnrtyImmutableValue sequenceCountEntryValue = new DuplSeqAnalysisEnrtyImmutableValue();
        sequenceCountEntryValue.count = count;
        sequenceCountEntryValue.name = name;
        sequenceCountEntryValue.symbols = symbols;
        sequenceCountEntryValue.hashCode = hashCode;
        return sequenceCountEntryValue;
    }

    /**
     * Not supported; an entry read back from a value is built by REPLACER.
     */
    @Override
    public void restoreState( Object object ) throws ObjectStreamException
    {
        throw new UnsupportedOperationException();

    }

    public static final Replacer<?> REPLACER = new AbstractReplacer<DuplSeqAnalysisEnrtyImmutableValue>( DuplSeqAnalysisEntryImmutable.class, DuplSeqAnalysisEnrtyImmutableValue.class )
    {

        public Replaceable getReplacementFor( DuplSeqAnalysisEnrtyImmutableValue sequenceCountEntryValue )
        {
            return new DuplSeqAnalysisEntryImmutable( sequenceCountEntryValue );

        }
    };

    /**
     * Returns the caller-supplied hash, so entries that are equal here always report the same
     * hash.
     */
    @Override
    public int hashCode()
    {
        return hashCode;
    }

    /**
     * Equal when the stored hashes match and the symbol arrays hold the same bytes. For example,
     * ("a", {1,2}, 5, 7) equals ("b", {1,2}, 9, 7), but not ("a", {1,2}, 5, 8).
     */
    @Override
    public boolean equals( Object other )
    {
        if( other == null )
        {
            return false;
        }
        else if( ( other instanceof DuplSeqAnalysisEntryImmutable ) == false )
        {
            return false;
        }
        DuplSeqAnalysisEntryImmutable otherEntry = ( DuplSeqAnalysisEntryImmutable )other;
        // A cheap int check first, so the byte-by-byte comparison runs only when the hashes agree.
        if( otherEntry.hashCode != hashCode )
        {
            return false;
        }
        return Arrays.equals( otherEntry.symbols, symbols );
    }
}
