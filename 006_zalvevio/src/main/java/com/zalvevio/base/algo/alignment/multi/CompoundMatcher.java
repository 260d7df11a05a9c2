/*
 * Combines two matchers into one: each score is the weighted sum of both matchers' scores, rounded
 * to an int, while lengths and alignments come from the first matcher alone and each new sequence
 * is passed to both matchers.
 */
package com.zalvevio.base.algo.alignment.multi;

import com.zalvevio.base.algo.alignment.pairwise.matcher.Matcher;

public class CompoundMatcher implements Matcher{
    private Matcher matcher1;
    private double weight1;
    private Matcher matcher2;
    private double weight2;
    
    public CompoundMatcher(Matcher matcher1, double weight1, Matcher matcher2, double weight2){
        this.matcher1 = matcher1;
        this.weight1 = weight1;
        this.matcher2 = matcher2;
        this.weight2 = weight2;
    }
    
    /**
     * Math.round rounds halves up before the cast, so scores 3 and 2 with weights 0.5 and 0.5 give
     * 2.5, which becomes 3.
     */
    public int getScore(int x, int y) {
        return (int)Math.round(matcher1.getScore(x, y)*weight1+matcher2.getScore(x, y)*weight2);
    }

    public int getLengthOne() {
        return matcher1.getLengthOne();
    }

    public int getLengthTwo() {
        return matcher1.getLengthTwo();
    }

    public Object getAlignment(int[] startPositions, boolean[][] residues) {
        return matcher1.getAlignment(startPositions, residues);
    }

    /**
     * Both matchers must hold the same pair of sequences, since getScore reads them at the same x
     * and y.
     */
    public void setSequenceOne(Object sequence) {
        matcher1.setSequenceOne(sequence);
        matcher2.setSequenceOne(sequence);
    }

    public void setSequenceTwo(Object sequence) {
        matcher1.setSequenceTwo(sequence);
        matcher2.setSequenceTwo(sequence);
    }  

}
