package com.zalvevio.api.base.algo.structuralvariation.breakpoint;

import com.zalvevio.api.base.algo.structuralvariation.UnalignedEnd;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Provides tools to make consensus sequences from a collection of UnalignedEnds.
 *
 */
public final class ConsensusCalculator {
    /**
     * Given a collection of UnalignedEnds, calculate a consensus starting at the right end
     *
     * @param seqs     The unaligned ends to use
     * @param limit    Value between 0 and 1. The maximum length of the detected consensus,
     *                 so that X% of the UnalignedEnds are as long or longer than this max length
     * @param minQScore The minimum qScore a base must have to count towards the consensus
     * @return The sequence of the UnalignedEnd that best matches the consensus
     */
    public static byte[] alignRight(List<UnalignedEnd> seqs, double limit, byte minQScore) {
        // getMaxLength sorts seqs in place, longest first, so the caller's list is reordered.
        // Because of that order, the longest end wins a tie in the loop below.
        int maxLen = getMaxLength(seqs, limit);
        int[][] scores = calcScoresRight(seqs, maxLen, minQScore);
        byte[] seq = getBestSequence(scores, maxLen);
        // Starting below zero lets an end with no matches still be chosen. If no end is longer
        // than 3, the sequence of UnalignedEnd.EMPTY is returned.
        double max = -1;
        UnalignedEnd bestHit = UnalignedEnd.EMPTY;
        for (UnalignedEnd s : seqs) {
            // Ends of 3 bases or fewer never compete.
            if (s.getLength() > 3) {
                double matches = getAlignmentsMatchesRight(s, seq);
                // Squaring the matches favors agreement over length: 8 matches in 10 bases scores
                // 6.4, while 6 matches in 6 bases scores 6.0. Only a strictly higher score
                // replaces the hit.
                double score = matches*matches/s.getLength();
                if (score > max) {
                    bestHit = s;
                    max = score;
                }
            }
        }

        return bestHit.getSequence();
    }

    /**
     * Given a collection of UnalignedEnds, calculate a consensus starting at the left end.
     *
     * @param seqs     The unaligned ends to use
     * @param limit    Value between 0 and 1. The maximum length of the detected consensus,
     *          so that X% of the UnalignedEnds are as long or longer than this max length
     * @param minQScore The minimum qScore a base must have to count towards the consensus
     * @return The sequence of the UnalignedEnd that best matches the consensus
     */
    public static byte[] alignLeft(List<UnalignedEnd> seqs, double limit, byte minQScore) {
        // As in alignRight, this reorders the caller's list longest first.
        int maxLen = getMaxLength(seqs, limit);
        int[][] scores = calcScoresLeft(seqs, maxLen, minQScore);
        byte [] seq = getBestSequence(scores, maxLen);
        double max = -1;
        UnalignedEnd bestHit = UnalignedEnd.EMPTY;
        for (UnalignedEnd uEnd : seqs) {
            if (uEnd.getLength() > 3) {
                double matches = getAlignmentsMatchesLeft(uEnd, seq);
                // Same scoring as alignRight: matches squared over length, strictly higher wins.
                double score = matches*matches/uEnd.getLength();
                if (score > max) {
                    bestHit = uEnd;
                    max = score;
                }
            }
        }

        return bestHit.getSequence();
    }

    /**
     * Builds a 4 x length table of weighted base counts with every end aligned on its right end.
     * Only base codes below 4 whose qScore reaches minQScore are counted.
     */
    private static int[][] calcScoresRight(List<UnalignedEnd> seqs, int length, byte minQScore) {
        int[][] scores = new int[4][length];
        for (UnalignedEnd uEnd : seqs) {
            if (uEnd.getLength() < length) {
                int score = 10;
                // A shorter end is shifted right. With length 20 and an end of 15, its base i
                // lands in column i+5. Such ends weigh 10.
                int offset = length - uEnd.getLength();
                for (int i = 0; i < uEnd.getLength(); i++) {
                    byte base = uEnd.getSequence()[i];
                    if (base < 4 && uEnd.getqScore()[i] >= minQScore) {
                        scores[base][i+offset] += score;
                    }
                }
            } else {
                // Ends at least length long give only their last length bases, each with weight
                // 11.
                int score = 11;
                int offset = uEnd.getLength() - length;
                for (int i = 0; i < length; i++) {
                    byte base = uEnd.getSequence()[i+offset];
                    if (base < 4 && uEnd.getqScore()[i+offset] >= minQScore) {
                        scores[base][i] += score;
                    }
                }
            }
        }
        return scores;
    }

    /**
     * Same table, but aligned on the left end. Each end contributes at most its first maxLen
     * bases.
     */
    private static int[][] calcScoresLeft(List<UnalignedEnd> seqs, int maxLen, byte minQScore) {
        int[][] scores = new int[4][maxLen];
        for (UnalignedEnd uEnd : seqs) {
            int length = Math.min(maxLen, uEnd.getLength());
            int score = uEnd.getLength()==length ? 11 : 10;
            for (int i = 0; i < length; i++) {
                byte base = uEnd.getSequence()[i];
                if (base < 4 && uEnd.getqScore()[i] >= minQScore) {
                    scores[base][i] += score;
                }
            }
        }
        return scores;
    }

    /**
     * Counts equal bases over the right-aligned overlap. Equal lengths take the second branch with
     * offset 0.
     */
    private static int getAlignmentsMatchesRight(UnalignedEnd uEnd, byte[] bestSeq) {
        int matches = 0;
        if (uEnd.getLength() > bestSeq.length) {
            int offset = uEnd.getLength() - bestSeq.length;
            for (int i = 0; i < bestSeq.length; i++) {
                if (uEnd.getSequence()[i + offset] == bestSeq[i]) {
                    matches++;
                }
            }
        } else {
            int offset = bestSeq.length - uEnd.getLength();
            for (int i = 0; i < uEnd.getLength(); i++) {
                if (uEnd.getSequence()[i] == bestSeq[i + offset]) {
                    matches++;
                }
            }
        }
        return matches;

    }

    /**
     * Counts equal bases over the left-aligned overlap.
     */
    private static int getAlignmentsMatchesLeft(UnalignedEnd uEnd, byte[] bestSeq) {
        int matches = 0;
        int length = Math.min(bestSeq.length, uEnd.getLength());
        for (int i = 0; i < length; i++) {
            if (uEnd.getSequence()[i] == bestSeq[i]) matches++;
        }
        return matches;
    }

    /**
     * Each column takes the base with the highest weight. Ties and empty columns go to the lowest
     * code, 0.
     */
    private static byte[] getBestSequence(int[][] scores, int maxLen) {
        int len = scores[0].length;
        byte[] seq = new byte[len];
        for (int i = 0; i < len; i ++) {
            byte base = 0;
            int max = scores[0][i];
            for (byte j = 1; j < 4; j++) {
                if (scores[j][i] > max) {
                    max = scores[j][i];
                    base = j;
                }
            }
            seq[i] = base;
        }
        return seq;
    }

    /**
     * Find the maximum expected length of the consensus sequence.
     *
     * The consensus sequence should be at least as long as the majority of the unaligned sequences.
     *
     * @param seqs The unaligned ends to use
     * @param threshold The fraction of the unaligned ends that must be as long or longer than the max length
     * @return The maximum expected length of the consensus
     */
    public static int getMaxLength(List<UnalignedEnd> seqs, double threshold) {
        // An empty list gives 0, so the consensus is empty.
        if (seqs.isEmpty()) return 0;
        // Example: 5 ends with threshold 0.5 give index 2, the third longest, so at least 3 ends
        // reach the returned length. A threshold outside 0 to 1 gives an index outside the list.
        int index = (int) Math.floor(threshold*(seqs.size()-1));
        // Sorts the caller's list in place, longest first.
        Collections.sort(seqs, new Comparator<UnalignedEnd>() {
            @Override
            public int compare(UnalignedEnd o1, UnalignedEnd o2) {
                return o2.getLength() - o1.getLength();
            }
        });

        return seqs.get(index).getLength();
    }
}
