/*
 * Presents a sequence as one row of an alignment by pairing it with gap data that maps alignment
 * columns to sequence positions. Every iterator handed out walks the gap data's sequence-position
 * iterator, where a negative value marks a gap. The symbol and residue iterators read the matching
 * byte from an iterator on the sequence, and seek it only when positions jump. The boolean
 * iterator reports only gap or non-gap.
 */
package com.zalvevio.datatypes.bioinformatics.alignment;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.util.iterator.MovableBooleanIterator;
import com.zalvevio.api.base.util.iterator.MovableByteIterator;
import com.zalvevio.api.base.util.iterator.MovableIntegerIterator;
import com.zalvevio.api.base.util.iterator.MovableIterator;
import com.zalvevio.api.clc.datatypes.bioinformatics.alignment.AlignedSequenceData;
import com.zalvevio.api.clc.datatypes.bioinformatics.alignment.PackedAlignedSequenceData;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;

/**
 * Standard implementation of AlignedSequence which holds a
 * sequence and the gap data for an aligned sequence.
 */
public class AlignedSequenceImpl implements AlignedSequence
{
    private Sequence sequence;
    private AlignedSequenceData sequenceData;

    public AlignedSequenceImpl(Sequence sequence, boolean[] mask) {
        this.sequence = sequence;
        this.sequenceData = new PackedAlignedSequenceData(mask);
    }

    public AlignedSequenceImpl(Sequence sequence, AlignedSequenceData alignedSequenceData) {
        this.sequence = sequence;
        this.sequenceData = alignedSequenceData;
    }
    
    /**
     * Takes its sequence from createObject() on the other's sequence and its gap data from clone()
     * on the other's data. A PersistenceException from these calls reaches the caller.
     */
    public AlignedSequenceImpl(AlignedSequenceImpl other) throws PersistenceException {
    	sequence = (Sequence) other.sequence.createObject();
    	sequenceData = (AlignedSequenceData) other.sequenceData.clone();
    }

    public Sequence getSequence() { return this.sequence; }

    public AlignedSequenceData getData() { return this.sequenceData; }

    public MovableByteIterator getResidueIterator() {
        return new ResidueIterator();
    }

    public MovableByteIterator getSymbolIterator() {
        return new SymbolIterator();
    }

    /**
     * Returns a boolean iterator over the alignment positions of the sequence
     * given by this object.
     * Values are true where the sequence is non-gap and false at gap positions.
     */
    public MovableBooleanIterator getIsResidueIterator() {
        return new BooleanIterator();
    }

    /**
     * Each iterator gets its own position iterator from the current gap data when it is built.
     * moveTo, hasNext and getPosition act on that position iterator alone.
     */
    private abstract class BaseIterator implements MovableIterator {

        protected MovableIntegerIterator positionIterator;

        public BaseIterator() {
            positionIterator = sequenceData.getSequencePositionIterator();
        }

        public void moveTo(int position) {
            positionIterator.moveTo(position);
        }

        public boolean hasNext() {
            return positionIterator.hasNext();
        }

        public int getPosition() {
            return positionIterator.getPosition();
        }
    }

    private class SymbolIterator extends BaseIterator implements MovableByteIterator {
        private MovableByteIterator symbolIterator;

        private int currentPosition;

        SymbolIterator() {
            super();
            symbolIterator = sequence.getSymbolIterator();
        }

        public byte next() {

            int i = positionIterator.next();
            // A gap returns -1 without touching currentPosition, so the read after a gap needs no
            // seek.
            if(i < 0) return -1;

            // currentPosition starts at 0 and tracks the sequence position the byte iterator reads
            // next, so seeks happen only on jumps. For example, positions 0, -1, 1 read bytes 0
            // and then 1 with no moveTo, because currentPosition is already 1 after the gap.
            if(i != currentPosition) {
                symbolIterator.moveTo(i);
                currentPosition = i;
            }

            currentPosition++;
            return symbolIterator.next();
        }
    }

    private class ResidueIterator extends BaseIterator implements MovableByteIterator {
        private final MovableByteIterator residueIterator;

        private int currentPosition;

        ResidueIterator() {
            super();
            residueIterator = sequence.getResidueIterator();
        }

        public byte next() {

            // Gap and seek handling match SymbolIterator.next, but residues are read.
            int i = positionIterator.next();
            if(i < 0) return -1;

            if(i != currentPosition) {
                residueIterator.moveTo(i);
                currentPosition = i;
            }

            currentPosition++;
            return residueIterator.next();
        }

    }


    private class BooleanIterator extends BaseIterator implements MovableBooleanIterator {

        public boolean next() {
            // True for any non-negative sequence position, false for the negative value that marks
            // a gap.
            return positionIterator.next() >= 0;
        }
    }
}
