/*
 * Collects one break point builder per distinct break point key and shares that store with
 * subclasses, which add break points through addBreakPointIfNotExists. Once break points are
 * gathered, removeUnusedBreakPoints drops the builders that report themselves unused.
 * deNovoTranscriptsForChr then turns the remaining builders for one chromosome into a feature
 * tracklet. The map keeps insertion order, so both passes visit builders in the order their keys
 * were first added.
 */
package com.zalvevio.genomics.base.algo.fusion.breakpoint;

import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackletBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.genomics.genomics.base.fusion.util.BreakPointPosition;
import com.zalvevio.genomics.base.algo.fusion.fusion.SequenceComplexityEvaluator;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public class FusionsAndUnalignedEndsBuilderCommon {

    protected final Map<BreakPointKey, BreakPointBuilder> keyToBreakPointBuilder;
    /**
     * Passed unchanged to each BreakPointBuilder created here; it may be empty.
     */
    protected final Optional<SequenceComplexityEvaluator> complexityEvaluator;

    public FusionsAndUnalignedEndsBuilderCommon(Optional<SequenceComplexityEvaluator> complexityEvaluator) {
        this.keyToBreakPointBuilder = new LinkedHashMap<>();
        this.complexityEvaluator = complexityEvaluator;
    }

    public boolean baseBreakPointExists(BreakPointKey unalignedEndBreakPointKey) {
        return keyToBreakPointBuilder.containsKey(unalignedEndBreakPointKey);
    }

    /**
     * The first call for a key wins. A later call with an equal key leaves the existing builder
     * untouched, even when breakPoint, feature or position differ.
     */
    protected void addBreakPointIfNotExists(BreakPointKey breakPointKey, int breakPoint,
                                            TrackItem<Feature> feature, BreakPointPosition breakPointPosition) {
        BreakPointBuilder existing = keyToBreakPointBuilder.get(breakPointKey);
        if (existing == null) {
            BreakPointBuilder bpb = BreakPointBuilder.fromMrnaMatch(breakPoint, feature, breakPointPosition, complexityEvaluator);
            keyToBreakPointBuilder.put(breakPointKey, bpb);
        }
    }

    public Set<BreakPointKey> removeUnusedBreakPoints() {
        // Keys are gathered first and removed in a second loop, because removing from the map
        // while iterating its entry set would throw ConcurrentModificationException. The returned
        // set holds exactly the keys that were dropped.
        Set<BreakPointKey> unusedKeys = new HashSet<>();
        for (Map.Entry<BreakPointKey, BreakPointBuilder> p : keyToBreakPointBuilder.entrySet()) {
            if (p.getValue().isUnused()) {
                unusedKeys.add(p.getKey());
            }
        }
        for (BreakPointKey key : unusedKeys) {
            keyToBreakPointBuilder.remove(key);
        }
        return unusedKeys;
    }

    public FeatureTracklet deNovoTranscriptsForChr(Chromosome targetChr) {
        FeatureTrackletBuilder trackletBuilder = FactoryManager.getInstance().getTrackFactory().createFeatureTrackletBuilder(targetChr);
        for (Map.Entry<BreakPointKey, BreakPointBuilder> p : keyToBreakPointBuilder.entrySet()) {
            String chrName = p.getKey().getChromosome();
            // Chromosomes are matched by name only.
            boolean isSameChromsome = targetChr.getName().equals(chrName);
            if (isSameChromsome) {
                // Builders that yield no transcript are skipped.
                Optional<Feature> deNovoTranscript = p.getValue().createNovelTranscript();
                if (deNovoTranscript.isPresent()) {
                    trackletBuilder.add(deNovoTranscript.get());
                }
            }
        }
        return trackletBuilder.finish();
    }
}
