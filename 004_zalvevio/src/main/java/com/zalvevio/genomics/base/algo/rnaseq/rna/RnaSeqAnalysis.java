/*
 * Runs an RNA-seq analysis as a platform algorithm: it checks parameters and read inputs, maps
 * reads with the external clc_mapper_ilo executable, assigns mapped reads to genes and
 * transcripts, and posts a gene expression track plus optional transcript track, reads track,
 * unmapped reads, report and fusion track. calculate drives one fixed path: read preparation,
 * assignment and index preparation, paired-distance estimation, mapping, then two passes over the
 * mapping results, first counting and then assigning reads while filling match and read indexes.
 * The fields outputHandler, interpreter and expressionFeatures are set during calculate and read
 * by the helpers, so those helpers only work inside a run. A static lock serialises index
 * preparation across concurrent runs, and the busy flag blocks suspension during external mapping
 * and index work. Spike-in control chromosomes are mapped with the reference but left out of every
 * posted track, with their expression values kept for the report.
 */
package com.zalvevio.genomics.base.algo.rnaseq.rna;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.AlgoOutputNamingTools;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.interpreters.ReadMappingParameters;
import com.zalvevio.api.base.algorithm.parameter.interpreters.ReadMappingParameters.MaskingMode;
import com.zalvevio.api.base.algorithm.parameter.interpreters.ReadMappingParameters.RepeatMode;
import com.zalvevio.api.base.algorithm.parameter.interpreters.RnaSeqInterpreter;
import com.zalvevio.api.base.algorithm.parameter.interpreters.RnaSeqInterpreter.ExpressionValue;
import com.zalvevio.api.base.algorithm.parameter.interpreters.RnaSeqInterpreter.RnaLibraryType;
import com.zalvevio.api.base.algorithm.parameter.interpreters.RnaSeqInterpreter.SpikeInSettings;
import com.zalvevio.api.base.algorithm.parameter.interpreters.RnaSeqInterpreter.StrandSpecific;
import com.zalvevio.api.base.algorithm.resource.Exclusive;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.math.misc.SingleInt;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.FileUtil.TemporaryFileManager;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.resource.StringResources;
import com.zalvevio.api.clc.util.exec.CommandLineCall;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.control.SpikeInControl;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.ExpressionView;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.TrackFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.ExpressionTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.ExpressionTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackType;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequenceSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.paired.PairedSequenceListTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.paired.PairedSequenceListTools.ReadOrientation;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.TrimTools;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionController;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.free.datatypes.report.Report;
import com.zalvevio.api.genomics.base.algo.assembly.cell.CasMatchResult.MatchConsumerIndex;
import com.zalvevio.api.genomics.base.algo.assembly.cell.CasMatchResult.ReadConsumerIndex;
import com.zalvevio.api.genomics.base.algo.assembly.cell.ReadMapperCommandLine;
import com.zalvevio.api.genomics.base.algo.readmapping.ReadMappingAlgoExecutableVariant;
import com.zalvevio.api.genomics.base.algo.readmapping.Reads;
import com.zalvevio.api.genomics.base.pairdist.PairDistEstimationStatus;
import com.zalvevio.api.genomics.base.pairdist.PairDistResult;
import com.zalvevio.genomics.base.algo.assembly.cell.ChromosomeTrackMatchConsumerIndex;
import com.zalvevio.genomics.base.algo.assembly.cell.CountingReadConsumerIndex;
import com.zalvevio.genomics.base.algo.assembly.cell.GenomeMatchConsumerIndex2;
import com.zalvevio.genomics.base.algo.assembly.cell.SequenceListReadConsumerIndex;
import com.zalvevio.genomics.base.algo.readmapping.ReadMappingExecutor;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

/**
 * Main class for the RNA-Seq functionality.
 */
@Exclusive
// //////////////////////////// PUBLIC CLASS ///////////////////////////////
public class RnaSeqAnalysis extends Algo implements PermissionController {

    // //////////////////////////// CLASS CONSTANTS ///////////////////////////////
    /** Class version number. */
    public static final double VERSION = 2.2;
    /** Public display name. */
    public static final String ANALYSIS_NAME = "RNA-Seq Analysis";
    public static long classUid = 293985300394609150L;
    /** ensures that only one RNA-seq analysis can update the reference index at any given time. */
    private static ReentrantLock indexLock = new ReentrantLock();
    // //////////////////////////// CHANNEL DESCRIPTIONS ///////////////////////////////
    public static final ChannelDescription<NucleotideSequenceSource> SEQUENCE_READS_CHANNEL = ChannelDescription
            .create("Sequence Reads", NucleotideSequenceSource.class, "sequence-reads");
    /**
     * Each description pairs a display name, the object class carried and a key; the constructor
     * registers SEQUENCE_READS_CHANNEL as the only input and the other six as outputs, and
     * alignParametersToChannelUse maps four of the outputs onto interpreter flags.
     */
    public static final ChannelDescription<NucleotideSequenceList> UNMAPPED_READS_CHANNEL = ChannelDescription
            .create("Unmapped Reads", NucleotideSequenceList.class, "un-mapped-reads");
    public static final ChannelDescription<FeatureTrack> FUSION_TRACK_CHANNEL = ChannelDescription.create("Fusion Track",
            FeatureTrack.class, "FUSION_TRACK");
    public static final ChannelDescription<Report> REPORT_CHANNEL = ChannelDescription.create("Report", Report.class, "REPORT");
    public static final ChannelDescription<ExpressionTrack> GENE_EXPRESSION_CHANNEL = ChannelDescription.create(
            "Gene Expression Track", ExpressionTrack.class, "GENE_EXPRESSION_TRACK");
    public static final ChannelDescription<ExpressionTrack> TRANSCRIPT_EXPRESSION_CHANNEL = ChannelDescription.create(
            "Transcript Expression Track", ExpressionTrack.class, "TRANSCRIPT_EXPRESSION_TRACK");
    public static final ChannelDescription<MatchTrack> READS_TRACK_CHANNEL = ChannelDescription.create("Reads Track",
            MatchTrack.class, "MATCH_TRACK");
    /**
     * Set at the start of calculate; postStatus and postMessage go through it, so they must not
     * run before calculate has stored the handler.
     */
    protected OutputHandler outputHandler;
    /**
     * Raised around pair-distance estimation, index preparation and the mapper run, and cleared
     * after each; isSuspendable returns its negation.
     */
    private boolean busy; // the analysis cannot be suspended while this is true
    /**
     * Rebuilt from the parameters at the start of calculate and read by runReadMapping,
     * createMappingParameters and buildExpressionTracks; the validation methods build their own
     * interpreters instead.
     */
    private RnaSeqInterpreter interpreter;
    /**
     * Recreated empty by each buildExpressionTracks call and filled with one record per spike-in
     * chromosome; the report reads it, so the tracks must be built before the report.
     */
    private List<ExpressionRecord> expressionFeatures; // spike-in expression records for the report
    /**
     * Base for every retagged output name of a run, such as the reads track, unmapped reads and
     * fusion track names.
     */
    private String inputName; // it is the first of the inputs to the analysis

    // --------------------------- CONSTRUCTORS -----------------------------
    public RnaSeqAnalysis(ApplicationContext context) {
        // Registers the single reads input and all six outputs; which outputs a run actually
        // produces is decided later by the interpreter flags and the library type.
        super(context);
        addInputChannel(SEQUENCE_READS_CHANNEL.createDefaultInputChannel());
        addOutputChannel(GENE_EXPRESSION_CHANNEL.createDefaultOutputChannel());
        addOutputChannel(READS_TRACK_CHANNEL.createDefaultOutputChannel());
        addOutputChannel(TRANSCRIPT_EXPRESSION_CHANNEL.createDefaultOutputChannel());
        addOutputChannel(UNMAPPED_READS_CHANNEL.createDefaultOutputChannel());
        addOutputChannel(FUSION_TRACK_CHANNEL.createDefaultOutputChannel());
        addOutputChannel(REPORT_CHANNEL.createDefaultOutputChannel());
    }

    // ///////////////////////////// INTERFACE ///////////////////////////////
    @Override
    public void alignParametersToChannelUse(Set<? extends ChannelDescription<?>> channels, Target<String> t) {
        // Translates the chosen output channels into interpreter flags: each of the four optional
        // outputs is switched on exactly when its channel is selected. The gene expression channel
        // has no flag, and the transcript channel only adds an error message for 3' sequencing
        // libraries, matching calculate, which never posts a transcript track for that library
        // type.
        RnaSeqInterpreter pi = createInterpreter();
        pi.createReadsTrack.put(channels.contains(READS_TRACK_CHANNEL));
        pi.createReport.put(channels.contains(REPORT_CHANNEL));
        pi.createSeqList.put(channels.contains(UNMAPPED_READS_CHANNEL));
        pi.createFusionTable.put(channels.contains(FUSION_TRACK_CHANNEL));
        if (pi.libraryType.get() == RnaLibraryType.THREE_PRIME_SEQUENCING
                && channels.contains(TRANSCRIPT_EXPRESSION_CHANNEL)) {
            t.put("Transcript Expression tracks cannot be produced for " + RnaLibraryType.THREE_PRIME_SEQUENCING.getName());
        }
    }

    @Override
    public boolean isSuspendable() {
        // Suspension is allowed only between external steps, since busy is raised around mapping,
        // pair-distance estimation and index preparation.
        return !busy;
    }

    @Override
    public Collection<? extends AlgoParametersInterpreter> getInterpreters(AlgoParameters parameters) {
        // A fresh interpreter over the given parameters is the only interpreter exposed for this
        // algorithm.
        return CreateList.of(new RnaSeqInterpreter(parameters));
    }

    @Override
    public void checkParametersAndInput(Target<String> target) {
        // Problems are collected as messages in target instead of being thrown, starting with the
        // superclass checks.
        super.checkParametersAndInput(target);
        SingleInt result = new SingleInt(0);
        RnaSeqInterpreter interpreter = createInterpreter();
        // Spike-in mode needs a selected control object; a null control is reported as a message.
        if (interpreter.spikeInOptions.get().equals(SpikeInSettings.SPIKE_IN) && interpreter.spikeIn.get() == null) {
            target.put("A Spike-In control should be selected.");
        }
        for (ClcObject reads : getInputObjectsIteratorProvider()) {
            // result.n is reset for each input, so every read object is checked on its own value
            // against the 99,999 bp limit; for example a value of 100,000 produces a message
            // naming the input, while exactly 99,999 passes.
            result.n = 0;
            SequenceTools.getMinMaxSequenceLength(SequenceType.REGULAR, null, result, reads);
            if (99999 < result.n) {
                target.put(String.format("Maximum read length allowed is %,d bp which is violated by input %s",
                        99999, reads.getName()));
            }
            // Only valid paired lists are checked for trim annotations; single-end inputs carrying
            // trim features are not flagged here.
            if (PairedSequenceListTools.isValidPairedSequenceList(reads)) {
                Set<String> featureTypes = SequenceTools.getFeatureTypes(SequenceType.REGULAR, reads);
                if (featureTypes.contains(TrimTools.TRIM_FEATURE_TYPE)) {
                    target.put(String.format("Paired reads with trim annotations are not supported: %s", reads.getName()));
                }
            }
            // Strand compatibility is checked only when a single strand is requested; the
            // interpreter returns an empty Optional when the input fits.
            if (interpreter.strandSpecific.get() != StrandSpecific.BOTH_STRANDS) {
                Optional<String> msg = interpreter.checkStrandSpecificCompatibleWithInput(reads);
                if (msg.isPresent())
                    target.put(msg.get());
            }
        }
        // The reference genome is derived from the selected reference objects so that the
        // annotation tracks can be compared against it below.
        Genome reference = Genome.getReferenceGenome(interpreter.references.getClcObjects(getApplicationContext()));
        // try to check reference type before invoking algo
        Track geneTrack = interpreter.geneTrack.getClcObject(getApplicationContext());
        Track mRnaTrack = interpreter.mRnaTrack.getClcObject(getApplicationContext());
        // Each reference type demands a different set of tracks: one reference per transcript
        // needs none, gene-only needs a compatible gene track, and genes-and-transcripts needs
        // both tracks compatible with the reference and the gene track to be of gene type. A
        // missing track in the last case breaks out early because the later checks would call
        // methods on null.
        switch (interpreter.referenceType.get()) {
        case ONE_REFERENCE_PER_TRANSCRIPT: {
            break;
        }
        case GENOME_ANNOTATED_ONLY_WITH_GENES: {
            if (geneTrack == null) {
                target.put("Gene track should be selected");
            } else if (!geneTrack.getGenome().isCompatible(reference)) {
                target.put(StringResources.TRACK_ANALYSIS_INCOMPATIBLE_GENOMES);
            }
            break;
        }
        case GENOME_ANNOTATED_WITH_GENES_AND_TRANSCRIPTS: {
            if (geneTrack == null || mRnaTrack == null) {
                target.put("Gene and Transcript track should be selected");
                break;
            }
            if (!geneTrack.getGenome().isCompatible(reference)) {
                target.put("Gene track genome is not compatible with reference genome");
            }
            if (!mRnaTrack.getGenome().isCompatible(reference)) {
                target.put("Transcript track genome is not compatible with reference genome");
            }
            if (!FeatureTrackType.GENE.equals(geneTrack.getTrackType())) {
                target.put("A gene track should be selected when you select a transcript track");
            }
            break;
        }
        default:
            // Any reference type without a case fails with an AssertionError instead of a message
            // in target.
            throw new AssertionError("Unknown referencetype:" + interpreter.referenceType.get());
        }
    }

    @Override
    public void calculate(OutputHandler handler, CallableExecutor executor) throws AlgoException, InterruptedException {
        // The handler is stored first because the early exits below post messages through it.
        this.outputHandler = handler;
        final ApplicationContext context = getApplicationContext();
        // Without the mapper executable the run ends with a message and posts nothing.
        if (!CommandLineCall.isAvailable(context, "clc_mapper_ilo")) {
            postMessage("Mapper executables are not available. Read mapping cannot be performed.");
            return;
        }
        this.interpreter = new RnaSeqInterpreter(getParameters());
        // This variant caps alignments at the user's maxAlignments and serves reference handling
        // and the second paired-distance pass; the main mapping uses a larger cap computed in
        // runReadMapping.
        ReadMappingAlgoExecutableVariant variant = createMapperVariant(interpreter.maxAlignments.get());
        ReadMappingReferences references = new ReadMappingReferences(interpreter, context, variant);
        Genome genome = references.getGenome();
        // An empty combined reference ends the run before any input is read.
        if (genome.getLength() == 0) {
            postMessage("No reference sequence to map against");
            return;
        }
        // Input is materialised once because it is used for pairing detection, counting, naming
        // and the report.
        List<ClcObject> input = IteratorTools.getList(getInputObjectsIterator());
        // Paired input is a precondition for fusion detection in createFusionDetector.
        boolean pairedInput = PairedSequenceListTools.containsPairedSequenceData(input);
        long readCount = SequenceTools.getSequenceCount(SequenceType.REGULAR, input);
        if (readCount == 0) {
            postMessage("No reads to map");
            return;
        }
        // Only a message is posted here; per its text, ambiguous sequence names will be made
        // unique in track output.
        if (!references.definesGenome()) {
            postMessage("Ambiguous sequence names will be made unique in track output");
        }
        // The first input's name is the base of every output name produced by this run.
        inputName = input.get(0).getName();
        // Everything registered with cleanup is disposed in the finally block, so the trimming
        // exit and any exception after this point still release temporaries; builders whose
        // results are posted are deregistered before the end.
        final TemporaryObjectManager cleanup = new TemporaryObjectManager();
        try {
            final FusionGeneBuilder fusions = createFusionDetector(interpreter, genome, pairedInput);
            SpikeInControl spikeIn = interpreter.spikeIn.getClcObject(context);
            RnaSeqInterpreter interpreter2 = interpreter;
            // Zero spike-in chromosomes when no control is selected; the assignment reference
            // receives this count with the combined genome and the fusion builder, which may be
            // null.
            int spikeInChromosomes = spikeIn == null ? 0 : spikeIn.getGenome().getChromosomes().size();
            final RnaReference assignments = RnaReferenceFactory.create(interpreter2, genome, fusions, spikeInChromosomes);
            cleanup.registerCleanupables(fusions, references);
            // Each startActivity claims a fixed share of overall progress, here 5% for read
            // preparation.
            Activity readPreparationActivity = startActivity("Preparing " + StringTools.getCountString(readCount, "read", "%,d"), 0.05);
            final Reads mappingSet = Reads.prepareReads(input, cleanup, readPreparationActivity);
            finishActivity(readPreparationActivity);
            // If preparation leaves no reads there is nothing to map: the references and the
            // prepared reads are released and the run ends with a message.
            if (mappingSet.getReadCount() == 0) {
                // All reads trimmed
                cleanup.disposeCleanupables(references, mappingSet);
                postMessage("All reads trimmed, nothing left to map");
                return;
            }
            // Assignments are prepared before the mapper indexes, and both before mapping, since
            // prepareAssignments builds indexes into assignments and the mapper then runs against
            // the prepared references.
            prepareAssignments(references, assignments);
            prepareMapperIndexes(references);
            ReadMappingParameters mapperParameters = createMappingParameters();
            // Paired distances are estimated before the main mapping; the map is empty when the
            // reads do not allow estimation, and it is written into every history entry.
            Map<ClcObject, PairDistResult> pairDistances = estimatePairedDistances(mapperParameters, variant, references,
                    mappingSet);
            // Main mapping run; its temporary result files are read twice below, by the counting
            // pass and by the assigning pass.
            TemporaryFileManager mappingResults = runReadMapping(mapperParameters, references, cleanup, assignments, mappingSet);
            cleanup.disposeCleanupables(mappingSet);
            final CasMatchReader matchReader = new CasMatchReader(mappingSet);
            String countString = StringTools.getCountString(genome.size(), "mapping", "%,d");
            // The assignment activity is reserved now but handed to assignments only after the
            // counting pass has finished.
            final Activity assignActivity = getActivity().getChildActivity(0.025);
            Activity matchReadingActivity = startActivity("Counting matches", 0.025);
            // Collect the individual reads assigned to each potential feature match
            ExonCountConsumer consumer = new ExonCountConsumer(assignments);
            // The counting pass runs to completion before the assigning pass below; both read the
            // same result files through the same reader.
            matchReader.readMatches(consumer, mappingResults, matchReadingActivity);
            assignments.setActivity(assignActivity);
            finishActivity(matchReadingActivity);
            // A per-chromosome track index is built only when a reads track is requested,
            // otherwise a genome-level index; unmapped reads are kept as sequence lists only when
            // that output is wanted, and only counted otherwise. The casts further down rely on
            // these choices being made from the same flags.
            final MatchConsumerIndex matchIndexBuilder = interpreter.createReadsTrack.get() ? new ChromosomeTrackMatchConsumerIndex(
                    references.getGenome()) : new GenomeMatchConsumerIndex2(references.getGenome());
            final ReadConsumerIndex readIndexBuilder = interpreter.createSeqList.get() ? SequenceListReadConsumerIndex
                    .createEmpty() : new CountingReadConsumerIndex();
            cleanup.registerCleanupables(matchIndexBuilder, readIndexBuilder);
            Activity fillActivity = startActivity("Building " + countString, 0.1);
            // Assign each read to a single gene/transcript, and
            // store the result in a match index
            MatchConsumer2 reader = new MatchConsumer2(assignments, matchIndexBuilder, readIndexBuilder);
            matchReader.readMatches(reader, mappingResults, fillActivity);
            // flush runs after the assigning pass and before the expression tracks are read out of
            // assignments.
            assignments.flush();
            finishActivity(fillActivity);
            // The gene track is always posted; the transcript track is null when there are neither
            // transcript annotations nor strand-specific features.
            Pair<ExpressionTrack, ExpressionTrack> expressionTracks = buildExpressionTracks(assignments, references);
            addHistoryEntry(expressionTracks.left(), pairDistances);
            post(GENE_EXPRESSION_CHANNEL, handler, expressionTracks.left(), "Gene expression");
            if (expressionTracks.right() != null) {
                if (interpreter.libraryType.get() == RnaLibraryType.THREE_PRIME_SEQUENCING) {
                    // The transcript track is not posted for 3' sequencing
                    expressionTracks.right().increaseUsage();
                    expressionTracks.right().decreaseUsage();
                } else {
                    addHistoryEntry(expressionTracks.right(), pairDistances);
                    post(TRANSCRIPT_EXPRESSION_CHANNEL, handler, expressionTracks.right(), "Transcript expression");
                }
            }
            if (interpreter.createReadsTrack.get()) {
                // The match count from the assigning pass sizes the track and appears in the
                // progress text; countString counts the chromosomes of the combined genome, e.g.
                // 25 chromosomes give a count of 25 mappings.
                int matchCount = reader.getMatchCount();
                Activity trackActivity = startActivity(
                        String.format("Finalizing %s (%s)", countString, StringTools.getCountString(matchCount, "read", "%,d")),
                        0.2);
                // The cast holds because the index was created as
                // ChromosomeTrackMatchConsumerIndex whenever createReadsTrack is true.
                ChromosomeTrackMatchConsumerIndex matchIndexBuilder2 = (ChromosomeTrackMatchConsumerIndex) matchIndexBuilder;
                String trackName = AlgoOutputNamingTools.createRetaggedName(inputName, "RNA-Seq reads");
                // The built track covers the combined genome including spike-in chromosomes; only
                // the copy without them is posted, and the full track is registered for cleanup
                // and disposed once the copy is out.
                MatchTrack matchTrack = matchIndexBuilder2.createTrack(references, trackName, matchCount, trackActivity);
                MatchTrack matchTrackWithoutSpikeIn = copyMatchTrackExcludingSpikeIn(matchTrack, spikeIn);
                cleanup.registerClcObjects(matchTrack);
                addHistoryEntry(matchTrackWithoutSpikeIn, pairDistances);
                post(READS_TRACK_CHANNEL, handler, matchTrackWithoutSpikeIn, "RNA-seq read mapping");
                finishActivity(trackActivity);
                cleanup.disposeClcObject(matchTrack);
            }
            // The match index is removed from cleanup without disposal here, and the references
            // are disposed now because no later step uses them.
            cleanup.deregisterCleanupable(matchIndexBuilder);
            cleanup.disposeCleanupable(references);
            // Skipped optional steps still consume their progress share through advanceActivity.
            if (interpreter.createSeqList.get()) {
                Activity seqListActivity = startActivity("Collecting unmapped reads", 0.030);
                // The cast holds because createSeqList selected SequenceListReadConsumerIndex
                // above; finishLists may return several lists, each given its own history entry
                // before all are posted together.
                SequenceListReadConsumerIndex concreteBuilder = (SequenceListReadConsumerIndex) readIndexBuilder;
                String name = AlgoOutputNamingTools.createRetaggedName(inputName, "Unmapped reads");
                List<SequenceList> unmappedReads = concreteBuilder.finishLists(name, seqListActivity);
                for (SequenceList list : unmappedReads) {
                    addHistoryEntry(list, pairDistances);
                }
                post(UNMAPPED_READS_CHANNEL, handler, unmappedReads, "Unmapped reads");
                finishActivity(seqListActivity);
            } else {
                advanceActivity(0.030);
            }
            if (interpreter.createReport.get()) {
                Activity reportActivity = startActivity("Creating report", 0.030);
                // The report is told whether any paired input is not forward-reverse, receives the
                // inputs and pair distances, and assignments add their own data to it.
                RnaSeqReport report = new RnaSeqReport(inputName, getApplicationContext(), interpreter, hasNonForwardReversePairs(input));
                report.setInputObjects(input);
                assignments.addReference(report);
                report.setPairDistResults(pairDistances);
                // Spike-in mix selection uses the records gathered by buildExpressionTracks, so
                // this step depends on the tracks having been built first.
                if (interpreter.spikeInOptions.get().equals(SpikeInSettings.SPIKE_IN)) {
                    report.selectSpikeInMix(expressionFeatures, spikeIn);
                }
                Report result = report.createReport(reportActivity);
                addHistoryEntry(result, pairDistances);
                post(REPORT_CHANNEL, handler, result);
                finishActivity(reportActivity);
            } else {
                advanceActivity(0.030);
            }
            // fusions is non-null only for paired input with the fusion output requested, as
            // decided by createFusionDetector.
            if (fusions != null) {
                Activity fusionActivity = startActivity("Creating fusion gene track", 0.040);
                {
                    String name = AlgoOutputNamingTools.createRetaggedName(inputName, "FG");
                    // nonSpikeInTrack holds the built track over the combined genome and
                    // spikeInTrack holds its copy without spike-in chromosomes, which is the one
                    // given history and posted; the builder is disposed before that.
                    FeatureTrack nonSpikeInTrack = fusions.buildTrack(name, fusionActivity, assignments);
                    FeatureTrack spikeInTrack = copyFeatureTrackExcludingSpikeIn(nonSpikeInTrack, spikeIn);
                    nonSpikeInTrack.increaseUsage();
                    nonSpikeInTrack.decreaseUsage();
                    FeatureTrack track = spikeInTrack;
                    cleanup.disposeCleanupable(fusions);
                    addHistoryEntry(track, pairDistances);
                    post(FUSION_TRACK_CHANNEL, handler, track);
                }
                finishActivity(fusionActivity);
            } else {
                advanceActivity(0.040);
            }
            // Deregistered only after every output has been posted, so a failure anywhere above
            // still disposes it in the finally block.
            cleanup.deregisterCleanupable(readIndexBuilder); // postponed
            disposeMappingTemporaries(cleanup, mappingResults);
        } finally {
            // disposeAll releases whatever is still registered on every exit path, including the
            // trimming exit and any exception.
            cleanup.disposeAll();
        }
    }

    /**
     * @return True, if the reads of any valid paired sequence input are not paired as forward-reverse.
     */
    private boolean hasNonForwardReversePairs(List<ClcObject> inputs) {
        // Inputs that are not valid paired lists are ignored; an empty list, or one holding only
        // forward-reverse pairs, gives false.
        for (ClcObject input : inputs) {
            if (PairedSequenceListTools.isValidPairedSequenceList(input)
                    && PairedSequenceListTools.getReadOrientation(input) != ReadOrientation.FORWARD_REVERSE)
                return true;
        }
        return false;
    }

    /*
     * Remove spike in control from match track
     */
    private MatchTrack copyMatchTrackExcludingSpikeIn(MatchTrack input, SpikeInControl control) {
        // A null control keeps every chromosome. Tracklets are looked up by chromosome in the
        // input, so the new genome may only hold chromosomes of the input genome, which
        // genomeExcludingSpikeIn ensures.
        Genome newGenome = genomeExcludingSpikeIn(input, control);
        MatchTrackBuilder builder = FactoryManager.getInstance().getTrackFactory().createMatchTrackBuilder(input.getName(),
                newGenome);

        for (Chromosome c : newGenome) {
            builder.add((Tracklet) input.getTracklet(c).createObject());
        }
        return builder.finish();
    }

    /*
     * Remove spike in control from feature track
     */
    private FeatureTrack copyFeatureTrackExcludingSpikeIn(FeatureTrack input, SpikeInControl control) {
        // Same steps as the match-track copy, except that the input's feature types are passed to
        // finish so the copy keeps them.
        Genome newGenome = genomeExcludingSpikeIn(input, control);
        FeatureTrackBuilder builder = FactoryManager.getInstance().getTrackFactory()
                .createFeatureTrackBuilder(input.getName(), newGenome);
        for (Chromosome c : newGenome) {
            builder.add((FeatureTracklet) input.getTracklet(c).createObject());
        }
        return builder.finish(input.getFeatureTypes());
    }

    /*
     * Remove Spike in chromosomes from Genome
     */
    private <T> Genome genomeExcludingSpikeIn(Track<T> input, SpikeInControl control) {
        // A LinkedHashSet keeps the chromosomes in their input order, and membership is tested by
        // Chromosome equality against the control's genome; e.g. chr1, chr2 and one spike-in
        // chromosome yield chr1, chr2. The new genome keeps the input genome's name.
        Set<Chromosome> newChromosomeSet = new LinkedHashSet<>();
        for (Chromosome c : input.getGenome()) {
            if (control == null || !control.getGenome().getChromosomes().contains(c)) {
                newChromosomeSet.add(c);
            }
        }
        return new Genome(input.getGenome().getName(), newChromosomeSet);
    }

    /**
     * Called to get rid of temporaries generated by mapping, after mapping has been run. By default, the temporaries
     * are cleaned up
     */
    void disposeMappingTemporaries(TemporaryObjectManager cleanup, TemporaryFileManager mappingResults) {
        // Runs at the end of calculate, after every output has been posted.
        cleanup.disposeCleanupables(mappingResults);
    }

    TemporaryFileManager runReadMapping(ReadMappingParameters params, ReadMappingReferences indexes,
            TemporaryObjectManager cleanup, RnaReference assignments, Reads reads) throws InterruptedException, AlgoException {
        // The mapper may report more alignments per read than the user limit: the cap grows by
        // twice the assignment reference's read count but never exceeds 1024. E.g. maxAlignments
        // 10 with a read count of 50 gives min(110, 1024) = 110, and a read count of 600 gives
        // 1024.
        int maxMatches = Math.min(interpreter.maxAlignments.get() + 2 * assignments.getReadCount(), 1024);
        ReadMappingExecutor readMapper = new ReadMappingExecutor(params, getApplicationContext(), cleanup,
                createMapperVariant(maxMatches));
        Activity mappingActivity = startActivity("Mapping " + reads.getSizeDescription(), 0.300);
        TemporaryFileManager mappingResult;
        try {
            // busy blocks suspension during the external mapper run and is cleared in finally on
            // every exit.
            busy = true;
            mappingResult = readMapper.runMapper(indexes, reads, mappingActivity);
        } catch (AlgoException e) {
            // Only a mapper-reported error that also mentions running out of memory is replaced by
            // a plain message; any other exception is rethrown unchanged, and the activity is then
            // not finished.
            String error = e.getMessage();
            if (error != null && error.contains("Error message from mapper")) {
                if (e.getMessage().contains("Out of memory"))
                    throw new AlgoException("There is not enough memory on your computer for the RNA-seq mapping to run.");
            }
            throw e;
        } finally {
            busy = false;
        }
        finishActivity(mappingActivity);
        return mappingResult;
    }

    private Map<ClcObject, PairDistResult> estimatePairedDistances(ReadMappingParameters parameters,
            ReadMappingAlgoExecutableVariant variant, ReadMappingReferences references, Reads mappingSet)
            throws InterruptedException, AlgoException {
        Map<ClcObject, PairDistResult> pairDistances = new HashMap<>();
        // Estimation runs only if the prepared reads allow it for these parameters; otherwise an
        // empty map is returned and the 1% progress share is consumed.
        if (mappingSet.canEstimatePairedDistances(parameters)) {
            Activity pairDistanceActivity = startActivity("Estimating paired distance range(s)", 0.01);
            busy = true;
            // The first estimate uses a variant allowing one alignment per read; inputs whose
            // result is not EVERYTHING_OKAY are estimated again with the regular variant. A retry
            // that comes back fine is still recorded as FEW_MATCHES, a retry failure keeps its own
            // status, and the retried interval replaces the first one either way.
            ReadMappingAlgoExecutableVariant pairedMapperVariant = createMapperVariant(1);
            pairDistances.putAll(mappingSet.estimatePairedDistances(parameters, references, getApplicationContext(),
                    pairDistanceActivity, pairedMapperVariant));
            Set<ClcObject> suspicious = new HashSet<>();
            for (Entry<ClcObject, PairDistResult> pairDist : pairDistances.entrySet()) {
                if (pairDist.getValue().getStatus() != PairDistEstimationStatus.EVERYTHING_OKAY)
                    suspicious.add(pairDist.getKey());
            }
            if (!suspicious.isEmpty()) {
                Map<ClcObject, PairDistResult> pairDistances2 = mappingSet.estimatePairedDistances(parameters, references,
                        getApplicationContext(), pairDistanceActivity, variant);
                for (ClcObject key : suspicious) {
                    PairDistEstimationStatus status = pairDistances2.get(key).getStatus();
                    if (status == PairDistEstimationStatus.EVERYTHING_OKAY)
                        status = PairDistEstimationStatus.FEW_MATCHES;
                    PairDistResult result = new PairDistResult(pairDistances2.get(key).getInterval(), status);
                    pairDistances.put(key, result);
                }
            }
            busy = false;
            finishActivity(pairDistanceActivity);
            // Each result is posted as a status line holding the name and interval only, and
            // inputs with a non-OK status also get a warning message.
            for (Entry<ClcObject, PairDistResult> pairDist : pairDistances.entrySet()) {
                postStatus("    " + describePairedDistanceOptional(pairDist.getValue(), pairDist.getKey(), false));
                String warning = pairedDistanceWarning(pairDist.getValue(), pairDist.getKey());
                if (warning != null)
                    postMessage(warning);
            }
        } else {
            pairDistances = Collections.emptyMap();
            advanceActivity(0.01);
        }
        return pairDistances;
    }

    private void prepareAssignments(ReadMappingReferences indexes, RnaReference assignments) throws InterruptedException,
    AlgoException {
        // Builds the indexes into assignments under a 5% share; finish follows buildIndexes, and
        // warnings are read from the finished assignments.
        Activity activity = startActivity("Preparing " + indexes.getSizeDescription(), 0.05);
        indexes.buildIndexes(activity, assignments);
        assignments.finish();
        reportAssignmentWarnings(assignments);
        finishActivity(activity);
    }

    private void reportAssignmentWarnings(RnaReference assignments) {
        // The gene-side warning appears only when getSampleNames is non-empty, with getSize as the
        // total it is counted against.
        if (!assignments.getSampleNames().isEmpty()) {
            int geneCount = assignments.getSize();
            String message = "contained exon structure or had uncertain boundaries. Exons were replaced by one contiguous gene. Uncertain boundaries were treated as exact boundaries.";
            warnAboutList(String.format("%s", StringTools.getCountString(geneCount, "gene", "%,d")), assignments.getSampleNames(),
                    message);
        }
        // The transcript count text from getTotalLength is built once and reused by both later
        // warnings; getFeatureCount gives the number of entries left without a gene.
        int transcriptCount = assignments.getTotalLength();
        String warningTranscriptCountString = String.format("%s",
                StringTools.getCountString(transcriptCount, "transcript", "%,d"));
        String message = "exceeded gene boundaries. Exons outside the gene were removed.";
        if (!assignments.getReferenceNames().isEmpty()) {
            warnAboutList(warningTranscriptCountString, assignments.getReferenceNames(), message);
        }
        if (assignments.getFeatureCount() > 0) {
            postMessage("Warning: " + String.format("%,d", assignments.getFeatureCount()) + " of "
                    + warningTranscriptCountString + " could not (or not unambiguously) be assigned a gene and were thus ignored.");
        }
    }

    private void warnAboutList(String kind, Collection<String> names, String because) {
        // At most ten names are listed, joined by commas, and an ellipsis marks that more were
        // left out; e.g. 12 names show the first ten plus the ellipsis, while exactly ten show all
        // with none. The leading count is the full size with grouping, as in 1,234.
        String listString = names.stream().limit(10).collect(Collectors.joining(", "));
        String endString = names.size() > 10 ? "…" : "";
        postMessage("Warning: " + String.format("%,d", names.size()) + " of " + kind + " (" + listString + endString + ") "
                + because);
    }

    private static FusionGeneBuilder createFusionDetector(RnaSeqInterpreter interpreter, Genome genome,
            boolean readHasPairs) {
        FusionGeneBuilder result;
        // Fusion detection needs read pairs and the fusion output; otherwise null is returned and
        // calculate skips every fusion step.
        if (readHasPairs && interpreter.createFusionTable.get()) {
            int minSupportingPairs = interpreter.fusionTableMinCount.get();
            result = new FusionGeneBuilder(minSupportingPairs, genome);
        } else {
            result = null;
        }
        return result;
    }

    private void prepareMapperIndexes(ReadMappingReferences indexes) throws InterruptedException, AlgoException {
        final ApplicationContext context = getApplicationContext();

        // This just locks the code, NOT the indexes and does not constitute a
        // guarantee
        try {
            // tryLock avoids the waiting activity when the lock is free; only when another run
            // holds it is an indeterminate (NaN) progress shown while waiting interruptibly. The
            // finally unlocks only if this thread holds the lock, which covers an interruption
            // while waiting.
            if (!indexLock.tryLock()) {
                Activity idle = startActivity("Waiting for index results", 0.00);
                idle.setProgress(Double.NaN);
                indexLock.lockInterruptibly();
                idle.setProgress(1.0);
            }
            // busy stays raised while the indexes are prepared under a 9% child activity, with the
            // output handler and this analysis passed along.
            busy = true;
            indexes.prepareIndexes(context, getActivity().getChildActivity(0.09), outputHandler, this);
            busy = false;
        } finally {
            if (indexLock.isHeldByCurrentThread()) {
                indexLock.unlock();
            }
        }
    }

    final ReadMappingAlgoExecutableVariant createMapperVariant(final int maxMatches) {
        // Each call returns a new anonymous variant whose only run-specific value is the captured
        // alignment cap, set on the mapper command line.
        return new ReadMappingAlgoExecutableVariant() {
            @Override
            public File getExecutable(ApplicationContext ctx) {
                return CommandLineCall.getExecutableFile(ctx, "clc_mapper_ilo");
            }

            @Override
            public boolean isAvailable(ApplicationContext ctx) {
                return getExecutable(ctx).exists();
            }

            @Override
            public long estimateReferenceIndexFileSize(long bp) {
                // Estimated index size grows linearly with reference length plus a fixed 1000;
                // e.g. 1,000,000 bp gives 1000 + 960,000 = 961,000.
                return (long) (1000.0 + bp * 0.96d);
            }

            @Override
            public String getReferenceIndexID() {
                // The index ID is fixed and does not depend on maxMatches, so every variant from
                // this method reports the same ID.
                return "affine_read_mapper";
            }

            @Override
            public void setCustomCommandLineParameters(ReadMapperCommandLine commandLine, AlgoParameters parameters) {
                commandLine.setMaxAlignments(maxMatches);
            }

            @Override
            public ReadMapperCommandLine createReadMapperCommandLine() {
                return new ReadMapperCommandLine(ReadMapperCommandLine.PlatformHints.SUPPORTED);
            }
        };
    }

    private ReadMappingParameters createMappingParameters() {
        // Starts from defaults on a fresh parameter set, then copies references, paired-distance
        // detection and alignment scoring from the interpreter. Masking is off, non-specific
        // matches are ignored, and the mapper collects no report and no unmapped reads; unmapped
        // reads come from readIndexBuilder in calculate instead.
        AlgoParameters params = new AlgoParameters();
        ReadMappingParameters readMappingParams = new ReadMappingParameters(params);
        readMappingParams.setToDefault();
        readMappingParams.references.putClcObjects(interpreter.references.getClcObjects(getApplicationContext()));
        readMappingParams.autoDetectPairedDistances.put(interpreter.autoDetectPairedDistances.get());
        readMappingParams.mismatchCost.put(interpreter.mismatchCost.get());
        readMappingParams.deletionCost.put(interpreter.deletionCost.get());
        readMappingParams.insertionCost.put(interpreter.insertionCost.get());
        readMappingParams.globalAlignment.put(interpreter.globalAlignment.get());
        readMappingParams.lengthFraction.put(interpreter.lengthFraction.get());
        readMappingParams.similarityFraction.put(interpreter.similarityFraction.get());
        readMappingParams.maskingMode.put(MaskingMode.NO_MASKING);
        readMappingParams.nonSpecificMatchHandling.put(RepeatMode.IGNORE);
        readMappingParams.createReport.put(false);
        readMappingParams.collectUnmapped.put(false);
        return readMappingParams;
    }

    private void addHistoryEntry(ClcObject newObject, Map<ClcObject, PairDistResult> pairDistances) {
        // The inputs are listed again through a fresh iterator, and the entry is added between
        // startNoUndoBlock and endNoUndoBlock.
        HistoryEntry entry = createHistoryEntry(newObject, IteratorTools.getList(getInputObjectsIterator()), pairDistances,
                this);
        newObject.startNoUndoBlock();
        newObject.addHistory(entry);
        newObject.endNoUndoBlock();
    }

    public static HistoryEntry createHistoryEntry(ClcObject newObject, List<ClcObject> inputObjects,
            Map<ClcObject, PairDistResult> pairDistances, Algo analysis) {
        // Static so it can serve any Algo; the interpreter is rebuilt from that analysis's
        // parameters to enrich the entry. With pair distances the comment gets one indented line
        // per input, e.g. reads: 150 to 450 bp; an empty map leaves the comment unset.
        HistoryEntry entry = AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects(newObject, analysis);
        new RnaSeqInterpreter(analysis.getParameters()).enrichHistoryEntry(entry, inputObjects, analysis.getApplicationContext());
        if (!Null.isEmpty(pairDistances)) {
            StringBuilder comment = new StringBuilder("\nEstimated paired distance range(s):");
            for (Entry<ClcObject, PairDistResult> e : pairDistances.entrySet()) {
                comment.append("\n    ").append(describePairedDistance(e.getValue(), e.getKey()));
            }
            entry.setComment(comment.toString());
        }
        return entry;
    }

    private static final String describePairedDistance(PairDistResult result, ClcObject clcObject) {
        // When an interval exists only the interval is written; otherwise a non-OK status adds its
        // short text, and an OK result without interval gives just the name and a colon.
        StringBuilder status = new StringBuilder();
        status.append(clcObject.getName());
        status.append(": ");
        if (result.getInterval() != null) {
            status.append(formatInterval(result));
        } else if (result.getStatus() != PairDistEstimationStatus.EVERYTHING_OKAY) {
            if (result.getInterval() != null)
                status.append(" (");
            status.append(result.getStatus().getShortStatusText());
            if (result.getInterval() != null)
                status.append(")");
        }
        return status.toString();
    }

    private static String formatInterval(PairDistResult result) {
        // Formats both ends with grouping separators, e.g. 1200 and 3400 give 1,200 to 3,400 bp.
        return String.format("%,d to %,d bp", result.getInterval().n1, result.getInterval().n2);
    }

    /*
     * Creates the gene ExpressionTrack and, when transcript features are available, the transcript ExpressionTrack.
     *
     * @param references - covers the combined, spike-in and reference genome
     *
     * @return A pair of created tracks: genes and transcripts (transcripts may be null)
     */
    private Pair<ExpressionTrack, ExpressionTrack> buildExpressionTracks(RnaReference assign, ReadMappingReferences references)
            throws InterruptedException {
        // Three genomes are used: reference is the combined one iterated by index, and those
        // indexes are passed to assign; spikeInGenome decides which chromosomes are left out;
        // referenceGenome is the genome of both built tracks.
        Genome reference = references.getGenome();
        Genome spikeInGenome = references.getSpikeInGenome();
        Genome referenceGenome = references.getReferenceGenome();

        ExpressionValue valueColumn = interpreter.expressionColumn.get();
        boolean transcriptsAvailable = interpreter.referenceType.get().hasTranscriptAnnotations();
        // Transcript-level features exist when the reference has transcript annotations or
        // assignment is strand specific; this decides whether a transcript track is built and at
        // which level spike-in records are taken.
        boolean haveRnaFeatures = assign.isStrandSpecific() || transcriptsAvailable;

        TrackFactory trackFactory = FactoryManager.getInstance().getTrackFactory();
        // build gene row annotations
        ExpressionTrackBuilder geneBuilder = trackFactory.createExpressionTrackBuilder(
                AlgoOutputNamingTools.createRetaggedName(inputName, "GE"), referenceGenome, ExpressionView.View.GENE_LEVEL);
        expressionFeatures = new ArrayList<>();
        boolean isGeneCountsForFeatureRPKMNeeded = interpreter.shouldCalculateRpkmForGenesWithoutTranscripts();
        for (int chrIndex = 0; chrIndex < reference.size(); chrIndex++) {
            final Chromosome chr = reference.chromosome(chrIndex);
            // Gene features carry the chosen expression column, and the extra flag, taken from the
            // interpreter, requests RPKM from gene counts for genes without transcripts.
            Iterator<Feature> geneF = assign.iterateFeaturesWithValue(chrIndex, valueColumn,
                    isGeneCountsForFeatureRPKMNeeded);
            // There must be exactly one gene in the spike-in sequence,
            // but if strand-specific, there would be an antisense
            if (spikeInGenome.getChromosomes().contains(chr) && !haveRnaFeatures) {
                // Without transcript-level features the single gene on a spike-in chromosome is
                // recorded here; with them the record comes from the transcript pass, so each
                // spike-in chromosome yields one record. next() assumes at least one gene on that
                // chromosome.
                ExpressionRecord rec = ExpressionRecord.fromFeature(geneF.next(), ExpressionView.View.GENE_LEVEL, chr);
                expressionFeatures.add(rec);
                assert !geneF.hasNext() : "Spike in sequence has more than one gene";
            }
            // Spike-in chromosomes never get a gene tracklet, which keeps the gene track on
            // referenceGenome.
            if (!spikeInGenome.getChromosomes().contains(chr)) {
                Tracklet geneTracklet = trackFactory.createExpressionTracklet(chr, geneF, null, NullActivity.INSTANCE);
                geneBuilder.add(geneTracklet);
            }
        }
        ExpressionTrack geneTrack = geneBuilder.finish();
        ExpressionTrack transcriptTrack = null;
        // build transcript track
        if (haveRnaFeatures) {
            ExpressionTrackBuilder transcriptBuilder = trackFactory.createExpressionTrackBuilder(
                    AlgoOutputNamingTools.createRetaggedName(inputName, "TE"), referenceGenome,
                    ExpressionView.View.TRANCRIPT_LEVEL);

            for (int chrIndex = 0; chrIndex < reference.size(); chrIndex++) {
                final Chromosome chr = reference.chromosome(chrIndex);
                // Transcript features use the same column without the RPKM flag; each spike-in
                // chromosome supplies one record, and every other chromosome a tracklet.
                Iterator<Feature> tpF = assign.iterateFeatures(chrIndex, valueColumn);
                // There must be exactly one transcript in the spike-in sequence
                if (spikeInGenome.getChromosomes().contains(chr)) {
                    ExpressionRecord rec = ExpressionRecord.fromFeature(tpF.next(), ExpressionView.View.TRANCRIPT_LEVEL, chr);
                    expressionFeatures.add(rec);

                    assert !tpF.hasNext() : "Spike in sequence has more than one transcript";
                } else {
                    Tracklet tpTracklet = trackFactory.createExpressionTracklet(chr, tpF, null, NullActivity.INSTANCE);
                    transcriptBuilder.add(tpTracklet);
                }
            }
            transcriptTrack = transcriptBuilder.finish();
        }
        return Pair.of(geneTrack, transcriptTrack);
    }

    private static final String pairedDistanceWarning(PairDistResult result, ClcObject referenceGenome) {
        String warning;
        // Returns null for EVERYTHING_OKAY; otherwise a line such as Paired distance estimation
        // for reads (150 to 450 bp): followed by the short status, with the interval part only
        // when one exists.
        if (result.getStatus() == PairDistEstimationStatus.EVERYTHING_OKAY) {
            warning = null;
        } else {
            StringBuffer resultMsg = new StringBuffer();
            resultMsg.append("Paired distance estimation for ");
            resultMsg.append(referenceGenome.getName());
            if (result.getInterval() != null) {
                resultMsg.append(" (");
                resultMsg.append(formatInterval(result));
                resultMsg.append(")");
            }
            resultMsg.append(": ");
            resultMsg.append(result.getStatus().getShortStatusText());
            warning = resultMsg.toString();
        }
        return warning;
    }

    private static final String describePairedDistanceOptional(PairDistResult result, ClcObject referenceGenome,
            boolean showEstimationCode) {
        // With showEstimationCode false, as in the single call in this class, only the name and
        // any interval are written; with true a non-OK status is appended, in parentheses when an
        // interval precedes it.
        StringBuilder resultMsg = new StringBuilder();
        resultMsg.append(referenceGenome.getName());
        resultMsg.append(": ");
        if (result.getInterval() != null)
            resultMsg.append(formatInterval(result));
        if (showEstimationCode && result.getStatus() != PairDistEstimationStatus.EVERYTHING_OKAY) {
            if (result.getInterval() != null)
                resultMsg.append(" (");
            resultMsg.append(result.getStatus().getShortStatusText());
            if (result.getInterval() != null)
                resultMsg.append(")");
        }
        return resultMsg.toString();
    }

    private RnaSeqInterpreter createInterpreter() {
        // Each call builds a new interpreter from the current parameters, so validation reads the
        // parameter values as they are at that moment.
        return new RnaSeqInterpreter(getParameters());
    }

    @Override
    public String getName() {
        return ANALYSIS_NAME;
    }

    private void postStatus(String message) {
        outputHandler.postStatus(message, this);
    }

    private void postMessage(String message) {
        outputHandler.postMessage(message, this);
    }

    private final Activity startActivity(String message, double childWeight) throws InterruptedException {
        // Claims childWeight of the overall progress, checks for a stop request before announcing
        // the step, and repeats the step text as a status message.
        Activity activity = getActivity().getChildActivity(childWeight);
        activity.checkStop();
        activity.setCurrentActivity(message);
        postStatus(message);
        return activity;
    }

    private final void advanceActivity(double childWeight) throws InterruptedException {
        // Claims and at once completes a child share, so progress still moves on when an optional
        // step is skipped.
        Activity ignored = getActivity().getChildActivity(childWeight);
        ignored.checkStop();
        ignored.setProgress(1.0);
    }

    private final void finishActivity(Activity activity) throws InterruptedException {
        // A null activity is ignored; otherwise the step is marked complete and checkStop on the
        // analysis lets a stop request end the run between steps.
        if (activity == null)
            return;
        activity.setProgress(1.0);
        checkStop();
    }

    public Permissions getDeniedPermissions(ClcObject arg0, Object arg1) {
        // Permission answers ignore both arguments: every permission is denied, and no notify,
        // reserved or warn permissions are returned.
        return Permissions.ALL_PERMISSIONS;
    }

    @Override
    public Permissions getNotifyPermissions(ClcObject arg0, Object arg1) {
        return Permissions.NO_PERMISSIONS;
    }

    @Override
    public Permissions getReservedPermissions(ClcObject arg0, Object arg1) {
        return Permissions.NO_PERMISSIONS;
    }

    public Permissions getWarnPermissions(ClcObject arg0, Object arg1) {
        return Permissions.NO_PERMISSIONS;
    }

    public String getReason() {
        // Built from the display name, giving RNA-Seq Analysis is in progress.
        return getName() + " is in progress";
    }

    @Override
    public String getClassKey() {
        return "rna_seq";
    }

    @Override
    public double getVersion() {
        return VERSION;
    }
}
