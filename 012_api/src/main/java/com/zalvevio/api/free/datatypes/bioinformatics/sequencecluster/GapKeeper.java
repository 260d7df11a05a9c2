/*
 * Tracks how many gaps have been placed at each main position against a preserved target count,
 * keeping old and new coordinates in one shared counter map. Callers record placed gaps with
 * addOld, addNew or addOldNew, and ask the moreGaps and getRemaining methods how many of the
 * preserved gaps are still to place.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.base.util.MapOfCounts;

/**
 * Counts gaps per main position; positions in the new coordinates are stored under their bitwise complement.
 */
class GapKeeper {
    public GapKeeper(final MapOfCounts<Integer> preservedGaps) {
        this.preservedGaps = preservedGaps;
        this.currentMapOfGaps = MapOfCounts.createEmpty();
    }

    public int getPreservedGapsAtOld(final int oldMainPos) {
        return preservedGaps.get(oldMainPos);
    }

    public boolean moreGapsAtOld(final int oldMainPos) {
        return currentMapOfGaps.get(oldMainPos) < preservedGaps.get(oldMainPos);
    }

    public boolean moreGapsAtNew(final int newMainPos) {
        // Complementing maps new position 0 to key -1 and 5 to -6, so non-negative new positions
        // never collide with old ones; preservedGaps must use the same keys.
        return currentMapOfGaps.get(~newMainPos) < preservedGaps.get(~newMainPos);
    }

    public int getRemainingGapsAtOld(final int oldMainPos) {
        // Clamped at zero when more gaps were added than preserved, e.g. 3 preserved and 5 added
        // give 0.
        return Math.max(0, preservedGaps.get(oldMainPos) - currentMapOfGaps.get(oldMainPos));
    }

    public int getRemainingGapsAtNew(final int newMainPos) {
        return Math.max(0, preservedGaps.get(~newMainPos) - currentMapOfGaps.get(~newMainPos));
    }

    public void addOld(final int oldMainPos, final int gaps) {
        currentMapOfGaps.add(oldMainPos, gaps);
    }

    public void addNew(final int newMainPos, final int gaps) {
        currentMapOfGaps.add(~newMainPos, gaps);
    }

    public void addOldNew(final int oldMainPos, final int newMainPos, final int gaps) {
        addOld(oldMainPos, gaps);
        addNew(newMainPos, gaps);
    }

    @Override
    public String toString() {
        return "GapKeeper [preservedGaps=" + preservedGaps + ", currentMapOfGaps=" + currentMapOfGaps + "]";
    }

    private final MapOfCounts<Integer> preservedGaps;
    private final MapOfCounts<Integer> currentMapOfGaps;
}
