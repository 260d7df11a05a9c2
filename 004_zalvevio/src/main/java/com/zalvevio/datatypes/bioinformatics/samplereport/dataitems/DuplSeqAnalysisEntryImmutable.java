/*
 * Holds one sequence's symbol bytes together with a name, a count and a hash supplied by the
 * caller, and serializes through a separate value object. writeReplace copies the four fields into
 * that value, and REPLACER turns a read value back into an entry through the private constructor.
 * Equality uses only the hash and the symbols.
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
	 * Not computed here: hashCode returns it as given, and equals rejects differing hashes.
	 * Callers must therefore pass equal hashes for equal symbol arrays, or those entries compare
	 * unequal.
	 */
	private int hashCode;

	public DuplSeqAnalysisEntryImmutable(String name, byte[] symbols, long count, int hash)
	{
		this.symbols = symbols;
		this.name = name;
		this.count = count;
		this.hashCode = hash;
	}

	private DuplSeqAnalysisEntryImmutable(DuplSeqAnalysisEnrtyImmutableValue value)
	{
		this(value.name, value.symbols, value.count, value.hashCode);
	}

	public String getName()
	{
		return name;
	}

	public byte[] getSymbols()
	{
		return symbols;
	}

	public String getSymbolString()
	{
		return new String(NucleotideDistributions.dnaAlphabet.getCharNames(symbols));
	}

	public long getCount()
	{
		return count;
	}
	
	@Override
	public Object writeReplace() throws ObjectStreamException
	{
		DuplSeqAnalysisEnrtyImmutableValue value = new DuplSeqAnalysisEnrtyImmutableValue();
		value.count = count;
		value.name = name;
		value.symbols = symbols;
		value.hashCode = hashCode;

		return value;
	}

	@Override
	public void restoreState(Object value) throws ObjectStreamException
	{
		throw new UnsupportedOperationException();
	}

	public final static Replacer<?> REPLACER = new AbstractReplacer<DuplSeqAnalysisEnrtyImmutableValue>(
			DuplSeqAnalysisEntryImmutable.class, DuplSeqAnalysisEnrtyImmutableValue.class)
	{
		@Override
		public Replaceable getReplacementFor(DuplSeqAnalysisEnrtyImmutableValue serialized)
		{
			return new DuplSeqAnalysisEntryImmutable(serialized);
		}
	};
	
	@Override
	public int hashCode()
	{
		return hashCode;
	}

	@Override
	public boolean equals(Object o)
	{
		if (o == null)
		{
			return false;
		}
		if (!(o instanceof DuplSeqAnalysisEntryImmutable))
		{
			return false;
		}
		DuplSeqAnalysisEntryImmutable other = (DuplSeqAnalysisEntryImmutable) o;
		// The hash check is a cheap early exit, and only entries with matching hashes go on to
		// compare arrays byte by byte. Name and count take no part, so entries that differ only in
		// those are equal.
		if (other.hashCode != hashCode)
		{
			return false;
		}
		return Arrays.equals(other.symbols, symbols);
	}

}
