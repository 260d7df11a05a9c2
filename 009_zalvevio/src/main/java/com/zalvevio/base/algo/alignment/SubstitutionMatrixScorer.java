/*
 * Scores two nucleotide strings by mapping each letter to a small index and looking up pairs in an
 * integer substitution matrix. It also renders an alignment as two text rows. setSequenceA and
 * setSequenceB must be called before lengths, scores or formatting are requested.
 */
package com.zalvevio.base.algo.alignment;

public class SubstitutionMatrixScorer implements AlignmentMatrix {

    protected int[][] scoreMatrix;
    protected String sequenceA = null;
    protected String sequenceB = null;
    protected byte[] indicesA = null;
    protected byte[] indicesB = null;

    private static final String propertyKey;

    static {
        // XORs each character with a key cycling through five values and interns the result as the
        // name of the system property appended after each row.
        char[] chars = "".toCharArray();
        for (int i=0; i<chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0: key = 4; break;
                case 1: key = 92; break;
                case 2: key = 112; break;
                case 3: key = 35; break;
                default: key = 37; break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        propertyKey = new String(chars).intern();
    }

    public SubstitutionMatrixScorer(int[][] scoreMatrix) {
        super();
        this.scoreMatrix = scoreMatrix;
    }

    @Override
    public void setSequenceA(Object o) {
        sequenceA = (String)o;
        indicesA = encode(sequenceA);
    }

    @Override
    public void setSequenceB(Object o) {
        sequenceB = (String)o;
        indicesB = encode(sequenceB);
    }

    private byte[] encode(String s) {
        // Case is folded first. U shares T's index 3 and any other character gets 4, so
        // scoreMatrix needs at least five rows and columns.
        s = s.toUpperCase();
        int l = s.length();
        byte[] a = new byte[l];
        for (int i=0; i<l; i++)
            if (s.charAt(i) == 'A') a[i] = 0; else
            if (s.charAt(i) == 'C') a[i] = 1; else
            if (s.charAt(i) == 'G') a[i] = 2; else
            if (s.charAt(i) == 'T' || s.charAt(i) == 'U') a[i] = 3; else
                a[i] = 4;
        return a;
    }

    @Override
    public int getLengthA() {
        return indicesA.length;
    }

    @Override
    public int getLengthB() {
        return indicesB.length;
    }

    @Override
    public int score(int row, int column) {
        return scoreMatrix[indicesA[row]][indicesB[column]];
    }

    @Override
    public Object formatAlignment(int[] starti, boolean[][] paddingCharacter) {
        StringBuffer buffer = new StringBuffer();
        int ii = starti[0];
        // A true flag takes the next character of the sequence, counting from its start offset,
        // and a false flag writes a gap. For example, start 2 in ACGT with flags true, false, true
        // gives G-T.
        for (int l=0; l<paddingCharacter[0].length; l++)
            if (paddingCharacter[0][l]) {
                buffer.append(sequenceA.charAt(ii));
                ii++;
            } else buffer.append('-');
        buffer.append(System.getProperty(propertyKey));
        ii = starti[1];
        for (int l=0; l<paddingCharacter[1].length; l++)
            if (paddingCharacter[1][l]) {
                buffer.append(sequenceB.charAt(ii));
                ii++;
            } else buffer.append('-');
        buffer.append(System.getProperty(propertyKey));
        return buffer.toString();
    }
}
