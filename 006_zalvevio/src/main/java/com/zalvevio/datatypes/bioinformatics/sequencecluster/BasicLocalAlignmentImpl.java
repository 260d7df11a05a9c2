/*
 * Represents one local alignment between a main sequence and a match sequence as two packed column
 * arrays, one per side, each marking every column as residue or gap. Alongside them it keeps each
 * side's start position and the shared column count. A column can be built from boolean residue
 * arrays, from another alignment, from a per-match-position reference array, or from packed CAS
 * data. Position, residue and iterator queries all delegate to
 * PackedAlignedSequenceDataInterpreter, which decodes the packed data using the column count and
 * the side's shift. reverse() and replacePositions() rewrite both packed arrays together so that
 * they stay the same length. Static validators enforce the gap/gap column rules.
 */
package com.zalvevio.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.base.util.iterator.IntegerIterator;
import com.zalvevio.api.base.util.iterator.MovableIntegerIterator;
import com.zalvevio.api.clc.datatypes.bioinformatics.alignment.PackedAlignedSequenceDataInterpreter;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecluster.MutableLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.BasicLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.cas.CasTools;
import com.zalvevio.api.free.datatypes.lazyreference.SizeEstimateable;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequencecluster.BasicLocalAlignmentImplValue;

import java.io.ObjectStreamException;
import java.util.Arrays;

final class BasicLocalAlignmentImpl implements MutableLocalAlignment, SizeEstimateable, Replaceable {

    // Estimated size in bytes excluding the packed main and match data
    private static final int BASE_SIZE = 108;

    /**
     * Packed residue/gap columns for the main side; only PackedAlignedSequenceDataInterpreter
     * reads or writes it.
     */
    Object mainData;
    Object matchData;

    /**
     * Number of alignment columns, shared by both packed arrays and passed to every interpreter
     * call that decodes them.
     */
    int length;
    /**
     * Start position of the first aligned residue in the main sequence; the interpreter adds it
     * when turning columns into sequence positions.
     */
    int mainShift;
    int matchShift;

    public BasicLocalAlignmentImpl(int mainStart, boolean mainRes[], int matchStart, boolean matchRes[]) {
        // Validation runs before any field is set, so a rejected input leaves no half-built
        // object.
        validate(mainStart, mainRes, matchStart, matchRes);
        this.mainShift = mainStart;
        this.mainData = PackedAlignedSequenceDataInterpreter.createPackedData(mainRes);
        this.matchShift = matchStart;
        this.matchData = PackedAlignedSequenceDataInterpreter.createPackedData(matchRes);
        this.length = mainRes.length;
    }

    public BasicLocalAlignmentImpl(int[] reference) {
        setSequenceData(reference);
    }

    public BasicLocalAlignmentImpl(BasicLocalAlignment bla) {
        // Keeps the source's own start positions; the four-argument form allows the alignment to
        // be placed elsewhere.
        this(bla, bla.getMainStartPosition(), bla.getMatchStartPosition());
    }

    public BasicLocalAlignmentImpl(BasicLocalAlignment bla, int mainShift, int matchShift) {
        this.mainShift = mainShift;
        this.matchShift = matchShift;
        this.length = bla.getMatchLength();
        // A same-class source passes its packed data through the interpreter's clone; any other
        // implementation is rebuilt column by column from its residue arrays over columns 0 to
        // length.
        if (bla instanceof BasicLocalAlignmentImpl) {
            BasicLocalAlignmentImpl blai = (BasicLocalAlignmentImpl) bla;
            this.mainData = PackedAlignedSequenceDataInterpreter.clone(blai.mainData);
            this.matchData = PackedAlignedSequenceDataInterpreter.clone(blai.matchData);
        } else {
            this.mainData = PackedAlignedSequenceDataInterpreter.createPackedData(bla.getMainResidues(0, length));
            this.matchData = PackedAlignedSequenceDataInterpreter.createPackedData(bla.getMatchResidues(0, length));
        }
    }

    BasicLocalAlignmentImpl(int mainShift, CasTools.PackedLocalAlignmentInfo pla) {
        this.mainShift = mainShift;
        this.matchShift = pla.getMatchStart();
        this.length = pla.getMatchLength();
        // The packed data from the CAS info is assigned directly; unlike the copy constructor, no
        // clone call is made here.
        this.mainData = pla.getMainData();
        this.matchData = pla.getMatchData();
    }

    /**
     * Rejects negative starts, an empty alignment and sides of different lengths, then checks
     * gap/gap placement.
     */
    private static void validate(int mainStart, boolean mainRes[], int matchStart, boolean matchRes[]) {
        if (mainStart < 0) {
            throw new IllegalArgumentException("MainStart is negative. Value: " + mainStart);
        }

        if (matchStart < 0) {
            throw new IllegalArgumentException("MatchStart is negative. Value: " + matchStart);
        }

        if (mainRes.length == 0) {
            throw new IllegalArgumentException("Cannot create empty local alignment");
        }

        if (mainRes.length != matchRes.length) {
            throw new IllegalArgumentException("mainRes and matchRes must have same length");
        }

        validateGaps(mainRes, matchRes);
    }

    /**
     * Two rules: the last column may not be gap on both sides, and a gap/gap column may be
     * followed only by a column with no main residue. Example: main [T,F,T], match [T,F,T] fails
     * at i=2, reporting index 1. The full arrays go into the message only below 1000 columns,
     * which keeps messages short for long alignments.
     */
    private static void validateGaps(boolean[] mainRes, boolean[] matchRes) {
        boolean insideGapGap = false;
        for (int i = 0; i < mainRes.length; i++) {
            if (i == mainRes.length - 1 && !mainRes[i] && !matchRes[i]) {
                if (mainRes.length < 1000) {
                    throw new IllegalArgumentException("Local alignment ends in a gap/gap alignment column. Main: " + Arrays.toString(mainRes) + ", match: " + Arrays.toString(matchRes));
                } else {
                    throw new IllegalArgumentException("Local alignment ends in a gap/gap alignment column. Main: " + mainRes[i] + ", match: " + matchRes[i]);
                }
            }
            if (insideGapGap && mainRes[i]) {
                if (mainRes.length < 1000) {
                    throw new IllegalArgumentException("Local alignment has a gap/gap alignment column followed by a column with a main residue at index '" + (i - 1) + "' main: " + Arrays.toString(mainRes) + ", match: " + Arrays.toString(matchRes));
                } else {
                    throw new IllegalArgumentException("Local alignment has a gap/gap alignment column followed by a column with a main residue at index '" + (i - 1) + "' main: " + mainRes[i] + ", match: " + matchRes[i]);
                }
            }
            insideGapGap = (!mainRes[i] && !matchRes[i]);
        }
    }

    static void validate(int matchSequenceLength, int mainStart, boolean[] mainRes, int matchStart, boolean[] matchRes) {
        validate(mainStart, mainRes, matchStart, matchRes);

        // The aligned match symbols must fit after matchStart. Example: a match sequence of 10
        // symbols, matchStart 7 and 4 true entries give 11 > 10, so this throws.
        int matchSymbols = ArrayTools.countOccurrences(matchRes, true);
        if (matchSequenceLength < matchStart + matchSymbols) {
            throw new IllegalArgumentException("Excess match symbols required by matchStart and matchRes. Actual symbols: " + matchSequenceLength + ". Match start: " + matchStart + ". Aligned symbols: " + matchSymbols);
        }
    }

    void validate(int matchSequenceLength) {
        // Checks the packed match data against the part of the match sequence that lies after this
        // alignment's start.
        PackedAlignedSequenceDataInterpreter.validate(matchData, length, matchSequenceLength - matchShift);
    }

    @Override
    public int getEstimatedSizeInBytes() {
        // The fixed part is added to the interpreter's size of each packed array.
        return BASE_SIZE + PackedAlignedSequenceDataInterpreter.sizeOf(mainData) + PackedAlignedSequenceDataInterpreter.sizeOf(matchData);
    }

    public BasicLocalAlignmentImpl createObject() {
        // A copy that keeps both start positions, through the copy constructor's clone path.
        return new BasicLocalAlignmentImpl(this);
    }

    /**
     * Mirrors the alignment onto the reverse of both sequences. The new start is the sequence
     * length minus the old exclusive end; for example, main length 100 and main end 40 give
     * mainShift 60. Both ends are read before the packed data is reversed. The old main start is
     * saved first because createReverseInfo walks main positions from the original start, and
     * mainShift has already been overwritten at that point.
     */
    public void reverse(int matchSequenceLength, int mainSequenceLength, int[] globalGaps) {
        int oldMainShift = mainShift;
        this.mainShift = mainSequenceLength - getMainEndPosition();
        this.matchShift = matchSequenceLength - getMatchEndPosition();

        // The reverse info depends on the old column count, so the new length is computed only
        // after it is built.
        int[] reverseInfo = createReverseInfo(oldMainShift, length, globalGaps, getMainAlternatingResidueGapCountIterator(), getMatchSequencePositionIterator());

        this.length = calculateLength(reverseInfo);
        mainData = PackedAlignedSequenceDataInterpreter.reverse(mainData, reverseInfo, length);
        matchData = PackedAlignedSequenceDataInterpreter.reverse(matchData, reverseInfo, length);
    }

    /**
     * Builds one entry per old column. A value of 0 means a main residue column, a positive n
     * means the column expands to n columns, and -1 means the column is dropped.
     */
    static int[] createReverseInfo(int mainShift, int length, int[] globalGaps, IntegerIterator mainAlternatingResidueGapCountIterator, MovableIntegerIterator matchSequencePositionIterator) {
        int[] reverseInfo = createReverseInfoBasedOnMain(mainShift, length, globalGaps, mainAlternatingResidueGapCountIterator);
        updateReverseInfoBasedOnMatch(reverseInfo, matchSequencePositionIterator);
        return reverseInfo;
    }

    /**
     * Example: [0,1,3,-1,0] gives 1+1+3+0+1 = 6 columns.
     */
    static int calculateLength(int[] reverseInfo) {
        int length = 0;
        for (int i = 0; i < reverseInfo.length; i++) {
            int currentInfo = reverseInfo[i];
            if (currentInfo == 0) {
                length++;
            } else if (currentInfo > 0) {
                length += currentInfo;
            } //else: easy to leave out: reverseinfo = -1, i.e. gap/gap
        }
        return length;
    }

    /**
     * Walks the match positions in step with the main-based info, where a negative position means
     * a match gap. A column that is gap on both sides is marked -1 unless a main-gap/match-residue
     * column already occurred since the last main residue. afterGapRes records that case and is
     * reset at each main residue.
     */
    private static void updateReverseInfoBasedOnMatch(int[] reverseInfo, MovableIntegerIterator matchSequencePositionIterator) {
        int i = 0;
        boolean afterGapRes = false;
        while (matchSequencePositionIterator.hasNext()) { //convert to gap/gap column if it is a result of a gap/gap column in the matchList
            boolean matchRes = (0 <= matchSequencePositionIterator.next());
            boolean mainRes = (reverseInfo[i] == 0);
            if (!mainRes) { //if main has a gap in this column
                if (!matchRes && !mainRes && !afterGapRes) {
                    reverseInfo[i] = -1;
                }
                if (matchRes) {
                    afterGapRes = true;
                }
            } else {
                afterGapRes = false;
            }
            i++;
        }
    }

    /**
     * Residue runs (non-negative counts) leave zeros and advance mainPos. A gap run of g columns
     * at mainPos is checked against the number of times mainPos appears in globalGaps. The first
     * g-1 columns get 1, and the last gets the surplus plus one. Example: g=2 with 4 global gaps
     * gives [1,3], that is 4 columns. Fewer global gaps than local ones throws.
     */
    private static int[] createReverseInfoBasedOnMain(int mainShift, int length, int[] globalGaps, IntegerIterator mainAlternatingResidueGapCountIterator) {
        int[] reverseInfo = new int[length];
        int mainPos = mainShift;
        int i = 0;
        while (mainAlternatingResidueGapCountIterator.hasNext()) {
            int gapOrRes = mainAlternatingResidueGapCountIterator.next();
            if (gapOrRes < 0) {
                int gaps = -gapOrRes;
                int globalOccurrences = countOccurrences(globalGaps, mainPos);
                if (gaps > globalOccurrences) {
                    throw new IllegalStateException("Fewer gaps globally than locally: '" + globalOccurrences + " < " + gaps + "' at mainPos '" + mainPos + "'");
                }
                Arrays.fill(reverseInfo, i, (i + gaps) - 1, 1);
                reverseInfo[(i + gaps) - 1] = (globalOccurrences - gaps) + 1;
                i += gaps;
            } else {
                mainPos += gapOrRes;
                i += gapOrRes;
            }
        }
        return reverseInfo;
    }

    /**
     * Arrays.binarySearch requires globalGaps to be sorted ascending. The search may land anywhere
     * inside a run of equal values, so it scans both ways. Example: [3,5,5,5,8] with mainPos 5
     * gives 3, and a value not present gives 0.
     */
    private static int countOccurrences(int[] globalGaps, int mainPos) {
        int count = 0;
        int idx = Arrays.binarySearch(globalGaps, mainPos);
        if (0 <= idx) {
            count = 1;
            while ((idx + count < globalGaps.length) && (globalGaps[idx + count] == mainPos)) {
                count++;
            }
            while ((--idx >= 0) && (globalGaps[idx] == mainPos)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Entry i describes match position i. A non-negative value is the aligned main position. A
     * negative value v marks a match residue against a main gap placed after main position -(v+2).
     * Leading and trailing negative entries are trimmed, and the scans assume at least one
     * non-negative entry.
     */
    private void setSequenceData(int[] reference) {
        int start;
        for (start = 0; reference[start] < 0; start++) {
        }

        int end;
        for (end = reference.length; reference[end - 1] < 0; end--) {
        }

        int length = 0;
        int firstMainPos = reference[start];
        int lastRef = firstMainPos - 1;
        // The first pass only counts columns: each inserted match residue adds 1, and each main
        // position adds the distance from the previous one. That distance also covers skipped main
        // positions, which become main-residue/match-gap columns.
        for (int i = start; i < end; i++) {
            if (reference[i] < 0) {
                length++;
            } else {
                length += reference[i] - lastRef;
                lastRef = reference[i];
            }
        }

        boolean mainRes[] = new boolean[length];
        boolean matchRes[] = new boolean[length];

        int p = 0;
        lastRef = firstMainPos - 1;
        // Example: [-1,4,6,-8,7] gives start 1, end 5 and 5 columns, with main [T,T,T,F,T] and
        // match [T,F,T,T,T]. The resulting mainShift is 4 and matchShift is 1.
        for (int i = start; i < end; i++) {
            if (reference[i] < 0) {
                for (int j = 0; j < -(reference[i] + 2) - lastRef; j++) {
                    mainRes[p] = true;
                    p++;
                }
                lastRef = -(reference[i] + 2);
                matchRes[p] = true;
                p++;
            } else {
                for (int j = 0; j < reference[i] - lastRef; j++) {
                    mainRes[p] = true;
                    p++;
                }
                // The aligned match residue goes in the last column just filled, so skipped main
                // positions come first as match-gap columns.
                matchRes[p - 1] = true;
                lastRef = reference[i];
            }
        }

        mainData = PackedAlignedSequenceDataInterpreter.createPackedData(mainRes);
        mainShift = firstMainPos;
        this.length = mainRes.length;
        matchData = PackedAlignedSequenceDataInterpreter.createPackedData(matchRes);
        // The first non-negative index becomes the match start, because trimmed leading entries
        // are unaligned match positions.
        matchShift = start;
    }

    public final int getMatchLength() {
        return length;
    }

    public final int getMainStartPosition() {
        return mainShift;
    }

    public final int getMainEndPosition() {
        return getEndPosition(mainData, mainShift);
    }

    /**
     * Uses the interpreter's first residue/gap run, where a negative value counts gaps. If main
     * starts with a residue, the result is 0. Otherwise it is 1, plus the leading match gap count
     * when match also starts with gaps.
     */
    public int getMatchStartOffset() {
        int firstResidueGapMain = PackedAlignedSequenceDataInterpreter.getFirstResidueGapCount(mainData);
        if (firstResidueGapMain >= 0) {
            return 0;
        }
        int firstResidueGapMatch = PackedAlignedSequenceDataInterpreter.getFirstResidueGapCount(matchData);
        return (firstResidueGapMatch < 0 ? -firstResidueGapMatch : 0) + 1;
    }

    public int getMatchEndOffset() {
        int lastResGap = PackedAlignedSequenceDataInterpreter.getLastResidueGapCount(mainData);
        // A negative last run of the main side is a trailing gap count and becomes the offset; a
        // trailing residue run gives 0.
        return lastResGap >= 0 ? 0 : -lastResGap;
    }

    public final int getMatchStartPosition() {
        return matchShift;
    }

    public final int getMatchEndPosition() {
        return getEndPosition(matchData, matchShift);
    }

    public final int getMainIndex(int position) {
        return PackedAlignedSequenceDataInterpreter.getSequencePosition(mainData, length, mainShift, position);
    }

    public final int getMatchIndex(int position) {
        return PackedAlignedSequenceDataInterpreter.getSequencePosition(matchData, length, matchShift, position);
    }

    /**
     * Returns the exclusive end from the last column. A gap column's negative value v decodes to
     * position -(v+2). Example: -9 decodes to 7, giving an end of 8.
     */
    private int getEndPosition(Object data, int shift) {
        int pos = PackedAlignedSequenceDataInterpreter.getSequencePosition(data, length, shift, length - 1);
        if (pos < 0) {
            pos = -(pos + 2);
        }
        return pos + 1;
    }

    public final boolean[] getMainResidues(int start, int end) {
        return PackedAlignedSequenceDataInterpreter.getResidues(mainData, length, mainShift, start, end);
    }

    public final boolean[] getMatchResidues(int start, int end) {
        return PackedAlignedSequenceDataInterpreter.getResidues(matchData, length, matchShift, start, end);
    }

    public final IntegerIterator getMainAlternatingResidueGapCountIterator() {
        return PackedAlignedSequenceDataInterpreter.getAlternatingResidueGapCountIterator(mainData);
    }

    public final IntegerIterator getMatchAlternatingResidueGapCountIterator() {
        return PackedAlignedSequenceDataInterpreter.getAlternatingResidueGapCountIterator(matchData);
    }

    public final MovableIntegerIterator getMainSequencePositionIterator() {
        return PackedAlignedSequenceDataInterpreter.getSequencePositionIterator(mainData, length, mainShift);
    }

    public final MovableIntegerIterator getMatchSequencePositionIterator() {
        return PackedAlignedSequenceDataInterpreter.getSequencePositionIterator(matchData, length, matchShift);
    }

    public void fillMainSequencePositions(int srcOffset, int[] dst, int dstOffset, int count) {
        PackedAlignedSequenceDataInterpreter.fillSequencePositions(mainData, length, mainShift, srcOffset, dst, dstOffset, count);
    }

    public void fillMatchSequencePositions(int srcOffset, int[] dst, int dstOffset, int count) {
        PackedAlignedSequenceDataInterpreter.fillSequencePositions(matchData, length, matchShift, srcOffset, dst, dstOffset, count);
    }

    public int getMainResidueCount() {
        return length - PackedAlignedSequenceDataInterpreter.getGapCount(mainData, length);
    }

    public int getMatchResidueCount() {
        return length - PackedAlignedSequenceDataInterpreter.getGapCount(matchData, length);
    }

    public final int setMainStartPosition(int startPos) {
        int oldStartPos = mainShift;
        this.mainShift = startPos;
        return oldStartPos;
    }

    public final int setMatchStartPosition(int startPos) {
        int oldStartPos = matchShift;
        this.matchShift = startPos;
        return oldStartPos;
    }

    public final void replacePositions(int startPos, int endPos, boolean[] newMainResidues, boolean[] newMatchResidues) {
        // Both sides are replaced using the old column count, so length is updated only after both
        // calls; updating it earlier would make the match side decode with the wrong length.
        PackedAlignedSequenceDataInterpreter.ReplaceResult mainRR = PackedAlignedSequenceDataInterpreter.replacePositions(mainData, length, mainShift, startPos, endPos, newMainResidues);
        mainData = mainRR.performDataChange(mainData);

        PackedAlignedSequenceDataInterpreter.ReplaceResult matchRR = PackedAlignedSequenceDataInterpreter.replacePositions(matchData, length, matchShift, startPos, endPos, newMatchResidues);
        matchData = matchRR.performDataChange(matchData);

        // The column count moves by the main side's reported change.
        length += mainRR.lengthChange;
    }

    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        // Matches only this exact class, since the packed data is compared through the
        // interpreter's own equality.
        if (obj == null || obj.getClass() != BasicLocalAlignmentImpl.class) {
            return false;
        }
        BasicLocalAlignmentImpl other = (BasicLocalAlignmentImpl) obj;
        return mainShift == other.mainShift
                && matchShift == other.matchShift
                && PackedAlignedSequenceDataInterpreter.equals(mainData, other.mainData)
                && PackedAlignedSequenceDataInterpreter.equals(matchData, other.matchData);
    }

    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal alignments get equal hashes.
        int result = 19;
        result = 31 * result + mainShift;
        result = 31 * result + matchShift;
        result = 31 * result + PackedAlignedSequenceDataInterpreter.hashCode(mainData);
        result = 31 * result + PackedAlignedSequenceDataInterpreter.hashCode(matchData);
        return result;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("BasicLocalAlignmentImpl[");
        sb.append("match length=").append(length);
        sb.append(", mainShift=").append(getMainStartPosition());
        sb.append(", matchShift=").append(getMatchStartPosition());
        sb.append(", mainResGaps=");
        // Residue and gap runs are printed rather than raw packed data, which keeps the output
        // readable.
        BasicLocalAlignmentImplTools.appendResidueGapCounts(sb, getMainAlternatingResidueGapCountIterator());
        sb.append(", matchResGaps=");
        BasicLocalAlignmentImplTools.appendResidueGapCounts(sb, getMatchAlternatingResidueGapCountIterator());
        sb.append("]");
        return sb.toString();
    }


    // ----------------------------------------------- Serial persistification ----------------------------------------------- //

    BasicLocalAlignmentImpl() {
    }

    @Override
    public void restoreState(Object o) throws ObjectStreamException {
        // Used with the no-argument constructor; all five fields come from the stored value, and
        // nothing is validated again.
        BasicLocalAlignmentImplValue value = (BasicLocalAlignmentImplValue) o;
        mainData = value.mainData;
        mainShift = value.mainShift;
        matchData = value.matchData;
        matchShift = value.matchShift;
        length = value.length;
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        // Stores every field needed to rebuild the alignment, with the packed data objects put
        // into the value as they are.
        BasicLocalAlignmentImplValue value = new BasicLocalAlignmentImplValue();
        value.mainShift = mainShift;
        value.matchShift = matchShift;
        value.length = length;
        value.mainData = mainData;
        value.matchData = matchData;
        return value;
    }
}
