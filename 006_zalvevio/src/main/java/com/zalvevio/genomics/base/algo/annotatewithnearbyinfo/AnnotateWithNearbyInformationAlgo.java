/*
 * Adds the nearest neighbouring annotation on each side, with its distance, to every feature of
 * one input track, using a second annotation track chosen in the parameters. The calculation
 * checks that the two tracks have compatible genomes, then copies the input track into a new
 * builder. It handles each chromosome as one mapper task: the task walks the chromosome's features
 * against its annotations in processChromosome and returns a finished tracklet. A single consume
 * step adds each tracklet to the copy builder. A TemporaryObjectManager owns every builder until
 * it is finished, so a failed run disposes partial results.
 */
package com.zalvevio.genomics.base.algo.annotatewithnearbyinfo;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.AlgoOutputNamingTools;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.Multiplicity;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.clc.base.workflow.passthrough.PassThroughAlgoMarker;
import com.zalvevio.api.clc.resource.StringResources;
import com.zalvevio.api.clc.util.parallel.AsyncMapper;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackletBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.framework.permission.DefaultPermissionController;
import com.zalvevio.genomics.base.algo.peakshape.FeatureTrackCopyBuilder;

import java.util.Iterator;
import java.util.Set;

@NonExclusive
public final class AnnotateWithNearbyInformationAlgo extends Algo implements PassThroughAlgoMarker, DefaultPermissionController {

    private static final String CLASS_KEY = "annotate_nearby_gene";

    public static final String NAME = "Annotate with Nearby Information";

    public static final double VERSION = 2.0;

    protected static final String HEADER_5P = "5' annotation";

    protected static final String HEADER_5P_DISTANCE = "5' distance";

    protected static final String HEADER_3P = "3' annotation";

    protected static final String HEADER_3P_DISTANCE = "3' distance";

    public static long algoVersionUID = 516372703316L;

    public static final ChannelDescription<FeatureTrack> INPUT = new ChannelDescription<FeatureTrack>("Annotation Track",
            "Annotation Track",
            FeatureTrack.class,
            "input-annotate-nearby-gene",
            Multiplicity.ONE);
    public static final ChannelDescription<FeatureTrack> OUTPUT = new ChannelDescription<FeatureTrack>("Annotated Track",
            "Annotated Track",
            FeatureTrack.class,
            "refined--annotate-nearby-gene",
            Multiplicity.ONE);

    public AnnotateWithNearbyInformationAlgo(ApplicationContext applicationContext) {
        super(applicationContext);
        // The single input and output channels are set up here, so every instance exposes them
        // before parameters are read.
        addInputChannel(INPUT.createDefaultInputChannel());
        addOutputChannel(OUTPUT.createDefaultOutputChannel());
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getClassKey() {
        return CLASS_KEY;
    }

    @Override
    public double getVersion() {
        return VERSION;
    }

    @Override
    protected AnnotateWithNearbyInformationParameters getInterpreter(AlgoParameters parameters) {
        return new AnnotateWithNearbyInformationParameters(parameters);
    }

    @Override
    public void checkParametersAndInput(Target<String> problems) {
        super.checkParametersAndInput(problems);
        // Any count other than exactly one, including zero, is reported as a problem rather than
        // thrown, so the run is refused before calculate.
        if (getInputObjectsCount() != 1) {
            problems.put("Only one input element is allowed");
        }
    }

    @Override
    public void calculate(final OutputHandler handler,
                          final CallableExecutor objectModificationExecutor) throws AlgoException, InterruptedException {
        // Builders registered with this manager are disposed in the finally block whether
        // doCalculate returns or throws.
        TemporaryObjectManager tom = new TemporaryObjectManager();
        try {
            doCalculate(handler, tom);
        } finally {
            tom.disposeAll();
        }
    }

    private void doCalculate(final OutputHandler handler, final TemporaryObjectManager tom) throws AlgoException, InterruptedException {
        final Activity activity = super.getActivity();
        final AnnotateWithNearbyInformationParameters params = getInterpreter(getParameters());
        // The annotation track comes from the parameter key, not from an input channel, so only
        // the annotated track flows through INPUT.
        final FeatureTrack annotationTrack = (FeatureTrack) params.annotationTrack.getClcObject(getApplicationContext());

        // find input
        final FeatureTrack inputTrack = (FeatureTrack) this.getInputObjectsIterator().next();
        // check compatibility of Input track and annotation track:
        if (!annotationTrack.getGenome().isCompatible(inputTrack.getGenome())) {
            // Thrown before any builder exists, so the manager has nothing to dispose at this
            // point.
            throw new AlgoException(StringResources.TRACK_ANALYSIS_INCOMPATIBLE_GENOMES);
        }

        /************************************
         * CREATE NEW FEATURE TRACK TO ADD FEATURES
         ************************************/
        final FeatureTrackCopyBuilder
                featureTrackBuilder =
                new FeatureTrackCopyBuilder(inputTrack,
                        AlgoOutputNamingTools.createExtraTaggedName(inputTrack.getName(), "Annotated"));
        // Registered so a failure during mapping disposes the partly filled copy; it is
        // deregistered only after finish succeeds.
        tom.registerCleanupables(new Cleanupable[] {featureTrackBuilder});

        /************************************
         * ANNOTATE EACH CHROMOSOME IN PARALLEL
         ************************************/
        final int threadCount = params.availableThreadsKey.get();
        final Set<Chromosome> chromosomes = inputTrack.getGenome().getChromosomes();
        // Chromosomes share 90% of the progress bar and the last 10% is set at the end; with 3
        // chromosomes each consumed tracklet adds 0.3. This is double division, so an empty set
        // gives infinity instead of throwing.
        final double progressFraction = 0.9 / chromosomes.size();

        AsyncMapper<Chromosome, FeatureTracklet, Void>
                chromoMapper = new AsyncMapper<Chromosome, FeatureTracklet, Void>(threadCount) {
            private static final long serialVersionUID = 1L;

            // One iterator over all chromosomes, read through nextInput, which returns null once
            // the chromosomes run out.
            private final Iterator<Chromosome> chromosomeIteator = chromosomes.iterator();

            @Override
            protected Chromosome nextInput(final Void state) throws InterruptedException, AlgoException {
                // Checking stop here lets a cancel request end the run before another chromosome
                // is handed out.
                activity.checkStop();
                return chromosomeIteator.hasNext() ? chromosomeIteator.next() : null;
            }

            @Override
            protected FeatureTracklet mapAsync(final Chromosome chromosome,
                    Void state) throws InterruptedException, AlgoException {
                FeatureTrackletBuilder
                        trackletBuilder =
                        FactoryManager.getInstance().getTrackFactory().createFeatureTrackletBuilder(chromosome);
                // Each per-chromosome builder is registered while it is filled, so a failure in
                // processChromosome still leads to its disposal.
                tom.registerCleanupables(new Cleanupable[] {trackletBuilder});
                AnnotateWithNearbyInformationAlgo.processChromosome(inputTrack.getTracklet(chromosome),
                        annotationTrack.getTracklet(chromosome),
                        trackletBuilder,
                        activity);
                FeatureTracklet tracklet = trackletBuilder.finish();
                // Once finished, the tracklet is the result, so the builder no longer belongs to
                // the manager.
                tom.deregisterCleanupable(trackletBuilder);
                return tracklet;
            }

            @Override
            protected void consume(final Chromosome input,
                    final FeatureTracklet tracklet,
                    final Void state) throws InterruptedException, AlgoException {
                // Adds the tracklet to the copy and advances progress from its current value by
                // one chromosome's share.
                featureTrackBuilder.add(tracklet);
                double progress = activity.getProgress();
                activity.setProgress(progress + progressFraction);
                activity.checkStop();
            }
        };
        // Runs the mapper with the configured thread count; the copy builder is finished only
        // after this call returns.
        AsyncMapper.executeMapper(chromoMapper, threadCount, "annotate-nearby-information");
        FeatureTrack annotatedTrack = featureTrackBuilder.finish();

        tom.deregisterCleanupable(featureTrackBuilder);

        // The history entry is written inside a no-undo block so recording provenance is not an
        // undoable edit of the new track.
        annotatedTrack.startNoUndoBlock();
        annotatedTrack.addHistory(AlgoHistoryTools.createEnrichedEntry(annotatedTrack, this));
        annotatedTrack.endNoUndoBlock();
        post(OUTPUT, handler, annotatedTrack);
        // Covers the remaining 10% left after the per-chromosome steps.
        activity.setProgress(1.0);

    }

    /**
     * Walks one chromosome: for each input feature the annotator's window is moved forward to its
     * neighbours, annotations are attached, and the feature goes into resultBuilder. The window
     * only moves forward, so the cursors' order decides which annotations count as neighbours.
     */
    static void processChromosome(FeatureTracklet inputTracklet,
            FeatureTracklet annotationTracklet,
            FeatureTrackletBuilder resultBuilder,
            Activity checkStopActivity) throws InterruptedException {
        TrackCursor<Feature> inputIterator = inputTracklet.getCursor();
        TrackCursor<Feature> annotationIterator = annotationTracklet.getCursor();

        FeatureTraverserAndAnnotator traverserAndAnnotator = new FeatureTraverserAndAnnotator(inputIterator, annotationIterator);
        // With no input features on the chromosome the loop never runs and the tracklet stays
        // empty.
        while (traverserAndAnnotator.hasInputFeature()) {
            traverserAndAnnotator.moveToCorrectAnnotations();
            traverserAndAnnotator.addAnnotations();
            traverserAndAnnotator.addToBuilder(resultBuilder);
            traverserAndAnnotator.moveInputFeature();
            checkStopActivity.checkStop();
        }
    }

}
