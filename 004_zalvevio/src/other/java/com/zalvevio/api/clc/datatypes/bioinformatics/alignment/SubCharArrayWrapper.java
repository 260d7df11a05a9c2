/*
 * Presents the range from subStart to subEnd of another CharArrayWrapper as a wrapper of its own,
 * shifting each index by subStart.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.alignment;

public class SubCharArrayWrapper implements CharArrayWrapper {
    
    private CharArrayWrapper data;
    private int subStart;
    private int subEnd;
    
    public SubCharArrayWrapper(CharArrayWrapper data, int subStart, int subEnd) {
        super();
        this.data = data;
        this.subStart = subStart;
        this.subEnd = subEnd;
    }

    public int getLength() {
        return subEnd - subStart;
    }
    
    
    public char getCharAt(int i) {
        // Bounds are checked against the view, not the underlying wrapper.
        if (i < 0 || i >= getLength()) {
            throw new IllegalArgumentException("Position outside " +
                    "array " + i + " " + subStart + "-" + subEnd);
        }
        return data.getCharAt(i + subStart);
    }
    
    public void copyContent(char[] array, int dest, int start, int length) {
        data.copyContent(array, dest, start + subStart, length);
    }
    
    public int getStartingIdentity(char[] compareTo) {
        // Only a view starting at index 0 can share a prefix with compareTo, and the match is
        // capped at the view's length.
        if (subStart != 0) return 0;
        return Math.min(data.getStartingIdentity(compareTo), getLength());
    }

    public int getEndingIdentity(char[] compareTo) {
        // Likewise, a shared suffix requires the view to reach the underlying wrapper's end.
        if (subEnd != data.getLength()) return 0;
        return Math.min(data.getEndingIdentity(compareTo), getLength());
    }

    @Override
    public String toString() {
        return "(" + data + ">" + subStart + "," + subEnd + "<)";
    }
    
    
}
