/*
 * Merges the cursors of several tracklets into one stream ordered by start and returns it in
 * groups. Each next() takes the earliest pending item and moves every queued item that the group
 * comparator calls equal to it into a pending list, cloud. It then returns that item together with
 * the cloud items the equivalence comparator matches. Cloud items that are in range but not
 * equivalent stay behind and become the first item of later calls. The queue holds at most one
 * item per cursor and is refilled from the same cursor whenever one is taken.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.PriorityQueue;

public class TrackletGroupIterator<I> implements Iterator<List<TrackItem<I>>> {
    private final Comparator<TrackItem<I>> groupComparator;
    private final Comparator<TrackItem<I>> equivalenceComparator;

    private PriorityQueue<TrackItemAndCursor> queue;
    private List<TrackItem<I>> cloud;
    private void createQueueAndCloud(int size) {
        // Ties on start are broken by input order and then by position in the cursor, so equal
        // starts come out in a fixed, repeatable order.
        queue = new PriorityQueue<>(size, new Comparator<TrackItemAndCursor>() {
            @Override public int compare(final TrackItemAndCursor a, final TrackItemAndCursor b) {
                int comparison = a.item.getStart() - b.item.getStart();
                if (comparison != 0) return comparison;
                comparison = a.inputTrackletsIndex - b.inputTrackletsIndex;
                if (comparison != 0) return comparison;
                return a.positionInCursor - b.positionInCursor;
            }
        });
        cloud = new ArrayList<>();
    }

    public TrackletGroupIterator(
        final List<? extends Tracklet<I>> inputTracklets,
        final Comparator<TrackItem<I>> groupComparatorArg,
        final Comparator<TrackItem<I>> equivalenceComparatorArg
    ) {
        groupComparator = groupComparatorArg;
        equivalenceComparator = equivalenceComparatorArg;
        createQueueAndCloud(inputTracklets.size());
        int trackletIndex = 0;
        for (Tracklet<I> inputTracklet : inputTracklets) {
            TrackCursor<I> cursor = inputTracklet.getCursor();
            if (cursor.hasNext()) {
                // The index grows only for tracklets that yield an item, so it counts non-empty
                // inputs, still in input order.
                queue.add(new TrackItemAndCursor(cursor.next(), cursor, trackletIndex++));
            }
        }
    }

    private TrackletGroupIterator(
        final TrackCursor<I> inputTrackcursor,
        final Comparator<TrackItem<I>> groupComparatorArg,
        final Comparator<TrackItem<I>> equivalenceComparatorArg
    ) {
        groupComparator = groupComparatorArg;
        equivalenceComparator = equivalenceComparatorArg;
        createQueueAndCloud(1);
        if (inputTrackcursor.hasNext()) {
            queue.add(new TrackItemAndCursor(inputTrackcursor.next(), inputTrackcursor, 0));
        }
    }

    public static TrackletGroupIterator<Variant> createVariantTrackletGroupIterator(final List<VariantTracklet> inputTracklets) {
        return new TrackletGroupIterator<>(inputTracklets, getVariantGroupComparator(), getVariantEquivalenceComparator());
    }

    public static TrackletGroupIterator<Variant> createVariantTrackLinkageGroupIterator(final TrackCursor<Variant> inputTrackcursor, final int windowSize) {
        // The input track must be sorted and the linkage groups have to be contiguous
        return new TrackletGroupIterator<>(inputTrackcursor, getLinkageGroupComparator(windowSize), getLinkageEquivalenceComparator());
    }

    /**
     * Takes the head and puts the same cursor's next item in its place, which keeps the merge fed
     * while reading at most one item ahead per cursor.
     */
    private TrackItemAndCursor pollAdd() {
        if (queue.size() == 0) return null;

        TrackItemAndCursor entry = queue.poll();
        if(entry.cursor.hasNext()) {
            queue.add(entry.next());
        }
        return entry;
    }

    @Override public boolean hasNext() {
        return queue.size() > 0 || cloud.size() > 0;
    }

    @Override public List<TrackItem<I>> next() {
        TrackItem<I> mainTrackItem = getNext();
        populateCloud(mainTrackItem);

        List<TrackItem<I>> groupedTrackItems = new ArrayList<>();
        groupedTrackItems.add(mainTrackItem);

        List<TrackItem<I>> newCloud = new ArrayList<>();
        for (TrackItem<I> potentialTrackItem : cloud) {
            // Only a result of 0 matters here; the equivalence comparators return 1 for any
            // mismatch.
            if (equivalenceComparator.compare(mainTrackItem, potentialTrackItem) == 0) {
                groupedTrackItems.add(potentialTrackItem);
            } else {
                newCloud.add(potentialTrackItem);
            }
        }
        cloud = newCloud;

        return groupedTrackItems;
    }

    /**
     * With an empty cloud, one queued item is moved in and the call repeats, so the recursion goes
     * at most one level deep.
     */
    private TrackItem<I> getNext() {
        if (cloud.size() > 0) {
            TrackItem<I> next = cloud.get(0);
            cloud.remove(0);
            return next;
        } else if (queue.size() > 0) {
            cloud.add(pollAdd().item);
            return getNext();
        } else {
            throw new NoSuchElementException("Called getNext() on empty collection");
        }
    }

    private void populateCloud(TrackItem<I> with) {
        // The loop assumes that once the head is out of range, every later item is too. Example
        // with the variant comparator: against [10,15], a head [15,20] is grouped because the
        // closed ranges touch, but [16,18] is not.
        while (queue.size() > 0 && groupComparator.compare(with, queue.peek().item) == 0) {
            cloud.add(pollAdd().item);
        }
    }

    @Override public void remove() {
        throw new UnsupportedOperationException();
    }

    private final class TrackItemAndCursor {
        public final TrackItem<I> item;
        public final TrackCursor<I> cursor;
        public final int positionInCursor;
        public final int inputTrackletsIndex;

        public TrackItemAndCursor(final TrackItem<I> item, final TrackCursor<I> cursor, final int inputTrackletsIndex) {
            this(item, cursor, inputTrackletsIndex, 0);
        }

        private TrackItemAndCursor(final TrackItem<I> item, final TrackCursor<I> cursor, final int inputTrackletsIndex, final int positionInCursor) {
            this.item = item;
            this.cursor = cursor;
            this.inputTrackletsIndex = inputTrackletsIndex;
            this.positionInCursor = positionInCursor;
        }

        /**
         * Reads the cursor's next item and counts its position for the queue's tie-break.
         */
        public TrackItemAndCursor next() {
            return new TrackItemAndCursor(cursor.next(), cursor, inputTrackletsIndex, positionInCursor + 1);
        }
    }

    /**
     * Compares closed ranges: 0 when they share at least one position, otherwise the sign tells
     * which range lies after the other.
     */
    public static Comparator<TrackItem<Variant>> getVariantGroupComparator() {
        return new Comparator<TrackItem<Variant>>() {
            @Override public int compare(TrackItem<Variant> a, TrackItem<Variant> b) {
                if (a.getStart() > b.getEnd()) {
                    return 1;
                } else if (b.getStart() > a.getEnd()) {
                    return -1;
                } else {
                    return 0;
                }
            }
        };
    }

    /**
     * Starts within windowSize of each other compare as 0. Example with windowSize 5: starts 100
     * and 104 give 0, while 100 and 106 give -1.
     */
    public static Comparator<TrackItem<Variant>> getLinkageGroupComparator(final int windowSize) {
        return new Comparator<TrackItem<Variant>>() {
            @Override public int compare(TrackItem<Variant> a, TrackItem<Variant> b) {
                if (a.getStart() - b.getStart() > windowSize) {
                    return 1;
                } else if (b.getStart() - a.getStart() > windowSize) {
                    return -1;
                } else {
                    return 0;
                }
            }
        };
    }

    /**
     * Used only as an equality test: 0 when the sequence alterations match and 1 otherwise, so it
     * is not an ordering.
     */
    public static Comparator<TrackItem<Variant>> getVariantEquivalenceComparator() {
        return new Comparator<TrackItem<Variant>>() {
            @Override public int compare(TrackItem<Variant> a, TrackItem<Variant> b) {
                return a.get().getSequenceAlteration().matches(b.get().getSequenceAlteration()) ? 0 : 1;
            }
        };
    }

    /**
     * Groups by equal linkage group. The first item's linkage group must not be null, since equals
     * is called on it.
     */
    public static Comparator<TrackItem<Variant>> getLinkageEquivalenceComparator() {
        return new Comparator<TrackItem<Variant>>() {
            @Override public int compare(TrackItem<Variant> a, TrackItem<Variant> b) {
                return a.get().getLinkageGroup().equals(b.get().getLinkageGroup()) ? 0 : 1;
            }
        };
    }
}
