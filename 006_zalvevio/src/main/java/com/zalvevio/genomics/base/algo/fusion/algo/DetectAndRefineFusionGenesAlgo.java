/*
 * Detects gene fusions in a read mapping and refines them by remapping the input reads to a
 * reference extended with fusion chromosomes. The calculate entry point resolves the reads,
 * reference and annotation tracks from parameters, optionally keeps only reads annotated "Fusion",
 * and hands everything to doCalculate. doCalculate runs a fixed sequence: filter mRNAs, find and
 * map unaligned ends, find split-read and broken-pair fusions, count reads, filter fusions, build
 * fusion references, split them, remap, refine, then post outputs. Each step runs in a child
 * Activity weighted by a progress fraction. A per-run TemporaryObjectManager tracks intermediate
 * objects, and every posted output is deregistered from it first so the final disposeAll skips it.
 */
package com.zalvevio.genomics.base.algo.fusion.algo;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.AlgoWarningException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.Multiplicity;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.resource.Exclusive;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.clc.datatypes.report.SimpleReport;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.TrackFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackOverlapElement;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackOverlapIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackType;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackletBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrackletBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListBuilderByReadGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.paired.PairedSequenceListTools;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.DefaultPermissionController;
import com.zalvevio.api.genomics.base.rnaseq.feature.FeatureNameUtils;
import com.zalvevio.api.genomics.genomics.base.fusion.util.ActivityAsProgressCallback;
import com.zalvevio.api.genomics.genomics.base.fusion.util.FusionTrackHelper;
import com.zalvevio.api.genomics.genomics.base.fusion.util.OutputHandlerAsMessageCallback;
import com.zalvevio.api.genomics.genomics.base.fusion.util.ReferenceTracks;
import com.zalvevio.api.genomics.genomics.base.fusion.util.TranscriptUtils;
import com.zalvevio.genomics.base.algo.fusion.breakpoint.BreakPoint;
import com.zalvevio.genomics.base.algo.fusion.brokenpair.BrokenPairFusionFinder;
import com.zalvevio.genomics.base.algo.fusion.brokenpair.BrokenPairFusions;
import com.zalvevio.genomics.base.algo.fusion.brokenpair.BrokenPairFusionsTrackGenerator;
import com.zalvevio.genomics.base.algo.fusion.brokenpair.distance.BrokenPairFusionDistances;
import com.zalvevio.genomics.base.algo.fusion.brokenpair.distance.BrokenPairFusionDistancesFinder;
import com.zalvevio.genomics.base.algo.fusion.brokenpair.distance.VoidBrokenPairFusionDistances;
import com.zalvevio.genomics.base.algo.fusion.fusion.Fusion;
import com.zalvevio.genomics.base.algo.fusion.fusion.FusionFinder;
import com.zalvevio.genomics.base.algo.fusion.fusion.Fusions;
import com.zalvevio.genomics.base.algo.fusion.fusion.SequenceComplexityEvaluator;
import com.zalvevio.genomics.base.algo.fusion.fusionref.FusionReferenceTools;
import com.zalvevio.genomics.base.algo.fusion.fusiontrack.FusionTrackEntries;
import com.zalvevio.genomics.base.algo.fusion.fusiontrack.FusionTrackEntry;
import com.zalvevio.genomics.base.algo.fusion.fusiontrack.FusionTrackFiltering;
import com.zalvevio.genomics.base.algo.fusion.readcount.ReadCountComputer;
import com.zalvevio.genomics.base.algo.fusion.readcount.ReadCounts;
import com.zalvevio.genomics.base.algo.fusion.report.DetectAndRefineFusionGenesReportBuilder;
import com.zalvevio.genomics.base.algo.fusion.stats.FusionGeneDetectionStats;
import com.zalvevio.genomics.base.algo.fusion.stats.FusionGeneDetectionStatsBuilder;
import com.zalvevio.genomics.base.algo.fusion.ue.UnalignedEnds;
import com.zalvevio.genomics.base.algo.fusion.ue.UnalignedEndsFinder;
import com.zalvevio.genomics.base.algo.fusion.uemapping.UnalignedEndMapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import static com.zalvevio.api.base.algorithm.AlgoOutputNamingTools.createExtraTaggedName;
import static com.zalvevio.api.base.algorithm.AlgoOutputNamingTools.createRetaggedName;

@Exclusive
public class DetectAndRefineFusionGenesAlgo extends Algo implements DefaultPermissionController {

    public static long algoVersionUID = 2209272577160768373L;

    /**
     * Factories are fetched once when the class loads and shared by every run of the algorithm.
     */
    private static final TrackFactory TRACK_FACTORY = FactoryManager.getInstance().getTrackFactory();
    private static final SequenceFactory SEQUENCE_FACTORY = FactoryManager.getInstance().getSequenceFactory();
    private static final SequenceListFactory SEQUENCE_LIST_FACTORY =
            FactoryManager.getInstance().getSequenceListFactory();

    public static final String NAME = "Detect and Refine Fusion Genes";
    public static final String ID = "detect_and_refine_fusion_genes";
    public static final double VERSION = 1.5d;
    public static final String HELP_ID = "Detect_Refine_Fusion_Genes";

    /**
     * Reuses the helper's fusion track type so tracks made here share that type.
     */
    public static final FeatureTrackType FUSION_TRACK_TYPE = FusionTrackHelper.FUSION_TRACK_TYPE;

    /**
     * AT_LEAST_ONE lets several sequence lists be given; calculate remaps all of them together in
     * the refinement step.
     */
    public static final ChannelDescription<SequenceList> INPUT_CHANNEL = ChannelDescription.create("Sequences",
            SequenceList.class, "input-sequences",
            Multiplicity.AT_LEAST_ONE);

    public static final String OUTPUT_BROKEN_PAIR_TRACK_SYSTEM_PROPERTY = "fusiongenedetection.output.broken.pair" +
            ".track";

    /**
     * Boolean.getBoolean is true only if the JVM system property is set to "true", ignoring case.
     * The value is read once per instance, when the field initialiser runs during construction.
     * When true, doCalculate also posts a broken-pair fusion track.
     */
    private final boolean outputBrokenPairTrack = Boolean.getBoolean(OUTPUT_BROKEN_PAIR_TRACK_SYSTEM_PROPERTY);

    public static final ChannelDescription<SimpleReport> OUTPUT_REPORT_CHANNEL = new ChannelDescription<>("Report",
            "Report",
            SimpleReport.class,
            "output-report");

    public static final ChannelDescription<FeatureTrack> NORMAL_REFERENCE_BREAKPOINTS_CHANNEL =
            ChannelDescription.create("Fusion Genes (WT)",
                    FeatureTrack.class, "breakpoints_on_WT_output",
                    Multiplicity.ONE);

    public static final ChannelDescription<MatchTrack> NORMAL_READS_CHANNEL =
            ChannelDescription.create("Reads (WT)",
                    MatchTrack.class, "wildtype_read_track_output",
                    Multiplicity.ONE);

    public static final ChannelDescription<FeatureTrack> REFINED_FUSIONS_CHANNEL =
            ChannelDescription.create("Fusion Genes (fusions)",
                    FeatureTrack.class, "Refined_fusion_output",
                    Multiplicity.ONE);

    /**
     * The primer, CDS and gene outputs are ZERO_OR_ONE because the split step yields null for each
     * of these tracks when the matching input track is absent.
     */
    public static final ChannelDescription<FeatureTrack> FUSION_ONLY_REFERENCE_PRIMERS_CHANNEL =
            ChannelDescription.create("Primers (fusions)",
                    FeatureTrack.class, "primers_output",
                    Multiplicity.ZERO_OR_ONE);

    public static final ChannelDescription<FeatureTrack> FUSION_ONLY_REFERENCE_CDS_CHANNEL =
            ChannelDescription.create("CDS (fusions)",
                    FeatureTrack.class, "cds_output",
                    Multiplicity.ZERO_OR_ONE);

    public static final ChannelDescription<FeatureTrack> FUSION_ONLY_REFERENCE_GENE_CHANNEL =
            ChannelDescription.create("Genes (fusions)",
                    FeatureTrack.class, "gene_output",
                    Multiplicity.ZERO_OR_ONE);

    public static final ChannelDescription<FeatureTrack> FUSION_ONLY_REFERENCE_MRNA_CHANNEL =
            ChannelDescription.create("mRNA (fusions)",
                    FeatureTrack.class, "mrna_output",
                    Multiplicity.ONE);

    public static final ChannelDescription<SymbolTrack> FUSION_ONLY_REFERENCE_SEQUENCE_CHANNEL =
            ChannelDescription.create("Reference Sequence (fusions)",
                    SymbolTrack.class, "sequence_output",
                    Multiplicity.ONE);

    public static final ChannelDescription<MatchTrack> FUSION_READS_CHANNEL =
            ChannelDescription.create("Reads (fusions)",
                    MatchTrack.class, "fusion_reads_track_output",
                    Multiplicity.ONE);

    public static final ChannelDescription<MatchTrack> UNALIGNED_ENDS_CHANNEL =
            ChannelDescription.create("Unaligned Ends",
                    MatchTrack.class, "unaligned_read_track_output",
                    Multiplicity.ONE);

    /**
     * Relative weights of the pipeline steps; each is divided by their sum to give the share of
     * the parent Activity that step's child Activity receives.
     */
    private static final double FILTER_MRNA_RELATIVE_PROGRESS_FRACTION = 50d;
    private static final double FIND_UNALIGNED_ENDS_RELATIVE_PROGRESS_FRACTION = 200d;
    private static final double MAP_UNALIGNED_ENDS_RELATIVE_PROGRESS_FRACTION = 200d;
    private static final double FIND_FUSIONS_RELATIVE_PROGRESS_FRACTION = 100d;
    private static final double FIND_FUSIONS_BROKEN_PAIRS_RELATIVE_PROGRESS_FRACTION = 50d;
    private static final double FIND_FUSIONS_BROKEN_PAIRS_DISTANCES_RELATIVE_PROGRESS_FRACTION = 50d;
    private static final double COUNT_READS_RELATIVE_PROGRESS_FRACTION = 100d;
    private static final double REMAP_READS_RELATIVE_PROGRESS_FRACTION = 200d;
    private static final double REFINE_FUSION_RELATIVE_PROGRESS_FRACTION = 200d;
    private static final double SPLIT_TRACKS_RELATIVE_PROGRESS_FRACTION = 50d;
    /**
     * A weight of zero means the optional broken-pair track step gets no share of overall
     * progress.
     */
    private static final double OUTPUT_BROKEN_PAIR_FUSION_TRACK_RELATIVE_PROGRESS_FRACTION = 0d;
    private static final double OUTPUT_REPORT_RELATIVE_PROGRESS_FRACTION = 50d;
    private static final double CREATE_FUSION_REFERENCES_RELATIVE_PROGRESS_FRACTION = 100d;

    /**
     * The weights add up to 1350, so the filter step gets 50 / 1350, about 0.037 of progress, and
     * the remap step gets 200 / 1350, about 0.148.
     */
    private static final double SUM_OF_RELATIVE_FRACTIONS = FILTER_MRNA_RELATIVE_PROGRESS_FRACTION +
            FIND_UNALIGNED_ENDS_RELATIVE_PROGRESS_FRACTION +
            FIND_FUSIONS_RELATIVE_PROGRESS_FRACTION +
            COUNT_READS_RELATIVE_PROGRESS_FRACTION +
            REMAP_READS_RELATIVE_PROGRESS_FRACTION +
            REFINE_FUSION_RELATIVE_PROGRESS_FRACTION +
            SPLIT_TRACKS_RELATIVE_PROGRESS_FRACTION +
            MAP_UNALIGNED_ENDS_RELATIVE_PROGRESS_FRACTION +
            FIND_FUSIONS_BROKEN_PAIRS_RELATIVE_PROGRESS_FRACTION +
            OUTPUT_BROKEN_PAIR_FUSION_TRACK_RELATIVE_PROGRESS_FRACTION +
            OUTPUT_REPORT_RELATIVE_PROGRESS_FRACTION +
            FIND_FUSIONS_BROKEN_PAIRS_DISTANCES_RELATIVE_PROGRESS_FRACTION +
            CREATE_FUSION_REFERENCES_RELATIVE_PROGRESS_FRACTION;
    /**
     * Each fraction below is its weight over the sum; all thirteen fractions together add up to 1.
     */
    private static final double FILTER_MRNA_PROGRESS_FRACTION = FILTER_MRNA_RELATIVE_PROGRESS_FRACTION /
            SUM_OF_RELATIVE_FRACTIONS;
    private static final double FIND_UNALIGNED_ENDS_PROGRESS_FRACTION =
            FIND_UNALIGNED_ENDS_RELATIVE_PROGRESS_FRACTION / SUM_OF_RELATIVE_FRACTIONS;
    private static final double MAP_UNALIGNED_ENDS_PROGRESS_FRACTION =
            MAP_UNALIGNED_ENDS_RELATIVE_PROGRESS_FRACTION / SUM_OF_RELATIVE_FRACTIONS;
    private static final double FIND_FUSIONS_PROGRESS_FRACTION =
            FIND_FUSIONS_RELATIVE_PROGRESS_FRACTION / SUM_OF_RELATIVE_FRACTIONS;
    private static final double FIND_FUSIONS_BROKEN_PAIRS_PROGRESS_FRACTION =
            FIND_FUSIONS_BROKEN_PAIRS_RELATIVE_PROGRESS_FRACTION / SUM_OF_RELATIVE_FRACTIONS;
    private static final double FIND_FUSIONS_BROKEN_PAIRS_DISTANCES_PROGRESS_FRACTION =
            FIND_FUSIONS_BROKEN_PAIRS_DISTANCES_RELATIVE_PROGRESS_FRACTION / SUM_OF_RELATIVE_FRACTIONS;
    private static final double COUNT_READS_PROGRESS_FRACTION =
            COUNT_READS_RELATIVE_PROGRESS_FRACTION / SUM_OF_RELATIVE_FRACTIONS;
    private static final double REMAP_READS_PROGRESS_FRACTION =
            REMAP_READS_RELATIVE_PROGRESS_FRACTION / SUM_OF_RELATIVE_FRACTIONS;
    private static final double REFINE_FUSION_PROGRESS_FRACTION =
            REFINE_FUSION_RELATIVE_PROGRESS_FRACTION / SUM_OF_RELATIVE_FRACTIONS;
    private static final double SPLIT_TRACKS_PROGRESS_FRACTION =
            SPLIT_TRACKS_RELATIVE_PROGRESS_FRACTION / SUM_OF_RELATIVE_FRACTIONS;
    private static final double OUTPUT_BROKEN_PAIR_FUSION_TRACK_PROGRESS_FRACTION =
            OUTPUT_BROKEN_PAIR_FUSION_TRACK_RELATIVE_PROGRESS_FRACTION / SUM_OF_RELATIVE_FRACTIONS;
    private static final double OUTPUT_REPORT_PROGRESS_FRACTION =
            OUTPUT_REPORT_RELATIVE_PROGRESS_FRACTION / SUM_OF_RELATIVE_FRACTIONS;
    private static final double CREATE_FUSION_REFERENCES_PROGRESS_FRACTION =
            CREATE_FUSION_REFERENCES_RELATIVE_PROGRESS_FRACTION / SUM_OF_RELATIVE_FRACTIONS;

    static {
        // Runs once when the class loads, so the section builder is registered before any report
        // builder from this class is used.
        DetectAndRefineFusionGenesReportBuilder.registerFusionGeneSectionBuilder();
    }

    /**
     * Tag added to the names of outputs that hold only fusion chromosomes or reads mapped to them.
     */
    static final String OUTPUT_FUSIONS_NAME_TAG = "fusions";

    /**
     * History is added inside a no-undo block, so the change is not recorded as an undoable edit.
     */
    private static void addHistory(HistoryEntry historyEntry, ClcObject object) {
        object.startNoUndoBlock();
        object.addHistory(historyEntry);
        object.endNoUndoBlock();
    }

    /**
     * Posts each output to its channel at once and also collects it, so doCalculate can hand all
     * collected objects to the OutputHandler in one call at the end of the run.
     */
    private class OutputObjectReceiver {
        private final java.util.List<ClcObject> outputObjects = new java.util.ArrayList<>();

        private <T extends ClcObject> void postOutput(ChannelDescription<T> channelDescription, T entity) {
            postToChannel(channelDescription, entity);
            outputObjects.add(entity);
        }

        public java.util.List<ClcObject> getOutputObjects() {
            return outputObjects;
        }
    }

    /**
     * Registers one input channel and eleven output channels. The report channel is last, and its
     * use decides the createReport parameter in alignParametersToChannelUse.
     */
    public DetectAndRefineFusionGenesAlgo(ApplicationContext applicationContext) {
        super(applicationContext);

        addInputChannel(INPUT_CHANNEL.createDefaultInputChannel());

        addOutputChannel(NORMAL_REFERENCE_BREAKPOINTS_CHANNEL.createDefaultOutputChannel());
        addOutputChannel(NORMAL_READS_CHANNEL.createDefaultOutputChannel());
        addOutputChannel(UNALIGNED_ENDS_CHANNEL.createDefaultOutputChannel());

        addOutputChannel(REFINED_FUSIONS_CHANNEL.createDefaultOutputChannel());
        addOutputChannel(FUSION_READS_CHANNEL.createDefaultOutputChannel());
        addOutputChannel(FUSION_ONLY_REFERENCE_SEQUENCE_CHANNEL.createDefaultOutputChannel());
        addOutputChannel(FUSION_ONLY_REFERENCE_MRNA_CHANNEL.createDefaultOutputChannel());
        addOutputChannel(FUSION_ONLY_REFERENCE_GENE_CHANNEL.createDefaultOutputChannel());
        addOutputChannel(FUSION_ONLY_REFERENCE_CDS_CHANNEL.createDefaultOutputChannel());
        addOutputChannel(FUSION_ONLY_REFERENCE_PRIMERS_CHANNEL.createDefaultOutputChannel());

        addOutputChannel(OUTPUT_REPORT_CHANNEL.createDefaultOutputChannel());
    }

    @Override
    public String getName() {
        return NAME;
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
    protected DetectAndRefineFusionGenesParameters getInterpreter(AlgoParameters parameters) {
        return new DetectAndRefineFusionGenesParameters(parameters);
    }

    /**
     * Besides the base checks, rejects a CDS track and an mRNA track whose reference types differ.
     * The check runs only when a CDS track is set, and only when both types are known. For
     * example, ENSEMBL CDS with RefSeq mRNA is reported, but ENSEMBL CDS with an mRNA of UNKNOWN
     * type passes.
     */
    @Override
    public void checkParametersAndInput(Target<String> problems) {
        super.checkParametersAndInput(problems);
        DetectAndRefineFusionGenesParameters params = this.getInterpreter(this.getParameters());
        FeatureTrack cdsTrack = (FeatureTrack) params.cdsTrack.getClcObject(this.getApplicationContext());
        FeatureTrack mRnaTrack = (FeatureTrack) params.mrnaTrack.getClcObject(this.getApplicationContext());

        if (cdsTrack != null) {
            TranscriptUtils.ReferenceType cdsReference = TranscriptUtils.ReferenceType.of(cdsTrack);
            TranscriptUtils.ReferenceType mRnaReference = TranscriptUtils.ReferenceType.of(mRnaTrack);

            final boolean definedReference = cdsReference != TranscriptUtils.ReferenceType.UNKNOWN &&
                    mRnaReference != TranscriptUtils.ReferenceType.UNKNOWN;

            if (definedReference && mRnaReference != cdsReference) {
                problems.put(
                        "Reference type of CDS and mRNA tracks does not match. Both tracks should either be ENSEMBL" +
                                " or RefSeq.");
            }
        }
    }

    /**
     * Ties the createReport parameter to whether the report channel is in use; doCalculate builds
     * and posts a report only when createReport is true.
     */
    @Override
    public void alignParametersToChannelUse(Set<? extends ChannelDescription<?>> usedChannels,
                                            Target<String> alignmentProblems) {
        super.alignParametersToChannelUse(usedChannels, alignmentProblems);
        DetectAndRefineFusionGenesParameters p = getInterpreter(getParameters());
        p.createReport.put(usedChannels.contains(OUTPUT_REPORT_CHANNEL));
    }

    /**
     * Resolves every input track from its parameter key, then delegates the pipeline to
     * doCalculate. A single TemporaryObjectManager is shared by all steps. Its disposeAll in the
     * finally block runs on success, failure or interruption, and releases whatever is still
     * registered at that point.
     */
    @Override
    public void calculate(OutputHandler handler, CallableExecutor objectModificationExecutor)
            throws AlgoException, InterruptedException {
        final DetectAndRefineFusionGenesParameters params =
                this.getInterpreter(this.getParameters());
        List<SequenceList> inputSequences =
                getInputs().stream().map(SequenceList.class::cast).collect(Collectors.toList());
        final MatchTrack matchTrack =
                (MatchTrack) params.readsTrackKey.getClcObject(this.getApplicationContext());
        final FeatureTrack mRnaTrack =
                (FeatureTrack) params.mrnaTrack.getClcObject(this.getApplicationContext());
        final FeatureTrack geneTrack =
                (FeatureTrack) params.geneTrack.getClcObject(this.getApplicationContext());
        final FeatureTrack cdsTrack =
                (FeatureTrack) params.cdsTrack.getClcObject(this.getApplicationContext());
        final FeatureTrack primers =
                (FeatureTrack) params.primerTrack.getClcObject(this.getApplicationContext());
        final SymbolTrack referenceTrack =
                (SymbolTrack) params.referenceKey.getClcObject(this.getApplicationContext());

        TemporaryObjectManager tom = new TemporaryObjectManager();

        // When only fusion primer reads are wanted, the inputs are replaced by filtered copies.
        // The check sums sizes across all filtered lists, so one non-empty list is enough to
        // continue. The copies are registered for disposal, because unlike the originals they
        // belong to this run.
        if (params.fusionPrimerReads.get()) {
            // filter out reads that are not fusion primers
            List<SequenceList> filteredInputSequences = filterInputSequences(inputSequences);
            if (filteredInputSequences.stream().mapToLong(fis -> fis.size()).sum() == 0) {
                throw new AlgoWarningException("There are no \"Fusion\" annotated reads in the read list input." +
                        " Deselect \"" + params.fusionPrimerReads.getShortDescription() + "\" to use all reads.");
            }
            inputSequences = filteredInputSequences;
            tom.registerClcObjects(inputSequences);
        }

        try {
            doCalculate(inputSequences, matchTrack, referenceTrack, mRnaTrack, geneTrack, cdsTrack,
                    primers, params, handler, tom);
        } finally {
            tom.disposeAll(Object.class);
        }
    }

    /**
     * Order matters throughout: the filtered mRNA track feeds both unaligned-end finding and
     * fusion-reference creation, and fusions must be filtered before references are built. The
     * combined WT-plus-fusion reference must exist before remapping, and the remapped reads must
     * be split before refinement. Intermediate objects are disposed as soon as no later step needs
     * them; outputs are deregistered just before posting.
     */
    private void doCalculate(final List<SequenceList> inputSequences, final MatchTrack matchTrack,
                             SymbolTrack referenceTrack, FeatureTrack mRnaTrack, final FeatureTrack geneTrack,
                             final FeatureTrack cdsTrack, final FeatureTrack primers,
                             final DetectAndRefineFusionGenesParameters params, final OutputHandler handler,
                             final TemporaryObjectManager tom)
            throws InterruptedException, AlgoException {
        OutputObjectReceiver outputObjectReceiver = new OutputObjectReceiver();

        String sampleName = matchTrack.getName();

        DetectAndRefineFusionGenesReportBuilder reportBuilder =
                new DetectAndRefineFusionGenesReportBuilder(sampleName);

        // The thread count is required; a missing value fails fast with a NullPointerException
        // carrying this message.
        final int threadCount = Objects.requireNonNull(params.threadCount.get(), "threadCount key has no value");

        // The returned track is either the input mRNA track unchanged or a new filtered copy. Its
        // usage count is raised for the whole detection block and lowered in the finally block,
        // even if a step throws.
        FeatureTrack filteredMrnaTrack = filterTranscriptsWithoutAGene(mRnaTrack, geneTrack, handler, tom);
        filteredMrnaTrack.increaseUsage();
        final MatchTrack mappedUnalignedEnds;
        final Fusions filteredFusions;
        final BrokenPairFusions brokenPairFusions;
        final ReferenceTracks referenceTracksWt;
        final ReferenceTracks referenceTracksWtAndFusion;
        final Map<String, String> geneIdToName;
        try {
            final UnalignedEnds unalignedEnds =
                    findUnalignedEnds(matchTrack, filteredMrnaTrack, referenceTrack, params, handler, tom,
                            threadCount);

            final SequenceList unalignedEndSequences = unalignedEnds.getSequenceList();
            // The unaligned-end sequences are only needed as mapping input, so they are disposed
            // right after mapping, whether or not mapping succeeds.
            try {
                mappedUnalignedEnds = mapUnalignedEnds(unalignedEndSequences,
                        referenceTrack, filteredMrnaTrack, geneTrack, handler);
            } finally {
                tom.disposeClcObject(unalignedEndSequences);
            }

            Fusions fusions;
            // Mapping may return null. In that case no split-read fusions exist, and an empty
            // unaligned-ends track is posted instead so the Unaligned Ends channel still gets an
            // object. Broken-pair detection below runs in both cases.
            if (mappedUnalignedEnds != null) {
                // Registered so it is disposed if the run fails; it is deregistered only after
                // being posted as the Unaligned Ends output.
                tom.registerClcObject(mappedUnalignedEnds);
                fusions = findFusions(mappedUnalignedEnds, filteredMrnaTrack, referenceTrack, unalignedEnds, params, handler);
                FusionGeneDetectionStats stats = generateReportStats(unalignedEnds, mappedUnalignedEnds);
                reportBuilder.setUnalignedEndsStats(stats);
            } else {
                fusions = Fusions.empty();
                reportNoUnalignedEnds(sampleName, matchTrack.getGenome(), referenceTrack,
                        handler, outputObjectReceiver);
            }
            brokenPairFusions = findBrokenPairFusions(matchTrack, handler);

            final BrokenPairFusionDistances brokenPairFusionDistances =
                    findBrokenPairFusionDistances(brokenPairFusions, filteredMrnaTrack, handler);

            ReadCounts readCounts =
                    countReads(matchTrack, fusions, brokenPairFusions, brokenPairFusionDistances, params, handler,
                            threadCount);

            // Read counts drive fusion filtering, so counting must precede it. The gene name map
            // is then built only for genes that occur in the surviving fusions.
            filteredFusions = filterFusions(readCounts, fusions, params);
            geneIdToName = buildGeneIdToName(filteredFusions, geneTrack);

            referenceTracksWt = new ReferenceTracks(referenceTrack, filteredMrnaTrack, geneTrack, cdsTrack, primers);
            Activity fusionReferencesActivity =
                    startActivity(handler, "Creating fusion references",
                            CREATE_FUSION_REFERENCES_PROGRESS_FRACTION);
            // Builds reference tracks holding both the wildtype chromosomes and new fusion
            // chromosomes for the filtered fusions. All of these tracks are registered for
            // disposal, since only the fusion-only split below is posted.
            referenceTracksWtAndFusion = FusionReferenceTools
                    .outputFusionReferenceTracks(referenceTracksWt, filteredFusions,
                            geneIdToName, params.maximumDistanceToExonBoundary.get(), fusionReferencesActivity);
            tom.registerClcObjects(referenceTracksWtAndFusion.getAllTracks());
        } finally {
            filteredMrnaTrack.decreaseUsage();
        }

        // Derives tracks limited to the fusion chromosomes. These become the fusion reference
        // outputs, so they are registered now and deregistered one by one when posted.
        ReferenceTracks referenceTracksFusion =
                splitFusionReferenceTracks(referenceTracksWtAndFusion, referenceTrack, handler, tom);
        tom.registerClcObjects(referenceTracksFusion.getAllTracks());

        Activity remapActivity = startActivity(handler, "Remapping reads to fusion chromosomes",
                REMAP_READS_PROGRESS_FRACTION);
        // Passes params::setRnaSeqInterpreterKeys to the mapper, while the earlier unaligned-end
        // mapping uses the two-argument constructor.
        UnalignedEndMapper remapper = new UnalignedEndMapper(remapActivity, getApplicationContext(),
                params::setRnaSeqInterpreterKeys);
        // Usage counts on the combined tracks are raised before remapping and refinement use them,
        // and lowered before the tracks are disposed.
        referenceTracksWtAndFusion.mRNATrack.increaseUsage();
        referenceTracksWtAndFusion.geneTrack.increaseUsage();
        referenceTracksWtAndFusion.referenceSequence.increaseUsage();
        final List<Chromosome> fusionChromosomes = referenceTracksWtAndFusion.getFusionChromosomes();
        // All input reads are remapped against the combined reference, with the fusion chromosomes
        // passed explicitly. The single result is then split into a wildtype part and a fusion
        // part.
        final MatchTrack remappedInput = remapper.mapUnalignedEnds(referenceTracksWtAndFusion.referenceSequence,
                referenceTracksWtAndFusion.mRNATrack, referenceTracksWtAndFusion.geneTrack,
                fusionChromosomes,
                inputSequences);
        tom.registerClcObject(remappedInput);

        // Keeps only mappings on the wildtype genome's chromosomes; this becomes the Reads (WT)
        // output.
        final MatchTrack remappedInputWt = SplitTracksTool.splitMatchTrack(remappedInput, referenceTrack.getGenome(),
                createExtraTaggedName(remappedInput.getName(), "Wildtype"), remapActivity);
        tom.registerClcObject(remappedInputWt);

        // Keeps only mappings on the fusion-only genome; this becomes the Reads (fusions) output.
        final MatchTrack remappedInputFusion = SplitTracksTool.splitMatchTrack(remappedInput,
                referenceTracksFusion.getGenome(),
                createExtraTaggedName(remappedInput.getName(), OUTPUT_FUSIONS_NAME_TAG), remapActivity);
        tom.registerClcObject(remappedInputFusion);


        stopActivity(remapActivity);

        Activity refineActivity =
                startActivity(handler, "Refining fusions", REFINE_FUSION_PROGRESS_FRACTION);
        // Refinement uses the wildtype genome, the full remapped track and its fusion-only split,
        // and writes report sections into reportBuilder. Its result holds the refined breakpoint
        // tracks on the wildtype and fusion references.
        RefineFusionGenesTool.RefineFusionsResult refineFusionsResult =
                RefineFusionGenesTool.doCalculate(filteredFusions, referenceTracksWt.getGenome(),
                remappedInput, remappedInputFusion,
                geneIdToName, referenceTracksWtAndFusion.referenceSequence, referenceTracksWtAndFusion.mRNATrack,
                reportBuilder, params,
                refineActivity, tom);

        tom.registerClcObjects(refineFusionsResult.getAllTracks());
        referenceTracksWtAndFusion.mRNATrack.decreaseUsage();
        referenceTracksWtAndFusion.geneTrack.decreaseUsage();
        referenceTracksWtAndFusion.referenceSequence.decreaseUsage();
        // The combined tracks and the unsplit remapped reads are no longer needed once refinement
        // is done, so they are disposed here rather than at the end of the run.
        tom.disposeClcObjects(referenceTracksWtAndFusion.getAllTracks());

        tom.disposeClcObject(remappedInput);
        stopActivity(refineActivity);

        // Built once and copied per output, so every output gets its own entry with the same
        // content.
        HistoryEntry historyEntry = AlgoHistoryTools.createEnrichedEntry(null, this);

        /*
         * =============================================================
         * Preparation is complete, start outputs
         * =============================================================
         */

        if (mappedUnalignedEnds != null) {
            // Posted with a new name and history, then deregistered so the final disposeAll does
            // not release an object that has been handed out.
            outputUnalignedEnds(historyEntry, sampleName, mappedUnalignedEnds, outputObjectReceiver);
            tom.deregisterClcObject(mappedUnalignedEnds);
        }
        // Each call skips a null track, so absent optional references produce no output on their
        // ZERO_OR_ONE channels.
        addHistoryPostAndDeregister(historyEntry, referenceTracksFusion.referenceSequence, tom, outputObjectReceiver, FUSION_ONLY_REFERENCE_SEQUENCE_CHANNEL);
        addHistoryPostAndDeregister(historyEntry, referenceTracksFusion.mRNATrack, tom, outputObjectReceiver, FUSION_ONLY_REFERENCE_MRNA_CHANNEL);

        addHistoryPostAndDeregister(historyEntry, remappedInputWt, tom, outputObjectReceiver, NORMAL_READS_CHANNEL);
        addHistoryPostAndDeregister(historyEntry, remappedInputFusion, tom, outputObjectReceiver, FUSION_READS_CHANNEL);

        addHistoryPostAndDeregister(historyEntry, referenceTracksFusion.primers, tom, outputObjectReceiver, FUSION_ONLY_REFERENCE_PRIMERS_CHANNEL);
        addHistoryPostAndDeregister(historyEntry, refineFusionsResult.refinedBreakPointsFusion, tom, outputObjectReceiver, REFINED_FUSIONS_CHANNEL);
        addHistoryPostAndDeregister(historyEntry, referenceTracksFusion.geneTrack, tom, outputObjectReceiver, FUSION_ONLY_REFERENCE_GENE_CHANNEL);

        addHistoryPostAndDeregister(historyEntry, referenceTracksFusion.cdsTrack, tom, outputObjectReceiver, FUSION_ONLY_REFERENCE_CDS_CHANNEL);
        addHistoryPostAndDeregister(historyEntry, refineFusionsResult.refinedBreakPointsWt, tom, outputObjectReceiver, NORMAL_REFERENCE_BREAKPOINTS_CHANNEL);

        // The report is built last, after refinement has filled its sections, and is posted
        // through the receiver like the other outputs.
        if (params.createReport.get()) {
            outputReport(reportBuilder, matchTrack, handler, outputObjectReceiver);
        }
        // The broken-pair track is produced only when the system property is set and at least one
        // broken-pair fusion was found.
        if (outputBrokenPairTrack && !brokenPairFusions.isEmpty()) {
            outputBrokenPairFusionTrack(historyEntry, matchTrack, brokenPairFusions, handler);
        }
        // Hands every object collected by the receiver to the handler in one call; the broken-pair
        // track is not in this list because it was posted directly.
        handler.postOutputObjects(outputObjectReceiver.getOutputObjects(), this);
    }

    /**
     * Returns the input track unchanged when every mRNA already has a matching gene. Otherwise it
     * builds a copy keeping only mRNAs whose transcript gene ID equals the ID of an overlapping
     * gene. For example, an mRNA with gene ID G1 that overlaps a gene feature with ID G1 is kept;
     * one with no gene ID, or overlapping only other genes, is dropped.
     */
    private FeatureTrack filterTranscriptsWithoutAGene(FeatureTrack mRnaTrack, FeatureTrack geneTrack,
            OutputHandler handler, TemporaryObjectManager tom) throws InterruptedException, AlgoWarningException {
        Activity filterActivity = startActivity(handler, "Filter mRNA", FILTER_MRNA_PROGRESS_FRACTION);

        if (!shouldFilterMrnaTrack(mRnaTrack, geneTrack)) {
            stopActivity(filterActivity);
            return mRnaTrack;
        }
        boolean isEmpty = true;

        Genome genome = mRnaTrack.getGenome();

        FeatureTrackBuilder trackBuilder = TRACK_FACTORY.createFeatureTrackBuilder("Filtered mRNAs", genome);
        // Builders are registered as cleanupable so they are cleaned up if checkStop aborts
        // midway; each is deregistered once its finish call has produced a result.
        tom.registerCleanupable(trackBuilder);
        for (Chromosome chromosome : genome) {
            FeatureTrackletBuilder trackletBuilder = TRACK_FACTORY.createFeatureTrackletBuilder(chromosome);
            tom.registerCleanupable(trackletBuilder);

            // Genes drive the iteration here, and each yielded gene comes with the mRNAs
            // overlapping it in the first overlap list.
            Iterable<TrackOverlapElement<Feature>> overlapIterator =
                    IteratorTools.foreach(
                            new TrackOverlapIterator(geneTrack.getTracklet(chromosome).getCursor(),
                                    mRnaTrack.getTracklet(chromosome).getCursor()));

            for (TrackOverlapElement<Feature> overlap : overlapIterator) {
                Feature gene = overlap.getItem().get();
                String geneId = TranscriptUtils.getGeneIdOnGene(gene);
                // Genes without an ID cannot be matched to any transcript, so they contribute
                // nothing.
                if (geneId == null) {
                    continue;
                }

                for (TrackItem<?> mRrnaItem : IteratorTools.foreach(overlap.getOverlappingItems().get(0))) {
                    Feature mRna = (Feature) mRrnaItem.get();

                    String mRnaGeneId = TranscriptUtils.getGeneIdOnTranscript(mRna);
                    if (geneId.equals(mRnaGeneId)) {
                        trackletBuilder.add(mRna.createObject());
                        isEmpty = false;
                    }
                }
                filterActivity.checkStop();
            }

            trackBuilder.add(trackletBuilder.finish());
            tom.deregisterCleanupable(trackletBuilder);
            filterActivity.checkStop();
        }

        // If no mRNA survives, fusion detection has nothing to work on, so the builder is cleaned
        // up and the run stops with a warning.
        if (isEmpty) {
            tom.disposeCleanupable(trackBuilder);
            throw new AlgoWarningException("No mRNAs with a corresponding gene have been found. Fusions cannot be " +
                    "detected.");
        }

        FeatureTrack filteredMrnaTrack = trackBuilder.finish();
        // Keeps the original track name so later outputs derived from it are named as if
        // unfiltered.
        filteredMrnaTrack.setName(mRnaTrack.getName());
        tom.deregisterCleanupable(trackBuilder);

        stopActivity(filterActivity);
        return filteredMrnaTrack;
    }

    /**
     * Returns true as soon as one mRNA lacks a gene ID, or none of the genes overlapping it
     * carries the same ID. It returns false only after every mRNA yielded for every chromosome has
     * a matching overlapping gene. The loops mirror the filter but are driven by mRNAs instead of
     * genes.
     */
    private boolean shouldFilterMrnaTrack(FeatureTrack mRnaTrack, FeatureTrack geneTrack) {
        for (Chromosome chromosome : mRnaTrack.getGenome()) {
            Iterable<TrackOverlapElement<Feature>> overlapIterator =
                    IteratorTools.foreach(
                            new TrackOverlapIterator(mRnaTrack.getTracklet(chromosome).getCursor(),
                                    geneTrack.getTracklet(chromosome).getCursor()));

            for (TrackOverlapElement<Feature> overlap : overlapIterator) {
                Feature mRna = overlap.getItem().get();
                String mRnaGeneId = TranscriptUtils.getGeneIdOnTranscript(mRna);
                if (mRnaGeneId == null) {
                    return true;
                }

                boolean hasGene = false;
                for (TrackItem<?> geneItem : IteratorTools.foreach(overlap.getOverlappingItems().get(0))) {
                    Feature gene = (Feature) geneItem.get();
                    String geneId = TranscriptUtils.getGeneIdOnGene(gene);
                    if (mRnaGeneId.equals(geneId)) {
                        hasGene = true;
                        break;
                    }
                }
                if (!hasGene) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Collects both partner gene IDs of every fusion, then scans all gene features once, mapping
     * each wanted ID to its gene name. If several gene features share an ID, the last one scanned
     * sets the name. IDs with no gene feature are absent from the map.
     */
    private Map<String, String> buildGeneIdToName(Fusions filteredFusions, FeatureTrack geneTrack) {
        List<String> geneIds = new ArrayList<>();
        for (Fusion fusion : filteredFusions) {
            geneIds.add(fusion.getFivePrimeGeneId());
            geneIds.add(fusion.getThreePrimeGeneId());
        }

        Map<String, String> geneIdToName = new HashMap<String, String>();
        for (FeatureTracklet featureTracklet : geneTrack.getTracklets()) {
            for (Feature geneFeature : featureTracklet) {
                String geneId = TranscriptUtils.getGeneIdOnGene(geneFeature);
                if (geneIds.contains(geneId)) {
                    String geneName = FeatureNameUtils.getGeneName(geneFeature);
                    geneIdToName.put(geneId, geneName);
                }
            }
        }
        return geneIdToName;
    }

    /**
     * Skips null objects, which covers absent optional references. Otherwise it gives the object a
     * copy of the shared history entry, posts it, and deregisters it so the run's final disposeAll
     * leaves it alone.
     */
    private <T extends ClcObject> void addHistoryPostAndDeregister(HistoryEntry historyEntry, T object, TemporaryObjectManager tom, OutputObjectReceiver outputObjectReceiver, ChannelDescription<T> outputChannel) {
        if (object != null) {
            addHistory(new HistoryEntry(historyEntry), object);
            outputObjectReceiver.postOutput(outputChannel, object);
            tom.deregisterClcObject(object);
        }
    }

    /**
     * Builds a genome from the chromosomes present in the combined reference but not in the
     * wildtype one, named after the reference with the fusions tag. Each track is split onto that
     * genome. Gene, CDS and primer tracks stay null when absent from the combined set.
     */
    private ReferenceTracks splitFusionReferenceTracks(ReferenceTracks referenceTracksWtAndFusion,
                                                       SymbolTrack referenceTrackWt, OutputHandler handler, TemporaryObjectManager tom)
            throws InterruptedException {
        Activity splitTracksActivity = startActivity(handler, "Split tracks", SPLIT_TRACKS_PROGRESS_FRACTION);
        Set<Chromosome> fusionOnlyChromosomes = SplitTracksTool.identifyFusionChromosomes(referenceTracksWtAndFusion.referenceSequence, referenceTrackWt);
        String symbolTrackRetaggedName = createRetaggedName(referenceTracksWtAndFusion.referenceSequence.getName(), OUTPUT_FUSIONS_NAME_TAG);

        Genome genome = new Genome(symbolTrackRetaggedName, fusionOnlyChromosomes);
        SymbolTrack referenceSequenceFusion = SplitTracksTool.splitSymbolTrack(referenceTracksWtAndFusion.referenceSequence, genome, symbolTrackRetaggedName, splitTracksActivity);
        FeatureTrack mRnaTrackFusion = SplitTracksTool.splitFeatureTrack(referenceTracksWtAndFusion.mRNATrack, genome, createRetaggedName(referenceTracksWtAndFusion.mRNATrack.getName(), OUTPUT_FUSIONS_NAME_TAG), splitTracksActivity);
        FeatureTrack geneTrackFusion = referenceTracksWtAndFusion.geneTrack == null ? null : SplitTracksTool.splitFeatureTrack(referenceTracksWtAndFusion.geneTrack, genome, createRetaggedName(referenceTracksWtAndFusion.geneTrack.getName(), OUTPUT_FUSIONS_NAME_TAG), splitTracksActivity);
        FeatureTrack cdsTrackFusion = referenceTracksWtAndFusion.cdsTrack == null ? null : SplitTracksTool.splitFeatureTrack(referenceTracksWtAndFusion.cdsTrack, genome, createRetaggedName(referenceTracksWtAndFusion.cdsTrack.getName(), OUTPUT_FUSIONS_NAME_TAG), splitTracksActivity);
        FeatureTrack primerTrackFusion = referenceTracksWtAndFusion.primers == null ? null : SplitTracksTool.splitFeatureTrack(referenceTracksWtAndFusion.primers, genome, createRetaggedName(referenceTracksWtAndFusion.primers.getName(), OUTPUT_FUSIONS_NAME_TAG), splitTracksActivity);

        ReferenceTracks referenceTracksFusion = new ReferenceTracks(referenceSequenceFusion, mRnaTrackFusion, geneTrackFusion, cdsTrackFusion, primerTrackFusion);
        // Progress is set to 1.0 directly here, so unlike stopActivity this step makes no final
        // checkStop call.
        splitTracksActivity.setProgress(1.0);
        return referenceTracksFusion;
    }

    /**
     * Configures the filter from five parameters and keeps only the fusions of the top-ranked
     * entries, in the order the filter returns them. The read counts are what that ranking and its
     * thresholds use.
     */
    private Fusions filterFusions(ReadCounts readCounts, Fusions fusions,
            DetectAndRefineFusionGenesParameters params) {
        FusionTrackFiltering fusionTrackFiltering =
                new FusionTrackFiltering(params.promiscuityThreshold.get(), params.detectExonSkippings.get(),
                        params.minimumUnalignedEndReadCount.get(), params.maximumNumberOfFusions.get(),
                        params.assumedErrorRate.get());
        FusionTrackEntries topEntriesFilteredAndNumbered =
                fusionTrackFiltering.getTopEntriesFilteredAndNumbered(fusions, readCounts);

        List<Fusion> topFusions =
                topEntriesFilteredAndNumbered.stream().map(FusionTrackEntry::getFusion).collect(Collectors.toList());

        return new Fusions(topFusions);
    }

    /**
     * Collects reads whose ends do not align, using the exon-distance, minimum-length,
     * exotic-fusion and fusion-primer parameters. A complexity evaluator is built on the reference
     * sequence. The resulting sequence list is registered for disposal; doCalculate disposes it
     * right after mapping.
     */
    private UnalignedEnds findUnalignedEnds(MatchTrack matchTrack, FeatureTrack mRnaTrack,
                                            SymbolTrack symbolTrack,
                                            DetectAndRefineFusionGenesParameters params, OutputHandler handler, TemporaryObjectManager tom,
                                            int threadCount)
            throws InterruptedException, AlgoException {
        Activity activity = startActivity(handler, "Find unaligned ends", FIND_UNALIGNED_ENDS_PROGRESS_FRACTION);
        final Integer maxDistanceExon = params.maximumDistanceToExonBoundary.get();
        final Integer minimumLengthOfUnaligned = params.minimumUnalignedSequenceLength.get();
        final boolean detectExoticFusions = params.detectExoticFusions.get();
        final boolean useFusionReads = params.fusionPrimerReads.get();

        SequenceComplexityEvaluator complexityEvaluator = new SequenceComplexityEvaluator(symbolTrack);
        UnalignedEndsFinder unalignedEndsFinder =
                new UnalignedEndsFinder(activity, new OutputHandlerAsMessageCallback(this, handler),
                        maxDistanceExon, minimumLengthOfUnaligned, detectExoticFusions,
                        useFusionReads,
                        Optional.of(complexityEvaluator));
        UnalignedEnds unalignedEnds = unalignedEndsFinder.findUnalignedEnds(matchTrack, mRnaTrack, threadCount);
        tom.registerClcObject(unalignedEnds.getSequenceList());
        stopActivity(activity);
        return unalignedEnds;
    }

    /**
     * Maps the unaligned-end sequences to the wildtype reference only, passing an empty list of
     * fusion chromosomes. The result may be null, which doCalculate treats as no unaligned ends.
     */
    private MatchTrack mapUnalignedEnds(SequenceList unalignedEndSequences, SymbolTrack referenceTrack,
                                        FeatureTrack mrnaTrack, FeatureTrack geneTrack, OutputHandler handler)
            throws AlgoException, InterruptedException {
        Activity activity = startActivity(handler, "Map unaligned ends", MAP_UNALIGNED_ENDS_PROGRESS_FRACTION);
        UnalignedEndMapper unalignedEndMapper = new UnalignedEndMapper(activity, getApplicationContext());
        MatchTrack mappedUnalignedEnds = unalignedEndMapper.mapUnalignedEnds(referenceTrack, mrnaTrack, geneTrack,
                Collections.emptyList(),
                unalignedEndSequences);
        stopActivity(activity);
        return mappedUnalignedEnds;
    }

    /**
     * Turns mapped unaligned ends into candidate fusions against the filtered mRNA track. The
     * overlap, exotic-fusion and novel-exon-boundary settings come from the parameters, and the
     * same complexity check is used as in unaligned-end finding.
     */
    private Fusions findFusions(MatchTrack mappedUnalignedEnds, FeatureTrack mRnaTrack,
            SymbolTrack symbolTrack, UnalignedEnds unalignedEnds,
            DetectAndRefineFusionGenesParameters params, OutputHandler handler) throws InterruptedException {
        Activity activity = startActivity(handler, "Find fusions", FIND_FUSIONS_PROGRESS_FRACTION);
        final int maxDistanceExon = params.maximumDistanceToExonBoundary.get();
        final boolean detectExoticFusions = params.detectExoticFusions.get();

        SequenceComplexityEvaluator complexityEvaluator = new SequenceComplexityEvaluator(symbolTrack);
        FusionFinder fusionFinder = new FusionFinder(activity, params.ignoreOverlapping.get(),
                maxDistanceExon, detectExoticFusions,
                params.novelExonBoundariesInBothGenes.get(),
                Optional.of(complexityEvaluator));
        Fusions fusions = fusionFinder.findFusions(mappedUnalignedEnds, mRnaTrack, unalignedEnds);
        stopActivity(activity);
        return fusions;
    }

    /**
     * Runs instead of findFusions and reuses its progress fraction, so the total progress stays
     * the same on either branch. It builds an empty match track with one empty tracklet per
     * chromosome of the reads' genome, takes symbols from the reference tracklets, and uses the
     * same UE name as a real output.
     */
    private void reportNoUnalignedEnds(String matchTrackName,
                                       Genome matchTrackGenome, SymbolTrack referenceTrack,
                                       OutputHandler handler, OutputObjectReceiver outputObjectReceiver)
            throws InterruptedException {
        Activity activity =
                startActivity(handler, "Reporting no unaligned ends", FIND_FUSIONS_PROGRESS_FRACTION);
        handler.postMessage("Found no unaligned reads.", this);

        String nameUnalignedEnds = createExtraTaggedName(matchTrackName, "UE");

        MatchTrackBuilder mtb = TRACK_FACTORY.createMatchTrackBuilder(nameUnalignedEnds, matchTrackGenome);
        for (Chromosome chromosome : matchTrackGenome.getChromosomes()) {
            MatchTrackletBuilder mtlb = TRACK_FACTORY.createMatchTrackletBuilder(chromosome);
            mtb.add(mtlb.finish(referenceTrack.getTracklet(chromosome).asSymbolSource(), activity));
        }
        MatchTrack emptyMatchTrack = mtb.finish();
        outputObjectReceiver.postOutput(UNALIGNED_ENDS_CHANNEL, emptyMatchTrack);
        stopActivity(activity);
    }

    private BrokenPairFusions findBrokenPairFusions(MatchTrack matchTrack, OutputHandler handler)
            throws InterruptedException {
        Activity activity = startActivity(handler, "Detecting fusions based on broken pairs",
                FIND_FUSIONS_BROKEN_PAIRS_PROGRESS_FRACTION);
        BrokenPairFusionFinder fusionFinder =
                new BrokenPairFusionFinder(new ActivityAsProgressCallback(activity));
        BrokenPairFusions bpFusions = fusionFinder.findBrokenPairFusions(matchTrack);
        stopActivity(activity);
        return bpFusions;
    }

    /**
     * When no broken-pair fusions exist, the distance search is skipped and the shared void
     * instance is used, so countReads always receives a value.
     */
    private BrokenPairFusionDistances findBrokenPairFusionDistances(BrokenPairFusions brokenPairFusions,
            FeatureTrack mrnaTrack,
            OutputHandler handler)
            throws InterruptedException {
        Activity activity = startActivity(handler, "Finding broken pair fusion distances",
                FIND_FUSIONS_BROKEN_PAIRS_DISTANCES_PROGRESS_FRACTION);
        final BrokenPairFusionDistances distances;
        if (brokenPairFusions.isEmpty()) {
            distances = VoidBrokenPairFusionDistances.VOID_INSTANCE;
        } else {
            BrokenPairFusionDistancesFinder distancesFinder =
                    new BrokenPairFusionDistancesFinder(new ActivityAsProgressCallback(activity));
            distances = distancesFinder.getDistances(mrnaTrack);
        }
        stopActivity(activity);
        return distances;
    }

    /**
     * Counts reads supporting split-read and broken-pair fusions, limited by the exon-boundary
     * distance and the broken-pair end-to-fusion distance. The counting uses the given thread
     * count.
     */
    private ReadCounts countReads(MatchTrack matchTrack, Fusions fusions,
                                  BrokenPairFusions brokenPairFusions,
                                  BrokenPairFusionDistances distances,
                                  DetectAndRefineFusionGenesParameters params,
                                  OutputHandler handler, int threadCount)
            throws InterruptedException, AlgoException {
        Activity activity = startActivity(handler, "Counting reads", COUNT_READS_PROGRESS_FRACTION);
        final int maxDistanceExon = params.maximumDistanceToExonBoundary.get();
        final int maxBrokenPairEndToFusionDistance = params.maximumBrokenPairEndToFusionDistance.get();
        ReadCountComputer readCountComputer = new ReadCountComputer(new ActivityAsProgressCallback(activity),
                maxDistanceExon, maxBrokenPairEndToFusionDistance);
        ReadCounts readCounts = readCountComputer.computeReadCounts(fusions, matchTrack, brokenPairFusions,
                distances, threadCount);
        stopActivity(activity);
        return readCounts;
    }

    /**
     * Renames the track with the UE tag and replaces its history with one copy of the run's entry.
     * Doing this inside a no-undo block keeps these edits from being recorded as undoable.
     */
    private void outputUnalignedEnds(HistoryEntry historyEntry, String matchTrackName,
                                     MatchTrack mappedUnalignedEnds,
            OutputObjectReceiver outputObjectReceiver) {
        String nameUnalignedEnds = createExtraTaggedName(matchTrackName, "UE");

        mappedUnalignedEnds.startNoUndoBlock();
        mappedUnalignedEnds.setName(nameUnalignedEnds);
        mappedUnalignedEnds.clearHistory();
        mappedUnalignedEnds.addHistory(new HistoryEntry(historyEntry));
        mappedUnalignedEnds.endNoUndoBlock();

        outputObjectReceiver.postOutput(UNALIGNED_ENDS_CHANNEL, mappedUnalignedEnds);
    }
    /**
     * Posts the generated track straight to the handler, bypassing the receiver's collected
     * outputs, after giving it its own copy of the history entry.
     */
    private void outputBrokenPairFusionTrack(HistoryEntry historyEntry, MatchTrack matchTrack,
                                             BrokenPairFusions brokenPairFusions,
                                             OutputHandler handler) throws InterruptedException, AlgoException {
        Activity activity = startActivity(handler, "Generating broken pair fusion track",
                OUTPUT_BROKEN_PAIR_FUSION_TRACK_PROGRESS_FRACTION);
        BrokenPairFusionsTrackGenerator brokenPairFusionsTrackGenerator =
                new BrokenPairFusionsTrackGenerator(new ActivityAsProgressCallback(activity));
        FeatureTrack track = brokenPairFusionsTrackGenerator.generateBrokenPairFusionTrack(brokenPairFusions,
                matchTrack);

        addHistory(new HistoryEntry(historyEntry), track);
        handler.postOutputObjects(track, this);
        stopActivity(activity);
    }

    /**
     * Fills the statistics used by the report. The mapped count is narrowed from long to int.
     * Unused breakpoints and genes missing transcripts are set only when present, so empty
     * collections leave those fields unset in the builder.
     */
    private FusionGeneDetectionStats generateReportStats(UnalignedEnds unalignedEnds,
            MatchTrack mappedUnalignedEnds) {
        FusionGeneDetectionStatsBuilder statsBuilder = new FusionGeneDetectionStatsBuilder();

        SequenceList unalignedEndSequences = unalignedEnds.getSequenceList();
        statsBuilder.setUnalignedEndsCount(unalignedEndSequences.size());
        if (mappedUnalignedEnds != null) {
            // The read count is a long; the cast wraps if it exceeds the int range.
            int mappedUnalignedEndsCount = (int) mappedUnalignedEnds.asSequenceMapping().getReadCount();
            statsBuilder.setMappedUnalignedEndsCount(mappedUnalignedEndsCount);
        }

        Collection<BreakPoint> unusedBreakPoints = unalignedEnds.getUnusedBreakPoints();
        if (unusedBreakPoints.size() > 0) {
            statsBuilder.setUnusedBaseBreakPointCount(unusedBreakPoints.size());
        }

        Collection<String> geneNamesMissingTranscripts = unalignedEnds.getGeneNamesMissingTranscripts();

        if (geneNamesMissingTranscripts.size() > 0) {
            statsBuilder.setGeneNamesMissingTranscripts(geneNamesMissingTranscripts);
        }

        FusionGeneDetectionStats stats = statsBuilder.finish();
        return stats;
    }

    /**
     * Builds the report from sections filled earlier, names it after the read track with a report
     * tag, and attaches a history entry created for the report. It is then posted through the
     * receiver with the other outputs.
     */
    private void outputReport(DetectAndRefineFusionGenesReportBuilder reportBuilder, final MatchTrack matchTrack,
            OutputHandler handler, OutputObjectReceiver outputObjectReceiver)
            throws InterruptedException {
        Activity activity = startActivity(handler, "Creating report", OUTPUT_REPORT_PROGRESS_FRACTION);
        SimpleReport report = reportBuilder.build();
        report.startNoUndoBlock();

        String reportName = createExtraTaggedName(matchTrack.getName(), "Fusion genes report");
        report.startNoUndoBlock();
        report.setName(reportName);
        HistoryEntry history = AlgoHistoryTools.createEnrichedEntry(report, this);
        report.addHistory(history);
        report.endNoUndoBlock();

        outputObjectReceiver.postOutput(OUTPUT_REPORT_CHANNEL, report);
        stopActivity(activity);
    }

    /**
     * Creates a child Activity owning the given share of the parent's progress. The stop check
     * runs before any status is posted, so a cancelled run stops at the start of the next step.
     */
    private Activity startActivity(OutputHandler handler, String message,
            double progressFraction) throws InterruptedException {
        Activity parentActivity = getActivity();
        Activity child = parentActivity.getChildActivity(progressFraction);
        child.checkStop();
        handler.postStatus(message, this);
        child.setCurrentActivity(message);
        return child;
    }

    /**
     * Marks the step complete and checks for cancellation, so a stop request is also noticed
     * between steps.
     */
    private void stopActivity(Activity activity) throws InterruptedException {
        activity.setProgress(1.0);
        activity.checkStop();
    }

    /**
     * Fusion primer reads have a read annotation "Fusion".
     * This method creates a filtered list of sequence lists containing only fusion primer reads.
     *
     * @param inputSequences input sequence lists
     * @return the sequence lists containing only fusion primer reads.
     *         If the input is a paired sequence list, the reads are added as pairs.
     * @throws AlgoException
     */
    private static List<SequenceList> filterInputSequences(List<SequenceList> inputSequences) throws AlgoException {
        List<SequenceList> result = CreateList.of();
        for (SequenceList sl : inputSequences) {
            // For paired lists the iterator is assumed to return mates one after the other, so two
            // reads are taken per turn. Only the first mate's "Fusion" annotation decides whether
            // the pair is kept.
            boolean isPaired = PairedSequenceListTools.isValidPairedSequenceList(sl);
            SequenceListBuilderByReadGroup slb = SEQUENCE_LIST_FACTORY.createBuilderByReadGroup(sl.getName());
            Iterator<BasicSequence> iterator = sl.getBasicSequenceAccessor().getBasicSequenceIterator(SequenceType.ALL);
            while (iterator.hasNext()) {
                BasicSequence r1 = iterator.next();
                BasicSequence r2 = isPaired ? iterator.next() : null;
                boolean isFusionPrimerRead = r1.hasAnnotation("Fusion");
                if (isFusionPrimerRead) {
                    // Kept reads are copied into new sequences before being added to the builder
                    // for this list's read group.
                    BasicSequence r1Clone = SEQUENCE_FACTORY.createBasicSequence(r1);
                    if (isPaired) {
                        BasicSequence r2Clone = SEQUENCE_FACTORY.createBasicSequence(r2);
                        slb.addPair(sl.getReadGroup(), r1Clone, r2Clone);
                    } else {
                        slb.addSingle(sl.getReadGroup(), r1Clone);
                    }
                }
            }
            // The builder's results for every input list are appended in input order. Cleanup runs
            // only after finish has returned, and an empty filtered list may still be added.
            result.addAll(slb.finish());
            slb.cleanup();
        }
        return result;
    }

}
