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

/**
 * Iterates over the variants of a tracklet in groups of variants sharing
 * the same start and end.
 */
public class VariantRangeGroupedIterator implements Iterator<List<Variant>> 
{
    /**
     * Compare two variants based on type (reference/alteration),
     * alteration string and count, in that order of priority.
     * 
     * The comparison is intended to ensure a deterministic ordering of variants,
     * but should not be relied on to have any specific meaning outside of that context.
     * 
     * @param v1
     * @param v2
     * @return a negative value if v1 sorts lesser, 0 if they are equal, a positive value if v1 sorts greater than v2.
     */
    static public int compareVariantsPseudoDeterministicOrder(final Variant v1, final Variant v2)
    {
        // Unlike the overlap iterator's version, start and end are not compared, because every
        // group here already shares them.
        if (v1.getSequenceAlteration() instanceof ReferenceSequenceAlteration && !(v2.getSequenceAlteration() instanceof ReferenceSequenceAlteration))
        {
            return -1;
        }
        if (!(v1.getSequenceAlteration() instanceof ReferenceSequenceAlteration) && v2.getSequenceAlteration() instanceof ReferenceSequenceAlteration)
        {
            return 1;
        }
        // Alteration strings are ordered by String.compareTo, so character codes decide, for
        // example "A" before "C".
        int alterationComparison = v1.getSequenceAlteration().getAlterationString().compareTo(v2.getSequenceAlteration().getAlterationString());
        if (alterationComparison != 0)
        {
            return alterationComparison;
        }
        // if they are both MappingVariants, sort on count
        if (v1 instanceof MappingVariant && v2 instanceof MappingVariant)
        {
            MappingVariant mv1 = (MappingVariant) v1;
            MappingVariant mv2 = (MappingVariant) v2;
            if (mv1.getCount() != null && mv2.getCount() != null)
            {
                return mv1.getCount().intValue() - mv2.getCount().intValue();
            }
        }
        return 0;
    }
    
    private static class PseudoDeterministicOrderComparator implements Comparator<Variant>
    {
        @Override
        public int compare(final Variant v1, final Variant v2) 
        {
           return compareVariantsPseudoDeterministicOrder(v1, v2);
        }
    }

    private final TrackCursor<Variant> cursor;
    /**
     * Takes the first variant of the first group. An empty tracklet leaves it null, so hasNext is
     * false at once.
     */
    public VariantRangeGroupedIterator(final VariantTracklet tracklet)
    {
        cursor = tracklet.getCursor();
        if(cursor.hasNext())
        {
            nextRangeGroupVariant = cursor.next().get();
        }
    }
    Variant nextRangeGroupVariant = null;
    @Override
    public boolean hasNext()
    {
        return nextRangeGroupVariant != null;
    }

    @Override
    public List<Variant> next()
    {
        if(nextRangeGroupVariant == null) throw new NoSuchElementException();
        List<Variant> result = new ArrayList<Variant>();
        int start = nextRangeGroupVariant.getSequenceAlteration().getStart();
        int end = nextRangeGroupVariant.getSequenceAlteration().getEnd();
        result.add(nextRangeGroupVariant);
        nextRangeGroupVariant = null;
        while(nextRangeGroupVariant == null && cursor.hasNext())
        {
            final TrackItem<Variant> nextItem = cursor.next();
            // Only an exact start and end match joins the group, and the first mismatch starts the
            // next group. For cursor order (3,5), (3,5), (4,6), (3,5) this gives three groups.
            if(nextItem.getStart() == start && nextItem.getEnd() == end)
            {
                result.add(nextItem.get());
            }
            else
            {
                nextRangeGroupVariant = nextItem.get();
            }
        }
        // Stable sort, so variants that compare as 0 keep their cursor order.
        Collections.sort(result, new PseudoDeterministicOrderComparator());
        return result;
    }

    @Override
    public void remove()
    {
        throw new UnsupportedOperationException("Remove not supported for iterator.");
    }
    
}
