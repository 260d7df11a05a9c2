/*
 * Runs a one-tailed Fisher exact test for each distinct variant in the case variant tracks,
 * comparing how many case tracks and how many control tracks contain it, and outputs a variant
 * track of the variants that pass a cutoff. calculate converts the inputs to variant tracks and
 * builds one FisherExactTestState, which all workers share. A ParallelExecutor then runs one
 * FisherExactOneChromosome per chromosome. In each one, doWork merges, annotates, corrects and
 * filters that chromosome's variants, and flushResults passes the result into the shared output
 * builder. Because corrections run over a single chromosome's tracklet, Bonferroni and FDR values
 * are per chromosome. Builders, tracklets and converted tracks are registered in the
 * TemporaryObjectManager so that the final disposeAll releases whatever is left.
 */
package com.zalvevio.genomics.base.gis.compare.fisher;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.KnownEndIterator;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.algorithm.resource.Streaming;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.clc.algorithms.variation.conversion.VariationInfoConversionTrack;
import com.zalvevio.api.clc.localization.ClcLocalizable;
import com.zalvevio.api.clc.math.basicstats.PValueCorrector;
import com.zalvevio.api.clc.resource.StringResources;
import com.zalvevio.api.clc.util.parallel.ParallelExecutor;
import com.zalvevio.api.clc.util.parallel.WorkItem;
import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursorTools;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackletGroupIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrackletBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.ReferenceSequenceAlteration;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.genomics.base.algo.fisherexacttest.VariantsFisherExactParameters;
import com.zalvevio.api.main.base.data.experiment.StatisticalAnalysisColumnEnum;
import com.zalvevio.genomics.base.gis.compare.frequency.CompareVariantTracksAlgo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.math3.distribution.HypergeometricDistribution;

/**
 * Variants Fisher exact test algo.
 *
 */
@Streaming
@NonExclusive(minThreads = 1, maxThreads = 6)
public class VariantsFisherExactAlgo extends Algo {

    /**
     * Fallback display name, passed to getString together with NAME_KEY in getName.
     */
    public static final String NAME = "Identify Enriched Variants in Case vs Control Samples";
    public static final String NAME_KEY = "fisher_exact_test_name";
    /**
     * Appended to the per-group annotation keys in addCompareVariantsAnnotations, giving keys such
     * as "Sample count (case)" and "Sample count (control)".
     */
    public static final String CASE_SUFFIX = " (case)";
    public static final String CONTROL_SUFFIX = " (control)";
    /**
     * Key of the raw p-value. getPValue maps UNCORRECTED_PVALUES to it, and reorderAnnotations
     * puts it first among the output annotations.
     */
    public static final String ANNOTATION_P_VALUE = "P-value";
    public static final String ANNOTATION_P_VALUE_BONFERRONI = StatisticalAnalysisColumnEnum.BONFERRONI.getName();
    public static final String ANNOTATION_FDR_VALUE = StatisticalAnalysisColumnEnum.FDR.getName();

    private static final String ID = "fisher_exact_test";
    private static final double VERSION = 1.4;
    public static long algoVersionUID = 33892446554845472L;

    /**
     * Reported by checkParametersAndInput and thrown by convertToVariantTracks for input that is
     * not a variant track.
     */
    private static final String BAD_INPUT_ERROR_MESSAGE = "Invalid input (only accepts variant tracks)";

    /**
     * One or more case variant tracks. The genome of the first case track is used to check the control tracks for
     * compatibility.
     */
    public static final ChannelDescription<VariantTrack> INPUT_TRACK =
            new ChannelDescription<>("Case Variant Tracks", "Variant Tracks", VariantTrack.class, "case-variants-fisher-exact-test");

    /** The output track with p-values, Bonferroni and FDR values and new annotations. */
    public static final ChannelDescription<VariantTrack> OUTPUT_TRACK =
            new ChannelDescription<>("Variant Track", "Variant Track", VariantTrack.class, "output-variants-fisher-exact-test");
    /**
     * Holds temporary objects: converted feature tracks, builders and intermediate tracklets. The
     * state and the work items share it through state.tom, and calculate's finally block disposes
     * what remains.
     */
    final TemporaryObjectManager tom = new TemporaryObjectManager();

    /**
     * input tracks of type Snp(Variant) and Control tracks(set in the parameter section).
     *
     */
    public VariantsFisherExactAlgo(ApplicationContext applicationContext, ClcLocalizable localizer) {
        super(applicationContext, localizer);
        // One input channel for the case tracks. Control tracks come from the parameters, not from
        // a channel.
        addInputChannel(INPUT_TRACK.createDefaultInputChannel());
        addOutputChannel(OUTPUT_TRACK.createDefaultOutputChannel());
    }

    public VariantsFisherExactAlgo(ApplicationContext applicationContext) {
        this(applicationContext, null);
    }

    private static boolean isVariantTrack(ClcObject track) {
        // Because && binds tighter than ||, the FeatureTrack cast runs only after the instanceof
        // check succeeds. A feature track counts as a variant track only when its feature types
        // include VARIATION.
        return track instanceof VariantTrack || track instanceof FeatureTrack && ((FeatureTrack) track).getFeatureTypes().contains(FeatureTypes.VARIATION);
    }

    @Override
    protected VariantsFisherExactParameters getInterpreter(AlgoParameters parameters) {
        return new VariantsFisherExactParameters(parameters);
    }

    /**
     * Checks input from the GUI.
     *
     * @param problems record problems here
     */
    @Override
    public void checkParametersAndInput(Target<String> problems) {
        // At least one case input is required. Otherwise the else branch reports the missing
        // input.
        KnownEndIterator<? extends ClcObject> inputObjectsIterator = getInputObjectsIterator();
        if (inputObjectsIterator.getElementCount() >= 1) {

            // Stays null until a valid case track is seen, and serves as the genome reference for
            // the control compatibility check.
            Track<?> firstCaseTrack = null;
            while (inputObjectsIterator.hasNext()) {
                ClcObject next = inputObjectsIterator.next();
                if (!isVariantTrack(next)) {
                    problems.put(BAD_INPUT_ERROR_MESSAGE);
                    // Stops at the first invalid case input, so at most one bad-input problem is
                    // reported for the cases. If the first input is invalid, firstCaseTrack stays
                    // null and the genome check below is skipped.
                    break;
                }
                if (firstCaseTrack == null) {
                    firstCaseTrack = (Track<?>) next;
                }
            }
            // Control tracks are read from the parameters by getControlTracks. Each bad control
            // adds its own problem, because this loop does not break.
            List<ClcObject> controlTracks = getControlTracks();
            for (ClcObject controlTrack : controlTracks) {
                if (!isVariantTrack(controlTrack)) {
                    problems.put(BAD_INPUT_ERROR_MESSAGE);
                }
                final Track<?> track = (Track<?>) controlTrack;
                // Each control genome must be compatible with the genome of the first case track.
                // Problems are recorded, not thrown.
                if (firstCaseTrack != null && !track.getGenome().isCompatible(firstCaseTrack.getGenome())) {
                    problems.put(StringResources.TRACK_ANALYSIS_INCOMPATIBLE_GENOMES);
                }
            }
        } else {
            problems.put("Variant tracks required");
        }
    }

    @Override
    public String getName() {
        return getString(NAME_KEY, NAME);
    }

    @Override
    public String getClassKey() {
        return ID;
    }

    @Override
    public double getVersion() {
        return VERSION;
    }

    /**
     * Shared by every work item of one run. It holds the case and control lists, a single
     * chromosome iterator that hands one chromosome to each new work item, the output builder that
     * collects each chromosome's tracklet, and a progress counter updated from several threads.
     */
    private static class FisherExactTestState {

        static final String OUTPUT_TRACK_NAME = "Fisher comparison";

        private final List<VariantTrack> caseTracks;
        private final List<VariantTrack> controlTracks;
        private final Activity act;

        // Progress by number of bases
        private AtomicLong progress = new AtomicLong(0);
        /**
         * About one percent of the genome length in bases. For a 3,000,000,000 bp genome this is
         * 30,000,000. A genome shorter than 100 bases would give 0, which is raised to 1.
         */
        protected final long bpBetweenProgressUpdates;
        /**
         * Volatile because workers read and write it in addRelativeProgress without a lock.
         */
        protected volatile long nextProgressUpdateAt;

        private final Genome genome;
        private final Iterator<Chromosome> chromosomeIterator;
        private final VariantTrackBuilder outputVariantTrackBuilder;
        private final double cutoffThreshold;
        private final VariantsFisherExactParameters.CorrectPvalue filterBy;
        private final TemporaryObjectManager tom;

        FisherExactTestState(List<VariantTrack> caseTracks, List<VariantTrack> controlTracks, VariantsFisherExactParameters p, Activity act, TemporaryObjectManager tom) {
            this.caseTracks = caseTracks;
            this.controlTracks = controlTracks;
            this.act = act;
            this.tom = tom;
            // The genome comes from the first case track, so caseTracks must not be empty.
            this.genome = caseTracks.get(0).getGenome();
            long bpBetweenProgressUpdates = this.genome.getLength() / 100;
            if (bpBetweenProgressUpdates == 0) {
                bpBetweenProgressUpdates = 1;
            }
            this.bpBetweenProgressUpdates = bpBetweenProgressUpdates;
            this.nextProgressUpdateAt = bpBetweenProgressUpdates;
            // Consumed one chromosome per work item. The executor is sized from
            // getChromosomeCount, which is the genome size.
            this.chromosomeIterator = this.genome.iterator();
            this.outputVariantTrackBuilder = FactoryManager.getInstance().getTrackFactory().createVariantTrackBuilder(OUTPUT_TRACK_NAME, this.genome);
            // Registered so that the builder is cleaned up if the run fails before
            // getOutputVariantTrack finishes it.
            this.tom.registerCleanupable(this.outputVariantTrackBuilder);
            cutoffThreshold = p.getCufoffThreshold();
            filterBy = p.getCorrectPvalue();
            this.act.setCurrentActivity("Calculating Fisher exact test");
        }

        public int getChromosomeCount() {
            return this.genome.size();
        }

        /**
         * Called from the FisherExactOneChromosome constructor, so chromosomes are assigned in
         * work-item creation order.
         */
        Chromosome getNextChromosome() {
            return chromosomeIterator.next();
        }

        List<VariantTrack> getCaseTracks() {
            return caseTracks;
        }

        List<VariantTrack> getControlTracks() {
            return controlTracks;
        }

        double getCutoffThreshold() {
            return cutoffThreshold;
        }

        VariantsFisherExactParameters.CorrectPvalue getFilterBy() {
            return filterBy;
        }

        void addResultTracklet(VariantTracklet tracklet) {
            outputVariantTrackBuilder.add(tracklet);
        }

        VariantTrack getOutputVariantTrack() {
            // Must run only after all work items have been flushed. calculate calls it after
            // executeInParallel returns. Once finished, the builder is deregistered so that
            // disposeAll leaves the built track alone.
            VariantTrack output = outputVariantTrackBuilder.finish();
            tom.deregisterCleanupable(outputVariantTrackBuilder);
            return output;
        }

        public void addRelativeProgress(int progressDelta) {
            long oldProgress = progress.get();
            // The atomic add keeps concurrent deltas from being lost. The activity is updated only
            // when the total reaches the threshold.
            long newProgress = progress.addAndGet(progressDelta);

            if (newProgress >= nextProgressUpdateAt) {
                act.setProgress(newProgress, genome.getLength());
                // Moves the threshold one step past the old total, but always beyond the new
                // total. With a step of 30, old 25 and delta 10, the new total is 35, which is
                // reported, and the next threshold is max(55, 36) = 55. With old 0 and delta 100,
                // the next threshold is max(30, 101) = 101.
                nextProgressUpdateAt = Math.max(oldProgress + bpBetweenProgressUpdates, newProgress + 1);
            }
        }
    }

    /**
     * One unit of parallel work covering one chromosome. doWork computes that chromosome's
     * filtered tracklet, and flushResults hands it to the shared state.
     */
    private static class FisherExactOneChromosome extends WorkItem {

        final FisherExactTestState state;
        final Chromosome chromosome;
        int localProgress = 0;
        /**
         * Set at the end of doWork and read by flushResults.
         */
        VariantTracklet filteredVariantTracklet = null;

        FisherExactOneChromosome(FisherExactTestState state) {
            this.state = state;
            // The chromosome is claimed as soon as the item is built, not when it runs.
            this.chromosome = state.getNextChromosome();
        }

        @Override
        protected void doWork() throws InterruptedException {
            VariantTrackletBuilder temporaryVariantTrackletBuilder = FactoryManager.getInstance().getTrackFactory().createVariantTrackletBuilder(this.chromosome);
            // Registered so that the builder is cleaned up if the work is interrupted before
            // finish.
            this.state.tom.registerCleanupable(temporaryVariantTrackletBuilder);
            // The case tracklets feed the grouping iterator. The windows, one per track, are used
            // only to test which tracks contain each merged variant.
            List<VariantTracklet> caseTracklets = getVariantTracklets(state.getCaseTracks(), chromosome);
            List<CompareVariantTracksAlgo.VariantTrackletWindow> caseTrackletWindows = getVariantTrackletWindowss(state.getCaseTracks(), chromosome);
            List<CompareVariantTracksAlgo.VariantTrackletWindow> controlTrackletWindows = getVariantTrackletWindowss(state.getControlTracks(), chromosome);

            // Each next() returns a group of track items from the case tracklets. mergeVariants
            // combines each group into one variant, so each variant is tested once and not once
            // per track.
            TrackletGroupIterator<Variant> distinctCaseTracklets = TrackletGroupIterator.createVariantTrackletGroupIterator(caseTracklets);

            while (distinctCaseTracklets.hasNext()) {
                Variant distinctCaseVariant = mergeVariants(distinctCaseTracklets.next());
                // Reference alterations are neither tested nor written, and they do not advance
                // progress.
                if (distinctCaseVariant.getSequenceAlteration() instanceof ReferenceSequenceAlteration) {
                    // skip alterations that are of type ReferenceSequenceAlteration
                    continue;
                }
                List<String> caseTrackNamesContainingVariant = getTrackNamesContainingVariant(distinctCaseVariant, caseTrackletWindows);
                List<String> controlTrackNamesContainingVariant = getTrackNamesContainingVariant(distinctCaseVariant, controlTrackletWindows);
                // The totals are the full sizes of the case and control lists, not the number of
                // tracks that have data on this chromosome.
                addAnnotations(distinctCaseVariant, caseTrackNamesContainingVariant, state.getCaseTracks().size(), controlTrackNamesContainingVariant, state.getControlTracks().size());
                temporaryVariantTrackletBuilder.add(distinctCaseVariant);
                // Progress is measured in bases by the start of the current variant. checkStop
                // runs once per variant.
                setLocalProgress(distinctCaseVariant.getSequenceAlteration().getStart());
                checkStop();
            }
            VariantTracklet temporaryVariantTracklet = temporaryVariantTrackletBuilder.finish();
            // Ownership moves from the builder to the finished tracklet. The tracklet is then
            // disposed once the filtered copy exists, and the filtered copy stays registered until
            // flushResults takes it.
            this.state.tom.deregisterCleanupable(temporaryVariantTrackletBuilder);
            this.state.tom.registerClcObject(temporaryVariantTracklet);
            filteredVariantTracklet = calculatePValuesAndFilter(temporaryVariantTracklet, state.getFilterBy(), state.getCutoffThreshold());
            this.state.tom.disposeClcObject(temporaryVariantTracklet);
            this.state.tom.registerClcObject(filteredVariantTracklet);
        }

        @Override
        protected void flushResults() {
            state.addResultTracklet(filteredVariantTracklet);
            // Deregistered because the output builder now holds it, so the final disposeAll must
            // not dispose it.
            this.state.tom.deregisterClcObject(filteredVariantTracklet);
            // Tops progress up to the full chromosome length, which covers the bases after the
            // last variant and any chromosome that has no variants.
            setLocalProgress(chromosome.getLength());
        }

        /**
         * We don't set activity progress directly on the Future Task but report relative progress from the workItem
         */
        private void setLocalProgress(int newProgress) {
            // Turns an absolute position into a delta. For example, with localProgress at 1000 and
            // a variant starting at 1500, 500 is added.
            final int progressDelta = newProgress - localProgress;
            state.addRelativeProgress(progressDelta);
            localProgress = newProgress;
        }
    }

    /**
     * Returns one tracklet per track, in track order.
     */
    static List<VariantTracklet> getVariantTracklets(List<VariantTrack> variantTracks, Chromosome chromosome) {
        List<VariantTracklet> tracklets = new ArrayList<>();
        for (VariantTrack variantTrack : variantTracks) {
            tracklets.add(variantTrack.getTracklet(chromosome));
        }

        return tracklets;
    }

    /**
     * Wraps each track's tracklet for this chromosome in a window, one per track and in track
     * order.
     */
    static List<CompareVariantTracksAlgo.VariantTrackletWindow> getVariantTrackletWindowss(List<VariantTrack> variantTracks, Chromosome chromosome) {
        List<CompareVariantTracksAlgo.VariantTrackletWindow> trackletWindows = new ArrayList<>();
        for (VariantTrack variantTrack : variantTracks) {
            trackletWindows.add(new CompareVariantTracksAlgo.VariantTrackletWindow(variantTrack.getTracklet(chromosome)));
        }

        return trackletWindows;
    }

    /**
     * Each track name is added at most once per variant, so the result's size is the number of
     * tracks containing the variant, which ranges from 0 to the window count.
     */
    static List<String> getTrackNamesContainingVariant(Variant variant, List<CompareVariantTracksAlgo.VariantTrackletWindow> trackletWindows) {
        List<String> trackNames = new ArrayList<>();

        for (CompareVariantTracksAlgo.VariantTrackletWindow trackletWindow : trackletWindows) {
            if (trackletWindow.includes(variant) != null) {
                trackNames.add(trackletWindow.getName());
            }
        }

        return trackNames;
    }

    /**
     * Unwraps the grouped track items and delegates the merge to
     * CompareVariantTracksAlgo.newMergedVariant.
     */
    static Variant mergeVariants(List<TrackItem<Variant>> variantTrackItems) {
        List<Variant> variants = new ArrayList<>();
        for (TrackItem<Variant> variantTrackItem : variantTrackItems) {
            variants.add(variantTrackItem.get());
        }

        Variant mergedVariant = CompareVariantTracksAlgo.newMergedVariant(variants);
        return mergedVariant;
    }

    /**
     * Maps the chosen correction to its annotation key and returns the first value stored under
     * that key.
     */
    private static double getPValue(Variant variant, VariantsFisherExactParameters.CorrectPvalue valueType) {
        String annotationKey = null;
        switch (valueType) {
        case UNCORRECTED_PVALUES:
            annotationKey = VariantsFisherExactAlgo.ANNOTATION_P_VALUE;
            break;
        case BONFERRONI:
            annotationKey = VariantsFisherExactAlgo.ANNOTATION_P_VALUE_BONFERRONI;
            break;
        case FDR:
            annotationKey = VariantsFisherExactAlgo.ANNOTATION_FDR_VALUE;
            break;
        }

        return (Double) variant.getFirstAnnotation(annotationKey);
    }

    /**
     * Makes two passes over the same cursor. The first collects raw p-values in cursor order.
     * Bonferroni and FDR are then computed over all variants of this one tracklet. The second pass
     * pairs each variant with its corrected values by position, so both passes must visit the
     * variants in the same order.
     */
    static VariantTracklet calculatePValuesAndFilter(VariantTracklet variantTracklet, VariantsFisherExactParameters.CorrectPvalue filterBy, double cutoffThreshold) {
        List<Double> pValuesList = new ArrayList<>();
        for (TrackItem<Variant> item : TrackCursorTools.foreach(variantTracklet.getCursor())) {
            Variant variant = item.get();
            pValuesList.add(getPValue(variant, VariantsFisherExactParameters.CorrectPvalue.UNCORRECTED_PVALUES));
        }

        double[] rawPValues = ArrayTools.toDoubleArray(pValuesList);

        double[] bonferroniValues = PValueCorrector.getBonferroniValues(rawPValues);
        double[] fdrValues = PValueCorrector.getFdrValues(rawPValues);

        VariantTrackletBuilder filteredVariantTrackletBuilder = FactoryManager.getInstance().getTrackFactory().createVariantTrackletBuilder(variantTracklet.getChromosome());
        int variantNumber = 0;
        for (TrackItem<Variant> item : TrackCursorTools.foreach(variantTracklet.getCursor())) {
            // Changes are made to a copy created by createObject, then written to a new builder.
            Variant variantClone = item.get().createObject();
            variantClone.setAnnotation(VariantsFisherExactAlgo.ANNOTATION_P_VALUE_BONFERRONI, bonferroniValues[variantNumber]);
            variantClone.setAnnotation(VariantsFisherExactAlgo.ANNOTATION_FDR_VALUE, fdrValues[variantNumber]);
            double pValue = getPValue(variantClone, filterBy);
            // The cutoff is inclusive: with a cutoff of 0.05, a value of exactly 0.05 is kept. The
            // value compared is the one selected by filterBy, which may be a corrected value.
            if (pValue <= cutoffThreshold) {
                // Reorder so we always have p-value as the first annotation, then Bonferroni and FDR
                reorderAnnotations(variantClone, Arrays.asList(VariantsFisherExactAlgo.ANNOTATION_P_VALUE, VariantsFisherExactAlgo.ANNOTATION_P_VALUE_BONFERRONI,
                        VariantsFisherExactAlgo.ANNOTATION_FDR_VALUE));
                filteredVariantTrackletBuilder.add(variantClone);

            }
            // Incremented for every variant, kept or not, so that the index stays aligned with the
            // correction arrays.
            variantNumber++;
        }

        return filteredVariantTrackletBuilder.finish();
    }

    /**
     * Groups the values of the listed keys, keeping multiple values per key, and collects every
     * other annotation in its original order. It then removes all keys and re-adds the listed keys
     * in list order, followed by the rest. The HashSet's order does not matter because every key
     * in it is removed.
     */
    private static void reorderAnnotations(Variant variant, List<String> firstAnnotationKeys) {
        Set<String> allAnnotationKeys = new HashSet<>();
        Map<String, List<ClcKeyValue>> firstAnnotationKeysToValues = new HashMap<>();
        List<ClcKeyValue> nonFirstAnnotations = new ArrayList<>();
        for (ClcKeyValue kv : IteratorTools.foreach(variant.getAnnotationIterator())) {
            String key = (String) kv.getKey();
            allAnnotationKeys.add(key);
            if (firstAnnotationKeys.contains(key)) {
                List<ClcKeyValue> values = firstAnnotationKeysToValues.get(key);
                if (values == null) {
                    values = new ArrayList<>();
                    firstAnnotationKeysToValues.put(key, values);
                }
                values.add(kv);
            } else {
                nonFirstAnnotations.add(kv);
            }
        }
        for (String annotationKey : allAnnotationKeys) {
            variant.removeAnnotation(annotationKey);
        }
        for (String firstAnnotationKey : firstAnnotationKeys) {
            variant.addAnnotations(firstAnnotationKeysToValues.get(firstAnnotationKey));
        }
        variant.addAnnotations(nonFirstAnnotations);
    }

    static void addAnnotations(Variant variant, List<String> caseSeenTrackNames, int caseTotal, List<String> controlSeenTrackNames, int controlTotal) {
        int caseSeen = caseSeenTrackNames.size();
        int controlSeen = controlSeenTrackNames.size();
        double pValue = fisherExactTest(caseSeen, caseTotal, controlSeen, controlTotal);

        variant.addAnnotation(VariantsFisherExactAlgo.ANNOTATION_P_VALUE, pValue);
        // Null placeholders for the corrected values. calculatePValuesAndFilter fills them once
        // every p-value of the chromosome is known.
        variant.addAnnotation(VariantsFisherExactAlgo.ANNOTATION_P_VALUE_BONFERRONI, null);
        variant.addAnnotation(VariantsFisherExactAlgo.ANNOTATION_FDR_VALUE, null);

        addCompareVariantsAnnotations(variant, VariantsFisherExactAlgo.CASE_SUFFIX, caseSeenTrackNames, caseTotal);
        addCompareVariantsAnnotations(variant, VariantsFisherExactAlgo.CONTROL_SUFFIX, controlSeenTrackNames, controlTotal);
    }

    /**
     * Adds one "Origin tracks" annotation per containing track, plus the count, the total and a
     * percentage. With seen 3 and total 4, the frequency is 75.0. With an empty group (seen 0,
     * total 0), the frequency is NaN.
     */
    private static void addCompareVariantsAnnotations(Variant variant, String suffix, List<String> seenTrackNames, int total) {
        int seen = seenTrackNames.size();
        for (String seenTrackName : seenTrackNames) {
            variant.addAnnotation("Origin tracks" + suffix, seenTrackName);
        }
        variant.addAnnotation("Sample count" + suffix, seen);
        variant.addAnnotation("Total number of samples" + suffix, total);
        variant.addAnnotation("Sample frequency" + suffix, 100.0 * seen / total);
    }

    /**
     * This method takes number of case with SNV and Indels, control SNV and indel and the total four numbers insert to create an fisher exact test
     * (Hypergeometic Distribution) then Calculate the P-Value and return. The equation used gives a one-tail P-Value
     * 
     * @param caseSeen Number of samples that have variation in the case track
     * @param caseTotal Total number of case samples
     * @param controlSeen Number of samples that have variation in the control track
     * @param controlTotal Total number of control samples
     * @return A p-value from the Fisher Exact Test
     */
    public static double fisherExactTest(int caseSeen, int caseTotal, int controlSeen, int controlTotal) {
        // Builds a hypergeometric distribution whose population is all samples, whose successes
        // are all samples carrying the variant, and whose draws are the case samples.
        HypergeometricDistribution hgd = new HypergeometricDistribution(caseTotal + controlTotal, caseSeen + controlSeen, caseTotal);
        // Gives P(X >= caseSeen) = 1 - P(X <= caseSeen - 1). For example, with 4 cases and 4
        // controls, a variant in all 4 cases and no controls gives 1/C(8,4) = 1/70 ≈ 0.0143. When
        // caseSeen is 0, the cumulative probability at -1 is 0, so p is 1.
        double pValue = 1 - hgd.cumulativeProbability(caseSeen - 1);

        return pValue;
    }

    /**
     * Feature tracks are wrapped as variant tracks, have their usage raised and are registered so
     * that calculate disposes them. Plain variant tracks pass through unchanged. Any other type
     * aborts with an AlgoException. The FeatureTrack check comes first, so a track that matches
     * both types is wrapped.
     */
    public List<VariantTrack> convertToVariantTracks(List<ClcObject> maybeVariantTracks) throws AlgoException {
        List<VariantTrack> variantTracks = new ArrayList<>();
        for (ClcObject track : maybeVariantTracks) {
            final VariantTrack realTrack;
            if (track instanceof FeatureTrack) {
                realTrack = new VariationInfoConversionTrack((FeatureTrack) track);
                realTrack.increaseUsage();
                tom.registerClcObject(realTrack);
            } else if (track instanceof VariantTrack) {
                realTrack = (VariantTrack) track;
            } else {
                throw new AlgoException(BAD_INPUT_ERROR_MESSAGE);
            }
            variantTracks.add(realTrack);
        }
        return variantTracks;
    }

    /**
     * Builds a fresh parameter interpreter on each call and resolves the stored control tracks
     * through the application context.
     */
    public List<ClcObject> getControlTracks() {
        VariantsFisherExactParameters p = new VariantsFisherExactParameters(getParameters());
        return p.controlTracks.getClcObjects(getApplicationContext());
    }

    @Override
    public void calculate(OutputHandler handler, CallableExecutor objectModificationExecutor) throws AlgoException, InterruptedException {

        Activity act = getActivity();
        KnownEndIterator<? extends ClcObject> inputIterator = getInputObjectsIterator();
        // Collects every case input into a list before conversion.
        List<ClcObject> inputClcObjects = new ArrayList<>();
        while (inputIterator.hasNext()) {
            inputClcObjects.add(inputIterator.next());
        }
        List<VariantTrack> caseTracks = convertToVariantTracks(inputClcObjects);
        List<VariantTrack> controlTracks = convertToVariantTracks(getControlTracks());
        try {
            act.setCurrentActivity("Initializing Fisher Exact Test");
            VariantsFisherExactParameters p = new VariantsFisherExactParameters(getParameters());
            // The state and its workers report into a child activity holding 0.9 of the overall
            // progress.
            FisherExactTestState state = new FisherExactTestState(caseTracks, controlTracks, p, act.getChildActivity(0.9), tom);
            int chromosomeCount = state.getChromosomeCount();
            int threadCount = calculateNumberOfThreads(p, chromosomeCount);

            // Sized to the chromosome count. Each createNextWorkItem call builds an item that
            // claims the next chromosome from the shared state.
            ParallelExecutor scheduler = new ParallelExecutor(chromosomeCount, act) {

                @Override
                protected WorkItem createNextWorkItem() {
                    WorkItem nextWorkItem = new FisherExactOneChromosome(state);
                    return nextWorkItem;
                }
            };

            scheduler.executeInParallel(getName() + "-", threadCount);

            // Called only after executeInParallel has returned, so every chromosome's tracklet has
            // been added.
            VariantTrack outputTrack = state.getOutputVariantTrack();

            // History Entry
            outputTrack.startNoUndoBlock();

            HistoryEntry he = AlgoHistoryTools.createEnrichedEntry(outputTrack, this);
            outputTrack.addHistory(he);

            outputTrack.endNoUndoBlock();

            handler.postOutputObjects(CreateList.of(outputTrack), this);
            postToChannel(OUTPUT_TRACK, outputTrack);
            // Disposes the registered variant tracks, which are the converted inputs, once the
            // output is posted. The finally block below releases anything else, including on
            // failure.
            tom.disposeAll(VariantTrack.class);
            act.setProgress(1.0);
        } finally {
            // Track inputs that owned by this Algorithm
            tom.disposeAll();
        }
    }

    /**
     * Used in calculate(). Returns the number of threads to be used: the threadCount parameter, limited to the number of
     * chromosomes in the genome.
     */
    private static int calculateNumberOfThreads(VariantsFisherExactParameters p, int chromosomeCount) {
        // Caps the requested thread count at the number of chromosomes. For example, 6 requested
        // threads on a 3-chromosome genome give 3, since more threads than work items would sit
        // idle.
        int threadCount = p.threadCount.get();

        if (threadCount > chromosomeCount) {
            threadCount = chromosomeCount;
        }
        return threadCount;
    }
}
