package com.zalvevio.genomics.base.algo.expression.naming;

import com.zalvevio.api.base.util.MapOfCounts;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.genomics.base.algo.rnaseq.rna.consumers.RnaSeqExpressionGenesAndGenome;

import java.util.Collection;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.collections4.bidimap.DualHashBidiMap;

/**
 * Only features whose names repeat in the gene track are renamed and stored in the map. Unique
 * names keep the feature name and are not found by the reverse lookup.
 */
public class GeneExpressionFeatureNamingStrategy extends BidiMapExpressionFeatureNamingStrategy {

    public GeneExpressionFeatureNamingStrategy(BidiMap<String, Feature> nameToFeature) {
        super(nameToFeature);
    }

    /**
     * Creates a mapping strategy from an expression feature track to its corresponding reference track.
     * It will always seek to preserve the name of the original reference features as far as possible.
     * Duplicated names are renamed with {@link RnaSeqExpressionGenesAndGenome#getDuplicatedGeneName}.
     *
     * @param geneTrack the reference track against which the naming strategy should be made
     * @return an expression feature naming strategy to map from the expression track to the
     * reference track passed as argument.
     */
    public static ExpressionFeatureNamingStrategy forGeneTrack(FeatureTrack geneTrack) {
        // Pass 1: Check how many duplicate names we have
        MapOfCounts<String> featureNameToCount = MapOfCounts.createEmpty();
        // Both passes walk the same tracklets. The counts from pass 1 must cover every feature
        // before pass 2 decides what to rename.
        Collection<FeatureTracklet> tracklets = geneTrack.getTracklets();
        for (FeatureTracklet tracklet : tracklets) {
            for (Feature feature : tracklet) {
                String name = feature.getName();
                featureNameToCount.increment(name);
            }
        }

        // Pass 2: Reconstruct the name used for the expression track based on this map.
        BidiMap<String,Feature> result = new DualHashBidiMap<>();
        MapOfCounts<String> ambiguousFeatureNameToCurCount = MapOfCounts.createEmpty();
        for (FeatureTracklet tracklet : tracklets) {
            for (Feature feature : tracklet) {
                String name = feature.getName();
                // A name seen more than once is renamed for every copy, the first included.
                if (featureNameToCount.get(name) > 1) {
                    // The occurrence is read before the increment, so copies of one name get
                    // successive indices in track order.
                    int occurrence = ambiguousFeatureNameToCurCount.get(name);
                    String newName = RnaSeqExpressionGenesAndGenome.getDuplicatedGeneName(name, occurrence);
                    ambiguousFeatureNameToCurCount.increment(name);
                    // A BidiMap keeps keys and values one-to-one, so putting a name that is
                    // already present replaces the feature stored under it.
                    result.put(newName, feature);
                } else {
                    // Name is not ambiguous and require no fix.
                    // Missing feature in the map will lead it to fall back to the name of the feature itself
                }
            }
        }
        return new GeneExpressionFeatureNamingStrategy(result);
    }
}
