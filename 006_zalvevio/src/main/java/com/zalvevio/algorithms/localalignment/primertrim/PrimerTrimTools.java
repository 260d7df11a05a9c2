/*
 * Static helpers that turn a cursor's main coordinates into read start and end in the read's own
 * direction, and that give the outer bounds of a feature's region.
 */
package com.zalvevio.algorithms.localalignment.primertrim;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.LocalCursor;

final class PrimerTrimTools {

    private PrimerTrimTools() {

    }

    static int getReadStartIndex(LocalCursor cursor) {
        // For a reversed match the read begins at mainEnd. For example, with mainStart 10 and
        // mainEnd 50 the read start is 50 and the read end is 10.
        return !cursor.matchIsReversed() ? cursor.mainStart() : cursor.mainEnd();
    }

    static int getReadEndIndex(LocalCursor cursor) {
        return !cursor.matchIsReversed() ? cursor.mainEnd() : cursor.mainStart();
    }


    static int getMaxPos(Feature f) {
        return f.getRegion().getLastPos().getMax();
    }

    static int getMinPos(Feature f) {
        return f.getRegion().getFirstPos().getMin();
    }
}
