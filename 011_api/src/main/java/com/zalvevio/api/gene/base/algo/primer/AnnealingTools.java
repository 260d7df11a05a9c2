/*
 * Scores how strongly DNA residues pair, within one sequence or between two, using a small
 * symmetric table reached through getScore after each residue is mapped to its synonym. The
 * constructor walks one sequence once, filling sK with sums for pairs whose positions add to the
 * same total and appending a triangular list of best scores per interval; getMax and getScoreAt
 * read these back. The static methods keep no state: they slide a sequence against itself, or
 * against another read backwards, and return the best total. getAlign also renders the winning
 * offset as text.
 */
package com.zalvevio.api.gene.base.algo.primer;

import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * AnnealingTools - produces a maximum annealing score for a sequence.
 */
public class AnnealingTools {
    //~ Instance fields ========================================================

    //sequence data
    private final byte[] symbols;

    //the table used for dynamic programming
    private final List<SubResult> primerList = new ArrayList<SubResult>();

    //summed pair scores, indexed by i + j of the paired positions
    private final int[] sK;

    //~ Static fields ==========================================================

    //scoring scheme used to calculate the annealing
    static int[][] score = null;

    static {
        //complementary base pairs score 2 or 3, everything else scores 0
        score = new int[AlphabetTools.getDnaAlphabet().sizeWithAmbiguous()][AlphabetTools.getDnaAlphabet().sizeWithAmbiguous()];
        // Only these four cells are non-zero, set in mirrored pairs, so getScore(a, b) always
        // equals getScore(b, a).
        score[0][3] = 2;
        score[3][0] = 2;
        score[1][2] = 3;
        score[2][1] = 3;
    }

    /**
     * Static initializers run in textual order, so this field is still null inside the block
     * above. That block must not call getScore, which reads this field.
     */
    static final Alphabet DNA_ALPHABET = AlphabetTools.getDnaAlphabet();

    //~ Constructors ===========================================================
    public AnnealingTools(byte[] symbols) {
        this.symbols = symbols;
        // Slots 0 to 2n-2 cover every possible sum of two positions. Fewer than two symbols fail
        // either here or in baseCase, which reads symbols[start + 1].
        sK = new int[2 * symbols.length - 1];

        // Row k of the list starts with the base case for positions k and k+1, then adds one entry
        // per i from k-1 down to 0, all ending at position k+1. So n symbols give n(n-1)/2
        // entries.
        baseCase(0);
        for (int k = 1; k < symbols.length - 1; k++) {
            baseCase(k);
            int j = k + 1;

            for (int i = k - 1; i >= 0; i--) {
                int newNum = primerList.size();
                int length = j - i + 1;

                SubResult newSub = new SubResult();

                //computing the i,j
                SubResult oldSubR = primerList.get(newNum - 1);
                // List positions stand in for table cells: the last entry is the interval i+1..j,
                // and the entry j places back is i..j-1 from the previous row. For k = 2, i = 0
                // these are indices 4 and 2, holding 1..3 and 0..2. The new score is the larger of
                // these two and the anti-diagonal sum.
                SubResult oldSubL = primerList.get(newNum - j);

                int dynScore = 2 * getScore(symbols[i], symbols[j]);
                // 2*i + length - 1 equals i + j. Doubling gives the same total as scoring (i, j)
                // and (j, i) separately under the symmetric table.
                sK[(2 * i) + length - 1] += dynScore;

                //adding to the table
                newSub.score = Math.max(oldSubL.score, Math.max(oldSubR.score, sK[(2 * i) + length - 1]));
                newSub.i = i;
                // Ends are stored one past the last position, as in baseCase, so toString prints j
                // - 1 and getScoreAt expects the exclusive end.
                newSub.j = j + 1; //to accurately report the sub pair
                //store the result
                primerList.add(newSub);
            }
        }
    }

    //~ Methods ================================================================
    public static int getDynsea(byte[] symbols, int[] sK) {
        // Repeats the constructor's sK pass without building the interval list. The caller
        // supplies sK with at least 2n-1 slots, and symbols needs at least two entries.
        sK[0] = getScore(symbols[1], symbols[1]);
        sK[1] = 2 * getScore(symbols[0], symbols[1]);
        sK[2] = getScore(symbols[0], symbols[0]);

        for (int k = 1; k < symbols.length - 1; k++) {
            int score1 = getScore(symbols[k + 1], symbols[k + 1]);
            int score2 = 2 * getScore(symbols[k], symbols[k + 1]);
            int score3 = getScore(symbols[k], symbols[k]);

            // These writes replace, rather than add to, slot 2k, which the previous k had set as
            // its last slot.
            sK[2 * k] = score1;
            sK[(2 * k) + 1] = score2;
            sK[(2 * k) + 2] = score3;

            int j = k + 1;

            for (int i = k - 1; i >= 0; i--) {
                int length = j - i + 1;
                int dynScore = 2 * getScore(symbols[i], symbols[j]);
                sK[(2 * i) + length - 1] += dynScore;
            }
        }

        //Get the maximum score in sK
        int max = -1;

        // Every slot is scanned, including any the caller filled beyond index 2n-2.
        for (int i = 0; i < sK.length; i++) {
            max = Math.max(max, sK[i]);
        }

        return max;
    }

    public int getMax() {
        int max = -1;

        // sK is never empty and holds only sums of non-negative table values, so this returns at
        // least 0.
        for (int i = 0; i < sK.length; i++) {
            max = Math.max(max, sK[i]);
        }

        return max;
    }

    /**
     * Overwrites the three sK slots starting at 2*start with the sums for positions start and
     * start+1. It then appends that interval with the largest of the three sums as its score.
     */
    public void baseCase(int start) {
        SubResult sub = new SubResult();

        int score1 = getScore(symbols[start + 1], symbols[start + 1]);
        int score2 = 2 * getScore(symbols[start], symbols[start + 1]);
        int score3 = getScore(symbols[start], symbols[start]);

        sK[2 * start] = score1;
        sK[(2 * start) + 1] = score2;
        sK[(2 * start) + 2] = score3;

        //base case storing
        sub.i = start;
        sub.j = start + 2;
        sub.score = Math.max(score1, Math.max(score2, score3));
        primerList.add(sub);
    }

    /**
     *  Gets the annealing score of two DNA residues, mapping each to its synonym first.
     */
    public static int getScore(byte i, byte j) {
        // The synonyms index the table directly, so they must lie below the alphabet's size
        // including ambiguous symbols.
        i = DNA_ALPHABET.getSynonym(i);
        j = DNA_ALPHABET.getSynonym(j);

        return score[i][j];
    }

    /**
     * Linear scan that returns the first entry with this start and exclusive end, so positions 0
     * to 2 are asked for as (0, 3). Returns -1 if no entry matches.
     */
    public int getScoreAt(int i, int j) {
        Iterator<SubResult> iter = primerList.iterator();

        while (iter.hasNext()) {
            SubResult elm = iter.next();

            if (elm.i == i && elm.j == j) {
                return elm.score;
            }
        }

        return -1; //couldnt find that set
    }

    //private class to store the score
    private class SubResult {
        public int score;
        public int i;
        public int j;

        //prints "(i,j;score)"
        @Override
        public String toString() {
            return "(" + i + "," + (j - 1) + ";" + score + ")";
        }
    }

    //simple self match
    public static int seaSimple(String primer) {
        // Characters are mapped before the length check, which returns -1 for fewer than two
        // characters.
        char[] chars = primer.toCharArray();
        byte[] symbols = new byte[chars.length];
        Alphabet dna = AlphabetTools.getDnaAlphabet();

        for (int i = 0; i < chars.length; i++) {
            symbols[i] = dna.getResidueIndex(chars[i]);
        }

        if (chars.length < 2) {
            return -1;
        }

        return seaSimple(symbols);
    }

    public static int seaSimple(byte[] symbols) {
        //ends at the middle
        int max = -1;

        // Each run pairs j with i + n - 1 - j and stops at the first zero score. It does not stop
        // where j passes index, so for n = 4, i = 0 it visits (0,3), (1,2), (2,1), (3,0), giving
        // twice the sum of the two distinct pairs.
        for (int i = 0; i < symbols.length; i++) {
            int sum = 0;

            for (int j = i; j < symbols.length; j++) {
                int index = (i + symbols.length) - 1 - j;
                int score = getScore(symbols[j], symbols[index]);

                if (score == 0) {
                    break;
                }

                sum += score;
            }

            max = Math.max(max, sum);
        }

        return max;
    }

    //simple self align
    public static int saSimple(String primer) {
        char[] chars = primer.toCharArray();
        byte[] symbols = new byte[chars.length];
        Alphabet dna = AlphabetTools.getDnaAlphabet();

        for (int i = 0; i < chars.length; i++) {
            symbols[i] = dna.getResidueIndex(chars[i]);
        }

        if (chars.length < 2) {
            return -1;
        }

        return saSimple(symbols);
    }

    public static int saSimple(byte[] symbols) {
        //end at the middle
        int max = -1;

        // Sums pairs whose positions add to i, for i from 0 to n-1, over the whole diagonal
        // without stopping at zeros; for i = 2 that is (0,2), (1,1), (2,0).
        for (int i = 0; i < symbols.length; i++) {
            int sum = 0;

            for (int j = 0; j <= i; j++) {
                sum += getScore(symbols[j], symbols[i - j]);
            }

            max = Math.max(max, sum);
        }

        //end at non-middle
        for (int i = 1; i < symbols.length; i++) {
            int sum = 0;

            for (int j = i; j < symbols.length; j++) {
                sum += getScore(symbols[j], symbols[(i + symbols.length) - 1 - j]);
            }

            max = Math.max(max, sum);
        }

        return max;
    }

    //simple pair align
    public static int paSimple(String primer1, String primer2) {
        if (primer1.length() > primer2.length()) {
            String tmp = primer1;
            primer1 = primer2;
            primer2 = tmp;
        }

        char[] chars1 = primer1.toCharArray();
        char[] chars2 = primer2.toCharArray();

        byte[] symbols1 = new byte[chars1.length];
        byte[] symbols2 = new byte[chars2.length];
        Alphabet dna = AlphabetTools.getDnaAlphabet();

        for (int i = 0; i < chars1.length; i++) {
            symbols1[i] = dna.getResidueIndex(chars1[i]);
        }

        for (int i = 0; i < chars2.length; i++) {
            symbols2[i] = dna.getResidueIndex(chars2[i]);
        }

        return paSimple(symbols1, symbols2);
    }

    /**
     * Lays symbols1 against symbols2 read backwards at every offset and sums all overlapping
     * pairs. j + index runs from 0 to n1-1 in the first loop, n1 to n2-1 in the second, and n2 to
     * n1+n2-2 in the third.
     */
    public static int paSimple(byte[] symbols1, byte[] symbols2) {
        //pre: symbols1.length <= symbols2.length
        if (symbols1.length > symbols2.length) {
            byte[] tmp = symbols1;
            symbols1 = symbols2;
            symbols2 = tmp;
        }

        //case: end in the middle--symbols1 and symbols2 full
        int max = -1;

        for (int i = 0; i < symbols1.length; i++) {
            int sum = 0;
            int index = -1;

            for (int j = 0; j <= i; j++) {
                index = i - j;
                sum += getScore(symbols1[j], symbols2[index]);
            }

            if (sum > max) {
                max = sum;
            }
        }

        //match off symbols2 end: symbol1 full, symbol2 not.
        for (int i = symbols1.length; i < symbols2.length; i++) {
            int sum = 0;
            int index = -1;

            for (int j = 0; j < symbols1.length; j++) {
                index = i - j;
                sum += getScore(symbols1[j], symbols2[index]);
            }

            if (sum > max) {
                max = sum;
            }
        }

        //match off symblos1 start.
        for (int i = 1; i < symbols1.length; i++) {
            int sum = 0;
            int index = -1;

            for (int j = i; j < symbols1.length; j++) {
                index = (symbols2.length + i) - 1 - j;
                sum += getScore(symbols1[j], symbols2[index]);
            }

            if (sum > max) {
                max = sum;
            }
        }

        return max;
    }

    //simple pair align
    public static String getAlign(byte[] symbols1, byte[] symbols2) {
        //pre: symbols1.length <= symbols2.length
        if (symbols1.length > symbols2.length) {
            byte[] tmp = symbols1;
            symbols1 = symbols2;
            symbols2 = tmp;
        }

        // optimum ends as n2 - 1 - i when the best comes from the first two loops, or -i from the
        // third. Only a strictly larger sum replaces max, so ties keep the earliest offset.
        int optimum = -1;
        int max = -1;
        int j;

        //case: end in the middle--symbols1 and symbols2 full
        for (int i = 0; i < symbols1.length; i++) {
            int sum = 0;
            int index = -1;

            for (j = 0; j <= i; j++) {
                index = i - j;
                sum += getScore(symbols1[j], symbols2[index]);
            }

            if (sum > max) {
                max = sum;
                optimum = symbols2.length - j;
            }
        }

        //match off symbols2 end: symbol1 full, symbol2 not.
        for (int i = symbols1.length; i < symbols2.length; i++) {
            int sum = 0;
            int index = -1;

            for (j = 0; j < symbols1.length; j++) {
                index = i - j;
                sum += getScore(symbols1[j], symbols2[index]);
            }

            if (sum > max) {
                max = sum;
                // Here j ends at n1 and index at i - n1 + 1, so this is also n2 - 1 - i. For n1 =
                // 3, n2 = 5 and a best at i = 3, it is 1.
                optimum = symbols2.length - j - index;
            }
        }

        //match off symblos1 start.
        for (int i = 1; i < symbols1.length; i++) {
            int sum = 0;

            for (j = i; j < symbols1.length; j++) {
                int index = (symbols2.length + i) - 1 - j;
                sum += getScore(symbols1[j], symbols2[index]);
            }

            if (sum > max) {
                max = sum;
                optimum = -i;
            }
        }

        //convert to strings for pretty printing
        String s1 = AlphabetTools.convertToString(symbols1, AlphabetTools.getDnaAlphabet());
        String s2 = AlphabetTools.convertToString(symbols2, AlphabetTools.getDnaAlphabet());
        // Reversing symbols2 lines the scored pairs up in columns. With the shift of 1 from that
        // example, symbols1[0] sits over reversed position 1, which is symbols2[3].
        s2 = StringTools.reverse(s2);

        int absOpt = Math.abs(optimum);

        //now depending on what optimum is, systematically construct this output string.
        StringBuffer sb = new StringBuffer();
        String best1;
        String best2; //final seq. needed for output
        char[] arrows;

        if (optimum < 0) {
            //note: the actual optimum are shifted to get match from left
            symbols1 = AlphabetTools.convertToBytes(s1, AlphabetTools.getDnaAlphabet());
            symbols2 = AlphabetTools.convertToBytes(s2, AlphabetTools.getDnaAlphabet());
            best1 = s1;
            best2 = StringTools.indent(s2, -optimum);

            int count = 0;
            // The marker row covers the blank shift plus the overlap, capped by the shorter
            // remaining length. A '|' marks a pair scoring above zero against the rebuilt,
            // reversed symbols2.
            arrows = new char[absOpt + Math.min(s1.length() - absOpt, s2.length())];

            for (int i = 0; i < arrows.length; i++) {
                if (i < absOpt) {
                    arrows[i] = ' ';
                } else {
                    if (getScore(symbols1[i], symbols2[count++]) > 0) {
                        arrows[i] = '|';
                    } else {
                        arrows[i] = ' ';
                    }
                }
            }
        } else {
            symbols1 = AlphabetTools.convertToBytes(s1, AlphabetTools.getDnaAlphabet());
            symbols2 = AlphabetTools.convertToBytes(s2, AlphabetTools.getDnaAlphabet());
            // With a non-negative shift, the first sequence is indented instead, and the marker
            // loop indexes reversed symbols2 by column.
            best1 = StringTools.indent(s1, optimum);
            best2 = s2;

            int count = 0;
            arrows = new char[absOpt + Math.min(s2.length() - absOpt, s1.length())];

            for (int i = 0; i < arrows.length; i++) {
                if (i < absOpt) {
                    arrows[i] = ' ';
                } else {
                    if (getScore(symbols2[i], symbols1[count++]) > 0) {
                        arrows[i] = '|';
                    } else {
                        arrows[i] = ' ';
                    }
                }
            }
        }

        // Output is three lines joined by the platform separator: first sequence, markers, then
        // reversed second sequence.
        sb.append(best1);
        sb.append(Platform.getLineSeparator());
        sb.append(arrows);
        sb.append(Platform.getLineSeparator());
        sb.append(best2);

        return sb.toString();
    }

    public static int peaSimple(String primer1, String primer2) {
        if (primer1.length() > primer2.length()) {
            String tmp = primer1;
            primer1 = primer2;
            primer2 = tmp;
        }

        char[] chars1 = primer1.toCharArray();
        char[] chars2 = primer2.toCharArray();

        byte[] symbols1 = new byte[chars1.length];
        byte[] symbols2 = new byte[chars2.length];
        Alphabet dna = AlphabetTools.getDnaAlphabet();

        for (int i = 0; i < chars1.length; i++) {
            symbols1[i] = dna.getResidueIndex(chars1[i]);
        }

        for (int i = 0; i < chars2.length; i++) {
            symbols2[i] = dna.getResidueIndex(chars2[i]);
        }

        return peaSimple(symbols1, symbols2);
    }

    /**
     *  The shorter of the two sequences is swapped into symbols1.
     */
    public static int peaSimple(byte[] symbols1, byte[] symbols2) {
        // Each loop scores only an unbroken run, stopping at the first zero, and each set of
        // windows is tried from both ends. The first two loops cover offsets n1-1 to n2-1, where
        // all of symbols1 faces symbols2.
        if (symbols1.length > symbols2.length) {
            byte[] tmp = symbols1;
            symbols1 = symbols2;
            symbols2 = tmp;
        }

        //case: end in the middle--symbols1 and symbols2 full
        int max = -1;

        //go from symbolen - 1 to symbols2.length
        for (int i = symbols1.length - 1; i < symbols2.length; i++) {
            int sum = 0;

            for (int j = 0; j < symbols1.length; j++) {
                int index = i - j;
                int score = getScore(symbols1[j], symbols2[index]);

                if (score == 0) {
                    break;
                }

                sum += score;
            }

            max = Math.max(max, sum);
        }

        //go from symbols2.length-1 to symbolen - 1
        for (int i = symbols2.length - 1; i >= symbols1.length - 1; i--) {
            int sum = 0;

            for (int j = symbols1.length - 1; j >= 0; j--) {
                int index = i - j;
                int score = getScore(symbols1[j], symbols2[index]);

                if (score == 0) {
                    break;
                }

                sum += score;
            }

            max = Math.max(max, sum);
        }

        //match off symblos1 start.
        for (int i = 1; i < symbols1.length; i++) {
            int sum = 0;

            for (int j = i; j < symbols1.length; j++) {
                int index = (symbols2.length + i) - 1 - j;
                int score = getScore(symbols1[j], symbols2[index]);

                if (score == 0) {
                    break;
                }

                sum += score;
            }

            max = Math.max(max, sum);
        }

        //match of symbols1 positive s1 negative s2
        for (int i = symbols1.length - 1; i >= 1; i--) {
            int sum = 0;

            for (int j = symbols1.length - 1; j >= i; j--) {
                int index = (symbols2.length + i) - 1 - j;
                int score = getScore(symbols1[j], symbols2[index]);

                if (score == 0) {
                    break;
                }

                sum += score;
            }

            max = Math.max(max, sum);
        }

        return max;
    }

}
