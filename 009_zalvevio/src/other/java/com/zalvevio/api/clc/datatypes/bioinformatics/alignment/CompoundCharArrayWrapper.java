/*
 * Maps a combined index onto the two parts: indexes below array1's length go to array1, and the
 * rest are shifted down by that length into array2. Copying splits a range at the boundary.
 * Identity queries go only to the part at the matching end.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.alignment;

/**
 * Presents two char array wrappers as one, the content of the second
 * following the content of the first.
 */
public class CompoundCharArrayWrapper implements CharArrayWrapper {

    private CharArrayWrapper array1;
    private CharArrayWrapper array2;

    public CompoundCharArrayWrapper(CharArrayWrapper array1, CharArrayWrapper array2) {
        this.array1 = array1;
        this.array2 = array2;
    }

    public int getLength() {
        return array1.getLength() + array2.getLength();
    }

    public char getCharAt(int index) {
        final int array1Length = array1.getLength();
        if (index < array1Length) {
            return array1.getCharAt(index);
        } else {
            // With array1 of length 5, index 7 reads array2 at index 2.
            return array2.getCharAt(index - array1Length);
        }
    }

    public void copyContent(char[] dest, int destOffset, int srcOffset, int length) {
        final int array1Length = array1.getLength();

        int copiedLength = 0;
        // With array1 length 5, srcOffset 3 and length 4, two chars come from array1 starting at
        // 3. The other two come from array2 starting at 0 and land at dest offset destOffset + 2.
        if (srcOffset < array1Length) {
            copiedLength = Math.min(length, array1Length - srcOffset);
            array1.copyContent(dest, destOffset, srcOffset, copiedLength);
        }
        if (copiedLength < length) {
            array2.copyContent(dest, destOffset + copiedLength, 0, length - copiedLength);
        }
    }

    /**
     * Only array1 is asked, since the start of the combined content lies in it; getEndingIdentity
     * likewise asks only array2.
     */
    public int getStartingIdentity(char[] pattern) {
        int p = array1.getStartingIdentity(pattern);
        return p;
    }

    public int getEndingIdentity(char[] pattern) {
        return array2.getEndingIdentity(pattern);
    }

    public String toString() {
        return "(" + array1 + "|" + array2 + ")";
    }

}
