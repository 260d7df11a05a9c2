/*
 * Builds new feature tracks from existing ones: merging several tracks onto one genome, filtering,
 * flattening overlapping features, clipping one track to the regions of another, splitting
 * multi-interval features and dropping strand, plus feature and base counts. Each transforming
 * method follows the same pattern: for each chromosome or tracklet it creates a tracklet builder
 * from the shared factory TF, adds selected, copied or rebuilt features, finishes the tracklet
 * into a track builder, and finishes the track with a track type. Only the full merge overload
 * takes an Activity, checking for a stop and reporting progress once per tracklet.
 */
package com.zalvevio.api.base.tools;

import com.zalvevio.api.base.algorithm.AlgoOutputNamingTools;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.CreateIdMap;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.TrackFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackOverlapElement;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackOverlapIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackType;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackletBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

public class FeatureTrackTools {

    private FeatureTrackTools() {
    }

    /**
     * Annotation key that limitToSubset sets, on features only partly inside the superset, to the
     * limiter feature's full original region.
     */
    public static final String LIMIT_TO_SUBSET_ANNOTATION_ORIGINAL_REGION = "Original region";

    /**
     * Annotation key whose value limitToSubset sets to "Yes", "No" or "Partial" to tell how a
     * limiter feature relates to the superset.
     */
    public static final String LIMIT_TO_SUBSET_ANNOTATION_SUBSET = "Subset";


    /**
     * Factory for every builder and tracklet made here, fetched once when the class is
     * initialized.
     */
    private static final TrackFactory TF = FactoryManager.getInstance().getTrackFactory();

    // region merging


    public static FeatureTrack merge(FeatureTrack...featureTracks) {
        return merge(Arrays.asList(featureTracks));
    }

    public static FeatureTrack merge(List<FeatureTrack> featureTracks) {
        // The first track's genome becomes the target genome, so the list must hold at least one
        // track.
        return merge(featureTracks, featureTracks.get(0).getGenome());
    }

    public static FeatureTrack merge(List<FeatureTrack> featureTracks, Genome genome)  {
        try {
            // Accepts every feature and reports to NullActivity; the callee still declares the
            // checked InterruptedException, so it is rethrown unchecked here.
            return merge(featureTracks, f -> true, genome, NullActivity.INSTANCE);
        } catch (InterruptedException e) {
            throw new IllegalStateException("Encountered interrupted exception when merging feature tracks");
        }
    }

    /**
     * Merge the given FeatureTracks into one based on the new given Genome.
     * List of featureTracks must be non-null and non-empty, else null is returned. Type of new FeatureTrack
     * will be based on FeatureTrackType.merge of given FeatureTrack types.
     * @param predicate - filter applied on each feature to select which features should be merged
     * @throws InterruptedException if given activity is interrupted
     */
    public static FeatureTrack merge(List<FeatureTrack> featureTracks, Predicate<Feature> predicate, Genome genome, Activity activity) throws InterruptedException {
        if (featureTracks == null || featureTracks.isEmpty()) {
            return null;
        }
        TemporaryObjectManager tom = new TemporaryObjectManager();
        try {
            // One builder per chromosome of the target genome; features from all input tracks for
            // that chromosome are collected into the same builder.
            Map<Chromosome, FeatureTrackletBuilder> trackletMap = CreateIdMap.of();
            for (Chromosome chr : genome) {
                FeatureTrackletBuilder featureTrackletBuilder = TF.createFeatureTrackletBuilder(chr);
                trackletMap.put(chr, featureTrackletBuilder);
                // Registered so the interrupt path below can dispose of builders that will never
                // be finished.
                tom.registerCleanupable(featureTrackletBuilder);
            }
            Set<FeatureTrackType> featureTrackTypes = CreateSet.of();
            int currentIteration = 0;
            // The progress total assumes each track contributes one tracklet per target
            // chromosome: 3 tracks on a 24-chromosome genome give 72 steps. A chromosome whose
            // compatible chromosome has no builder adds no step.
            int totalNumberOfTracklets = featureTracks.size()*genome.size();
            for (FeatureTrack featureTrack : featureTracks) {
                featureTrackTypes.add((FeatureTrackType) featureTrack.getTrackType());
                for (Chromosome chr : featureTrack.getGenome()) {
                    // Input chromosomes are translated to the target genome's compatible
                    // chromosome; when no builder exists for it, the whole tracklet is skipped.
                    FeatureTrackletBuilder featureTrackletBuilder = trackletMap.get(genome.getCompatibleChromosome(chr));
                    if (featureTrackletBuilder != null) {
                        for (Feature f : IteratorTools.foreach(featureTrack.getTracklet(chr).asFeatureIterable().getFeatureIterator())) {
                            if (predicate.test(f)) {
                                featureTrackletBuilder.add(f);
                            }
                        }
                        // The stop check and progress update happen once per merged tracklet, not
                        // per feature, so a long tracklet is read fully before an interrupt takes
                        // effect.
                        activity.checkStop();
                        currentIteration++;
                        activity.setProgress(currentIteration, totalNumberOfTracklets);
                    }
                }
            }
            FeatureTrackBuilder featureTrackBuilder = TF.createFeatureTrackBuilder("Merged feature tracks",genome);
            // Every target chromosome gets a tracklet, which is empty if no input contributed
            // features to it.
            for (Chromosome chr : genome) {
                featureTrackBuilder.add(trackletMap.get(chr).finish());
            }
            // Track types are collected in a set, so duplicates collapse before
            // FeatureTrackType.merge combines them.
            return featureTrackBuilder.finish(FeatureTrackType.merge(featureTrackTypes));
        } catch (InterruptedException ie) {
            // Only the interrupt path disposes of the unfinished builders; the exception is then
            // rethrown to the caller.
            tom.disposeAll(FeatureTrackletBuilder.class);
            throw ie;
        }

    }


    /**
     * Returns 0 for a null track. Each tracklet uses its known feature count when one is available
     * and otherwise counts by iterating its features.
     */
    public static long countFeatures(FeatureTrack featureTrack) {
        long count = 0L;
        if (featureTrack != null) {
            for (FeatureTracklet tracklet : featureTrack.getTracklets()) {
                Integer featureCountIfKnown = tracklet.getFeatureCountIfKnown();
                if (featureCountIfKnown != null)
                    count += featureCountIfKnown;
                else {
                    count += IteratorTools.count(tracklet.iterator());
                }
            }
        }

        return count;
    }

    public static long countBases(FeatureTrack featureTrack) {
        long bases = 0L;
        if (featureTrack != null) {
            for (FeatureTracklet tracklet : featureTrack.getTracklets()) {
                for (Feature feature : tracklet) {
                    // Sums each feature's region size, so bases covered by overlapping features
                    // are counted once per feature; a null track gives 0.
                    bases += feature.getRegion().getSize();
                }

            }
        }
        return bases;
    }

    public static FeatureTrack filter(FeatureTrack track, BiPredicate<Feature, Chromosome> keepFeature) {
        // Keeps the input's name, genome and track type. A feature is kept when keepFeature
        // accepts it together with its tracklet's chromosome.
        FeatureTrackBuilder trackBuilder = TF.createFeatureTrackBuilder(track.getName(), track.getGenome());
        for (FeatureTracklet tracklet : track.getTracklets()) {
            FeatureTrackletBuilder trackletBuilder = TF.createFeatureTrackletBuilder(tracklet.getChromosome());
            for (Feature feature : tracklet) {
                if (keepFeature.test(feature, tracklet.getChromosome())) {
                    // Kept features are added as new objects from createObject, and every tracklet
                    // is rebuilt even if nothing in it is kept.
                    trackletBuilder.add(feature.createObject());
                }
            }
            trackBuilder.add(trackletBuilder.finish());
        }
        return trackBuilder.finish(track.getFeatureTrackType());
    }

    /**
     * Function interface used for combining a list of features into a single feature
     */
    @FunctionalInterface
    public static interface FeatureFlattener {
        /**
         * Create a new flattened feature
         */
        public Feature flatten(List<Feature> overlappingFeatures, Chromosome chromosome);
    }

    /**
     * Return a new track where overlapping features have been collapsed to a single feature
     * The first of the overlapping features is picked to represent them
     */
    public static FeatureTrack flatten(FeatureTrack track) {
        // Default flattener: the group's first feature in tracklet order represents the group, and
        // its region is later replaced by the union of the group.
        return flatten(track, new FeatureFlattener() {
            @Override
            public Feature flatten(List<Feature> overlappingFeatures, Chromosome chromosome) {
                return overlappingFeatures.get(0);

            }
        });
    }

    /**
     * Return a new track where overlapping features have been collapsed to a single feature
     * The featureFlattener is used for creating the new flattened feature
     */
    public static FeatureTrack flatten(FeatureTrack track, FeatureFlattener featureFlattener) {

        FeatureTrackBuilder trackBuilder = TF.createFeatureTrackBuilder(AlgoOutputNamingTools.createExtraTaggedName(track.getName(), "flatten"), track.getGenome());
        for (FeatureTracklet tracklet : track.getTracklets()) {
            FeatureTrackletBuilder trackletBuilder = TF.createFeatureTrackletBuilder(tracklet.getChromosome());
            // overlapping holds the current group of features and overlap holds the union of their
            // regions; both are null until the first feature is seen.
            List<Feature> overlapping = null;
            Region overlap = null;
            for (Feature feature : tracklet) {
                // Grouping is a single pass: a feature joins the current group only if it
                // intersects the union so far, so only features that follow each other in
                // iteration order are merged. Example: regions 10–20, 15–30 and 40–50 give one
                // group of the first two with union 10–30, then a group holding only 40–50.
                if (overlap != null && RegionTools.isIntersecting(feature.getRegion(), overlap)) {
                    overlapping.add(feature);
                    // The union is normalized to ordered intervals without overlaps before the
                    // next intersection test.
                    overlap = RegionTools.getOrderedRegionWithoutOverlaps(overlap.getUnion(feature.getRegion()));
                } else {
                    // Closing a group: two or more features are passed to the flattener, and its
                    // result takes the group's union region. A null result drops the group. A
                    // single feature is copied unchanged without calling the flattener.
                    if (overlap != null) {
                        if (overlapping.size() >= 2) {
                            Feature mergedFeature = featureFlattener.flatten(overlapping, tracklet.getChromosome());
                            if (mergedFeature != null) {
                                trackletBuilder.add(mergedFeature.getFeatureWithRegion(overlap));
                            }
                        } else {
                            // only one overlapping feature - add a copy of it as it is
                            trackletBuilder.add(overlapping.get(0).createObject());
                        }
                    }
                    // Start a new group from the feature that did not intersect.
                    overlapping = new ArrayList<>();
                    overlapping.add(feature);
                    overlap = feature.getRegion();
                }
            }
            // The last group is still open after the loop and is flushed with the same rules.
            if (overlap != null) {
                if (overlapping.size() >= 2) {
                    Feature mergedFeature = featureFlattener.flatten(overlapping, tracklet.getChromosome());
                    if (mergedFeature != null) {
                        trackletBuilder.add(mergedFeature.getFeatureWithRegion(overlap));
                    }
                } else {
                    // only one overlapping feature - add a copy of it as it is
                    trackletBuilder.add(overlapping.get(0).createObject());
                }
            }
            trackBuilder.add(trackletBuilder.finish());
        }
        return trackBuilder.finish(track.getFeatureTrackType());
    }

    public static FeatureTrack emptyFeatureTrack(Genome genome, FeatureTrackType trackType) {
        // Track named "empty" with one empty tracklet per chromosome of the genome.
        FeatureTrackBuilder trackBuilder = TF.createFeatureTrackBuilder("empty", genome);
        for (Chromosome chromosome : genome) {
            trackBuilder.add(TF.createFeatureTracklet(chromosome));
        }
        return trackBuilder.finish(trackType);
    }

    public static FeatureTrack limitToSubsetWarnings(
            FeatureTrack limiter,
            FeatureTrack superSet
    ) {
        // Keeps limiter features that lie wholly outside the superset and annotates every kept
        // feature with its subset status.
        return limitToSubset(limiter, superSet, true, true);
    }

    /**
     * Creats a new subset of features in limiter track that lies within superSet
     * Regions and annotations are distributed in such way that region lying outside
     * superSet will not be copied.
     */
    public static FeatureTrack limitToSubset(
            FeatureTrack limiter,
            FeatureTrack superSet
    ) {
        // Drops features wholly outside the superset, clips partly covered ones, and adds no
        // annotations.
        return limitToSubset(limiter, superSet, false, false);
    }

    private static FeatureTrack limitToSubset(
            FeatureTrack limiter,
            FeatureTrack superSet,
            boolean keepCompletelyOutside,
            boolean addAnnotations
    ) {
        // Values written under the Subset annotation key.
        final String partial = "Partial";
        final String yes = "Yes";
        final String no = "No";


        // The output keeps the limiter's genome; one tracklet is built per limiter chromosome.
        FeatureTrackBuilder trackBuilder = TF.createFeatureTrackBuilder(AlgoOutputNamingTools.createExtraTaggedName(limiter.getName(), "subseted"), limiter.getGenome());

        for (Chromosome chromosome : limiter.getGenome()) {
            FeatureTrackletBuilder trackletBuilder = TF.createFeatureTrackletBuilder(chromosome);
            // Pairs each limiter feature with the superset items that overlap it. The superset
            // side is the tracklet of the compatible chromosome in the superset's genome.
            TrackOverlapIterator<Feature> overlapIterator = new TrackOverlapIterator<Feature>(
                    limiter.getTracklet(chromosome).getCursor(),
                    new TrackCursor[] { superSet.getTracklet(superSet.getGenome().getCompatibleChromosome(chromosome)).getCursor() }
                    );

            for (TrackOverlapElement<Feature> overlap : IteratorTools.foreach(overlapIterator)) {
                Feature limitFeature = overlap.getItem().get();
                List<Feature> overlappingSuperSetFeatures = new ArrayList<>();
                // Index 0 is the only cursor passed in, which is the superset tracklet.
                for (TrackItem<?> item : IteratorTools.foreach(overlap.getOverlappingItems().get(0))) {
                    overlappingSuperSetFeatures.add((Feature) item.get());
                }
                // No overlapping superset feature: the limiter feature is outside the superset and
                // is kept only in the warnings variant.
                if (overlappingSuperSetFeatures.isEmpty()) {
                    if (keepCompletelyOutside) {
                        Feature copy = limitFeature.createObject();
                        if (addAnnotations) {
                            copy.addAnnotation(LIMIT_TO_SUBSET_ANNOTATION_SUBSET, no);
                        }
                        trackletBuilder.add(copy);
                    }
                } else {
                    List<Interval> overlappingIntervals = new ArrayList<>();
                    for (Feature superSetFeature : overlappingSuperSetFeatures) {
                        for (Interval interval : superSetFeature.getRegion()) {
                            overlappingIntervals.add(interval);
                        }
                    }
                    // All overlapping superset intervals are merged into one ordered region
                    // without overlaps, so coverage split across several superset features still
                    // counts as covered.
                    Region overlappingRegion = RegionTools.getOrderedRegionWithoutOverlaps(new Region(overlappingIntervals));
                    // A wholly covered feature is added as an unchanged copy. Example: a limiter
                    // feature 100–200 with superset features 50–120 and 150–300 is not wholly
                    // covered, so the next branch clips it to the intersection, 100–120 and
                    // 150–200.
                    if (RegionTools.isSubRegionOf(limitFeature.getRegion(), overlappingRegion)) {
                        Feature copy = limitFeature.createObject();
                        if (addAnnotations) {
                            copy.addAnnotation(LIMIT_TO_SUBSET_ANNOTATION_SUBSET, yes);
                        }
                        trackletBuilder.add(copy);
                    } else {
                        // A partly covered feature is added clipped to the intersection, annotated
                        // Partial with its original region when annotations are on.
                        Region intersectionRegion = limitFeature.getRegion().getIntersection(overlappingRegion);
                        if (intersectionRegion != null) {
                            Feature newLimitFeature = limitFeature.createObject().getFeatureWithRegion(intersectionRegion);
                            if (addAnnotations) {
                                newLimitFeature.addAnnotation(LIMIT_TO_SUBSET_ANNOTATION_SUBSET, partial);
                                newLimitFeature.addAnnotation(LIMIT_TO_SUBSET_ANNOTATION_ORIGINAL_REGION, limitFeature.getRegion());
                            }
                            trackletBuilder.add(newLimitFeature);
                            // With keepCompletelyOutside, the unclipped original is also added, so
                            // the output holds both the clipped part and the whole feature. Its No
                            // annotation is set regardless of addAnnotations.
                            if (keepCompletelyOutside) {
                                // also keep the whole original feature, marked as not in the subset
                                Feature copy = limitFeature.createObject();
                                copy.addAnnotation(LIMIT_TO_SUBSET_ANNOTATION_SUBSET, no);
                                trackletBuilder.add(copy);
                            }
                        } else {
                            // An overlap was found but the intersection is null: the feature is
                            // treated like one with no superset overlap.
                            if (keepCompletelyOutside) {
                                Feature copy = limitFeature.createObject();
                                if (addAnnotations) {
                                    copy.addAnnotation(LIMIT_TO_SUBSET_ANNOTATION_SUBSET, no);
                                }
                                trackletBuilder.add(copy);
                            }
                        }
                    }
                }
            }
            trackBuilder.add(trackletBuilder.finish());
        }
        // The result takes the limiter's track type.
        return trackBuilder.finish(limiter.getFeatureTrackType());
    }

    /**
     * Create a new track where multi-intervals features has been split into separate elements
     */
    public static FeatureTrack splitMultiIntervalFeatureRegions(FeatureTrack featureTrack) {
        // Keeps genome and type; the name gets the splitMultiIntervals tag.
        FeatureTrackBuilder trackBuilder = TF.createFeatureTrackBuilder(AlgoOutputNamingTools.createExtraTaggedName(featureTrack.getName(), "splitMultiIntervals"), featureTrack.getGenome());
        for (FeatureTracklet tracklet : featureTrack.getTracklets()) {
            FeatureTrackletBuilder trackletBuilder = TF.createFeatureTrackletBuilder(tracklet.getChromosome());
            for (Feature feature : tracklet) {
                Feature copy = feature.createObject();
                // A region with two or more intervals yields one feature per interval, each built
                // from the same copy with a single-interval region; for example, a region with
                // three intervals gives three features.
                if (copy.getRegion().numIntervals() >= 2) {
                    for (Interval interval : copy.getRegion()) {
                        trackletBuilder.add(copy.getFeatureWithRegion(new Region(interval)));
                    }
                } else {
                    trackletBuilder.add(copy);
                }
            }
            trackBuilder.add(trackletBuilder.finish());
        }
        return trackBuilder.finish(featureTrack.getFeatureTrackType());
    }

    /**
     * Create a copy of the given track where all features are on "undefined" strand
     */
    public static FeatureTrack withUndefinedStrand(FeatureTrack featureTrack) {
        FeatureTrackBuilder trackBuilder = TF.createFeatureTrackBuilder(featureTrack.getName(), featureTrack.getGenome());
        for (FeatureTracklet tracklet : featureTrack.getTracklets()) {
            FeatureTrackletBuilder trackletBuilder = TF.createFeatureTrackletBuilder(tracklet.getChromosome());
            for (Feature feature : tracklet) {
                // Each feature is rebuilt with the same region placed on the undefined strand;
                // name, genome and type are kept.
                Feature copy = feature.getFeatureWithRegion(feature.getRegion().getRegionOnStrand(Region.Strand.UNDEFINED));
                trackletBuilder.add(copy);
            }
            trackBuilder.add(trackletBuilder.finish());
        }
        return trackBuilder.finish(featureTrack.getFeatureTrackType());
    }
}
