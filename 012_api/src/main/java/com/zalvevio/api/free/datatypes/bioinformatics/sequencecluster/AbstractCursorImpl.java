/*
 * Shared base for cursors that pair a position in a main sequence with one in a matched child of a
 * local alignment. Subclasses supply mainPosition and matchPosition, and this class turns them
 * into symbols, residues, quality scores, color-space error flags and trim flags. A negative
 * position yields -1 or false instead of a lookup. Match data is loaded on first use and kept for
 * the life of the cursor: the symbol array, quality scores, color phase-shift positions and a trim
 * mask.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.base.math.misc.SingleReference;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.annotation.ReverseTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.colorspace.ColorSpaceEncoding;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.colorspace.ColorSpaceEncodingTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.TraceDataTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.TrimTools;

import java.util.Iterator;

/**
 * Helper implementation for the local-alignment cursors. Instances are only
 * intended for internal use by the implementations of local-alignment cursor
 * and rows.
 *
 *
 */
abstract class AbstractCursorImpl implements BasicLocalAlignmentCursor {

    /**
     * May be null, in which case mainSymbol throws.
     */
    protected final BulkByteIterator mainSymbols;
    protected final int mainLength;

    protected final ScatteredLocalAlignment match;
    protected final int childIndex;
    /**
     * A null field means the scores are not fetched yet; a wrapper holding null means they were
     * fetched and the sequence has none.
     */
    protected SingleReference<byte[]> qualityScores;
    /**
     * Uses the same two-level null scheme as qualityScores, for phase-shift positions.
     */
    protected SingleReference<int[]> colorErrors;
    /**
     * Filled from the match sequence on the first matchSymbol call.
     */
    protected byte[] matchSymbols;

    /**
     * Work with a novel local alignment cursor.
     * @param mainSymbols       an iterator over symbols of main sequence
     * @param mainSize          length of main sequence
     * @param match             the scattered local alignment to use
     * @param childIndex        index of the child to use, must refer a direct
     *                          child of the alignment
     */
    public AbstractCursorImpl(BulkByteIterator mainSymbols, int mainSize, ScatteredLocalAlignment match, int childIndex) {
        this.mainSymbols = mainSymbols;
        this.mainLength = mainSize;
        this.match = match;
        this.childIndex = childIndex;
    }

    // General implementations

    public final BasicSequence matchSequence() {
        return match.getBasicSequence();
    }

    public final boolean matchIsReversed() {
        return ReverseTools.isReversedAtChild(match, childIndex);
    }

    /**
     * Shifts a position at or past mainLength back by one length and keeps negative positions in
     * their bitwise-complement form. With mainLength 100: 105 gives 5, ~103 gives ~3 (-4), and -1
     * is returned unchanged. Only one length is removed, so 250 gives 150.
     */
    public final int mainPositionBounded() {
        int mainPos = mainPosition();
        if (mainPos < 0) {
            int realPos = ~mainPos;
            return (realPos <= mainLength) ? mainPos : ~(realPos-mainLength);
        }
        else return (mainPos < mainLength) ? mainPos : mainPos-mainLength;
    }

    public final byte mainResidue() {
    	return AlphabetTools.getDnaAlphabet().getResidueIndex(mainSymbol());
    }

    public final byte mainSymbol() {
        if (mainSymbols == null) {
            throw new UnsupportedOperationException("Main symbols not provided" +
                    " when constructing this cursor");
        }
        int mainPos = mainPositionBounded();
        // A negative bounded position returns -1 without moving the iterator.
        if (mainPos < 0) {
            return -1;
        }

        // The shared iterator is repositioned on every call, so any other reader of mainSymbols
        // sees a changed position.
        mainSymbols.moveTo(mainPos);
        return mainSymbols.next();
    }

    public final byte matchResidue() {
        return AlphabetTools.getDnaAlphabet().getResidueIndex(matchSymbol());
    }

    public final byte matchSymbol() {
        int matchPos = matchPosition();
        if (matchPos < 0) {
            return -1;
        }
        if (matchSymbols == null) {
            matchSymbols = match.getBasicSequence().getSymbols();
        }

        return matchSymbols[matchPos];
    }

    public final boolean matchHasQualityScores() {
        fetchQualityScores();
        return qualityScores.r != null;
    }

    public final byte matchQuality() {
        int matchPos = matchPosition();
        if (matchPos < 0) {
            return -1;
        }

        fetchQualityScores();
        // Gives -1 both for a negative position and for a sequence without scores.
        return qualityScores.r == null ? -1 : qualityScores.r[matchPos];
    }

    public final boolean matchHasColorSpaceEncoding() {
        fetchColorSpaceErrors();
        return colorErrors.r != null;
    }

    public final boolean matchColorError() {
        int matchPos = matchPosition();
        if (matchPos < 0) {
            return false;
        }

        fetchColorSpaceErrors();
        // Searches the phase-shift positions for the current match position.
        return colorErrors.r != null && 0 <= ArrayTools.indexOf(colorErrors.r, matchPos);
    }

    public final int mainLength() {
        return mainLength;
    }

    public boolean matchTrimmed() {
        int matchPos = matchPosition();
        if (matchPos < 0) {
            return false;
        }

        // The trim mask is built once per cursor.
        if (matchTrimmed == null) {
            fetchTrimInfo();
        }
        // An identity check against the shared empty sentinel tells "not trimmed" apart from "not
        // fetched yet" (null).
        if (matchTrimmed == NOT_TRIMMED) {
            return false;
        }
        return matchTrimmed[matchPos];
    }

    /**
     * Marks each position from the min of an interval's first position up to, but not including,
     * the max of its last position, for every interval of every trim feature. Example: min 0 and
     * max 5 marks positions 0 to 4.
     */
    private void fetchTrimInfo() {
        if (TrimTools.isTrimmed(matchSequence())) {
            matchTrimmed = new boolean[matchSequence().getLength()];
            Iterator<Feature> it = matchSequence().getFeatureIterator(TrimTools.TRIM_FEATURE_TYPE);
            while (it.hasNext()) {
                Region r = it.next().getRegion();
                for (Interval interval: r) {
                    for (int pos = interval.getFirstPos().getMin(); pos < interval.getLastPos().getMax(); pos++) {
                        matchTrimmed[pos] = true;
                    }
                }
            }

        } else {
            matchTrimmed = NOT_TRIMMED;
        }
    }

    private boolean[] matchTrimmed;
    /**
     * One shared zero-length array used only as the not-trimmed marker.
     */
    private static final boolean[] NOT_TRIMMED = new boolean[0];

    private void fetchQualityScores() {
        if (qualityScores == null) {
            // fetched once and cached
            qualityScores = new SingleReference<byte[]>(TraceDataTools.getAllQualityScores(match.getBasicSequence()));
        }
    }

    private void fetchColorSpaceErrors() {
        if (colorErrors == null) {
            ColorSpaceEncoding cse = ColorSpaceEncodingTools.getEncoding(match.getBasicSequence());
            // With no color-space encoding, the wrapper holds null, so later calls report no
            // errors.
            colorErrors = new SingleReference<int[]>(cse == null ? null : cse.getPhaseShiftPositions());
        }
    }

}
