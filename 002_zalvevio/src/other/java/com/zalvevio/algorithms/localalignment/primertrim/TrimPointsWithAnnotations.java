/*
 * Couples a TrimPoints value with the key-value annotations to attach to it, built through the
 * constructor or either overload of of.
 */
package com.zalvevio.algorithms.localalignment.primertrim;

import com.zalvevio.api.clc.algorithms.localalignment.unalign.TrimPoints;
import com.zalvevio.api.free.datatypes.ClcKeyValue;

import java.util.Collections;
import java.util.List;

/**
 * A trim point with some extra information to annotate it with.
 */
final class TrimPointsWithAnnotations
{
    private final TrimPoints trimPoints;
    private final List<ClcKeyValue> annotations;

    public TrimPointsWithAnnotations( final TrimPoints trimPoints, final List<ClcKeyValue> annotations )
    {
        // The list is kept by reference, so later changes by the caller show through
        // getAnnotations.
        this.trimPoints = trimPoints;
        this.annotations = annotations;
    }

    public static TrimPointsWithAnnotations of( final TrimPoints trimPoints, final List<ClcKeyValue> annotations )
    {
        return new TrimPointsWithAnnotations( trimPoints, annotations );
    }

    public static TrimPointsWithAnnotations of( final TrimPoints trimPoints )
    {
        // The shared empty list is immutable, so adding to the annotations of a value made this
        // way throws UnsupportedOperationException.
        return TrimPointsWithAnnotations.of( trimPoints, Collections.<ClcKeyValue>emptyList() );
    }

    public TrimPoints getTrimPoints()
    {
        return this.trimPoints;
    }
    
    public List<ClcKeyValue> getAnnotations()
    {
        return this.annotations;
    }
}
