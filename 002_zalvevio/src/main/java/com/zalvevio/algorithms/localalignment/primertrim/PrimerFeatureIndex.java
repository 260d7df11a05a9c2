/*
 * Groups the features of a primer track by strand and by their PrimerId annotation value, so a
 * read can be matched to the primers sharing its strand and primer id. The constructor walks the
 * tracklet's cursor once and rejects any feature that lacks exactly one PrimerId value or is off
 * the plus and minus strands. getPrimerFeatures then looks up with the read's own strand and first
 * PrimerId value.
 */
package com.zalvevio.algorithms.localalignment.primertrim;

import com.zalvevio.api.base.util.CreateMap;
import com.zalvevio.api.base.util.MapOfSets;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region.Strand;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;

final class PrimerFeatureIndex
{
    /**
     * Holds exactly the PLUS and MINUS entries filled in by the constructor; getStrand admits no
     * other strand, so the get calls below always find an entry.
     */
    private Map<Strand, MapOfSets<Object, Feature>> featuresByStrand = CreateMap.of();

    public PrimerFeatureIndex( final FeatureTracklet tracklet )
    {
        this.featuresByStrand.put( Strand.PLUS, MapOfSets.createEmpty() );
        this.featuresByStrand.put( Strand.MINUS, MapOfSets.createEmpty() );

        TrackCursor cursor = tracklet.getCursor();
        while( cursor.hasNext() )
        {
            final Feature primerDimer = (Feature) cursor.next().get();
            final Object[] annotation = primerDimer.getAnnotation( "PrimerId" );
            if( annotation.length != 1 )
                throw new IllegalArgumentException(
                    String.format( "All primer dimers in the parameter track are required to have exacly one annotation named: %s, but we detected one with the following annotations: '%s'", "PrimerId", Arrays.toString( annotation ) ) );

            final Strand strand = this.getStrand( primerDimer );
            this.featuresByStrand.get( strand ).add( annotation[ 0 ], primerDimer );
        }
    }

    public Set<Feature> getPrimerFeatures( final Feature read )
    {
        final Strand strand = this.getStrand( read );
        // A read with no PrimerId value makes the [0] index fail with an exception before any
        // lookup happens.
        return this.featuresByStrand.get( strand ).get( read.getAnnotation( "PrimerId" )[ 0 ] );
    }

    private Strand getStrand( final Feature primerDimer )
    {
        final Strand strand = primerDimer.getRegion().getStrand();
        if( strand != Strand.PLUS && strand != Strand.MINUS )
            throw new IllegalArgumentException(
                String.format( "All features are expected to be on the plus or minus strand, but we detected one that isn't: '%s'", primerDimer.getRegion() ) );
        return strand;
    }
}
