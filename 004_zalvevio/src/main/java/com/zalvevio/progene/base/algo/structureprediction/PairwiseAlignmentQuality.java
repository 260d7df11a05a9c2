package com.zalvevio.progene.base.algo.structureprediction;

import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.iterator.MovableBooleanIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.AlignmentSequenceIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.AlignmentTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;
import com.zalvevio.api.structure.base.datatypes.Atom;
import com.zalvevio.api.structure.base.datatypes.Chain;
import com.zalvevio.api.structure.base.datatypes.PredictionSourceType;
import com.zalvevio.api.structure.base.datatypes.Residue;
import com.zalvevio.api.structure.base.utils.Logger;
import com.zalvevio.progene.base.algo.PairwiseAligner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Class for calculating estimated modeling quality based on a pairwise alignment. */
class PairwiseAlignmentQuality {
	/**
	 * Sequence 0 is the template and sequence 1 is the model; the model's residues map to the
	 * chain's residues in order.
	 */
	private final Alignment alignment;
	private Chain chain;
	private final PairwiseAligner scorer = new PairwiseAligner();
	private double[] positionScores;

	private int startPosition;
	private int endPosition;

	/**
	 * Create PairwiseAlignmentQuality.
	 * 
	 * @param alignment
	 *            a pairwise alignment of a modeled residue stretch of the chain against a corresponding section of the query protein
	 */
	PairwiseAlignmentQuality(final Alignment alignment, final Chain chain) {
		// Exactly two sequences are required, because every step below uses indexes 0 and 1.
		if (alignment.getSequenceCount() != 2) {
			throw new IllegalArgumentException("Alignment quality may only be assessed for a pairwise aligner");
		}

		this.alignment = alignment;
		this.chain = chain;
	}

	/** Perform the assessment of quality. */
	void assess() {
		/* Compute the quality score for each alignment position (chain break correctly accounted for). */
		computePositionScores();

		/* Mark each residue according to quality score. */
		markResidueQuality();
	}

	/**
	 * Compute the quality score for each alignment position.
	 */
	private void computePositionScores() {
		AlignmentSequenceIndexer templateIndexer = new AlignmentSequenceIndexer(alignment, 0);
		final int templateLength = alignment.getSequence(0).getLength();
		final int templateEnd = RegionTools.convertLastPosition(templateLength, templateIndexer);
		final int templateStart = RegionTools.convertFirstPosition(0, templateIndexer);

		/* Check also model sequence */
		AlignmentSequenceIndexer modelIndexer = new AlignmentSequenceIndexer(alignment, 1);
		final int modelLength = alignment.getSequence(1).getLength();
		final int modelEnd = RegionTools.convertLastPosition(modelLength, modelIndexer);
		final int modelStart = RegionTools.convertFirstPosition(0, modelIndexer);

		/* Use a region slightly larger than the modeled region to compute score */
		final int SCORE_MARGIN = 15;
		// Window runs from the later sequence start minus 15 (not below 0) up to the earlier end
		// plus 15, capped at the later end. Example: starts 10 and 20, ends 100 and 120, giving 5
		// to 115, a width of 110.
		this.startPosition = Math.max(0, Math.max(modelStart, templateStart) - SCORE_MARGIN);
		// A one-element array, because createAlignment takes one start position per source
		// alignment.
		int[] startPosition = new int[] { this.startPosition };
		this.endPosition = Math.min(Math.max(modelEnd, templateEnd), Math.min(modelEnd, templateEnd) + SCORE_MARGIN);
		// Every column of the window is kept; the width is endPosition minus startPosition.
		boolean[][] includeRegion = new boolean[1][endPosition - startPosition[0]];
		Arrays.fill(includeRegion[0], true);
		Alignment alignmentWithMargins = FactoryManager.getInstance().getAlignmentFactory().createAlignment(new Alignment[] { alignment }, startPosition, includeRegion);

		/* Find chain breaks so that it can be accounted for in scoring */
		int gappedModelStart = RegionTools.convertFromAlignmentCoordinates(startPosition[0], modelIndexer);
		int gappedModelEnd = RegionTools.convertFromAlignmentCoordinates(endPosition, modelIndexer);
		int[] breakPoints = findChainBreaks(gappedModelStart, gappedModelEnd);

		/* Compute scores for the alignment with margins, taking chain breaks into account. */
		scorer.align(alignmentWithMargins.getSequence(1), alignmentWithMargins.getSequence(0), breakPoints);
		/* Move the second sequence to the first position. */
		AlignmentTools.moveToFirst(alignmentWithMargins, 1);

		/* Get the score for each position. */
		this.positionScores = scorer.getScores(alignmentWithMargins);
	}

	/**
	 * Find chain break positions relative to the gapped chain sequence.
	 * 
	 * @param from
	 *            start coordinate for the subsequence
	 * @param to
	 *            end coordinate for the subsequence
	 * @return position (relative to <code>from</code>), or <code>null</code> if no positions are found within the specified range.
	 */
	private int[] findChainBreaks(int from, int to) {
		List<Integer> breakList = new ArrayList<Integer>();

		/* Break list terminates at position 0 */
		breakList.add(0);

		for (int i = 0; i < chain.getResidues().size() - 1; i++) {
			if (chain.isBackboneBrokenFor(i)) {
				// A break after residue i starts a new segment at i + 1. Example: 10 residues with
				// a break after residue 4 give [0, 5, 10].
				breakList.add(i + 1);
			}
		}

		/* Add chain length as last position to include */
		breakList.add(chain.getResidues().size());

		/*
		 * Convert break points to be relative to start position, and ignore breaks that are outside the relevant subsequence.
		 */
		List<Integer> subsequenceBreaks = new ArrayList<Integer>();
		for (int breakPoint : breakList) {
			// Both bounds are inclusive and offsets are taken from "from". Example: from 3 and to
			// 12 turn [0, 5, 10] into [2, 7].
			if (breakPoint < from || breakPoint > to) {
				continue;
			}

			subsequenceBreaks.add(breakPoint - from);
		}

		// Stays null when no boundary falls in range; the log then prints "null".
		int[] breakPoints = null;
		if (!subsequenceBreaks.isEmpty()) {
			breakPoints = new int[subsequenceBreaks.size()];
			int i = 0;
			for (Integer breakPoint : subsequenceBreaks) {
				breakPoints[i] = breakPoint;
				i++;
			}
		}

		Logger.dev("Added break points at positions " + Arrays.toString(breakPoints) + " for chain of length " + chain.getResidues().size());

		return breakPoints;
	}

	/**
	 * Mark each atom of the modeled residues with its quality score.
	 */
	private void markResidueQuality() {
		// Walks the model's alignment columns; pdbResidueNo counts only residue columns, so the
		// chain needs one residue for each model residue.
		final MovableBooleanIterator isSourceRegionIterator = alignment.getIsResidueIterator(1);
		int pdbResidueNo = 0;
		List<Residue> residues = this.chain.getResidues();
		int position = 0;
		while (isSourceRegionIterator.hasNext()) {
			final boolean isResidue = isSourceRegionIterator.next();
			if (isResidue) {
				Residue residue = residues.get(pdbResidueNo);
				// Only residues inside the scored window get a quality value; atoms outside keep
				// their current source type.
				if (position >= startPosition && position < endPosition) {
					for (Atom atom : residue.getAtoms()) {
						/* Assign the quality estimate to the atom. */
						atom.setSourceType(new PredictionSourceType(atom.getAtomName(), 0.0, atom.getTemperature(), positionScores[position
								- startPosition], Double.NEGATIVE_INFINITY));
					}
				}
				pdbResidueNo++;
			}
			position++;
		}
	}

	@Override
	public String toString() {
		/* Amino acids and corresponding condensed scores */
		StringBuffer sb1 = new StringBuffer();

		// Before assess runs, start and end are both 0, so every column prints as a blank.
		for (int i = 0; i < alignment.getLength(); i++) {
			if (i < startPosition || i >= endPosition) {
				sb1.append(" ");
			} else if (positionScores[i - startPosition] > 0.95) {
				sb1.append("#");
			} else if (positionScores[i - startPosition] > 0.9) {
				sb1.append("*");
			} else if (positionScores[i - startPosition] > 0.8) {
				sb1.append("+");
			} else if (positionScores[i - startPosition] > 0.6) {
				sb1.append("-");
			} else {
				sb1.append(".");
			}
		}

		// The score line lines up column by column with the two aligned sequences above it.
		return String.format("%n%n%s%n%s%n%s%n%n", alignment.getSequenceString(0), alignment.getSequenceString(1), sb1.toString());
	}
}
