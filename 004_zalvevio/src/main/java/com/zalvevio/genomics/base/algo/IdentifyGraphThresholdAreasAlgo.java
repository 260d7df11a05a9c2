/*
 * Finds the parts of a single input graph track that lie within a threshold and outputs them as a
 * feature track, with the inherited track-creation flow driving the calls. getGenomeFromInput
 * splits the graph track into one tracklet per chromosome. The one strategy from getStrategies
 * turns each tracklet into a feature tracklet and then builds and finishes the track by delegating
 * to a wrapper from ThresholdStrategies. postToChannel posts the finished track.
 * checkParametersAndInput rejects missing, extra or wrongly typed input. It also rejects a region
 * track whose genome does not fit the graph's genome.
 */
package com.zalvevio.genomics.base.algo;

import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.KnownEndIterator;
import com.zalvevio.api.base.algorithm.KnownEndIteratorProvider;
import com.zalvevio.api.base.algorithm.Multiplicity;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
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
import com.zalvevio.main.base.algo.ThresholdStrategies;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Both the minimum and the maximum thread count are 1, so the algorithm runs on exactly one
 * thread.
 */
@NonExclusive(minThreads = 1, maxThreads = 1)
public class IdentifyGraphThresholdAreasAlgo extends AbstractTrackCreatorStrategyAlgo {

    public static long serialVersionUID = -2037744313083210191L;

    /**
     * Multiplicity ONE matches checkParametersAndInput, which reports an error for zero inputs or
     * for more than one.
     */
    public static final ChannelDescription<GraphTrack> GRAPH_TRACK_CHANNEL = ChannelDescription.create("Graph Track", GraphTrack.class,  "input-graph-threshold", Multiplicity.ONE);
    public static final ChannelDescription<FeatureTrack> THRESHOLD_AREAS_CHANNEL = ChannelDescription.create("Parts of graph within threshold", FeatureTrack.class, "output-graph-threshold");

    /**
     * The channels are registered here; getOutputChannel in postToChannel later finds the output
     * channel by the same description.
     */
    public IdentifyGraphThresholdAreasAlgo(ApplicationContext appCtx) {
        super(appCtx);
        this.addInputChannel(GRAPH_TRACK_CHANNEL.createDefaultInputChannel());
        this.addOutputChannel(THRESHOLD_AREAS_CHANNEL.createDefaultOutputChannel());
    }

    @Override
    public String getName() {
        return "Identify Graph Threshold Areas";
    }

    @Override
    public String getClassKey() {
        return "graph_threshold";
    }

    @Override
    public double getVersion() {
        return 1.5;
    }

    protected IdentifyGraphThresholdAreasParameters createParameters(AlgoParameters parameters) {
        return new IdentifyGraphThresholdAreasParameters(parameters);
    }

    @Override
    protected ChannelDescription<? extends Track<?>> getTrackOutputDescription() {
        return THRESHOLD_AREAS_CHANNEL;
    }

    @Override
    protected void postToChannel(Track<?> clcObject) {
        // The cast holds because the only strategy builds its track through a Feature/FeatureTrack
        // builder.
        this.getOutputChannel(THRESHOLD_AREAS_CHANNEL).postOutputObject((FeatureTrack) clcObject);
    }

    @Override
    public void checkParametersAndInput(Target<String> msgTarget) {
        // Each structural error is reported and the method returns at once. The later casts to
        // GraphTrack and FeatureTrack therefore run only on a single GraphTrack input.
        final KnownEndIterator iterator = this.getInputObjectsIterator();
        if (iterator.hasNext()) {
            final ClcObject firstInput = (ClcObject) iterator.next();
            // A second element means more than one input; the message reports the iterator's full
            // element count.
            if (iterator.hasNext()) {
                msgTarget.put(String.format(
                    "%s only accepts one input, but received %d", 
                    this.getName(), 
                    iterator.getElementCount()
                ));
                return;
            }
            if (!(firstInput instanceof GraphTrack)) {
                msgTarget.put(this.getName()+" takes an input of type GraphTrack");
                return;
            }
            final IdentifyGraphThresholdAreasParameters params = new IdentifyGraphThresholdAreasParameters(this.getParameters());
            // INCLUDE falls through to EXCLUDE, so both modes load the region track and compare
            // genomes. Any other mode skips the genome check.
            switch((IdentifyGraphThresholdAreasParametersBase.RegionMode) params.regionMode.get()){
                case INCLUDE:
                case EXCLUDE:
                    final FeatureTrack regions = (FeatureTrack) params.regionTrack.getClcObject(this.getApplicationContext());
                    final GraphTrack coverage = (GraphTrack) firstInput;
                    // An incompatible genome only adds a message; nothing follows the switch, so
                    // the method still ends normally.
                    if(!coverage.getGenome().isCompatible(regions.getGenome())){
                        msgTarget.put("Graph track and region track have incompatible genomes");
                    }
                    break;
            }
        } else {
            msgTarget.put(this.getName() + " needs one input");
        }
    }

    @Override
    protected List<TrackCreatorStrategy> getStrategies() {
        // The wrapper is created once per call and captured by the anonymous strategy below, and
        // each strategy method delegates to it.
        final ThresholdStrategies.ThresholdStrategy strategyWrapper = ThresholdStrategies.createStrategy(
            this.getApplicationContext()
        );
        // A singleton list means every chromosome tracklet goes through this same strategy.
        return Collections.<TrackCreatorStrategy>singletonList(new TrackCreatorStrategy() {
            @Override
            public long getWorkload(ClcObject clcObject) {
                // The workload of a tracklet is the memory size the wrapper estimates for it.
                return strategyWrapper.getMemorySize(clcObject);
            }

            @Override
            public String getId() {
                return strategyWrapper.getId();
            }

            @Override
            public String getActivityDescription(AlgoParameters parameters, ClcObject clcObject) {
                return strategyWrapper.getActivityDescription(parameters, clcObject);
            }

            @Override
            public Track<?> finishTrack(AlgoParameters parameters, TrackBuilder<?, ?, ?> builder) {
                // This unchecked cast relies on the builder having come from createTrackBuilder
                // below, which uses the same wrapper.
                return strategyWrapper.finishTrack(
                    parameters, 
                    (TrackBuilder<Feature, FeatureTrack, FeatureTracklet>) builder
                );
            }

            @Override
            public Tracklet<?> createTracklet(AlgoParameters parameters, Chromosome chromosome, ClcObject clcObject, Activity activity) throws InterruptedException {
                // The cast to GraphTracklet holds because the objects come from
                // getGenomeFromInput, which supplies only tracklets of the graph track.
                return strategyWrapper.extractTracklet(parameters, chromosome, (GraphTracklet) clcObject, activity);
            }

            @Override
            public TrackBuilder<?, ?, ?> createTrackBuilder(AlgoParameters parameters, Genome genome) {
                return strategyWrapper.createTrackBuilder(parameters, genome);
            }
        });
    }

    @Override
    protected Pair<Genome, List<ClcObject>> getGenomeFromInput(OutputHandler outputHandler, KnownEndIteratorProvider<? extends ClcObject> inputIterator) {
        // Only the first input is read; checkParametersAndInput has already made sure there is
        // exactly one GraphTrack.
        final GraphTrack graphTrack = (GraphTrack) inputIterator.iterator().next();
        final List<ClcObject> inputTracklets = new ArrayList<ClcObject>();
        // Tracklets are gathered in the genome's chromosome order, one per chromosome, and paired
        // with that same genome.
        for (Chromosome chr : graphTrack.getGenome()) {
            inputTracklets.add(graphTrack.getTracklet(chr));
        }
        return Pair.of(
            graphTrack.getGenome(), 
            inputTracklets
        );
    }

    @Override
    protected AlgoParametersInterpreter getInterpreter(AlgoParameters parameters) {
        // The parameters object doubles as the interpreter, so both expose the same settings.
        return this.createParameters(parameters);
    }
}
