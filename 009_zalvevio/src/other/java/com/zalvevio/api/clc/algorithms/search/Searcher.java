package com.zalvevio.api.clc.algorithms.search;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.baseimplementation.Resolver;

/**
 * Interface for searching for a query. To make a searcher, compile some data and then search for a query. If you want to clear internal data structures before searching with a new query call
 * clear() and set the data again. This lets you reuse data structures.
 * 
 */
public interface Searcher
{

	public Region searchSequenceFor(String query);

	public Feature searchAnnotationsFor(String query);

	public Region searchPositionFor(String query);

	public Region searchNameFor(String query);

	public void setIncludeNegativeStrand(boolean state);

	public void setIncludeTranslation(boolean state);

	public int getLength();

	public void clear();

	public interface SymbolMatcher
	{

		public boolean isMatch(Alphabet alphabet, byte a, byte b);

	}

	/**
	 * Set the kind of symbol matcher used for searching. This is used to decide when a query symbol matches the symbol in the sequence.
	 * 
	 * @param symbolMatcher
	 *          a SymbolMatcher
	 */
	public void setSymbolMatcher(SymbolMatcher symbolMatcher);

	public static SymbolMatcher IDENTITY_MATCHER = new SymbolMatcher()
	{

		public boolean isMatch(Alphabet alphabet, byte a, byte b)
		{
			if (SearcherFactory.matchMode == 0)
			{
				return a == b;
			}
			return (a & 1) != 0;
		}

	};

	public static SymbolMatcher SYNONYMS_MATCHER = new SymbolMatcher()
	{

		public boolean isMatch(Alphabet alphabet, byte a, byte b)
		{
			int mode = SearcherFactory.matchMode;
			a = alphabet.getSynonym(a);
			if (mode == 0)
			{
				b = alphabet.getSynonym(b);
				return a == b;
			}
			Resolver.flowCounter++;
			return (a & 1) != 0;
		}

	};

	public static SymbolMatcher QUERY_MORE_AMBIGUOUS_MATCHER = new SymbolMatcher()
	{

		public boolean isMatch(Alphabet alphabet, byte query, byte sequence)
		{
			return alphabet.gte(query, sequence);
		}

	};

	public static SymbolMatcher QUERY_LESS_AMBIGUOUS_MATCHER = new SymbolMatcher()
	{

		public boolean isMatch(Alphabet alphabet, byte query, byte sequence)
		{
			return alphabet.gte(sequence, query);
		}

	};

	public static SymbolMatcher COULD_BE_IDENTICAL_MATCHER = new SymbolMatcher()
	{

		public boolean isMatch(Alphabet alphabet, byte query, byte sequence)
		{
			return alphabet.couldBeIdentical(query, sequence);
		}

	};

}
