/*
 * Holds the result of one pairwise alignment: an AlignmentWithScore built from score, match start
 * and residue-level alignment, plus the error count, match type and optional motif position.
 * Length and error-rate queries derive from the main residue count, and isGood combines them into
 * a single accept test. The static of methods convert an existing scattered or paired-end local
 * alignment into this form, recomputing score and errors with the +1/-1/-3 scheme of the banded
 * aligner's default gap penalty so results from both sources compare on equal terms.
 */
package com.zalvevio.genomics.base.immune.clonotype.alignment;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.BasicLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.BasicLocalAlignmentTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.LocalCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.PairedEndLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.UnalignedEnds;
import com.zalvevio.api.genomics.base.immune.alignment.AlignmentWithScore;
import com.zalvevio.baseimplementation.session.FactoryManagerImpl;
import com.zalvevio.genomics.base.immune.Cdr3ExtractionTools;
import com.zalvevio.genomics.base.immune.clonotype.Match;

import java.util.OptionalInt;

public class PairwiseAlignmentWithMotifPos {
	private static final SequenceClusterFactory SEQ_CLUSTER_FACTORY = FactoryManagerImpl.getInstance().getSequenceClusterFactory();
	private final AlignmentWithScore alignment;
	private final int errors;
	private final OptionalInt motifPos;
	private final Match.MatchType matchType;
	public PairwiseAlignmentWithMotifPos(int score, int errors, int matchStart, BasicLocalAlignment localAlignment, Match.MatchType matchType, OptionalInt motifPos) {
		this.alignment = new AlignmentWithScoreImpl(score, matchStart, localAlignment);
		this.errors = errors;
		this.matchType = matchType;
		this.motifPos = motifPos;
	}
	
	public AlignmentWithScore getAlignmentWithScore() {
		return alignment;
	}
	
	/**
	 * Errors per aligned main residue; with no alignment the length is 0, so the double division
	 * gives NaN or infinity, and isAccurateEnough then returns false.
	 */
	public double getErrorRate() {
		return BandedPairwiseAlignment.getErrorRate(errors, getMainLength());
	}
	
	public int getErrors() {
		return errors;
	}
	
	public Match.MatchType getMatchType() {
		return matchType;
	}
	
	public OptionalInt getMotifPos() {
		return motifPos;
	}
	
	public int getMainLength() {
		BasicLocalAlignment localAlignment = alignment.getBasicLocalAlignment();
		return localAlignment == null ? 0 : localAlignment.getMainResidueCount();
	}
	
	/**
	 * For example, 30 main residues against a reference length of 40 gives 0.75, which passes a
	 * fraction of 0.7.
	 */
	public boolean isLongEnough(double lengthFraction, int referenceLength) {
		double fractionOfSegmentAligned = (double)getMainLength() / referenceLength;
		return fractionOfSegmentAligned >= lengthFraction;
	}
	
	/**
	 * Similarity 0.9 allows an error rate up to 0.1, so 3 errors over 30 main residues just
	 * passes.
	 */
	public boolean isAccurateEnough(double similarityFraction) {
		double maxErrorRate = 1.0 - similarityFraction;
		double errorRate = getErrorRate();
		return errorRate <= maxErrorRate;
	}
	
	public boolean isGood(double similarityFraction, double lengthFraction, int referenceLength) {
		return isAccurateEnough(similarityFraction) && isLongEnough(lengthFraction, referenceLength);
	}
	
	/**
	 * Converts a pairwise alignment to a PairwiseAlignmentWithMotifPos with match start 0.
	 * @param alignment	A pairwise local alignment between the input read and a reference
	 * @param ref The reference sequence
	 * @param refMotifPos the zero based indexed position of the motif in {@code ref}. Optional.
	 * @return The converted alignment
	 */
	public static PairwiseAlignmentWithMotifPos of(ScatteredLocalAlignment alignment, Match.MatchType alignmentMatchType, SymbolSource ref, OptionalInt refMotifPos) {
		return of(alignment, alignmentMatchType, 0, ref, refMotifPos);
	}
	
	public static PairwiseAlignmentWithMotifPos of(ScatteredLocalAlignment alignment, Match.MatchType alignmentMatchType, int matchStart, SymbolSource ref, OptionalInt refMotifPos) {
		// For a paired-end alignment the match type picks the left or right child, and the
		// reported type becomes getInRev() of the given one; any other alignment uses child 0 and
		// keeps the type.
		boolean useLeft = alignmentMatchType.isUseLeft(alignment);
		final int index;
		final Match.MatchType matchType;
		if (alignment instanceof PairedEndLocalAlignment) {
			PairedEndLocalAlignment pairedAlignment = (PairedEndLocalAlignment)alignment;
			index = useLeft ? pairedAlignment.getLeftAlignmentIndex() : pairedAlignment.getRightAlignmentIndex();
			matchType = alignmentMatchType.getInRev();
		} else {
			index = 0;
			matchType = alignmentMatchType;
		}
		// recompute score and errors with the scoring of the banded alignment
		LocalCursor localCursor = BasicLocalAlignmentTools.createLocalCursor(ref, alignment, index, UnalignedEnds.EXCLUDE);
		int score = 0;
		int errors = 0;
		// The do-while scores the cursor's first column before advancing, ending when next()
		// returns false.
		do {
			switch (localCursor.alignType()) {
				case GAP_RES:
				case RES_GAP:
					// -3 equals BandedPairwiseAlignment.GAP_SCORE, and each gap column counts one
					// error, like a mismatch.
					score -= 3;
					errors++;
					break;
				case RES_RES:
					if (localCursor.mainResidue() == localCursor.matchResidue()) {
						score++;
					} else {
						score--;
						errors++;
					}
					break;
				// Column kinds other than the three handled above change neither score nor errors.
				default:
					break;
			}
		} while (localCursor.next());
		BasicLocalAlignment updatedAlignment = createBasicLocalAlignment(alignment, index, useLeft);
		
		// The motif position is found from the original alignment and input type, not from the
		// rebuilt child alignment.
		OptionalInt motifPosition = refMotifPos.isPresent() ? Cdr3ExtractionTools.findMotifPosition(alignment, alignmentMatchType, refMotifPos.getAsInt()) : OptionalInt.empty();
		
		return new PairwiseAlignmentWithMotifPos(score, errors, matchStart, updatedAlignment, matchType, motifPosition);
	}
	
	/**
	 * Rebuilds the chosen child as a standalone BasicLocalAlignment from its start positions and
	 * residue flags.
	 */
	private static BasicLocalAlignment createBasicLocalAlignment(ScatteredLocalAlignment alignment, int index, boolean useLeft) {
		BasicLocalAlignment childLocalAlignment = alignment.getChildLocalAlignment(index);
		int matchLength = childLocalAlignment.getMatchLength();
		int mainStart = childLocalAlignment.getMainStartPosition();
		boolean[] mainResidues = childLocalAlignment.getMainResidues(0, matchLength);
		int matchStart = childLocalAlignment.getMatchStartPosition();
		boolean[] matchResidues = childLocalAlignment.getMatchResidues(0, matchLength);
		// When useLeft is false the alignment must be a PairedEndLocalAlignment for this cast; the
		// match start is moved back by the left sequence's length.
		if (!useLeft) {
			PairedEndLocalAlignment pairedAlignment = (PairedEndLocalAlignment)alignment;
			matchStart -= pairedAlignment.getLeftSequenceLength();
		}
		BasicLocalAlignment updatedAlignment = SEQ_CLUSTER_FACTORY.createBasicLocalAlignment(mainStart, mainResidues, matchStart, matchResidues);
		return updatedAlignment;
	}
}
