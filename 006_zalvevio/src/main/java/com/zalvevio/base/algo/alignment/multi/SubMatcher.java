/*
 * Presents a window of another matcher: lengths are the spans between the given start and end
 * positions, and scores come from the wrapped matcher after subtracting the window's start
 * offsets.
 */
package com.zalvevio.base.algo.alignment.multi;

import com.zalvevio.base.algo.alignment.pairwise.matcher.Matcher;

public class SubMatcher implements Matcher{
    private Matcher matcher;
    private int startOne;
    private int endOne;
    private int startTwo;
    private int endTwo;
    
    public SubMatcher(Matcher matcher, int startOne, int endOne, int startTwo, int endTwo){
        this.matcher = matcher;
        this.startOne = startOne;
        this.endOne = endOne;
        this.startTwo = startTwo;
        this.endTwo = endTwo;
    }

    /**
     * With startOne 10 and startTwo 4, getScore(12, 7) reads the wrapped score at (2, 3).
     */
    public int getScore(int x, int y) {
        return matcher.getScore(x-startOne,y-startTwo);
    }

    public int getLengthOne() {
        return endOne-startOne;
    }

    public int getLengthTwo() {
        return endTwo-startTwo;
    }

    public Object getAlignment(int[] startPositions, boolean[][] residues) {
        return null;
    }

    public void setSequenceOne(Object sequence) {
        matcher.setSequenceOne(sequence);
    }

    public void setSequenceTwo(Object sequence) {
        matcher.setSequenceTwo(sequence);
    }
    
}
