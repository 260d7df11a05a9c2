package com.zalvevio.plugins.editors.graphics.gis.tracks.match;

import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Static helpers that merge overlapping MatchRenderingAnalysis objects into one, symbol by symbol,
 * together with their hidden insertions and quality scores.
 */
class MatchRenderingAnalysisTools {
	
	/**
	 * Used for a position with no quality score, and also when neither side of a merge has a
	 * score.
	 */
	static final Byte MISSING_QUALITY_SCORE_DISPLAY_VALUE = (byte) 0;
	/**
	 * Sorts the given list in place by start position, then folds each run of overlapping analyses
	 * into one. Null input returns null. A list with fewer than two entries is returned as is.
	 */
	static List<MatchRenderingAnalysis> mergeMatchRenderingAnalyses(final List<MatchRenderingAnalysis> analyses, final boolean includeUnaligned) {
		if(analyses == null){
			return null;
		}
		
		if(analyses != null && analyses.size() < 2) {
			return analyses;
		}
		
		List<MatchRenderingAnalysis> mergedAnalyses = new ArrayList<MatchRenderingAnalysis>();
		
		// Sorting reorders the caller's list.
		Collections.sort(analyses,new Comparator<MatchRenderingAnalysis>() {

			@Override
			public int compare(MatchRenderingAnalysis o1,
					MatchRenderingAnalysis o2) {
				return o1.getStartPosition(includeUnaligned) - o2.getStartPosition(includeUnaligned);
			}
		});
		
		MatchRenderingAnalysis nextMergedAnalysis = null;
		for(MatchRenderingAnalysis analysis : analyses) {
			if(nextMergedAnalysis == null) {
				nextMergedAnalysis = analysis;
			} else {
				// The end is exclusive here. An end equal to the next start means no overlap, so
				// the current merge is closed and a new one begins.
				if(nextMergedAnalysis.getEndPosition(includeUnaligned) <= analysis.getStartPosition(includeUnaligned)) {
					mergedAnalyses.add(nextMergedAnalysis);
					nextMergedAnalysis = analysis;
				} else {
					// The pair merge needs the earlier start (unaligned ends included) as its left
					// argument, whatever includeUnaligned is. On equal starts the incoming
					// analysis goes left.
					if(nextMergedAnalysis.getStartPosition(true) < analysis.getStartPosition(true)) {
						nextMergedAnalysis = mergeOverlappingMatchRenderingAnalysisPair(nextMergedAnalysis, analysis);
					} else {
						nextMergedAnalysis = mergeOverlappingMatchRenderingAnalysisPair(analysis, nextMergedAnalysis);
					}
				}
			}
		}
		
		if(nextMergedAnalysis != null) {
			mergedAnalyses.add(nextMergedAnalysis);
		}
		
		return mergedAnalyses;
	}
	
	/**
	 * Merges two overlapping analyses into one.
	 * @throws IllegalStateException If the two analyses do not overlap
	 */
	static MatchRenderingAnalysis mergeOverlappingMatchRenderingAnalysisPair(final MatchRenderingAnalysis leftmostAnalysis, final MatchRenderingAnalysis rightmostAnalysis) {
		// Positions here always include unaligned ends. A left end equal to the right start does
		// not throw.
		if(leftmostAnalysis.getEndPosition(true) < rightmostAnalysis.getStartPosition(true)) {
			throw new IllegalStateException("Left and right analysis must overlap!");
		}
		
		// The left alphabet is used for every consensus, including hidden insertions.
		MatchRenderingAnalysis mergedAnalysis = new MatchRenderingAnalysis(leftmostAnalysis.getStartPosition(true), leftmostAnalysis.getAlphabet());

		
		MatchRenderingAnalysis.MatchRenderingAnalysisSymbolIterator leftmostIterator = leftmostAnalysis.iterator();
		MatchRenderingAnalysis.MatchRenderingAnalysisSymbolIterator rightmostIterator = rightmostAnalysis.iterator();
		
		List<Byte> mergedQualityScores = new ArrayList<Byte>();
		List<Byte> leftmostQualityScores = leftmostAnalysis.getQualityScores();
		List<Byte> rightmostQualityScores = rightmostAnalysis.getQualityScores();
		// Scores are kept if either side has them. A missing side is filled with
		// MISSING_QUALITY_SCORE_DISPLAY_VALUE.
		boolean doAddQualityScores = leftmostQualityScores != null || rightmostQualityScores != null;
		
		int leftmostIndex = 0;
		int rightmostIndex = 0;

		//add symbols until we reach a position in the left analysis that overlaps with the leftmost position in the right analysis
		while(leftmostIndex < rightmostAnalysis.getStartPosition(true) - leftmostAnalysis.getStartPosition(true) && leftmostIterator.hasNext()) {
			// Example: left starts at 100 and right at 103, so indices 0 to 2 (positions 100 to
			// 102) come from the left alone.
			mergedAnalysis.addSymbol(leftmostIterator.next());
			if( doAddQualityScores) {
				mergedQualityScores.add( leftmostQualityScores != null ? leftmostQualityScores.get(leftmostIndex) : MISSING_QUALITY_SCORE_DISPLAY_VALUE);
			}
			++leftmostIndex;
		}

		//add the symbols from both the analyses while they last
		while(leftmostIterator.hasNext() && rightmostIterator.hasNext()) {
			// Hidden insertion lists are indexed like symbols and are also read one past the last
			// symbol, so each needs an entry for that trailing slot.
			addHiddenInsertionToMerged(mergedAnalysis, 
					leftmostAnalysis.getHiddenInsertions().get(leftmostIndex), 
					rightmostAnalysis.getHiddenInsertions().get(rightmostIndex));
			mergedAnalysis.addSymbol(mergeSymbols(leftmostIterator.next(), rightmostIterator.next(), leftmostAnalysis.getAlphabet()));
			if( doAddQualityScores) {
				mergedQualityScores.add(mergeQualityScores((Byte) Null.listGet(leftmostQualityScores, leftmostIndex), (Byte) Null.listGet(rightmostQualityScores, rightmostIndex)));	
			} 
			++leftmostIndex;
			++rightmostIndex;
		}

		//add the remaining symbols from the analysis which still has symbols left
		if(!leftmostIterator.hasNext() && !rightmostIterator.hasNext()) {
			// Both lists ended at the same rank in the list (should not happen?)
			// Here we just enter that case to make sure that the hidden insertions from the leading analysis is properly merged into the resulting analysis
			addHiddenInsertionToMerged(mergedAnalysis, 
					leftmostAnalysis.getHiddenInsertions().get(leftmostIndex), 
					rightmostAnalysis.getHiddenInsertions().get(rightmostIndex));
		} else if(!leftmostIterator.hasNext()) {
			addHiddenInsertionToMerged(mergedAnalysis,  //special case: add the insertions at the last position of the left analysis alone
					leftmostAnalysis.getHiddenInsertions().get(leftmostIndex), 
					null);
			while(rightmostIterator.hasNext()) {
				addHiddenInsertionToMerged(mergedAnalysis,  //Hidden insertions between said last position and the next
						null, rightmostAnalysis.getHiddenInsertions().get(rightmostIndex));
				mergedAnalysis.addSymbol(rightmostIterator.next());
				mergedQualityScores.add((Byte) Null.listGet(rightmostQualityScores, rightmostIndex++));
			}
			addHiddenInsertionToMerged(mergedAnalysis, //special case: add the insertions at the last position of the right analysis alone
					null, rightmostAnalysis.getHiddenInsertions().get(rightmostIndex));
		} else if(!rightmostIterator.hasNext()) {
			addHiddenInsertionToMerged(mergedAnalysis, //special case: add the insertions at the last position of the right analysis alone
					null, rightmostAnalysis.getHiddenInsertions().get(rightmostIndex));
			while(leftmostIterator.hasNext()) { //Hidden insertions between said last position and the next
				addHiddenInsertionToMerged(mergedAnalysis,  
						leftmostAnalysis.getHiddenInsertions().get(leftmostIndex), null);
				mergedAnalysis.addSymbol(leftmostIterator.next());
				mergedQualityScores.add((Byte) Null.listGet(leftmostQualityScores, leftmostIndex++));
			}
			addHiddenInsertionToMerged(mergedAnalysis,  //special case: add the insertions at the last position of the left analysis alone
					leftmostAnalysis.getHiddenInsertions().get(leftmostIndex), null);
		}
		
		// Scores collected in the tail loops are dropped here when neither side had any.
		if( doAddQualityScores) {
			mergedAnalysis.setQualityScores(mergedQualityScores);
		}
		return mergedAnalysis;
	}

	/**
	 * Consensus when both sides have an insertion, the present one when only one does, nothing
	 * when both are null.
	 */
	private static void addHiddenInsertionToMerged(
			MatchRenderingAnalysis mergedAnalysis, Byte leftmostHiddenInsertion, Byte rightmostHiddenInsertion) {
		if( leftmostHiddenInsertion != null && rightmostHiddenInsertion != null) {
			mergedAnalysis.addHiddenInsertion(mergedAnalysis.getAlphabet().getConsensus(leftmostHiddenInsertion, rightmostHiddenInsertion));
		} else if (leftmostHiddenInsertion != null)  {
			mergedAnalysis.addHiddenInsertion(leftmostHiddenInsertion);
		} else if (rightmostHiddenInsertion != null) {
			mergedAnalysis.addHiddenInsertion(rightmostHiddenInsertion);
		}
	}

	/**
	 * Aligned beats unaligned. A gap against a residue gives the most ambiguous symbol, marked as
	 * a mismatch. Two gaps keep the first. Two residues give their consensus, a mismatch if either
	 * was.
	 */
	static MatchRenderingAnalysisSymbol mergeSymbols(
			final MatchRenderingAnalysisSymbol symbol1, final MatchRenderingAnalysisSymbol symbol2,
			final Alphabet alphabet) {
		if(symbol1.isAligned && !symbol2.isAligned){
			return symbol1;
		} else if(!symbol1.isAligned && symbol2.isAligned) {
			return symbol2;
		} else if(symbol1.isGap != symbol2.isGap) {
			return new MatchRenderingAnalysisSymbol(alphabet.getMostAmbiguousSymbolIndex(), true, false, symbol1.isAligned || symbol2.isAligned);
		} else if(symbol1.isGap){
			return symbol1;
		} else {
			return new MatchRenderingAnalysisSymbol(alphabet.getConsensus(symbol1.symbol, symbol2.symbol), symbol1.isMismatch || symbol2.isMismatch, false, symbol1.isAligned || symbol2.isAligned);
		}
	}
	
	/**
	 * Keeps the higher score. A null counts as absent.
	 */
	private static Byte mergeQualityScores(Byte leftmostQualityScore,
			Byte rightmostQualityScore) {
		if(leftmostQualityScore == null && rightmostQualityScore == null) {
			return MISSING_QUALITY_SCORE_DISPLAY_VALUE;
		} else if( leftmostQualityScore != null && rightmostQualityScore == null) {
			return leftmostQualityScore;
		} else if(leftmostQualityScore == null && rightmostQualityScore != null) {
			return rightmostQualityScore;
		}else {
			return leftmostQualityScore > rightmostQualityScore ? leftmostQualityScore : rightmostQualityScore;
		}
		
	}
}
