/*
 * Converts nucleotide sequences, sequence lists and read mapping clusters into tracks: a sequence
 * track, one annotation track per chosen feature type, and a match track. Methods overridden from
 * AbstractTrackCreatorStrategyAlgo supply the genome and sequences derived from the input, the
 * list of strategies picked from the parameters, and the routing of each finished track to an
 * output channel by its type. alignParametersToChannelUse writes into the parameters which outputs
 * are connected, and getStrategies later reads those flags. It streams with exactly one thread. As
 * a PermissionController it denies all permissions on any object.
 */
package com.zalvevio.genomics.base.gis.imports.clcobject;

import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.KnownEndIteratorProvider;
import com.zalvevio.api.base.algorithm.Multiplicity;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.algorithm.resource.Streaming;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideBasicSequenceAccessible;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceClusterSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMapping;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMappingTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterList;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionController;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.genomics.base.gis.imports.clcobject.AbstractTrackCreatorStrategyAlgo;
import com.zalvevio.api.genomics.base.gis.imports.clcobject.TrackCreatorStrategy;
import com.zalvevio.api.genomics.base.gis.parameter.ConvertToTracksParameters;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Runs streaming and non-exclusive, with minimum and maximum threads both fixed at 1.
 */
@Streaming
@NonExclusive(minThreads = 1, maxThreads = 1)
public class ConvertToTracksAlgo extends AbstractTrackCreatorStrategyAlgo  implements PermissionController   {

    private static final String ID = "convert_to_tracks";
    private static final double VERSION = 1.1;
    public static long algoVersionUID = 8197321158120874932L;

    /** Maximal number of chromosomes to support sorting. */
    private static final int MAX_SORTED_SEQUENCES = 1000;

    /**
     * The input sequences or mappings descriptions of the areas on the
     * chromosomes where the sequences map.
     */
    public static final ChannelDescription<NucleotideBasicSequenceAccessible> SEQUENCES_INPUT =
            ChannelDescription.create("Sequences or Read Mappings",
                    NucleotideBasicSequenceAccessible.class,
                    "sequences-or-read-mappings",
                    Multiplicity.AT_LEAST_ONE);

    /**
     * A symbol track with all the input sequences
     */
    public static final ChannelDescription<SymbolTrack> SEQUENCE_TRACK_OUTPUT = new ChannelDescription(
            "Sequence Track",
            "A sequence track with all input sequences",
            SymbolTrack.class,
            "sequence-track");

    /**
     * A feature track with annotations of the input sequences
     */
    public static final ChannelDescription<FeatureTrack> FEATURE_TRACK_OUTPUT = new ChannelDescription(
            "Annotation Track",
            "An annotation track for each annotation type specified. If no annotation types are specified no annotation tracks are output.",
            FeatureTrack.class,
            "feature-track");

    /**
     * Receives the track made by the MATCHES strategy, which is only used when some input is a
     * cluster source.
     */
    public static final ChannelDescription<MatchTrack> MATCH_TRACK_OUTPUT = new ChannelDescription(
            "Match Track",
            "A match track with each input read mapping",
            MatchTrack.class,
            "match-track");

    /**
     * Sets up one input channel and three output channels; which outputs are filled depends on the
     * flags set in alignParametersToChannelUse.
     */
    public ConvertToTracksAlgo(ApplicationContext context) {
        super(context);
        addInputChannel(SEQUENCES_INPUT.createDefaultInputChannel());
        addOutputChannel(SEQUENCE_TRACK_OUTPUT.createDefaultOutputChannel());
        addOutputChannel(FEATURE_TRACK_OUTPUT.createDefaultOutputChannel());
        addOutputChannel(MATCH_TRACK_OUTPUT.createDefaultOutputChannel());
    }

    @Override
    public String getName() {
        return "Convert to Tracks";
    }

    @Override
    protected ConvertToTracksParameters getInterpreter(AlgoParameters parameters) {
        return new ConvertToTracksParameters(parameters);
    }

    @Override
    public void alignParametersToChannelUse(Set<? extends ChannelDescription<?>> usedChannels, Target<String> alignmentProblems) {
        ConvertToTracksParameters p = getInterpreter(getParameters());
        // Each create flag mirrors whether its channel is in use; for example, if only the match
        // channel is connected, the symbol and feature flags become false and the match flag true.
        p.createSymbolTrack.put(usedChannels.contains(SEQUENCE_TRACK_OUTPUT));
        p.createFeatureTracks.put(usedChannels.contains(FEATURE_TRACK_OUTPUT));
        // With the feature output in use but no feature types chosen, no annotation strategy would
        // be added, so a problem is reported instead.
        if(p.createFeatureTracks.get() && p.featureTypes.getAll().isEmpty()){
            alignmentProblems.put("Select at least one annotation type when annotations are output");
        }
        p.createMatchTrack.put(usedChannels.contains(MATCH_TRACK_OUTPUT));
    }

    @Override
    protected ChannelDescription<? extends Track<?>> getTrackOutputDescription() {
        // The feature track channel is the one given to the base class as the track output
        // description.
        return FEATURE_TRACK_OUTPUT;
    }

    @Override
    protected void postToChannel(Track<?> track) {

        // Tracks are routed by their runtime type, and a track that is none of the three types is
        // not posted.
        if(track instanceof SymbolTrack){
           postToChannel(SEQUENCE_TRACK_OUTPUT, (SymbolTrack) track);
        } else if(track instanceof FeatureTrack){
           getOutputChannel(FEATURE_TRACK_OUTPUT).postOutputObject((FeatureTrack)track);
        } else if(track instanceof MatchTrack){
            postToChannel(MATCH_TRACK_OUTPUT, (MatchTrack) track);
        }

    }

    @Override
    protected List<TrackCreatorStrategy> getStrategies() {
        // Strategies are added in a fixed order: symbols, then one annotation strategy per feature
        // type, then matches. MATCHES needs both the flag and at least one cluster source in the
        // input; for example, the flag set with only plain sequences as input adds no match
        // strategy.
        ConvertToTracksParameters parameters = new ConvertToTracksParameters(getParameters());
        List<TrackCreatorStrategy> result = new ArrayList<TrackCreatorStrategy>();
        if(parameters.createSymbolTrack.get()){
            result.add(SequenceTrackCreatorStrategies.SYMBOLS);
        }
        if(parameters.createFeatureTracks.get()){
            for(String type:parameters.featureTypes.getAll()){
                result.add(SequenceTrackCreatorStrategies.getAnnotationStrategy(type));
            }
        }
        if(parameters.createMatchTrack.get() && hasMatches(getInputObjectsIteratorProvider())){
                result.add(ClusterTrackCreatorStrategies.MATCHES);
        }
        return result;
    }

    /**
     * Stops at the first AssemblySequenceClusterSource and returns false for empty input.
     */
    private boolean hasMatches(Iterable<? extends ClcObject> inputObjects) {
        for(ClcObject o:inputObjects){
            if(o instanceof AssemblySequenceClusterSource){
                return true;
            }
        }
        return false;
    }

    @Override
    public void checkParametersAndInput(Target<String> problems) {
        //check if matches and sequences
        for(ClcObject input:getInputObjectsIteratorProvider()){
            // Only the first input of a type other than the four accepted ones is reported, and
            // checking stops there.
            if(!(input instanceof NucleotideSequence)
                    && !(input instanceof NucleotideSequenceList)
                    && !(input  instanceof AssemblySequenceCluster)
                    && !(input instanceof SequenceClusterList) ){
                problems.put("Input must be sequences and read mappings");
                return;
            }
        }
        //check that the match sequences defines the genome and that the reference sequences of each match defines the chromosome
        if(!ReadMappingTools.definesReadMapping(getInputObjectsIteratorProvider())){
            problems.put("Cannot mix reference mappings with de-novo results");
            return;
        }

    }

    /**
     * True only when the read mapping built from the input has at most MAX_SORTED_SEQUENCES
     * entries; for example, 1000 gives true and 1001 gives false.
     */
    public static boolean canBeSorted(Iterable<? extends ClcObject> input) {
        ReadMapping rm = ReadMappingTools.asReadMapping(input);
        return rm.size()<=MAX_SORTED_SEQUENCES;
    }


    @Override
    protected Pair<Genome, List<ClcObject>> getGenomeFromInput(OutputHandler handler, KnownEndIteratorProvider<? extends ClcObject> input) {
        ConvertToTracksParameters parameters = new ConvertToTracksParameters(getParameters());
        ReadMappingTools.ReadMappingAndGenome rmg =
                ReadMappingTools.asReadMappingAndGenome(input);

        // When the read mapping does not define the genome, the user is told that ambiguous names
        // will be made unique.
        if(!rmg.readMappingDefinesGenome){
            handler.postMessage("Ambiguous sequence names will be made unique in track output",this);
        }
        Genome genome ;
        // Sorting by name needs both a small enough input and the sortChromosomes parameter;
        // otherwise the genome keeps the read mapping's order.
        if(canBeSorted(input) && parameters.sortChromosomes.get()) {
             genome = rmg.genome.sortedByName();
        } else {
            genome = rmg.genome;
        }

        // Both lists are pre-filled with nulls to the mapping size so that set works at any index.
        // Entry i is stored at its chromosome's index in the possibly sorted genome, so sequences
        // line up with chromosome order.
        List<ClcObject> sequences = new ArrayList<ClcObject>(Collections.nCopies(rmg.readMapping.size(), (ClcObject) null));
        List<Chromosome> correctedChromosomes = new ArrayList<Chromosome>(Collections.nCopies(rmg.readMapping.size(), (Chromosome) null));
        boolean correctionNeeded = false;
        for(int i=0,n=rmg.readMapping.size();i<n;i++){
            Chromosome chr = rmg.readMapping.getChromosome(i);
            Sequence seq = (Sequence) rmg.readMapping.getMainSequence(i);
            int newIndex = genome.indexOf(chr);
            sequences.set(newIndex, seq);
            //fix circular false information
            if(seq.isLinear() == chr.isCircular()){
                correctedChromosomes.set(newIndex, new Chromosome(chr.getName(), chr.getLength(), !seq.isLinear()));
                correctionNeeded = true;
            } else {
                correctedChromosomes.set(newIndex, chr);
            }
        }
        // A new genome is built only if some chromosome was replaced; the LinkedHashSet keeps the
        // corrected list order so it still matches the sequence list.
        return Pair.of(correctionNeeded?new Genome(genome.getName(), new LinkedHashSet<Chromosome>(correctedChromosomes)):genome ,sequences);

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
    public Permissions getDeniedPermissions(ClcObject clcObject, Object o) {
        // Every permission on any object is denied, while the notify, warn and reserved methods
        // below return none.
        return Permissions.ALL_PERMISSIONS;
    }

    @Override
    public Permissions getNotifyPermissions(ClcObject clcObject, Object o) {
        return Permissions.NO_PERMISSIONS;
    }

    @Override
    public Permissions getWarnPermissions(ClcObject clcObject, Object o) {
        return Permissions.NO_PERMISSIONS;
    }

    @Override
    public Permissions getReservedPermissions(ClcObject clcObject, Object o) {
        return Permissions.NO_PERMISSIONS;
    }

    @Override
    public String getReason() {
        // The reason reads, for example, "Convert to Tracks is running".
        return getName() + " is running";
    }
}
