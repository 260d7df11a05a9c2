/*
 * Pairs the trim points found for a read with the primer feature that caused them, and turns that
 * primer's PrimerId into the annotation to attach. getPrimerAnnotations returns an immutable
 * one-entry list keyed PrimerId.
 */
package com.zalvevio.algorithms.localalignment.primertrim;

import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.clc.algorithms.localalignment.unalign.TrimPoints;
import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;

import java.util.Collections;
import java.util.List;

public final class PrimerTrimPoints
{
    private final TrimPoints trimPoints;
    private final Feature feature;

    public PrimerTrimPoints( final TrimPoints trimPoints, final Feature feature )
    {
        Null.check( new Object[] { trimPoints, feature } );
        this.trimPoints = trimPoints;
        this.feature = feature;
    }

    /**
     * Static shorthand for the constructor, with the same argument checks.
     */
    public static PrimerTrimPoints of( final TrimPoints trimPoints, final Feature feature )
    {
        return new PrimerTrimPoints( trimPoints, feature );
    }

    public TrimPoints getTrimPoints()
    {
        return trimPoints;
    }

    public Feature getFeature()
    {
        return feature;
    }

    public List<ClcKeyValue> getPrimerAnnotations()
    {
        return this.toPrimerIdAnnotations( this.getPrimerId() );
    }

    private List<ClcKeyValue> toPrimerIdAnnotations( final Object primerId )
    {
        return Collections.singletonList( new ClcKeyValue( "PrimerId", primerId ) );
    }

    public Object getPrimerId()
    {
        // Only the first PrimerId value is used. A feature with none throws
        // IllegalArgumentException, and so does getPrimerAnnotations, which calls this method.
        Object[] annotation = this.feature.getAnnotation( "PrimerId" );
        if( annotation.length == 0 )
            throw new IllegalArgumentException( "The primers in the parameter track are required to have an annotation named: PrimerId" );
        return annotation[ 0 ];
    }
}
