package com.zalvevio.genomics.base.algo.expression.naming;

import com.zalvevio.api.base.util.MapOfCounts;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.collections4.bidimap.DualHashBidiMap;

/**
 * Every transcript is put in the map, so unlike the gene strategy, each issued name can be looked
 * up back to its transcript.
 */
public class TranscriptExpressionFeatureNamingStrategy extends BidiMapExpressionFeatureNamingStrategy {
    public TranscriptExpressionFeatureNamingStrategy(BidiMap<String, Feature> nameToFeature) {
        super(nameToFeature);
    }

    /**
     * Creates a mapping strategy from an expression feature track to its corresponding reference track.
     * It will always seek to preserve the name of the original reference features as far as possible;
     * duplicated names get a numbered suffix.
     *
     * @param geneTrack the gene reference track (not used)
     *
     * @param transcriptTrack the transcript reference track against which the naming strategy should be made
     * @return an expression feature naming strategy to map from the expression track to the
     * reference track passed as argument.
     */
    public static ExpressionFeatureNamingStrategy forGeneAndTranscriptTrack(FeatureTrack geneTrack, FeatureTrack transcriptTrack) {
        // Pass 1: Register all names to find the duplicated ones.
        Genome transcriptGenome = transcriptTrack.getGenome();
        // The renamer must see every name before the first issueName call. After that,
        // registerName throws.
        TranscriptRenamer renamer = new TranscriptRenamer();

        for (Chromosome transcriptChr : transcriptGenome) {
            FeatureTracklet transcriptTracklet = transcriptTrack.getTracklet(transcriptChr);
            for (Feature transcript : transcriptTracklet) {
                String name = transcript.getName();
                renamer.registerName(name);
            }
        }

        // Pass 2: Reconstruct how the new name is reflected in the strategy
        BidiMap<String,Feature> nameToFeature = new DualHashBidiMap<>();
        for (Chromosome transcriptChr : transcriptGenome) {
            FeatureTracklet transcriptTracklet = transcriptTrack.getTracklet(transcriptChr);
            for (Feature transcript : transcriptTracklet) {
                String name = transcript.getName();
                // Issued in the same chromosome and tracklet order as registration, so numbering
                // follows track order.
                String newName = renamer.issueName(name);
                nameToFeature.put(newName, transcript);
            }
        }
        return new TranscriptExpressionFeatureNamingStrategy(nameToFeature);
    }


    /**
     * A two-phase renamer: register all names first, then issue them. Issuing ends the
     * registration phase for good.
     */
    public static class TranscriptRenamer {

        private Set<String> transcriptNames = new HashSet<>();
        private final Set<String> duplicatedTranscriptNames = new HashSet<>();
        private final MapOfCounts<String> duplicateCount = MapOfCounts.createEmpty();

        public void registerName(String name) {
            if (transcriptNames == null) {
                throw new IllegalStateException("All names must be registered before the first call to issueName");
            }
            // A false result from add means a repeat. The name is marked duplicated on its second
            // sighting; later sightings change nothing.
            if (!transcriptNames.add(name)) {
                duplicatedTranscriptNames.add(name);
            }
        }

        public String issueName(String desiredName) {
            // Clearing the set marks registration as closed. This is what makes a later
            // registerName throw.
            transcriptNames = null;
            if (duplicatedTranscriptNames.contains(desiredName)) {
                int count = duplicateCount.get(desiredName);
                duplicateCount.increment(desiredName);
                // Every occurrence of a duplicated name gets a numbered suffix that rises by one
                // per issued copy. Unique names are returned unchanged.
                return desiredName + "_" + (count + 1) ;
            } else {
                return desiredName;
            }
        }
    }
}
