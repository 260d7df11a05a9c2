/*
 * Snapshot of one alignment's data at a position, copied from a PositionInfo or built with only
 * the alternative symbols and the remaining-alignment count. equals and hashCode cover all ten
 * fields, so two snapshots compare by value. copyAlt1ToAlt2 is the only mutator, and it changes
 * the hash whenever alt1 and alt2 differ.
 */
package com.zalvevio.genomics.base;

import com.zalvevio.api.genomics.base.algo.variation.iterator.PositionInfo;

public class PositionInfoValue {
    private byte alt1;
    private byte alt2; 
    private boolean isReverse;
    private int quality;
    private int readPosition;
    private int readLength;
    private int alignmentStartPosition;
    private int alignmentEndPosition;
    private boolean isConflict;
    private int remainingAlignmentsAtPosition;

    /**
     * Copies every field once; all are primitives, so later changes to info are not seen here.
     */
    public PositionInfoValue(PositionInfo info) {
        alt1 = info.getAlternativeSymbol1();        
        alt2 = info.getAlternativeSymbol2();
        isReverse = info.isReverse();
        quality = info.getQuality();
        readPosition = info.getReadPosition();
        readLength = info.getReadLength();
        alignmentStartPosition = info.getAlignmentStartPosition();
        alignmentEndPosition = info.getAlignmentEndPosition();
        isConflict = info.isConflict();
        remainingAlignmentsAtPosition = info.getRemainingAlignmentsAtPosition();
    }
    
    /**
     * Sets only the two symbols and the remaining count, and leaves the other fields at 0 or
     * false. The int-to-byte casts keep the low 8 bits, so 300 becomes 44 and 200 becomes -56.
     */
    public PositionInfoValue(int altSymbol1, int altSymbol2, int remainingAlignmentsAtPosition) {
        this.alt1 = (byte) altSymbol1;
        this.alt2 = (byte) altSymbol2;
        this.remainingAlignmentsAtPosition = remainingAlignmentsAtPosition;
    }
    
    public byte getAlt1() {
        return alt1;
    }

    public byte getAlt2() {
        return alt2;
    }

    public boolean isReverse() {
        return isReverse;
    }

    public int getQuality() {
        return quality;
    }

    public int getReadPosition() {
        return readPosition;
    }

    public int getReadLength() {
        return readLength;
    }

    public int getAlignmentStart() {
        return alignmentStartPosition;
    }

    public int getAlignmentEnd() {
        return alignmentEndPosition;
    }
    
    public boolean isConflict() {
        return isConflict;
    }
    
    public int getRemainingAlignments() {
        return remainingAlignmentsAtPosition;
    }

    /**
     * One-way: alt1 is left as it is, and any previous alt2 is lost.
     */
    public void copyAlt1ToAlt2() {
        alt2 = alt1;        
    }
    
    @Override
    public String toString() {
        return "PositionInfoValue [alt1=" + alt1 + ", alt2=" + alt2 + ", isReverse=" + isReverse + ", quality=" + quality + ", readPosition=" + readPosition + ", readLength="
                + readLength + ", alignmentStartPosition=" + alignmentStartPosition + ", alignmentEndPosition=" + alignmentEndPosition + ", isConflict=" + isConflict
                + ", remainingAlignmentsAtPosition=" + remainingAlignmentsAtPosition + "]";
    }

    /**
     * Standard 31-multiplier chain over the same fields that equals compares, in a fixed order;
     * booleans contribute 1231 or 1237, bytes are added with their sign, and the int arithmetic
     * wraps on overflow.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + alignmentEndPosition;
        result = prime * result + alignmentStartPosition;
        result = prime * result + alt1;
        result = prime * result + alt2;
        result = prime * result + (isConflict ? 1231 : 1237);
        result = prime * result + (isReverse ? 1231 : 1237);
        result = prime * result + quality;
        result = prime * result + readLength;
        result = prime * result + readPosition;
        result = prime * result + remainingAlignmentsAtPosition;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // An exact class match is required, so an instance of a subclass never equals an instance
        // of this class.
        if (getClass() != obj.getClass()) {
            return false;
        }
        PositionInfoValue other = (PositionInfoValue) obj;
        if (alignmentEndPosition != other.alignmentEndPosition) {
            return false;
        }
        if (alignmentStartPosition != other.alignmentStartPosition) {
            return false;
        }
        if (alt1 != other.alt1) {
            return false;
        }
        if (alt2 != other.alt2) {
            return false;
        }
        if (isConflict != other.isConflict) {
            return false;
        }
        if (isReverse != other.isReverse) {
            return false;
        }
        if (quality != other.quality) {
            return false;
        }
        if (readLength != other.readLength) {
            return false;
        }
        if (readPosition != other.readPosition) {
            return false;
        }
        if (remainingAlignmentsAtPosition != other.remainingAlignmentsAtPosition) {
            return false;
        }
        return true;
    }
}
