/*
 * Scores one column of a multiple alignment against a column of another, using a substitution
 * matrix and averaging over every cross pair of rows. Both setters must run before lengths or
 * scores are read. buildOutput passes both alignments, the start positions and the gap flags to
 * the session's alignment factory.
 */
package com.zalvevio.base.algo.alignment;

import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;

public class AlignmentAverageScorer implements AlignmentScorer {

	public AlignmentAverageScorer(int substitutionMatrix[][]) {
		alignment1 = null;
		alignment2 = null;
		this.substitutionMatrix = substitutionMatrix;
	}

	@Override
	public void setFirstSequence(Object obj) {
		alignment1 = (Alignment) obj;
	}

	@Override
	public void setSecondSequence(Object obj) {
		alignment2 = (Alignment) obj;
	}

	@Override
	public int getLength1() {
		return alignment1.getLength();
	}

	@Override
	public int getLength2() {
		return alignment2.getLength();
	}

	// Average substitution score over all pairs of symbols in the two columns; gaps count as the alphabet size.
	@Override
	public int getScore(int i, int j) {
		int ai[] = alignment1.getSequencePositions(i);
		int ai1[] = alignment2.getSequencePositions(j);
		// The alphabet of the second alignment's first sequence is used for both columns. Synonyms
		// above its size are clamped to the gap index, so the matrix needs size+1 rows and
		// columns.
		Alphabet alphabet = alignment2.getSequence(0).getAlphabet();
		byte byte0 = alphabet.size();
		int k = 0;
		for (int l = 0; l < ai.length; l++) {
			byte byte1 = byte0;
			if (ai[l] >= 0) {
				byte1 = alphabet.getSynonym(alignment1.getSequence(l)
						.getSymbolIndexAt(ai[l]));
				if (byte1 > byte0)
					byte1 = byte0;
			}
			for (int i1 = 0; i1 < ai1.length; i1++) {
				byte byte2 = byte0;
				if (ai1[i1] >= 0) {
					byte2 = alphabet.getSynonym(alignment2.getSequence(i1)
							.getSymbolIndexAt(ai1[i1]));
					if (byte2 > byte0)
						byte2 = byte0;
				}
				k += substitutionMatrix[byte1][byte2];
			}

		}

		// Integer division truncates toward zero. Example: pair scores 5 and -4 sum to 1 over 2
		// pairs, giving 0.
		k /= ai.length * ai1.length;
		return k;
	}

	@Override
	public Object buildOutput(int ai[], boolean aflag[][]) {
		return FactoryManager
				.getInstance()
				.getAlignmentFactory()
				.createAlignment(
						new Alignment[] { alignment1, alignment2 }, ai,
						aflag);
	}

	protected Alignment alignment1;
	protected Alignment alignment2;
	protected int substitutionMatrix[][];
}
