/*
 * Collects alignments as sets of transcript indices, counting each distinct set and joining all
 * indices of a set into one group of a DisjointIntegerSets. buildComponents then splits the
 * counted sets by group and builds one EmComponent per group. It marks the estimator finished,
 * after which add and addRead throw IllegalStateException. The group structure is created on the
 * first read, sized from the reference options, and transcript lengths are also taken from those
 * options depending on strand specificity.
 */
package com.zalvevio.genomics.base.algo.rnaseq.rna;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.FrequencyDistribution;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.Null;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.mutable.MutableInt;
import org.slf4j.Logger;

/**
 * Estimates the proportions of an sample based on an initial set of mappings.
 */
class EmEstimator {

	/**
	 * Read count for each distinct transcript set; the sets are hash keys, so they must not change
	 * after being added.
	 */
	private final Map<SparseIntSet, MutableInt> matchCounts = new HashMap<SparseIntSet, MutableInt>();
	private DisjointIntegerSets graph;
	private boolean finished;

	private static final Logger logger = ClcLogger.getLogger(ClcLogger.Algo,
			RnaSeqAnalysis.class);
	private int[] lengths;

	private RnaReference options;

	EmEstimator(RnaReference options) {
		this.options = options;
		
	}

	private void checkModifiable() {
		if(finished) throw new IllegalStateException("Modifying call after finished not supported");
}
	void add(SparseIntSet sparseIntSet) {
		checkModifiable();
		// Empty sets are dropped here, which keeps the assertion in incrementCount true.
		if (sparseIntSet.isEmpty()) return;
		boolean found = incrementCount(sparseIntSet);
		if(!found) {
			// A repeated set adds no new links, so the groups only need updating the first time a
			// set is seen.
			addRead(sparseIntSet); // if found, it has already been added
		}
	}

	void addRead(SparseIntSet sparseIntSet) {
		checkModifiable();
		Null.check(sparseIntSet);
		if(sparseIntSet.isEmpty()) return;
		// nextValue walks members in increasing order and returns a negative value when none
		// remain, which ends the loop below.
		int first = sparseIntSet.nextValue(0);
		ensureGraph();
		graph.touch(first);
		int next = sparseIntSet.nextValue(first+1);
		while(next>=0) {
			// Every member is merged with the first, so {2, 5, 7} joins 5 and 7 to 2 and all three
			// end up in one group.
			graph.merge(first, next);
			next = sparseIntSet.nextValue(next+1);
		}
	}

	private void ensureGraph() {
		if(graph==null) {
			// Sized by getMaxNodes: the total length when strand specific, otherwise the reference
			// size.
			graph = new DisjointIntegerSets(getMaxNodes());
		}
		
	}

	private final boolean incrementCount(SparseIntSet sparseIntSet) {
		assert !sparseIntSet.isEmpty();
		if(!matchCounts.containsKey(sparseIntSet)) {
			matchCounts.put(sparseIntSet, new MutableInt(1));
			return false;
		}
		matchCounts.get(sparseIntSet).increment();
		return true;
		
	}
	
	Set<EmComponent> buildComponents(Activity activity) throws InterruptedException {
		// Set before any work, so any later modifying call fails even if this method throws.
		finished = true;
		String txt = "Preparing ambiguity graph for EM";
		activity.setCurrentActivity(txt);
		logger.info(txt);
		
		FrequencyDistribution distr = new FrequencyDistribution();
		Set<EmComponent> components = new HashSet<EmComponent>();
		// No read was ever added, so there are no groups to build.
		if(graph==null) return Collections.<EmComponent>emptySet();
		Set<SparseIntSet> sets = graph.groupIndices();
		List<Map<SparseIntSet, Integer>> topLevel = CreateList.of();
		Map<Integer,Map<SparseIntSet,Integer>> mapping = new HashMap<Integer, Map<SparseIntSet,Integer>>();
		// Every member index of a group points to the same submap, so a lookup by any member finds
		// its group's map.
		for(SparseIntSet setI : sets) {
			Map<SparseIntSet, Integer> submap = new HashMap<SparseIntSet, Integer>();
			topLevel.add(submap);
			int first = setI.nextValue(0);
			while(first>=0) {
				mapping.put(first, submap);
				first = setI.nextValue(first+1);
			}
		}
		
		int[] lengths = getLengths();

		for(Map.Entry<SparseIntSet,MutableInt> entry : this.matchCounts.entrySet()) {
			SparseIntSet key = entry.getKey();
			Integer value = entry.getValue().toInteger();
			// only inspect the first of each entry
			mapping.get(entry.getKey().nextValue(0)).put(key, value);
		}
		activity.checkStop();
		for(Map<SparseIntSet,Integer> matchCounts : topLevel) {
			components.add(new EmComponent(matchCounts,lengths));
		}
		
		for(SparseIntSet setI : sets) {
			// The histogram of group sizes is only logged.
			distr.add(setI.size());
		}

		logger.info("[Component size : frequency]");
		for(Long a : distr.elementSet()) {
			logger.info(String.format("[%d : %d]",a,distr.getCount(a)));
		}
		activity.setProgress(1);
		return components;
		
		
	}

	/**
	 * The array is computed once and reused by later calls.
	 */
	private int[] getLengths() {
		if(this.lengths==null) {
			lengths = computeLengths();
		}
		return lengths;
	}

	private int getMaxNodes() {
		if(this.options.isStrandSpecific()) {
			return options.getTotalLength();
		} else {
			return options.getSize();
		}
		
	}

	/**
	 * Strand-specific references supply transcript lengths; otherwise getCounts is used as the
	 * length array.
	 */
	int[] computeLengths() {
		if(this.options.isStrandSpecific()) {
			return options.getTranscriptLengths();
		} else {
			return options.getCounts();
		}
	}

}
