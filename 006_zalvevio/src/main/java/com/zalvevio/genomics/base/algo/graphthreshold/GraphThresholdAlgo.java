/*
 * Wraps graph-track thresholding as an algorithm that turns one graph track into a feature track,
 * one chromosome at a time. The overridden hooks feed the base class. getGenomeFromInput splits
 * the input into per-chromosome tracklets and pairs them with their genome. getStrategies supplies
 * a single strategy that forwards workload, tracklet creation, builder creation and track
 * finishing to a wrapper from GraphThresholdAlgoTools. postToChannel sends the finished track out.
 * Before a run, checkParametersAndInput checks the input count and type and, for the region modes,
 * genome compatibility.
 */
package com.zalvevio.genomics.base.algo.graphthreshold;

import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.KnownEndIterator;
import com.zalvevio.api.base.algorithm.KnownEndIteratorProvider;
import com.zalvevio.api.base.algorithm.Multiplicity;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.GraphTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.GraphTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.genomics.base.algo.graphthreshold.IdentifyGraphThresholdAreasParameters;
import com.zalvevio.api.genomics.base.gis.imports.clcobject.AbstractTrackCreatorStrategyAlgo;
import com.zalvevio.api.genomics.base.gis.imports.clcobject.TrackCreatorStrategy;
import com.zalvevio.api.main.base.algo.graphthreshold.IdentifyGraphThresholdAreasParametersBase;
import com.zalvevio.main.base.algo.graphthreshold.GraphThresholdAlgoTools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Minimum and maximum threads are both 1, so this algorithm runs on exactly one thread.
 */
@NonExclusive(minThreads = 1, maxThreads = 1)
public class GraphThresholdAlgo extends AbstractTrackCreatorStrategyAlgo {

    /**
     * Returned by getClassKey as this algorithm's key.
     */
    private static final String ID = "graph_threshold";
    /**
     * Returned by getVersion.
     */
    private static final double VERSION = 1.5;

    public static long algoVersionUID = -2037744313083210191L;

    /**
     * Multiplicity.ONE declares a single graph-track input, which checkParametersAndInput enforces
     * at run time.
     */
    public static final ChannelDescription<GraphTrack> INPUT = ChannelDescription.create("Graph Track", GraphTrack.class, "input-graph-threshold", Multiplicity.ONE);
    public static final ChannelDescription<FeatureTrack> OUTPUT = ChannelDescription.create("Parts of graph within threshold", FeatureTrack.class, "output-graph-threshold");

    /**
     * Registers exactly one input and one output channel; postToChannel later looks the output up
     * again through OUTPUT.
     */
    public GraphThresholdAlgo(ApplicationContext applicationContext) {
        super(applicationContext);
        addInputChannel(INPUT.createDefaultInputChannel());
        addOutputChannel(OUTPUT.createDefaultOutputChannel());
    }

    @Override
    public String getName() {
        return "Identify Graph Threshold Areas";
    }

    @Override
    public String getClassKey() {
        return ID;
    }

    @Override
    public double getVersion() {
        return VERSION;
    }

    @Override
    protected IdentifyGraphThresholdAreasParameters getInterpreter(AlgoParameters parameters) {
        return new IdentifyGraphThresholdAreasParameters(parameters);
    }

    @Override
    protected ChannelDescription<? extends Track<?>> getTrackOutputDescription() {
        return OUTPUT;
    }

    @Override
    protected void postToChannel(Track<?> track) {
        // The cast holds only when the strategy's finishTrack returned a FeatureTrack; any other
        // track type throws ClassCastException here.
        getOutputChannel(OUTPUT).postOutputObject((FeatureTrack) track);
    }

    @Override
    public void checkParametersAndInput(Target<String> problems) {
        // Checks run in order: presence, single input, type, region genome. Each of the first
        // three records one problem and returns, so the later casts are never reached on bad
        // input.
        KnownEndIterator<? extends ClcObject> inputs = getInputObjectsIterator();
        if(!inputs.hasNext()) {
            problems.put(getName() + " needs one input");
            return;
        }

        ClcObject inputObj = inputs.next();
        if(inputs.hasNext()) {
            // getElementCount gives the full count, so two inputs produce "... only accepts one
            // input, but received 2".
            problems.put(String.format("%s only accepts one input, but received %d", getName(), inputs.getElementCount()));
            return;
        }

        if (!(inputObj instanceof GraphTrack)) {
            problems.put(getName() + " takes an input of type GraphTrack");
            return;
        }
        IdentifyGraphThresholdAreasParameters p = new IdentifyGraphThresholdAreasParameters(getParameters());
        // Only INCLUDE and EXCLUDE check the region track; any other mode falls through with no
        // further check, as there is no default branch.
        switch (p.regionMode.get()) {
            case INCLUDE:
            case EXCLUDE:
                //special case: check for region too
                FeatureTrack regionTrack = (FeatureTrack) p.regionTrack.getClcObject(getApplicationContext());
                // An incompatible region genome records a problem but does not return early,
                // because this is the last check.
                if (!((GraphTrack) inputObj).getGenome().isCompatible(regionTrack.getGenome())) {
                    problems.put("Graph track and region track have incompatible genomes");
                }
        }
    }

    @Override
    protected List<TrackCreatorStrategy> getStrategies() {
        // A new wrapper is created on each call, and the anonymous strategy below captures it.
        GraphThresholdAlgoTools.TrackCreatorStrategyWrapper strategyWrapper = GraphThresholdAlgoTools.createGraphThresholdCreatorStrategy(getApplicationContext());
        // Adapts the typed wrapper to the untyped TrackCreatorStrategy interface; every method
        // forwards directly and only narrows arguments by cast.
        TrackCreatorStrategy strategy = new TrackCreatorStrategy() {
            @Override
            public long getWorkload(ClcObject input) {
                return strategyWrapper.getWorkload(input);
            }

            @Override
            public String getId() {
                return strategyWrapper.getId();
            }

            @Override
            public String getActivityDescription(AlgoParameters parameters, ClcObject input) {
                return strategyWrapper.getActivityDescription(parameters, input);
            }

            @Override
            public Track<?> finishTrack(AlgoParameters parameters, TrackBuilder<?, ?, ?> builder) {
                // Unchecked cast; it holds when the builder came from createTrackBuilder in this
                // same strategy.
                return strategyWrapper.finishTrack(parameters, (TrackBuilder<Feature, FeatureTrack, FeatureTracklet>) builder);
            }

            @Override
            public Tracklet<?> createTracklet(AlgoParameters parameters, Chromosome chromosome, ClcObject input, Activity activity) throws InterruptedException {
                // The input objects are the tracklets built in getGenomeFromInput, which is why
                // the cast to GraphTracklet matches.
                return strategyWrapper.createTracklet(parameters, chromosome, (GraphTracklet) input, activity);
            }

            @Override
            public TrackBuilder<?, ?, ?> createTrackBuilder(AlgoParameters parameters, Genome genome) {
                return strategyWrapper.createTrackBuilder(parameters, genome);
            }
        };

        return Collections.singletonList(strategy);
    }

    @Override
    protected Pair<Genome, List<ClcObject>> getGenomeFromInput(OutputHandler handler, KnownEndIteratorProvider<? extends ClcObject> input) {
        // Takes only the first input; checkParametersAndInput has already required exactly one
        // GraphTrack.
        GraphTrack graphTrack = (GraphTrack) input.iterator().next();
        List<ClcObject> tracklets = new ArrayList();
        // Adds one tracklet per chromosome in the genome's iteration order, e.g. chromosomes chr1,
        // chr2 give [tracklet(chr1), tracklet(chr2)].
        for (Chromosome chromosome : graphTrack.getGenome()) {
            tracklets.add(graphTrack.getTracklet(chromosome));
        }

        return Pair.of(graphTrack.getGenome(), tracklets);
    }
}
