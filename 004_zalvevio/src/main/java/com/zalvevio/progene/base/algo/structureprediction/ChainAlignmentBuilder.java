/*
 * Finds where a query protein lines up with one structure chain by turning a BLAST match into
 * per-column fix points and running a constrained pairwise alignment against the chain's full
 * sequence. buildAlignment first reads the chain's sequence, then derives the fix points with
 * buildAlignedRanges, then passes both to alignSequences. The chain, match, query sequence and
 * query name are set once in the constructor and read by these steps. The match's segments anchor
 * the final alignment through the scaled BLOSUM62 scoring and gap penalties.
 */
package com.zalvevio.progene.base.algo.structureprediction;

import com.zalvevio.api.base.math.matrix.Matrix;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.bioinformatics.dotplot.Blosum62Matrix;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ProteinSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.structure.base.datatypes.Chain;
import com.zalvevio.base.algo.alignment.AbstractAligner;
import com.zalvevio.base.algo.alignment.MatrixScoring;
import com.zalvevio.base.algo.alignment.PairwiseAlgorithm;
import com.zalvevio.base.algo.alignment.TableAligner;
import com.zalvevio.datatypes.bioinformatics.alignment.FixPointPair;

import java.util.ArrayList;
import java.util.List;

class ChainAlignmentBuilder {

	private Chain chain;
	private PdbMatch pdbMatch;
	private String querySequence;
	private String queryName;

	ChainAlignmentBuilder(Chain chain1, PdbMatch pdbMatch, String querySequence1, String queryName) {
		this.chain = chain1;
		this.pdbMatch = pdbMatch;
		this.querySequence = querySequence1;
		this.queryName = queryName;
	}

	Alignment buildAlignment() throws StructureModelingException {
		String structureSequence = chain.getSequenceString();
		List<FixPointPair> alignedRanges = buildAlignedRanges(pdbMatch);
		Alignment alignment = alignSequences(querySequence, structureSequence, alignedRanges);
		return alignment;
	}

	/**
	 * Walks the gapped query and hit segments column by column, recording one single-position fix
	 * point per column as 0-based (query, hit) indices. Tracing query "AC-D" from 1 against hit
	 * "A-GD" from 5 gives (0,4), (1,5), (2,5), (2,6): on a gap column the gapped side keeps
	 * pointing at its next residue.
	 */
	List<FixPointPair> buildAlignedRanges(PdbMatch pdbMatch) {
		List<FixPointPair> alignedRanges = new ArrayList<FixPointPair>();
		String qryReadWithGaps = pdbMatch.getQuerySegment();
		String subReadWithGaps = pdbMatch.getHitSegment();
		int alignmentLength = qryReadWithGaps.length();  // Same as subReadWithGaps.length()
		int qryReadPos = pdbMatch.getQuerySegmentStart() - 1; // NB: getQuerySegmentStart is 1-based
		int subReadPos = pdbMatch.getHitSegmentStart()  - 1;  // NB: getHitSegmentStart is 1-based
		for (int i = 0; i < alignmentLength; ++i) {
			char qryValue = qryReadWithGaps.charAt(i);
			char subValue = subReadWithGaps.charAt(i);
			// The pair is recorded before the positions advance, so it holds the indices of the
			// residues in this column.
			alignedRanges.add(new FixPointPair(qryReadPos, qryReadPos, subReadPos, subReadPos));
			// Check alignment is sane
			if (subValue == '-' && qryValue == '-')
				throw new IllegalStateException("Gap aligned to gap in BLAST alignment");
			// Update positions
			if (qryValue != '-') // Come from query sequence
				qryReadPos++;
			if (subValue != '-') // Come from subject sequence
				subReadPos++;
		}
		return alignedRanges;
	}

	/**
	 * Builds named protein sequence objects for both inputs and aligns them with a table aligner
	 * whose algorithm is bounded by the fix points, so the result follows the BLAST match wherever
	 * it applies.
	 */
	Alignment alignSequences(String qrySequence, String subSequence, List<FixPointPair> alignedRanges) {
		// Gap penalties are negative scores on the same scale as the tenfold matrix built below.
		final int gapOpenPenalty = -100;
		final int gapExtPenalty = -10;

		final int endGapCost = 0;

		final int modelDenominator = 1;

		final Matrix s = Blosum62Matrix.getMatrix();

		// Scale BLOSUM62 by 10 into an integer scoring matrix
		int[][] matrix = new int[21][21];
		// Only the first 20 rows and columns are filled, so row and column 20 keep their default
		// score of zero; entries are multiplied by 10 and truncated to int.
		for (int i = 0; i < 20; ++i)
			for (int j = 0; j < 20; ++j)
				matrix[i][j] = (int) (10. * s.getEntry(i, j));

		ProteinSequence qrySequenceObj = (ProteinSequence) FactoryManager.getInstance().getSequenceFactory()
				.createSequence("Query " + queryName, qrySequence, AlphabetTools.PROTEINTYPE);
		// The subject is named from the chain's parent display name and the chain identifier, so
		// the output shows which structure and chain it came from.
		String chainKey = chain.getParent().getDisplayName() + " " + chain.getIdentifier();
		ProteinSequence subSequenceObj = (ProteinSequence) FactoryManager.getInstance().getSequenceFactory()
				.createSequence(chainKey, subSequence, AlphabetTools.PROTEINTYPE);

		final MatrixScoring matrixScoring = new MatrixScoring(matrix);

		final PairwiseAlgorithm algo = new PairwiseAlgorithm(matrixScoring, gapOpenPenalty, gapExtPenalty, endGapCost, true);
		TableAligner any = new TableAligner(algo);
		any.addInput(qrySequenceObj);
		any.addSecondInput(subSequenceObj);
		((AbstractAligner) algo).setBounds(alignedRanges);
		// Inputs and bounds must all be set before this call, since the alignment is computed
		// here.
		Alignment outData = (Alignment) any.computeAlignment();
		return outData;
	}


}
