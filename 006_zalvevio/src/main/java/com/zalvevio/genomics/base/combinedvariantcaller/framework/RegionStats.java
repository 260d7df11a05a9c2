/*
 * Turns one aligned region of a reference row and a variant row into a single SequenceAlteration,
 * then accumulates weighted observations of it and exports them as a MappingVariant. The
 * constructor strips gaps from both rows, trims their shared prefix and suffix, classifies what
 * remains, and maps the difference back to alignment columns as altStart and altEnd. Callers then
 * feed observations through addCount and the maxAdd methods, may multiply in probability factors,
 * and finally call createMappingVariant. Static helpers add or subtract one exported variant into
 * another, and setBaseQRankSum compares quality histograms against a reference region.
 */
package com.zalvevio.genomics.base.combinedvariantcaller.framework;

import com.zalvevio.api.clc.datatypes.bioinformatics.variant.LinkageGroupImpl;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Deletion;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Insertion;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.MappingVariant;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Mnv;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.ReferenceInsertion;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.ReferenceMnv;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.ReferenceSequenceAlteration;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.ReferenceSnv;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Replacement;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.SequenceAlteration;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Snv;
import com.zalvevio.genomics.base.combinedvariantcaller.util.MannWhitneyUtil;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BiFunction;

import org.apache.commons.math3.util.Precision;
import org.eclipse.collections.api.map.primitive.MutableIntIntMap;
import org.eclipse.collections.impl.map.mutable.primitive.IntIntHashMap;

/**
 * Data for a cluster of variant alternatives.
 * Maps input variants to a {@link SequenceAlteration} used for counting.
 */
public class RegionStats {
	
    private static final Alphabet ALPHABET = AlphabetTools.getDnaAlphabet();
	
    /**
     * Aligned rows indexed by alignment column; only columns in [start, end) are read, and -1
     * marks a gap.
     */
    private final byte[] mainArray;
    private final byte[] varArray;

	// Region in alignment spanned by region stats.
	private final int start;
    private final int end;
    
	// Region in alignment of the alternative sequence.
    private final int altStart;
    private final int altEnd;
    
    private final boolean hasPartialInsertion;
    
    /**
     * Stays false until mulInvProbability is called, so createMappingVariant only sets a
     * probability when at least one factor was supplied.
     */
    private boolean probSet;
    /**
     * Product of the factors given to mulInvProbability, starting at 1; the exported probability
     * is 1 minus this product.
     */
    private double invProbability;
    
    /**
     * Strand counts may be weighted by read count instead of by count (see addCount), so their sum
     * can differ from totCounts.
     */
    private double fwdCounts;
    private double bwdCounts;
    /**
     * Five bins per strand; addCount adds the caller's bins into these index by index, scaled by
     * the same weight as the strand counts.
     */
    private final double[] fwdBinCounts = new double[5];
    private final double[] bwdBinCounts = new double[5];
    private double totCounts;
    private double totReadCounts;
    private double qualCount;
    private double qualSum;
 
    /**
     * Distinct read start and end positions; only the sizes of these sets are exported.
     */
    private final Set<Integer> startPositions = new HashSet<>();
    private final Set<Integer> endPositions = new HashSet<>();
    
    private final SequenceAlteration alt;

 	// Stores the base qualities as key and # observations() as value.
    private final MutableIntIntMap qualityList = new IntIntHashMap();
    
    public RegionStats(byte[] mainArray, byte[] varArray, int start, int end, int position, boolean hasPartialInsertion) {
    	this.mainArray = mainArray;
    	this.varArray = varArray;
		this.start = start;
		this.end = end;
		this.hasPartialInsertion = hasPartialInsertion;

		// Comparison uses gap-free symbols so alignment gaps do not count as differences;
		// diffPosition below offsets position by the number of shared leading gap-free symbols.
		byte[] mainNoGaps = getNoGapArray(mainArray);
		byte[] varNoGaps = getNoGapArray(varArray);

		// Length of the shared gap-free prefix.
		int idxFirstDiffNoGaps = 0;
		while (idxFirstDiffNoGaps < mainNoGaps.length && idxFirstDiffNoGaps < varNoGaps.length && mainNoGaps[idxFirstDiffNoGaps] == varNoGaps[idxFirstDiffNoGaps]) {
			++idxFirstDiffNoGaps;
		}
		
		// Length of the shared gap-free suffix; the bound against idxFirstDiffNoGaps keeps the
		// suffix from overlapping the prefix. For main ACGT against var AGGT the prefix is 1 and
		// the suffix 2, leaving C against G, an Snv at position + 1.
		int revIdxLastDiffNoGaps = 0;
		while (mainNoGaps.length - 1 - revIdxLastDiffNoGaps >= idxFirstDiffNoGaps && varNoGaps.length - 1 - revIdxLastDiffNoGaps >= idxFirstDiffNoGaps && mainNoGaps[mainNoGaps.length - 1 - revIdxLastDiffNoGaps] == varNoGaps[varNoGaps.length - 1 - revIdxLastDiffNoGaps]) {
			++revIdxLastDiffNoGaps;
		}
		
        // Identical gap-free sequences give a reference alteration; an empty region keeps the
        // whole span, otherwise the span is trimmed to var's first and last non-gap columns.
        if (mainNoGaps.length == varNoGaps.length && mainNoGaps.length == idxFirstDiffNoGaps) {
			if (mainNoGaps.length == 0) {
				alt = new ReferenceInsertion(position);
				altStart = start;
				altEnd = end;
			} else {
	            if (mainNoGaps.length == 1) {
	                alt = new ReferenceSnv(position, mainNoGaps[0]);
	            } else {
	                alt = new ReferenceMnv(position, mainNoGaps);
	            }
	            
				int indexOfNonGapNotFound = -1;
	            int indexOfFirstNonGap = indexOfNonGapNotFound;
	            int indexOfLastNonGap = indexOfNonGapNotFound;
	            for (int i = start; i < end; i++) {
					if (varArray[i] != -1) {
						if (indexOfFirstNonGap == indexOfNonGapNotFound) {
							indexOfFirstNonGap = i;
						}
						indexOfLastNonGap = i;
	            	}
	            }
	            altStart = indexOfFirstNonGap;
	            altEnd = indexOfLastNonGap + 1;
			}
        } else {
        	// Trims the shared prefix and suffix. For main A--T against var AGGT, with - a gap,
        	// the gap-free rows AT and AGGT share prefix 1 and suffix 1, so main leaves nothing
        	// and var leaves GG: an insertion at position + 1.
        	int idxMainLastDiffNoGapsExclusive = mainNoGaps.length - revIdxLastDiffNoGaps;
			byte[] diffMainNoGaps = Arrays.copyOfRange(mainNoGaps, idxFirstDiffNoGaps, idxMainLastDiffNoGapsExclusive);
			
			int idxVarLastDiffNoGapsExclusive = varNoGaps.length - revIdxLastDiffNoGaps;
			byte[] diffVarNoGaps = Arrays.copyOfRange(varNoGaps, idxFirstDiffNoGaps, idxVarLastDiffNoGapsExclusive);
			
			int diffPosition = position + idxFirstDiffNoGaps;
			
			boolean isInsertion = diffMainNoGaps.length == 0;
			boolean isDeletion = diffVarNoGaps.length == 0;
			boolean isSnv = diffMainNoGaps.length == 1 && diffVarNoGaps.length == 1;
			boolean isReplacement = false;
			// Checked in this order, so an empty side wins over the length tests; one symbol each
			// is an Snv, equal longer lengths an Mnv, and unequal non-empty lengths a Replacement.
			if (isInsertion) {
				alt = new Insertion(diffPosition, diffVarNoGaps);
			} else if (isDeletion) {
				alt = new Deletion(diffPosition, diffMainNoGaps.length, diffMainNoGaps);
			} else if (isSnv) {
				byte alternativeSymbol = diffVarNoGaps[0];
				byte referenceSymbol = diffMainNoGaps[0];
				alt = new Snv(diffPosition, alternativeSymbol, referenceSymbol);
			} else if (diffMainNoGaps.length == diffVarNoGaps.length) {
				alt = new Mnv(diffPosition, diffVarNoGaps, diffMainNoGaps);
			} else {
				alt = new Replacement(diffPosition, diffVarNoGaps, diffMainNoGaps);
				isReplacement = true;
			}

			// Deletions and replacements find their span by comparing columns directly, because
			// var's gap-free indices do not line up with main's. The other cases map the trimmed
			// indices back through var's non-gap columns; in the insertion example, prefix 1 and
			// suffix 1 give columns 1 to 3.
			if (isDeletion) {
				altStart = findAltStartForDeletion();
				altEnd = findAltEndForDeletion();
			} else if (isReplacement) {
				altStart = findAltStartForReplacement();
				altEnd = findAltEndForReplacement();
			} else {
				altStart = findAltStart(idxFirstDiffNoGaps);
				altEnd = findAltEnd(revIdxLastDiffNoGaps);
			}
        }
		invProbability = 1;
    }

	/**
	 * Multiplies in one factor; repeated calls combine as a product.
	 */
	public void mulInvProbability(double invProbability) {
		probSet = true;
		this.invProbability *= invProbability;
	}
	
	public double[] getFwdBinCounts() {
		return fwdBinCounts;
	}

	public double[] getBwdBinCounts() {
		return bwdBinCounts;
	}

	public SequenceAlteration getSequenceAlteration() {
		return alt;
	}
	
	public int getStart() {
		return start;
	}

	public int getAltStart() {
		return altStart;
	}

	public int getEnd() {
		return end;
	}

	public int getAltEnd() {
		return altEnd;
	}

	public boolean hasPartialInsertion() {
		return hasPartialInsertion;
	}
	
	public int getAltPosition() {
		return alt.getStart();
	}
	
	public boolean isReference() {
		return alt instanceof ReferenceSequenceAlteration;
	}
	
	/**
	 * Adds one weighted observation spanning this region. Base qualities of columns in [start,
	 * end) other than -1 are summed, weighted by count, for the average quality. When an entry
	 * with readCount above 1 is flagged for exactly one strand, strand and bin counts grow by
	 * readCount instead of count; totReadCounts always grows by count times readCount.
	 */
	public void addCount(double count, int readCount, boolean increaseForward, boolean increaseReverse,
			int[] qualities, int[] fwdBinCounts, int[] bwdBinCounts) {
		for (int i = start; i < end; ++i) {
			int q = qualities[i];
			if (q != -1) {
				qualSum += count * q;
				qualCount += count;
			}
		}
		boolean childrenWithSameDirectionInPairedRead = readCount > 1 && increaseForward != increaseReverse;
		double frCount = childrenWithSameDirectionInPairedRead ? readCount : count;
		if (increaseReverse) {
			bwdCounts += frCount;
		}
		if (increaseForward) {
			fwdCounts += frCount;
		}
		for (int i = 0; i < fwdBinCounts.length; i++) {
			this.fwdBinCounts[i] += frCount * fwdBinCounts[i];
			this.bwdBinCounts[i] += frCount * bwdBinCounts[i];
		}
		totCounts += count;
		totReadCounts += count * readCount;
	}
	
	/**
	 * Records a distinct position and ignores -1; repeats are absorbed by the set, so only the
	 * number of distinct values can grow.
	 */
	public void maxAddStartCount(int pos) {
		if (pos != -1) {
			startPositions.add(pos);
		}
	}

	public void maxAddEndCount(int pos) {
		if (pos != -1) {
			endPositions.add(pos);
		}
	}

	/**
	 * Adds every entry other than -1 to the histogram, not just those inside the region; this
	 * histogram feeds setBaseQRankSum.
	 */
	public void maxAddQualities(int[] qualities) {
		for (int q : qualities) {
			if (q != -1) {
				qualityList.addToValue(q, 1);
			}
		}
	}
	
	public MappingVariant createMappingVariant() {
		MappingVariant mappingVariant = new MappingVariant(alt, LinkageGroupImpl.createLinkageGroupNone());
		
		// Average quality is only set when some quality was seen, so there is no division by zero.
		if (qualCount > 0) {
			double averageQuality = qualSum / qualCount;
			mappingVariant.setAverageQuality(averageQuality);
		}
		
		int c = getCount();
		int fc;
		int bc;
		// When the strand counts add up to the total, rounding is corrected so forward plus
		// reverse equals the count. With 2.5 and 2.5 for a total of 5, both round to 3, the sum of
		// 6 exceeds 5, and since forward is not larger, forward drops to 2. A shortfall adds one
		// to the larger side; an excess removes one from the smaller side.
		if (Math.abs(fwdCounts + bwdCounts - totCounts) < 1e-6) {
			fc = (int)Math.round(fwdCounts);
			bc = (int)Math.round(bwdCounts);
			if (fc + bc < c) {
				if (fwdCounts > bwdCounts) {
					fc++;
				} else {
					bc++;
				}
			} else if (fc + bc > c) {
				if (fwdCounts > bwdCounts) {
					bc--;
				} else {
					fc--;
				}
			}
		} else {
			// Strand counts weighted by read count need not sum to the total, so they are rounded
			// independently.
			fc = (int)Math.round(fwdCounts);
			bc = (int)Math.round(bwdCounts);
		}
		
		mappingVariant.setCount(c);
		mappingVariant.addAnnotation("Read count", getReadCount());
		mappingVariant.setForwardCount(fc);
		mappingVariant.setReverseCount(bc);
		mappingVariant.addAnnotation("# unique start positions", startPositions.size());
		mappingVariant.addAnnotation("# unique end positions", endPositions.size());
		if (hasPartialInsertion) {
			mappingVariant.addAnnotation("Partial insertion", "Yes");
		}
		if (probSet) {
			mappingVariant.setProbability(1 - invProbability);
		}
		return mappingVariant;
    }
	
	public static void addVariantToFirst(MappingVariant first, MappingVariant second) {
		// Counts and read counts are summed; subtractVariantToFirst uses the difference instead,
		// with the same handling of everything else.
		mergeVariantsIntoFirst(first, second, (x, y) -> x + y);
	}
	
	public static void subtractVariantToFirst(MappingVariant first, MappingVariant second) {
		mergeVariantsIntoFirst(first, second, (x, y) -> x - y);
	}
	
	/**
	 * Merges the second variant into the first, combining the counts with the given adder.
	 */
	private static void mergeVariantsIntoFirst(MappingVariant first, MappingVariant second, BiFunction<Integer, Integer, Integer> adder) {
		// Average quality becomes the plain mean of the two values, not weighted by their counts,
		// and is only updated when both have one.
		if (first.getAverageQuality() != null && second.getAverageQuality() != null) {
			first.setAverageQuality((first.getAverageQuality() + second.getAverageQuality()) / 2);
		}
		
		first.setCount(adder.apply(first.getCount(), second.getCount()));
		mergeVariantAnnotationValue(first, second, "Read count", (aa, bb) -> adder.apply((Integer)aa, (Integer)bb));
		first.setForwardCount(adder.apply(first.getForwardCount(), second.getForwardCount()));
		first.setReverseCount(adder.apply(first.getReverseCount(), second.getReverseCount()));
		// Distinct position counts cannot be added, so the larger of the two is kept, when
		// subtracting too.
		mergeVariantAnnotationValue(first, second, "# unique start positions", (aa, bb) -> Math.max((int)aa, (int)bb));
		mergeVariantAnnotationValue(first, second, "# unique end positions", (aa, bb) -> Math.max((int)aa, (int)bb));
		
		// When first has a probability, the smaller of the two is kept.
		if (first.getProbability() != null) {
			first.setProbability(Math.min(first.getProbability(), second.getProbability()));
		}
	}

	private static void mergeVariantAnnotationValue(MappingVariant first, MappingVariant second, String annotationKey, BiFunction<Object, Object, Object> merger) {
		// The existing value is removed before the merged one is set, so the key ends up with the
		// merged value in place of the old one.
		Object mergedValue = merger.apply(first.getFirstAnnotation(annotationKey), second.getFirstAnnotation(annotationKey));
		first.removeAnnotation(annotationKey);
		first.setAnnotation(annotationKey, mergedValue);
	}

    public void setBaseQRankSum(MappingVariant var, RegionStats refStats) {
    	// Adds a Mann-Whitney Z, rounded to two decimals, comparing this region's quality
    	// histogram with the reference region's; it is skipped for the reference region itself or
    	// when either histogram is empty.
    	if (refStats != this && !refStats.qualityList.isEmpty() && !qualityList.isEmpty()) {
    		var.addAnnotation("BaseQRankSum", Precision.round(MannWhitneyUtil.calcMannWhitneyZ(qualityList, refStats.qualityList), 2));
    	}
    }

	public int getCount() {
		// Rounded to the nearest integer, so a weighted total of 2.5 reports 3.
		return (int)Math.round(totCounts);
	}
	
	public int getReadCount() {
		return (int)Math.round(totReadCounts);
	}

	/**
	 * Return the elements of array in the region without the gaps.
	 */
	private byte[] getNoGapArray(byte[] symbols) {
		// Two passes: count the non-gap columns to size the result, then copy them in order.
		int noGapCount = 0;
		for (int i = start; i < end; i++) {
			if (symbols[i] != -1) {
				noGapCount++;
			}
		}
		byte[] symbolsNoGaps = new byte[noGapCount];
		int p = 0;
		for (int i = start; i < end; i++) {
			if (symbols[i] != -1) {
				symbolsNoGaps[p] = symbols[i];
				p++;
			}
		}
		return symbolsNoGaps;
	}

	private int findAltStartForDeletion() {
		return findAltStartByFirstDifference();
	}
	
	private int findAltEndForDeletion() {
		return findAltEndByLastDifference();
	}
	
	private int findAltStartForReplacement() {
		return findAltStartByFirstDifference();
	}
	
	private int findAltEndForReplacement() {
		return findAltEndByLastDifference();
	}
	
	private int findAltStartByFirstDifference() {
		// Returns the first column where the rows differ, gaps included; reaching the end means
		// the rows match over the whole region.
		for (int i = start; i < end; ++i) {
			if (varArray[i] != mainArray[i]) {
				return i;
			}
		}
		throw new IllegalStateException("Main and var are identical, so should have been in the reference-case");
	}
	
	private int findAltEndByLastDifference() {
		// Returns one past the last column where the rows differ, giving an exclusive end.
		for (int i = end-1; i >= start; --i) {
			if (varArray[i] != mainArray[i]) {
				return i + 1;
			}
		}
		throw new IllegalStateException("Both main and var are gaps, so should have been in the reference-case");
	}
	
	private int findAltStart(int idxFirstDiffNoGaps) {
		// Maps a gap-free index in var back to its column by counting var's non-gap columns from
		// start.
		int curNonGapCountStartToEnd = 0;
		for (int i = start; i < end; ++i) {
			if (varArray[i] != -1) {
				if (curNonGapCountStartToEnd == idxFirstDiffNoGaps) {
					return i;
				}
				curNonGapCountStartToEnd++;
			}
		}
		throw new IllegalStateException("Could not find index " + idxFirstDiffNoGaps + " without a gap in var");
	}
	
	private int findAltEnd(int revIdxLastDiffNoGaps) {
		// Counts var's non-gap columns from the end and skips revIdxLastDiffNoGaps of them; one
		// past the next such column is returned as the exclusive end.
		int curNonGapCountEndToStart = 0;
		for (int i = end - 1; i >= start; --i) {
			if (varArray[i] != -1) {
				if (curNonGapCountEndToStart == revIdxLastDiffNoGaps) {
					return i + 1;
				}
				curNonGapCountEndToStart++;
			}
		}
		throw new IllegalStateException("Could not find reverse index " + revIdxLastDiffNoGaps + " without a gap in var");
	}

	@Override
	public String toString() {
		// Shows the span, the alt span when it differs, the alteration, both strand counts to two
		// decimals, and both rows as DNA text.
		StringBuilder sb = new StringBuilder();
		sb.append(start).append("-").append(end);
		if (altStart != start || altEnd != end) {
			sb.append(" (").append(altStart).append("-").append(altEnd).append(")");
		}
		sb.append(": ");
		if (isReference()) {
			sb.append("ref ");
		}
		sb.append(alt.getType()).append(": ").append(alt.getAlterationString());
		sb.append(" (").append(String.format("%.2f + %.2f", fwdCounts, bwdCounts)).append(")");
		sb.append("; ");
		sb.append(toString(varArray)).append(" vs ").append(toString(mainArray));
		return sb.toString();
	}
	
	private static String toString(byte[] symbols) {
		return AlphabetTools.convertToString(symbols, ALPHABET);
	}
}
