/*
 * Memoises BLAST results per peptide string so repeated queries for the same sequence skip the
 * search. fetch counts every query, runs the wrapped runner only on a miss, and stores the result;
 * toString reports the counters.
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

/** Cache of results from {@link PdbBlastRunner}.
 *
 * Keyed by the sequence string; keeps at most 100 entries, evicting the least recently accessed.
 *
 */
public class StructureBlastCache {

	/**
	 * The true argument makes the map order entries by access, so after each put the eldest, least
	 * recently read entry is dropped once the size passes 100.
	 */
	private Map<String, BlastResult> resultsByQuery = new LinkedHashMap<String, BlastResult>(16, 0.75f, true) {
		private static final long serialVersionUID = 1L;

		@Override
		protected boolean removeEldestEntry(Map.Entry<String, BlastResult> eldest) {
			return size() > 100;
		}
	};
	private int queryCount;
	private int hitCount;
	private PdbBlastRunner blastRunner;

	public StructureBlastCache(PdbBlastRunner blastRunner) {
		this.blastRunner = blastRunner;
	}

	/**
	 * Only the sequence string forms the key, so identical sequences share a result whatever
	 * context, handler or species code is passed. If the runner throws, nothing is stored but the
	 * query is still counted.
	 */
	public BlastResult fetch(String speciesCode, Sequence seq, ApplicationContext context,
	                         Activity activity, OutputHandler handler, Algo algo) throws AlgoException {
		String peptideString = seq.getString();
		queryCount++;
		if (resultsByQuery.containsKey(peptideString)) {
			hitCount++;
		} else {
			BlastResult blastResults = blastRunner.runBlast(seq, context, activity, handler, algo);
			resultsByQuery.put(peptideString, blastResults);
		}
		// Reading through get here also marks the entry as recently used, which protects it from
		// eviction.
		return resultsByQuery.get(peptideString);
	}

	@Override
	public String toString() {
		// Efficiency is hits over queries as a percentage, for example 3 hits in 4 queries prints
		// 75.00%.
		return String.format("StructureBlastCache. MaxSize=%s, Size=%s, Queries=%s, Hits=%s, Efficiency=%.2f%%",
				100, resultsByQuery.size(), queryCount, hitCount, 100.0 * hitCount / queryCount);
	}
}
