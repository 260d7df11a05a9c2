/*
 * Walks a variant tracklet's cursor and returns runs of consecutive variants that share exactly
 * the same start and end, with each run sorted in a fixed order. The constructor fetches the first
 * item as a read-ahead seed. Each next call collects following items with the same range until one
 * differs, and keeps that one as the seed of the next run.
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
     * Read-ahead seed of the next run; null once the cursor is exhausted, which makes hasNext
     * false.
     */
    Variant nextRangeGroupVariant = null;

    public VariantRangeGroupedIterator(VariantTracklet variantTracklet) {
        this.cursor = variantTracklet.getCursor();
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
        int rangeGroupStart = nextRangeGroupVariant.getSequenceAlteration().getStart();
        int rangeGroupEnd = nextRangeGroupVariant.getSequenceAlteration().getEnd();

        variants.add(nextRangeGroupVariant);
        nextRangeGroupVariant = null;

        while (nextRangeGroupVariant == null && cursor.hasNext()) {
            TrackItem<Variant> trackItem = cursor.next();

            // Only an identical range joins. For example, 10..20 followed by 10..21 splits into
            // two runs. If 10..20 comes again after that, it starts a third run rather than
            // rejoining the first.
            if (trackItem.getStart() == rangeGroupStart && trackItem.getEnd() == rangeGroupEnd) {
                //Group variants that are in same range
                variants.add(trackItem.get());
            } else {
                //We found a variant that starts a new range.
                nextRangeGroupVariant = trackItem.get();
            }
        }

        Collections.sort(variants, new PseudoDeterministicOrderComparator());
        return variants;
    }

    /**
     * Orders variants: reference alterations first, then by alteration string, then by
     * MappingVariant count. Positions are not compared, because next only groups items whose track
     * start and end match the group's range.
     */
    public static int compareVariantsPseudoDeterministicOrder(Variant v1, Variant v2)
    {
        if (v1.getSequenceAlteration() instanceof ReferenceSequenceAlteration && !(v2.getSequenceAlteration() instanceof ReferenceSequenceAlteration))
        {
            return -1;
        }
        if (!(v1.getSequenceAlteration() instanceof ReferenceSequenceAlteration) && (v2.getSequenceAlteration() instanceof ReferenceSequenceAlteration))
        {
            return 1;
        }

        int alterationStringComparison =  v1.getSequenceAlteration().getAlterationString().compareTo(v2.getSequenceAlteration().getAlterationString());
        if (alterationStringComparison != 0)
        {
            return alterationStringComparison;
        }

        if (v1 instanceof MappingVariant && v2 instanceof MappingVariant)
        {
            MappingVariant mv1 = (MappingVariant) v1;
            MappingVariant mv2 = (MappingVariant) v2;
            // A null count on either side ends the comparison as equal, instead of unboxing null.
            if (mv1.getCount() == null)
            {
                return 0;
            }
            if (mv2.getCount() == null)
            {
                return 0;
            }
            return mv1.getCount()-mv2.getCount();
        }
        // Remaining ties compare equal, and the stable Collections.sort keeps them in cursor
        // order.
        return 0;
    }

    private static class PseudoDeterministicOrderComparator implements Comparator<Variant>
    {

        @Override
        public int compare(Variant variant, Variant variant2) {
            return compareVariantsPseudoDeterministicOrder(variant, variant2);
        }
    }

    public void remove() {
        throw new UnsupportedOperationException("Remove not supported for iterator.");
    }
}
