/*
 * Memoizes structure BLAST results by the residue string of the query, so identical sequences are
 * searched once. The map is access-ordered and drops its least recently used entry once it holds
 * more than 100. Counters track lookups and cache hits for toString.
 */
package com.zalvevio.progene.base.algo.structureprediction;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.blast.BlastResult;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;

import java.util.LinkedHashMap;
import java.util.Map;

public class StructureBlastCache
{
	private StructureBlast structureBlast;

	private static final int MAX_ENTRIES = 100;
	private int queries;
	private int hits;
	/**
	 * Access order (third argument true) plus removeEldestEntry makes this an LRU cache; any put
	 * that brings it to 101 entries evicts the least recently used one.
	 */
	private Map<String, BlastResult> blastCache = new LinkedHashMap<String, BlastResult>(
			16,
			0.75f,
			true)
	{
		private static final long serialVersionUID = 1L;

		@Override
		protected boolean removeEldestEntry(final Map.Entry<String, BlastResult> eldest)
		{
			return size() > MAX_ENTRIES;
		}
	};

	public StructureBlastCache(final StructureBlast structureBlast)
	{
		this.structureBlast = structureBlast;
	}

	public BlastResult blast(final String sequenceIdentifier, final Sequence sequence, final ApplicationContext context, final Activity activity, final OutputHandler handler, final Algo algo) throws AlgoException
	{
		// The key is the sequence text, so sequences with the same residues share one result.
		final String sequenceString = sequence.getString();

		queries++;

		if(!blastCache.containsKey(sequenceString))
		{
			// If the search throws, nothing is stored, but the query has already been counted.
			blastCache.put(sequenceString, structureBlast.blast(sequence, context, activity, handler, algo));
		}
		else
		{
			hits++;
		}
		// This get also marks the entry as most recently used.
		return blastCache.get(sequenceString);
	}

	@Override
	public String toString()
	{
		// Efficiency is hits over queries as a percentage, e.g. 1 hit in 4 queries prints 25.00%;
		// with no queries, 0/0 gives NaN.
		return String.format("StructureBlastCache. MaxSize=%s, Size=%s, Queries=%s, Hits=%s, Efficiency=%.2f%%",
				MAX_ENTRIES, blastCache.size(), queries,hits, 100d*hits/queries);
	}
}
