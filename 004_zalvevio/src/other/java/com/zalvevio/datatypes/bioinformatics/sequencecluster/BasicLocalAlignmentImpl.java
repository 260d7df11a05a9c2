/*
 * Stores a local alignment between a main and a match sequence as two packed residue/gap column
 * arrays, a start position on each sequence and the number of columns. Instances are built in one
 * of four ways: from validated parallel boolean columns, from an array mapping match positions to
 * main positions, by copying another alignment, or from prepacked data. Every query and edit
 * passes the packed arrays, together with length and the matching shift, to
 * PackedAlignedSequenceDataInterpreter for decoding. reverse changes both shifts, the length and
 * both packed arrays together, using a per-column info array built first from the main gap runs
 * and then from the match residues. Serialization goes through a BasicLocalAlignmentImplValue
 * written by writeReplace and read back by restoreState.
 */
package com.zalvevio.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.base.util.iterator.IntegerIterator;
import com.zalvevio.api.base.util.iterator.MovableIntegerIterator;
import com.zalvevio.api.clc.datatypes.bioinformatics.alignment.PackedAlignedSequenceDataInterpreter;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.BasicLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.cas.CasTools;
import com.zalvevio.api.free.datatypes.lazyreference.SizeEstimateable;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequencecluster.BasicLocalAlignmentImplValue;

import java.io.ObjectStreamException;
import java.util.Arrays;

/**
 * Instances are mutable: reverse, replacePositions and the start-position setters change fields in
 * place, so anything holding a reference sees those edits.
 */
final class BasicLocalAlignmentImpl implements ChildLocalAlignment, SizeEstimateable, Replaceable
{

    /** packed residue/gap data of the main sequence */
    Object mainData;
    /** start positions on the main and match sequences */
    int mainShift, matchShift;
    /** matchLength of alignment (includes gaps) */
    int length;
    /** packed residue/gap data of the match sequence */
    Object matchData;

    /**
     * Validation runs before any packing, so rejected input throws before any field is assigned;
     * length comes from mainRes, which validation has made equal in size to matchRes.
     */
    public BasicLocalAlignmentImpl(int mainStart, boolean[] mainRes, int matchStart, boolean[] matchRes)
    {
        validate(mainStart, mainRes, matchStart, matchRes) ;
        mainShift = mainStart ;
        mainData = PackedAlignedSequenceDataInterpreter.createPackedData(mainRes) ;
        matchShift = matchStart ;
        matchData = PackedAlignedSequenceDataInterpreter.createPackedData(matchRes) ;
        length = mainRes.length;
    }

    /**
     * The array is indexed by match position and holds the aligned main position; no validation is
     * applied to this input.
     */
    public BasicLocalAlignmentImpl(int[] data)
    {
        setSequenceData(data) ;
    }

    public BasicLocalAlignmentImpl(BasicLocalAlignment i)
    {
        this(i, i.getMainStartPosition(), i.getMatchStartPosition()) ;
    }
    /**
     * When the source is this same class, its packed arrays are cloned directly; any other
     * implementation is unpacked into residue flags over all of its columns and then repacked.
     */
    public BasicLocalAlignmentImpl(BasicLocalAlignment i, int mainNewStart, int matchNewStart)
    {
        mainShift = mainNewStart ;
        matchShift = matchNewStart ;
        length = i.getMatchLength() ;        
        if (i instanceof BasicLocalAlignmentImpl) {
            BasicLocalAlignmentImpl bla = (BasicLocalAlignmentImpl)i ;
            mainData = PackedAlignedSequenceDataInterpreter.clone(bla.mainData) ;
            matchData = PackedAlignedSequenceDataInterpreter.clone(bla.matchData) ;
        } else {
            mainData = PackedAlignedSequenceDataInterpreter.createPackedData(i.getMainResidues(0, length)) ;
            matchData = PackedAlignedSequenceDataInterpreter.createPackedData(i.getMatchResidues(0, length)) ;
        }
    }

    /**
     * The packed data objects from info are stored as they are, without cloning or validation.
     */
    BasicLocalAlignmentImpl(int mainStart, CasTools.PackedLocalAlignmentInfo info)
    {
        mainShift = mainStart ;
        matchShift = info.getMatchStart() ;
        length = info.getMatchLength() ;
        mainData = info.getMainData() ;
        matchData = info.getMatchData() ;
    }

    private static void validate(final int mainStart, final boolean[] mainRes, final int matchStart, final boolean[] matchRes)
    {
        if (mainStart < 0) {
            throw new IllegalArgumentException("MainStart is negative. Value: " + mainStart) ;
        }
        if (matchStart < 0) {
            throw new IllegalArgumentException("MatchStart is negative. Value: " + matchStart) ;
        }
        if (mainRes.length == 0) {
            throw new IllegalArgumentException("Cannot create empty local alignment") ;
        }
        if (mainRes.length != matchRes.length) {
            throw new IllegalArgumentException("mainRes and matchRes must have same length") ;
        }
        validateGaps(mainRes, matchRes) ;
    }

    /**
     * A gap/gap column may never be the last column, and the column after it may not hold a main
     * residue. For example, main [T,F,F] with match [T,F,T] passes, but main [T,F,T] with match
     * [T,F,T] throws at index 1.
     */
    private static void validateGaps(final boolean[] mainRes, final boolean[] matchRes)
    {
        boolean preGap = false ;
        for (int i = 0 ; i < mainRes.length ; i++) {
            if (i == mainRes.length-1) {
                if (!mainRes[i] && !matchRes[i]) {
                    throw new IllegalArgumentException("Local alignment ends in a gap/gap alignment column. Main: " +
                            Arrays.toString(mainRes) + ", match: " + Arrays.toString(matchRes)) ;
                }
            }
            if (preGap && mainRes[i]) {
                throw new IllegalArgumentException(
                        "Local alignment has a gap/gap alignment column followed by a column with a main residue at index '" + (i-1) +
                        "' main: " + Arrays.toString(mainRes) +
                        ", match: " + Arrays.toString(matchRes)) ;
            }
            preGap = ! mainRes[i] && ! matchRes[i] ;
        }
    }

    /**
     * Also requires that the match residues fit inside the match sequence. For example, with
     * matchLength 10, matchStart 8 and 3 true entries in matchRes, 8 + 3 = 11 > 10, so it throws.
     */
    static void validate(int matchLength, int mainStart, boolean[] mainRes, int matchStart, boolean[] matchRes)
    {
        validate(mainStart, mainRes, matchStart, matchRes) ;
        int nMatchBases = ArrayTools.countOccurrences(matchRes, true) ;
        if (matchLength < matchStart + nMatchBases) {
            throw new IllegalArgumentException(
                    "Excess match symbols required by matchStart and matchRes. Actual symbols: " +
                    matchLength + ". Match start: " + matchStart + ". Aligned symbols: " + nMatchBases) ;
        }
    }

    void validate(int testMatchLength)
    {
        // The interpreter is given only the part of the match sequence that lies after matchShift.
        PackedAlignedSequenceDataInterpreter.validate(matchData, length, testMatchLength - matchShift) ;
    }

    public int getEstimatedSizeInBytes()
    {
        // The estimate is a fixed 108 bytes plus the interpreter's size for each of the two packed
        // arrays.
        return 108 + PackedAlignedSequenceDataInterpreter.sizeOf(mainData) + PackedAlignedSequenceDataInterpreter.sizeOf(matchData) ;
    }

    public BasicLocalAlignmentImpl createObject()
    {
        return new BasicLocalAlignmentImpl(this);
    }

    /**
     * Mirrors the alignment into a coordinate system whose ends are given by the two min
     * positions, and pads main gap runs up to the global gap counts in fastGaps. fastGaps is
     * searched with binary search, so it must be sorted in ascending order.
     */
    public void reverse(int matchMinPosition, int mainMinPosition, int[] fastGaps)
    {
        // The original main start is saved because mainShift is overwritten before the reverse
        // info is built, and that info walks main positions from the old start.
        int parentMainShift = mainShift ;
        // The right-hand side is evaluated while the old shift is still set. For example, with
        // mainMinPosition 100 and an old main end of 30, the new start is 70.
        mainShift = mainMinPosition - getMainEndPosition() ;
        matchShift = matchMinPosition - getMatchEndPosition() ;
        // The main iterator yields run counts, so it does not depend on the shift. The match
        // iterator is created after matchShift has changed, but only the sign of its values is
        // read.
        int[] tmpReverseInfo = createReverseInfo(parentMainShift, length,
                fastGaps,
                getMainAlternatingResidueGapCountIterator(),
                getMatchSequencePositionIterator()) ;
        // The new length must be known before the data is reversed, because both interpreter calls
        // take it.
        length = calculateLength(tmpReverseInfo) ;
        mainData = PackedAlignedSequenceDataInterpreter.reverse(
                mainData, tmpReverseInfo, length) ;
        matchData = PackedAlignedSequenceDataInterpreter.reverse(
                matchData, tmpReverseInfo, length) ;
    }

    /**
     * The info array has one entry per old column. An entry of 0 marks a main residue column; a
     * positive value is the number of new columns that the gap column expands to; -1 marks a
     * column that contributes no columns.
     */
    static int[] createReverseInfo(int parentMainShift, int length, int[] fastGaps, IntegerIterator localMainGaps, MovableIntegerIterator matchPositions)
    {
        int[] tmpReverseInfo = createReverseInfoBasedOnMain(
                parentMainShift, length,
                fastGaps,
                localMainGaps) ;
        updateReverseInfoBasedOnMatch(tmpReverseInfo, matchPositions) ;
        return tmpReverseInfo ;
    }

    /**
     * Entries of 0 add one column, positive entries add their value and negative entries add
     * nothing. For example, [0,1,2,-1,0] gives 1+1+2+0+1 = 5.
     */
    static int calculateLength(int tmpReverseInfo[])
    {
        int newLength = 0 ;
        for (int i = 0 ; i < tmpReverseInfo.length ; i++) {
            int currentInfo = tmpReverseInfo[i] ;
            if (currentInfo == 0) {
                newLength++ ;
            }
            else if (currentInfo > 0) {
                newLength += currentInfo ;
            }
        }
        return newLength ;
    }

    /**
     * Inside each main gap run, every gap/gap column that comes before the first match residue of
     * the run is set to -1. Once a match residue has been seen, later columns in the run keep
     * their padding until a main residue column resets the flag.
     */
    private static void updateReverseInfoBasedOnMatch(int[] tmpReverseInfo,
                                                      MovableIntegerIterator matchPositions)
    {
        int currentIndex = 0 ;
        boolean lastJoinedGap = false ;
        while (matchPositions.hasNext()) {
            // A non-negative position means the match has a residue in this column; gap columns
            // yield negative positions.
            boolean matchResidue = (matchPositions.next() >= 0) ;
            boolean zeroInfo = (tmpReverseInfo[currentIndex] == 0) ;
            if (zeroInfo) {
                lastJoinedGap = false ;
            } else {
                if (!matchResidue && !lastJoinedGap) {
                    tmpReverseInfo[currentIndex] = -1 ;
                }
                if (matchResidue) {
                    lastJoinedGap = true ;
                }
            }
            currentIndex++ ;
        }
    }

    /**
     * The output is indexed by old column. Residue runs advance both the main position and the
     * column index and leave their entries at 0.
     */
    private static int[] createReverseInfoBasedOnMain(int parentMainShift,
                                                      int length,
                                                      int[] fastGaps,
                                                      IntegerIterator localMainGaps)
    {
        int[] ret = new int[length] ;
                                        
        int mainPos = parentMainShift ;
        int retIndex = 0 ;

        while (localMainGaps.hasNext()) {
            int countWithSign = localMainGaps.next() ;
            if (countWithSign < 0) {
                int gapCount = -countWithSign ;
                // The global gap count at a main position is how many times that position occurs
                // in fastGaps.
                int globalGapCountAtPosition = countOccurrences(fastGaps, mainPos) ;
                if (gapCount > globalGapCountAtPosition) {
                    throw new IllegalStateException(
                            "Fewer gaps globally than locally: '" +
                            globalGapCountAtPosition + " < " + gapCount +
                            "' at mainPos '" + mainPos + "'") ;
                }
                // The first gapCount-1 entries become 1 and the last absorbs the rest, so the
                // whole run totals the global count. For example, 2 local gaps with 3 global gaps
                // give [1, 2].
                Arrays.fill(ret, retIndex, retIndex + gapCount - 1, 1) ;
                ret[retIndex + gapCount - 1] = globalGapCountAtPosition - gapCount + 1 ;
                retIndex += gapCount ;
            } else {
                mainPos += countWithSign ;
                retIndex += countWithSign ;
            }
        }
        return ret ;
    }

    private static int countOccurrences(int[] v, int index)
    {
        int count = 0 ;
        // After binary search finds any matching element, the code scans forward and backward to
        // count the full block of equal values. For example, searching 5 in [3,5,5,5,8] returns 3,
        // and a missing value returns 0.
        int i = Arrays.binarySearch(v, index) ;
        if (0 <= i) {
            for (count++ ; i + count < v.length && v[i + count] == index ; count++) ;
            for (i-- ; i >= 0 && v[i] == index ; i--, count++) ;
        }
        return count ;
    }

    /** Calculate initial length, mainShift, matchShift, mainData and matchData */
    private void setSequenceData(int[] i)
    {
        /*
        skip leading and trailing negative entries, then count the alignment columns
         */
        int start = 0 ;
        // Skipping leading negatives ensures that i[start] is a main position, which both counting
        // passes use as their anchor.
        while (i[start] < 0) {
            start++ ;
        }

        int end = i. length ;
        while (i[end - 1] < 0) {
            end -- ;
        }

        {
            // The first pass only counts columns so that the two residue arrays can be allocated.
            // It relies on the field length still being 0, as it is in a new object.
            int current = start;
            int gap = i[current] - 1; // last main position seen
            while (current < end) {
                if (0 <= i[current]) {
                    // A jump in main position adds one column for each skipped main residue, where
                    // the match has a gap, plus one for the aligned pair. For example, going from
                    // 5 to 8 adds 3.
                    length += i[current] - gap;
                    gap = i[current];
                } else {
                    length++;
                }
                current++;
            }

        }

        boolean[] mainRes = new boolean[length];
        boolean[] matchRes = new boolean[length];

        int current = start ;
        // The second pass fills the columns. For example, [5,-7,6] gives main [T,F,T] and match
        // [T,T,T], and [5,8] gives main [T,T,T,T] and match [T,F,F,T].
        int lastPos = i[current] - 1; // i[current] is the first main position
        int curIOnMainAlignment = 0 ;
        while (current < end) {
            if (0 <= i[current]) {
                for (int gap = 0; gap < i[current] - lastPos; gap++) {
                    mainRes[curIOnMainAlignment] = true;
                    curIOnMainAlignment++;
                }
                lastPos = i[current];
                // The match residue is set on the last main column just written, so it is aligned
                // to that main position.
                matchRes[curIOnMainAlignment - 1] = true;
            } else {
                // negative entries encode the main position as -(position + 2)
                for (int gap = 0; gap < (-(i[current] + 2) - lastPos); gap++) {
                    mainRes[curIOnMainAlignment] = true;
                    curIOnMainAlignment++;
                }
                lastPos = -(i[current] + 2);
                // An insertion column holds a match residue opposite a main gap; mainRes stays
                // false there.
                matchRes[curIOnMainAlignment] = true;
                curIOnMainAlignment++;
            }
            current++;
        }
        mainData = PackedAlignedSequenceDataInterpreter.createPackedData(mainRes) ;
        mainShift = i[start] ; // i[start] is the first main position
        length = mainRes.length ;
        matchData = PackedAlignedSequenceDataInterpreter.createPackedData(matchRes) ;
        // The match start is the number of leading entries skipped, which is the first match
        // position that has a main position.
        matchShift = start ;
    }

    public final int getMatchLength()
    {
        return length ;
    }

    public final int getMainStartPosition()
    {
        return mainShift ;
    }
    public final int getMainEndPosition()
    {
        return getEndPosition(mainData, mainShift) ;
    }

    /**
     * If the main's first count is non-negative, the result is 0. Otherwise the match's first
     * count is used: a negative count gives its magnitude plus 1, and any other value gives 1.
     */
    public int getMatchStartOffset()
    {
        int gapCount = PackedAlignedSequenceDataInterpreter.getFirstResidueGapCount(mainData) ;
        if (gapCount >= 0)
        {
            return 0 ;
        }
        gapCount = PackedAlignedSequenceDataInterpreter.getFirstResidueGapCount(matchData) ;
        return (gapCount < 0 ? -gapCount : 0) + 1 ;
    }

    public int getMatchEndOffset()
    {
        int gapCount ;
        // A negative last count on the main is returned as its magnitude; otherwise the result is
        // 0.
        return ((gapCount = PackedAlignedSequenceDataInterpreter.getLastResidueGapCount(mainData)) >= 0)
            ? 0 : -gapCount ;
    }

    public final int getMatchStartPosition()
    {
        return matchShift ;
    }

    public final int getMatchEndPosition()
    {
        return getEndPosition(matchData, matchShift) ;
    }

    public final int getMainIndex(int position)
    {
        return PackedAlignedSequenceDataInterpreter.getSequencePosition(mainData, length, mainShift, position) ;
    }

    public final int getMatchIndex(int position)
    {
        return PackedAlignedSequenceDataInterpreter.getSequencePosition(matchData, length, matchShift, position) ;
    }

    /**
     * Gets the position of the last column and returns the exclusive end. A negative result is
     * decoded as -(r+2), the same encoding used for gap columns in setSequenceData; for example,
     * -7 decodes to 5, giving an end of 6.
     */
    private int getEndPosition(Object data, int startPosition)
    {
        int result = PackedAlignedSequenceDataInterpreter.getSequencePosition(data, length, startPosition, length-1) ;
        if (result < 0) {
            result = - (result + 2) ;
        }
        return result + 1 ;
    }

    public final boolean[] getMainResidues(int offset, int noBases)
    {
        return PackedAlignedSequenceDataInterpreter.getResidues(mainData, length, mainShift, offset, noBases) ;
    }

    public final boolean[] getMatchResidues(int offset, int noBases)
    {
        return PackedAlignedSequenceDataInterpreter.getResidues(matchData, length, matchShift, offset, noBases) ;
    }

    public final IntegerIterator getMainAlternatingResidueGapCountIterator()
    {
        return PackedAlignedSequenceDataInterpreter.getAlternatingResidueGapCountIterator(mainData) ;
    }
    public final IntegerIterator getMatchAlternatingResidueGapCountIterator()
    {
        return PackedAlignedSequenceDataInterpreter.getAlternatingResidueGapCountIterator(matchData) ;
    }

    public final MovableIntegerIterator getMainSequencePositionIterator()
    {
        return PackedAlignedSequenceDataInterpreter.getSequencePositionIterator(mainData, length, mainShift) ;
    }

    public final MovableIntegerIterator getMatchSequencePositionIterator()
    {
        return PackedAlignedSequenceDataInterpreter.getSequencePositionIterator(matchData, length, matchShift) ;
    }

    public void fillMainSequencePositions(int index, int[] posArray, int arrayOffset, int no)
    {
        PackedAlignedSequenceDataInterpreter.fillSequencePositions(mainData, length, mainShift, index, posArray, arrayOffset, no) ;
    }

    public void fillMatchSequencePositions(int index, int[] posArray, int arrayOffset, int no)
    {
        PackedAlignedSequenceDataInterpreter.fillSequencePositions(matchData, length, matchShift, index, posArray, arrayOffset, no) ;
    }

    public int getMainResidueCount()
    {
        // The residue count is the column count minus the gap columns in the main data.
        return length - PackedAlignedSequenceDataInterpreter.getGapCount(mainData, length) ;
    }
    public int getMatchResidueCount()
    {
        return length - PackedAlignedSequenceDataInterpreter.getGapCount(matchData, length) ;
    }

    /**
     * Only the shift changes and the packed data is left as it is; the previous start is returned.
     */
    public final int setMainStartPosition(int mainNewStart)
    {
        int mainOld = mainShift ;
        mainShift = mainNewStart ;
        return mainOld ;
    }
    public final int setMatchStartPosition(int matchNewStart)
    {
        int oldMatchShift = matchShift ;
        matchShift = matchNewStart ;
        return oldMatchShift ;
    }

    /**
     * Both replacements are computed against the old length, so length is updated only after both
     * calls. The change in length is taken from the main result only.
     */
    public final void replacePositions(int start, int no,
                                       boolean[] mainBases, boolean[] matchBases)
    {
        PackedAlignedSequenceDataInterpreter.ReplaceResult result = PackedAlignedSequenceDataInterpreter.replacePositions(mainData, length, mainShift, start, no, mainBases);
        mainData = result.performDataChange(mainData) ;
        matchData = PackedAlignedSequenceDataInterpreter.replacePositions(matchData, length, matchShift, start, no, matchBases).performDataChange(matchData) ;
        length += result.lengthChange ;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == this) {
            return true ;
        }

        // An exact class match is required, so subclasses never compare equal to this class.
        // length is not compared.
        if (obj == null || obj.getClass() != BasicLocalAlignmentImpl.class) {
            return false ;
        }

        final BasicLocalAlignmentImpl that = (BasicLocalAlignmentImpl) obj;

        return this.mainShift == that.mainShift &&
               this.matchShift == that.matchShift &&
               PackedAlignedSequenceDataInterpreter.equals(mainData, that.mainData) &&
               PackedAlignedSequenceDataInterpreter.equals(matchData, that.matchData) ;
    }

    @Override
    public int hashCode()
    {
        // Hashes the same four values that equals compares, which keeps the two methods
        // consistent.
        int result = 19 ;
        result = 31 * result + mainShift ;
        result = 31 * result + matchShift ;
        result = 31 * result + PackedAlignedSequenceDataInterpreter.hashCode(mainData) ;
        result = 31 * result + PackedAlignedSequenceDataInterpreter.hashCode(matchData) ;
        return result ;
    }

    @Override
    public String toString()
    {
        StringBuffer b = new StringBuffer() ;
        b.append("BasicLocalAlignmentImpl[match length=").append(length) ;
        b.append(", mainShift=").append(getMainStartPosition());
        b.append(", matchShift=").append(getMatchStartPosition());
        b.append(", mainResGaps=");
        GapCountFormatter.appendGapCounts(b, getMainAlternatingResidueGapCountIterator());
        b.append(", matchResGaps=");
        GapCountFormatter.appendGapCounts(b, getMatchAlternatingResidueGapCountIterator());
        b.append("]");
        return b.toString() ;
    }

    /*--------------------------------------------------------------
     * Serialization
     *--------------------------------------------------------------*/

    BasicLocalAlignmentImpl() {}

    /**
     * Used with the no-argument constructor; the fields stay at their defaults until this runs.
     * Any state that is not a BasicLocalAlignmentImplValue fails the cast with ClassCastException.
     */
    public void restoreState(Object state)
            throws ObjectStreamException
    {
        BasicLocalAlignmentImplValue s = (BasicLocalAlignmentImplValue)state;
        this.mainData  = s.mainData;
        this.mainShift = s.mainShift;
        this.matchData  = s.matchData;
        this.matchShift = s.matchShift;
        this.length = s.length;
    }

    /**
     * The value object receives the same packed data references, not copies made here.
     */
    public Object writeReplace()
            throws ObjectStreamException
    {
        BasicLocalAlignmentImplValue s = new BasicLocalAlignmentImplValue();
        s.mainShift = this.mainShift;
        s.matchShift = this.matchShift;
        s.length = this.length;
        s.mainData  = this.mainData;
        s.matchData = this.matchData;
        return s;
    }

}
