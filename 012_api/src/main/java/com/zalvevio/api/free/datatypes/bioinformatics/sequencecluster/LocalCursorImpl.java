/*
 * Builds a cursor over one child local alignment of a scattered match, walking the main and match
 * sequence positions column by column. The constructor fills two parallel arrays with an unaligned
 * prefix, the aligned infix and an unaligned suffix. It then narrows the legal index range to the
 * head part (before the wrap point at mainLength), the tail part, or the whole array. Navigation
 * methods map main or match positions to array indices with a binary search that understands the
 * bitwise-complement encoding of negative entries, so the arrays must stay sorted in that order.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.base.util.IndexOutOfBoundsExceptions;
import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.Wrap;

final class LocalCursorImpl extends AbstractCursorImpl implements LocalCursor {

    private final BasicLocalAlignment child;
    private final int padding;
    private final int prefixLength;
    private final int infixLength;

    /**
     * Parallel per-column arrays indexed by the absolute cursor index; a negative entry ~p is an
     * encoded position that sorts just before p, used for gaps, positions before 0 and suffix
     * positions past mainLength.
     */
    private final int[] mainPositions;
    private final int[] matchPositions;

    // limits of legal cursor positions in the *Positions arrays
    private final int minLocalAlignmentPosition;
    private final int maxLocalAlignmentPosition;
    private final int localAlignmentLength;

    private final Wrap cursorWrap;
    /**
     * Absolute index into the position arrays; the constructor, next, prev and moveTo keep it
     * inside [minLocalAlignmentPosition, maxLocalAlignmentPosition).
     */
    private int localAlignmentPosition;

    LocalCursorImpl(
            final BulkByteIterator mainSymbols,
            final int mainLength,
            final ScatteredLocalAlignment match,
            final int childIndex,
            final UnalignedEnds ends,
            final Wrap wrap) {

        super(mainSymbols, mainLength, match, childIndex);
        this.child = match.getChildLocalAlignment(childIndex);

        final int suffixLength;
        // With INCLUDE, the unaligned ends run from the child's separator up to the aligned start
        // and from the aligned end up to the next separator; otherwise both ends are empty.
        if (ends == UnalignedEnds.INCLUDE) {
            prefixLength = child.getMatchStartPosition() - match.getChildLocalAlignmentSeparator(childIndex);
            suffixLength = match.getChildLocalAlignmentSeparator(childIndex + 1) - child.getMatchEndPosition();
        } else {
            prefixLength = 0;
            suffixLength = 0;
        }

        final int startOffset = child.getMatchStartOffset();
        // A start offset of 3 gives padding 2, so the infix covers getMatchLength() - 2 columns;
        // an offset of 0 gives no padding.
        this.padding = startOffset == 0 ? 0 : startOffset - 1;
        this.infixLength = child.getMatchLength() - padding;

        mainPositions = new int[prefixLength + infixLength + suffixLength];
        matchPositions = new int[prefixLength + infixLength + suffixLength];

        // The infix is written after the prefix slots, which the loop below fills.
        child.fillMainSequencePositions(padding, mainPositions, prefixLength, infixLength);
        child.fillMatchSequencePositions(padding, matchPositions, prefixLength, infixLength);

        final int mainStart = child.getMainStartPosition() - prefixLength;
        final int matchStart = match.getChildLocalAlignmentSeparator(childIndex);
        // Prefix columns count up consecutively. For example, main start 2 with prefixLength 4
        // gives main positions 0 from index 2 onward, while indices 0 and 1 become -1, which
        // decodes to 0.
        for (int i=0;i<prefixLength;i++){
            mainPositions[i] = mainStart + i;
            if (mainPositions[i] < 0) {
                // if the index is smaller than 0 it gets translated to the linear time later... no magic needed
                mainPositions[i] = -1;
            }
            matchPositions[i] = matchStart + i;
        }

        final int mainEnd = child.getMainEndPosition();
        final int matchEnd = child.getMatchEndPosition();
        for (int i=0;i<suffixLength;i++){
            final int index = prefixLength + infixLength + i;
            mainPositions[index] = mainEnd + i;
            // Example with mainLength 100, mainEnd 98 and a 4-column suffix: the entries become
            // 98, 99, ~100, ~100, so every overflow column decodes to mainLength.
            if (mainEnd <= mainLength && mainLength <= mainPositions[index] ) {
                // unaligned suffix positions past the end of the main sequence are encoded as ~mainLength
                mainPositions[index] = ~mainLength;
            }
            matchPositions[index] = matchEnd + i;
        }

        this.cursorWrap = wrap;

        // HEAD keeps the columns before the first main position at or past mainLength, TAIL keeps
        // the columns from there on, and NO keeps every column.
        switch (wrap) {
            case HEAD:
                minLocalAlignmentPosition = 0;
                maxLocalAlignmentPosition = wrapPosition(mainPositions, mainLength);
                break;
            case TAIL:
                minLocalAlignmentPosition = wrapPosition(mainPositions, mainLength);
                maxLocalAlignmentPosition = mainPositions.length;
                break;
            case NO:
                minLocalAlignmentPosition = 0;
                maxLocalAlignmentPosition = mainPositions.length;
                break;
            default:
                throw new AssertionError();
        }
        assert minLocalAlignmentPosition >= 0;

        localAlignmentPosition = minLocalAlignmentPosition;

        // Throws if the chosen part has no columns, for example a TAIL cursor whose positions all
        // lie before mainLength.
        if (maxLocalAlignmentPosition <= localAlignmentPosition) {
            throw new IllegalArgumentException("Cannot place cursor: empty local alignment range");
        }

        this.localAlignmentLength = maxLocalAlignmentPosition - minLocalAlignmentPosition;
    }

    // Returns the index in mainPositions where the main sequence position equals mainLength,
    // or the index where it would be inserted if no such position exists
    private int wrapPosition(final int[] mainPositions, final int mainLength) {
        // For [98, 99, ~100, ~100] and mainLength 100, the doubled keys are 196, 198, 199, 199.
        // None equals 200, so the insertion point 4 is returned, and a HEAD cursor keeps all four
        // columns.
        final int searchForWrap = binarySearch( mainPositions, mainLength);
        return searchForWrap >= 0 ? searchForWrap : ~searchForWrap;
    }

    @Override
    public int matchPosition() {
        return matchPositions[localAlignmentPosition];
    }
    @Override
    public int mainPosition() {
        return mainPositions[localAlignmentPosition];
    }
    @Override
    public int localAlignmentPosition() {
        return localAlignmentPosition-minLocalAlignmentPosition;
    }
    @Override
    public int matchPadding() {
        return padding;
    }

    @Override
    public int mainStart() {
        // Decodes the first legal column; an encoded ~p means position p itself.
        final int p = mainPositions[minLocalAlignmentPosition];
        return p < 0 ? ~p : p;
    }
    @Override
    public int mainEnd() {
        // An encoded last entry is already an exclusive end, while a plain entry p needs p + 1.
        // For example, ~100 gives 100 and 99 gives 100.
        final int p = mainPositions[maxLocalAlignmentPosition - 1];
        return p < 0 ? ~p : p + 1;
    }

    @Override
    public void moveToMain(int mainPos) {
        final int mainStart = mainStart();
        final int mainEnd = mainEnd();

        // If the cursor runs past mainLength, a small position is treated as wrapped around. With
        // mainLength 100 and a range 95..105, moveToMain(2) searches for 102.
        if (mainLength < mainEnd && mainStart <= mainPos + mainLength && mainPos + mainLength < mainEnd) {
            mainPos += mainLength;
        }

        IndexOutOfBoundsExceptions.checkIndex(mainPos, mainStart, mainEnd);
        // Stores the raw search result, which is a complement insertion point when no column holds
        // mainPos exactly.
        localAlignmentPosition = binarySearch(mainPositions, mainPos);
    }

    @Override
    public int matchStart() {
        final int p = matchPositions[minLocalAlignmentPosition];
        return p < 0 ? ~p : p;
    }
    @Override
    public int matchEnd() {
        final int p = matchPositions[maxLocalAlignmentPosition - 1];
        return p < 0 ? ~p : p + 1;
    }

    @Override
    public void moveToMatch(final int matchPos) {
        IndexOutOfBoundsExceptions.checkIndex(matchPos, matchStart(), matchEnd());
        localAlignmentPosition = binarySearch(matchPositions, matchPos);
    }

    @Override
    public void moveTo(int localAlignmentPos) {
        IndexOutOfBoundsExceptions.indexOutOfBounds(localAlignmentPos, 0, length());
        // The caller's index is relative to the part, so the part's first index is added back.
        localAlignmentPosition = localAlignmentPos + minLocalAlignmentPosition;
    }
    @Override
    public int length() {
        return localAlignmentLength;
    }

    @Override
    public AlignType alignType() {
        // The prefix and suffix are decided by index alone; inside the infix, a negative entry on
        // either side marks a gap.
        if (localAlignmentPosition < prefixLength) {
            return AlignType.UNALIGNED_PREFIX;
        }
        if (localAlignmentPosition < prefixLength + infixLength) {
            if (mainPosition() < 0) {
                if (matchPosition() < 0) {
                    return AlignType.GAP_GAP;
                }
                return AlignType.GAP_RES;
            } else {
                if (matchPosition() < 0) {
                    return AlignType.RES_GAP;
                }
                return AlignType.RES_RES;
            }
        }
        return AlignType.UNALIGNED_SUFFIX;
    }

    @Override
    public boolean next() {
        // Stops at the last column of the chosen part instead of wrapping, and leaves the position
        // unchanged when it returns false.
        if (localAlignmentPosition + 1 < maxLocalAlignmentPosition) {
            localAlignmentPosition++;
            return true;
        }
        return false;
    }
    @Override
    public boolean prev() {
        if (minLocalAlignmentPosition <= localAlignmentPosition - 1) {
            localAlignmentPosition--;
            return true;
        }
        return false;
    }

    @Override
    public boolean hasPart(final Wrap wrap) {
        // A HEAD or TAIL cursor holds only its own part. A whole-range cursor has a head when its
        // first column decodes below mainLength (or to at most mainLength if encoded), and a tail
        // when it ends past mainLength.
        if (cursorWrap != Wrap.NO) {
            return cursorWrap == wrap;
        } else {
            switch (wrap) {
                case HEAD:
                    return 0 <= mainPositions[minLocalAlignmentPosition]
                            ? mainPositions[minLocalAlignmentPosition] < mainLength
                            : ~mainPositions[minLocalAlignmentPosition] <= mainLength;
                case TAIL:
                    return mainLength < mainEnd();
                case NO:
                    return true;
                default:
                    throw new AssertionError();
            }
        }
    }

    @Override
    public boolean isAtWrapPoint() {
        return mainPosition() == mainLength;
    }

    @Override
    public void moveTo(Wrap wrap) {
        if (!hasPart(wrap)) {
            throw new IllegalArgumentException("This cursor does not have a " + wrap + " part");
        }
        switch (wrap) {
            case HEAD:
                // fall-through
            case NO:
                localAlignmentPosition = minLocalAlignmentPosition;
                break;
            case TAIL:
                if (cursorWrap == Wrap.TAIL) {
                    localAlignmentPosition = minLocalAlignmentPosition;
                } else {
                    // On a whole-range cursor, the tail starts at mainLength, or at mainStart if
                    // the cursor begins later.
                    moveToMain(Math.max(mainLength, mainStart()));
                }
                break;
            default:
                // pass
        }
    }

    private int binarySearch(final int[] positions, int pos) {
        // positions are doubled so that an encoded (negative) position ~p
        // sorts just before the plain position p

        pos *= 2;
        int low = 0;
        int high = positions.length-1;
        while (low <= high) {
            final int mid = (low + high) >>> 1;
            final int midVal = positions[mid];
            // Plain p maps to 2p and encoded ~p maps to 2p - 1, so the encoded value sorts just
            // before the plain one. For example, -6 (~5) maps to 9 and 5 maps to 10.
            final int compareVal = midVal < 0 ? 2*~midVal-1 : 2*midVal;

            if (compareVal < pos) {
                low = mid + 1;
            } else if (pos < compareVal) {
                high = mid - 1;
            } else {
                return mid;
            }
        }
        // Like the standard binary search convention, a miss returns the complement of the
        // insertion point.
        return ~low;
    }
}
