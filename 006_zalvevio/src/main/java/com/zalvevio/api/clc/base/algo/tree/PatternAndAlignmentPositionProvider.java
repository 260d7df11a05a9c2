/*
 * Holds an alignment position together with a count of patterns; the position is fixed at
 * construction, while the count can be changed later through setNumberOfPatterns.
 */
package com.zalvevio.api.clc.base.algo.tree;

public class PatternAndAlignmentPositionProvider {

    private int numberOfPatterns;
    private int alignmentPosition;

    public PatternAndAlignmentPositionProvider(int alignmentPosition, int patternNumber){
        this.alignmentPosition = alignmentPosition;
        this.numberOfPatterns = patternNumber;
    }

    public int getAlignmentPosition() {
        return alignmentPosition;
    }

    public int getNumberOfPatterns() {
        return numberOfPatterns;
    }

    public void setNumberOfPatterns(int numberOfPatterns) {
        this.numberOfPatterns = numberOfPatterns;
    }

}
