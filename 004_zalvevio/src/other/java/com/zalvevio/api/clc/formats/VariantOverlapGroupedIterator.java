/*
 * Walks a variant tracklet's cursor and returns variants in groups whose ranges overlap, with each
 * group sorted in a fixed order. The constructor reads the first item ahead into
 * nextRangeGroupVariant. Each next call seeds a group with that item, then keeps reading and
 * widening the group's range until an item fails to overlap; that item is stored as the seed of
 * the following group. hasNext only checks for a stored seed, so between calls at most one item
 * has been read but not returned.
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

public class VariantOverlapGroupedIterator implements Iterator<List<Variant>> {
    private final TrackCursor<Variant> cursor;
    /**
     * Read-ahead item that opens the next group; null means the cursor is exhausted and hasNext is
     * false.
     */
    Variant nextRangeGroupVariant = null;

    public VariantOverlapGroupedIterator(VariantTracklet variantTracklet) {
        this.cursor = variantTracklet.getCursor();
        // An empty tracklet leaves the seed null, so hasNext is false from the start.
        if (cursor.hasNext()) {
            nextRangeGroupVariant = cursor.next().get();
        }
    }

    public boolean hasNext() {
        return nextRangeGroupVariant != null;
    }

    public List<Variant> next() {
        if (nextRangeGroupVariant == null) {
            throw new NoSuchElementException();
        }
        List<Variant> variants = new ArrayList<Variant>();
        // The seed's range comes from its sequence alteration, while later items are tested with
        // the track item's own start and end.
        int rangeGroupStart = nextRangeGroupVariant.getSequenceAlteration().getStart();
        int rangeGroupEnd = nextRangeGroupVariant.getSequenceAlteration().getEnd();

        variants.add(nextRangeGroupVariant);
        // Cleared so the loop below runs until it finds the next seed or the cursor ends.
        nextRangeGroupVariant = null;

        // Stops at the first item that fails the overlap test. Later items that would also overlap
        // the group are not checked here, so they end up in following groups.
        while (nextRangeGroupVariant == null && cursor.hasNext()) {
            TrackItem<Variant> trackItem = cursor.next();
            // Length of the intersection of the item and the group range, negative when they are
            // apart. Example: group 10..20 and item 15..25 give min(25,20)-max(15,10)=5.
            int resultIntersectionRange = Math.min(trackItem.getEnd(),rangeGroupEnd)-Math.max(trackItem.getStart(),rangeGroupStart);

            // The item joins the group in three cases: the overlap is positive; it is zero but the
            // item touches neither end of the group; or the item has exactly the group's range.
            // Example with group 10..20: item 20..30 gives 0 and starts at the group end, so it
            // opens a new group. A zero-length item 15..15 also gives 0 but touches neither end,
            // so it joins.
            if (resultIntersectionRange > 0 || (resultIntersectionRange == 0 && trackItem.getEnd() != rangeGroupStart && trackItem.getStart() != rangeGroupEnd)
                    || (trackItem.getStart() == rangeGroupStart && trackItem.getEnd() == rangeGroupEnd)) {
                //Group variants that are in same range
                variants.add(trackItem.get());

                //expand interval
                rangeGroupStart = Math.min(trackItem.getStart(), rangeGroupStart);
                // Widening lets later items join by overlapping any member. After 15..25 joins,
                // the group is 10..25, so 22..30 then gives min(30,25)-max(22,10)=3 and joins too.
                rangeGroupEnd = Math.max(trackItem.getEnd(), rangeGroupEnd);
            } else {
                //We found a variant that starts a new range.
                nextRangeGroupVariant = trackItem.get();
            }
        }

        // Sorting happens after grouping, so the returned order follows the comparator rather than
        // the cursor. A new comparator is created on each call.
        Collections.sort(variants, new PseudoDeterministicOrderComparator());
        return variants;
    }

    /**
     *  Compare two variants in a deterministic order: by start, end, reference alterations first,
     *  alteration string and finally count.
     */
    public static int compareVariantsPseudoDeterministicOrder(Variant v1, Variant v2)
    {
        // The sign of the int difference gives the order. Start is compared first, then end,
        // before any content is looked at.
        if (v1.getSequenceAlteration().getStart() != v2.getSequenceAlteration().getStart()) {
            return v1.getSequenceAlteration().getStart() - v2.getSequenceAlteration().getStart();
        }
        if (v1.getSequenceAlteration().getEnd() != v2.getSequenceAlteration().getEnd()) {
            return v1.getSequenceAlteration().getEnd() - v2.getSequenceAlteration().getEnd();
        }

        // When only one variant has a ReferenceSequenceAlteration, that one sorts first. When both
        // or neither do, the order falls through to the alteration string.
        if (v1.getSequenceAlteration() instanceof ReferenceSequenceAlteration && !(v2.getSequenceAlteration() instanceof ReferenceSequenceAlteration))
        {
            return -1;
        }
        if (!(v1.getSequenceAlteration() instanceof ReferenceSequenceAlteration) && (v2.getSequenceAlteration() instanceof ReferenceSequenceAlteration))
        {
            return 1;
        }

        int alterationStringComparison = v1.getSequenceAlteration().getAlterationString().compareTo(v2.getSequenceAlteration().getAlterationString());
        if (alterationStringComparison != 0) return alterationStringComparison;

        if (v1 instanceof MappingVariant && v2 instanceof MappingVariant) {
            MappingVariant mv1 = (MappingVariant) v1;
            MappingVariant mv2 = (MappingVariant) v2;
            // A missing count on either side makes the variants compare equal, instead of unboxing
            // null.
            if (mv1.getCount() == null) return 0;
            if (mv2.getCount() == null) return 0;

            return mv1.getCount() - mv2.getCount();
        }
        // Variants that are not both MappingVariant and agree on every earlier key compare equal.
        // Collections.sort is stable, so such variants keep the order in which they were grouped.
        return 0;
    }

    /**
     * Adapter that lets Collections.sort use the static comparison.
     */
    private static class PseudoDeterministicOrderComparator implements Comparator<Variant> {
        @Override
        public int compare(Variant variant, Variant variant2) {
            return compareVariantsPseudoDeterministicOrder(variant, variant2);
        }
    }

    public void remove() {
        throw new UnsupportedOperationException("Remove not supported for iterator.");
    }
}
