/*
 * Builds three kinds of feature tracks from per-sample target-region values grouped by chromosome:
 * a combined target track with one feature per target region entry, a copy of that track annotated
 * from an overlapping gene track, and a filtered annotation track whose features carry per-sample
 * and across-sample summaries of one metric. The constructor derives the genome and the
 * per-chromosome target map once. Every public method then walks the chromosomes of that genome,
 * builds one tracklet per chromosome, reports progress and checks for stop requests.
 * filterAndAnnotateWithTargets looks up each overlapping target in that shared map, so its
 * combined track is expected to come from getCombinedTargets on the same instance.
 */
package com.zalvevio.genomics.base.algo.targetregion.coverage;

import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.TrackFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackOverlapElement;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackOverlapIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackletBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.genomics.base.algo.targetregion.coverage.TargetRegionEntry.RegionValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;

/**
 * This class:
 * - creates a track of combined target regions
 * - creates a track acting as a backbone in the annotation track
 * - takes the backbone annotation track and fills in corrected coverage values from all target regions
 */
public class CoverageAnalysis {

    /**
     * Suffixes appended to the metric name to form the across-sample summary keys, for example the
     * metric name followed by ", min".
     */
    static final String EXTENSION_MIN = ", min";
    static final String EXTENSION_MAX = ", max";
    static final String EXTENSION_MEAN = ", mean";
    static final String EXTENSION_MEDIAN = ", median";
    static final String EXTENSION_STD_DEV = ", std dev";

    /**
     * Keys for the count and the summed length of the targets overlapping one annotation feature.
     */
    static final String TARGET_REGIONS_KEY = "Target regions";
    static final String TARGET_REGION_LENGTH_KEY = "Target region length";

    private static final String GENE_KEY = "Gene";
    /**
     * Annotation keys tried in this order when an mRNA or CDS feature is searched for its gene
     * name; the first one present wins.
     */
    private static final List<String> GENE_ANNOTATION_KEYS = List.of("gene", "gene_name", GENE_KEY);

    /**
     * Target region entries per chromosome, built once in the constructor and read by
     * getCombinedTargets and filterAndAnnotateWithTargets.
     */
    private final Map<Chromosome, TargetRegions> targetRegionsMap;
    private final Genome genome;
    private final Metric metric;
    private final double minimumThreshold;
    private final double minimumSamplePercentage;

    private final TemporaryObjectManager tom;

    public CoverageAnalysis(List<FeatureTrack> targetTracks,
                            Metric metric,
                            double minimumThreshold,
                            double minimumSamplePercentage,
                            TemporaryObjectManager tom) {
        // The genome is taken from the first track, so the list must not be empty, and the metric
        // name selects which value each target region entry holds per sample.
        genome = targetTracks.get(0).getGenome();
        targetRegionsMap = TargetRegions.getTargetRegionsPerChromosome(genome, targetTracks, metric.getName());
        this.metric = metric;
        this.minimumThreshold = minimumThreshold;
        this.minimumSamplePercentage = minimumSamplePercentage;
        this.tom = tom;
    }

    /**
     * Emits one feature per target region entry, chromosome by chromosome in genome order, passing
     * the minimum threshold and minimum sample percentage from the constructor into each feature.
     */
    public FeatureTrack getCombinedTargets(Activity activity) throws InterruptedException {
        //create a new target track
        final TrackFactory trackFactory = FactoryManager.getInstance().getTrackFactory();
        final FeatureTrackBuilder trackBuilder = trackFactory.createFeatureTrackBuilder("combined_targets", genome);
        // The builder is registered with the temporary object manager before any chromosome is
        // processed and is only released by disposeCleanupable after finish returns, so an early
        // exit through checkStop leaves it with the manager.
        tom.registerCleanupable(trackBuilder);
        for (Chromosome chromosome : genome) {
            FeatureTrackletBuilder trackletBuilder = trackFactory.createFeatureTrackletBuilder(chromosome);
            for (TargetRegionEntry targetRegion : targetRegionsMap.get(chromosome)) {
                Feature feature = targetRegion.toTargetFeature(minimumThreshold, minimumSamplePercentage, metric.getName());
                trackletBuilder.add(feature);
            }
            trackBuilder.add(trackletBuilder.finish());
            // Each chromosome counts for an equal share of progress, 1 / chromosome count, for
            // example 0.04 of the whole for 25 chromosomes, however many targets it holds;
            // checkStop then lets a stop request end the loop between chromosomes.
            activity.getChildActivity(1.0 / genome.getChromosomes().size()).setProgress(1.00);
            activity.checkStop();
        }
        FeatureTrack combinedTargetTrack = trackBuilder.finish();
        tom.disposeCleanupable(trackBuilder);
        return combinedTargetTrack;
    }

    /**
     * Each element of the overlap iterator yields one copied target in the new track; a target
     * with no overlapping gene feature keeps only the annotations it already had.
     */
    public FeatureTrack annotateTargetTrack(FeatureTrack combinedTargets, FeatureTrack geneTrack, Activity activity)
            throws InterruptedException {

        final TrackFactory tf = FactoryManager.getInstance().getTrackFactory();
        final FeatureTrackBuilder targetTrackBuilder = tf.createFeatureTrackBuilder("annotated_targets",
                combinedTargets.getGenome());
        tom.registerCleanupable(targetTrackBuilder);

        for (Chromosome chromosome : genome) {

            FeatureTrackletBuilder targetTrackletBuilder = tf.createFeatureTrackletBuilder(chromosome);
            TrackOverlapIterator<Feature> targetIterator = new TrackOverlapIterator<>(
                    combinedTargets.getTracklet(chromosome).getCursor(),
                    new TrackCursor[]{geneTrack.getTracklet(chromosome).getCursor()});
            // Elements are driven by the combined target cursor, and getOverlappingFeatures reads
            // the gene features from the single secondary cursor passed above.
            for (TrackOverlapElement<Feature> overlap : IteratorTools.foreach(targetIterator)) {
                Feature mainTarget = overlap.getItem().get();
                List<Feature> overlapAnnotations = getOverlappingFeatures(overlap);
                Feature targetClone = mainTarget.createObject();

                for (Feature overlapFeature : overlapAnnotations) {
                    final String type = overlapFeature.getType();
                    // Gene features add their own name under "Gene"; mRNA and CDS add their name
                    // under their type plus, when found, the gene name under "Gene"; any other
                    // type is stored under the gene track's name. Several overlapping features
                    // therefore add several values under the same key.
                    switch (type) {
                        case "Gene":
                            targetClone.addAnnotation(GENE_KEY, overlapFeature.getName());
                            break;
                        case "mRNA":
                        case "CDS":
                            targetClone.addAnnotation(type, overlapFeature.getName());
                            String geneAnnotation = findGeneAnnotation(overlapFeature);
                            if (geneAnnotation != null) {
                                targetClone.addAnnotation(GENE_KEY, geneAnnotation);
                            }
                            break;
                        default:
                            targetClone.addAnnotation(geneTrack.getName(), overlapFeature.getName());
                    }
                }

                targetTrackletBuilder.add(targetClone);
            }
            targetTrackBuilder.add(targetTrackletBuilder.finish());

            activity.getChildActivity(1.0 / combinedTargets.getGenome().getChromosomes().size()).setProgress(1.00);
            activity.checkStop();
        }
        FeatureTrack annotatedTargetTrack = targetTrackBuilder.finish();
        tom.disposeCleanupable(targetTrackBuilder);
        return annotatedTargetTrack;
    }

    /**
     * Returns the string form of the first annotation found under "gene", "gene_name" or "Gene",
     * or null when none is present.
     */
    private String findGeneAnnotation(Feature feature) {
        for (String annotationKey : GENE_ANNOTATION_KEYS) {
            if (feature.getFirstAnnotation(annotationKey) != null) {
                return feature.getFirstAnnotation(annotationKey).toString();
            }
        }
        return null;
    }

    /**
     * Keeps only annotation features that overlap at least one combined target and replaces their
     * annotations with target statistics. Each sample's values from all overlapping targets are
     * consolidated with the metric's own statistic, then min, max, mean, median and standard
     * deviation are taken across those per-sample values. For example, a mean metric with a sample
     * valued 10 over region length 100 and 30 over region length 300 consolidates to (1000 + 9000)
     * / 400 = 25.
     */
    public FeatureTrack filterAndAnnotateWithTargets(FeatureTrack annotationTrack,
                                                     FeatureTrack combinedTargets,
                                                     Activity activity) throws InterruptedException {

        final TrackFactory tf = FactoryManager.getInstance().getTrackFactory();
        final FeatureTrackBuilder annotationTrackBuilder = tf.createFeatureTrackBuilder("annotation_track", genome);
        tom.registerCleanupable(annotationTrackBuilder);
        for (Chromosome chromosome : genome) {
            TargetRegions targetRegions = targetRegionsMap.get(chromosome);
            FeatureTrackletBuilder annotationTrackletBuilder = tf.createFeatureTrackletBuilder(chromosome);
            TrackOverlapIterator<Feature> iterator = new TrackOverlapIterator<>(
                    annotationTrack.getTracklet(chromosome).getCursor(),
                    new TrackCursor[]{combinedTargets.getTracklet(chromosome).getCursor()});
            for (TrackOverlapElement<Feature> overlap : IteratorTools.foreach(iterator)) {
                Feature mainAnnotation = overlap.getItem().get();
                List<Feature> overlapTargets = getOverlappingFeatures(overlap);
                // Annotation features with no overlapping target are left out of the output track.
                if (overlapTargets.isEmpty()) {
                    continue;
                }
                //group "metric" values by sample
                Map<String, List<RegionValue>> sampleToRegionValues = new LinkedHashMap<>();
                long overlappingTargetLength = 0;
                for (Feature target : overlapTargets) {
                    // The full size of each overlapping target is summed, not only the part inside
                    // the annotation, so targets of 100 and 300 give 400 even when the annotation
                    // covers only part of them.
                    overlappingTargetLength += target.getRegion().getSize();
                    TargetRegionDefinition definition = new TargetRegionDefinition(target);
                    TargetRegionEntry targetRegion = targetRegions.get(definition);
                    for (String sample : targetRegion.getSamples()) {
                        if (sampleToRegionValues.containsKey(sample)) {
                            sampleToRegionValues.get(sample).add(targetRegion.getValue(sample));
                        } else {
                            List<RegionValue> values = new ArrayList<>();
                            values.add(targetRegion.getValue(sample));
                            sampleToRegionValues.put(sample, values);
                        }
                    }
                }
                //consolidate samplewise metric values across all overlapping targets
                Feature annotationClone = mainAnnotation.createObject();
                // Every original annotation is removed from the copy so that the output holds only
                // the target count, length, summaries and per-sample values set below.
                Set<Object> annotationKeys = annotationClone.getAnnotationKeys();
                annotationKeys.stream().forEach(k -> annotationClone.removeAnnotation(k));
                List<ClcKeyValue> sampleSpecificMetric = CreateList.of();
                List<Double> allSamples = new ArrayList<>();
                for (Map.Entry<String, List<RegionValue>> entry : sampleToRegionValues.entrySet()) {
                    Collection<RegionValue> targetValuesForSample = entry.getValue();
                    // For MEAN the values are weighted by their region length; MIN, MAX and MEDIAN
                    // ignore length.
                    double sampleValue = Statistics.consolidateValues(targetValuesForSample, metric.getStatistics());
                    allSamples.add(sampleValue);
                    sampleSpecificMetric.add(new ClcKeyValue(entry.getKey(), sampleValue));
                }
                // Summaries run across samples, each sample counting once however many targets it
                // had; with no samples every summary is NaN.
                DescriptiveStatistics stats = new DescriptiveStatistics(toArray(allSamples));
                annotationClone.setAnnotation(TARGET_REGIONS_KEY, overlapTargets.size());
                annotationClone.setAnnotation(TARGET_REGION_LENGTH_KEY, overlappingTargetLength);
                annotationClone.setAnnotation(metric.getName() + EXTENSION_MIN, stats.getMin());
                annotationClone.setAnnotation(metric.getName() + EXTENSION_MAX, stats.getMax());
                annotationClone.setAnnotation(metric.getName() + EXTENSION_MEAN, stats.getMean());
                // Percentile 50 gives the median; the standard deviation below is the sample (n −
                // 1) form, which is 0 for a single sample.
                annotationClone.setAnnotation(metric.getName() + EXTENSION_MEDIAN, stats.getPercentile(50));
                annotationClone.setAnnotation(metric.getName() + EXTENSION_STD_DEV, stats.getStandardDeviation());
                annotationClone.addAnnotations(sampleSpecificMetric);
                annotationTrackletBuilder.add(annotationClone);
            }
            annotationTrackBuilder.add(annotationTrackletBuilder.finish());

            activity.getChildActivity(1.0 / genome.getChromosomes().size()).setProgress(1.0);
            activity.checkStop();
        }
        FeatureTrack annotationResult = annotationTrackBuilder.finish();
        tom.disposeCleanupable(annotationTrackBuilder);
        return annotationResult;
    }

    /**
     * Only the first overlap list is read, matching the single secondary cursor each overlap
     * iterator is built with; the raw cast adapts its element type to TrackItem of Feature.
     */
    @SuppressWarnings("unchecked")
    private List<Feature> getOverlappingFeatures(TrackOverlapElement<Feature> overlap) {
        return IteratorTools.getList(
                (Iterator<TrackItem<Feature>>) (Iterator) overlap.getOverlappingItems().get(0))
                .stream()
                .map(TrackItem::get)
                .map(Feature.class::cast)
                .collect(Collectors.toList());
    }

    /**
     * Unboxes the per-sample values into the primitive array that DescriptiveStatistics takes.
     */
    private double[] toArray(List<Double> list) {
        return list.stream()
                .mapToDouble(Double::doubleValue)
                .toArray();
    }
}
