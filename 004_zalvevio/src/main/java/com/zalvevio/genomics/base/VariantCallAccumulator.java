/*
 * Turns one aligned stretch of reference and variant columns into a classified sequence
 * alteration, then accumulates weighted read evidence for it. The constructor drops -1 columns,
 * trims the shared prefix and suffix, picks the alteration type from what remains, and maps the
 * differing span back to column indices. Callers then feed observations, start and end positions,
 * position counts and probability scales in any order, and finally call toMappingVariant, which
 * turns the rounded sums into counts, strand counts, annotations and a probability.
 * addBaseQualityRankSum compares this accumulator's position counts with another's.
 */
package com.zalvevio.genomics.base;

import com.zalvevio.api.base.util.MapOfCounts;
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

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.math3.util.Precision;

public class VariantCallAccumulator {

	/**
	 * Used only to render byte columns as text in toString.
	 */
	private static final Alphabet dnaAlphabet = AlphabetTools.getDnaAlphabet();

	/**
	 * Column-aligned arrays read over refStart..refEnd-1; -1 entries are skipped as gaps, and the
	 * arrays are kept as passed in.
	 */
	private final byte[] reference;
	private final byte[] variant;

	private final int refStart;
	private final int refEnd;
	private final int variantStart;
	private final int variantEnd;
	/**
	 * errorProbability is a running product of scales; hasProbability records that at least one
	 * scale was applied, since only then is a probability reported.
	 */
	private boolean hasProbability;
	private double errorProbability;
	private double forwardWeight;
	private double reverseWeight;
	/**
	 * addObservation indexes these by the sense-fraction array length, so callers may pass at most
	 * five entries, and B at least as long as A.
	 */
	private final double[] sumsA = new double[5];
	private final double[] sumsB = new double[5];
	/**
	 * totalWeight sums probabilities, while the strand weights and sumsA/sumsB may instead sum
	 * read multiplicities.
	 */
	private double totalWeight;
	private double weightedReadCount;
	/**
	 * positionWeight and qualitySum together give the probability-weighted average base quality.
	 */
	private double positionWeight;
	private double qualitySum;
	private final Set<Integer> startPositions = new HashSet<Integer>();
	private final Set<Integer> endPositions = new HashSet<Integer>();
	private final SequenceAlteration alteration;
	/**
	 * Tallies the values passed to addPositionCounts, for the rank-sum test.
	 */
	private final MapOfCounts<Integer> positionCounts = MapOfCounts.createEmpty();

	public VariantCallAccumulator(byte[] reference, byte[] variant, int refStart, int refEnd, int position) {
		this.reference = reference;
		this.variant = variant;
		this.refStart = refStart;
		this.refEnd = refEnd;

		byte[] actualReference = removeGaps(reference);
		byte[] actualVariant = removeGaps(variant);
		// Length of the common prefix after gap removal, e.g. reference ACGT against variant AGGT
		// gives a prefix of 1, a suffix of 2, and an Snv C to G at position + 1.
		int startEqualSize = 0;
		while (startEqualSize < actualReference.length && startEqualSize < actualVariant.length && actualReference[startEqualSize] == actualVariant[startEqualSize]) {
			startEqualSize++;
		}
		int endEqualSize = 0;
		// The suffix may not reach into the prefix on either side: reference AA against variant
		// AAA gives a prefix of 2, then a suffix of 0, leaving an empty reference core and an
		// insertion of A at position + 2.
		while (actualReference.length - 1 - endEqualSize >= startEqualSize && actualVariant.length - 1 - endEqualSize >= startEqualSize && actualReference[actualReference.length - 1 - endEqualSize] == actualVariant[actualVariant.length - 1 - endEqualSize]) {
			endEqualSize++;
		}
		// Both sides are identical once gaps are removed, so the result is a reference feature
		// rather than a change.
		if (actualReference.length == actualVariant.length && actualReference.length == startEqualSize) {
			// We've discovered that it is one of the reference features. Determine which feature this is
			if (actualReference.length == 0) {
				alteration = new ReferenceInsertion(position);
				variantStart = refStart;
				variantEnd = refEnd;
			} else {
				if (actualReference.length == 1) {
					alteration = new ReferenceSnv(position, actualReference[0]);
				} else {
					alteration = new ReferenceMnv(position, actualReference);
				}
				// Here the variant holds non-gap columns, because it equals a non-empty reference,
				// so the first index found is never -1; the span covers the first through last
				// non-gap variant columns.
				int firstVariantIndex = -1;
				int lastVariantIndex = -1;
				for (int i = refStart; i < refEnd; i++) {
					if (variant[i] != -1) {
						if (firstVariantIndex == -1) {
							firstVariantIndex = i;
						}
						lastVariantIndex = i;
					}
				}
				variantStart = firstVariantIndex;
				variantEnd = lastVariantIndex + 1;
			}
		} else {
			byte[] differentReference = Arrays.copyOfRange(actualReference, startEqualSize, actualReference.length - endEqualSize);
			byte[] differentVariant = Arrays.copyOfRange(actualVariant, startEqualSize, actualVariant.length - endEqualSize);
			// The alteration starts after the shared prefix.
			int variantAlterationPosition = position + startEqualSize;
			boolean insertion = differentReference.length == 0;
			boolean deletion = differentVariant.length == 0;
			boolean replacement = false;
			boolean snv = differentReference.length == 1 && differentVariant.length == 1;
			if (insertion) {
				alteration = new Insertion(variantAlterationPosition, differentVariant);
			} else if (deletion) {
				alteration = new Deletion(variantAlterationPosition, differentReference.length, differentReference);
			} else if (snv) {
				alteration = new Snv(variantAlterationPosition, differentVariant[0], differentReference[0]);
			} else if (differentReference.length == differentVariant.length) {
				alteration = new Mnv(variantAlterationPosition, differentVariant, differentReference);
			} else {
				alteration = new Replacement(variantAlterationPosition, differentVariant, differentReference);
				replacement = true;
			}
			// Deletions and replacements take their span from the columns where variant and
			// reference bytes differ; insertions, SNVs and MNVs count past the trimmed prefix and
			// suffix on the variant's non-gap columns.
			if (deletion) {
				variantStart = findFirstMismatch();
				variantEnd = findLastMismatch();
			} else if (replacement) {
				variantStart = findFirstMismatchAfterTrim();
				variantEnd = findLastMismatchAfterTrim();
			} else {
				variantStart = findIndexWithoutGap(startEqualSize);
				variantEnd = findReverseIndexWithoutGap(endEqualSize);
			}
		}
		// Starting at 1 makes the first scaleProbability call set the product directly.
		errorProbability = 1.0;
	}

	/**
	 * Successive scales multiply, e.g. 0.1 then 0.5 gives 0.05, reported later as probability
	 * 0.95.
	 */
	public void scaleProbability(double probabilityScale) {
		hasProbability = true;
		errorProbability *= probabilityScale;
	}

	/**
	 * Returns the internal array itself, so changes made by the caller change the sums.
	 */
	public double[] getSumsA() {
		return sumsA;
	}

	public double[] getSumsB() {
		return sumsB;
	}

	public SequenceAlteration getAlteration() {
		return alteration;
	}

	public int getRefStart() {
		return refStart;
	}

	public int getVariantStart() {
		return variantStart;
	}

	public int getRefEnd() {
		return refEnd;
	}

	public int getVariantEnd() {
		return variantEnd;
	}

	public int getAlterationStart() {
		return alteration.getStart();
	}

	public boolean isReference() {
		return alteration instanceof ReferenceSequenceAlteration;
	}

	/**
	 * Quality columns equal to -1 add nothing to the average.
	 */
	public void addObservation(double probability, int readCount, boolean forwardOrientation, boolean reverseOrientation, int[] qualities, int[] senseFractionsA, int[] senseFractionsB) {
		for (int referenceIndex = refStart; referenceIndex < refEnd; referenceIndex++) {
			int qualityAtPosition = qualities[referenceIndex];
			if (qualityAtPosition != -1) {
				qualitySum += probability * qualityAtPosition;
				positionWeight += probability;
			}
		}
		double weight;
		// Reads seen on only one strand count with their read multiplicity instead of their probability.
		if (readCount > 1 && forwardOrientation != reverseOrientation) {
			weight = readCount;
		} else {
			weight = probability;
		}
		if (reverseOrientation) {
			reverseWeight += weight;
		}
		if (forwardOrientation) {
			forwardWeight += weight;
		}
		for (int i = 0; i < senseFractionsA.length; i++) {
			sumsA[i] += weight * senseFractionsA[i];
			sumsB[i] += weight * senseFractionsB[i];
		}
		totalWeight += probability;
		weightedReadCount += probability * readCount;
	}

	/**
	 * -1 is ignored, and repeated positions count once.
	 */
	public void addStartPosition(int startPosition) {
		if (startPosition != -1) {
			startPositions.add(startPosition);
		}
	}

	public void addEndPosition(int endPosition) {
		if (endPosition != -1) {
			endPositions.add(endPosition);
		}
	}

	public void addPositionCounts(int[] positionCountArray) {
		// Each non -1 entry adds one to that value's tally, so repeats accumulate.
		for (int otherPosition : positionCountArray) {
			if (otherPosition != -1) {
				positionCounts.add(Integer.valueOf(otherPosition), 1);
			}
		}
	}

	public MappingVariant toMappingVariant() {
		MappingVariant result = new MappingVariant(alteration, LinkageGroupImpl.createLinkageGroupNone());
		if (positionWeight > 0) {
			result.setAverageQuality(qualitySum / positionWeight);
		}
		int totalCount = getCount();
		int roundedTotalCount;
		int roundedForwardCount;
		int roundedReverseCount;
		// When the strand weights add up to the total, one unit is shifted so the rounded strand
		// counts match the rounded count: forward 1.5 and reverse 1.5 with total 3 round to 2 and
		// 2, and since forward is not larger, forward drops to 1. Only one unit is ever shifted.
		if (Math.abs(forwardWeight + reverseWeight - totalWeight) < 0.000001) {
			roundedForwardCount = (int) Math.round(forwardWeight);
			roundedReverseCount = (int) Math.round(reverseWeight);
			if (roundedForwardCount + roundedReverseCount < totalCount) {
				if (forwardWeight > reverseWeight) {
					roundedForwardCount++;
				} else {
					roundedReverseCount++;
				}
			} else if (roundedForwardCount + roundedReverseCount > totalCount) {
				if (forwardWeight > reverseWeight) {
					roundedReverseCount--;
				} else {
					roundedForwardCount--;
				}
			}
			roundedTotalCount = totalCount;
		} else {
			roundedTotalCount = totalCount;
			roundedForwardCount = (int) Math.round(forwardWeight);
			roundedReverseCount = (int) Math.round(reverseWeight);
		}
		result.setCount(roundedTotalCount);
		result.addAnnotation("Read count", getReadCount());
		result.setForwardCount(roundedForwardCount);
		result.setReverseCount(roundedReverseCount);
		result.addAnnotation("# unique start positions", startPositions.size());
		result.addAnnotation("# unique end positions", endPositions.size());
		if (hasProbability) {
			result.setProbability(1 - errorProbability);
		}
		return result;
	}

	public void addBaseQualityRankSum(MappingVariant variant, VariantCallAccumulator otherAccumulator) {
		// The annotation is added only when the other accumulator is distinct and both have a
		// non-zero tally; the z-score is rounded to two decimals.
		if (otherAccumulator != this && otherAccumulator.positionCounts.hasNonZeroCount()) {
			if (!positionCounts.hasNonZeroCount()) {
				return;
			}
			variant.addAnnotation("BaseQRankSum", Precision.round(MannWhitneyTest.zScore(positionCounts, otherAccumulator.positionCounts), 2));
		}
	}

	/**
	 * Math.round rounds halves up, so a total weight of 2.5 gives 3.
	 */
	public int getCount() {
		return (int) Math.round(totalWeight);
	}

	public int getReadCount() {
		return (int) Math.round(weightedReadCount);
	}

	/**
	 * Runs two passes over the column range, one to size the result and one to fill it; it serves
	 * both the reference and the variant.
	 */
	private byte[] removeGaps(byte[] variant) {
		int count = 0;
		for (int i = refStart; i < refEnd; i++) {
			if (variant[i] != -1) {
				count++;
			}
		}
		byte[] result = new byte[count];
		int index = 0;
		for (int i = refStart; i < refEnd; i++) {
			byte b = variant[i];
			if (b != -1) {
				result[index] = b;
				index++;
			}
		}
		return result;
	}

	private int findFirstMismatch() {
		return indexOfFirstMismatch();
	}

	private int findLastMismatch() {
		return indexOfLastMismatch();
	}

	private int findFirstMismatchAfterTrim() {
		return indexOfFirstMismatch();
	}

	private int findLastMismatchAfterTrim() {
		return indexOfLastMismatch();
	}

	/**
	 * Returns the first differing column, or throws when none differs in the range.
	 */
	private int indexOfFirstMismatch() {
		for (int i = refStart; i < refEnd; i++) {
			if (variant[i] != reference[i]) {
				return i;
			}
		}
		throw new IllegalStateException("Main and var are identical, so should have been in the reference-case");
	}

	/**
	 * Returns one past the last differing column, as an exclusive end.
	 */
	private int indexOfLastMismatch() {
		for (int i = refEnd - 1; i >= refStart; i--) {
			if (variant[i] != reference[i]) {
				return i + 1;
			}
		}
		throw new IllegalStateException("Both main and var are gaps, so should have been in the reference-case");
	}

	/**
	 * Returns the column of the variant's non-gap byte at zero-based rank skipLen, e.g. columns A
	 * - C G with skipLen 1 give index 2.
	 */
	private int findIndexWithoutGap(int skipLen) {
		int countNonGaps = 0;
		for (int i = refStart; i < refEnd; i++) {
			if (variant[i] != -1) {
				if (countNonGaps == skipLen) {
					return i;
				}
				countNonGaps++;
			}
		}
		throw new IllegalStateException("Could not find index " + skipLen + " without a gap in var");
	}

	/**
	 * Counts non-gap bytes from the right and returns an exclusive end: for A - C G with skipLen
	 * 1, G is skipped and C at index 2 gives 3.
	 */
	private int findReverseIndexWithoutGap(int skipLen) {
		int countNonGaps = 0;
		for (int i = refEnd - 1; i >= refStart; i--) {
			if (variant[i] != -1) {
				if (countNonGaps == skipLen) {
					return i + 1;
				}
				countNonGaps++;
			}
		}
		throw new IllegalStateException("Could not find reverse index " + skipLen + " without a gap in var");
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		result.append(refStart).append("-").append(refEnd);
		if (variantStart != refStart || variantEnd != refEnd) {
			result.append(" (").append(variantStart).append("-").append(variantEnd).append(")");
		}
		result.append(": ");
		if (isReference()) {
			result.append("ref ");
		}
		result.append(alteration.getType()).append(": ").append(alteration.getAlterationString());
		result.append(" (").append(String.format("%.2f + %.2f", forwardWeight, reverseWeight)).append(")");
		result.append("; ");
		result.append(bytesToString(variant)).append(" vs ").append(bytesToString(reference));
		return result.toString();
	}

	private static String bytesToString(byte[] bytes) {
		return AlphabetTools.convertToString(bytes, dnaAlphabet);
	}
}
