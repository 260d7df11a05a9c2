/*
 * Walks one child of one match along the global alignment, holding an alignment position between
 * the match's start and end, optionally including the unaligned ends. Main and match positions are
 * derived from the global alignment lazily and cached until the position changes. A match whose
 * end passes the alignment length wraps around: positions from the alignment length upward form
 * its tail part and map back to the start through alignPositionBounded.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.base.util.IndexOutOfBoundsExceptions;
import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.Wrap;

final class GlobalCursorImpl extends AbstractCursorImpl implements GlobalCursor {
    GlobalCursorImpl(final BulkByteIterator mainSymbols, final int mainLength, final GlobalAlignment globalAlignment, final ScatteredLocalAlignment match, final int matchIndex, final int childIndex,
            final UnalignedEnds unalignedEnds) {
        super(mainSymbols, mainLength, match, childIndex);
        this.globalAlignment = globalAlignment;
        this.matchIndex = matchIndex;
        this.includeEnds = unalignedEnds == UnalignedEnds.INCLUDE;
        this.alignLength = globalAlignment.getLength(true);
        this.alignStart = globalAlignment.getMatchStart(includeEnds, matchIndex, childIndex);
        this.alignEnd = globalAlignment.getMatchEnd(includeEnds, matchIndex, childIndex);
        // With unaligned ends included, these inner bounds mark where the prefix ends and the
        // suffix begins; without them they equal the outer bounds, so alignType never reports a
        // prefix or suffix.
        this.alignStartNoPrefix = includeEnds ? globalAlignment.getMatchStart(false, matchIndex, childIndex) : alignStart;
        this.alignEndNoSuffix = includeEnds ? globalAlignment.getMatchEnd(false, matchIndex, childIndex) : alignEnd;
        this.alignPos = alignStart;
        this.updateDerivedPositions = true;
    }

    @Override
    public void moveTo(int alignPos) {
        // A match that wraps past the alignment end is addressed in its tail part
        if (alignPos < alignStart && alignLength < alignEnd) {
            // E.g. with length 100 and a match from 90 to 110, moveTo(5) becomes 105.
            alignPos += alignLength;
        }
        // Returning early keeps the cached derived positions valid.
        if (this.alignPos == alignPos) {
            return;
        }
        // The bounds check runs after the wrap adjustment, so a wrapped position is checked in
        // tail coordinates.
        IndexOutOfBoundsExceptions.checkIndex(alignPos, alignStart, alignEnd);
        this.alignPos = alignPos;
        this.updateDerivedPositions = true;
    }

    @Override
    public int alignPosition() {
        return alignPos;
    }

    @Override
    public int alignStart() {
        return alignStart;
    }

    @Override
    public int alignEnd() {
        return alignEnd;
    }

    @Override
    public int alignPositionBounded() {
        // Tail positions map back by subtracting the alignment length, e.g. 105 becomes 5 for
        // length 100.
        if (alignPos < alignLength) {
            return alignPos;
        } else {
            return alignPos - alignLength;
        }
    }

    @Override
    public int matchPosition() {
        if (updateDerivedPositions) {
            updateDerivedPositions();
        }
        return matchPos;
    }

    @Override
    public int mainPosition() {
        if (updateDerivedPositions) {
            updateDerivedPositions();
        }
        return mainPos;
    }

    /**
     * Every position change sets the flag, so these two lookups run at most once per position.
     */
    private void updateDerivedPositions() {
        matchPos = globalAlignment.getMatchPosition(includeEnds, matchIndex, childIndex, alignPos);
        mainPos = globalAlignment.getMainPosition(includeEnds, alignPos);
        updateDerivedPositions = false;
    }

    @Override
    public BasicLocalAlignmentCursor.AlignType alignType() {
        if (alignPos < alignStartNoPrefix) {
            return BasicLocalAlignmentCursor.AlignType.UNALIGNED_PREFIX;
        }
        if (alignEndNoSuffix <= alignPos) {
            return BasicLocalAlignmentCursor.AlignType.UNALIGNED_SUFFIX;
        }
        int mainPosition = mainPosition();
        int matchPosition = matchPosition();
        // Negative derived positions count as gaps; the inner if returns in both branches, so the
        // checks below only see a residue in the main sequence.
        if (mainPosition < 0)
            if (matchPosition < 0) {
                return BasicLocalAlignmentCursor.AlignType.GAP_GAP;
            } else {
                return BasicLocalAlignmentCursor.AlignType.GAP_RES;
            }
        if (matchPosition < 0) {
            return BasicLocalAlignmentCursor.AlignType.RES_GAP;
        } else {
            return BasicLocalAlignmentCursor.AlignType.RES_RES;
        }
    }

    @Override
    public boolean next() {
        // Stops at the last position before alignEnd and returns false there without moving; prev
        // does the same at alignStart.
        if (alignPos + 1 < alignEnd) {
            alignPos++;
            updateDerivedPositions = true;
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean prev() {
        if (alignStart <= alignPos - 1) {
            alignPos--;
            updateDerivedPositions = true;
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean hasPart(final Wrap wrap) {
        switch (wrap) {
        case NO:
            return true;
        case HEAD:
            // A head part exists when the match starts before the wrap point, a tail part when it
            // ends after it.
            return alignStart < alignLength;
        case TAIL:
            return alignLength < alignEnd;
        }
        throw new AssertionError();
    }

    @Override
    public boolean isAtWrapPoint() {
        // True at the first tail position, which alignPositionBounded maps to 0.
        return alignPos == alignLength;
    }

    @Override
    public void moveTo(final Wrap wrap) {
        if (!hasPart(wrap)) {
            throw new IllegalArgumentException("This cursor does not have a " + wrap + " part");
        }
        switch (wrap) {
        case NO:
        case HEAD:
            alignPos = alignStart;
            break;
        case TAIL:
            // The tail begins at the alignment length, or at alignStart when the whole match
            // already lies past it.
            alignPos = Math.max(alignStart, alignLength);
            break;
        }
        updateDerivedPositions = true;
    }

    private final GlobalAlignment globalAlignment;
    private final boolean includeEnds;
    private final int matchIndex;
    private final int alignLength;
    private final int alignStart;
    private final int alignStartNoPrefix;
    private final int alignEnd;
    private final int alignEndNoSuffix;
    private int alignPos;
    private boolean updateDerivedPositions;
    private int mainPos;
    private int matchPos;
}
