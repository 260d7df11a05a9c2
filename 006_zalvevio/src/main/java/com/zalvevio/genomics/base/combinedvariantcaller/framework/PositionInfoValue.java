/*
 * Holds a copy of one read's observation at a position, taken field by field from a PositionInfo.
 * equals and hashCode cover all ten fields, so identical observations behave as the same key in
 * maps and sets. A second constructor fills only the two alternative symbols and the
 * remaining-alignment count, leaving the other fields at zero or false. The only mutator copies
 * the first alternative symbol over the second.
 */
package com.zalvevio.genomics.base.combinedvariantcaller.framework;

import com.zalvevio.api.genomics.base.algo.variation.iterator.PositionInfo;

public class PositionInfoValue
{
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
     * Every field is a primitive read once here, so later changes to the PositionInfo do not reach
     * this copy.
     */
    public PositionInfoValue(PositionInfo positionInfo)
    {
        alt1 = positionInfo.getAlternativeSymbol1();
        alt2 = positionInfo.getAlternativeSymbol2();
        isReverse = positionInfo.isReverse();
        quality = positionInfo.getQuality();
        readPosition = positionInfo.getReadPosition();
        readLength = positionInfo.getReadLength();
        alignmentStartPosition = positionInfo.getAlignmentStartPosition();
        alignmentEndPosition = positionInfo.getAlignmentEndPosition();
        isConflict = positionInfo.isConflict();
        remainingAlignmentsAtPosition = positionInfo.getRemainingAlignmentsAtPosition();
    }
    
    /**
     * The int arguments are narrowed by a byte cast that keeps the low eight bits, so 300 becomes
     * 44 and 200 becomes -56; quality, positions, lengths and both flags stay at 0 or false.
     */
    public PositionInfoValue(int alt1, int alt2, int remainingAlignmentsAtPosition)
    {
        this.alt1 = (byte) alt1;
        this.alt2 = (byte) alt2;
        this.remainingAlignmentsAtPosition = remainingAlignmentsAtPosition;
    }

    public byte getAlternativeSymbol1() {
        return alt1;
    }

    public byte getAlternativeSymbol2() {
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

    public int getAlignmentStartPosition() {
        return alignmentStartPosition;
    }

    public int getAlignmentEndPosition() {
        return alignmentEndPosition;
    }

    public boolean isConflict() {
        return isConflict;
    }

    public int getRemainingAlignmentsAtPosition() {
        return remainingAlignmentsAtPosition;
    }
    
    /**
     * This changes both equality and hashCode, so an instance already stored in a hash-based set
     * or map under its old value is no longer found there.
     */
    public void setAlternativeSymbol2toAlternativeSymbol1()
    {
        alt2 = alt1;
    }

    @Override
    public String toString()
    {
        return "PositionInfoValue [alt1=" + alt1 + ", alt2=" + alt2 + ", isReverse=" + isReverse + ", quality=" + quality + ", readPosition=" + readPosition + ", readLength=" + readLength + ", alignmentStartPosition=" + alignmentStartPosition + ", alignmentEndPosition=" + alignmentEndPosition + ", isConflict=" + isConflict + ", remainingAlignmentsAtPosition=" + remainingAlignmentsAtPosition + "]";
    }

    @Override
    public int hashCode()
    {
        // The multiplier 31 and the values 1231 and 1237 for booleans follow the usual
        // Boolean.hashCode scheme. The byte symbols are added with their sign. Every field that
        // equals checks is included, which keeps the two methods consistent.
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
    public boolean equals(Object obj)
    {
        if(this == obj)
        {
            return true;
        }
        
        if(obj == null)
        {
            return false;
        }
        
        // The exact class comparison means a subclass instance never equals a plain
        // PositionInfoValue, even when all fields match.
        if(getClass() != obj.getClass())
        {
            return false;
        }
        
        PositionInfoValue other = (PositionInfoValue) obj;
        
        if(alignmentEndPosition != other.alignmentEndPosition)
        {
            return false;
        }
        
        if(alignmentStartPosition != other.alignmentStartPosition)
        {
            return false;
        }
        
        if(alt1 != other.alt1)
        {
            return false;
        }
        
        if(alt2 != other.alt2)
        {
            return false;
        }
        
        if(isConflict != other.isConflict)
        {
            return false;
        }
        
        if(isReverse != other.isReverse)
        {
            return false;
        }
        
        if(quality != other.quality)
        {
            return false;
        }
        
        if(readLength != other.readLength)
        {
            return false;
        }
        
        if(readPosition != other.readPosition)
        {
            return false;
        }
        
        if(remainingAlignmentsAtPosition != other.remainingAlignmentsAtPosition)
        {
            return false;
        }
        
        return true;
    }
}
