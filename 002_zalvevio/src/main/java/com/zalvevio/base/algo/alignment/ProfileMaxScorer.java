/*
 * Scores a column of one multiple alignment against a column of another as the best pairwise score
 * between their symbols. setFirstSequence precomputes a profile for the first alignment. getScore
 * then only walks the second alignment's column, taking the maximum profile entry over its non-gap
 * symbols. buildOutput hands both alignments, the start positions and the gap flags to the
 * session's alignment factory.
 */
package com.zalvevio.base.algo.alignment;

import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;

import java.util.Arrays;

public class ProfileMaxScorer implements AlignmentScorer {

	public ProfileMaxScorer(int ai[][]) {
		alignment1 = null;
		alignment2 = null;
		profileScores = ai;
	}

	// Builds, per column of the first alignment, the best score against each symbol.
	@Override
	public void setFirstSequence(Object obj) {
		alignment1 = (Alignment) obj;
		int i = alignment1.getLength();
		Alphabet alphabet = alignment1.getSequence(0).getAlphabet();
		byte byte0 = alphabet.size();
		// The extra slot at index alphabet size stays 0, so a second-alignment symbol clamped to
		// that index scores 0 against any column.
		profile = new int[i][byte0 + 1];
		for (int j = 0; j < i; j++) {
			// Real-symbol slots start at Integer.MIN_VALUE so the first non-gap symbol sets them;
			// a column holding only gaps keeps that value.
			Arrays.fill(profile[j], 0x80000000);
			profile[j][byte0] = 0;
		}

		int k = alignment1.getSequenceCount();
		for (int l = 0; l < i; l++) {
			int ai[] = alignment1.getSequencePositions(l);
			for (int i1 = 0; i1 < k; i1++)
				if (ai[i1] >= 0) {
					byte byte1 = alphabet.getSynonym(alignment1.getSequence(i1)
							.getSymbolIndexAt(ai[i1]));
					// Because of this clamp, profileScores needs alphabet-size-plus-one rows.
					if (byte1 > byte0)
						byte1 = byte0;
					for (int k1 = 0; k1 < byte0; k1++)
						if (profile[l][k1] < profileScores[byte1][k1])
							profile[l][k1] = profileScores[byte1][k1];

				}

		}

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

	@Override
	public int getScore(int i, int j) {
		int ai[] = alignment2.getSequencePositions(j);
		Alphabet alphabet = alignment2.getSequence(0).getAlphabet();
		byte byte0 = alphabet.size();
		// If every sequence has a gap in column j, Integer.MIN_VALUE is returned. Example: symbols
		// whose profile entries are 3 and -1 give 3.
		int k = 0x80000000;
		for (int l = 0; l < ai.length; l++)
			if (ai[l] >= 0) {
				byte byte1 = alphabet.getSynonym(alignment2.getSequence(l)
						.getSymbolIndexAt(ai[l]));
				if (byte1 > byte0)
					byte1 = byte0;
				int i1 = profile[i][byte1];
				if (i1 > k)
					k = i1;
			}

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
	protected int profileScores[][];
	protected int profile[][];
}
