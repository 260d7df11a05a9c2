package com.zalvevio.genomics.base.algo.repeatdetection;

/**
 * A data type containing repeat data information from the HMM
 */
public class OffsetData {

    // True if the offset data meet requirements.
    private boolean hasRepeat;
    // The calculated offset that has the max probability.
    private int offsetNearestToVariant;

    // the index where the found offset sequence start
    private int startIndex;
    // the index where the found offset sequence ends
    private int endIndex;
    /**
     * Set by HmmRepeat only when offsetNearestToVariant is non-zero.
     */
    private int numberOfRepeats;
    private byte[] repeatSequence;

    public boolean getHasRepeat() {
        return hasRepeat;
    }

    public void setHasRepeat(boolean val) {
        hasRepeat = val;
    }

    public void setOffsetNearestToVariant(int offset) {
        offsetNearestToVariant = offset;
    }

    public int getOffsetNearestToVariant() {
        return offsetNearestToVariant;
    }

    public void setStartIndex(int index) {
        startIndex = index;
    }

    public void setEndIndex(int index) {
        endIndex = index;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }

    /**
     * Returns the stored array itself, not a copy.
     */
    public byte[] getRepeatSequence(){
        return repeatSequence;
    }

    public void setRepeatSequence(byte[] sequence){
        // A null argument leaves the previous sequence in place. Otherwise a copy is stored, so
        // later changes to the caller's array do not reach it.
        if(sequence != null){
            repeatSequence = sequence.clone();
        }
    }

    public void setNumberOfRepeats(int val){
        numberOfRepeats = val;
    }

    public int getNumberOfRepeats(){
        return numberOfRepeats;
    }
}
