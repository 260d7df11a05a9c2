/*
 * Contract for aligners: set both inputs, read lengths, score position pairs, then build the
 * result.
 */
package com.zalvevio.base.algo.alignment.pairwise.matcher;

public interface Matcher {
    public void setSequenceOne(Object s1);

    public void setSequenceTwo(Object s2);

    public int getLengthOne();

    public int getLengthTwo();

    public int getScore(int x, int y);

    public Object getAlignment(int[] sp, boolean[][] r);

}
