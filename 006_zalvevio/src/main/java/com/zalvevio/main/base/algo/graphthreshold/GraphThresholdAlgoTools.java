/*
 * Finds stretches of a numeric graph where a sliding-window average stays within optional lower
 * and upper bounds, and turns each stretch into a feature on a new feature track. The public
 * factory returns a strategy whose calls run in order: createTrackBuilder for a genome,
 * createTracklet for each chromosome, then finishTrack with that same builder, because finishTrack
 * casts it back to a feature track builder. createTracklet first builds the region to scan from
 * the parameters (a feature track to include or exclude, or the whole graph), then slides a window
 * over each interval of that region. It emits a feature whenever a run of passing windows is
 * closed, annotated with the source graph, the settings and the mean graph value over the feature.
 */
package com.zalvevio.main.base.algo.graphthreshold;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.Comprehension;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.sources.DoubleSource;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackletBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.GraphTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.ExternalInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.SimpleInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;
import com.zalvevio.api.main.base.algo.graphthreshold.IdentifyGraphThresholdAreasParametersBase;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;

/**
 * Creation of threshold tracks.
 * This creates a TrackCreatorStrategyWrapper that builds threshold feature tracks from graph tracks.
 */
public final class GraphThresholdAlgoTools {
    private GraphThresholdAlgoTools() {
    }

    /**
     * Each call returns a new strategy bound to the given context, which it later uses to resolve
     * the region track.
     */
    public static TrackCreatorStrategyWrapper createGraphThresholdCreatorStrategy(ApplicationContext applicationContext) {
        return new GraphThresholdStrategy(applicationContext);
    }

    /**
     * Steps a caller drives to build one feature track from graph input; finishTrack expects the
     * builder that createTrackBuilder returned.
     */
    public interface TrackCreatorStrategyWrapper {
        String getId();

        long getWorkload(ClcObject input);

        FeatureTrack finishTrack(AlgoParameters parameters, TrackBuilder<Feature, FeatureTrack, FeatureTracklet> builder);

        TrackBuilder<Feature, FeatureTrack, FeatureTracklet> createTrackBuilder(AlgoParameters parameters, Genome genome);

        String getActivityDescription(AlgoParameters parameters, ClcObject input);

        FeatureTracklet createTracklet(AlgoParameters parameters, Chromosome chromosome, GraphTracklet graphTracklet, Activity activity)
                throws InterruptedException;
    }

    private static class GraphThresholdStrategy implements TrackCreatorStrategyWrapper {
        /**
         * Serves as the type of every feature this strategy creates and as the only type declared
         * when the track is finished.
         */
        private static final String FEATURE_TYPE = "Graph Threshold";

        /**
         * Used only to resolve the region track object named in the parameters.
         */
        private final ApplicationContext applicationContext;

        public GraphThresholdStrategy(ApplicationContext applicationContext) {
            this.applicationContext = applicationContext;
        }

        @Override
        public String getId() {
            return "graph_threshold_strategy";
        }

        @Override
        public String getActivityDescription(AlgoParameters parameters, ClcObject input) {
            return "Extracting threshold";
        }

        /**
         * The input must be a GraphTracklet, or the cast throws a ClassCastException.
         */
        @Override
        public long getWorkload(ClcObject input) {
            // Estimated as four times the track length in positions
            return 4L * ((GraphTracklet) input).getLength();
        }

        @Override
        public TrackBuilder<Feature, FeatureTrack, FeatureTracklet> createTrackBuilder(AlgoParameters parameters, Genome genome) {
            // The raw cast returns the factory's feature track builder under the generic builder
            // type; finishTrack relies on it still being a FeatureTrackBuilder.
            return (TrackBuilder) FactoryManager.getInstance()
                    .getTrackFactory()
                    .createFeatureTrackBuilder("threshold", genome);
        }

        @Override
        public FeatureTrack finishTrack(AlgoParameters parameters, TrackBuilder<Feature, FeatureTrack, FeatureTracklet> builder) {
            // The double cast recovers the builder made by createTrackBuilder; a builder of any
            // other type fails here with a ClassCastException.
            return ((FeatureTrackBuilder) (Object) builder)
                    .finish(CreateSet.of(FEATURE_TYPE));
        }

        @Override
        public FeatureTracklet createTracklet(AlgoParameters parameters, Chromosome chromosome, GraphTracklet graphTracklet, Activity activity) throws InterruptedException {
            DoubleSource graph = graphTracklet.asDoubleSource();
            IdentifyGraphThresholdAreasParametersBase p = new IdentifyGraphThresholdAreasParametersBase(parameters);
            int windowSize = p.window_size.get();
            boolean useLowerThreshold = p.useLowerThreshold.get();
            boolean useUpperThreshold = p.useUpperThreshold.get();
            double lowerThreshold = p.lower_threshold.get();
            double upperThreshold = p.upper_threshold.get();

            // create the region to scan from the input parameters
            // this region is used for detecting thresholds
            Region region = createRegionFromParameters(chromosome, graph, p);

            FeatureTrackletBuilder featureTrackletBuilder = FactoryManager.getInstance().getTrackFactory().createFeatureTrackletBuilder(chromosome);
            // A null region, as when INCLUDE finds no features or EXCLUDE covers the whole
            // chromosome, yields an empty tracklet.
            if (region != null) {
                for (Interval interval : region) {
                    // Each interval is scanned on its own, so no window spans two intervals, and
                    // an interval shorter than windowSize yields no feature. The queue holds the
                    // current window's values so the oldest can be subtracted.
                    Queue<Double> windowQueue = new ArrayDeque<>(windowSize);
                    int start = interval.getFirstPos().getMin();
                    // The loop below and the final feature treat end as exclusive.
                    int end = interval.getLastPos().getMax();

                    // The sum covers finite values only; NaN and infinities are counted instead,
                    // so the average divides by the number of finite values.
                    double windowValuesSum = 0;
                    int numberOfInfinitesInWindow = 0;

                    // intervalFrom is set at the first passing window of a run, and intervalTo is
                    // set tentatively at the first failing window after it; both are null outside
                    // a run.
                    Integer intervalFrom = null, intervalTo = null;

                    for (int i = start; i < end; i++) {
                        // add the current value to the window queue
                        double value = graph.get(i);
                        windowQueue.add(value);
                        if (Double.isFinite(value)) {
                            windowValuesSum += value;
                        } else {
                            numberOfInfinitesInWindow++;
                        }

                        // once the window is full, evaluate it and then drop its first value
                        if (i >= start + windowSize - 1) {
                            // Once i reaches start + windowSize - 1, the window is [windowStart,
                            // windowEnd] inclusive, holding exactly windowSize values.
                            int windowStart = i - (windowSize - 1);
                            int windowEnd = i;
                            // When every value is non-finite this divides by zero, but the test
                            // below rejects such a window first.
                            double windowAvgValue = windowValuesSum / (windowSize - numberOfInfinitesInWindow);

                            // A window passes when it holds some finite value and its average is
                            // within every active bound; with neither bound active, every such
                            // window passes. The negated comparisons make a NaN average fail any
                            // active bound.
                            if (numberOfInfinitesInWindow == windowSize || (useLowerThreshold && !(windowAvgValue >= lowerThreshold)) || (useUpperThreshold && !(windowAvgValue <= upperThreshold))) {
                                // no hits in this window
                                if (intervalFrom != null && intervalTo == null) {
                                    // mark the intervalTo if we are inside an interval
                                    intervalTo = windowEnd - 1;
                                }
                            } else {
                                // hits in this window
                                if (intervalFrom == null) {
                                    // mark intervalFrom if we are not inside an interval
                                    intervalFrom = windowStart;
                                }
                                if (intervalTo != null) {
                                    // the interval continues, so a previously marked end is dropped
                                    intervalTo = null;
                                }
                            }

                            // have we found a complete interval?
                            if (intervalFrom != null && intervalTo != null) {
                                // A run closes only after windowSize consecutive failing windows,
                                // since a pass clears intervalTo. Example with windowSize 3:
                                // passes on windows ending 5 to 9, then a fail ending 10 sets
                                // intervalTo to 9; the window ending 12 starts at 10 > 9, so
                                // [intervalFrom, 10) is emitted.
                                if (windowStart > intervalTo) {
                                    // yes we have found an interval, let's convert it to a feature, and start over
                                    featureTrackletBuilder.add(createThresholdFeature(featureTrackletBuilder, new SimpleInterval(intervalFrom, intervalTo + 1), graphTracklet, windowSize, useLowerThreshold, lowerThreshold, useUpperThreshold, upperThreshold));
                                    // Clearing both lets the next passing window start a new run.
                                    intervalFrom = intervalTo = null;
                                }
                            }

                            // unregister the first value from the window history
                            Double removedValue = windowQueue.remove();
                            // Removing the oldest value leaves windowSize - 1 values, so the next
                            // iteration's add refills the window exactly.
                            if (Double.isFinite(removedValue)) {
                                windowValuesSum -= removedValue;
                            } else {
                                numberOfInfinitesInWindow--;
                            }
                        }
                    }
                    // we are outside the scanning, let's see if somewhere in the last window we found any hits.
                    if (intervalFrom != null) {
                        // An end marked but not yet confirmed is kept; otherwise the run reaches
                        // the last scanned position, end - 1.
                        if (intervalTo == null) {
                            // No intervalTo marked -- then the interval continues until the end
                            intervalTo = end - 1;
                        }

                        // OK - create final feature for the interval we found - we are done with it!
                        featureTrackletBuilder.add(createThresholdFeature(featureTrackletBuilder, new SimpleInterval(intervalFrom, intervalTo + 1), graphTracklet, windowSize, useLowerThreshold, lowerThreshold, useUpperThreshold, upperThreshold));
                    }
                }
            }

            // The tracklet holds features in the order the intervals and their runs were scanned.
            return featureTrackletBuilder.finish();
        }

        // create a Region from the parameters set up
        private Region createRegionFromParameters(
                Chromosome chromosome,
                DoubleSource graph,
                IdentifyGraphThresholdAreasParametersBase p
        ) throws AssertionError {
            // The region track is resolved for every mode, including NO_REGION, where it goes
            // unused.
            FeatureTrack regionTrack = (FeatureTrack) p.regionTrack.getClcObject(applicationContext);
            Region region;
            switch (p.regionMode.get()) {
                case INCLUDE: {
                    // The regions to search are defined by a feature track
                    // Returns a (guaranteed to be) non-overlapping region of the regionTrack's tracklet:
                    region = getFeatureTrackletAsNonOverlappingRegion(regionTrack.getTracklet(chromosome));
                    break;
                }
                // An EXCLUDE track with no features on this chromosome gives a null region, which
                // invertRegion turns into the whole chromosome.
                case EXCLUDE: {
                    // The regions to leave out are given by a feature track:
                    region = getFeatureTrackletAsNonOverlappingRegion(regionTrack.getTracklet(chromosome));
                    // Invert it within the chromosome:
                    region = invertRegion(region, chromosome.getLength());
                    break;
                }
                case NO_REGION: {
                    // This mode scans the graph's own length rather than the chromosome length.
                    region = new Region(0, graph.length());
                    break;
                }
                default:
                    // Reached only if regionMode holds a value not handled above.
                    throw new AssertionError();
            }
            return region;
        }

        /**
         * Gathers the regions of all features into one region and has RegionTools order it and
         * remove overlaps. Returns null when the tracklet has no features, which callers read as
         * an empty region.
         */
        private static Region getFeatureTrackletAsNonOverlappingRegion(FeatureTracklet featureTracklet) {
            Iterator<Region> regionsIt = IteratorTools.getMappedIterator(
                    featureTracklet.asFeatureIterable().getFeatureIterator(),
                    Feature::getRegion);
            if (regionsIt.hasNext()) {
                return RegionTools.getOrderedRegionWithoutOverlaps(new Region(Comprehension.flatten(regionsIt)));
            } else return null;
        }

        /**
         * Returns the gaps between the intervals of an ordered region within [0, len). Example:
         * len 100 with [10,20) and [30,40) gives [0,10), [20,30) and [40,100); null is returned
         * when no gap remains.
         */
        private static Region invertRegion(Region region, int len) {
            if (region == null) return new Region(0, len);

            List<Interval> intervals = new ArrayList<>();
            // f holds the end of the previous interval, starting at 0 so a gap before the first
            // interval is kept.
            int t, f = 0;
            for (Interval interval : region) {
                // External intervals are skipped, so they neither open nor close a gap.
                if ((Object) interval instanceof ExternalInterval) continue;
                t = interval.getFirstPos().getMin();
                // A start before the previous end means the region was unordered or overlapping.
                if (t < f)
                    throw new AssertionError("Region was not ordered as expected");
                if (f < t)
                    intervals.add(Interval.createSimple(f, t));
                f = interval.getLastPos().getMax();
            }
            // If an interval ends at or beyond len, no tail gap is added.
            if (f < len)
                intervals.add(Interval.createSimple(f, len));
            return intervals.isEmpty() ? null : new Region(intervals);
        }

        /**
         * Builds one feature over the half-open interval. Its average covers every position of the
         * feature, not a single window, despite the annotation name.
         */
        private Feature createThresholdFeature(FeatureTrackletBuilder featureTrackletBuilder, Interval interval, GraphTracklet graphTracklet, int windowSize, boolean useLowerThreshold, double lowerThreshold, boolean useUpperThreshold, double upperThreshold) {
            DoubleSource graph = graphTracklet.asDoubleSource();

            double intervalValueSum = 0;
            for (int i = interval.getFirstPos().getMin(); i < interval.getLastPos().getMax(); i++) {
                intervalValueSum += graph.get(i);
            }
            // Divides by the interval's maximum length, matching the count of positions summed
            // above.
            double intervalAvgValue = intervalValueSum / interval.getMaxLength();

            Feature feature = new Feature("threshold", new Region(interval), FEATURE_TYPE);

            // The name comes from the track that owns the graph tracklet.
            feature.addAnnotation("Origin graph", graphTracklet.getTrack().getName());
            feature.addAnnotation("Window size", windowSize);
            // An inactive bound is annotated with the text "(none)" instead of a number.
            feature.addAnnotation("Lower threshold", useLowerThreshold ? lowerThreshold : "(none)");
            feature.addAnnotation("Upper threshold", useUpperThreshold ? upperThreshold : "(none)");
            feature.addAnnotation("Average value in window", intervalAvgValue);

            return feature;
        }
    }

}
