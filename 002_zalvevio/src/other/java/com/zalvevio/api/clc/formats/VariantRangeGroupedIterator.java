/*
 * Walks a variant tracklet's cursor and returns the variants in consecutive runs that share the
 * same start and end, one list per run. A single variant is read ahead and held in
 * nextRangeGroupVariant between calls. The constructor primes it, next drains the cursor until a
 * variant with a different range appears, and hasNext only checks whether one is held. Each run is
 * sorted before return, so its order is as repeatable as the comparator allows.
 */
package com.zalvevio.api.clc.formats;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.MappingVariant;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.ReferenceSequenceAlteration;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public class VariantRangeGroupedIterator implements Iterator<List<Variant>> {

    private final TrackCursor<Variant> cursor;

    /**
     * Lookahead holding the first variant of the next run, or null once the cursor is exhausted.
     */
    Variant nextRangeGroupVariant = null;

    private static class PseudoDeterministicOrderComparator implements Comparator<Variant> {

        @Override
        public int compare(Variant o1, Variant o2) {

            // Reference alterations sort before all others; after that the alteration strings
            // decide, then counts when both are mapping variants with counts.
            if ((o1 instanceof ReferenceSequenceAlteration) && !(o2 instanceof ReferenceSequenceAlteration)) {
                return -1;
            }
            if (!(o1 instanceof ReferenceSequenceAlteration) && (o2 instanceof ReferenceSequenceAlteration)) {
                return 1;
            }

            int string = o1.getSequenceAlteration().getAlterationString()
                    .compareTo(o2.getSequenceAlteration().getAlterationString());
            if (string != 0) {
                return string;
            }

            // Same alteration, use count field for variants with a count.
            if ((o1 instanceof MappingVariant) && (o2 instanceof MappingVariant)) {
                MappingVariant m1 = (MappingVariant) o1;
                MappingVariant m2 = (MappingVariant) o2;
                if ((m1.getCount() != null) && (m2.getCount() != null)) {
                    // Counts 3 and 5 give -2, placing the smaller count first; ties fall through
                    // to 0, and the stable Collections.sort keeps cursor order.
                    return m1.getCount().intValue() - m2.getCount().intValue();
                }
            }

            // Not possible to find a deterministic order, return 0
            return 0;

        }

    }

    public VariantRangeGroupedIterator(VariantTracklet t) {

        cursor = t.getCursor();

        if (cursor.hasNext()) {
            nextRangeGroupVariant = cursor.next().get();
        }

    }

    @Override
    public boolean hasNext() {
        try {
            return (nextRangeGroupVariant != null);
        } catch (final NoSuchElementException e) {
            throw e;
        }
    }

    @Override
    public List<Variant> next() {

        try {

            if (nextRangeGroupVariant == null) {
                throw new NoSuchElementException();
            }

            List<Variant> nextGroup = new ArrayList<Variant>();
            int start = nextRangeGroupVariant.getSequenceAlteration().getStart();
            int end = nextRangeGroupVariant.getSequenceAlteration().getEnd();

            nextGroup.add(nextRangeGroupVariant);
            // Cleared so the loop runs, and so that hasNext reports no more groups if the cursor
            // ends here.
            nextRangeGroupVariant = null;

            // Collect all following variants covering the same range
            while ((nextRangeGroupVariant == null) && cursor.hasNext()) {

                TrackItem<Variant> n = cursor.next();
                // Only adjacent items join a group: for ranges (10,12), (10,12), (15,15) the first
                // call returns two variants and keeps the third as lookahead. A matching range
                // that appears later starts its own group.
                if (n.getStart() == start && n.getEnd() == end) {
                    nextGroup.add(n.get());
                    continue;
                }

                nextRangeGroupVariant = n.get();
            }

            Collections.sort(nextGroup, new PseudoDeterministicOrderComparator());
            return nextGroup;

        } catch (final NoSuchElementException e) {
            throw e;
        }

    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("Remove not supported for iterator.");
    }

}
