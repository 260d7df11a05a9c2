/*
 * Scores possible base-pair foldings for every window of a sequence up to primerLength long and
 * rebuilds the best pairing as an RnaSecondaryStructure. The constructor fills two tables
 * bottom-up by window length and records the best-scoring window. The getScore and backtrack
 * methods only read those tables afterwards. Each backtrack variant picks a window and retraces,
 * with an explicit stack, which recurrence case produced each stored value.
 */
package com.zalvevio.api.gene.base.algo.primer.structureprediction;

import com.zalvevio.api.clc.datatypes.bioinformatics.structure.twodimensions.RnaSecondaryStructure;

import java.util.Stack;

/** class for predicting the secondary structure of a fragment (primer) of a 
 *  sequence using a Nussinov-style dynamic programming algorithm
 *  based on the scoring of base pairs.
 */
@SuppressWarnings("javadoc")
public class NussinovPrediction {

    // paired[pos][len]: best score with both ends of the window paired
    // folded[pos][len]: best score of the window overall
    private int[][] paired;
    private int[][] folded;
    private int seqLength;
    private int primerLength;
    private int stackingBonus;
    private ScoreMatrix score;
    private String sequence;
    /**
     * Set by the constructor to the highest-scoring window; both stay -1 when no window scores
     * above 0.
     */
    private int bestPos, bestLen;
    private int bestScore;

    private int max3(int a, int b, int c) {
    	return Math.max(Math.max(a, b), c);
    }

    private int max4(int a, int b, int c, int d) {
    	return Math.max(max3(a, b, c), d);
    }

    public int getScore() {
    	return getScore(0, primerLength);
    }

    /**
     * Returns the larger of the two table entries; pos must be below seqLength and len at most
     * primerLength. Windows of length 0 to 4 score 0.
     */
    public int getScore(int pos, int len) {
        int sc = paired[pos][len];
        if(sc < folded[pos][len]) {
        	sc = folded[pos][len];
        }
        return sc;
    }

    public RnaSecondaryStructure backtrack() {
        // No window scored above zero, so the result has the sequence but no pairs.
        if ((bestPos == -1) || (bestLen == -1)) {
            return new RnaSecondaryStructure(sequence);
        }
        return backtrack(bestPos, bestLen);
    }

    /**
     * Tries every start for this one length and keeps the best of either table; ties keep the
     * earlier start. If len exceeds seqLength no start exists and the -1 position makes backtrack
     * return null.
     */
    public RnaSecondaryStructure backtrack(int len) {
        
        if (len > primerLength) {
            return null;
        }

        int bestScore = Integer.MIN_VALUE;
        int bestScorePos = -1;
        int bestScoreLen = -1;

        for (int pos = 0; pos < seqLength - len + 1; pos++) {
            if (folded[pos][len] > bestScore) {
                bestScore = folded[pos][len];
                bestScorePos = pos;
                bestScoreLen = len;
            }
            if (paired[pos][len] > bestScore) {
                bestScore = paired[pos][len];
                bestScorePos = pos;
                bestScoreLen = len;
            }
        }

        return backtrack(bestScorePos, bestScoreLen);
    }

    /**
     * Like backtrack(int), but over lengths minLen to maxLen; the pos + len check skips every
     * window that reaches the last character.
     */
    public RnaSecondaryStructure backtrack_interval(int minLen, int maxLen) {
        if (maxLen > primerLength) {
            return null;
        }

        int bestScore = Integer.MIN_VALUE;
        int bestScorePos = -1;
        int bestScoreLen = -1;

        for (int pos = 0; pos < seqLength - minLen + 1; pos++) {
            for (int len = minLen; len <= maxLen; len++) {
                if ((pos + len) >= seqLength) {
                    continue;
                }
                if (folded[pos][len] > bestScore) {
                    bestScore = folded[pos][len];
                    bestScorePos = pos;
                    bestScoreLen = len;
                }
                if (paired[pos][len] > bestScore) {
                    bestScore = paired[pos][len];
                    bestScorePos = pos;
                    bestScoreLen = len;
                }
            }
        }

        return backtrack(bestScorePos, bestScoreLen);
    }


    /**
     * One pending stack entry: a window plus which table to retrace, 1 for paired and 2 for
     * folded.
     */
    private class IntPair {
        public int pos;
        public int len;
        public int step;

        private static final String[] labels = {
        /*0*/"".intern(),
        /*1*/"".intern(),
        /*2*/"".intern()
        };

        @Override
        public String toString() {
            return labels[0] + pos + labels[1] + len + labels[2] + step;
        }

        IntPair(int pos, int len, int step) {
            this.pos = pos;
            this.len = len;
            this.step = step;
        }
    }

    /**
     * Starts from whichever table holds the larger score for the window; on a tie it starts from
     * paired.
     */
    public RnaSecondaryStructure backtrack(int pos, int len) {
        RnaSecondaryStructure result = new RnaSecondaryStructure();
        result.setSequence(sequence);

        // The result made above is discarded when the window is out of range.
        if(pos < 0) {
        	return null;
        }
        if (len < 0) {
            return null;
        }

        if (len > primerLength) {
            return null;
        }

        int bestScore = paired[pos][len];
        int origin = 1;
        if (bestScore < folded[pos][len]) {
            bestScore = folded[pos][len];
            origin = 2;
        }
        result.setScore(bestScore);
        
        Stack stack = new Stack();
        stack.push(new IntPair(pos, len, origin));
        
        IntPair current;
        for(; !stack.isEmpty(); ) {
	        current = (IntPair)stack.pop();
	        pos = current.pos;
	        len = current.len;
	        origin = current.step;
	        // Paired window: both candidates are rebuilt exactly as in the constructor and
	        // compared with the stored value to find which one produced it.
	        if(origin == 1) {
	        	if(len > 0) {
	                int mc = score.getScore(sequence.charAt(pos),
	                                        sequence.charAt(pos + len - 1));
	
	                int eprime = Integer.MIN_VALUE;
	                int opprime = Integer.MIN_VALUE;
	                boolean feasible = mc > 0;
	                if(feasible) {
	                	eprime = mc + folded[pos + 1][len - 2];
	                	opprime = mc + paired[pos + 1][len - 2] + stackingBonus;
	                }
	                // The unstacked case is tested first, so it wins ties: with mc 3, inner folded
	                // 2, inner paired 1 and bonus 1, both give 5 and the inner window is retraced
	                // as folded.
	                if (paired[pos][len] == eprime) {
	                    result.addPair(pos, pos + len - 1);
	                    stack.push(new IntPair(pos + 1, len - 2, 2));
	                    continue;
	                }
	                if (paired[pos][len] == opprime) {
	                    result.addPair(pos, pos + len - 1);
	                    stack.push(new IntPair(pos + 1, len - 2, 1));
	                }
            	}
	        	continue;
	        }
            // Folded window: a zero-length window has nothing left to trace.
            if(len <= 0) {
            	continue;
            }
	            
            // The cases are tried in a fixed order: drop the first base, drop the last base,
            // split, and only then pair the ends. Ties therefore favour leaving bases unpaired.
            int etheta = folded[pos][len];
            if (etheta == folded[pos + 1][len - 1]) {
                stack.push(new IntPair(pos + 1, len - 1, 2));
                continue;
            }
            if (folded[pos][len] == folded[pos][len - 1]) {
                stack.push(new IntPair(pos, len - 1, 2));
                continue;
            }
            etheta = folded[pos][len];
            if (etheta != paired[pos][len]) {
	            // Takes the first split point whose two parts add up exactly to the stored score,
	            // and pushes both parts.
	            for (int i = 1; i < len; i++) {
	                if (etheta == folded[pos][i] + folded[pos + i][len - i]) {
	                    stack.push(new IntPair(pos, i, 2));
	                    stack.push(new IntPair(pos + i, len - i, 2));
	                    break;
	                }
	            }
                continue;
            }
            // Here the folded score equals the paired score, so the window is retraced with its
            // ends paired.
            stack.push(new IntPair(pos, len, 1));
        }
        
        // All pairs are known only once the stack is empty, so the brackets are built after the
        // loop.
        result.buildBrackets();
        return result;
    }

    /**
     * Builds the tables in order of increasing length, so every entry it reads (length len-1,
     * len-2 or a split below len) is already final.
     */
    public NussinovPrediction(String seq, int primerLength, int stackingBonus, ScoreMatrix score) {
        int prevBestScore = 0;
        bestPos = -1;
        bestLen = -1;
        bestScore = -1;

        this.sequence = seq.toUpperCase();
        this.stackingBonus = stackingBonus;
        this.score = score;

        this.seqLength = sequence.length();
        this.primerLength = primerLength;

        // The second index is the window length, from 0 to primerLength.
        paired = new int[seqLength][primerLength + 1];
        folded = new int[seqLength][primerLength + 1];

        // Windows of length 4 or less can hold no pair and score 0, so the smallest pair, at
        // length 5, encloses three bases.
        for (int k = 0; k < seqLength; k++) {
            for (int j = 0; j <= 4 && j <= primerLength; j++) {
                paired[k][j] = Integer.MIN_VALUE;
                folded[k][j] = 0;
            }
        }

        bestPos = -1;
        bestLen = -1;
        // For each length all paired entries are filled before the folded ones, because
        // folded[pos][len] reads paired[pos][len].
        for (int len = 5; len <= primerLength; len++) {
            int pos;
            for (pos = 0; pos < seqLength - len + 1; pos++) {
                int score2 = score.getScore(sequence.charAt(pos),
                                            sequence.charAt(pos + len - 1));

                // score for pairing the two ends of the window
                int eprime = Integer.MIN_VALUE;
                int opprime = Integer.MIN_VALUE;
                // Ends pair only when the matrix gives a positive score. Example: score2 2, inner
                // folded 3, inner paired 1, bonus 1 gives 5 and 4, so paired becomes 5.
                boolean feasible = score2 > 0;
                if(feasible) {
                	eprime = score2 + folded[pos + 1][len - 2];
                	opprime = score2 + paired[pos + 1][len - 2] + stackingBonus;
                }
                paired[pos][len] = max3(Integer.MIN_VALUE, eprime, opprime);
                // prevBestScore starts at 0, so only strictly positive scores mark a best window.
                if (paired[pos][len] > prevBestScore) {
                    prevBestScore = paired[pos][len];
                    bestPos = pos;
                    bestLen = len;
                }
            }
            for (pos = 0; pos < seqLength - len + 1; pos++) {
                int combined = Integer.MIN_VALUE;
                // Tries every split into two adjacent non-empty parts; len is at least 5, so
                // combined is always set.
                for (int i = 1; i < len; i++) {
                    int tmpcomb = folded[pos][i] + folded[pos + i][len - i];
                    if (tmpcomb > combined) {
                        combined = tmpcomb;
                    }

                }

                // Folded takes the best of: first base unpaired, last base unpaired, ends paired,
                // or a split. Because the first two options start from 0, folded is never
                // negative.
                int eq = max4(folded[pos + 1][len - 1],
                              folded[pos][len - 1],
                              paired[pos][len],
                              combined);

                // The comparison is strict, so a window found later replaces the best only when it
                // scores higher.
                if (eq > prevBestScore) {
                    prevBestScore = eq;
                    bestPos = pos;
                    bestLen = len;
                }

                folded[pos][len] = eq;
            }
        }
    }
}
