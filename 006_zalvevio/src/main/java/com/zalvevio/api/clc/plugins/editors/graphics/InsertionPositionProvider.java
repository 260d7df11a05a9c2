package com.zalvevio.api.clc.plugins.editors.graphics;

import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.util.List;

/**
 * A mapping from reference positions to positions accounting for inserted positions.
 * When viewing a graphics representation of something (eg. an alignment), we may want
 * to avoid compressing reads in spite of the potential insertions.
 * <p>
 * Conversion of an insertion position to a reference position should never fail. If
 * the insertion is unknown, the position behind/before should be returned. Likewise,
 * if no insertion exists at a certain position, the position itself should be returned.
 * <p>
 * Conversion of a reference position to an insertion position should never fail.
 * Whether or not there is an insertion at it or not, it will have an insertion position.
 * <p>
 *   The class contains the utility class {@link com.zalvevio.api.clc.plugins.editors.graphics.InsertionPositionProvider.InsertionInfo}, that
 *   describes all the interesting information about an insertion.
 * </p>
 */
public interface InsertionPositionProvider {

    /**
     * Returns the reference position corresponding to the given insertion position.
     * <p>
     * If there is an insertion at the position, it returns the leftmost position, so
     * {@code getReferencePosition(getInsertionPosition(myPos))} will in general be
     * {@code myPos} without the insertion.
     * @param position A valid position on the screen without insertions, i.e. between 0 and the length of
     * the reference sequence.
     * @return The reference position corresponding to the given insertion position.
     * Returns {@code position} if there is no insertion. Otherwise returns the
     * position that the insertion is after or at.
     */
    public int getReferencePosition(int position);

    /**
     * Returns the reference position for a position in base (i.e., A, C, G, T, ...) representation
     * This position will be separated in half (the position between A and G for instance) for instance so that the position
     * to the left of this coordinate is the A and the one to the right the G. This is useful since we sometimes need
     * coordinates to separate bases in order to allow for inserting bases.
     * @param position An integer between 0 and number of bases in reference track. If &lt; 0 the position is rounded to 0
     * @return The position for coordinates in base representation
     */
    public int getReferencePositionBaseSplitCoordinates(int position);

    /**
     * Returns the closest insertion position corresponding to the give reference position.
     * So if position 10 in the alignment has length 2, let A,B,C denote the positions
     * before, during and after. Then DEF denotes the positions of the insertion columns.
     * <p>
     * So {@code pos} should be considered before A, B, C, D, ... in the alignment like this
     * A{@code pos}BC
     * @param position A valid reference on the screen without insertions, i.e. between 0 and the length of
     * the reference sequence.
     * @return The position corresponding to the given position, if there is a insertion. Otherwise returns
     * {@code position}. The leftmost position is returned.
     */
    public int getInsertionPosition(final int position);

    /**
     * Returns {@code true} if {@code position} is inside an insertion position, or both {@code position}
     * and {@code position + 1} are at the same insertion.
     * @param position A valid insertion position on the screen
     * @return {@code true} if {@code position} is inside an insertion position, or both {@code position}
     * and {@code position + 1} are at the same insertion.
     */
    public boolean inInsertion(final int position);

    /**
     * Returns the length of the insertion at the position (between this position and the next)
     * If no insertion exists, returns 0.
     *
     * @param position A valid insertion position on the screen
     * @return the length of the insertion after this position on the screen, i.e. being between this and the next position
     */
    public int getInsertionLength(final int position);

    /**
     * Returns the insertions within the insertions provided in the form of (position of insertion, length of insertion)
     * It is required that there are insertions covering the entire range (start, end).
     *
     * @param start The start of the range on the screen.
     * @param end The end of the range on the screen.
     * @return a list with insertions in increasing order in the range (start, end)
     */
    public List<Pair<Integer, Integer>> getInsertions(final int start, final int end);

    /**
     * Converts a <code>Region</code> on the reference coordinates to insertion coordinates.
     * <p>
     * The following relationships hold:
     * <pre>
     *   startPositionOfInsertionRegion >= getInsertionPosition(startPositionOfReferenceRegion)
     *   endPositionOfInsertionRegion >= getInsertionPosition(endPositionOfReferenceRegion)
     * </pre>
     * <p>
     * The mapping should be monotonous, so that the following is a valid relation:
     * <pre>
     *   startPositionOfReferenceRegion <= endPositionOfReferenceRegion
     *   startPositionOfInsertionRegion <= endPositionOfInsertionRegion
     * </pre>
     * <p>
     * the length of the regions should always be the same
     * <pre>
     *   endPositionOfInsertionRegion - startPositionOfInsertionRegion == endPositionOfReferenceRegion - startPositionOfReferenceRegion
     * </pre>
     * <p>
     * @param referenceRegion The region without considering insertions
     * @return The region in insertion coordinates
     */
    public Region convertReferenceRegionToInsertionRegion(Region referenceRegion);

    /**
     * Registers a listener for insertionsAdded and insertionsCleared events.
     */
    public void addChangeListener(InsertionsChangedListener listener);

    public void removeChangeListener(InsertionsChangedListener listener);

    /**
     * Returns the insertion position after the insertion at the insertion position, or the position itself if
     * no insertion exist.
     * @param position A valid position on the screen.
     * @return The position corresponding to after the insertion at the given position, if there is a insertion. Otherwise returns
     * {@code position}.
     */
    public int getInsertionPositionAfterInsertion(int position);

    /**
     * Returns the insertion position before the insertion at the insertion position, or the position itself if
     * no insertion exist.
     * @param position A valid insertion position on the screen.
     * @return The position corresponding to before the insertion at the given position, if there is a insertion. Otherwise returns
     * {@code position}.
     */
    public int getInsertionPositionBeforeInsertion(int position);

    /**
     * Removes all insertions. Listeners learn of this through insertionsCleared.
     */
    public void clearInsertions();

    /**
     * Returns the maximal interval within {@code startPos} and {@code endPos} for which the insertions are not updated
     * from {@code track}. Returns null if the entire interval is already updated.
     * @param track the track from which the insertions originate
     * @param startPos the start in reference coordinates
     * @param endPos the end in reference coordinates
     * @return the maximal interval within {@code startPos} and {@code endPos} for which the insertions are not updated
     * from {@code track}. Returns null if the entire interval is already updated
     */
    public DoubleInt getMinimalUnUpdatedInterval(Track<?> track, int startPos, int endPos);

    /**
     * Adds insertions taken from track for the span starting at offset with the given length.
     * getMinimalUnUpdatedInterval reports which part of a requested span has not been filled this
     * way.
     */
    public void addInsertions(Track<?> track, int offset, int length, List<InsertionInfo> insertions);

    /**
     * Getter used by the side panel of the <code>AbstractGraphicalViewComponentCanvas</code> to load
     * the relevant insertion data types into the side panel.
     *
     * @return true if track is relevant for this insertionpositionprovider
     */
    public boolean includesInsertionsFrom(Track<?> track);

    /**
     * Setter used by the side panel of the <code>AbstractGraphicalViewComponentCanvas</code> to pass
     * information about the inclusion of insertions back to this InsertionPositionProvider.
     */
    public void setIncludeInsertionsFrom(List<Track<?>> trackList);

    /**
     * Receives notice when insertions are added for a track range or all are cleared.
     */
    public static interface InsertionsChangedListener {
        /**
         * Inform listeners that a set of insertions have been added for the
         * given range.
         *
         * @param startPos The start position for which the event is fired.
         * @param endPos The end position for which the event is fired.
         */
        public void insertionsAdded(Track<?> track, int startPos, int endPos);

        /**
         * Inform listeners that all insertions have been cleared.
         */
        public void insertionsCleared();
    }

    /**
     * Position and length of one insertion, optionally with its inserted symbols. The natural
     * order is by pos, then by insertionLength.
     */
    public static class InsertionInfo implements Comparable<InsertionInfo> {

        public final int pos;
        public final int insertionLength;
        /**
         * Null when built with the two-argument constructor. The list is stored as given, not
         * copied, so the caller's later changes show through.
         */
        public final List<Byte> insertedSymbols;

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
            // A null argument compares as greater than this, which places nulls last.
            if(o == null){
                return -1;
            }
            // Example: pos 10 against pos 7 gives 3, so this sorts after the other.
            int comparison = pos - o.pos;
            if(comparison != 0) {
                return comparison;
            }
            // At equal positions the shorter insertion comes first. insertedSymbols is ignored, so
            // infos differing only in symbols compare as 0.
            return insertionLength - o.insertionLength;
        }
    }
}
