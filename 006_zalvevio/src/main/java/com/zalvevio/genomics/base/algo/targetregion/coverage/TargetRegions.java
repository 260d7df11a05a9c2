/*
 * Gathers, for every chromosome of a genome, the target regions of all input tracks and each
 * track's numeric value for one annotation key. getTargetRegionsPerChromosome takes each track's
 * tracklet for a chromosome, and add merges features with equal definitions into one
 * TargetRegionEntry, recording the value under the track's name. When a chromosome has been read,
 * validateMap requires each entry to hold one value per track, so a region missing from any track
 * throws IllegalArgumentException. Entries are found by scanning the set, and the order of
 * iteration is not defined.
 */
package com.zalvevio.genomics.base.algo.targetregion.coverage;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Target region entries of one chromosome, collected from all input tracks.
 */
public class TargetRegions implements Iterable<TargetRegionEntry> {
    /**
     * TargetRegionEntry does not override equals, so the set does not merge entries itself.
     * contains and get do the matching by definition.
     */
    private final Set<TargetRegionEntry> targetRegions;

    private TargetRegions() {
        this.targetRegions = new HashSet<>();
    }

    /**
     * Every chromosome gets an entry in the map, even one with no features in any track, in which
     * case its TargetRegions is empty.
     */
    public static Map<Chromosome, TargetRegions> getTargetRegionsPerChromosome(Genome genome, List<FeatureTrack> targetTracks, String annotationKey) {
        Map<Chromosome, TargetRegions> targetRegionMap = new HashMap<>();
        for (Chromosome chromosome : genome) {
            TargetRegions targetRegions = getTargetRegions(targetTracks.stream()
                    .map(t -> t.getTracklet(chromosome)), annotationKey);
            targetRegionMap.put(chromosome, targetRegions);
        }
        return targetRegionMap;
    }

    @Override
    public Iterator<TargetRegionEntry> iterator() {
        return targetRegions.iterator();
    }

    public boolean contains(TargetRegionDefinition definition) {
        return targetRegions.stream()
                .anyMatch(tr -> tr.getDefinition().equals(definition));
    }

    /**
     * Like contains, this scans every entry, so each add costs time that grows with the number of
     * regions already collected.
     */
    public TargetRegionEntry get(TargetRegionDefinition definition) {
        return targetRegions.stream().filter(t -> t.getDefinition().equals(definition))
                .findAny().orElse(null);
    }

    private static TargetRegions getTargetRegions(Stream<FeatureTracklet> tracklets, String annotationKey) {
        final TargetRegions targetRegions = new TargetRegions();
        final Iterator<FeatureTracklet> sampleIterator = tracklets.iterator();
        // Counts tracklets, meaning tracks, not features. validateMap compares each entry's sample
        // count with it.
        int sampleCount = 0;
        while (sampleIterator.hasNext()) {
            FeatureTracklet tracklet = sampleIterator.next();
            for (Feature feature : tracklet) {
                // The track name is used as the sample name, so two tracks with the same name
                // would make addMetricValue throw on their first shared region.
                targetRegions.add(tracklet.getTrack().getName(), feature, annotationKey);
            }
            sampleCount++;
        }
        validateMap(targetRegions, sampleCount);

        return targetRegions;
    }

    private static void validateMap(TargetRegions targetRegions, int sampleCount) {
        for (TargetRegionEntry region : targetRegions) {
            // With three tracks and a region found in only two, the entry's count is 2, not 3, so
            // an exception is thrown and the whole analysis stops.
            if (sampleCount != region.getSampleCount()) {
                throw new IllegalArgumentException("Target region input tracks must contain the same regions." +
                        " Region " + region.getDefinition().getName() + ", " + region.getRegion().toUserString() +
                        " was not found in all input tracks.");
            }
        }
    }

    private void add(String sampleName, Feature feature, String annotationKey) {
        // Feature must have annotation
        if (!feature.getAnnotationKeys().contains(annotationKey)) {
            throw new IllegalArgumentException("No annotation " + annotationKey +
                    " for feature: " + feature.getName() + ", " + feature.getRegion().toUserString() + ".");
        }
        // annotation must be a number
        final Object annotation = feature.getFirstAnnotation(annotationKey);
        if (!(annotation instanceof Number)) {
            throw new IllegalArgumentException("Annotation " + annotationKey +
                    " for feature: " + feature.getName() + " is not numeric.");
        }
        Number value = (Number) annotation;
        TargetRegionDefinition definition = new TargetRegionDefinition(feature);

        // A region seen before gets another sample value. A new region creates an entry built from
        // this feature.
        if (contains(definition)) {
            TargetRegionEntry targetRegion = get(definition);
            targetRegion.addMetricValue(sampleName, value);
        } else {
            TargetRegionEntry targetRegion = new TargetRegionEntry(feature);
            targetRegion.addMetricValue(sampleName, value);
            targetRegions.add(targetRegion);
        }
    }
}
