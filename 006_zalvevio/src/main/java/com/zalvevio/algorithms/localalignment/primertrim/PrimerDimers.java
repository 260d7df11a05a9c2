/*
 * Indexes the primer-dimer features of one tracklet by strand and by their PrimerId annotation, so
 * the handler can fetch every dimer of a primer on a given strand. The constructor reads every
 * feature and throws IllegalArgumentException for any feature without exactly one PrimerId or not
 * on the plus or minus strand. Lookups apply the same strand check to the query feature.
 */
package com.zalvevio.algorithms.localalignment.primertrim;

import com.zalvevio.api.base.util.CreateMap;
import com.zalvevio.api.base.util.MapOfSets;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;

final class PrimerDimers {
    /**
     * Maps strand to PrimerId to a set of dimer features; only PLUS and MINUS keys are ever
     * filled.
     */
    private Map<Region.Strand, MapOfSets<Object, Feature>> primerId2PrimerDimers = CreateMap.of();

    public PrimerDimers(FeatureTracklet primerDimersTrack) {
        this.primerId2PrimerDimers.put(Region.Strand.PLUS, MapOfSets.createEmpty());
        this.primerId2PrimerDimers.put(Region.Strand.MINUS, MapOfSets.createEmpty());
        TrackCursor<Feature> cursor = primerDimersTrack.getCursor();
        while (cursor.hasNext()) {
            TrackItem<Feature> trackItem = cursor.next();
            Feature feature = trackItem.get();
            Object[] annotations = feature.getAnnotation("PrimerId");
            if (annotations.length != 1) {
                throw new IllegalArgumentException(String.format("All primer dimers in the parameter track are required to have exacly one annotation named: %s, but we detected one with the following annotations: '%s'", "PrimerId", Arrays.toString(annotations)));
            }
            Region.Strand strand = checkStrand(feature);
            // Dimers sharing a PrimerId and strand collect into one set.
            this.primerId2PrimerDimers.get(strand).add(annotations[0], feature);
        }
    }

    /**
     * Looks up by the query feature's strand and its first PrimerId value, so a plus-strand primer
     * only finds plus-strand dimers.
     */
    public Set<Feature> getPrimerDimers(Feature feature) {
        Region.Strand strand = checkStrand(feature);
        return this.primerId2PrimerDimers.get(strand).get(feature.getAnnotation("PrimerId")[0]);
    }

    private Region.Strand checkStrand(Feature feature) {
        Region.Strand strand = feature.getRegion().getStrand();
        // Any strand other than plus or minus is rejected here, both while loading and on lookup.
        if (strand != Region.Strand.PLUS && strand != Region.Strand.MINUS) {
            throw new IllegalArgumentException(String.format("All features are expected to be on the plus or minus strand, but we detected one that isn't: '%s'", feature.getRegion()));
        }
        return strand;
    }
}
