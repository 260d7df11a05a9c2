/*
 * Maps positions between reference coordinates and an expanded insertion coordinate system, in
 * which columns are opened just before each reference position where an insertion was reported.
 * Callers report the insertions they found for a track and reference range through addInsertions.
 * These are merged into a sorted list of reference/insertion anchor pairs, which the coordinate
 * lookups search by binary search. Each track also keeps the reference ranges already processed,
 * so getMinimalUnUpdatedInterval can tell a caller which part of a range still needs scanning.
 * Writers are synchronized and publish a fresh anchor list in one step, while readers take one
 * snapshot per call; listeners are told when insertions are added or cleared.
 */
package com.zalvevio.plugins.editors.graphics;

import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.clc.plugins.editors.graphics.InsertionPositionProvider;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.ExternalInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.position.Position;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

public class InsertionPositionProviderImpl implements InsertionPositionProvider {


    /**
     * One anchor linking a reference coordinate to its insertion coordinate. The list is built
     * ascending in both fields, so a binary search can use either comparator.
     */
    class Pos implements Comparable<Pos> {
        public final int refPos;
        public final int insPos;

        @Override
        public int compareTo(Pos o) {
            return INSERTION_COMPARATOR.compare(this, o);
        }

        public Pos(int refPos, int insPos) {
            this.refPos = refPos;
            this.insPos = insPos;
        }

        @Override
        public String toString()
        {
            return String.format("(%d,%d)", refPos, insPos);
        }
    }

    /**
     * Orders by reference coordinate only; refSearch uses it.
     */
    private static final Comparator<Pos> REFERENCE_COMPARATOR = new Comparator<Pos>() {
        @Override
        public int compare(Pos o1, Pos o2) {
            return o1.refPos - o2.refPos;
        }
    };

    /**
     * Orders by insertion coordinate only; insSearch and Pos.compareTo use it.
     */
    private static final Comparator<Pos> INSERTION_COMPARATOR = new Comparator<Pos>() {
        @Override
        public int compare(Pos o1, Pos o2) {
            return o1.insPos - o2.insPos;
        }
    };

    /**
     * Copy-on-write, so listeners may be added or removed while an event is being delivered
     * without disturbing the iteration.
     */
    private final List<InsertionsChangedListener> listeners = new CopyOnWriteArrayList<InsertionsChangedListener>();

    /**
     * Every InsertionInfo reported so far, merged by calculateInsertions to one entry per
     * reference position; it is re-sorted and rebuilt on each non-empty addition.
     */
    private List<InsertionInfo> posAndInsertionLengths;
    /**
     * Anchors come in pairs: the even index holds the reference position just before an insertion,
     * and the next odd index holds the position the insertion precedes. The list is replaced as a
     * whole, never edited, so a reader holding an older list keeps a consistent view.
     */
    private final AtomicReference<List<Pos>> possRef = new AtomicReference<List<Pos>>(new ArrayList<Pos>());
    /**
     * Per track, a sorted list of disjoint, non-touching reference ranges already reported through
     * addInsertions.
     */
    private final Map<Track<?>, List<DoubleInt>> calculatedIntervals;

    private List<Track<?>> tracks;



    /**
     * Keeps the given list itself. With no anchors yet, coordinate conversions return their input,
     * and getReferencePosition clamps below at 0.
     */
    public InsertionPositionProviderImpl(List<Track<?>> tracks) {
        this.tracks = tracks;
        this.calculatedIntervals = new HashMap<Track<?>, List<DoubleInt>>();
        this.posAndInsertionLengths = new ArrayList<InsertionInfo>();
    }

    /**
     * A reference position can occur twice when insertions sit at neighbouring positions, and then
     * either entry may match.
     */
    private int refSearch(final List<Pos> poss, int refPos) {
        return Collections.binarySearch(poss, new Pos(refPos, 0), REFERENCE_COMPARATOR);
    }

    private int insSearch(final List<Pos> poss, int insPos) {
        return Collections.binarySearch(poss, new Pos(0, insPos), INSERTION_COMPARATOR);
    }

    /**
     * Current anchor snapshot, visible within the package.
     */
    List<Pos> getPossRef() {
        return possRef.get();
    }

    /**
     * Uses the highest mapping, so a reference position preceded by an insertion lands after the
     * inserted columns.
     */
    @Override
    public int getInsertionPosition(int refPos) {
        return getInsertionPosition(this.possRef.get(), refPos);
    }

    private int getInsertionPosition(final List<Pos> poss, int refPos) {
        return getHighestInsertionPositionBaseSplitCoordinates(poss, refPos);
    }

    /**
     * Like the highest mapping, except at the reference end of an insertion pair, where it returns
     * the first inserted column. With pairs (9,9),(10,13), refPos 10 is found at index 1 and its
     * predecessor has refPos 9, so the result is 9+1 = 10 rather than 13.
     */
    int getLowestInsertionPositionBaseSplitCoordinates(List<Pos> poss, int refPos) {
        int out = refSearch(poss, refPos);
        // Index 0 is the position before the first insertion, which has not moved.
        if (out == 0) {
            return refPos;
        } else if (out > 0) {
            Pos posBefore = poss.get(out - 1);
            Pos posMatched = poss.get(out);
            if (posBefore.refPos + 1 == posMatched.refPos) {
                return posBefore.insPos + 1;
            } else {
                // No insertion at Ins:posMatched.refPos-1:posMatched.refPos
                return posMatched.insPos;
            }
        } else if (out == -1){
            // before first insertion. just keep old coordinate
            return refPos;
        } else {
            // Between anchors the result is an offset from the anchor below. With (9,9),(10,13),
            // refPos 15 gives out -3 and wouldBeIndex 2, so the anchor is (10,13) and the result
            // is 13+(15-10) = 18.
            int wouldBeIndex = -1 - out;
            Pos p = poss.get(wouldBeIndex - 1);
            return p.insPos + (refPos - p.refPos);
        }
    }

    /**
     * A found anchor returns its own insPos directly, so refPos 10 with pairs (9,9),(10,13) gives
     * 13, after the three inserted columns; the offset rule for other positions matches the lowest
     * mapping.
     */
    int getHighestInsertionPositionBaseSplitCoordinates(List<Pos> poss, int refPos) {
        int out = refSearch(poss, refPos);
        if (out >= 0) {
            return poss.get(out).insPos;
        } else if (out == -1){
            // before first insertion. just keep old coordinate
            return refPos;
        } else {
            int wouldBeIndex = -1 - out;
            Pos p = poss.get(wouldBeIndex - 1);
            return p.insPos + (refPos - p.refPos);
        }
    }

    /**
     * Negative results become 0.
     */
    @Override
    public int getReferencePosition(int insPos) {
        return Math.max(0, getReferencePosition(this.possRef.get(), insPos));
    }

    /**
     * Inverse of the highest mapping. Inside an insertion it returns the reference position before
     * it: with (9,9),(10,13), insPos 11 falls between those anchors, whose refPos values are
     * adjacent, so the result is 9. Elsewhere it offsets from the anchor below, so insPos 15
     * beyond (10,13) and before (19,22) gives 10+(15-13) = 12.
     */
    private int getReferencePosition(final List<Pos> poss, int insPos) {
        int out = insSearch(poss, insPos);
        int wouldBeIndex = -1 - out;
        if (out >= 0) {
            return poss.get(out).refPos;
        } else if (out == -1) {
            return insPos;
        } else {
            // Past the last anchor, extrapolate from it.
            if (wouldBeIndex == poss.size()) {
                Pos p = poss.get(wouldBeIndex - 1);
                return p.refPos + (insPos - p.insPos);
            } else {
                Pos pBefore = poss.get(wouldBeIndex - 1);
                Pos pAfter = poss.get(wouldBeIndex);
                if (pBefore.refPos + 1 == pAfter.refPos) {
                    return pBefore.refPos;
                } else {
                    return pBefore.refPos + (insPos - pBefore.insPos);
                }
            }
        }
    }

    /**
     * Differs from getReferencePosition only inside an insertion, where it returns the position
     * after it (10 instead of 9 for insPos 11 above); it also does not clamp at 0.
     */
    @Override
    public int getReferencePositionBaseSplitCoordinates(int insPos) {
        List<Pos> poss = this.possRef.get();

        int out = insSearch(poss, insPos);
        int wouldBeIndex = -1 - out;
        if (out >= 0) {
            return poss.get(out).refPos;
        } else if (out == -1) {
            return insPos;
        } else {
            if (wouldBeIndex == poss.size()) {
                Pos posBefore = poss.get(wouldBeIndex - 1);
                return posBefore.refPos + (insPos - posBefore.insPos);
            } else {
                Pos posBefore = poss.get(wouldBeIndex - 1);
                Pos posAfter = poss.get(wouldBeIndex);
                if (posBefore.refPos + 1 == posAfter.refPos) {
                    // Insertion at Ins:posAfter.refPos-1:posAfter.refPos
                    return posAfter.refPos;
                } else {
                    return posBefore.refPos + (insPos - posBefore.insPos);
                }
            }
        }
    }

    @Override
    public boolean inInsertion(int insPos) {
        return inInsertion(this.possRef.get(), insPos);
    }

    private boolean inInsertion(final List<Pos> poss, int insPos) {
        return getInsertionLength(poss, insPos) > 0;
    }

    @Override
    public int getInsertionLength(int insPos) {
        return getInsertionLength(this.possRef.get(), insPos);
    }

    /**
     * Non-zero only strictly between the two anchors of one pair, and there it is the insertion's
     * full length, not the columns left. insPos 10, 11 and 12 between (9,9) and (10,13) all give
     * 13-9-1 = 3, while anchor column 13 gives 0.
     */
    private int getInsertionLength(final List<Pos> poss, int insPos) {
        int out = insSearch(poss, insPos);
        int wouldBeIndex = -1 - out;
        if (out >= 0) {
            return 0;
        } else if (out == -1) {
            return 0;
        } else {
            if (wouldBeIndex == poss.size()) {
                return 0;
            } else {
                Pos pBefore = poss.get(wouldBeIndex - 1);
                Pos pAfter = poss.get(wouldBeIndex);
                if (pBefore.refPos + 1 == pAfter.refPos) {
                    return pAfter.insPos - pBefore.insPos - 1;
                } else {
                    return 0;
                }
            }
        }
    }

    /**
     * Maps back to the reference position before the insertion, then forward again. insPos 11
     * gives reference 9 and column 9; outside an insertion the round trip returns insPos itself,
     * e.g. 15 stays 15.
     */
    @Override
    public int getInsertionPositionBeforeInsertion(int insPos) {
        final List<Pos> poss = this.possRef.get();
        return getInsertionPosition(poss, getReferencePosition(poss, insPos));
    }

    /**
     * Steps to the reference position after the insertion, landing on the first column past the
     * inserted ones: insPos 11 gives reference 9, then 10, then column 13.
     */
    @Override
    public int getInsertionPositionAfterInsertion(int insPos) {
        final List<Pos> poss = this.possRef.get();
        if (inInsertion(poss, insPos)) {
            return getInsertionPosition(poss, getReferencePosition(poss, insPos) + 1);
        } else {
            return insPos;
        }
    }

    @Override
    public List<Pair<Integer,Integer>> getInsertions(int insStart, int insEnd) {
        return getInsertions(possRef.get(), insStart, insEnd);
    }

    private List<Pair<Integer,Integer>> getInsertions(final List<Pos> poss, int insStart, int insEnd) {
        List<Pair<Integer,Integer>> insertions = new ArrayList<Pair<Integer, Integer>>();
        int idx = insSearch(poss, insStart);
        if (idx < 0) {
            idx = ~ idx;
        }

        // Steps back one anchor so a pair whose odd entry matched, or lies just after insStart, is
        // still visited. The clamp keeps the index valid: an empty list gives 0 and no loop
        // iterations.
        idx = Math.max(0, Math.min(idx - 1, poss.size() - 1));

        // must start at an even index (each insertion contains both a reference and an insertion point)
        if (idx % 2 != 0) {
            idx--;
        }

        // not the prettiest implementation
        for (int i=idx; i<poss.size(); i+=2) {
            // Each pair spans from the column after its even anchor to its odd anchor's insPos,
            // e.g. (10,13) for (9,9),(10,13). The loop walks to the end of the list and keeps
            // pairs overlapping [insStart, insEnd].
            int insPosStart = poss.get(i).insPos + 1;
            int insPosEnd = poss.get(i+1).insPos;

            if (insPosEnd >= insStart && insPosStart <= insEnd) {
                insertions.add(Pair.of(insPosStart, insPosEnd));
            }
        }

        return insertions;
    }

    @Override
    public boolean includesInsertionsFrom(Track<?> track) {
        return tracks.contains(track);
    }

    /**
     * Only a real change of track list discards computed insertions; the copy keeps later edits to
     * the caller's list out.
     */
    @Override
    public synchronized void setIncludeInsertionsFrom(List<Track<?>> tracks) {
        if (! this.tracks.equals(tracks)) {
            this.tracks = new ArrayList<Track<?>>(tracks);
            clearInsertions();
        }
    }

    /**
     * Publishes a new empty anchor list, so later lookups return their inputs, while readers
     * already holding the old list finish on it.
     */
    @Override
    public synchronized void clearInsertions() {
        calculatedIntervals.clear();
        posAndInsertionLengths.clear();
        possRef.set(new ArrayList<Pos>());
        fireInsertionsCleared();
    }

    /**
     * Creates the track's range list on first use.
     */
    private List<DoubleInt> getTracksCalculatedIntervals(Track<?> track) {
        if (! calculatedIntervals.containsKey(track)) {
            calculatedIntervals.put(track, new ArrayList<DoubleInt>());
        }
        return calculatedIntervals.get(track);
    }

    /**
     * The key is DoubleInt(pos, pos). The comparator treats whichever argument is a single
     * position as the point and returns 0 when it lies inside the other, so a hit means pos is
     * covered and a negative result encodes the insertion point. A comparison where neither
     * argument is a single position throws.
     */
    private int binarySearchIntervals(final List<DoubleInt> trackCalculatedIntervals, final int pos) {
        return Collections.binarySearch(trackCalculatedIntervals, DoubleInt.with(pos, pos), new Comparator<DoubleInt>() {
            @Override
            public int compare(DoubleInt o1, DoubleInt o2) {
                if (o1.n1 == o1.n2) {
                    int singlePos = o1.n1;
                    DoubleInt interval = o2;
                    return singlePos < interval.n1 ? -1 : singlePos > interval.n2 ? 1 : 0;
                } else if (o2.n1 == o2.n2) {
                    int singlePos = o2.n1;
                    DoubleInt interval = o1;
                    return singlePos < interval.n1 ? 1 : singlePos > interval.n2 ? -1 : 0;
                }
                throw new RuntimeException("binarySearch is weird");
            }
        });
    }

    private DoubleInt getIntervalWithPos(final List<DoubleInt> trackCalculatedIntervals, final int pos) {
        int idx = binarySearchIntervals(trackCalculatedIntervals, pos);
        return  (idx < 0 ? null : trackCalculatedIntervals.get(idx));
    }

    /**
     * Trims [refStart, refEnd] at both ends by processed ranges, returning null when nothing is
     * left. With [0,99] and [200,299], a request for [50,250] becomes [100,199]. Processed ranges
     * wholly inside the request are not cut out.
     */
    @Override
    public synchronized DoubleInt getMinimalUnUpdatedInterval(Track<?> track, int refStart, int refEnd) {
        if (refStart > refEnd) {
            return null;
        }


        List<DoubleInt> trackCalculatedIntervals = getTracksCalculatedIntervals(track);
        DoubleInt intervalWithRefStart = getIntervalWithPos(trackCalculatedIntervals, refStart);
        if (intervalWithRefStart != null) {
            refStart = intervalWithRefStart.n2 + 1;
        }
        if (refStart > refEnd) {
            return null;
        }
        DoubleInt intervalWithRefEnd = getIntervalWithPos(trackCalculatedIntervals, refEnd);
        if (intervalWithRefEnd != null) {
            refEnd = intervalWithRefEnd.n1 - 1;
        }
        if (refStart > refEnd) {
            return null;
        }

        return DoubleInt.with(refStart, refEnd);
    }

    /**
     * Merges [start, end] into the sorted list, absorbing ranges that overlap or touch it. With
     * [0,9], [20,29], [40,49] and a new [10,25], 10 is uncovered at insertion point 1, and [0,9]
     * ends at 9, so startIndex becomes 0. Ranges starting at or before 26 give endIndex 1, so
     * [0,29] replaces the first two.
     */
    private void addUpdatedInterval(final List<DoubleInt> trackCalculatedIntervals, int start, int end) {
        int startIndex = binarySearchIntervals(trackCalculatedIntervals, start);
        if (startIndex < 0) {
            startIndex = ~ startIndex;

            if (startIndex > 0 && trackCalculatedIntervals.get(startIndex - 1).n2 == (start - 1)) {
                // this interval is directly followed by the one before. combine the two.
                startIndex--;
            }
        }

        int endIndex = -1;
        // endIndex stays -1 when no range follows, and then nothing is removed.
        for (int i=startIndex; i < trackCalculatedIntervals.size() && trackCalculatedIntervals.get(i).n1 <= end + 1; i++) {
            endIndex = i;
        }

        int intervalStart = start;
        if (startIndex < trackCalculatedIntervals.size() && startIndex >= 0 && trackCalculatedIntervals.get(startIndex).n1 <= start) {
            // we will be the following the one before. remove the one before.
            intervalStart = trackCalculatedIntervals.get(startIndex).n1;
        }

        int intervalEnd = end;
        if (endIndex < trackCalculatedIntervals.size() && endIndex >= 0 && trackCalculatedIntervals.get(endIndex).n2 >= end) {
            // extend to the end of the last overlapping interval
            intervalEnd = trackCalculatedIntervals.get(endIndex).n2;
        }

        // Removes at startIndex repeatedly, because the list shifts left after each removal.
        for (int i=startIndex; i<= endIndex; i++) {
            trackCalculatedIntervals.remove(startIndex);
        }
        trackCalculatedIntervals.add(startIndex, DoubleInt.with(intervalStart, intervalEnd));

    }

    /**
     * Marks the range processed for the track even when nothing was found; only a non-empty list
     * triggers recalculation and notification.
     */
    @Override
    public synchronized void addInsertions(Track<?> track, int refStart, int refEnd, List<InsertionInfo> posAndInsertionLengths) {
        final List<DoubleInt> trackCalculatedIntervals = getTracksCalculatedIntervals(track);
        addUpdatedInterval(trackCalculatedIntervals, refStart, refEnd);

        if (posAndInsertionLengths.size() > 0) {
            this.posAndInsertionLengths.addAll(posAndInsertionLengths);
            calculateInsertions();
            fireInsertionsAdded(track, refStart, refEnd);
        }
    }

    /**
     * Entries at the same reference position collapse to the longest length. Each position adds
     * (refPos-1, refPos+shift-1) and (refPos, refPos+shift+length), where shift is the total
     * length of earlier insertions. Lengths 3 at 10 and 2 at 20 give (9,9), (10,13), (19,22),
     * (20,25).
     */
    private void calculateInsertions() {
        Collections.sort(this.posAndInsertionLengths);

        List<InsertionInfo> newPosAndInsertionLengths = new ArrayList<InsertionInfo>();
        List<Pos> newPoss = new ArrayList<Pos>();

        int insertions = 0;
        for (int i=0; i < this.posAndInsertionLengths.size(); i++) {
            int refPos = this.posAndInsertionLengths.get(i).pos;
            int insertionLength = this.posAndInsertionLengths.get(i).insertionLength;
            if (i > 0) {
            // Throws when the sorted list is not ascending by pos.
            if (this.posAndInsertionLengths.get(i-1).pos > refPos) {
                throw new InvalidParameterException("Insertions needs to be given in order of reference position");
            }

            }

            while (i + 1 < this.posAndInsertionLengths.size() && this.posAndInsertionLengths.get(i+1).pos == refPos) {
                insertionLength = Math.max(insertionLength, this.posAndInsertionLengths.get(i+1).insertionLength);
                i++;
            }







            newPosAndInsertionLengths.add(new InsertionInfo(refPos, insertionLength));
            newPoss.add(new Pos(refPos - 1, refPos + insertions - 1));
            newPoss.add(new Pos(refPos, refPos + insertions + insertionLength));

            insertions += insertionLength;
        }

        posAndInsertionLengths = newPosAndInsertionLengths;
        // Published in one step so lookups never see a half-built list.
        possRef.set(newPoss);
    }

    @Override
    public void addChangeListener(InsertionsChangedListener cl) {
        this.listeners.add(cl);
    }

    @Override
    public void removeChangeListener(InsertionsChangedListener cl) {
        this.listeners.remove(cl);
    }

    private void fireInsertionsAdded(Track<?> originTrack, int refPosStart, int refPosEnd) {
        for (InsertionsChangedListener listener : this.listeners) {
            listener.insertionsAdded(originTrack, refPosStart, refPosEnd);
        }
    }

    private void fireInsertionsCleared() {
        for (InsertionsChangedListener listener : this.listeners) {
            listener.insertionsCleared();
        }
    }

    /**
     * ExternalInterval entries pass through unchanged; other intervals are mapped end by end.
     */
    @Override
    public Region convertReferenceRegionToInsertionRegion(Region region) {
        List<Pos> poss = this.possRef.get();

        List<Interval> intervals = new ArrayList<Interval>();
        for (Interval interval : IteratorTools.foreach(region.getIntervalIterator())) {
            if (interval instanceof ExternalInterval) {
                intervals.add(interval);
            } else {

/*

                for each position:
                    if invereted last position:
                        if position of insertion between reference
                            return insertion represented by that insertion
                        else
                            would become 0-length (position, position)
                    else
                        get highest insertion index for that position


                for last position:
                    if inverted first position:
                        if position of insertion between reference
                            return insertion represented by that insertion
                        else
                            would become 0-length (position, position)
                    else
                        get lowest insertion index for that last position


 */


                Position firstPos = interval.getFirstPos();
                Position lastPos = interval.getLastPos();

                // A single exact point is widened across an insertion just before it. With a
                // 3-long insertion at reference 10, the start is the column after reference 9,
                // i.e. 10; the length there is 3, so the end is reference 10's column, 13. Without
                // an insertion both ends are the same column.
                if ((firstPos.getMin() == firstPos.getMax()) && (lastPos.getMin() == lastPos.getMax()) && (firstPos.getMin() == lastPos.getMin())) {
                    int insFirstPosInt = getInsertionPosition(poss, firstPos.getMin() - 1) + 1;
                    int insertionLength = getInsertionLength(poss, insFirstPosInt);
                    int insLastPosInt;
                    if (insertionLength > 0) {
                        insLastPosInt = getInsertionPosition(poss, lastPos.getMin());
                    } else {
                        insLastPosInt = insFirstPosInt;
                    }

                    intervals.add(interval.getInterval(
                            firstPos.getPositionWithNewEnds(insFirstPosInt, insFirstPosInt),
                            lastPos.getPositionWithNewEnds(insLastPosInt, insLastPosInt),
                            interval.getStrand()
                    ));
                } else {

                    // The start uses the highest mapping and the end the lowest, so an end at
                    // reference 10 above maps to 10, not 13.
                    Position insFirstPos = firstPos.getPositionWithNewEnds(
                            getHighestInsertionPositionBaseSplitCoordinates(poss, firstPos.getMin()),
                            getHighestInsertionPositionBaseSplitCoordinates(poss, firstPos.getMax())
                    );

                    Position insLastPos = lastPos.getPositionWithNewEnds(
                            getLowestInsertionPositionBaseSplitCoordinates(poss, lastPos.getMin()),
                            getLowestInsertionPositionBaseSplitCoordinates(poss, lastPos.getMax())
                    );

                    intervals.add(interval.getInterval(insFirstPos, insLastPos, interval.getStrand()));
                }




            }
        }


        return new Region(intervals);
    }

}
