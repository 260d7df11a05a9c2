/*
 * Aligns two plain nucleotide strings. Each string is upper-cased and coded so that A, C, G, T or
 * U map to 0 to 3 and any other character maps to 4. getScore reads the score matrix at the two
 * codes, so the matrix needs at least 5 rows and columns. getAlignment renders the result as two
 * text rows.
 */
package com.zalvevio.base.algo.alignment.pairwise.matcher;

public class DnaStringMatcher implements Matcher {

    protected String sequence1 = null;
    protected String sequence2 = null;
    protected int[][] scoreMatrix;

    protected byte[] symbol1 = null;
    protected byte[] symbol2 = null;

    public DnaStringMatcher(int[][] scoreMatrix) {

        this.scoreMatrix = scoreMatrix;

    }


    public void setSequenceOne(Object o1) {

        sequence1 = (String) o1;

        symbol1 = getBytes(sequence1);

    }

    public void setSequenceTwo(Object o2) {
        sequence2 = (String) o2;
        symbol2 = getBytes(sequence2);
    }

    private byte[] getBytes(String s1) {
        s1 = s1.toUpperCase();
        int length = s1.length();
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++)
            if (s1.charAt(i) == 'A') bytes[i] = 0;
            else if (s1.charAt(i) == 'C') bytes[i] = 1;
            else if (s1.charAt(i) == 'G') bytes[i] = 2;
            else if (s1.charAt(i) == 'T' || s1.charAt(i) == 'U') bytes[i] = 3;
            else bytes[i] = 4;

        return bytes;
    }

    public int getLengthOne() {
        return symbol1.length;
    }

    public int getLengthTwo() {
        return symbol2.length;
    }

    public int getScore(int x, int y) {
        return scoreMatrix[symbol1[x]][symbol2[y]];
    }

    public Object getAlignment(int[] sp, boolean[][] r) {
        StringBuffer sb = new StringBuffer();

        int p = sp[0];

        // Each true flag consumes the next character of the unconverted string, starting at the
        // given start position, and each false flag writes '-'. With sequence1 "ACGT", sp[0] 1 and
        // flags true, false, true, the row is "C-G".
        for (int i = 0; i < r[0].length; i++)
            if (r[0][i]) {
                sb.append(sequence1.charAt(p));
                p++;
            } else {
                sb.append('-');
            }

        // Each row ends with the platform's line separator.
        sb.append(System.getProperty("line.separator"));

        p = sp[1];

        for (int i = 0; i < r[1].length; i++)
            if (r[1][i]) {
                sb.append(sequence2.charAt(p));
                p++;
            } else {
                sb.append('-');
            }

        sb.append(System.getProperty("line.separator"));

        return sb.toString();
    }

}
