/*
 * Scores two nucleotide strings with a caller-supplied matrix indexed by symbol codes. Each setter
 * stores its string and encodes it once, so getScore is two array lookups and the lengths come
 * from the encoded arrays. Both setters must run before scoring. buildOutput rebuilds the two
 * gapped rows from the stored text, keeping its original letter case.
 */
package com.zalvevio.base.algo.alignment;

public class NucleotideScorer implements AlignmentScorer {

	public NucleotideScorer(int ai[][]) {
		sequence1 = null;
		sequence2 = null;
		codes1 = null;
		codes2 = null;
		scoreMatrix = ai;
	}

	@Override
	public void setFirstSequence(Object obj) {
		sequence1 = (String) obj;
		codes1 = encode(sequence1);
	}

	@Override
	public void setSecondSequence(Object obj) {
		sequence2 = (String) obj;
		codes2 = encode(sequence2);
	}

	// Maps A, C, G and T/U to 0..3; any other symbol maps to 4.
	private byte[] encode(String s) {
		// Upper-casing first gives lower-case input the same codes. The score matrix needs at
		// least five rows and columns. Example: "acgun" becomes 0, 1, 2, 3, 4.
		s = s.toUpperCase();
		int i = s.length();
		byte abyte0[] = new byte[i];
		for (int j = 0; j < i; j++)
			if (s.charAt(j) == 'A')
				abyte0[j] = 0;
			else if (s.charAt(j) == 'C')
				abyte0[j] = 1;
			else if (s.charAt(j) == 'G')
				abyte0[j] = 2;
			else if (s.charAt(j) != 'T' && s.charAt(j) != 'U')
				abyte0[j] = 4;
			else
				abyte0[j] = 3;

		return abyte0;
	}

	@Override
	public int getLength1() {
		return codes1.length;
	}

	@Override
	public int getLength2() {
		return codes2.length;
	}

	@Override
	public int getScore(int i, int j) {
		return scoreMatrix[codes1[i]][codes2[j]];
	}

	@Override
	public Object buildOutput(int ai[], boolean aflag[][]) {
		StringBuffer stringbuffer = new StringBuffer();
		// ai holds the start position in each sequence. A true flag consumes the next symbol;
		// false emits '-'. Example: start 1 in "ACGT" with flags true, false, true gives "C-G".
		int i = ai[0];
		for (int j = 0; j < aflag[0].length; j++)
			if (aflag[0][j]) {
				stringbuffer.append(sequence1.charAt(i));
				i++;
			} else {
				stringbuffer.append('-');
			}

		stringbuffer.append(System.getProperty("line.separator"));
		i = ai[1];
		for (int k = 0; k < aflag[1].length; k++)
			if (aflag[1][k]) {
				stringbuffer.append(sequence2.charAt(i));
				i++;
			} else {
				stringbuffer.append('-');
			}

		stringbuffer.append(System.getProperty("line.separator"));
		return stringbuffer.toString();
	}

	protected String sequence1;
	protected String sequence2;
	protected int scoreMatrix[][];
	protected byte codes1[];
	protected byte codes2[];
}
