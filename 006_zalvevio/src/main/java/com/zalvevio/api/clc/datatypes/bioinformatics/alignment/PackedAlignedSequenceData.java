/*
 * Holds one aligned sequence as residue/gap flags per alignment position, packed into a char array
 * whose reading and editing is done by PackedAlignedSequenceDataInterpreter. Sequence position
 * lookups reuse a per-thread cursor kept in a ThreadLocal. Every change to the packed data sets
 * that cursor to null, because each cursor is bound to the array and length it was created with.
 * replacePositions rewrites a span of positions and returns an undoable edit. The edit keeps only
 * the changed middle of the char array and swaps it back and forth on undo and redo.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.alignment;

import com.zalvevio.api.base.util.iterator.IntegerIterator;
import com.zalvevio.api.base.util.iterator.MovableIntegerIterator;

import java.util.Arrays;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

public class PackedAlignedSequenceData implements AlignedSequenceData 
{
    private char[] data;
    private int length;
    /**
     * Transient and created lazily, so it is simply rebuilt after deserialization or after being
     * set to null.
     */
    private transient ThreadLocal<PackedAlignedSequenceDataInterpreter.DataPosition> localDp;

    public PackedAlignedSequenceData(boolean[] residues) 
    {
        data = PackedAlignedSequenceDataInterpreter.createPackedData(residues);
        length = residues.length;
    }

    /**
     * @return the number of alignment positions.
     */
    public int getLength()
    {
        return length;
    }
    
    public int getSequencePosition(final int alignmentPosition)
    {
        if (0<length && alignmentPosition==length-1)
        // the last position is looked up directly, without the thread-local cursor
            return PackedAlignedSequenceDataInterpreter.getSequencePosition(this.data, this.length, 0, alignmentPosition);
        // Each thread's cursor captures data and length when first used, which is why edits
        // discard the whole ThreadLocal rather than moving the cursor.
        ThreadLocal<PackedAlignedSequenceDataInterpreter.DataPosition> ldp = this.localDp;
        if (ldp==null) ldp=this.localDp=ThreadLocal.withInitial(() -> new PackedAlignedSequenceDataInterpreter.DataPosition(this.data,this.length,0));
        PackedAlignedSequenceDataInterpreter.DataPosition dp = ldp.get();
        // Moving from the cursor's last position lets nearby lookups avoid decoding from the
        // start.
        dp.moveTo(alignmentPosition);
        return dp.getSequencePosition();
    }

    @Override
    public UndoableEdit replacePositions(int startPos, int endPos, boolean[] newIndices)
    {
        PackedAlignedSequenceDataInterpreter.ReplaceResult rr = PackedAlignedSequenceDataInterpreter.replacePositions(this.data, this.length, 0, startPos, endPos, newIndices);
        // Built before the data is swapped, because the edit's constructor compares the new chars
        // against the outer data, which must still hold the old chars.
        UndoableEdit edit = new ReplacePositionsUndo(this.data, rr.newData, rr.lengthChange);
        this.data=(char[])rr.performDataChange(this.data);
        this.length+=rr.lengthChange;
        // The existing cursors point at the old array and length.
        this.localDp=null;
        return edit;
    }
    
    @Override
    public boolean[] getResidues(int start, int end)
    {
        return PackedAlignedSequenceDataInterpreter.getResidues(this.data, this.length, 0, start, end);
    }
    
    @Override
    public IntegerIterator getAlternatingResidueGapCountIterator()
    {
        return PackedAlignedSequenceDataInterpreter.getAlternatingResidueGapCountIterator(this.data);
    }

    /**
     * Stores the chars that differ between two states as the span [startingPosition,
     * endingPosition) of the current data plus oldChars, the span that was there before; each undo
     * or redo exchanges the two.
     */
    private class ReplacePositionsUndo extends AbstractUndoableEdit
    {
        private static final long serialVersionUID = -2226103106468905628L;
        
        private int startingPosition, endingPosition;
        char[] oldChars;
        int lengthChange;

        public ReplacePositionsUndo(char[] originalData, CharArrayWrapper newData, int lengthChange)
        {
            super();
            this.lengthChange=lengthChange;
            int startingIdentity = newData.getStartingIdentity(PackedAlignedSequenceData.this.data);
            int endingIdentity=newData.getEndingIdentity(PackedAlignedSequenceData.this.data);
            startingPosition = startingIdentity;
            // The changed span in the new data runs between the shared prefix and the shared
            // suffix; clamping keeps it from having negative width when prefix and suffix overlap.
            endingPosition = newData.getLength() - endingIdentity;
            if (endingPosition<startingPosition) endingPosition=startingPosition;
            // Old span width is the old array length minus the unchanged chars: old 10 chars, new
            // 8, span 3 to 5 gives 10 - 8 + 2 = 4 old chars, copied from positions 3 to 6.
            oldChars = new char[originalData.length-newData.getLength()+(endingPosition-startingPosition)];
            for (int i=0; i<oldChars.length; i++)
                oldChars[i] = originalData[i+startingPosition];
        }

        @Override
        public void undo()
            throws CannotUndoException
        {
            super.undo();
            makeChanges();
        }
        
        private void makeChanges()
        {
            // The size difference between the stored chars and the span they replace decides
            // whether the array can be reused.
            int diff = oldChars.length - (endingPosition - startingPosition);
            if (diff == 0)
            {
                // Same width: swap in place, so oldChars ends up holding the chars just replaced.
                for (int i=0; i<oldChars.length; i++)
                {
                    char tmp = oldChars[i];
                    oldChars[i] = PackedAlignedSequenceData.this.data[i+startingPosition];
                    PackedAlignedSequenceData.this.data[i+startingPosition] = tmp;
                }
            }
            else
            {
                char[] newChars = new char[endingPosition-startingPosition];
                for (int i=startingPosition; i<endingPosition; i++)
                    newChars[i-startingPosition] = PackedAlignedSequenceData.this.data[i];
                
                // Different width: build a new array of prefix, stored chars and suffix, with the
                // suffix shifted by diff.
                char[] newData = new char[PackedAlignedSequenceData.this.data.length+diff];
                System.arraycopy(PackedAlignedSequenceData.this.data, 0, newData, 0, startingPosition);
                System.arraycopy(oldChars, 0, newData, startingPosition, oldChars.length);
                System.arraycopy(PackedAlignedSequenceData.this.data, endingPosition, newData, endingPosition+diff, PackedAlignedSequenceData.this.data.length-endingPosition);
                
                PackedAlignedSequenceData.this.data = newData;
                // The span now covers the restored chars and oldChars holds the removed ones, so
                // the next call reverses this one; edits must therefore be undone and redone in
                // order.
                endingPosition = startingPosition + oldChars.length;
                oldChars = newChars;
            }
            // Negating lengthChange makes undo and redo alternate the length adjustment.
            PackedAlignedSequenceData.this.length-=lengthChange;
            lengthChange=-lengthChange;
            PackedAlignedSequenceData.this.localDp=null;
        }
        
        public void redo()
            throws CannotRedoException
        {
            super.redo();
            makeChanges();
        }

        /**
         * Shows the current span and how many chars would replace it.
         */
        public String toString()
        {
            return startingPosition+"-"+endingPosition+" -> "+oldChars.length;
        }
    }

    /**
     * Iterates over the packed data and length present at the time of the call.
     */
    public MovableIntegerIterator getSequencePositionIterator()
    {
        return PackedAlignedSequenceDataInterpreter.getSequencePositionIterator(this.data, this.length, 0);
    }

    public Object clone()
    {
        PackedAlignedSequenceData newObject = null;
        try 
        {
            newObject = (PackedAlignedSequenceData) super.clone();
            // super.clone copies length and would share the data array, so the data is cloned and
            // the copied cursor cleared.
            newObject.data=(char[])PackedAlignedSequenceDataInterpreter.clone(this.data);
            newObject.localDp = null;
        }
        catch (CloneNotSupportedException e) { throw new AssertionError(); }
        return newObject;
    }
    
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // Uses the same two fields as equals, so equal objects hash equally.
        result = prime * result + Arrays.hashCode(this.data);
        result = prime * result + this.length;
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (!(obj instanceof PackedAlignedSequenceData))
            return false;
        final PackedAlignedSequenceData other = (PackedAlignedSequenceData)obj;
        if (!Arrays.equals(this.data, other.data))
            return false;
        if (this.length != other.length)
            return false;
        return true;
    }
}
