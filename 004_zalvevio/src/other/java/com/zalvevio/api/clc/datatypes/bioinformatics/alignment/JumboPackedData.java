/*
 * Builds a chunked index over the packed residue/gap layout of a large aligned sequence, so
 * sequence positions can be found without decoding the whole array. calculateJumps cuts the
 * alignment into sections of alignmentPositionsPerJumpTableEntry positions, packs each section
 * separately into jumpTable and records in sequencePositions the running residue count at the
 * start of each section. The two createSectionedIterator overloads supply those sections: one
 * expands run counts into boolean arrays, the other re-slices any stream of boolean arrays into
 * fixed-size pieces. Equality and hashing rest on the cached packed chars alone, and serialization
 * goes through JumboPackedDataValue.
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

/**
 * A packed data representation for big alignments.
 * <p>
 * An alignment position indexed list of sequence positions is maintained.
 * The alignment is divided into chunks of alignmentPositionsPerJumpTableEntry and each entry in the array point to the sequence position at the beginning of that chunk.
 * <p>
 * The packed character array passed in is cached.
 */
public final class JumboPackedData implements SizeEstimateable, Replaceable  {

    /**
     * Running residue totals: entry k is the number of residues before section k, so it has one
     * more entry than jumpTable and its last entry is the total residue count.
     */
    int[] sequencePositions;
    char[] chars;

    /**
     * Section width of 16384 alignment positions; restoreState may overwrite it with the stored
     * value.
     */
    int alignmentPositionsPerJumpTableEntry = 0x00004000;

    /**
     * One packed array per section, each built on its own by createPackedData, so a section can be
     * read without the others.
     */
    char[][] jumpTable;

    public JumboPackedData(Iterator<boolean[]> residuesForChunks, char[] toBeCached, int length) {
        calculateJumps(residuesForChunks, toBeCached, length);
    }

    /**
     * Length 0 still gets one empty section and the totals {0, 0}, so sequencePositions always
     * ends with a total. Otherwise the section count is length divided by the width, rounded up:
     * length 40000 splits into 16384, 16384 and 7232, which is 3 sections. The sectioned iterator
     * must supply that many sections or its next throws NoSuchElementException.
     */
    private void calculateJumps(Iterator<boolean[]> residuesForChunks, char[] toBeCached, int length) {
        if(length == 0) {
            jumpTable = new char[][] {
                new char[] {}
            };
            this.chars = toBeCached;
            sequencePositions = new int[] {
                0, 0
            };
        } else {
            jumpTable = new char[length/alignmentPositionsPerJumpTableEntry + (length%alignmentPositionsPerJumpTableEntry==0 ? 0 : 1)][];
            this.chars = toBeCached;
            sequencePositions = new int[jumpTable.length+1];
            // The raw groups may have any sizes, so they are re-sliced here to exactly one section
            // per call.
            Iterator<boolean[]> resIt = createSectionedIterator(residuesForChunks, alignmentPositionsPerJumpTableEntry);
            for(int entry = 0; entry < jumpTable.length; entry++) {
                boolean[] residues = resIt.next();
                jumpTable[entry] = (char[]) PackedAlignedSequenceDataInterpreter.createPackedData(residues);
                // Prefix sum: if the first section holds 10000 residues and the second 500,
                // sequencePositions becomes 0, 10000, 10500.
                sequencePositions[entry+1] = sequencePositions[entry] + countTrues(residues);
            }
        }
    }

    /**
     * Two instances are equal when their packed chars match; the derived tables are ignored, which
     * keeps this consistent with hashCode.
     */
    @Override
    public boolean equals(Object obj) {
        if(obj==this) {
            return true;
        }
        if(!(obj instanceof JumboPackedData)) {
            return false;
        }
        JumboPackedData other = (JumboPackedData) obj;
        return Arrays.equals(this.chars, other.chars);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(chars);
    }

    /**
     * Replaces all state by decoding the packed array's alternating residue and gap counts back
     * into sections, so the tables match the new chars.
     */
    void resetChars(char[] toBeCached, int length) {
        calculateJumps(createSectionedIterator(PackedAlignedSequenceDataInterpreter.getAlternatingResidueGapCountIterator(toBeCached),
                alignmentPositionsPerJumpTableEntry), toBeCached, length);
    }

    char[] getChars() {
        return chars;
    }

    /**
     * Expands run counts into boolean arrays: a positive value adds that many true residues, and
     * any other value adds its absolute value of false gaps, so 3, -2, 4 yields TTTFFTTTT. Runs
     * are gathered until at least 100000 positions, so one batch may overrun that by its last run;
     * the batches are then re-sliced into fixed sections by the other overload.
     */
    static Iterator<boolean[]> createSectionedIterator(IntegerIterator resGaps, final int maxLength) {
        Iterator<boolean[]> resIt = new Iterator<boolean[]>() {

            private final List<Integer> peeked = new ArrayList<Integer>();

            public boolean hasNext() {
                return resGaps.hasNext();
            }

            public boolean[] next() {
                int expectedSize = 0;
                while(resGaps.hasNext() && expectedSize < 100000) {
                    Integer v = resGaps.next();
                    peeked.add(v);
                    expectedSize += v<0 ? -v : v;
                }
                boolean[] residues = new boolean[expectedSize];
                int pos = 0;
                for(int v : peeked) {
                    if(0<v) {
                        Arrays.fill(residues, pos, pos+v, true);
                    }
                    pos += Math.abs(v);
                }
                // Cleared so the next batch holds only newly read runs.
                peeked.clear();
                return residues;
            }

            public void remove() {
                throw new UnsupportedOperationException();
            }

        };
        return createSectionedIterator(resIt, maxLength);
    }

    /**
     * Concatenates the groups and hands them out as arrays of maxLength, the last one possibly
     * shorter; empty groups are skipped. Groups of 5 and 7 with maxLength 4 give three arrays of
     * 4.
     */
    static Iterator<boolean[]> createSectionedIterator(final Iterator<boolean[]> resGroups, final int maxLength) {
        return new Iterator<boolean[]>() {
            // Fetched eagerly, so creating the iterator already consumes the first non-empty
            // group; null means exhausted.
            boolean[] unfinished = getNextNonEmpty();
            // Offset within unfinished of the first position not yet handed out.
            int finished = 0;

            private boolean[] getNextNonEmpty() {
                while(resGroups.hasNext()) {
                    boolean[] result = resGroups.next();
                    if(0 < result.length) {
                        return result;
                    }
                }
                return null;
            }

            private boolean[] collect() {
                boolean[] result = new boolean[maxLength];
                int filled = 0;
                while(filled < maxLength && unfinished != null) {
                    int len = Math.min(maxLength-filled, unfinished.length-finished);
                    System.arraycopy(unfinished, finished, result, filled, len);
                    filled += len;
                    finished += len;
                    if(finished == unfinished.length) {
                        finished = 0;
                        unfinished = getNextNonEmpty();
                    }
                }
                // Only the final section can be short, when the groups run out; it is trimmed to
                // the filled size.
                if(filled<result.length) {
                    boolean[] sized = new boolean[filled];
                    System.arraycopy(result, 0, sized, 0, filled);
                    return sized;
                }
                return result;
            }

            public boolean hasNext() {
                return unfinished!=null;
            }

            public boolean[] next() {
                if(unfinished==null) {
                    throw new NoSuchElementException();
                }
                return collect();
            }

            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    private static int countTrues(boolean[] residues) {
        int result = 0;
        for(boolean res : residues)
            if(res) {
                result++;
            }
        return result;
    }

    /**
     * Create a copy of the source.
     * @param source the data to clone.
     */
    public JumboPackedData(JumboPackedData source) {
        // Array clone is shallow, so the per-section char arrays stay shared with the source.
        jumpTable = source.jumpTable.clone();
        chars = source.chars.clone();
        sequencePositions = source.sequencePositions.clone();
    }

    public int getEstimatedSizeInBytes() {
        // Counts the int table, twice the packed chars, 16 bytes per section and references for 2
        // plus one per section.
        return SizeUnit.INTS.toBytes(sequencePositions.length) + 2 * SizeUnit.CHARS.toBytes(chars.length) + 16 * jumpTable.length
        + SizeUnit.REFERENCES.toBytes(2 + jumpTable.length);
    }

    /**
     * Gaps in an alignment of i positions are i minus the total residues, e.g. i = 100 with 80
     * residues gives 20.
     */
    public int getGapCount(int i) {
        return i - sequencePositions[sequencePositions.length - 1];
    }

    @Override
    public String toString() {
        StringBuffer result = new StringBuffer("JumboPackedData[");
        result.append(jumpTable.length).append(" jump entries, ");
        result.append(chars.length).append(" packed chars");
        // Details appear only for at most 10 packed chars; copying them into an int array makes
        // Arrays.toString print the char codes as numbers.
        if(chars.length <= 10) {
            int[] ascii = new int[chars.length];
            System.arraycopy(chars, 0, ascii, 0, chars.length);
            result.append(Arrays.toString(sequencePositions));
            result.append("\nchars   ").append(Arrays.toString(ascii));
            result.append("\nseq pos ").append(Arrays.toString(sequencePositions));
        }
        result.append("]");
        return result.toString();
    }

    /**
     * For use by the java serialization api.
     */
    public JumboPackedData() {
    }

    /**
     * For use by the java serialization api.
     */
    public void restoreState(Object state) throws ObjectStreamException {
        // Adopts the stored arrays and section width directly instead of recomputing them.
        JumboPackedDataValue value = (JumboPackedDataValue) state;
        this.alignmentPositionsPerJumpTableEntry = value.alignmentPositionsPerEntry;
        this.jumpTable = value.jumpTable;
        this.chars = value.chars;
        this.sequencePositions = value.sequencePositions;
    }

    /**
     * For use by the java serialization api.
     */
    public Object writeReplace() throws ObjectStreamException {
        // Hands the live arrays to the value object without copying them.
        JumboPackedDataValue result = new JumboPackedDataValue();
        result.alignmentPositionsPerEntry = alignmentPositionsPerJumpTableEntry;
        result.jumpTable = jumpTable;
        result.chars = chars;
        result.sequencePositions = sequencePositions;
        return result;
    }

}
