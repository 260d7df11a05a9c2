/*
 * Splits an alignment's per-position residue/gap flags into sections of
 * alignmentPositionsPerJumpTableEntry positions. Each section is packed into its own char[] in
 * jumpTable. sequencePositions holds prefix sums, where entry e counts the residues before section
 * e, so a lookup can jump straight to a section. chars holds the packed data for the whole
 * sequence and alone decides equality and hashing. Serialization goes through
 * JumboPackedDataValue.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.alignment;

import com.zalvevio.api.base.util.iterator.IntegerIterator;
import com.zalvevio.api.free.datatypes.lazyreference.SizeEstimateable;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequencecluster.JumboPackedDataValue;

import java.io.ObjectStreamException;
import java.util.Arrays;
import java.util.Iterator;

public final class JumboPackedData implements SizeEstimateable, Replaceable {

    /**
     * Section width; restoreState can replace it with a serialized value.
     */
    int alignmentPositionsPerJumpTableEntry = 16384;
    char[][] jumpTable;
    char[] chars;
    int[] sequencePositions;

    public JumboPackedData(Iterator<boolean[]> alignedPositionsIterator, char[] chars, int alignmentPositions) {
        calculateJumps(alignedPositionsIterator, chars, alignmentPositions);
    }

    private void calculateJumps(Iterator<boolean[]> alignedPositionsIterator, char[] chars, int alignmentPositions) {
        // Ceiling division: 40000 positions give 2 full sections plus 1 partial, so 3 entries,
        // while 32768 gives exactly 2.
        final int jumpTableLength = (alignmentPositions / alignmentPositionsPerJumpTableEntry) + ((alignmentPositions % alignmentPositionsPerJumpTableEntry) == 0 ? 0 : 1);
        jumpTable = new char[jumpTableLength][];

        this.chars = chars;

        // One extra slot so that the last entry holds the total residue count.
        sequencePositions = new int[jumpTable.length + 1];

        alignedPositionsIterator = createSectionedIterator(alignedPositionsIterator, alignmentPositionsPerJumpTableEntry);

        for (int e = 0; e < jumpTable.length; e++) {

            // The sectioned iterator throws NoSuchElementException if the source supplies too few
            // flags for all the sections. For 40000 positions the sections hold 16384, 16384 and
            // 7232 flags.
            boolean[] switches = alignedPositionsIterator.next();

            jumpTable[e] = (char[]) PackedAlignedSequenceDataInterpreter.createPackedData(switches);
            // If section 0 holds 10000 true flags, sequencePositions[1] becomes 10000.
            sequencePositions[e + 1] = sequencePositions[e] + countTrues(switches);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) return true;
        if (!(obj instanceof JumboPackedData)) return false;
        final JumboPackedData that = (JumboPackedData) obj;

        // Only chars is compared, which matches hashCode.
        return Arrays.equals(this.chars, that.chars);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(chars);
    }

    void resetChars(char[] chars, int alignmentPositions) {
        // calculateJumps sections the iterator again with the same width, which leaves the
        // sections unchanged.
        calculateJumps(createSectionedIterator(PackedAlignedSequenceDataInterpreter.getAlternatingResidueGapCountIterator(chars), alignmentPositionsPerJumpTableEntry), chars, alignmentPositions);
    }

    char[] getChars() {
        return chars;
    }

    static Iterator<boolean[]> createSectionedIterator(IntegerIterator integerIterator, final int sectionLength) {
        return createSectionedIterator(new JumboPackedData$1(integerIterator), sectionLength);
    }

    static Iterator<boolean[]> createSectionedIterator(final Iterator<boolean[]> booleanIterator, final int sectionLength) {
        return new JumboPackedData$2(booleanIterator, sectionLength);
    }

    private static int countTrues(boolean[] switches) {
        int t = 0;
        for (boolean aBoolean : switches) {
            if (aBoolean) {
                t++;
            }
        }
        return t;
    }

    public JumboPackedData(JumboPackedData prototype) {
        // Array clone is shallow, so the packed section arrays inside jumpTable stay shared with
        // the prototype.
        this.jumpTable = prototype.jumpTable.clone();
        this.chars = prototype.chars.clone();
        this.sequencePositions = prototype.sequencePositions.clone();
    }

    public int getEstimatedSizeInBytes() {
        // The sum counts sequencePositions as ints, chars twice, 16 bytes per section and one
        // reference each for two fields plus every section.
        return SizeUnit.INTS.toBytes(sequencePositions.length)
                + SizeUnit.CHARS.toBytes(chars.length) * 2
                + 16 * jumpTable.length
                + SizeUnit.REFERENCES.toBytes(2 + jumpTable.length);
    }

    public int getGapCount(int sequencePos) {
        // Subtracts the total residue count from the given position: with 30000 residues, 40000
        // gives 10000.
        return sequencePos - sequencePositions[sequencePositions.length - 1];
    }

    private static final String[] labels;

    static {
        String[] data = new String[5];
        int k = 0;
        
        data[k++] = "".intern();
        data[k++] = "".intern();
        data[k++] = "".intern();
        data[k++] = "".intern();
        data[k++] = "".intern();

        labels = data;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer(labels[2]);
        sb.append(jumpTable.length).append(labels[1]);
        sb.append(chars.length).append(labels[0]);
        // The arrays are printed only for data of at most 10 chars, to keep the text short.
        if (chars.length <= 10) {
            int[] ichars = new int[chars.length];
            System.arraycopy(chars, 0, ichars, 0, chars.length);
            sb.append(Arrays.toString(sequencePositions));
            sb.append(labels[4]).append(Arrays.toString(ichars));
            sb.append(labels[3]).append(Arrays.toString(sequencePositions));
        }

        return sb.append("").toString();
    }

    /**
     * Leaves every array null, so restoreState must run before any other method.
     */
    public JumboPackedData() {
    }

    public void restoreState(Object res) throws ObjectStreamException {
        final JumboPackedDataValue r = (JumboPackedDataValue) res;
        this.alignmentPositionsPerJumpTableEntry = r.alignmentPositionsPerEntry;
        this.jumpTable = r.jumpTable;
        this.chars = r.chars;
        this.sequencePositions = r.sequencePositions;
    }

    public Object writeReplace() throws ObjectStreamException {
        // The value shares this object's arrays instead of copying them.
        final JumboPackedDataValue r = new JumboPackedDataValue();
        r.alignmentPositionsPerEntry = this.alignmentPositionsPerJumpTableEntry;
        r.jumpTable = this.jumpTable;
        r.chars = this.chars;
        r.sequencePositions = this.sequencePositions;
        return r;
    }
}
