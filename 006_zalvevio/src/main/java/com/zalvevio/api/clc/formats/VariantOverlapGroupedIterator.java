/*
 * Walks a variant tracklet's cursor and returns its variants in groups whose intervals chain
 * together by overlap, with each group sorted into a fixed comparison order. A single lookahead
 * variant, read in the constructor and refilled by next, marks where the following group begins,
 * and hasNext only checks that it is set. The static overlap test and the comparator are public
 * and usable on their own.
 */
package com.zalvevio.api.clc.formats;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.MappingVariant;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.ReferenceSequenceAlteration;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.SequenceAlteration;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Iterates over the variants of a tracklet in groups of overlapping variants.
 */
public class VariantOverlapGroupedIterator implements Iterator<List<Variant>> 
{
    /**
     * Intervals sharing positive length overlap. Intervals that only touch overlap when neither's
     * end equals the other's start, and identical intervals always overlap. For example, [5,10]
     * and [10,15] give diff 0 with e1 equal to s2, so false; [5,5] and [3,8] give diff 0 with no
     * end meeting a start, so true; [5,5] against itself is caught by the identity clause.
     */
    static public boolean variantsOverlap(final int s1, final int e1, final int s2, final int e2 )
    {
        int min = Math.min( e2, e1 );
        int max = Math.max( s2, s1 );
        int diff = min - max;

        if ( ( 0 < diff ) || ( ( ( 0 == diff ) && ( s2 != e1 ) && ( e2 != s1 ) ) ) || ( ( s2 == s1 ) && ( e2 == e1 ) ) )
        {
            return true;
        }
        return false;
    }

    static public boolean variantsOverlap( final Variant v1, final Variant v2 )
    {
        SequenceAlteration seqAlt1 = v1.getSequenceAlteration(), seqAlt2 = v2.getSequenceAlteration();
        return variantsOverlap( seqAlt1.getStart(), seqAlt1.getEnd(), seqAlt2.getStart(), seqAlt2.getEnd() );
    }

    /**
     * Compare two variants based on start, end, type (reference/alteration),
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
        if (v1.getSequenceAlteration().getStart() != v2.getSequenceAlteration().getStart())
        {
            return v1.getSequenceAlteration().getStart() - v2.getSequenceAlteration().getStart();
        }
        if (v1.getSequenceAlteration().getEnd() != v2.getSequenceAlteration().getEnd())
        {
            return v1.getSequenceAlteration().getEnd() - v2.getSequenceAlteration().getEnd();
        }
        if (v1.getSequenceAlteration() instanceof ReferenceSequenceAlteration && !(v2.getSequenceAlteration() instanceof ReferenceSequenceAlteration))
        {
            return -1;
        }
        if (!(v1.getSequenceAlteration() instanceof ReferenceSequenceAlteration) && v2.getSequenceAlteration() instanceof ReferenceSequenceAlteration)
        {
            return 1;
        }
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
        // Ties left here, such as a MappingVariant against another variant kind, return 0. Because
        // Collections.sort is stable, such variants keep the order in which the cursor produced
        // them.
        return 0;
    }
    
    public static class PseudoDeterministicOrderComparator implements Comparator<Variant>
    {
        @Override
        public int compare(final Variant v1, final Variant v2) 
        {
           return compareVariantsPseudoDeterministicOrder(v1, v2);
        }
    }

    private final TrackCursor<Variant> cursor;
    public VariantOverlapGroupedIterator(final VariantTracklet tracklet)
    {
        cursor = tracklet.getCursor();
        // Reads the first cursor item as the lookahead, so an empty tracklet gives hasNext false
        // from the start.
        if(cursor.hasNext())
        {
            nextRangeGroupVariant = cursor.next().get();
        }
    }
    /**
     * Although declared after the constructor, this initializer runs before the constructor body,
     * so it does not wipe the lookahead set there.
     */
    Variant nextRangeGroupVariant = null;
    public boolean hasNext()
    {
        return nextRangeGroupVariant != null;
    }

    public List<Variant> next()
    {
        if(nextRangeGroupVariant == null) throw new NoSuchElementException();
        List<Variant> result = new ArrayList<Variant>();
        // The group span starts from the lookahead's sequence alteration, while later items are
        // tested with the cursor item's own start and end.
        int start = nextRangeGroupVariant.getSequenceAlteration().getStart();
        int end = nextRangeGroupVariant.getSequenceAlteration().getEnd();
        result.add(nextRangeGroupVariant);
        nextRangeGroupVariant = null;
        // Consumes items until one fails to overlap the span so far. That item ends this group and
        // becomes the lookahead for the next call.
        while(nextRangeGroupVariant == null && cursor.hasNext())
        {
            final TrackItem<Variant> nextItem = cursor.next();
            if(VariantOverlapGroupedIterator.variantsOverlap( nextItem.getStart(), nextItem.getEnd(), start, end))
            {
                result.add(nextItem.get());
                // Overlapping items widen the span, so membership chains. With span [10,20], item
                // [15,30] joins and widens it to [10,30]; then [25,26] joins although it misses
                // the first variant; then [30,40] stops the group because its start equals the
                // span end.
                start = Math.min(nextItem.getStart(), start);
                end = Math.max(nextItem.getEnd(), end);
            }
            else
            {
                nextRangeGroupVariant = nextItem.get();
            }
        }
        // Sorting happens after grouping, so it affects only the order within the returned list,
        // not which variants share a group.
        Collections.sort(result, new PseudoDeterministicOrderComparator());
        return result;
    }

    public void remove()
    {
        // Removal is refused because the iterator hands out copied group lists, not elements of
        // the cursor.
        throw new UnsupportedOperationException("Remove not supported for iterator.");
    }
    
}
