/*
 * Picks a representative sequence from a group of unaligned ends. getMaxLength sorts the list
 * longest first, in place, and takes a quantile length. The calcScores methods then tally
 * quality-filtered base votes per position, with the ends lined up on their last base (right) or
 * their first base (left), and getBestSequence takes the winner at each position. alignRight or
 * alignLeft then returns the real end, longer than 3 bases, that agrees best with that consensus.
 */
package com.zalvevio.api.base.algo.structuralvariation.breakpoint;

import com.zalvevio.api.base.algo.structuralvariation.UnalignedEnd;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class ConsensusCalculator {
    
    public static byte[] alignRight(List<UnalignedEnd> unalignedEnds, double minFraction, byte qScoreCutoff)
    {
        final int maxLength = getMaxLength(unalignedEnds, minFraction);

        int[][] alignScores = calcScoresRight(unalignedEnds, maxLength, qScoreCutoff);

        byte[] bestSeq = getBestSequence(alignScores, maxLength);

        double bestAlignScore = -1;
        UnalignedEnd bestEnd = UnalignedEnd.EMPTY;
        // The score is matches squared over length, which favours long ends that also agree well:
        // 8 of 10 matching gives 6.4, and 12 of 20 gives 7.2. The strict > keeps the earlier, and
        // so longer, end on ties. If no end is longer than 3 bases, the sequence of
        // UnalignedEnd.EMPTY is returned.
        for (UnalignedEnd unalignedEnd : unalignedEnds) {
            if (unalignedEnd.getLength() > 3)
            {
                double a = getAlignmentsMatchesRight(unalignedEnd, bestSeq);
                a *= a;
                a /= unalignedEnd.getLength();
                if (a > bestAlignScore)
                {
                    bestEnd = unalignedEnd;
                    bestAlignScore = a;
                }
            }
        }

        return bestEnd.getSequence();
    }

    /**
     * Same selection as alignRight, with the ends lined up on their first base.
     */
    public static byte[] alignLeft(List<UnalignedEnd> unalignedEnds, double minFraction, byte qScoreCutoff)
    {
        final int maxLength = getMaxLength(unalignedEnds, minFraction);

        int[][] alignScores = calcScoresLeft(unalignedEnds, maxLength, qScoreCutoff);

        byte[] bestSeq = getBestSequence(alignScores, maxLength);

        double bestAlignScore = -1;
        UnalignedEnd bestEnd = UnalignedEnd.EMPTY;
        for (UnalignedEnd unalignedEnd : unalignedEnds) {
            if (unalignedEnd.getLength() > 3)
            {
                double a = getAlignmentsMatchesLeft(unalignedEnd, bestSeq);
                a *= a;
                a /= unalignedEnd.getLength();
                if (a > bestAlignScore)
                {
                    bestEnd = unalignedEnd;
                    bestAlignScore = a;
                }
            }
        }
	
        return bestEnd.getSequence();
    }

    private static int[][] calcScoresRight(List<UnalignedEnd> unalignedEnds, int maxLength, byte qScoreCutoff)
    {
        // Rows are base codes 0-3 and columns are consensus positions; the last bases of all ends
        // line up at column maxLength-1.
        int[][] alignScores = new int[4][maxLength];

        for (UnalignedEnd end : unalignedEnds) {
            // Shorter ends are shifted right and vote with weight 10. Ends at least maxLength long
            // give only their last maxLength bases, with weight 11; for example, maxLength 12 and
            // length 15 skip the first 3.
            if (end.getLength() < maxLength)
            {
	        int scoreValue=10;
                int shift = maxLength-end.getLength();
                for (int i=0; i<end.getLength();i++)
                {
                    byte a = end.getSequence()[i];
                    // Codes 4 and up, and bases under the quality cutoff, cast no vote.
                    if (a<4 && end.getqScore()[i]>=qScoreCutoff)
                        alignScores[a][i+shift]+=scoreValue;
                }
            }
            else
            {
	        int scoreValue=11;
                int shift = end.getLength()-maxLength;
                for (int i=0; i<maxLength;i++)
                {
                    byte a = end.getSequence()[i+shift];
                    if (a<4 && end.getqScore()[i+shift]>=qScoreCutoff)
                        alignScores[a][i]+=scoreValue;
                }
            }
        }

        return alignScores;
    }

    private static int[][] calcScoresLeft(List<UnalignedEnd> unalignedEnds, int maxLength, byte qScoreCutoff)
    {
        int[][] alignScores = new int[4][maxLength];

        for (UnalignedEnd end : unalignedEnds) {
            // Each end votes over its first min(maxLength, length) bases. Ends no longer than
            // maxLength weigh 11 and longer ones weigh 10, so weights differ from calcScoresRight
            // for ends shorter or longer than maxLength.
            int shortestLength = Math.min(maxLength, end.getLength());
	    int scoreValue=(end.getLength()==shortestLength ? 11 : 10);
            for (int i=0; i<shortestLength;i++)
            {
                byte a = end.getSequence()[i];
                if (a<4 && end.getqScore()[i]>=qScoreCutoff)
                    alignScores[a][i]+=scoreValue;
            }
        }

        return alignScores;
    }

    private static int getAlignmentsMatchesRight(UnalignedEnd unalignedEnd, byte[] bestSeq)
    {
        int number = 0;
        // Counts equal bytes over the overlap, with both sequences lined up at their last base.
        if (unalignedEnd.getLength() > bestSeq.length)
        {
            int shift = unalignedEnd.getLength()-bestSeq.length;
            for (int i=0; i<bestSeq.length;i++)
                if (unalignedEnd.getSequence()[i+shift]==bestSeq[i])
                    number++;
        }
        else
        {
            int shift = bestSeq.length-unalignedEnd.getLength();
            for (int i=0; i<unalignedEnd.getLength();i++)
                if (unalignedEnd.getSequence()[i]==bestSeq[i+shift])
                    number++;
        }
        return number;
    }

    private static int getAlignmentsMatchesLeft(UnalignedEnd unalignedEnd, byte[] bestSeq)
    {
        int number = 0;
        int shortestLength = Math.min(bestSeq.length, unalignedEnd.getLength());
        for (int i=0; i<shortestLength;i++)
            if (unalignedEnd.getSequence()[i]==bestSeq[i])
                number++;
        return number;
    }

    private static byte[] getBestSequence(int[][] alignScores, int maxlength)
    {
        // Each column takes the highest-voted base. Ties, including columns with no votes, go to
        // the lowest code, 0.
        byte[] bestSeq = new byte[alignScores[0].length];
        for (int i=0; i<bestSeq.length;i++)
        {
            byte bestB=0;
            int max = alignScores[0][i] ;
            for (byte b=1;b<4;b++)
            {
                if (alignScores[b][i]>max)
                {
                    max = alignScores[b][i];
                    bestB = b;
                }
            }
            bestSeq[i]=bestB;
        }

        return bestSeq;
    }

    public static int getMaxLength(List<UnalignedEnd> unalignedEnds, final double minFraction)
    {
        if (unalignedEnds.isEmpty())
            return 0;
        // Five ends of lengths 20, 15, 12, 8 and 5 with minFraction 0.5 give index 2 and length
        // 12, so the ends ranked up to that index are at least 12 long.
        int fracIndex = (int)Math.floor(minFraction * (unalignedEnds.size() - 1));

        // Sorts the caller's list in place, longest first; the align methods then scan it in that
        // order.
        Collections.sort(unalignedEnds, new Comparator<UnalignedEnd>() {
            public int compare(UnalignedEnd unalignedEnd, UnalignedEnd unalignedEnd1) {
                return unalignedEnd1.getLength() - unalignedEnd.getLength();
            }
        });
        return unalignedEnds.get(fracIndex).getLength();
    }
}
