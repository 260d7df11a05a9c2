/*
 * Converts a set of input tracks into one sequence-based output object, working one chromosome at
 * a time. calculate takes the first symbol or match track as the source of residues. For each
 * chromosome, createSequence copies its symbols into a new sequence, annotate adds features from
 * every feature track, and createCluster builds a reference assembly from a match tracklet's
 * alignments. Depending on the source type and the number of chromosomes, the result is a single
 * sequence, a sequence list, a single cluster or a cluster list, which is named, given history and
 * posted. checkParametersAndInput demands exactly one symbol or match track among the inputs.
 */
package com.zalvevio.main.tracks.conversion;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.KnownEndIterator;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.algorithm.resource.Streaming;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceAccessible;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ConflictResolutionMode;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterListBuilder;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.util.List;
import java.util.Set;

/**
 * The resource annotations cap the algorithm at one thread, so the builders and the shared result
 * variables in calculate are touched from a single thread only.
 */
@Streaming
@NonExclusive(minThreads = 1, maxThreads = 1)
public class ConvertFromTracksAlgo extends Algo {
    private static final String ID = "convert_from_tracks";
    private static final double VERSION = 1.0;

    public static long algoVersionUID = 33506L;

    /**
     * OUT is typed as BasicSequenceAccessible because calculate may post any of four result kinds:
     * a sequence, a sequence list, a cluster or a cluster list.
     */
    public static final ChannelDescription<Track> IN = ChannelDescription.create("Track", Track.class, "track");
    public static final ChannelDescription<BasicSequenceAccessible> OUT = ChannelDescription.create("Conversion", BasicSequenceAccessible.class, "conversion");

    public ConvertFromTracksAlgo(ApplicationContext applicationContext) {
        super(applicationContext);
        addInputChannel(IN.createDefaultInputChannel());
        addOutputChannel(OUT.createDefaultOutputChannel());
    }

    public String getName() {
        return "Convert from Tracks";
    }

    /**
     * Streams the symbols into a builder in chunks of up to one million bytes, reusing one buffer.
     * fill returns how many bytes it wrote, so only that prefix is appended. Progress is the built
     * length over the chromosome length; for example, 2,000,000 of 5,000,000 symbols reports 0.4.
     * Linearity and alphabet come from the source.
     */
    private Sequence createSequence(SymbolSource symbolSource, Chromosome chr, Activity seqActivity) throws AlgoException, InterruptedException {
        SequenceBuilder builder = FactoryManager.getInstance().getSequenceFactory().createBuilder();
        builder.setName(chr.getName());
        builder.setLinearity(symbolSource.isLinear());
        builder.setAlphabet(symbolSource.getAlphabet());
        BulkByteIterator bit = symbolSource.getSymbolIterator();
        byte buffer[] = new byte[1000000];
        while (bit.hasNext()) {
            int size = bit.fill(buffer);
            builder.addSequenceData(buffer, 0, size);
            seqActivity.setProgress((double) builder.getSequenceLength() / chr.getLength());
            seqActivity.checkStop();
        }
        Sequence sequence = builder.finish();
        seqActivity.setProgress(1);
        return sequence;
    }

    /**
     * Splits clusterActivity evenly: the first half covers adding alignments, and the second half
     * covers assembling them. Progress in the first half is the current alignment's start over the
     * chromosome length.
     */
    private AssemblySequenceCluster createCluster(Sequence mainSequence, MatchTracklet matchTracklet, Chromosome chr, Activity clusterActivity) throws AlgoException, InterruptedException {
        Activity addActivity = clusterActivity.getChildActivity(0.5);
        SequenceClusterBuilder clusterBuilder = FactoryManager.getInstance().getSequenceClusterFactory().createBuilder(mainSequence);
        List<ReadGroup> readGroups = getReadGroups(matchTracklet);
        TrackCursor<ScatteredLocalAlignment> cursor = matchTracklet.getCursor();
        while (cursor.hasNext()) {
            TrackItem<ScatteredLocalAlignment> next = cursor.next();
            ScatteredLocalAlignment scatteredLocalAlignment = next.get();
            int readGroupIndex = scatteredLocalAlignment.getReadGroupIndex();
            // read group index 0 means no read group; others are 1-based
            clusterBuilder.addCloneOf(scatteredLocalAlignment, readGroupIndex == 0 ? null : readGroups.get(readGroupIndex - 1));
            addActivity.setProgress((double) next.getStart() / chr.getLength());
            addActivity.checkStop();
        }
        Activity createActivity = clusterActivity.getChildActivity(0.5);
        // The cluster takes the chromosome's name and is built with the default conflict
        // resolution mode under the second half of the activity.
        AssemblySequenceCluster cluster = clusterBuilder.createReferenceAssemblyResult(chr.getName(), ConflictResolutionMode.DEFAULT, false, createActivity);
        clusterActivity.setProgress(1);
        return cluster;
    }

    private List<ReadGroup> getReadGroups(MatchTracklet matchTracklet) {
        return matchTracklet.asMatchList().getReadGroups();
    }

    /**
     * Adds a new Feature built from each tracklet item to the sequence, inside a no-undo block.
     * Progress is the feature start over the sequence length, so a feature at 750 on a 1,000-long
     * sequence reports 0.75.
     */
    private void annotate(Sequence sequence, FeatureTracklet featureTracklet, Activity trackActivity) throws AlgoException, InterruptedException {
        sequence.startNoUndoBlock();
        TrackCursor<Feature> cursor = featureTracklet.getCursor();
        while (cursor.hasNext()) {
            TrackItem<Feature> next = cursor.next();
            sequence.addFeature(new Feature(next.get()));
            trackActivity.setProgress((double) next.getStart() / sequence.getLength());
            trackActivity.checkStop();
        }
        cursor.close();
        sequence.endNoUndoBlock();
    }

    /**
     * A second symbol or match track reports a problem and returns at once, which skips the
     * superclass check. Having none reports that symbols are missing.
     */
    public void checkParametersAndInput(Target<String> problems) {
        KnownEndIterator<? extends ClcObject> inputObjectsIterator = getInputObjectsIterator();
        boolean sequenceTrackFound = false;
        while (inputObjectsIterator.hasNext()) {
            ClcObject clcObject = inputObjectsIterator.next();
            if (clcObject instanceof SymbolTrack || clcObject instanceof MatchTrack) {
                if (sequenceTrackFound) {
                    problems.put("Multiple sequence tracks are not allowed");
                    return;
                } else {
                    sequenceTrackFound = true;
                }
            }
        }
        if (!sequenceTrackFound) {
            problems.put("One of the tracks must contain symbols");
        }
        super.checkParametersAndInput(problems);
    }

    public void calculate(OutputHandler handler, CallableExecutor objectModificationExecutor) throws AlgoException, InterruptedException {
        Track<?> symbolSourceTrack = getSymbolSourceTrack();
        Genome genome = symbolSourceTrack.getGenome();
        Set<Chromosome> chromosomes = genome.getChromosomes();
        SequenceListBuilder seqListBuilder = null;
        SequenceClusterListBuilder clusterListBuilder = null;
        Sequence singleSequence = null;
        AssemblySequenceCluster singleCluster = null;
        // Each input other than the source gets one unit, and copying the sequence gets two. A
        // match source adds four more units for its cluster. Example: a symbol track with two
        // feature tracks gives 3-1+2=4 units, so the copy takes 2/4 and each feature track takes
        // 1/4. Example: a match track with one feature track gives 2-1+6=7 units, split as 2/7 for
        // the copy, 4/7 for the cluster and 1/7 for the feature track.
        int totalProgressUnits = getInputObjectsCount() - 1;
        // Only one list builder is created, matching the source type. This decides which branch
        // produces the result at the end.
        if (symbolSourceTrack instanceof MatchTrack) {
            clusterListBuilder = FactoryManager.getInstance().getSequenceClusterFactory().createListBuilder();
            totalProgressUnits += 6;
        } else {
            seqListBuilder = FactoryManager.getInstance().getSequenceListFactory().createBuilder();
            totalProgressUnits += 2;
        }
        for (Chromosome chr : chromosomes) {
            // Every chromosome gets an equal share of the overall progress, whatever its length.
            Activity chrActivity = getActivity().getChildActivity(1.0 / chromosomes.size());
            chrActivity.checkStop();
            chrActivity.setCurrentActivity("Copying data for chromosome " + chr.getName());
            Tracklet<?> tracklet = symbolSourceTrack.getTracklet(chr);
            SymbolSource symbolSource = null;
            // Residues come from the match tracklet's reference sequence or from the symbol
            // tracklet's symbol view.
            if (tracklet instanceof MatchTracklet) {
                symbolSource = ((MatchTracklet) tracklet).getReferenceSequence();
            } else if (tracklet instanceof SymbolTracklet) {
                symbolSource = ((SymbolTracklet) tracklet).asSymbolSource();
            }
            Activity seqActivity = chrActivity.getChildActivity(2.0 / totalProgressUnits);
            seqActivity.setCurrentActivity("Copying chromosome " + chr.getName() + ", track " + symbolSourceTrack.getName());
            Sequence sequence = createSequence(symbolSource, chr, seqActivity);
            // With a symbol source, the sequence itself is the output, stored alone when the
            // genome has one chromosome and otherwise added to the list. With a match source, it
            // reaches the output only through the match-track branch below.
            if (tracklet instanceof SymbolTracklet) {
                if (genome.size() == 1) {
                    singleSequence = sequence;
                } else {
                    seqListBuilder.addSequence(sequence);
                }
            }
            // Revisits every input for this chromosome. Symbol tracks are skipped because their
            // residues were copied above. Feature tracks annotate the same sequence object that
            // was already stored, so their features end up in the output.
            KnownEndIterator<? extends ClcObject> inputIt = getInputObjectsIterator();
            while (inputIt.hasNext()) {
                ClcObject track = inputIt.next();
                if (track instanceof SymbolTrack) {
                    continue;
                }
                chrActivity.setCurrentActivity("Copying chromosome " + chr.getName() + ", track " + track.getName());
                chrActivity.checkStop();
                if (track instanceof FeatureTrack) {
                    FeatureTracklet featureTracklet = ((FeatureTrack) track).getTracklet(chr);
                    annotate(sequence, featureTracklet, chrActivity.getChildActivity(1.0 / totalProgressUnits));
                } else if (track instanceof MatchTrack) {
                    MatchTracklet matchTracklet = ((MatchTrack) track).getTracklet(chr);
                    // A chromosome without matches contributes its bare sequence rather than an
                    // assembly.
                    if (matchTracklet.asMatchList().getMatchCount() == 0) {
                        if (genome.size() == 1) {
                            singleSequence = sequence;
                        } else {
                            clusterListBuilder.add(sequence, false);
                        }
                    } else {
                        AssemblySequenceCluster cluster = createCluster(sequence, matchTracklet, chr, chrActivity.getChildActivity(4.0 / totalProgressUnits));
                        if (genome.size() == 1) {
                            singleCluster = cluster;
                        } else {
                            clusterListBuilder.add(cluster);
                        }
                    }
                }
            }
            chrActivity.setProgress(1);
        }
        // Checks run in a fixed order: single sequence, sequence list, single cluster, cluster
        // list. For a one-chromosome symbol source, seqListBuilder exists but stays empty, so
        // singleSequence must win by being checked first.
        BasicSequenceAccessible resObject = null;
        getActivity().setCurrentActivity("Creating lists");
        if (singleSequence != null) {
            resObject = singleSequence;
        } else if (seqListBuilder != null) {
            SequenceList seqList = seqListBuilder.finish();
            resObject = seqList;
        } else if (singleCluster != null) {
            resObject = singleCluster;
        } else if (clusterListBuilder != null) {
            SequenceClusterList clusterList = clusterListBuilder.finish();
            resObject = clusterList;
        } else {
            throw new AlgoException("Not a known output object");
        }
        // Renaming and adding history happen in one no-undo block. The object is then handed both
        // to the handler and to the OUT channel.
        resObject.startNoUndoBlock();
        resObject.setName(symbolSourceTrack.getName());
        HistoryEntry entry = AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects(resObject, this);
        resObject.addHistory(entry);
        resObject.endNoUndoBlock();
        handler.postOutputObjects(CreateList.of(resObject), this);
        postToChannel(OUT, resObject);
    }

    /**
     * Returns the first symbol or match track in input order. checkParametersAndInput reports a
     * problem when there are several, and this throws when there are none.
     */
    private Track<?> getSymbolSourceTrack() throws AlgoException {
        KnownEndIterator<? extends ClcObject> it = getInputObjectsIterator();
        while (it.hasNext()) {
            ClcObject next = it.next();
            if (next instanceof SymbolTrack || next instanceof MatchTrack) {
                return (Track<?>) next;
            }
        }
        throw new AlgoException("None of the tracks contains symbols");
    }

    public String getClassKey() {
        return ID;
    }

    public double getVersion() {
        return VERSION;
    }
}
