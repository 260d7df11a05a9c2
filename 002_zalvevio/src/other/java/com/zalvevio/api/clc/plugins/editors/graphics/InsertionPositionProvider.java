/*
 * Contract for converting between reference positions and display positions that include inserted
 * columns, for example when building display regions. It also holds the set of insertions, which
 * are added per track and reference range, cleared as a whole, and limited to chosen tracks.
 * InsertionsChangedListener gives callbacks for clearing and for adding over a range.
 * InsertionInfo records one insertion at a reference position with its length and, optionally, its
 * symbols, and sorts by position and then by length.
 */
package com.zalvevio.api.clc.plugins.editors.graphics;

import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.util.List;

/**
 * An interface whose methods translate between reference and insertion
 * positions.
 */
public interface InsertionPositionProvider {

    /**
     * Convert a reference position to an insertion position
     */
    public int getInsertionPosition(int position);

    /**
     * Convert an insertion position to reference position
     */
    public int getReferencePosition(int position);

    public boolean inInsertion(int position);

    public int getInsertionLength(int refPos);

    public List<Pair<Integer, Integer>> getInsertions(int startRefPos, int endRefPos);

    public Region convertRegionWithInsertionPositions(Region r);

    public void addChangeListener(InsertionsChangedListener listener);

    public void removeChangeListener(InsertionsChangedListener listener);

    public int getInsertionPositionAfterInsertion(int refPosition);

    public int getInsertionPositionBeforeInsertion(int refPosition);

    public void clearInsertions();

    public DoubleInt getMinimalUnUpdatedInterval(Track<?> track, int startRefPos, int endRefPos);

    public void addInsertions(Track<?> track, int startRefPos, int endRefPos, List<InsertionInfo> insertions);

    public boolean includesInsertionsFrom(Track<?> track);

    public void setIncludeInsertionsFrom(List<Track<?>> tracks);

    public interface InsertionsChangedListener {

        void insertionsCleared();

        void insertionsAdded(Track<?> track, int startRefPos, int endRefPos);
    }

    public static class InsertionInfo implements Comparable<InsertionInfo> {
        /**
         * The reference position where the insertion happened
         */
        public final int pos;
        /**
         * The number of gap characters inserted
         */
        public final int insertionLength;
        /**
         * A list of the specific symbols inserted
         */
        public final List<Byte> insertedSymbols;

        /**
         * Without symbols, insertedSymbols stays null, and toString prints it as "null".
         */
        public InsertionInfo(int pos, int insertionLength) {
            this.pos = pos;
            this.insertionLength = insertionLength;
            this.insertedSymbols = null;
        }

        public InsertionInfo(int pos, int insertionLength, List<Byte> insertedSymbols) {
            this.pos = pos;
            this.insertionLength = insertionLength;
            this.insertedSymbols = insertedSymbols;
        }

        @Override
        public String toString() {
            return String.format("(pos=%d,insertionLength=%d,insertedSymbols=%s)", pos, insertionLength, insertedSymbols);
        }

        @Override
        public int compareTo(InsertionInfo o) {
            if (o == null) {
                // A non-null entry sorts before null.
                return -1;
            }
            // Ordering uses subtraction. For example, pos 5 against 3 gives 2, so this entry sorts
            // after the other.
            int diff = pos - o.pos;
            if (diff != 0) {
                return diff;
            } else {
                // At the same position, the shorter insertion sorts first.
                return insertionLength - o.insertionLength;
            }
        }
    }
}
