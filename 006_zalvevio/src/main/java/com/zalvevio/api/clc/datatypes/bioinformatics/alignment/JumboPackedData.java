/*
 * Splits an alignment's residue/gap flags into fixed sections of alignment positions, packs each
 * section on its own, and keeps a running residue count per section boundary. The boolean flags
 * come from an iterator that createSectionedIterator regroups into sections of exactly the entry
 * span, with only the last section allowed to be shorter. calculateJumps fills jumpTable and
 * sequencePositions together, so the two arrays always describe the same sections. The whole
 * packed char array is kept alongside them and alone decides equality. writeReplace and
 * restoreState move all four fields through a JumboPackedDataValue for serialization.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.alignment;

import com.zalvevio.api.base.util.iterator.IntegerIterator;
import com.zalvevio.api.free.datatypes.lazyreference.SizeEstimateable;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequencecluster.JumboPackedDataValue;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public final class JumboPackedData implements SizeEstimateable, Replaceable
{
    /**
     * Alignment positions covered by one jump table entry, 16 * 1024 = 16384.
     */
    static final int DEFAULT_ALIGNMENT_POSITIONS_PER_JUMP_TABLE_ENTRY = 1024 * 16;
    int alignmentPositionsPerJumpTableEntry = DEFAULT_ALIGNMENT_POSITIONS_PER_JUMP_TABLE_ENTRY;
    /**
     * One packed char array per section, in alignment order.
     */
    char[][] jumpTable;
    char[] chars;
    /**
     * Entry i is the number of residues before section i, so the array is one longer than
     * jumpTable and its last element is the total residue count.
     */
    int[] sequencePositions;

    public JumboPackedData(Iterator<boolean[]> residueIterator, char[] chars, int length)
    {
        calculateJumps(residueIterator, chars, length);
    }

    private void calculateJumps(Iterator<boolean[]> residueIterator, char[] chars, int length)
    {
        // An empty alignment still gets one empty jump entry and two zero counts, so the last
        // element of sequencePositions reads as zero residues.
        if (length==0)
        // empty
        {
            jumpTable=new char[][]{new char[0]};
            this.chars=chars;
            sequencePositions=new int[]{0,0};
        }
        else
        // non-empty
        {
            // Ceiling division: length 20000 gives 20000/16384 = 1 plus 1 for the remainder 3616,
            // so 2 entries.
            jumpTable=new char[length/alignmentPositionsPerJumpTableEntry+(length%alignmentPositionsPerJumpTableEntry==0?0:1)][];
            this.chars=chars;
            sequencePositions=new int[jumpTable.length+1];
            // The residue source must cover at least length positions; if it runs out first,
            // sections.next() throws NoSuchElementException.
            Iterator<boolean[]> sections = createSectionedIterator(residueIterator, alignmentPositionsPerJumpTableEntry);
            for (int i=0; i < jumpTable.length; i++)
            {
                boolean[] residues = sections.next();
                jumpTable[i]=PackedAlignedSequenceDataInterpreter.createPackedData(residues);
                // Running total: section sums 10 and 7 give sequencePositions {0, 10, 17}.
                sequencePositions[i+1]=sequencePositions[i]+countTrues(residues);
            }
        }
    }

    /**
     * Only the packed chars are compared; jumpTable, sequencePositions and the entry span play no
     * part, and hashCode matches this.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (obj == this)
            return true;
        if (!(obj instanceof JumboPackedData))
            return false;
        JumboPackedData other = (JumboPackedData)obj;
        return (Arrays.equals(chars,other.chars));
    }

    @Override
    public int hashCode()
    {
        return (Arrays.hashCode(chars));
    }

    /**
     * Rebuilds the jump table and residue counts from packed chars, using the interpreter's
     * alternating residue/gap counts as the flag source.
     */
    void resetChars(char[] chars, int length)
    {
        IntegerIterator gapResIterator = PackedAlignedSequenceDataInterpreter.getAlternatingResidueGapCountIterator(chars);
        Iterator<boolean[]> residueIterator = createSectionedIterator(gapResIterator, alignmentPositionsPerJumpTableEntry);
        calculateJumps(residueIterator, chars, length);
    }

    char[] getChars()
    {
        return chars;
    }

    /**
     * Turns signed run lengths into boolean flags, then regroups them into sections of
     * sectionLength.
     */
    static Iterator<boolean[]> createSectionedIterator(final IntegerIterator resGaps, int sectionLength)
    {
        return createSectionedIterator(new Iterator<boolean[]>()
        {
            private final List<Integer> peeked = new ArrayList<Integer>();

            @Override
            public boolean hasNext()
            {
                return resGaps.hasNext();
            }

            @Override
            public boolean[] next()
            {
                int positionCount;
                int r;
                // Reads runs until at least 100000 positions are gathered or the counts end; the
                // last run is taken whole, so a batch can exceed 100000.
                for(positionCount=0; resGaps.hasNext() && positionCount<100000; positionCount+=r)
                {
                    r = resGaps.next();
                    peeked.add(r);
                    if (r<0) r=-r;
                }
                boolean[] result = new boolean[positionCount];
                int resultOffset=0;
                for(int i : peeked)
                {
                    // A positive run marks residues as true; a negative run leaves that many gap
                    // positions false; a zero run adds nothing. Counts 3, -2 give [T,T,T,F,F].
                    if (0<i) Arrays.fill(result, resultOffset, resultOffset+i, true);
                    resultOffset+=Math.abs(i);
                }
                // Runs are buffered only for one batch and cleared so the next call starts fresh.
                peeked.clear();
                return result;
            }

            @Override
            public void remove()
            {
                throw new UnsupportedOperationException();
            }
        }, sectionLength);
    }

    /**
     * Regroups source arrays of any size into arrays of exactly sectionLength, with only the final
     * one allowed to be shorter; empty source arrays are skipped.
     */
    static Iterator<boolean[]> createSectionedIterator(final Iterator<boolean[]> source, final int sectionLength)
    {
        return new Iterator<boolean[]>()
        {
            // Runs at construction, so the first non-empty source array is read before next() is
            // first called; null means the source is used up.
            boolean[] unfinished = getNextNonEmpty();
            int finished = 0;

            private boolean[] getNextNonEmpty()
            {
                while (source.hasNext())
                {
                    boolean[] bs = source.next();
                    if (0<bs.length) return bs;
                }
                return null;
            }

            private boolean[] collect()
            {
                boolean[] result=new boolean[sectionLength];
                int copied=0;
                while(copied<sectionLength && unfinished!=null)
                {
                    // Copies whatever fits from the current array, starting at offset finished.
                    // With sources of 5 and 4 flags and sectionLength 4 the output is 4, then 1 +
                    // 3, then 1.
                    int toCopy=Math.min(sectionLength-copied, unfinished.length-finished);
                    System.arraycopy(unfinished, finished, result, copied, toCopy);
                    copied+=toCopy;
                    finished+=toCopy;
                    if (finished==unfinished.length)
                    {
                        finished=0;
                        unfinished=getNextNonEmpty();
                    }
                }
                // Only the final section can fall short; it is trimmed to the flags actually
                // copied.
                if (copied<sectionLength)
                {
                    boolean[] tmp = new boolean[copied];
                    System.arraycopy(result, 0, tmp, 0, copied);
                    return tmp;
                }
                return result;
            }

            @Override
            public boolean hasNext()
            {
                return unfinished!=null;
            }

            @Override
            public boolean[] next()
            {
                if (unfinished==null)
                    throw new NoSuchElementException();
                return collect();
            }

            @Override
            public void remove()
            {
                throw new UnsupportedOperationException();
            }

        };
    }

    private static int countTrues(boolean[] bs)
    {
        int count=0;
        for(boolean b : bs) if (b) count++;
        return count;
    }

    /**
     * The outer jumpTable array is cloned but the per-entry char arrays are shared with the
     * source; the entry span keeps its field default.
     */
    public JumboPackedData(JumboPackedData source)
    {
        this.jumpTable=source.jumpTable.clone();
        this.chars=source.chars.clone();
        this.sequencePositions=source.sequencePositions.clone();
    }

    @Override
    public int getEstimatedSizeInBytes()
    {
        // Sums the int, char and reference array sizes plus 16 bytes overhead per jump entry; the
        // packed chars are counted twice.
        return SizeUnit.INTS.toBytes(sequencePositions.length)
                +2*SizeUnit.CHARS.toBytes(chars.length)
                +16*jumpTable.length // array overhead
                +SizeUnit.REFERENCES.toBytes(2+jumpTable.length);
    }

    /**
     * Alignment positions minus total residues: alignmentLength 100 with 60 residues gives 40
     * gaps.
     */
    public int getGapCount(int alignmentLength)
    {
        return alignmentLength-sequencePositions[sequencePositions.length-1];
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer("JumboPackedData[");
        sb.append(jumpTable.length).append(" jump entries, ");
        sb.append(chars.length).append(" packed chars");
        // Small packed arrays are shown in full, with each char printed as its int code.
        if (chars.length<=10)
        {
            int[] intChars = new int[chars.length];
            System.arraycopy(chars, 0, intChars, 0, chars.length);
            sb.append(Arrays.toString(sequencePositions));
            sb.append("\nchars   ").append(Arrays.toString(intChars));
            sb.append("\nseq pos ").append(Arrays.toString(sequencePositions));
        }
        sb.append("]");
        return sb.toString();
    }

    public JumboPackedData() // for serialization
    {
    }
    
    @Override
    public void restoreState(Object o) throws ObjectStreamException
    {
        // Adopts the value's arrays directly, without copying.
        JumboPackedDataValue value=(JumboPackedDataValue)o;
        this.alignmentPositionsPerJumpTableEntry=value.alignmentPositionsPerEntry;
        this.jumpTable=value.jumpTable;
        this.chars=value.chars;
        this.sequencePositions=value.sequencePositions;
    }

    @Override
    public Object writeReplace() throws ObjectStreamException
    {
        // Serializes through a JumboPackedDataValue that refers to this object's arrays.
        JumboPackedDataValue value=new JumboPackedDataValue();
        value.alignmentPositionsPerEntry=alignmentPositionsPerJumpTableEntry;
        value.jumpTable=jumpTable;
        value.chars=chars;
        value.sequencePositions=sequencePositions;
        return value;
    }

}
