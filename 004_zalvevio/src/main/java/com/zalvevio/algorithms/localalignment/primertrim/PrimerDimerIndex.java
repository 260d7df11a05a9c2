/*
 * Indexes the primer features of one tracklet by strand and then by their single PrimerId
 * annotation. featuresFor can then return every primer on the same strand that shares a primer id.
 * The constructor rejects any feature that lacks exactly one PrimerId or is not on the plus or
 * minus strand.
 */
package com.zalvevio.algorithms.localalignment.primertrim;

import com.zalvevio.api.base.util.CreateMap;
import com.zalvevio.api.base.util.MapOfSets;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;

final class PrimerDimerIndex {
    /**
     * Both strand keys are filled in the constructor, so a lookup for plus or minus always finds a
     * map.
     */
    private Map<Region.Strand, MapOfSets<Object, Feature>> featuresByStrand = CreateMap.of();

    public PrimerDimerIndex(FeatureTracklet primerSequences) {
        featuresByStrand.put(Region.Strand.PLUS, MapOfSets.<Object, Feature>createEmpty());
        featuresByStrand.put(Region.Strand.MINUS, MapOfSets.<Object, Feature>createEmpty());
        for (TrackCursor cursor = primerSequences.getCursor(); cursor.hasNext(); ) {
            Feature primer = (Feature) cursor.next().get();
            Object[] primerIds = primer.getAnnotation("PrimerId");
            if (primerIds.length != 1) {
                throw new IllegalArgumentException(String.format("All primer dimers in the parameter track are required to have exacly one annotation named: %s, but we detected one with the following annotations: '%s'", "PrimerId", Arrays.toString(primerIds)));
            }
            Region.Strand strand = strandOf(primer);
            // Features that share both strand and id are collected in one set.
            featuresByStrand.get(strand).add(primerIds[0], primer);
        }
    }

    public Set<Feature> featuresFor(Feature primer) {
        Region.Strand strand = strandOf(primer);
        // Uses the first PrimerId of the queried feature as the key.
        return this.featuresByStrand.get(strand).get(primer.getAnnotation("PrimerId")[0]);
    }

    private Region.Strand strandOf(Feature primer) {
        Region.Strand strand = primer.getRegion().getStrand();
        // Only the plus or minus strand is accepted; any other strand value throws.
        if (!(strand == Region.Strand.PLUS ||
          strand == Region.Strand.MINUS)) {
            throw new IllegalArgumentException(String.format("All features are expected to be on the plus or minus strand, but we detected one that isn't: '%s'", primer.getRegion()));
        }

        return strand;
    }
}
