/*
 * Runs a case-versus-control enrichment test over variant tracks. Each chromosome becomes one
 * parallel work item. The item merges the case variants that share a position, records which case
 * and control tracks contain each variant, and scores the counts with a one-sided hypergeometric
 * (Fisher exact) p-value. It then adds Bonferroni and FDR values computed over that chromosome's
 * variants and keeps only those at or below the cutoff. A shared AnalysisState hands out
 * chromosomes, collects the filtered tracklets into one result track and throttles progress
 * updates. Converted feature tracks are registered as temporary objects and disposed once the
 * result has been posted.
 */
package com.zalvevio.genomics.base.gis.compare;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.KnownEndIterator;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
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
import com.zalvevio.api.genomics.base.algo.fisherexacttest.VariantsFisherExactParameters;
import com.zalvevio.api.main.base.data.experiment.StatisticalAnalysisColumnEnum;
import com.zalvevio.genomics.base.gis.compare.CompareVariantsWithinGroupAlgo.TrackMatcher;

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

@Streaming
@NonExclusive(minThreads=1, maxThreads=6)
public class FisherExactTest extends Algo {

    /**
     * Display name, resource key and column names written into the output annotations; the
     * suffixes tell the case and control columns apart.
     */
    public static final String DISPLAY_NAME = "Identify Enriched Variants in Case vs Control Samples";
    public static final String NAME_KEY = "fisher_exact_test_name";
    public static final String CASE_SUFFIX = " (case)";
    public static final String CONTROL_SUFFIX = " (control)";
    public static final String P_VALUE_COLUMN = "P-value";
    public static final String BONFERRONI_COLUMN = StatisticalAnalysisColumnEnum.BONFERRONI.getName();
    public static final String FDR_COLUMN = StatisticalAnalysisColumnEnum.FDR.getName();
    public static long SERIAL_VERSION_UID = 33892446554845472L;
    /**
     * The input channel carries the case tracks, while control tracks come from the parameters
     * through getControlObjects.
     */
    public static final ChannelDescription<VariantTrack> CASE_TRACKS_CHANNEL = new ChannelDescription("Case Variant Tracks", "Variant Tracks", VariantTrack.class, "case-variants-fisher-exact-test");
    public static final ChannelDescription<VariantTrack> OUTPUT_TRACK_CHANNEL = new ChannelDescription("Variant Track", "Variant Track", VariantTrack.class, "output-variants-fisher-exact-test");
    /**
     * Holds the conversion tracks built by toVariantTracks so that calculate can dispose of them
     * when it finishes.
     */
    final TemporaryObjectManager temporaryObjects = new TemporaryObjectManager();

    /**
     * Wires the case input channel and the single output channel; the second constructor delegates
     * here with no localizable.
     */
    public FisherExactTest(ApplicationContext application, ClcLocalizable originalAlgo) {
        super(application, originalAlgo);
        this.addInputChannel(CASE_TRACKS_CHANNEL.createDefaultInputChannel());
        this.addOutputChannel(OUTPUT_TRACK_CHANNEL.createDefaultOutputChannel());
    }

    public FisherExactTest(ApplicationContext application) {
        this(application, null);
    }

    protected VariantsFisherExactParameters createParameters(AlgoParameters parameters) {
        return new VariantsFisherExactParameters(parameters);
    }

    /**
     * Reports problems through trg instead of throwing. The first case input that passes
     * isVariantTrack becomes the genome reference. Scanning the case inputs stops at the first
     * invalid one, but every control object is still checked. Controls are compared only against
     * that reference genome, and when no case input is valid the genome check is skipped.
     */
    @Override
    public void checkParametersAndInput(Target<String> trg) {
        KnownEndIterator iter = this.getInputObjectsIterator();
        if (iter.getElementCount() >= 1) {
            Track tracks = null;
            while (iter.hasNext()) {
                ClcObject cobj = (ClcObject) iter.next();
                if (!isVariantTrack(cobj)) {
                    trg.put("Invalid input (only accepts variant tracks)");
                    break;
                }
                if (tracks == null) {
                    tracks = (Track) cobj;
                }
            }
            for (ClcObject cobj : this.getControlObjects()) {
                if (!isVariantTrack(cobj)) {
                    trg.put("Invalid input (only accepts variant tracks)");
                    continue;
                }
                Track tr2 = (Track) cobj;
                if (tracks != null && !tr2.getGenome().isCompatible(tracks.getGenome())) {
                    trg.put(StringResources.TRACK_ANALYSIS_INCOMPATIBLE_GENOMES);
                }
            }
            return;
        } else {
            trg.put("Variant tracks required");
        }
    }

    /**
     * A plain feature track qualifies only if it declares the VARIATION feature type, so feature
     * tracks without variation features are rejected here.
     */
    private static boolean isVariantTrack(ClcObject clcObject) {
        if (clcObject instanceof VariantTrack) {
            return true;
        }
        if (clcObject instanceof FeatureTrack) {
            FeatureTrack track = (FeatureTrack) clcObject;
            return track.getFeatureTypes().contains(FeatureTypes.VARIATION);
        }
        return false;
    }

    @Override
    public String getName() {
        return this.getString(NAME_KEY, DISPLAY_NAME);
    }

    @Override
    public String getClassKey() {
        return "fisher_exact_test";
    }

    @Override
    public double getVersion() {
        return 1.4;
    }

    /**
     * Shared by every work item of one run. The chromosome iterator is consumed once per work
     * item, and the result builder receives each flushed tracklet. The counter and next threshold
     * limit progress reporting to about one hundred updates across the genome length.
     */
    private static class AnalysisState {

        private final List<VariantTrack> caseTracks;
        private final List<VariantTrack> controlTracks;
        private final Activity activity;
        private AtomicLong processedCount = new AtomicLong(0);
        protected final long progressStep;
        protected volatile long nextProgressUpdateAt;
        private final Genome genome;
        private final Iterator<Chromosome> chromosomes;
        private final VariantTrackBuilder resultBuilder;
        private final double threshold;
        private final VariantsFisherExactParameters.CorrectPvalue correctionMethod;

        AnalysisState(List<VariantTrack> caseTracks, List<VariantTrack> controlTracks, VariantsFisherExactParameters params, Activity activity) {
            this.caseTracks = caseTracks;
            this.controlTracks = controlTracks;
            this.activity = activity;
            genome = caseTracks.get(0).getGenome();
            // One percent of the genome length; a genome shorter than 100 bases gives 0, which is
            // raised to 1 so each reported step can still trigger an update.
            long step = genome.getLength() / 100;
            if (step == 0) {
                step = 1;
            }
            progressStep = step;
            nextProgressUpdateAt = step;
            // Shared cursor; each PvalueWorkItem constructor advances it, so creating more items
            // than the genome has chromosomes would run past its end.
            this.chromosomes = genome.iterator();
            this.resultBuilder = FactoryManager.getInstance().getTrackFactory().createVariantTrackBuilder("Fisher comparison", genome);
            threshold = params.getCufoffThreshold();
            correctionMethod = params.getCorrectPvalue();
            activity.setCurrentActivity("Calculating Fisher exact test");
        }

        public int getChromosomeCount() {
            return genome.size();
        }

        Chromosome nextChromosome() {
            return chromosomes.next();
        }

        List<VariantTrack> getCaseTracks() {
            return caseTracks;
        }

        List<VariantTrack> getControlTracks() {
            return controlTracks;
        }

        double getThreshold() {
            return threshold;
        }

        VariantsFisherExactParameters.CorrectPvalue getCorrectionMethod() {
            return correctionMethod;
        }

        void addResult(VariantTracklet tracklet) {
            resultBuilder.add(tracklet);
        }

        VariantTrack buildResult() {
            return resultBuilder.finish();
        }

        /**
         * The counter is atomic so concurrent work items can add steps, and only crossing
         * nextProgressUpdateAt touches the activity. For example, with genome length 1000 the step
         * is 10: a count going from 8 to 23 updates the display and moves the threshold to
         * max(8+10, 24) = 24, so the next update needs at least one more base.
         */
        public void reportProgress(int count) {
            long previousCount = processedCount.get();
            long newCount = processedCount.addAndGet(count);
            if (newCount >= nextProgressUpdateAt) {
                // update the progress indicator
                activity.setProgress(newCount, genome.getLength());
                nextProgressUpdateAt = Math.max(previousCount + progressStep, newCount + 1);
            }
        }
    }

    /**
     * Computes one chromosome. doWork builds and filters the tracklet and stores it in result, and
     * flushResults then hands that stored tracklet to the shared state.
     */
    private static class PvalueWorkItem extends WorkItem {

        final AnalysisState state;
        final Chromosome chromosome;
        /**
         * Position up to which this chromosome's progress has already been reported, so each call
         * reports only the distance since the previous variant.
         */
        int lastReportedPosition = 0;
        VariantTracklet result = null;

        PvalueWorkItem(AnalysisState state) {
            this.state = state;
            chromosome = state.nextChromosome();
        }

        @Override
        protected void doWork() throws InterruptedException {
            VariantTrackletBuilder outputBuilder = FactoryManager.getInstance().getTrackFactory().createVariantTrackletBuilder(chromosome);
            // The case tracklets drive iteration, so a variant found only in control tracks never
            // reaches the output.
            List<VariantTracklet> caseTracklets = getTracklets(state.getCaseTracks(), chromosome);
            // Matchers are built for both groups so each merged variant can be looked up in every
            // case and control track separately.
            List<CompareVariantsWithinGroupAlgo.TrackMatcher> caseMatchers = wrapTracklets(state.getCaseTracks(), chromosome);
            List<CompareVariantsWithinGroupAlgo.TrackMatcher> controlMatchers = wrapTracklets(state.getControlTracks(), chromosome);
            TrackletGroupIterator<Variant> variants = TrackletGroupIterator.createVariantTrackletGroupIterator(caseTracklets);
            while (variants.hasNext()) {
                // calculate
                Variant variant = mergeVariants(variants.next());
                // Variants whose alteration is a ReferenceSequenceAlteration get no annotations,
                // no progress and no stop check.
                if (!(variant.getSequenceAlteration() instanceof ReferenceSequenceAlteration)) {
                    // annotate and add to output builder
                    List<String> caseOrigins = getOriginTrackNames(variant, caseMatchers);
                    List<String> controlOrigins = getOriginTrackNames(variant, controlMatchers);
                    // The group sizes are the track counts, so each track counts as one sample.
                    addGroupAnnotations(variant, caseOrigins, state.getCaseTracks().size(), controlOrigins, state.getControlTracks().size());
                    outputBuilder.add(variant);
                    // progress
                    advanceProgress(variant.getSequenceAlteration().getStart());
                    // check if stop requested
                    checkStop();
                } // else ignore
            }
            // Bonferroni and FDR are computed only over this chromosome's variants, because
            // filtering happens inside the work item.
            result = filterSignificant(outputBuilder.finish(), state.getCorrectionMethod(), state.getThreshold());
        }

        /**
         * Reports the gap since the last reported position. For a chromosome of length 1000 with
         * variants at 100 and 250, this reports 100 and 150, and flushResults later reports the
         * remaining 750, so the total equals the chromosome length.
         */
        private void advanceProgress(int position) {
            int steps = position - lastReportedPosition;
            state.reportProgress(steps);
            lastReportedPosition = position;
        }

        /**
         * Postprocess the output from the doWork
         */
        @Override
        protected void flushResults() {
            state.addResult(result);
            // Brings this chromosome's reported total up to its full length, so progress advances
            // even when the chromosome has no variants.
            advanceProgress((int) chromosome.getLength());
        }
    }

    /**
     * Builds a fresh parameters view and resolves the control track list on each call;
     * checkParametersAndInput and calculate both go through here.
     */
    public List<ClcObject> getControlObjects() {
        return new VariantsFisherExactParameters(this.getParameters()).controlTracks.getClcObjects(this.getApplicationContext());
    }

    /**
     * No more threads than chromosomes are used, because each work item covers exactly one
     * chromosome. For example, 6 requested threads on a 3-chromosome genome gives 3.
     */
    private static int limitThreadCount(VariantsFisherExactParameters params, int chromosomeCount) {
        int threadCount = params.threadCount.get();
        if (threadCount > chromosomeCount) {
            threadCount = chromosomeCount;
        }
        return threadCount;
    }

    @Override
    public void calculate(final OutputHandler handler, CallableExecutor calcExecutor) throws AlgoException, InterruptedException {
        Activity activity = getActivity();
        KnownEndIterator<? extends ClcObject> iter = this.getInputObjectsIterator();
        // Get all input tracks
        final List<ClcObject> inputObjects = new ArrayList<ClcObject>();
        while (iter.hasNext()) {
            ClcObject nextObject = iter.next();
            inputObjects.add(nextObject);
        }
        List<VariantTrack> caseTracks = toVariantTracks(inputObjects);
        List<VariantTrack> controlTracks = toVariantTracks(getControlObjects());

        try {
            activity.setCurrentActivity("Initializing Fisher Exact Test");
            final VariantsFisherExactParameters params = new VariantsFisherExactParameters(this.getParameters());
            // The state gets a child activity worth 90% of the progress bar, and the final
            // setProgress(1.0) covers the rest. The case list must not be empty, because the
            // genome is taken from its first track.
            final AnalysisState state = new AnalysisState(caseTracks, controlTracks, params, activity.getChildActivity(0.90));
            int chromosomeCount = state.getChromosomeCount();
            int threadCount = limitThreadCount(params, chromosomeCount);
            // The executor is told the chromosome count, which matches the number of chromosomes
            // the shared iterator can hand out.
            new ParallelExecutor(chromosomeCount, activity) {
                @Override
                protected WorkItem createNextWorkItem() {
                    return new PvalueWorkItem(state);
                }
            }.executeInParallel(getName() + '-', threadCount);
            // wrap it up and hand over
            VariantTrack resultTrack = state.buildResult();
            // The history entry is added inside a no-undo block, so recording it is not undoable.
            resultTrack.startNoUndoBlock();
            resultTrack.addHistory(AlgoHistoryTools.createEnrichedEntry(resultTrack, this));
            resultTrack.endNoUndoBlock();
            List<VariantTrack> resultList = CreateList.of(resultTrack);
            handler.postOutputObjects(resultList, this);
            this.postToChannel(OUTPUT_TRACK_CHANNEL, resultTrack);
            // Converted variant tracks are released once the result has been posted; the finally
            // block disposes of everything still registered, including on failure.
            temporaryObjects.disposeAll(VariantTrack.class);
            activity.setProgress(1.0);
        } finally {
            temporaryObjects.disposeAll();
        }
    }

    /**
     * Returns one tracklet per track, in the order of the track list.
     */
    static List<VariantTracklet> getTracklets(List<VariantTrack> tracks, Chromosome chromosome) {
        List<VariantTracklet> tracklets = new ArrayList<VariantTracklet>();
        for (VariantTrack track : tracks) {
            tracklets.add(track.getTracklet(chromosome));
        }
        return tracklets;
    }

    /**
     * Wraps each of the tracks with a track matcher for easier lookup.
     */
    static List<TrackMatcher> wrapTracklets(List<VariantTrack> tracks, Chromosome chromosome) {
        List<TrackMatcher> matchers = new ArrayList<TrackMatcher>();
        for (VariantTrack track : tracks) {
            matchers.add(new TrackMatcher(track.getTracklet(chromosome)));
        }
        return matchers;
    }

    /**
     * Look up what track names a given variants originates from using the track matchers.
     */
    static List<String> getOriginTrackNames(Variant menuer, List<TrackMatcher> trackMatchers) {
        List<String> names = new ArrayList<String>();
        for (TrackMatcher matcher : trackMatchers) {
            if (matcher.findOverlap(menuer) != null) {
                names.add(matcher.getTrackName());
            }
        }
        return names;
    }

    /**
     * Strips the track item wrappers and delegates the merge to CompareVariantsWithinGroupAlgo.
     */
    static Variant mergeVariants(List<TrackItem<Variant>> variantTrackItems) {
        List<Variant> variants = new ArrayList<Variant>();
        for (TrackItem<Variant> item : variantTrackItems) {
            variants.add(item.get());
        }
        return CompareVariantsWithinGroupAlgo.mergeVariants(variants);
    }

    /**
     * Returns the p-value, bonferroni, or fdr value of a variant.
     */
    private static double getPvalue(Variant menuer, VariantsFisherExactParameters.CorrectPvalue correctPvalueSelection) {
        String key = null;
        switch (correctPvalueSelection) {
            case UNCORRECTED_PVALUES:
                key = P_VALUE_COLUMN;
                break;
            case BONFERRONI:
                key = BONFERRONI_COLUMN;
                break;
            case FDR:
                key = FDR_COLUMN;
                break;
        }
        return (Double) menuer.getFirstAnnotation(key);
    }

    /**
     * Outputs only variants where the selected p-value is at most the cut off
     */
    static VariantTracklet filterSignificant(VariantTracklet tracklet, VariantsFisherExactParameters.CorrectPvalue correctPvalue, double cutOff) {
        List<Double> pvalues = new ArrayList<Double>();
        for (TrackItem<Variant> variantTrackItem : TrackCursorTools.foreach(tracklet.getCursor())) {
            Variant menuer = variantTrackItem.get();
            pvalues.add(getPvalue(menuer, VariantsFisherExactParameters.CorrectPvalue.UNCORRECTED_PVALUES));
        }
        double[] originalPvalues = ArrayTools.toDoubleArray(pvalues);
        double[] bonferroniValues = PValueCorrector.getBonferroniValues(originalPvalues);
        double[] fdrValues = PValueCorrector.getFdrValues(originalPvalues);
        VariantTrackletBuilder builder = FactoryManager.getInstance().getTrackFactory().createVariantTrackletBuilder(tracklet.getChromosome());
        int i = 0;
        for (TrackItem<Variant> variantTrackItem : TrackCursorTools.foreach(tracklet.getCursor())) {
            // Annotations are written on the object from createObject, and that object is what
            // goes into the filtered tracklet.
            Variant menuer = variantTrackItem.get().createObject();
            // These calls fill the placeholder columns that addGroupAnnotations created with null
            // values.
            menuer.setAnnotation(BONFERRONI_COLUMN, bonferroniValues[i]);
            menuer.setAnnotation(FDR_COLUMN, fdrValues[i]);
            double p = getPvalue(menuer, correctPvalue);
            if (p <= cutOff) {
                // Puts the three statistics first, in this order, ahead of the origin and sample
                // count columns.
                reorderAnnotations(menuer, Arrays.asList(new String[]{P_VALUE_COLUMN, BONFERRONI_COLUMN, FDR_COLUMN}));
                builder.add(menuer);
            }
            i++;
        }
        return builder.finish();
    }

    /**
     * Moves the annotations with the given keys to the front, in the order given. Other annotations follow them.
     */
    private static void reorderAnnotations(Variant variant, List<String> keys) {
        Set<String> allKeys = new HashSet<String>();
        Map<String, List<ClcKeyValue>> toFrontKeys = new HashMap<String, List<ClcKeyValue>>();
        List<ClcKeyValue> toEndKeys = new ArrayList<ClcKeyValue>();
        for (ClcKeyValue keyValue : IteratorTools.foreach(variant.getAnnotationIterator())) {
            String key = (String) keyValue.getKey();
            allKeys.add(key);
            if (keys.contains(key)) {
                List<ClcKeyValue> values = toFrontKeys.get(key);
                if (values == null) {
                    values = new ArrayList<ClcKeyValue>();
                    toFrontKeys.put(key, values);
                }
                values.add(keyValue);
            } else {
                toEndKeys.add(keyValue);
            }
        }
        // allKeys is a set, so each key is removed once, taking all of its values with it.
        for (String key : allKeys) {
            variant.removeAnnotation(key);
        }
        for (String key : keys) {
            variant.addAnnotations(toFrontKeys.get(key));
        }
        variant.addAnnotations(toEndKeys);
    }

    /**
     * Writes the p-value, then the empty correction columns, then the case and control origin
     * blocks, and this order fixes the column layout before any reordering.
     */
    static void addGroupAnnotations(Variant variant, List<String> caseOriginNames, int caseSamples,
            List<String> controlOriginNames, int totalControlSamples) {
        double p = calculatePValue(caseOriginNames.size(), caseSamples, controlOriginNames.size(), totalControlSamples);
        variant.addAnnotation(P_VALUE_COLUMN, p);
        // Bonferroni and FDR are added here as empty columns, filled later.
        variant.addAnnotation(BONFERRONI_COLUMN, null);
        variant.addAnnotation(FDR_COLUMN, null);
        addOriginAnnotations(variant, CASE_SUFFIX, caseOriginNames, caseSamples);
        addOriginAnnotations(variant, CONTROL_SUFFIX, controlOriginNames, totalControlSamples);
    }

    /**
     * Adds one origin track entry per contributing track, then the count, the group size and the
     * percentage of the group containing the variant. For example, 2 of 8 tracks gives a frequency
     * of 25.0.
     */
    private static void addOriginAnnotations(Variant variant, String suffix, List<String> group, int totalSamples) {
        int sampleCount = group.size();
        for (String name : group) {
            variant.addAnnotation("Origin tracks" + suffix, name);
        }
        variant.addAnnotation("Sample count" + suffix, sampleCount);
        variant.addAnnotation("Total number of samples" + suffix, totalSamples);
        // Multiplying by 100.0 first forces floating-point division, so integer truncation cannot
        // occur.
        variant.addAnnotation("Sample frequency" + suffix, 100.0 * sampleCount / totalSamples);
    }

    /**
     * Calculate the p-value as the upper tail of a hyper-geometric distribution.
     */
    public static double calculatePValue(int numberOfCases, int caseSamples, int numberOfControls, int controlSamples) {
        int populationSize = caseSamples + controlSamples;
        int successStates = numberOfCases + numberOfControls;
        int sampleSize = caseSamples;
        HypergeometricDistribution distribution = new HypergeometricDistribution(populationSize, successStates, sampleSize);
        return 1.0 - distribution.cumulativeProbability(numberOfCases - 1);
    }

    /**
     * Each feature track is wrapped in a VariationInfoConversionTrack, its usage is increased and
     * it is registered for later disposal; variant tracks pass through unchanged. Any other object
     * throws an AlgoException. This check is stricter than isVariantTrack for other object types
     * but wraps every feature track, whatever its feature types.
     */
    public List<VariantTrack> toVariantTracks(List<ClcObject> objects) throws AlgoException {
        List<VariantTrack> tracks = new ArrayList<VariantTrack>();
        for (ClcObject clcObject : objects) {
            final VariantTrack track;
            if (clcObject instanceof FeatureTrack) {
                track = new VariationInfoConversionTrack((FeatureTrack) clcObject);
                track.increaseUsage();
                temporaryObjects.registerClcObject(track);
            } else if (clcObject instanceof VariantTrack) {
                track = (VariantTrack) clcObject;
            } else {
                throw new AlgoException("Invalid input (only accepts variant tracks)");
            }
            tracks.add(track);

        }
        return tracks;
    }

    /**
     * Supplies the typed parameters class as the interpreter, so parameter handling goes through
     * createParameters.
     */
    @Override
    protected AlgoParametersInterpreter getInterpreter(AlgoParameters parameters) {
        return this.createParameters(parameters);
    }
}
