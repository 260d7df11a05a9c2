/*
 * Presents a sequence together with its aligned-position data as an AlignedSequence. The position
 * data yields, step by step, an index into the sequence or a negative value marking a gap. The
 * three iterators all walk that position stream and differ only in what each step returns: the
 * residue or symbol at that index (-1 for a gap), or whether a residue is present. Each call to
 * getResidues, getSymbols or getPresence starts a fresh iterator with its own position cursor.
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
* Adapter class to convert existing Alignment data to the new simple alignment structure.
 */
public class AlignedSequenceAdapter implements AlignedSequence {
   private Sequence sequence;
   private AlignedSequenceData alignedData;

   public AlignedSequenceAdapter(Sequence sequence, boolean[] data) {
      this.sequence = sequence;
      alignedData = new PackedAlignedSequenceData(data);
   }

   public AlignedSequenceAdapter(Sequence sequence, AlignedSequenceData asd) {
      this.sequence = sequence;
      alignedData = asd;
   }

   /**
    * Builds a copy from another adapter. It re-creates the sequence through createObject, which
    * may throw PersistenceException, and clones the aligned data instead of reusing the source
    * adapter's references.
    */
   public AlignedSequenceAdapter(AlignedSequenceAdapter asa) throws PersistenceException {
      this.sequence = (Sequence) asa.sequence.createObject();
      alignedData = (AlignedSequenceData) asa.alignedData.clone();
   }

   @Override
   public Sequence getSequence() {
      return sequence;
   }

   @Override
   public AlignedSequenceData getAlignedData() {
      return alignedData;
   }


    @Override
    public MovableByteIterator getResidues() {
        return new ResidueIterator();
    }

    @Override
    public MovableByteIterator getSymbols() {
        return new SymbolIterator();
    }

    @Override
    public MovableBooleanIterator getPresence() {
        return new PresenceIterator();
    }

    private class ResidueIterator extends PositionIteratorBase implements MovableByteIterator {
        private final MovableByteIterator residues;
        /**
         * Sequence index that the residue iterator will return next. It starts at 0, so a first
         * position of 0 needs no moveTo.
         */
        private int lastIndex;

        ResidueIterator() {
            residues =  sequence.getResidueIterator();
        }

        @Override
        public byte next() {
            int nextIndex = positions.next();
            // negative position marks a gap
            if (nextIndex < 0) return -1;
            // Seeks only when the position is not the one right after the previous read. For
            // positions 3, 4, 5 it moves once to 3 and then reads sequentially; after a jump, or
            // after moveTo on the position cursor, the mismatch triggers a new seek.
            if (nextIndex != lastIndex) {
                residues.moveTo(nextIndex);
                lastIndex = nextIndex;
            }
            // Incrementing lastIndex mirrors the advance made by residues.next(), keeping the two
            // in step for the check above.
            lastIndex++;
            return residues.next();
        }
    }

   private class SymbolIterator extends PositionIteratorBase implements MovableByteIterator {
      private MovableByteIterator symbols;
      private int lastIndex;

      SymbolIterator() {
         symbols = sequence.getSymbolIterator();
      }

      @Override
      public byte next() {
         int nextIndex = positions.next();
         // Same seek-on-jump logic as ResidueIterator, applied to the symbol iterator; -1 is
         // returned for gaps.
         if (nextIndex < 0) return -1;
         if (nextIndex != lastIndex) {
            symbols.moveTo(nextIndex);
            lastIndex = nextIndex;
         }
         lastIndex++;
         return symbols.next();
      }
   }

    /**
     * Shared base for the three iterators. Each instance takes its own position iterator from
     * alignedData when constructed, and moveTo, hasNext and getPosition all act on that cursor,
     * not on the residue or symbol iterator.
     */
    private abstract class PositionIteratorBase implements MovableIterator {
        protected MovableIntegerIterator positions;

        public PositionIteratorBase() {
            positions = AlignedSequenceAdapter.this.alignedData.getSequencePositionIterator();
        }

       public void moveTo(int position) {
          positions.moveTo(position);
       }

       public boolean hasNext() {
            return positions.hasNext();
        }

        public int getPosition() {
            return positions.getPosition();
        }
    }

    private class PresenceIterator extends PositionIteratorBase implements MovableBooleanIterator {
        @Override
        public boolean next() {
            // A non-negative index means the sequence has a residue at this step; a negative one
            // marks a gap.
            return positions.next() >= 0;
        }
    }
}
