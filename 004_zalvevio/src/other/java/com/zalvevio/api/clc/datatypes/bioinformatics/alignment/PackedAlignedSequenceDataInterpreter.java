/*
 * Interprets and builds run-length-encoded gap/residue layouts of one aligned sequence, held
 * either as a char[] or as a JumboPackedData split into chunks. Each char stores a gap count in
 * its low 8 bits followed by a residue count in its high 8 bits, so the columns it covers are its
 * gaps first and then its residues; runs longer than 255 spill into extra chars with a zero count
 * in the other half. createPackedData and PackedDataSupport produce this layout from boolean
 * columns (true meaning residue), while DataPosition is the shared cursor that next(), moveTo and
 * the static lookups use to map an alignment column to a sequence position. Residue columns map to
 * sequenceStart plus the number of residues before them, and gap columns to the bitwise complement
 * of the position of the next residue. replacePositions splices new columns into the char form and
 * returns a ReplaceResult that must then be applied with performDataChange.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.alignment;

import com.zalvevio.api.base.util.IndexOutOfBoundsExceptions;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.iterator.IntegerIterator;
import com.zalvevio.api.base.util.iterator.MovableIntegerIterator;

import java.util.Arrays;

public final class PackedAlignedSequenceDataInterpreter {
    /**
     * Which half of the current char a cursor or iterator is inside: the gap half (low byte) or
     * the residue half (high byte).
     */
    private enum Field {
        GAP, RESIDUE
    }

    private PackedAlignedSequenceDataInterpreter() {
    }

    /**
     * Returns the sequence position of one alignment column, complemented when the column is a
     * gap. For a char[] asked about the last column the answer follows from the total gap count
     * alone; otherwise a fresh DataPosition is walked to the column.
     */
    public static int getSequencePosition(Object packedData, int length, int sequenceStart, int alignmentPosition) {

        if ((packedData instanceof char[]) && 0 < length && alignmentPosition == length - 1) {
            // fast path for last position
            int gapCount = getGapCount(packedData, length);
            char[] array = (char[]) packedData;
            // The last char's residue half decides whether the final column is a residue; if it
            // is, length - 1 - gapCount residues precede it. Example: chars [0x0302, 0x0001],
            // length 6, start 10: gapCount is 3 and the last char has no residues, so the result
            // is -(6-3)-10-1 = -14, which is ~13.
            if (((int) array[array.length - 1]) >> 8 != 0) {
                return sequenceStart + length - 1 - gapCount;
            }
            // Equal to ~(sequenceStart + residueCount): a trailing gap points at the position just
            // after the last residue.
            return -(length - gapCount) - sequenceStart - 1;
        }

        // A fresh cursor sits before column 0, so moveTo first steps onto column 0 and then walks
        // to the target; with a jump table it starts from the target's chunk.
        DataPosition data = new DataPosition(packedData, length, sequenceStart);
        data.moveTo(alignmentPosition);
        return data.getSequencePosition();
    }

    /**
     * Plain arrays compare by content, since char[] has identity equals; a char[] never equals
     * another packed form, and any other form uses its own equals.
     */
    public static boolean equals(Object packedDataThis, Object packedDataThat) {
        if (packedDataThis instanceof char[]) {
            if (packedDataThat instanceof char[]) {
                return Arrays.equals((char[]) packedDataThis, (char[]) packedDataThat);
            }
            return false;
        }
        return packedDataThis.equals(packedDataThat);
    }

    /**
     * Content hash for char[] so it agrees with equals above; other forms use their own hashCode.
     */
    public static int hashCode(Object packedData) {
        if (packedData instanceof char[]) {
            return Arrays.hashCode((char[]) packedData);
        }
        return packedData.hashCode();
    }

    /**
     * reverseInfo has one entry per input column: -1 drops the column, which must be a gap; other
     * values place the column at the next free slot from the end of a new array of alignmentLength
     * columns, and a value above 1 leaves currentInfo - 1 further slots before it as gaps. Throws
     * IllegalStateException on a residue marked -1, a value below -1, or slots that don't add up
     * to exactly alignmentLength. Example: reverseInfo [1, 2] with alignmentLength 3 puts column 0
     * in slot 2, column 1 in slot 1, and leaves slot 0 a gap.
     */
    public static Object reverse(Object packedData, int[] reverseInfo, int alignmentLength) {
        boolean[] newData = new boolean[alignmentLength];
        int newDataPos = newData.length;
        // Sequence start 0 suffices because only the sign of each value is used: residues yield
        // values >= 0, gaps negative complements.
        MovableIntegerIterator positions = getSequencePositionIterator(packedData, reverseInfo.length, 0);
        for (int i = 0; i < reverseInfo.length; i++) {
            int currentInfo = reverseInfo[i];
            boolean isResidue = positions.next() >= 0;
            if (currentInfo == -1) {
                if (isResidue) {
                    throw new IllegalStateException("reverseInfo says 'gap to be removed' at index '" + i
                            + "' but sequence position indicates residue");
                }
                continue;
            } else if (currentInfo < -1) {
                throw new IllegalStateException("currentInfo cannot be smaller than -1, but is '" + currentInfo + "'");
            }
            --newDataPos;
            newData[newDataPos] = isResidue;
            if (currentInfo > 1) {
                newDataPos -= currentInfo - 1;
            }
        }
        if (newDataPos != 0) {
            throw new IllegalStateException(
                    "We have processed the entire reverseInfo, and should be at index 0, but index is '" + newDataPos
                            + "'");
        }

        // The new layout is re-encoded as a plain char[], so Jumbo input also comes back as a
        // char[].
        return createPackedData(newData);
    }

    /**
     * Returns one boolean per column in [start, end), true for residues; start and end are checked
     * against length, with end == length allowed.
     */
    public static boolean[] getResidues(Object packedData, int length, int sequenceStart, int start, int end) {
        if (end < start) {
            throw new IllegalArgumentException("end (" + end + ") cannot be smaller than start (" + start + ")");
        }
        if (start < 0 || length < start) {
            throw new IndexOutOfBoundsException("start (" + start + ") is out of bounds [" + 0 + ".." + length + "]");
        }
        if (end < 0 || length < end) {
            throw new IndexOutOfBoundsException("end (" + end + ") is out of bounds [" + 0 + ".." + length + "]");
        }
        boolean[] ret = new boolean[end - start];
        // Whole-range fast path for char[]: start all true, then clear each char's gap columns,
        // which precede its residues.
        if ((packedData instanceof char[]) && start == 0 && end == length) {
            char[] array = (char[]) packedData;
            Arrays.fill(ret, true);
            int pos = 0;
            for (int i = 0; i < array.length; i++) {
                char charToProcess = array[i];
                int numberOfGaps = (int) (charToProcess & 255);
                int numberOfResidues = charToProcess >> 8;
                if (numberOfGaps > 0) {
                    Arrays.fill(ret, pos, pos + numberOfGaps, false);
                }
                // Moves past both halves of the char so pos is the first column of the next char.
                pos += numberOfGaps + numberOfResidues;
            }
            return ret;
        }
        // General path over merged runs: negative counts are gaps and only advance current,
        // positive counts set their overlap with [start, end) to true. Example: runs -2, +3, -1
        // with start 1 and end 4 give current 2 after the gap, then fill ret[1..3), so the result
        // is [false, true, true].
        int current = 0;
        IntegerIterator iter = getAlternatingResidueGapCountIterator(packedData);
        while (iter.hasNext()) {
            int count = iter.next();
            if (count > 0) {
                if (current < end && start < current + count) {
                    // some desired region in this
                    Arrays.fill(ret, Math.max(current, start) - start, Math.min(current + count, end) - start, true);
                }
                current += count;
            } else {
                current -= count;
            }
        }

        return ret;

    }

    // Return value is residue count if first value is residue, negated gap count
    // otherwise
    public static IntegerIterator getAlternatingResidueGapCountIterator(Object packedData) {
        // Walks a list of chunks; a plain char[] is wrapped as a single chunk so both forms share
        // the loops below.
        return new IntegerIterator() {
            private final char[][] data = ((packedData instanceof char[]) ? new char[][] { (char[]) packedData }
                    : ((JumboPackedData) packedData).jumpTable);
            private int jumpIndex = 0;
            private int dataIndex = 0;
            // Starts in the residue half only when the first char has no gaps; empty data starts
            // in GAP with hasNext false.
            private Field field = ((jumpIndex < data.length) && (dataIndex < data[jumpIndex].length))
                    && (((int) data[jumpIndex][dataIndex]) & 255) == 0 ? Field.RESIDUE : Field.GAP;

            @Override
            public boolean hasNext() {
                return (jumpIndex < data.length) && (dataIndex < data[jumpIndex].length);
            }

            @Override
            public int next() {

                // Gap run: add each char's gap half (negated) and keep going only while that char
                // has no residues, since a zero residue half means the gap run spilled into the
                // next char. It stops on a char with residues without advancing, so the residue
                // branch then reads that same char.
                if (field == Field.GAP) {
                    int gapCount = 0;
                    while (true) {
                        gapCount -= (((int) data[jumpIndex][dataIndex]) & 255);
                        if (data[jumpIndex][dataIndex] >> 8 == 0) {
                            ++dataIndex;
                            if (dataIndex == data[jumpIndex].length) {
                                dataIndex = 0;
                                ++jumpIndex;
                            }
                            if (jumpIndex >= data.length) {
                                break;
                            }
                        } else {
                            break;
                        }
                    }
                    field = Field.RESIDUE;
                    return gapCount;

                }
                // Residue run: take this char's residue half, advance, and continue only while the
                // next char has no gaps, meaning the residues spilled over; chunk boundaries are
                // crossed, so runs spanning chunks come out merged.
                int residueCount = 0;
                while (true) {
                    residueCount += (data[jumpIndex][dataIndex] >> 8);
                    ++dataIndex;
                    if (dataIndex == data[jumpIndex].length) {
                        dataIndex = 0;
                        ++jumpIndex;
                    }
                    if (jumpIndex >= data.length) {
                        break;
                    }
                    if ((((int) data[jumpIndex][dataIndex]) & 255) != 0) {
                        break;
                    }
                }

                field = Field.GAP;
                return residueCount;

            }

        };
    }

    /**
     * Length of the first run: positive for leading residues, negative for leading gaps. Jumbo
     * data reuses the merged-run iterator and gives 0 when empty.
     */
    public static int getFirstResidueGapCount(Object packedData) {
        if (packedData instanceof JumboPackedData) {
            IntegerIterator iter = getAlternatingResidueGapCountIterator(packedData);
            return iter.hasNext() ? iter.next() : 0;
        }
        char[] array = (char[]) packedData;
        // Leading gaps: add the gap halves of following chars while the preceding char had no
        // residues. Example: chars [0x00FF, 0x012D] give 255 + 45, so the result is -300.
        int ret = (((int) array[0]) & 255);
        if (ret != 0) {
            // leading gaps
            for (int i = 1; i < array.length; i++) {
                if (array[i - 1] >> 8 != 0) {
                    break;
                }
                ret += (((int) array[i]) & 255);
            }
            return -ret;
        }

        // No leading gaps: add residue halves while the next char has a zero gap half.
        ret = array[0] >> 8;
        for (int i = 1; i < array.length; i++) {
            if ((((int) array[i]) & 255) != 0) {
                break;
            }
            ret += (array[i] >> 8);
        }
        return ret;
    }

    /**
     * Length of the last run, with the same sign convention; Jumbo data drains the iterator and
     * keeps its final value.
     */
    public static int getLastResidueGapCount(Object packedData) {
        if (packedData instanceof JumboPackedData) {
            IntegerIterator iter = getAlternatingResidueGapCountIterator(packedData);
            int ret = 0;
            while (iter.hasNext()) {
                ret = iter.next();
            }
            return ret;
        }
        char[] array = (char[]) packedData;
        // Trailing residues: keep adding earlier residue halves while the char after them has no
        // gaps, since only then do the residues run on without a gap between.
        int ret = array[array.length - 1] >> 8;
        if (ret != 0) {
            // trailing residues
            for (int i = array.length - 2; 0 <= i; i--) {
                if ((((int) array[i + 1]) & 255) != 0) {
                    break;
                }
                ret += (array[i] >> 8);
            }
            return ret;
        }
        // The last char has no residues, so the run is gaps; add earlier gap halves while those
        // chars also have no residues.
        ret = (((int) array[array.length - 1]) & 255);
        for (int i = array.length - 2; 0 <= i; i--) {
            if (array[i] >> 8 != 0) {
                break;
            }
            ret += (((int) array[i]) & 255);
        }
        return -ret;
    }

    /**
     * Primes the cursor with one next() whose value is discarded, so the caller's first next()
     * returns column 0, the second column 1, and so on.
     */
    public static MovableIntegerIterator getSequencePositionIterator(Object packedData, int length, int sequenceStart) {
        DataPosition data = new DataPosition(packedData, length, sequenceStart);
        data.next();
        return data;
    }

    /**
     * 
     * @param packedData
     * @param length
     * @param sequenceStart
     * @param leadingSkipped
     *            number of indices to skip at the start of the input
     * @param result
     *            output values
     * @param offset
     *            start position in output
     * @param lengthToFill
     *            number of values to write
     */
    public static void fillSequencePositions(Object packedData, int length, int sequenceStart, int leadingSkipped,
            int[] result, int offset, int lengthToFill) {
        // Forms other than char[] go through the generic cursor; the loop below only reads a
        // single char[].
        if (!(packedData instanceof char[])) {
            MovableIntegerIterator iter = getSequencePositionIterator(packedData, length, sequenceStart);
            IteratorTools.fill(iter, leadingSkipped, result, offset, lengthToFill);
            return;
        }

        IndexOutOfBoundsExceptions.checkIndexInclusive(leadingSkipped, 0, length);
        IndexOutOfBoundsExceptions.checkIndexInclusive(leadingSkipped + lengthToFill, 0, length);
        IndexOutOfBoundsExceptions.checkIndexInclusive(offset, 0, result.length);
        IndexOutOfBoundsExceptions.checkIndexInclusive(offset + lengthToFill, 0, result.length);
        if (lengthToFill < 0) {
            throw new IllegalArgumentException("Count cannot be negative");
        }
        // The early return is needed: the loop checks for completion only right after a write, so
        // a zero count would never match and writing would run on.
        if (lengthToFill == 0) {
            // nothing to do
            return;
        }

        char[] packedAlignment = (char[]) packedData;

        // returnPosition is the next slot in result, seqPos the position of the next residue (so
        // gaps store ~seqPos), alignmentPosition the column visited. Example: chars [0x0302,
        // 0x0001], sequenceStart 10, leadingSkipped 1, lengthToFill 3 write ~10, 10, 11: column 0
        // is skipped, column 1 is a gap before residue 10, columns 2 and 3 are residues.
        int returnPosition = offset;
        int seqPos = sequenceStart;
        int alignmentPosition = 0;

        for (int i = 0; i < packedAlignment.length; i++) {
            int gapCount = ((int) packedAlignment[i]) & 255;
            // Gap half first, matching the column order inside a char; columns before
            // leadingSkipped are counted but not written.
            for (int j = 0; j < gapCount; j++) {
                if (leadingSkipped <= alignmentPosition) {
                    result[returnPosition++] = ~seqPos;
                    if (returnPosition == offset + lengthToFill) {
                        return;
                    }
                }
                ++alignmentPosition;
            }
            int residueCount = packedAlignment[i] >> 8;
            // Residues advance seqPos, so later gaps point past them.
            for (int j = 0; j < residueCount; j++) {
                if (leadingSkipped <= alignmentPosition) {
                    result[returnPosition++] = seqPos;
                    if (returnPosition == offset + lengthToFill) {
                        return;
                    }
                }
                ++alignmentPosition;
                ++seqPos;
            }
        }

    }

    /**
     * Bidirectional cursor over the packed columns. Its state names the current column as a char
     * index, which half of that char, and an offset in that half, plus the count of residues
     * before the column. Before the first char arrayPosition is -1 and fieldPosition is negative;
     * past the last char arrayPosition equals data.length and every further column reads as a gap.
     */
    static final class DataPosition implements MovableIntegerIterator {

        /**
         * Null for a plain char[]; otherwise the chunks of a JumboPackedData, walked in order.
         */
        final char[][] jumpTable;
        /**
         * Residues preceding each chunk's first column, loaded when moveTo jumps into a chunk.
         */
        final int[] sequencePositions;
        /**
         * Columns per chunk, used to pick the chunk for a target column; 0 for a plain char[],
         * where no jump happens.
         */
        final int alignmentPositionsPerJumpTableEntry;
        /**
         * Index of the current char within data; -1 before the start, data.length past the end.
         */
        int arrayPosition;
        int jumpPosition;
        Field field;
        /**
         * Offset of the current column inside the current half; while arrayPosition is -1 its
         * negation is the number of columns left before column 0.
         */
        int fieldPosition;
        /**
         * Residues before the current column, without the sequenceStart shift.
         */
        int sequencePosition;
        /**
         * Current column index; -1 in a fresh cursor.
         */
        int alignmentPosition;
        /**
         * The char array being read: the plain array or the current chunk.
         */
        char[] data;
        /**
         * sequenceStart, added to every reported position.
         */
        final int shift;

        /**
         * Starts one column before column 0 in the gap half, so the first next() or the first
         * forward step of moveTo enters the first char.
         */
        DataPosition(Object packedData, int length, int sequenceStart) {
            this.alignmentPositionsPerJumpTableEntry = (packedData instanceof char[]) ? 0
                    : ((JumboPackedData) packedData).alignmentPositionsPerJumpTableEntry;
            this.jumpTable = (packedData instanceof char[]) ? null : ((JumboPackedData) packedData).jumpTable;
            sequencePositions = ((packedData instanceof char[]) ? null
                    : ((JumboPackedData) packedData).sequencePositions);

            this.data = (packedData instanceof char[]) ? (char[]) packedData : jumpTable[0];
            this.jumpPosition = 0;
            this.shift = sequenceStart;
            this.arrayPosition = -1;
            this.alignmentPosition = -1;
            this.sequencePosition = 0;
            this.fieldPosition = -1;
            this.field = Field.GAP;

        }

        @Override
        public boolean hasNext() {
            // More columns exist while the current array isn't exhausted or further chunks remain.
            return (arrayPosition < data.length)
                    || ((jumpTable != null) && (jumpPosition < jumpTable.length - 1));
        }

        /**
         * Steps to the next char, crossing into the next chunk at the end of one, and enters its
         * gap half unless it has no gaps; past the last char field becomes GAP.
         */
        private void nextArrayPos() {
            ++arrayPosition;
            if ((arrayPosition == data.length) && (jumpTable != null) && (jumpPosition < jumpTable.length - 1)) {
                ++jumpPosition;
                arrayPosition = 0;
                data = jumpTable[jumpPosition];
            }
            fieldPosition = 0;
            if ((arrayPosition < data.length)
                    && ((((int) data[arrayPosition]) & 255) == 0)) {
                field = Field.RESIDUE;
            } else {
                field = Field.GAP;
            }
        }

        /**
         * Steps to the last column of the previous char: its last residue if it has residues,
         * otherwise its last gap. Landing on a residue lowers sequencePosition by one because that
         * residue precedes the column just left; before the first char the cursor returns to
         * column -1.
         */
        private void prevArrayPos() {
            --arrayPosition;
            if ((arrayPosition < 0) && (jumpTable != null) && (0 < jumpPosition)) {
                --jumpPosition;
                data = jumpTable[jumpPosition];
                arrayPosition = data.length - 1;
            }
            if (arrayPosition < 0) {
                field = Field.GAP;
                fieldPosition = -1;
            } else {
                if (arrayPosition < data.length) {
                    int charValue = (int) data[arrayPosition];
                    int residueCount = charValue >> 8;
                    if (residueCount > 0) {
                        field = Field.RESIDUE;
                        fieldPosition = residueCount - 1;
                        --sequencePosition;
                    } else {
                        field = Field.GAP;
                        fieldPosition = ((charValue) & 255) - 1;
                    }
                }
            }
        }

        @Override
        public int next() {
            // The value is taken for the current column before advancing one column, so each call
            // returns the column it was on.
            ++alignmentPosition;
            int returnValue = ((field == Field.GAP) ? ~(sequencePosition + shift) : sequencePosition + shift);
            // Before the start: the step that reaches column 0 enters the first char; earlier
            // pre-start steps only move fieldPosition.
            if (arrayPosition == -1) {
                if (fieldPosition == -1) {
                    nextArrayPos();
                } else {
                    ++fieldPosition;
                }
            } else if (arrayPosition == data.length) {
                // at end
                ++fieldPosition;
            } else {
                int charValue = (int) data[arrayPosition];
                // At the last gap of a char, move into its residue half if it has one, otherwise
                // to the next char.
                if (field == Field.GAP) {
                    if (fieldPosition < ((charValue) & 255) - 1) {
                        ++fieldPosition;
                    } else {
                        if (charValue >> 8 > 0) {
                            field = Field.RESIDUE;
                            fieldPosition = 0;
                        } else {
                            nextArrayPos();
                        }
                    }
                } else {
                    // Leaving a residue column adds it to the count for the next column.
                    ++sequencePosition;
                    if (fieldPosition < (charValue >> 8) - 1) {
                        ++fieldPosition;
                    } else {
                        nextArrayPos();
                    }
                }

            }
            return returnValue;
        }

        @Override
        public void moveTo(int targetAlignmentPosition) {
            if (jumpTable != null) {
                int minDiff = targetAlignmentPosition / alignmentPositionsPerJumpTableEntry;
                if (minDiff != jumpPosition && 0 <= minDiff && minDiff < jumpTable.length) {
                    jumpPosition = minDiff;
                    data = jumpTable[jumpPosition];
                    alignmentPosition = jumpPosition * alignmentPositionsPerJumpTableEntry;
                    sequencePosition = sequencePositions[jumpPosition];
                    arrayPosition = 0;
                    // A chunk's first column is a residue when its first char has no gaps.
                    if ((((int) data[0]) & 255) == 0) {
                        // first residue
                        field = Field.RESIDUE;
                    } else {
                        field = Field.GAP;
                    }
                    fieldPosition = 0;
                }
            }

            while (alignmentPosition < targetAlignmentPosition) {
                int diff = targetAlignmentPosition - alignmentPosition;
                int step = 0;
                // Pre-start region: reaching fieldPosition 0 means column 0, so the cursor enters
                // the first char.
                if (arrayPosition == -1) {
                    // fieldPosition is initial gap count as negative number
                    step = Math.min(diff, -fieldPosition);
                    fieldPosition += step;
                    if (fieldPosition == 0) {
                        nextArrayPos();
                    }
                } else if (arrayPosition < data.length) {
                    char charValue = data[arrayPosition];

                    // Length of the current half; each step stops at its end so field changes
                    // happen at run edges.
                    int rLen = (field == Field.GAP ? (((int) charValue) & 255) : (charValue >> 8));

                    step = Math.min(diff, rLen - fieldPosition);
                    fieldPosition += step;
                    if (field == Field.RESIDUE) {
                        sequencePosition += step;
                    }
                    // At the end of a half: gaps move on to the residue half of the same char if
                    // it has residues, otherwise the next char is entered.
                    if (fieldPosition == rLen) {
                        if (field == Field.RESIDUE || (charValue >> 8 == 0)) {
                            nextArrayPos();
                        } else {
                            field = Field.RESIDUE;
                            fieldPosition = 0;
                        }
                    }
                } else {
                    // Past the end all columns are gaps with no char to read, so the whole
                    // distance is taken at once.
                    step = diff;
                    fieldPosition += step;
                }
                alignmentPosition += step;
            }

            while (targetAlignmentPosition < alignmentPosition) {
                int back = alignmentPosition - targetAlignmentPosition;
                int step = 0;
                if (arrayPosition == -1) {
                    // fieldPosition is initial gap count as negative number
                    fieldPosition -= (step = back);
                } else if (arrayPosition < data.length) {
                    char charValue = data[arrayPosition];
                    // Inside a half: step back by up to fieldPosition columns, taking residues off
                    // the count.
                    if (fieldPosition > 0) {
                        step = Math.min(back, fieldPosition);
                        fieldPosition -= step;
                        if (field == Field.RESIDUE) {
                            sequencePosition -= step;
                        }
                    } else {
                        // step is 1, and we have reached beginning of a field
                        if (field == Field.GAP || (((int) charValue) & 255) == 0) {
                            // since we are moving back, we have to do either a gap or a residue
                            prevArrayPos();
                        } else {
                            // Residue half of a char that also has gaps: the preceding column is
                            // that char's last gap, and sequencePosition stays since that gap
                            // points at this residue.
                            field = Field.GAP;
                            fieldPosition = (((int) charValue) & 255) - 1;
                        }
                        step = 1;
                    }
                } else {
                    // at end
                    if (fieldPosition > 0) {
                        // fieldPosition counts columns beyond the data, so the cursor can back off
                        // within that region at once.
                        step = Math.min(back, fieldPosition);
                        fieldPosition -= step;
                    } else {
                        // At the first column beyond the data, one step back lands on the last
                        // column of the last char.
                        step = 1;
                        prevArrayPos();
                    }
                }
                alignmentPosition -= step;

            }

        }

        /**
         * Residue columns give sequenceStart plus the residues before them; gap columns give the
         * complement ~(...) of the next residue's position.
         */
        public int getSequencePosition() {
            return ((field == Field.GAP) ? ~(sequencePosition + shift) : sequencePosition + shift);
        }

        @Override
        public int getPosition() {
            // After the priming next() of getSequencePositionIterator, this is the column that the
            // next call of next() returns.
            return alignmentPosition;
        }

        @Override
        public String toString() {
            return "DataPosition[jp " + jumpPosition + ", ap " + alignmentPosition + ", sp " + sequencePosition
                    + ", dp " + arrayPosition + ", " + field + ", fp " + fieldPosition + "]";
        }

        @Override
        public int hashCode() {
            // Hashes the cursor state only; data, jump table and shift are left out, matching
            // equals.
            final int prime = 31;
            int result = 1;
            result = prime * result + alignmentPosition;
            result = prime * result + arrayPosition;
            result = prime * result + ((field == null) ? 0 : field.hashCode());
            result = prime * result + fieldPosition;
            result = prime * result + jumpPosition;
            result = prime * result + sequencePosition;
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            // Two cursors are equal when their position fields match; the arrays they read and
            // their shift are not compared.
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            DataPosition other = (DataPosition) obj;
            if (alignmentPosition != other.alignmentPosition)
                return false;
            if (arrayPosition != other.arrayPosition)
                return false;
            if (field != other.field)
                return false;
            if (fieldPosition != other.fieldPosition)
                return false;
            if (jumpPosition != other.jumpPosition)
                return false;
            if (sequencePosition != other.sequencePosition)
                return false;
            return true;
        }

    }

    /**
     * Builds the char layout that results from replacing columns [start, end) with newData, as a
     * prefix, the re-encoded newData and a suffix joined by PackedArrayTools; Jumbo data is first
     * turned into one char[]. Throws IllegalArgumentException unless 0 <= start <= end <= length.
     */
    public static ReplaceResult replacePositions(Object packedData0, int length, int sequenceStart, int start, int end,
            boolean[] newData) {
        if (start > end || start < 0 || end < 0 || start > length || end > length) {
            throw new IllegalArgumentException("Error in replaceIndices positions " + start + " " + end
                    + "; length is " + length);
        }
        final char[] packedData = (packedData0 instanceof JumboPackedData)
                ? ((JumboPackedData) packedData0).getChars()
                : (char[]) packedData0;
        DataPosition data = new DataPosition(packedData, length, sequenceStart);
        CharArrayWrapper wrapper = new SimpleCharArrayWrapper(packedData);

        CharArrayWrapper startArray;
        if (start == 0) {
            startArray = new SimpleCharArrayWrapper(new char[0]);
        } else {
            // The prefix ends at column start - 1; its last char is cut so it covers no columns
            // beyond it.
            data.moveTo(start - 1);
            if (((int) data.arrayPosition) + 1 == wrapper.getLength()) {
                startArray = wrapper;
            } else {
                startArray = new SubCharArrayWrapper(wrapper, 0, ((int) data.arrayPosition) + 1);
            }

            char charValue;
            // Cut in the gap half: keep fieldPosition + 1 gaps and no residues; cut in the residue
            // half: keep the gap half and fieldPosition + 1 residues. Example: chars [0x0302,
            // 0x0001] with start 3 put column 2 at residue offset 0 of char 0, so the prefix char
            // becomes 0x0102.
            if (data.field == Field.GAP) {
                charValue = (char) (data.fieldPosition + 1);
            } else {
                charValue = (char) ((((int) data.fieldPosition) + 1 << 8) + (((int) packedData[data.arrayPosition]) & 255));
            }
            // Only a changed char is substituted, through a wrapper that overrides the last slot.
            if (charValue != packedData[data.arrayPosition]) {
                startArray = new SingleDifferenceCharArrayWrapper(startArray, startArray.getLength() - 1, charValue);
            }
        }
        SimpleCharArrayWrapper middleArray = new SimpleCharArrayWrapper(
                (char[]) PackedAlignedSequenceDataInterpreter
                        .createPackedData(newData));

        CharArrayWrapper endArray;
        // The suffix starts at column end; its first char is cut so it begins there.
        data.moveTo(end);
        if (end == length) {
            endArray = new SimpleCharArrayWrapper(new char[0]);
        } else {
            if (data.arrayPosition == 0) {
                endArray = wrapper;
            } else {
                endArray = new SubCharArrayWrapper(wrapper, data.arrayPosition, wrapper.getLength());
            }

            if (packedData.length > 0) {
                char charValue;
                // Gap half: drop the fieldPosition gaps before column end and keep the residues;
                // residue half: drop all gaps and the first fieldPosition residues. Continuing the
                // example with end 4, column 4 is residue offset 2 of char 0, so 0x0300 - 0x0200
                // gives 0x0100; with newData [false] the middle is [0x0001] and the pieces read G
                // G R | G | R G, still 6 columns.
                if (data.field == Field.GAP) {
                    charValue = (char) (((int) packedData[data.arrayPosition]) - data.fieldPosition);
                } else {
                    charValue = (char) ((((int) packedData[data.arrayPosition]) & 65280) - (data.fieldPosition << 8));
                }
                if (charValue != packedData[data.arrayPosition]) {
                    endArray = new SingleDifferenceCharArrayWrapper(endArray, 0, charValue);
                }
            }
        }

        CharArrayWrapper newWrapper = PackedArrayTools
                .joinArrays(PackedArrayTools.joinArrays(startArray, middleArray), endArray);
        // The length change is newData.length - (end - start), 0 in the example above.
        int newLength = length + (newData.length - (end - start));
        ReplaceResult result = new ReplaceResult(newWrapper, length, newLength - length);
        return result;
    }

    /**
     * Carries a spliced layout from replacePositions until performDataChange writes it into a
     * packed form.
     */
    public static final class ReplaceResult {
        public final CharArrayWrapper newData;
        public final int oldAlignmentLength;
        public final int lengthChange;

        public ReplaceResult(CharArrayWrapper newData, int oldAlignmentLength, int lengthChange) {
            super();
            this.newData = newData;
            this.oldAlignmentLength = oldAlignmentLength;
            this.lengthChange = lengthChange;
        }

        /**
         * For char[] the passed array is overwritten when its length already matches, otherwise a
         * new one is allocated, so callers must keep the returned object. Jumbo data gets its
         * chars rebuilt and reset with alignment length oldAlignmentLength + lengthChange, and is
         * returned itself.
         */
        public Object performDataChange(Object packedData) {
            if (packedData instanceof JumboPackedData) {
                char[] array = (char[]) performDataChange(((JumboPackedData) packedData).getChars());
                ((JumboPackedData) packedData).resetChars(array, oldAlignmentLength + lengthChange);
                return packedData;
            }
            char[] array = (char[]) packedData;
            if (newData.getLength() != array.length) {
                array = new char[newData.getLength()];
            }
            newData.copyContent(array, 0, 0, array.length);
            return array;
        }

    }

    /**
     * Encodes several boolean arrays as one continuous column sequence: PackedDataSupport keeps
     * its run state across arrays, so a run spanning two arrays becomes one run. newData is
     * traversed twice here and a fresh iterator of it goes to JumboPackedData, so each traversal
     * must yield the same arrays.
     */
    public static Object createPackedData(Iterable<boolean[]> newData, int alignmentLength) {
        PackedDataSupport support = new PackedDataSupport();
        for (boolean[] array : newData) {
            support.count(array);
        }
        // Two passes: counting sizes the array exactly, reset restores the run state, and fill
        // writes into the zeroed array.
        support.finishCount();
        char[] array = new char[support.position];
        support.reset();
        for (boolean[] dat : newData) {
            support.fill(dat, array);
        }
        support.finishFill(array);
        return new JumboPackedData(newData.iterator(), array, alignmentLength);
    }

    /**
     * apply run-length encoding on the data.
     * 
     * @param newData
     * @return
     */
    public static Object createPackedData(boolean[] newData) {
        // Example: [false, false, true, true, true, false] gives two chars, 0x0302 (2 gaps then 3
        // residues) and 0x0001 (1 trailing gap); an empty input gives an empty array.
        PackedDataSupport support = new PackedDataSupport();
        support.count(newData);
        support.finishCount();
        char[] array = new char[support.position];
        support.reset();
        support.fill(newData, array);
        support.finishFill(array);
        return array;
    }

    /**
     * Run-length encoder used in two passes over the same input; count() advances position exactly
     * where fill() moves to a new char, so after finishCount position is the array size. Runs
     * longer than 255 are closed at 255 and continued in the next char: a continued gap run leaves
     * a char with no residues and a continued residue run starts a char with no gaps, which is the
     * rule the readers above use to merge runs.
     */
    private static final class PackedDataSupport {
        /**
         * Index of the char being written; while counting, the number of chars closed so far.
         */
        int position = 0;
        /**
         * Encoding starts in gap state, so a leading residue gives a first char with 0 gaps.
         */
        boolean isGap = true;
        /**
         * Columns of the current run that belong to the current char.
         */
        int count = 0;

        void count(boolean[] dat) {
            for (boolean b : dat) {
                if (isGap) {
                    if (b) {
                        isGap = false;
                        count = 0;
                    }
                } else {
                    // A gap after residues closes the char, since each char holds its gaps before
                    // its residues.
                    if (!b) {
                        isGap = true;
                        ++position;
                        count = 0;
                    }
                }
                ++count;
                // The 256th column of a run does not fit in 8 bits: close the char and start the
                // next one with this column.
                if (count > 255) {
                    ++position;
                    count = 1;
                }
            }
        }

        void finishCount() {
            // A partial run still needs a char; count is 0 with isGap true only when no column was
            // seen.
            if (count != 0 || !isGap) {
                ++position;
            }
        }

        void reset() {
            position = 0;
            isGap = true;
            count = 0;
        }

        void fill(boolean[] data, char[] packedData) {
            for (boolean b : data) {
                if (isGap) {
                    if (b) {
                        // Chars start at 0 in the new array, so += places the gap count in the low
                        // byte; residue counts go to the high byte.
                        packedData[position] += count;
                        isGap = false;
                        count = 0;
                    }
                } else {
                    if (!b) {
                        packedData[position] += (count << 8);
                        isGap = true;
                        ++position;
                        count = 0;
                    }
                }
                ++count;
                // Example: 300 gaps then 1 residue give 0x00FF and then 0x012D, that is 45 gaps
                // and 1 residue.
                if (count > 255) {
                    if (isGap) {
                        packedData[position] += 255;
                    } else {
                        packedData[position] += (255 << 8);
                    }
                    ++position;
                    count = 1;
                }
            }

        }

        void finishFill(char[] packedData) {
            // Writes the last partial run into the current char.
            if (count != 0) {
                if (!isGap) {
                    count = count << 8;
                }
                packedData[position] += count;
            }
        }

    }

    /**
     * Rejects a layout whose residue columns, alignmentLength minus gaps, outnumber
     * sequenceLength.
     */
    public static void validate(Object packedData, int alignmentLength, int sequenceLength) {
        int gapCount = getGapCount(packedData, alignmentLength);
        if (sequenceLength < alignmentLength - gapCount) {
            throw new IllegalArgumentException("Alignment uses excess sequence symbols");
        }
    }

    /**
     * For char[] the gap count is the sum of all low bytes; Jumbo data computes its own count.
     */
    public static int getGapCount(Object packedData, int alignmentLength) {
        if (packedData instanceof JumboPackedData) {
            return ((JumboPackedData) packedData).getGapCount(alignmentLength);
        }
        char[] packedDataArrayTemp = (char[]) packedData;
        int gapCount = 0;
        for (int i = 0; i < packedDataArrayTemp.length; i++) {
            gapCount += (((int) packedDataArrayTemp[i]) & 255);
        }
        return gapCount;
    }

    public static int sizeOf(Object packedData) {
        if (packedData instanceof JumboPackedData) {
            return ((JumboPackedData) packedData).getEstimatedSizeInBytes();
        }
        // Two bytes per char for a plain array.
        return 2 * ((char[]) packedData).length;
    }

    public static Object clone(Object src) {
        if (src instanceof JumboPackedData) {
            return new JumboPackedData((JumboPackedData) src);
        }
        // A char[] clone is a full copy since chars are primitives; Jumbo data uses its copy
        // constructor.
        return ((char[]) src).clone();
    }

    public static String toString(Object packedData) {
        if (packedData instanceof JumboPackedData) {
            return ((JumboPackedData) packedData).toString();
        }
        // Prints each char as its int value, so the example chars [0x0302, 0x0001] show as [770,
        // 1].
        char[] array = (char[]) packedData;
        int[] asInt = new int[array.length];
        for (int i = 0; i < array.length; i++) {
            asInt[i] = (int) array[i];
        }
        return Arrays.toString(asInt);
    }

}
