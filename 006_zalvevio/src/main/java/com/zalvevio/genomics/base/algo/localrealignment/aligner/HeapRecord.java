package com.zalvevio.genomics.base.algo.localrealignment.aligner;

import com.zalvevio.genomics.base.algo.localrealignment.graph.Node;
import com.zalvevio.genomics.base.algo.localrealignment.util.DnaAlphabetTools;

import java.util.Comparator;

/**
 * A path is the chain from a record back through parentRecord to a record with no parent. Each
 * record holds the totals for the whole chain, so the last record can be read without walking
 * back.
 */
final class HeapRecord 
{
	/* A record representing a partial path through the graph + some precomputed values. 
	 * The entire path can be traced using the getParentRecord() pointer. */
	
	private final HeapRecord parentRecord;
	
	/**
	 * This is -1 when built by the default constructor, until initDelta or initGlobalBound sets
	 * it.
	 */
	private int matchPosition;
	
	/*  Although the node and match position should in principle uniquely determine each other
	 *  and thus either would suffice for aligning, the computing of a cost function 
	 *  requires both to be known. Hence, both are stored here. */
	private Node node;
	                               
	private int localScore;			
	
	private int localForce;			
	
	// coverage accumulated along the path
	private long localCoverage;

	private int globalScore;		
	
	private int globalForce;		
	
	// coverage accumulated along the path
	private long globalCoverage;

	/**
	 * Match position of the path's first record, passed unchanged to every descendant.
	 */
	private int matchStartPosition;

	// main position of the node at which the path starts
	private int mainStartPosition;





	HeapRecord() {
		parentRecord = null;
		matchPosition = -1;
		node = null;
	}
	
	
	/*  Creates a record extending parentRecord by the step described in deltaRecord.
	 *  Scores, forces and coverages are accumulated from the parent record, if any. */

	HeapRecord(final HeapRecord parentRecord, final HeapRecord deltaRecord) 
	{
		this.parentRecord = parentRecord;
		matchPosition = deltaRecord.matchPosition;
		node = deltaRecord.node;
		// A delta record carries the step's values in its local fields. They seed both the local
		// and the global totals before any parent is added.
		localScore = globalScore = deltaRecord.localScore;
		localForce = globalForce = deltaRecord.localForce;
		localCoverage = globalCoverage = deltaRecord.localCoverage;


		// The first record of a path fixes both start positions. The node must be non-null here.
		if (parentRecord == null) {
			matchStartPosition = matchPosition;
			mainStartPosition = node.getMainPosition();
		} else {
			// Totals are the parent's totals plus the step; for example, a parent localScore of 40
			// and a step of 5 give 45.
			localScore += parentRecord.localScore;
			localForce += parentRecord.localForce;
			localCoverage += parentRecord.localCoverage;

			globalScore += parentRecord.globalScore;
			globalForce += parentRecord.globalForce;
			globalCoverage += parentRecord.globalCoverage;
			
			matchStartPosition = parentRecord.matchStartPosition;
			mainStartPosition = parentRecord.mainStartPosition;
		}
	}





	/**
	 * Copies every field except parentRecord, which is final and keeps its constructed value.
	 */
	final void initGlobalBound(HeapRecord boundRecord) {
		matchPosition = boundRecord.matchPosition;
		node = boundRecord.node;
		localScore = boundRecord.localScore;
		localForce = boundRecord.localForce;
		localCoverage = boundRecord.localCoverage;
		globalScore = boundRecord.globalScore;
		globalForce = boundRecord.globalForce;
		globalCoverage = boundRecord.globalCoverage;
		matchStartPosition = boundRecord.matchStartPosition;
		mainStartPosition = boundRecord.mainStartPosition;
	}




	/**
	 * Global totals, node and positions are left as they are.
	 */
	final void initLocalBound(int localScore) 
	{
		this.localScore  = localScore;
		localForce = 0;
		localCoverage = 0;
	}




	/*  Sets up this record as the step (position, node and local values) 
	 *  to be appended to a parent record. The parent record is not modified. */

	final void initDelta(int matchPosition, Node node, int localScore, int localForce, long localCoverage) 
	{
		this.matchPosition = matchPosition;
		this.node = node;
		this.localScore  = localScore;
		this.localForce = localForce;
		this.localCoverage = localCoverage;
	}





	final HeapRecord getParentRecord() {
		return parentRecord;
	}
	
	
	final boolean hasParentRecord() {
		return parentRecord != null;
	}


	final int getMatchPosition() {
		return matchPosition;
	}


	final Node getNode() {
		return node;
	}
	

	final int getLocalScore() {
		return localScore;
	}
	
	
	final int getLocalForce() {
		return localForce;
	}
	
	
	/**
	 * A positive force is added and a negative one ignored: score 10 with force 4 gives 14, and
	 * with force -4 gives 10.
	 */
	final int getLocalOptimisticallyForcedScore() {
		return (localForce > 0) ? (localScore + localForce) : localScore;
	}
	
	
	/**
	 * Only a negative force is added: score 10 with force -4 gives 6, and with force 4 gives 10.
	 */
	final int getLocalPessimisticallyForcedScore() {
		return (localForce < 0) ? (localScore + localForce) : localScore;
	}
	
	
	final int getLocalForcedScore() {
		return localScore + localForce;
	}
	
	
	final long getLocalCoverage() {
		return localCoverage;
	}


	/**
	 * Only the local part is reset; the global totals keep the values for the whole path.
	 */
	final void clearLocalScore() {
		localScore = 0;
		localForce = 0;
		localCoverage = 0;
	}




	final int getGlobalScore() {
		return globalScore;
	}
	
	
	final int getGlobalForce() {
		return globalForce;
	}
	
	
	final int getGlobalOptimisticallyForcedScore() {
		return (globalForce > 0) ? (globalScore + globalForce) : globalScore;
	}
	
	
	final int getGlobalPessimisticallyForcedScore() {
		return (globalForce < 0) ? (globalScore + globalForce) : globalScore;
	}
	
	
	final int getGlobalForcedScore() {
		return globalScore + globalForce;
	}


	final long getGlobalCoverage() {
		return globalCoverage;
	}


	final int getMatchStartPosition() {
		return matchStartPosition;
	}



	final int getMainStartPosition() {
		return mainStartPosition;
	}
	
	
	

	/*  A matched record is uniquely determined by the match position, node
	 *  and match start position. A semi-redundant match does not compare the match start position. */

	final boolean isFullyRedundantTo(HeapRecord hr) {
		// Nodes are compared by identity, so distinct Node objects with equal values do not count
		// as redundant.
		if (hr == null) return false;

		return
		this.matchPosition == hr.matchPosition &&
		this.matchStartPosition == hr.matchStartPosition &&
		this.node == hr.node;  
	}

	final boolean isSemiRedundantTo(HeapRecord hr) {
		if (hr == null) return false;

		return
		this.matchPosition == hr.matchPosition &&
		this.node == hr.node; 
	}




	/** Prints the possible path for this node and all ancestors.
	 *  @return a String containing detailed information about each node in the path. */

	@Override public String toString() 
	{
		StringBuilder output = new StringBuilder();

		output.append("\n=== HEAP RECORD ===\n");

		output.append(getInfo());
		
		HeapRecord tmp = this;
		// Ancestors are appended after this record, so the path is listed from its end back to its
		// start.
		while (tmp.getParentRecord() != null) {
			tmp = tmp.getParentRecord();
			
			output.append("\n" + tmp.getInfo());
		}

		return output.toString();
	}


	/**
	 * Requires node to be set. Scores and forces are shown both descaled and as raw integers.
	 */
	private String getInfo() {
		/* +1 on positions because one-based counting is canonical */
		return String.format("matchPos:%3d\tmainPos:%3d\tinsOff:%3d\tsym:%1s\tlocalScore:%6.2f (%5d)\tlocalForce:%6.2f (%5d)\tlocalCov:%4d\tglobalScore:%6.2f (%5d)\tglobalForce:%6.2f (%5d)\tglobalCov:%4d\t",
				matchPosition + 1, 
				node.getMainPosition() + 1, 
				node.getInsertionOffset(),
				DnaAlphabetTools.getSymbolAsChar(node.getSymbol()), 
				Aligner.descale(localScore), 
				localScore,
				Aligner.descale(localForce), 
				localForce,
				localCoverage,
				Aligner.descale(globalScore), 
				globalScore,
				Aligner.descale(globalForce), 
				globalForce,
				globalCoverage);

	}


	public static class HeapComparator implements Comparator<HeapRecord> 
	{
		/*  Records are ordered by: node main position, matchPosition, matchStartPosition,
		 *  node insertion offset and node symbol. */

		@Override
		public int compare(HeapRecord hr1, HeapRecord hr2) 
		{
			// Records that differ only in scores or coverage compare as 0, so a sorted collection
			// keeps just one of them. Node fields are compared by value, not by identity.
			if (hr1 == hr2) return 0;

			if (hr1.node.getMainPosition() != hr2.node.getMainPosition()) {
				return (hr1.node.getMainPosition() < hr2.node.getMainPosition()) ? -1 : 1;
				
			} else if (hr1.matchPosition != hr2.matchPosition) {
				return (hr1.matchPosition < hr2.matchPosition) ? -1 : 1;
			
			} else if (hr1.matchStartPosition != hr2.matchStartPosition) {
				return (hr1.matchStartPosition < hr2.matchStartPosition) ? -1 : 1;
			
			} else if (hr1.node.getInsertionOffset() != hr2.node.getInsertionOffset()) {
				return (hr1.node.getInsertionOffset() < hr2.node.getInsertionOffset()) ? -1 : 1;
			
			} else { 
				// Symbols are bytes, so the difference cannot overflow.
				return hr1.node.getSymbol() - hr2.node.getSymbol();
			}
		}
	}


	public static class AlignmentComparator implements Comparator<HeapRecord> 
	{
		@Override
		public int compare(HeapRecord hr1, HeapRecord hr2) 
		{
			if (hr1 == hr2) return 0;

			// Boolean.compare puts false before true, so records with zero global coverage sort
			// after all covered ones.
			int compare = Boolean.compare(hr1.getGlobalCoverage() == 0, hr2.getGlobalCoverage() == 0);
			if (compare != 0) return compare;

			// A higher forced score sorts first. Ties go to higher coverage, then to the earlier
			// match start and main start positions.
			if ((hr1.globalScore + hr1.globalForce) != (hr2.globalScore + hr2.globalForce)) {
				return ((hr1.globalScore + hr1.globalForce) < (hr2.globalScore + hr2.globalForce)) ? 1 : -1;
			
			} else if (hr1.globalCoverage != hr2.globalCoverage) {
				return (hr1.globalCoverage < hr2.globalCoverage) ? 1: -1;
			
			} else if (hr1.matchStartPosition != hr2.matchStartPosition) {
				return (hr1.matchStartPosition < hr2.matchStartPosition) ? -1 : 1;
			
			} else if (hr1.mainStartPosition != hr2.mainStartPosition) {
				return (hr1.mainStartPosition < hr2.mainStartPosition) ? -1 : 1;
			
			} else if (hr1.node.getMainPosition() != hr2.node.getMainPosition()) {
				return (hr1.node.getMainPosition() < hr2.node.getMainPosition()) ? -1 : 1;
				
			} else return 0; 
		}
	}
}
