/*
 * Holds one compound alignment at a time, together with flags decoded from it and arrays of
 * per-child positions. reset loads a new alignment and derives the four orientation and conversion
 * booleans. It then copies each child's main and match sequence positions into reusable int arrays
 * that only ever grow, so repeated resets avoid new allocations. The cursor and start values are
 * plain get/set slots that reset puts back to -1. clear drops the alignment so that isEmpty
 * reports true, but it keeps the arrays for reuse.
 */
package com.zalvevio.genomics.base.bisulfitesequencing.algo.tools.methylationcalling;

import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AlignmentFlag;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.BasicLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.CompoundLocalAlignment;

import java.util.Arrays;
import java.util.Set;

class AlignmentState {
    void clear() {
        this.alignment = null;
    }


    boolean isEmpty() {
        return alignment == null;
    }


    /**
     * Each of the four booleans is true when its flag is absent; for example, an alignment without
     * LAST_SEGMENT counts as the first segment. The outer arrays grow first so that every child
     * has a row, and then each row grows to fit that child's match length.
     */
    void reset( CompoundLocalAlignment newAlignment ) {
        alignment = newAlignment;
        Set< AlignmentFlag > flags = alignment.getFlags();
        firstSegment = !flags.contains( AlignmentFlag.LAST_SEGMENT );
        forward = !flags.contains( AlignmentFlag.SEQ_REVERSE_COMPLEMENTED );
        refUnconverted = !flags.contains( AlignmentFlag.REFERENCE_CONVERSION );
        readUnconverted = !flags.contains( AlignmentFlag.READ_CONVERSION );
        childCount = alignment.getChildLocalAlignmentCount();
        if( mainPositions.length < childCount ) {
            int oldSize = mainPositions.length;
            int newSize = nextCapacity( childCount );
            mainPositions = Arrays.copyOf( mainPositions, newSize );
            matchPositions = Arrays.copyOf( matchPositions, newSize );
            for( int i = oldSize; i < newSize; i++ ) {
                // New rows take the current length of row 0, which may already have grown past the
                // initial 1024. The per-child loop below enlarges any row that is still too short.
                mainPositions[ i ] = new int[ mainPositions[ 0 ].length ];
                matchPositions[ i ] = new int[ mainPositions[ 0 ].length ];
            }
        }

        for( int i = 0; i < childCount; i++ ) {
            BasicLocalAlignment child = alignment.getChildLocalAlignment( i );
            int matchLength = child.getMatchLength();
            if( mainPositions[ i ].length < matchLength ) {
                int newSize = nextCapacity( matchLength );
                mainPositions[ i ] = Arrays.copyOf( mainPositions[ i ], newSize );
                matchPositions[ i ] = Arrays.copyOf( matchPositions[ i ], newSize );
            }
            // Only the first matchLength entries are written. Entries past that point can still
            // hold positions from an earlier alignment, so readers must stop at the child's match
            // length.
            child.fillMainSequencePositions( 0, mainPositions[ i ], 0, matchLength );
            child.fillMatchSequencePositions( 0, matchPositions[ i ], 0, matchLength );
        }
        mainCursor = mainStart = -1;
        matchCursor = matchStart = -1;
    }


    CompoundLocalAlignment getAlignment() {
        return alignment;
    }


    boolean isFirstSegment() {
        return firstSegment;
    }


    boolean isForward() {
        return forward;
    }


    boolean isRefUnconverted() {
        return refUnconverted;
    }


    boolean isReadUnconverted() {
        return readUnconverted;
    }


    int getMainCursor() {
        return mainCursor;
    }


    void setMainCursor( int mainCursor ) {
        this.mainCursor = mainCursor;
    }


    int getMatchCursor() {
        return matchCursor;
    }


    void setMatchCursor( int matchCursor ) {
        this.matchCursor = matchCursor;
    }


    int getMainStart() {
        return mainStart;
    }


    void setMainStart( int mainStart ) {
        this.mainStart = mainStart;
    }


    int getMatchStart() {
        return matchStart;
    }


    void setMatchStart( int matchStart ) {
        this.matchStart = matchStart;
    }


    int getChildCount() {
        return childCount;
    }


    /**
     * Returns the backing row itself rather than a copy. Its contents change on the next reset,
     * and it can be longer than the child's match length.
     */
    int[] mainPositionsOf( int childNumber ) {
        return mainPositions[ childNumber ];
    }


    int[] matchPositionsOf( int childNumber ) {
        return matchPositions[ childNumber ];
    }


    // next power of two strictly above the required size
    static
    int nextCapacity( int required ) {
        // Example: required 1500 gives highestOneBit 1024, which shifts to 2048. Required 1024
        // also gives 2048, so an exact power of two still doubles.
        return Integer.highestOneBit( required ) << 1;
    }


    private
    CompoundLocalAlignment alignment;
    private
    boolean firstSegment;
    private
    boolean forward;
    private
    boolean refUnconverted;
    private
    boolean readUnconverted;
    private
    int childCount;
    private
    int[][] mainPositions = new int[1][ 1024 ];
    private
    int[][] matchPositions = new int[1][ 1024 ];
    private
    int mainCursor = 0;
    private
    int matchCursor = 0;
    private
    int mainStart = 0;
    private
    int matchStart = 0;
}
