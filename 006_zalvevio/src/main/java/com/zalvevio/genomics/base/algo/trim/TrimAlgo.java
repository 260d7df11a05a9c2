/*
 * Trims nucleotide reads from single sequences, unpaired lists and paired lists. Kept regions go
 * to the trimmed output, reads whose mate was removed go to the broken-pairs output, fully removed
 * reads go to the discarded output, and a report can be built as well. calculate counts all reads,
 * optionally runs a read-through first pass that fills initialPassStatistics, then calls trim on
 * each input; lists are cut into index ranges that AsyncMapper jobs process, each job with its own
 * TrimOnX chain. Each read's bounds start at its full length and are narrowed by every trimmer in
 * turn; the shared EMPTY_SEQ sentinel marks a read removed entirely. Job results merge into one
 * TrimStatistics and the statistics receiver, which feed history comments, report calculators and
 * final warnings, while the static block registers the report section builder and six summary
 * registrants that read values back from a finished trim report.
 */
package com.zalvevio.genomics.base.algo.trim;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.AlgoOutputNamingTools;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.KnownEndIterator;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.Parameter;
import com.zalvevio.api.base.algorithm.parameter.interpreters.TrimInterpreter;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.math.FrequencyDistribution;
import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.migration.MigrationRegistry;
import com.zalvevio.api.clc.migration.parameters.AlgoParameterMigration;
import com.zalvevio.api.clc.report.combine.SectionBuilderUtils;
import com.zalvevio.api.clc.report.query.ReportQuerying;
import com.zalvevio.api.clc.report.query.ReportQueryingException;
import com.zalvevio.api.clc.report.query.ReportTableQuerying;
import com.zalvevio.api.clc.report.summary.SampleReportSummaryEvaluation;
import com.zalvevio.api.clc.report.summary.SampleReportSummaryOperator;
import com.zalvevio.api.clc.report.summary.SampleReportSummaryRegistrant;
import com.zalvevio.api.clc.report.summary.SampleReportSummaryRegistry;
import com.zalvevio.api.clc.report.summary.SummaryElementCalculatorInput;
import com.zalvevio.api.clc.report.summary.support.NumericSummaryEvaluations;
import com.zalvevio.api.clc.report.summary.support.SummaryClassKeys;
import com.zalvevio.api.clc.report.summary.support.SummaryNames;
import com.zalvevio.api.clc.util.parallel.AsyncMapper;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.GroupDefinition;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.Paragraph;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.ReportItemTypeRegistry;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReportBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReportFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SectionBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.presenters.PresenterParameters;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequenceSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListSequenceConsumer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.paired.PairedSequenceListTools;
import com.zalvevio.api.free.datatypes.bioinformatics.trim.TrimAdapter;
import com.zalvevio.api.free.datatypes.bioinformatics.trim.TrimAdapterList;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;
import com.zalvevio.api.free.datatypes.report.Report;
import com.zalvevio.api.free.datatypes.report.identifier.ReportIdentifier;
import com.zalvevio.api.genomics.base.algo.trim.AbstractTrimReportCalculator;
import com.zalvevio.api.genomics.base.algo.trim.TrimReportIdentifiers;
import com.zalvevio.api.genomics.base.algo.trim.TrimResult;
import com.zalvevio.api.genomics.base.algo.trim.Trimmer;
import com.zalvevio.genomics.base.algo.trim.trimmers.TrimOnAmbiguity;
import com.zalvevio.genomics.base.algo.trim.trimmers.TrimOnEnds;
import com.zalvevio.genomics.base.algo.trim.trimmers.TrimOnFixedLength;
import com.zalvevio.genomics.base.algo.trim.trimmers.TrimOnLength;
import com.zalvevio.genomics.base.algo.trim.trimmers.TrimOnLinkers;
import com.zalvevio.genomics.base.algo.trim.trimmers.TrimOnPoly;
import com.zalvevio.genomics.base.algo.trim.trimmers.TrimOnQuality;
import com.zalvevio.genomics.base.algo.trim.trimmers.TrimOnX;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

/**
 * The thread count actually used by the read-through pool and the mappers comes from the
 * keyThreads parameter read in calculate, not from this annotation.
 */
@NonExclusive(minThreads=1,maxThreads=-1)
public class TrimAlgo extends Algo {
    /**
     * Returned by getClassKey and used as the key under which registerMigration registers the
     * parameter migration.
     */
    public static final String ID = "trim"; 
    public static final String ALGO_NAME = "Trim Reads"; 

    /**
     * Reported through getVersion.
     */
    private static final double VERSION = 3.0; 
    public static long algoVersionUID = -5328088517677793253L;
    
    /**
     * Sentence-case form of ALGO_NAME; every summary registrant returns it from getReportTypeName.
     */
    public static final String NAME_FOR_COMBINE_REPORT = SectionBuilderUtils.toSentenceCase(ALGO_NAME);
    
    
    /**
     * The only input channel; both single NucleotideSequence objects and sequence lists arriving
     * here are dispatched by the ClcObject overload of trim.
     */
    public static final ChannelDescription<NucleotideSequenceSource> SEQUENCES_INPUT = 
            ChannelDescription.create("Sequences", NucleotideSequenceSource.class, "sequences");
    /**
     * Receives one list per input list, plus one combined list for all single-sequence inputs when
     * any of them kept a region.
     */
    public static final ChannelDescription<NucleotideSequenceList> TRIMMED_OUTPUT = 
            ChannelDescription.create("Trimmed Sequences", NucleotideSequenceList.class, "trimmed-sequences");
    /**
     * Filled only when keep-orphans is on; alignParametersToChannelUse sets that flag from whether
     * this channel is connected.
     */
    public static final ChannelDescription<NucleotideSequenceList> TRIMMED_OUTPUT_ORPHANS = 
            ChannelDescription.create("Trimmed (broken pairs)", NucleotideSequenceList.class, "trimmed-broken-pairs");
    /**
     * Filled only when the keepTrimmed flag is set, which alignParametersToChannelUse ties to
     * whether this channel is connected; otherwise leftOvers stays null and discarded reads are
     * released.
     */
    public static final ChannelDescription<NucleotideSequenceList> DISCARDED_OUTPUT = 
            ChannelDescription.create("Discarded Sequences", NucleotideSequenceList.class, "discarded-sequences");
    public static final ChannelDescription<Report> REPORT_OUTPUT =
            ChannelDescription.create("Report", Report.class, "report");
    
    /**
     * Sentinel meaning "whole read removed". Every check uses reference equality (==), so only
     * this exact instance is recognised; an equal-valued new DoubleInt(-1, -1) would be treated as
     * real bounds.
     */
    private static final DoubleInt EMPTY_SEQ = new DoubleInt(-1, -1);
    
    private static final SequenceFactory SEQ_FAC = FactoryManager.getInstance().getSequenceFactory();
    private static final SequenceListFactory SEQUENCE_LIST_FACTORY = FactoryManager.getInstance().getSequenceListFactory();

    /**
     * Suffix tags are appended to input names through AlgoOutputNamingTools.createExtraTaggedName
     * to name each output.
     */
    private static final String TRIMMED_UNPAIRED_TAG = "trimmed";
    private static final String TRIMMED_ORPHANS_TAG = "trimmed orphans";
    private static final String TRIMMED_PAIRS_TAG = "trimmed pairs";

    private static final String DISCARDED_TAG = "discarded";
    private static final String TRIM_REPORT_TAG= "trim report";

    /**
     * Trimmer chain used by the single-sequence path and by asTrimmer; list jobs build their own
     * chains through getTrimmers instead. calculate clears and refills it on every run.
     */
    private final List<TrimOnX> trimmers = CreateList.of(); 

    /**
     * Run-wide per-trimmer statistics. The single-sequence path writes to it directly, while list
     * jobs write to their own receivers that consume merges in here.
     */
    private final TrimStatisticsReceiverImpl statsReceiver;
    /**
     * Formats read counts in the per-input status message.
     */
    private final NumberFormat nf = NumberFormat.getIntegerInstance();

    /**
     * Posted after trimming when no nucleotide at all was removed.
     */
    private static final String NO_READS_TRIMMED_MSG = "No sequences were successfully trimmed. Please review your trimming options.";
    /**
     * Posted when every processed sequence was discarded entirely.
     */
    private static final String ALL_READS_TRIMMED_MSG = "All sequences were trimmed. Please review your trimming options.";

    /**
     * Maximum reads per job in the read-through first pass; since it is even, every full chunk of
     * a paired list holds whole pairs.
     */
    private static final int MAX_SIZE_CHUNK = 10000;
    /**
     * Caps the read-through first pass; once the pair count reaches it, no further chunks or
     * paired lists are scheduled.
     */
    private static final int MAXIMUM_FIRSTPASS_FOR_READTHROUGH_TRIMMING = 1000000;
    
    private static final SampleReportFactory SAMPLE_REPORT_FACTORY = FactoryManager.getInstance().getSampleReportFactory();

    /**
     * Display names returned by the three public summary registrants.
     */
    public static final String SUMMARY_SECTION_NUMBER_OF_READS_AFTER_TRIM = "Number of reads after trim";
    public static final String SUMMARY_SECTION_INTACT_PAIRS_AFTER_TRIM = "Number of reads in intact pairs after trim";
    public static final String SUMMARY_SECTION_AVERAGE_LENGTH_AFTER_TRIM = "Average length after trim";

    /**
     * Empty on purpose: calling any static method forces class initialisation, which runs the
     * static registration block below.
     */
    public static void touch() {}

    static {
        // Runs once when the class is initialised, so the section builder and all six summary
        // registrants exist before any report is evaluated.
        TrimSectionBuilder.registerTrimSectionBuilder();
        final SampleReportSummaryRegistry registry = SampleReportSummaryRegistry.getInstance();
        registry.register(new ReadsAfterTrimSampleReportSummaryRegistrant());
        registry.register(new IntactPairsAfterTrimSampleReportSummaryRegistrant());
        registry.register(new AverageLengthAfterTrimSampleReportSummaryRegistrant());

        registry.register(new AdapterReadThroughTrimPercentagePaired());
        registry.register(new AdapterReadThroughTrimPercentageRead1());
        registry.register(new AdapterReadThroughTrimPercentageRead2());

    }

    //properties
    private int maxThreads = 1;
    /**
     * Built once per run by addHistory and reset at the start of calculate, so every output of a
     * run gets a copy of the same entry; its comment reflects the statistics as they stood at the
     * first addHistory call.
     */
    private HistoryEntry historyEntry = null;

    /**
     * Uses a fresh statistics receiver of its own.
     */
    public TrimAlgo(ApplicationContext context) {
        this(context, new TrimStatisticsReceiverImpl());
    }

    /**
     * Registers the single input channel and the four output channels; the receiver passed in is
     * kept for the lifetime of the instance.
     */
    public TrimAlgo(ApplicationContext context, TrimStatisticsReceiverImpl statsReceiver) {
        super(context);
        this.statsReceiver = statsReceiver;
        //always the same input
        addInputChannel(SEQUENCES_INPUT.createDefaultInputChannel());
        
        addOutputChannel(TRIMMED_OUTPUT.createDefaultOutputChannel());
        addOutputChannel(TRIMMED_OUTPUT_ORPHANS.createDefaultOutputChannel());
        addOutputChannel(DISCARDED_OUTPUT.createDefaultOutputChannel());
        addOutputChannel(REPORT_OUTPUT.createDefaultOutputChannel());
    }

    /**
     * TrimInterpreter gives typed access to the trim parameters; the other methods create their
     * own interpreters over getParameters() too.
     */
    @Override
    protected AlgoParametersInterpreter getInterpreter(AlgoParameters parameters) {
        return new TrimInterpreter(parameters);
    }

    @Override
    public String getName() {
        return ALGO_NAME; 
    }

    /**
     * Ties three flags to the connected outputs: keyKeepTrimmed to the discarded channel,
     * keyCreateReport to the report channel and keyKeepOrphans to the broken-pairs channel.
     */
    @Override
    public void alignParametersToChannelUse(Set<? extends ChannelDescription<?>> usedChannels, Target<String> alignmentProblems) {
        TrimInterpreter p = new TrimInterpreter(getParameters());
        //discarded
        p.keyKeepTrimmed.put(usedChannels.contains(DISCARDED_OUTPUT));
        //create report
        p.keyCreateReport.put(usedChannels.contains(REPORT_OUTPUT));
        //orphans
        p.keyKeepOrphans.put(usedChannels.contains(TRIMMED_OUTPUT_ORPHANS));
    }

    /**
     * Adapters set to trim only the FIRST or SECOND read of a pair need paired input. This
     * collects the names of such adapters, then the names of every input that is a single sequence
     * or an unpaired list, and reports both in one problem. Example: adapter "A" set to FIRST with
     * unpaired list "x" yields one message naming "A" and "x".
     */
    @Override
    public void checkParametersAndInput(Target<String> problems) {
        super.checkParametersAndInput(problems);

        final TrimInterpreter interpreter = new TrimInterpreter(getParameters());

        final List<TrimAdapter> trimAdapters = getLinkers(interpreter);
        final Set<TrimAdapter.ReadsOfPair> readSpecificReadsToTrim = EnumSet.of(TrimAdapter.ReadsOfPair.FIRST, TrimAdapter.ReadsOfPair.SECOND);

        final String readSpecificTrimmerNames = trimAdapters.stream()
                .filter(ta -> readSpecificReadsToTrim.contains(ta.getReadsToTrim()))
                .map(TrimAdapter::getName)
                .collect(Collectors.joining(", "));

        // The input scan runs only when at least one read-specific adapter exists, so plain
        // configurations never iterate the inputs here.
        if (!readSpecificTrimmerNames.isEmpty()) {
            final Iterator<? extends ClcObject> inputIterator = getInputObjectsIterator();
            final StringJoiner nonpairedInputNames = new StringJoiner(", ");
            while (inputIterator.hasNext()) {
                final ClcObject inputObject = inputIterator.next();

                // A lone sequence always counts as unpaired.
                if (inputObject instanceof NucleotideSequence) {
                    nonpairedInputNames.add(inputObject.getName());
                    continue;
                }

                // Lists count only when they are not paired; input objects of other types are
                // never reported.
                if (inputObject instanceof NucleotideSequenceList && !PairedSequenceListTools.isPairedSequenceList(inputObject)) {
                    nonpairedInputNames.add(inputObject.getName());
                }
            }
            if (nonpairedInputNames.length() > 0) {
                problems.put("Trim adapter(s) " + readSpecificTrimmerNames + " are for paired reads."
                        + "\nInput element(s) " + nonpairedInputNames + " are single (unpaired) reads.");
            }

        }
    }

    /**
     * Runs the whole trim: per-run setup, optional read-through pass, per-input trimming, then
     * assembly and posting of outputs. Every temporary object goes through objectManager, and each
     * posted object is deregistered before the finally block disposes what remains.
     */
    @Override
    public void calculate(OutputHandler handler, CallableExecutor objectModificationExecutor) throws AlgoException, InterruptedException {
        // Reset so addHistory builds a fresh entry, with this run's statistics, instead of reusing
        // one from an earlier run.
        historyEntry = null;

        TrimInterpreter parms = new TrimInterpreter(getParameters());
        // Validation against the inputs happens before any state is touched.
        parms.validate(getInputObjectsIterator());
        // Shared by the read-through pool and both mappers; the paired mapper additionally caps it
        // by the fork-join pool parallelism.
        maxThreads = (Integer) parms.keyThreads.get();
        
        List<TrimAdapter> linkers = getLinkers(parms);
        // Example status: two adapters a and b give "Using 2 Trim Adapters: [a] [b] ".
        if (!linkers.isEmpty()) {
            StringBuilder adapterNames = new StringBuilder();
            for(TrimAdapter link : linkers) {
                adapterNames.append('[').append(link.getName()).append("] ");
            }
            handler.postStatus("Using " + linkers.size() + " Trim Adapters: " + adapterNames.toString(), this);
        }
        // Clearing first keeps a second calculate on the same instance from running the trimmers
        // twice; the receiver is then initialised with exactly this list.
        trimmers.clear();
        trimmers.addAll(getTrimmers(parms));
        statsReceiver.init(trimmers);

        // Both statistics objects are created fresh when read-through is enabled; TrimJob turns
        // read-through on only when trimStatistics is non-null.
        if(parms.doReadthroughTrimming()) {
            initialPassStatistics = new BasicReadThroughTrimmerStatistics();
            trimStatistics = new BasicReadThroughTrimmerStatistics();
        }

        // The sample report calculator is always fed per input, but its result only becomes output
        // when a report is requested.
        final TrimSampleReportCalculator sampleReportCalculator = new TrimSampleReportCalculator();
        
        final TrimReportCalculator reportCalc;
        // The report calculator exists only when a report is requested; trim and the list methods
        // treat a null report as "skip report updates".
        if (parms.isCreateReport()) {
            reportCalc = new TrimReportCalculator(getApplicationContext());
            reportCalc.setReadThroughTrimmerStatistics(trimStatistics);
        }else {
            reportCalc = null;
        }
        
        // Every builder and temporary list is registered here; disposeAll in the finally block
        // releases anything still registered, including on failure.
        final TemporaryObjectManager objectManager = new TemporaryObjectManager();
        // Gathers the kept regions of all single NucleotideSequence inputs into one list.
        final SequenceListBuilder trimmedSequences = SEQUENCE_LIST_FACTORY.createBuilder();
        objectManager.registerCleanupable(trimmedSequences);
        final SequenceListBuilder leftOvers;
        // With leftOvers null, discarded reads are released instead of collected.
        if (parms.isKeepTrimmed()) {
            leftOvers = SEQUENCE_LIST_FACTORY.createBuilder();
            objectManager.registerCleanupable(leftOvers);
        }
        else {
            leftOvers = null;
        }
        try {
            // Total read count over all inputs, used to split 90% of the progress bar between
            // inputs by size.
            long totalReads = 0;
            KnownEndIterator<? extends ClcObject> iterator = getInputObjectsIterator();
            while (iterator.hasNext()) {
                totalReads += SequenceTools.getSequenceCount(SequenceType.REGULAR, iterator.next());
            }
            // Runs before the main pass, with 5% of progress, because paired trim jobs read the
            // initialPassStatistics this pass fills.
            if(parms.doReadthroughTrimming())
                detectReadthroughSequence(startActivity(handler, "Read-through detection (pass 1)", getActivity(), 0.05));
            // A fresh iterator is needed because the counting loop above consumed the first one.
            iterator = getInputObjectsIterator();
            final List<NucleotideSequenceList> trimmed = new ArrayList<>();
            // Null means broken pairs are not kept; trim then disposes orphan lists right away.
            final List<NucleotideSequenceList> orphans;
            if(parms.isKeepOrphans()) {
                orphans = new ArrayList<>();
            }
            else {
                orphans = null;
            }

            // Totals accumulate over all inputs; the length distributions inside are reset per
            // input by the trimming methods.
            final TrimStatistics stats = new TrimStatistics();
            while (iterator.hasNext()) {
                final ClcObject obj = iterator.next();
                long readsCount = SequenceTools.getSequenceCount(SequenceType.REGULAR, obj);
                
                String msg = "Trimming " + obj.getName() + " (" + StringTools.getCountString(readsCount, "sequence", nf) + ")";
                // Example: an input of 300 reads out of 1000 in total gets a child activity worth
                // 0.9 * 300 / 1000 = 0.27 of the progress.
                Activity childActivity = startActivity(handler, msg, getActivity(), 0.9*readsCount/totalReads);

                trim(obj, childActivity, trimmed, orphans, trimmedSequences, objectManager, stats, leftOvers, reportCalc, sampleReportCalculator);
            }

            // The single-sequence list is created only if at least one sequence survived, and it
            // takes the name of its first sequence.
            if (trimmedSequences.getSequenceCount() > 0) {
                final NucleotideSequenceList sl = (NucleotideSequenceList)trimmedSequences.finish();
                objectManager.registerClcObject(sl);
                sl.startNoUndoBlock();
                sl.setName(sl.getSequenceIterator().next().getName());
                sl.addTransientAnnotation("trim algo result", TrimResult.TRIMMED);
                sl.endNoUndoBlock();
                trimmed.add(sl);
            }
            // The builder is finished or unused by now, so it is disposed here rather than at the
            // end.
            objectManager.disposeCleanupable(trimmedSequences);

            // History and metadata are attached before posting so the posted objects already carry
            // them.
            addHistoryAndMetadata(trimmed, stats, "Trimmed reads"); 
            if (orphans != null) {
                addHistoryAndMetadata(orphans, stats, "Trimmed reads (broken pairs)");
            }

            if (leftOvers != null) {
                // Discarded reads from all inputs end up in one list.
                NucleotideSequenceList sl = (NucleotideSequenceList) leftOvers.finish();
                objectManager.registerClcObject(sl);

                String name;
                // Named after the first input with the "discarded" tag; the fixed name covers a
                // run with no inputs.
                if (getInputObjectsCount() > 0) {
                    name = AlgoOutputNamingTools.createExtraTaggedName(getInputObjectsIterator().next().getName(), DISCARDED_TAG);
                }
                else {
                    name = "Discarded sequences";
                }
                addHistory(sl, name, stats);
                sl.startNoUndoBlock();
                sl.addTransientAnnotation("trim algo result", TrimResult.NOT_TRIMMABLE);
                sl.endNoUndoBlock();

                post(DISCARDED_OUTPUT, handler, sl, "Trimmed reads (discarded)");
                
                // Deregistered after posting so the final disposeAll does not dispose a posted
                // output.
                objectManager.deregisterClcObject(sl);
                objectManager.disposeCleanupable(leftOvers);
            }
            
            if (reportCalc != null) {
                // Both calculators take the receiver's totals before any report is built, so the
                // sections see all per-trimmer statistics.
                sampleReportCalculator.addStats(statsReceiver.sampleFinish());
                reportCalc.addStats(statsReceiver.finish());
                
                //create individual section here...
                SampleReportBuilder sampleReportBuilder = sampleReportCalculator.createReport(NullActivity.INSTANCE);
                // The trim section and its four subsections are added to the sample report before
                // it is finished with done().
                SectionBuilder sectionBuilder = sampleReportBuilder.createSectionBuilder("Trim report", "Information on what was trimmed and how");
                createSection(sectionBuilder);
                
                // The finished sample report is embedded into the report produced by the report
                // calculator.
                Report report = reportCalc.createReport(sampleReportBuilder.done(), "Trim_output");
                
                objectManager.registerClcObject(report);
                String name;
                if (getInputObjectsCount() > 0) {
                    // Same naming rule as the discarded list, with the trim report tag.
                    name = AlgoOutputNamingTools.createExtraTaggedName(getInputObjectsIterator().next().getName(), TRIM_REPORT_TAG);
                }
                else {
                    name = "Trim report";
                }
                addHistory(report, name, stats);
                
                post(REPORT_OUTPUT, handler, report, "Trimming report");
                
                objectManager.deregisterClcObject(report);
            }
            // The checks run in this order, so a run with zero sequences, or one where nothing was
            // trimmed, gets only the first message; the second fires when every sequence was
            // removed.
            if(stats.nucleotidesTrimmed == 0) {
                handler.postMessage(NO_READS_TRIMMED_MSG, this);
            }
            else if(stats.sequencesTotal == stats.sequencesDiscarded) {
                handler.postMessage(ALL_READS_TRIMMED_MSG, this);
            }

            // Trimmed lists are posted last and then deregistered so disposeAll leaves them alone.
            post(TRIMMED_OUTPUT, handler, trimmed, "Trimmed reads");
            objectManager.deregisterClcObjects(trimmed);
            if (orphans != null) {
                post(TRIMMED_OUTPUT_ORPHANS, handler, orphans, "Trimmed reads (broken pairs)");
                objectManager.deregisterClcObjects(orphans);
            }
        } finally {
            // Runs even after an exception, releasing builders and unposted lists and marking
            // progress complete.
            objectManager.disposeAll();
            getActivity().setProgress(1);
        }
        
    }

    /**
     * First pass over the paired inputs to collect read-through statistics
     */
    private void detectReadthroughSequence(Activity activity) throws InterruptedException, AlgoException {
        // Count the paired objects to process
        int numberOfObjects = 0;
        // First loop counts the paired lists within the cap; that count splits the progress evenly
        // between lists.
        int totalCount = 0;
        for( KnownEndIterator<? extends ClcObject> iterator = getInputObjectsIterator(); iterator.hasNext() && totalCount < MAXIMUM_FIRSTPASS_FOR_READTHROUGH_TRIMMING; ) {
            final ClcObject clcObject = iterator.next();
            if (clcObject instanceof NucleotideSequenceList && PairedSequenceListTools.isPairedSequenceList(clcObject)) {
                NucleotideSequenceList sequenceList = (NucleotideSequenceList) clcObject;
                numberOfObjects++;
                totalCount += sequenceList.size();
            }
        }
        // Find read-through for a part of the sequence list (or all if total number of reads is lower than MAXIMUM_FIRSTPASS_FOR_READTHROUGH_TRIMMING)
        totalCount = 0;
        // Second loop schedules the work; totalCount restarts at zero and here counts pairs rather
        // than reads.
        for( KnownEndIterator<? extends ClcObject> iterator = getInputObjectsIterator(); iterator.hasNext() && totalCount < MAXIMUM_FIRSTPASS_FOR_READTHROUGH_TRIMMING; ) {
            final ClcObject clcObject = iterator.next();
            if (clcObject instanceof NucleotideSequenceList && PairedSequenceListTools.isPairedSequenceList(clcObject)) {
                NucleotideSequenceList sequenceList = (NucleotideSequenceList) clcObject;
                final int sequenceCount = sequenceList.size();

                // A fresh fixed-size pool for each paired list, shut down in the finally block
                // whether the jobs finish or fail.
                final ExecutorService threadPool = Executors.newFixedThreadPool(maxThreads);
                try {
                    List<Future<Void>> futures = CreateList.of();
                    int processed = 0;
                    // Chunks are submitted in rounds of up to maxThreads; the cap is checked only
                    // between rounds, so the last round can pass it by up to maxThreads chunks.
                    while(processed < sequenceCount && totalCount < MAXIMUM_FIRSTPASS_FOR_READTHROUGH_TRIMMING) {
                        for(int i = 0; i < maxThreads && processed < sequenceCount; i++) {
                            // Example: a list of 25000 reads with 20000 already scheduled gives a
                            // final job of 5000 reads.
                            int jobSize = Math.min(MAX_SIZE_CHUNK, sequenceCount-processed);
                            // Each chunk's share of progress is its part of the list divided by
                            // the number of paired lists, e.g. 10000 / 40000 / 2 = 0.125.
                            final Activity child = activity.getChildActivity((double)jobSize/sequenceCount/numberOfObjects);
                            
                            // Chunk starts advance in even steps, so each sublist begins on the
                            // first read of a pair; the assert checks the size is even only when
                            // assertions are enabled.
                            List<BasicSequence> chunk = sequenceList.asIoListofBasicSequences().subList(processed, processed+jobSize);
                            assert (chunk.size() % 2 == 0);
                            totalCount += chunk.size()/2;
                            // The task consumes reads two at a time as first and second mate,
                            // relying on that even chunk size.
                            futures.add(threadPool.submit(() -> {
                                for (Iterator<BasicSequence> it = chunk.iterator(); it.hasNext();) {
                                    final BasicSequence first = it.next();
                                    final BasicSequence second = it.next();

                                    // A new trimmer per pair records into the shared
                                    // initialPassStatistics, which several tasks in the pool use
                                    // at the same time.
                                    final BasicReadThroughTrimmer readThroughTrimmer = BasicReadThroughTrimmer.createInitialPass(initialPassStatistics);
                                    readThroughTrimmer.calculateOverlap(first, second);
                                }
                                // Progress is set before checkStop, so a cancellation surfaces
                                // through the future as an exception.
                                child.setProgress(1);
                                child.checkStop();
                                return null;
                            }));
                            processed += jobSize;
                        }
                    }
                    // Waits for every submitted chunk; the first failing future ends the wait by
                    // throwing ExecutionException.
                    for(Future<Void> f : futures) {
                        f.get();
                    }
                } catch (ExecutionException e) {
                    // An interruption inside a task is rethrown unchanged so cancellation
                    // propagates; any other cause is wrapped in AlgoException.
                    Throwable cause = e.getCause();
                    if (cause instanceof InterruptedException) {
                        throw (InterruptedException) cause;
                    }
                    else {
                        throw new AlgoException(cause);
                    }
                }
                finally {
                    // shutdownNow also interrupts tasks still running after a failure.
                    threadPool.shutdownNow();
                }
            }
        }
        activity.setProgress(1);
    }

    /**
     * Builds four subsections: summary and read-length use the input-object grouping, while
     * settings and detailed results use the trim-statistics grouping, each rendered by the named
     * presenter.
     */
    private static void createSection(SectionBuilder def) {
        final List<GroupDefinition> trimStatisticsGrouping = 
                CreateList.of(SAMPLE_REPORT_FACTORY.createGroupDefinition(ReportItemTypeRegistry.TRIM_STATISTICS));
        final List<GroupDefinition> trimInputObjectsGrouping = 
                CreateList.of(SAMPLE_REPORT_FACTORY.createGroupDefinition(ReportItemTypeRegistry.TRIM_INPUT_OBJECTS));
        
        Paragraph item = SAMPLE_REPORT_FACTORY.createParagraph(trimInputObjectsGrouping, "TrimSummaryPresenter", createSectionParameters());
        def.addSection("Trim summary", "This section summarizes trimming").addParagraph(item);
        
        item = SAMPLE_REPORT_FACTORY.createParagraph(trimInputObjectsGrouping, "TrimReadLengthPresenter", createSectionParameters());
        def.addSection("Read length before/after trimming", "").addParagraph(item);

        item = SAMPLE_REPORT_FACTORY.createParagraph(trimStatisticsGrouping, "TrimSettingsPresenter", createSectionParameters());
        def.addSection("Trim settings", "").addParagraph(item);

        item = SAMPLE_REPORT_FACTORY.createParagraph(trimStatisticsGrouping, "DetailedTrimResultsPresenter", createSectionParameters());
        def.addSection("Detailed trim results", "Detailed information on what was trimmed and how").addParagraph(item);
    }
    
    /**
     * Every paragraph gets its own default presenter parameters object.
     */
    private static PresenterParameters createSectionParameters() {
        final PresenterParameters parameters = SAMPLE_REPORT_FACTORY.createPresenterParameters();
        return parameters;
    }
    
    /**
     * Placeholder for an input that kept no reads; it keeps the number of outputs equal to the
     * number of inputs, which addHistoryAndMetadata needs to pair outputs with inputs by index.
     */
    private NucleotideSequenceList emptySequenceListWithName(String name, TrimStatistics stats, String metadataRole, TrimResult result) {
        final NucleotideSequenceList empty = SEQUENCE_LIST_FACTORY.createEmptyNucleotideSequenceList();
        empty.startNoUndoBlock();
        empty.setName(name);
        empty.addTransientAnnotation("trim algo result", result);
        empty.endNoUndoBlock();
        addHistoryAndMetadata(CreateList.of(empty), stats, metadataRole);
        return empty;
    }

    /**
     * Builds the chain in a fixed order: quality, ambiguity, homopolymer, fixed ends, adapters,
     * fixed length, read length. getTrimBounds applies them in list order, each narrowing the
     * bounds the previous one left, so the length filter judges the final region.
     */
    private List<TrimOnX> getTrimmers(TrimInterpreter parms) {
        List<TrimOnX> trimmers = CreateList.of();
        if(parms.isQualityTrim()) {
            trimmers.add(new TrimOnQuality(parms.getQualityLimit()));
        }
        if(parms.isAmbiguousTrim()) {
            trimmers.add(new TrimOnAmbiguity(parms.getAmbiguousLimit()));
        }
        if(parms.isHomopolymerTrim()) {
            trimmers.add(new TrimOnPoly(parms.isThreePrimeHomopolymerTrim(), parms.isFivePrimeHomopolymerTrim(), parms.getNucleotidesForHomopolymerTrimming()));
        }
        if(parms.isLeftTrim() || parms.isRightTrim()) {
            // A disabled side trims nothing, e.g. left trim only with 5 nucleotides gives
            // TrimOnEnds(5, 0, ...).
            int left = parms.isLeftTrim() ? parms.getLeftTrimNucleotides() : 0;
            int right = parms.isRightTrim() ? parms.getRightTrimNucleotides() : 0;
            trimmers.add(new TrimOnEnds(left, right, parms.isFirstReadTrim(), parms.isSecondReadTrim()));
        }
        List<TrimAdapter> linkers = getLinkers(parms);
        if(!linkers.isEmpty()) {
            trimmers.add(new TrimOnLinkers(linkers));
        }
        if(parms.isFixedLengthTrim()) {
            trimmers.add(new TrimOnFixedLength(parms.getFixedLength(), parms.getSequenceEnd()));
        }
        if (parms.isUseMinReadLength() || parms.isUseMaxReadLength()) {
            int minLength = parms.isUseMinReadLength() ?  parms.getMinReadsLength() : 0;
            // Without a maximum, the limit is Integer.MAX_VALUE, so only the minimum can reject a
            // read.
            int  maxLength =  parms.isUseMaxReadLength() ?  parms.getMaxReadsLength() : Integer.MAX_VALUE;
            trimmers.add(new TrimOnLength(minLength, maxLength));
        }

        return trimmers;
    }

    /**
     * Returns the adapters of the configured library, or an empty list when no library is set.
     */
    private List<TrimAdapter> getLinkers(TrimInterpreter parms) {
        TrimAdapterList lib = parms.getTrimLinkers(getApplicationContext());
        if(lib == null) {
            return Collections.emptyList();
        }
        return lib.getTrimLinkers();
    }

    /**
     * Dispatches one input by type: single sequences go to the single-sequence overload, lists go
     * to the paired or unpaired multi-threaded method. For lists, it names and annotates the
     * results and substitutes empty placeholders; objects of any other type are skipped without
     * setting progress.
     */
    private void trim(final ClcObject obj, final Activity child, 
            final List<NucleotideSequenceList> trimmedTarget,
            final List<NucleotideSequenceList> orphans,
            final SequenceListBuilder trimmedSequences,
            final TemporaryObjectManager objectManager, TrimStatistics stats,
            final SequenceListBuilder leftOvers,
            AbstractTrimReportCalculator report,
            AbstractTrimSampleReportCalculator sampleReportCalculator) throws InterruptedException, AlgoException {
        if (obj instanceof NucleotideSequence) {
            trim((NucleotideSequence)obj, trimmedSequences, stats, leftOvers, report, sampleReportCalculator);
            child.setProgress(1);
        }
        else if (obj instanceof NucleotideSequenceList) {
            boolean paired = PairedSequenceListTools.isPairedSequenceList(obj);
            if (paired) {
                Pair<NucleotideSequenceList, NucleotideSequenceList> trimmedPair = trimPairedSequenceListMultiThreaded((NucleotideSequenceList)obj, objectManager, child, stats, leftOvers, report, sampleReportCalculator);
                NucleotideSequenceList trimmed = trimmedPair.left();

                // A null list means no pair survived; an empty placeholder takes its place so the
                // trimmed output still has one list per input.
                if(trimmed != null) {
                    trimmed.startNoUndoBlock();
                    trimmed.addTransientAnnotation("trim algo result", TrimResult.TRIMMED_PAIRS);
                    trimmed.setName(AlgoOutputNamingTools.createExtraTaggedName(obj.getName(), TRIMMED_PAIRS_TAG));
                    // The output keeps the paired-end settings of its input.
                    PairedSequenceListTools.copyPairedEndStatus(obj, trimmed);
                    trimmed.endNoUndoBlock();
                    trimmedTarget.add(trimmed);
                }
                else {
                    NucleotideSequenceList emptySequenceListWithName = emptySequenceListWithName(AlgoOutputNamingTools.createExtraTaggedName(obj.getName(), TRIMMED_PAIRS_TAG), stats, "Trimmed pairs", TrimResult.TRIMMED_PAIRS);
                    emptySequenceListWithName.startNoUndoBlock();
                    PairedSequenceListTools.copyPairedEndStatus(obj, emptySequenceListWithName);
                    emptySequenceListWithName.endNoUndoBlock();
                    trimmedTarget.add(emptySequenceListWithName);
                    // Registered so disposeAll releases it if it is never posted.
                    objectManager.registerClcObject(emptySequenceListWithName);
                }

                NucleotideSequenceList orphan = trimmedPair.right();
                // Orphan handling depends on whether broken pairs are collected at all.
                if(orphans != null) {
                    if(orphan != null) {
                        orphan.startNoUndoBlock();
                        orphan.addTransientAnnotation("trim algo result", TrimResult.ORPHANS);
                        orphan.setName(AlgoOutputNamingTools.createExtraTaggedName(obj.getName(), TRIMMED_ORPHANS_TAG));
                        orphan.endNoUndoBlock();
                        orphans.add(orphan);
                    }
                    else {
                        NucleotideSequenceList trimmedOrphans = emptySequenceListWithName(AlgoOutputNamingTools.createExtraTaggedName(obj.getName(), TRIMMED_ORPHANS_TAG), stats, "Trimmed broken pairs", TrimResult.ORPHANS);
                        orphans.add(trimmedOrphans);
                        objectManager.registerClcObject(trimmedOrphans);
                    }
                }
                else if(orphan != null) {
                    //orphans are not kept, so dispose of them
                    objectManager.disposeClcObject(orphan);
                }
                child.setProgress(1);
            }
            else {
                // Unpaired lists never produce orphans; only trimmed reads and leftovers come
                // back.
                NucleotideSequenceList trimmedList = trimSequenceListMultiThreaded((NucleotideSequenceList)obj, objectManager, child, stats, leftOvers, report, sampleReportCalculator);

                if (trimmedList != null) {
                    trimmedList.startNoUndoBlock();
                    trimmedList.addTransientAnnotation("trim algo result", TrimResult.TRIMMED);
                    trimmedList.setName(AlgoOutputNamingTools.createExtraTaggedName(obj.getName(),TRIMMED_UNPAIRED_TAG));
                    trimmedList.endNoUndoBlock();
                    trimmedTarget.add(trimmedList);
                }
                else {
                    //add another empty list to trimmed
                    NucleotideSequenceList emptySequenceListWithName = emptySequenceListWithName(AlgoOutputNamingTools.createExtraTaggedName(obj.getName(),TRIMMED_UNPAIRED_TAG), stats, "Trimmed reads", TrimResult.TRIMMED);
                    trimmedTarget.add(emptySequenceListWithName);
                    objectManager.registerClcObject(emptySequenceListWithName);
                }
                // An empty orphan list is still added when orphans are kept, so the broken-pairs
                // output also has one list per input.
                if(orphans != null) {
                    //add another empty list to orphans (if one is collected)
                    NucleotideSequenceList trimmedOrphans = emptySequenceListWithName(AlgoOutputNamingTools.createExtraTaggedName(obj.getName(), TRIMMED_ORPHANS_TAG), stats, "Trimmed broken pairs", TrimResult.ORPHANS);
                    orphans.add(trimmedOrphans);
                    objectManager.registerClcObject(trimmedOrphans);
                }
                child.setProgress(1);
            }
        }
    }

    /**
     * Trims an unpaired list in parallel. nextInput hands out index ranges, mapAsync trims one
     * range through the job's own chain, and consume merges results into the consumer, leftovers
     * and statistics. Returns null when no read survived.
     */
    private NucleotideSequenceList trimSequenceListMultiThreaded(final NucleotideSequenceList obj, 
            final TemporaryObjectManager objectManager, final Activity activity, TrimStatistics stats, 
            final SequenceListBuilder leftOvers, AbstractTrimReportCalculator report,
            final AbstractTrimSampleReportCalculator sampleReportCalculator) throws InterruptedException, AlgoException {
        SequenceListFactory slf = SEQUENCE_LIST_FACTORY;
        // Read by getState, so every job builds its trimmers from the same parameters.
        TrimInterpreter p = new TrimInterpreter(getParameters());
        final IoList<BasicSequence> basicSequenceListInput = obj.asIoListofBasicSequences();
        final int inputSize = obj.size();
        // Jobs work in ranges of the input's block size.
        final int chunkSize = obj.getBlockSize();
        // The output consumer carries over the input's read group when one is set.
        final SequenceListSequenceConsumer list = hasReadGroup(obj) ?
                slf.createSequenceConsumer(obj.getReadGroup().createObject()) : slf.createSequenceConsumer();
        objectManager.registerCleanupable(list);
        // Reset so preTrimmed and postTrimmed hold only this input's lengths when passed to the
        // report calculators below.
        stats.resetFrequenceDistributions();
        
        AsyncMapper<DoubleInt, TrimJobResult, TrimJob> mapper = new AsyncMapper<DoubleInt, TrimJobResult, TrimJob>(maxThreads) {
            private static final long serialVersionUID = 6688135627948749036L;
            // inputCounter marks the first read not yet handed out; outputCounter sums the reads
            // already consumed for progress.
            private int inputCounter = 0;
            private int outputCounter = 0;
            @Override
            protected DoubleInt nextInput(TrimJob trimJob) throws InterruptedException, AlgoException {
                activity.checkStop();
                // Example: inputSize 10000 with chunkSize 4096 yields [0,4096), [4096,8192),
                // [8192,10000), then null to end the input. The long arithmetic avoids int
                // overflow near Integer.MAX_VALUE.
                if(inputCounter < inputSize) {
                    final int chunkFrom = inputCounter;
                    final int chunkTo = (int) Math.min(((long)inputCounter) + chunkSize, inputSize);
                    inputCounter = chunkTo;
                    return DoubleInt.with(chunkFrom, chunkTo);
                }
                else {
                    return null;
                }
            }
            @Override
            protected TrimJobResult mapAsync(DoubleInt input, TrimJob trimJob) throws InterruptedException, AlgoException {
                // The iterator starts at the range start, and the job reads exactly n2 - n1 reads
                // from it.
                final Iterator<BasicSequence> movableIterator = basicSequenceListInput.movableIterator(input.n1);
                return trimJob.process(movableIterator, input.n2-input.n1);
            }
            
            @Override
            protected void consume(DoubleInt input, TrimJobResult trimJobResult, TrimJob trimJob) throws InterruptedException, AlgoException {
                // Kept reads go to the shared consumer; leftovers go to the discarded builder, or
                // are released when none is kept.
                trimJobResult.trimmed.forEach(list::consume);
                if(leftOvers != null) {
                    trimJobResult.leftOvers.forEach(leftOvers::addSequence);
                }
                else {
                    TrimAlgo.this.cleanup(trimJobResult.leftOvers);
                }
                // Job statistics are merged here, then the job's lists are cleared.
                stats.add(trimJobResult.stats);
                statsReceiver.addStats(trimJobResult.statsReciever);
                trimJobResult.cleanup();

                activity.checkStop();
                // Progress counts reads consumed so far out of the input size.
                activity.setProgress(outputCounter += (input.n2-input.n1), inputSize);
            }
            
            @Override
            protected TrimJob getState() throws InterruptedException, AlgoException {
                // Each job state gets its own trimmer instances, is unpaired, and has no
                // read-through statistics.
                return new TrimJob(getTrimmers(p), false, null, null);
            }
        };
        AsyncMapper.executeMapper(mapper, maxThreads, getName());

        // Deregistered as a cleanupable here because the consumer is either cleaned up directly or
        // turned into a list registered as a ClcObject.
        objectManager.deregisterCleanupable(list);
        sampleReportCalculator.addInputObject(obj, stats.preTrimmed, stats.postTrimmed);
        if(report != null) {
            report.addInputObject(obj, stats.preTrimmed, stats.postTrimmed);
        }
        // With no reads kept, the consumer is cleaned up and null returned; trim substitutes an
        // empty placeholder.
        if(list.consumedSequenceCount() == 0) {
            list.cleanup();
            return null;
        }
        NucleotideSequenceList sl = (NucleotideSequenceList)list.getSequenceList();
        objectManager.registerClcObject(sl);
        return sl;
    }

    /**
     * Same mapper scheme as the unpaired method, but ranges always hold whole pairs, and jobs
     * split reads into intact pairs, orphans and leftovers. Returns a Pair of pairs list and
     * orphans list, either side null when nothing went there.
     */
    private Pair<NucleotideSequenceList, NucleotideSequenceList> trimPairedSequenceListMultiThreaded(
            final NucleotideSequenceList obj, 
            final TemporaryObjectManager objectManager, final Activity activity, TrimStatistics stats, 
            final SequenceListBuilder leftOvers, AbstractTrimReportCalculator report, 
            final AbstractTrimSampleReportCalculator sampleReportCalculator) throws InterruptedException, AlgoException {
        SequenceListFactory slf = SEQUENCE_LIST_FACTORY;
        TrimInterpreter p = new TrimInterpreter(getParameters());

        final IoList<BasicSequence> basicSequenceListInput = obj.asIoListofBasicSequences();
        final int inputSize = obj.size();
        int inputBlockSize = obj.getBlockSize();
        // Makes the range size even so no range splits a pair; a block size of 4095 becomes 4096.
        // processPaired rejects an odd range outright.
        final int chunkSize = inputBlockSize % 2 == 0 ? inputBlockSize : inputBlockSize+1;
        final SequenceListSequenceConsumer pairs;
        final SequenceListSequenceConsumer orphans;
        if (hasReadGroup(obj)) {
            pairs = slf.createSequenceConsumer(obj.getReadGroup().createObject());
            orphans = slf.createSequenceConsumer(obj.getReadGroup().createObject());
        } else {
            pairs = slf.createSequenceConsumer();
            orphans = slf.createSequenceConsumer();
        }
        objectManager.registerCleanupable(pairs);
        objectManager.registerCleanupable(orphans);
        stats.resetFrequenceDistributions();

        final ForkJoinPool fjPool = Platform.getCommonForkJoinPool();
        // The local thread count is the parameter value capped by the common fork-join pool, e.g.
        // 16 threads with parallelism 7 gives 7.
        int maxThreads = Math.min(this.maxThreads, fjPool.getParallelism());
        AsyncMapper<DoubleInt, TrimJobResult, TrimJob> mapper = new AsyncMapper<DoubleInt, TrimJobResult, TrimJob>(maxThreads){
            private static final long serialVersionUID = -8939493309504749515L;
            private int inputCounter = 0;
            private int outputCounter = 0;
            @Override
            protected DoubleInt nextInput(TrimJob trimJob) throws InterruptedException, AlgoException {
                activity.checkStop();
                // Same range scheme as the unpaired mapper; with an even chunkSize every range
                // starts on the first read of a pair.
                if(inputCounter < inputSize) {
                    final int chunkFrom = inputCounter;
                    final int chunkTo = (int) Math.min(((long)inputCounter) + chunkSize, inputSize);
                    inputCounter = chunkTo;
                    return DoubleInt.with(chunkFrom, chunkTo);
                }
                else {
                    return null;
                }
            }
            @Override
            protected TrimJobResult mapAsync(DoubleInt input, TrimJob trimJob) throws InterruptedException, AlgoException {
                final Iterator<BasicSequence> movableIterator = basicSequenceListInput.movableIterator(input.n1);
                return trimJob.process(movableIterator, input.n2-input.n1);
            }

            @Override
            protected void consume(DoubleInt input, TrimJobResult trimJobResult, TrimJob trimJob) throws InterruptedException, AlgoException {
                // Intact pairs and orphans go to separate consumers, keeping mates adjacent in the
                // pairs list.
                trimJobResult.trimmed.forEach(pairs::consume);
                trimJobResult.orphans.forEach(orphans::consume);
                if(leftOvers != null) {
                    trimJobResult.leftOvers.forEach(leftOvers::addSequence);
                }
                else {
                    TrimAlgo.this.cleanup(trimJobResult.leftOvers);
                }
                stats.add(trimJobResult.stats);
                statsReceiver.addStats(trimJobResult.statsReciever);
                trimJobResult.cleanup();

                activity.checkStop();
                activity.setProgress(outputCounter += (input.n2-input.n1), inputSize);
            }

            @Override
            protected TrimJob getState() throws InterruptedException, AlgoException {
                // Paired jobs receive the read-through statistics; when read-through is off these
                // are null and TrimJob skips that stage.
                return new TrimJob(getTrimmers(p), true, initialPassStatistics, trimStatistics);
            }
        };
        AsyncMapper.executeMapper(mapper, maxThreads, getName());

        objectManager.deregisterCleanupable(pairs);
        
        NucleotideSequenceList pairsList = null;
        // A non-empty pairs list is marked as paired before it is registered.
        if(pairs.consumedSequenceCount() == 0) {
            pairs.cleanup();
        }
        else {
            pairsList = (NucleotideSequenceList)pairs.getSequenceList();
            pairsList.startNoUndoBlock();
            PairedSequenceListTools.setPairedSequenceList(pairsList);
            pairsList.endNoUndoBlock();
            objectManager.registerClcObject(pairsList);
        }
        
        objectManager.deregisterCleanupable(orphans);
        
        NucleotideSequenceList orphansList = null;
        // An orphans list is kept only when some read lost its mate; otherwise the consumer is
        // cleaned up and null returned.
        if(orphans.consumedSequenceCount() == 0) {
            orphans.cleanup();
        }
        else {
            orphansList = (NucleotideSequenceList)orphans.getSequenceList();
            objectManager.registerClcObject(orphansList);
        }
        
        sampleReportCalculator.addInputObject(obj, stats.preTrimmed, stats.postTrimmed);
        if(report != null) {
            // The report also receives the orphans trimmed from this input, taken as the
            // difference since the last reset.
            report.addInputObject(obj, stats.preTrimmed, stats.postTrimmed, stats.getOrphansTrimmedSinceLastReset());
        }

        return Pair.of(pairsList, orphansList);
    }

    /**
     * Releases sequences that are backed by ClcObjects by cycling their usage count.
     * 
     * @param basicSequences
     */
    protected void cleanup(List<BasicSequence> basicSequences) {
        // Only elements that are ClcObjects are touched; any other sequence is left as is.
        for (BasicSequence basicSequence: basicSequences) {
            if (basicSequence instanceof ClcObject) {
                ClcObject clcObject = (ClcObject) basicSequence;
                // Raising and then lowering the usage count runs whatever release logic the object
                // ties to its usage count.
                clcObject.increaseUsage();
                clcObject.decreaseUsage();
            }
        }
    }

    private static boolean hasReadGroup(SequenceList obj) {
        return obj.getReadGroup() != null;
    }

    /**
     * Trims a single NucleotideSequence using the shared trimmers field and statsReceiver
     * directly, with no job. A discarded sequence goes to leftOvers, a kept region to
     * trimmedSequences, and the length distributions are reset first so the report entries cover
     * this sequence alone.
     */
    private void trim(NucleotideSequence seq, SequenceListBuilder trimmedSequences, TrimStatistics stats, SequenceListBuilder leftOvers, AbstractTrimReportCalculator report, AbstractTrimSampleReportCalculator sampleReportCalculator) {
        stats.resetFrequenceDistributions();
        final DoubleInt bounds = getTrimBounds(seq, ReadInPair.SINGLE, trimmers, statsReceiver);
        addToLeftOverWhenNeeded(seq, bounds, leftOvers);
        BasicSequence bs = getTrimmedSequence(seq, bounds, stats);
        sampleReportCalculator.addInputObject(seq, stats.preTrimmed, stats.postTrimmed);
        if(report != null) {
            report.addInputObject(seq, stats.preTrimmed, stats.postTrimmed);
        }
        // bs is null when the sequence was removed entirely; otherwise it is converted to a
        // Sequence if needed so it can be named and annotated.
        if (bs != null) {
            Sequence result;
            if (bs instanceof Sequence) {
                result = (Sequence)bs;
            }
            else {
                result = SEQ_FAC.createSequence(bs);
            }
            result.startNoUndoBlock();
            result.setName(AlgoOutputNamingTools.createExtraTaggedName(seq.getName(), TRIMMED_UNPAIRED_TAG));
            result.addTransientAnnotation("trim algo result", TrimResult.TRIMMED);
            result.endNoUndoBlock();
            trimmedSequences.addSequence(result);
        }
    }
    
    /**
     * Exposes the configured chain as a Trimmer outside calculate. Adapters limited to one read of
     * a pair are rejected because the returned Trimmer calls getTrimBounds with no pair
     * affiliation.
     */
    public Trimmer asTrimmer() {
        final TrimInterpreter parms = new TrimInterpreter(getParameters());
        if(getLinkers(parms).stream()
                .anyMatch(ta -> ta.getReadsToTrim() != TrimAdapter.ReadsOfPair.ALL)) {
            throw new IllegalStateException("Trim Adapters must be set to trim all reads");
        }
        // Adds to the field list and initialises the receiver with it, when one is present.
        trimmers.addAll(getTrimmers(parms));
        if(statsReceiver != null) {
            statsReceiver.init(trimmers);
        }
        return new Trimmer() {
            @Override
            public DoubleInt getGoodRegionBounds(BasicSequence bs) {
                // The EMPTY_SEQ sentinel becomes null, so callers never see it.
                DoubleInt bounds = getTrimBounds(bs, null, trimmers, statsReceiver);
                if (bounds == EMPTY_SEQ) {
                    return null;
                }
                return bounds;
            }
            @Override
            public BasicSequence extractGoodRegion(BasicSequence bs, DoubleInt bounds) {
                if(bounds == null) {
                    return null;
                }
                // Full-length bounds return the input itself; reversed bounds are rejected here,
                // unlike getTrimmedSequence, which takes them from the reverse complement.
                if(bounds.n1 == 0 && bounds.n2 == bs.getLength()) {
                    return bs;
                }
                if(bounds.n2 < bounds.n1) {
                    throw new IllegalArgumentException("Invalid bounds: " + bounds.toString());
                }
                return SEQ_FAC.createSubSequence(bs, bounds.n1, bounds.n2);
            }
        };
    }

    /**
     * Turns bounds into the kept sequence and records the length before trimming, the length
     * after, nucleotides removed and sequences discarded. Example: a 100-base read with bounds
     * (10, 90) yields an 80-base subsequence and adds 20 to nucleotidesTrimmed.
     */
    private static BasicSequence getTrimmedSequence( BasicSequence seq, DoubleInt bounds, TrimStatistics stats) {
        final int len = seq.getLength();
        stats.sequencesTotal += 1;
        stats.preTrimmed.add(len);

        // A removed read counts its whole length as trimmed and yields null.
        if (bounds == EMPTY_SEQ) {
            stats.nucleotidesTrimmed += len;
            stats.sequencesDiscarded += 1;
            return null;
        }
        // Untouched reads are copied unchanged and add nothing to nucleotidesTrimmed.
        if(bounds.n1 == 0 && bounds.n2 == seq.getLength()) {
            stats.postTrimmed.add(len);
            return SEQ_FAC.createBasicSequence(seq);
        }

        BasicSequence result;
        // Example: bounds (90, 10) on a 100-base read take positions 10 to 90 of the reverse
        // complement.
        if(bounds.n1 > bounds.n2) {
            //reversed bounds: take the region from the reverse complement
            result = SEQ_FAC.createReverseComplement(seq);
            result = SEQ_FAC.createSubSequence(result, bounds.n2, bounds.n1);
        }
        else {
            result = SEQ_FAC.createSubSequence(seq, bounds.n1, bounds.n2);
        }

        stats.postTrimmed.add(result.getLength());
        stats.nucleotidesTrimmed += (len - result.getLength());
        return result;
    }

    /**
     * Overload starting from the full read length.
     */
    private static DoubleInt getTrimBounds(BasicSequence seq, ReadInPair pairAffiliation, List<TrimOnX> trimmers, TrimStatisticsReceiverImpl statsReceiver) {
        return getTrimBounds(seq, null, pairAffiliation, trimmers, statsReceiver);
    }

    /**
     * Applies every trimmer in order to one read. The same borders object is passed to each
     * trimmer and returned, so trimmers narrow the region by changing it in place; bounds are
     * checked before the loop and after each trimmer.
     */
    private static DoubleInt getTrimBounds(BasicSequence seq, DoubleInt borders, ReadInPair pairAffiliation, List<TrimOnX> trimmers, TrimStatisticsReceiverImpl statsReceiver) {
        // Bounds already reduced to EMPTY_SEQ, for example by read-through trimming, pass straight
        // through without running any trimmer.
        if (borders == TrimAlgo.EMPTY_SEQ){
            return borders;
        }
        else {
            final BasicSequence trimSeq = seq;
            if (borders == null) {
                // Starts with the whole read, [0, length).
                borders = new DoubleInt(0, seq.getLength());
                borders.n1 = 0;
                borders.n2 = trimSeq.getLength();
            }

            TrimOnX.checkValidBounds(trimSeq, borders);
            for(TrimOnX trimmer : trimmers ) {
                TrimOnX.Trimmed result = trimmer.doTrim(trimSeq, pairAffiliation, borders);
                if(statsReceiver != null) {
                    statsReceiver.addStats(trimmer, result);
                }
                // The first trimmer that removes the whole read ends the chain, so later trimmers
                // record no statistics for it.
                if(result.completelyTrimmed()) {
                    return TrimAlgo.EMPTY_SEQ;
                }
                TrimOnX.checkValidBounds(trimSeq, borders);
            }
            return borders;
        }
    }

    /**
     * When there are several inputs and exactly one output per input, output i gets history plus
     * the metadata of input i with the given role. Otherwise only history is added. Example: three
     * inputs and three trimmed lists are paired by index; one input gets history only.
     */
    private final <T extends ClcObject> void addHistoryAndMetadata(List<T> output, TrimStatistics stats, String metadataRole) {
        final int numInputs = getInputObjectsCount();
        if(numInputs > 1 && output.size() == numInputs) {
            final List<ClcObject> input = CreateList.from(getInputObjectsIterator());
            for(int i = 0; i < output.size(); i++) {
                final ClcObject object = output.get(i);
                object.startNoUndoBlock();
                addHistory(object, stats);
                transferMetadataToAnalysisResult(CreateList.of(input.get(i)), object, metadataRole);
                object.endNoUndoBlock();
            }
        }
        else {
            for(T object : output) {
                addHistory(object, stats);
            }
        }
    }
    private void addHistory(ClcObject object, TrimStatistics stats) {
        addHistory(object, object.getName(), stats);
    }
    /**
     * Builds the shared history entry on first use: referred objects, relevant parameters and a
     * comment with the current totals. Each object then gets its own HistoryEntry copy along with
     * the given name.
     */
    private void addHistory(ClcObject object, String name, TrimStatistics stats) {
        if(historyEntry == null) {
            TrimInterpreter parms = new TrimInterpreter(getParameters());
            historyEntry = AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects(null, this);
            // Parameters in this key set are left out of the history entry.
            Set<String> keyToIgnore = parms.getHistoryKeysToIgnore(false, getApplicationContext());
            parms.enrichHistoryEntryWithRelevantParameters(historyEntry, keyToIgnore, getApplicationContext());
            
            NumberFormat nf = NumberFormat.getIntegerInstance();
            
            StringBuilder sb = new StringBuilder("Processed a total of ");
            sb.append(StringTools.getCountString(stats.sequencesTotal, "sequence", nf));
            sb.append(".");
            sb.append(Platform.getLineSeparator());
            sb.append(StringTools.getCountString(stats.sequencesDiscarded, "sequence", nf));
            sb.append(" have been completely removed during trimming.");
            sb.append(Platform.getLineSeparator());
            sb.append(StringTools.getCountString(stats.nucleotidesTrimmed, "nucleotide", nf));
            sb.append(" have been trimmed, altogether.");
            
            final String comment = sb.toString();
            historyEntry.setComment(comment);
        }

        // Renaming and adding history happen in one no-undo block.
        object.startNoUndoBlock();
        object.setName(name);
        object.addHistory(new HistoryEntry(historyEntry));
        object.endNoUndoBlock();
    }

    /**
     * Run-wide counters plus per-input length distributions; the distributions are cleared at each
     * input while the counters keep growing.
     */
    static class TrimStatistics {
        private final FrequencyDistribution preTrimmed = new FrequencyDistribution();
        private final FrequencyDistribution postTrimmed = new FrequencyDistribution();
        private long nucleotidesTrimmed = 0;
        private long sequencesDiscarded = 0;
        private long sequencesTotal = 0;
        private long orphansTrimmed = 0;
        /**
         * Value of orphansTrimmed at the last reset, so the count for a single input can be
         * derived.
         */
        private long orphansTrimmedAtLastReset = 0;
        

        private void resetFrequenceDistributions() {
            preTrimmed.clear();
            postTrimmed.clear();
            orphansTrimmedAtLastReset = orphansTrimmed;
        }
        
        /**
         * Merges one job's statistics into these totals.
         */
        private void add(TrimStatistics stats) {
            preTrimmed.addAll(stats.preTrimmed);
            postTrimmed.addAll(stats.postTrimmed);
            nucleotidesTrimmed += stats.nucleotidesTrimmed;
            sequencesDiscarded += stats.sequencesDiscarded;
            sequencesTotal += stats.sequencesTotal;
            orphansTrimmed += stats.orphansTrimmed;
        }
        
        /**
         * Example: 50 orphans at the reset and 80 now gives 30 for the current input.
         */
        public long getOrphansTrimmedSinceLastReset() {
            return orphansTrimmed - orphansTrimmedAtLastReset;
        }

        @Override
        public String toString() {
            // Text form showing three counters; distributions and orphan counts are left out.
            return "TrimStatistics [nucleotidesTrimmed=" + nucleotidesTrimmed
                    + ", sequencesTrimmed=" + sequencesDiscarded + ", sequencesTotal="
                    + sequencesTotal + "]";
        }
    }

    /**
     * Returns null when there is no parent activity. Otherwise it checks for cancellation, labels
     * the parent, posts the label as status, and returns a child worth the given fraction.
     */
    private final Activity startActivity(OutputHandler handler, String activity, Activity pm, double fraction) throws InterruptedException {
        if(pm == null) {
            return null;
        }
        else {
            pm.checkStop();
            pm.setCurrentActivity(activity);
            handler.postStatus(activity, this);
            return pm.getChildActivity(fraction);
        }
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
     * Adds a copy only when discarded reads are kept and this read was removed entirely.
     */
    private static void addToLeftOverWhenNeeded(BasicSequence bs, DoubleInt bounds, SequenceListBuilder builder) {
        if(builder == null || bounds != EMPTY_SEQ) 
            return;
        builder.addSequence(SEQ_FAC.createBasicSequence(bs));
    }

    /**
     * Supply parameter migration
     * 
     * @see MigrationRegistry#registerMigration(String, AlgoParameterMigration)
     */
    public static void registerMigration() {
        // Registers a parameter migration for this algorithm's key, constructed with the numbers
        // 1.13 and 2.1.
        MigrationRegistry.registerMigration(ID, new AlgoParameterMigration(1.13, 2.1) {
            private static final String INCLUDE_REVERSED_KEY = "TrimInterpreter: UKEY_INCLUDE_REVERSED";

            @Override
            protected boolean doMigrate(AlgoParameters parameters, Target<String> errors) {
                // The key is checked only when present in the stored parameters.
                if(!parameters.asMapForKeys(Collections.singleton(INCLUDE_REVERSED_KEY)).isEmpty()) {
                    //only migrate this parameter if it has been enabled
                    Parameter<Boolean> param = parameters.getBooleanParameter(INCLUDE_REVERSED_KEY);
                    // An enabled option adds an error and returns true; an absent or disabled one
                    // returns false.
                    if(Boolean.TRUE.equals(param.getValue())) {
                        errors.put("Error: '" + param.getShortDescription() + "' was previously enabled. This option cannot be migrated.");
                        return true;
                    }
                    
                }
                return false;
            }
        });
    }

    /**
     * Per-worker state for the mappers. Each job holds its own trimmer chain from getTrimmers, and
     * for paired lists the shared read-through statistics.
     */
    private static class TrimJob {
        private final List<TrimOnX> trimmers;
        private final boolean isPaired;
        private final boolean doReadThroughTrim;
        private final BasicReadThroughTrimmerStatistics initialPassStatistics;
        private final BasicReadThroughTrimmerStatistics trimStatistics;

        public TrimJob(List<TrimOnX> trimmers, boolean idPaired, BasicReadThroughTrimmerStatistics initialPassStatistics, BasicReadThroughTrimmerStatistics trimStatistics) {
            this.trimmers = trimmers;
            this.isPaired = idPaired;
            // Read-through trimming runs only for paired jobs that were given trimStatistics.
            this.doReadThroughTrim = isPaired && trimStatistics != null;
            this.initialPassStatistics = initialPassStatistics;
            this.trimStatistics = trimStatistics;
        }

        public TrimJobResult process(Iterator<BasicSequence> it, int chunkSize) throws AlgoException {
            return isPaired ? processPaired(it, chunkSize) : processSingle(it, chunkSize);
        }
        /**
         * Reads exactly chunkSize sequences from the iterator; discarded reads are copied into
         * leftOvers and kept regions into trimmed.
         */
        private TrimJobResult processSingle(Iterator<BasicSequence> it, int chunkSize) {
            final TrimJobResult result = new TrimJobResult(trimmers);
            for(int i = 0; i < chunkSize; i++) {
                BasicSequence bs = it.next();
                DoubleInt bounds = getTrimBounds(bs, ReadInPair.SINGLE, trimmers, result.statsReciever);

                // getTrimmedSequence is still called for a removed read so its length is counted
                // as trimmed.
                if (bounds == EMPTY_SEQ) {
                    result.leftOvers.add(SEQ_FAC.createBasicSequence(bs));
                }
                final BasicSequence seq = getTrimmedSequence(bs, bounds, result.stats);
                if(seq != null) {
                    result.trimmed.add(seq);
                }
            }
            return result;
        }
        
        /**
         * Trims two reads at a time as first and second mate. An intact pair is kept only when
         * both survive; a lone survivor becomes an orphan, and each removed read goes to
         * leftOvers.
         */
        private TrimJobResult processPaired(Iterator<BasicSequence> it, int chunkSize) {
            
            if (chunkSize % 2 != 0) {
                throw new IllegalArgumentException("Trying to process an odd number of paired reads: " + chunkSize);
            }
            final TrimJobResult result = new TrimJobResult(trimmers);
            for(int i = 0; i < chunkSize; i+=2) {
                BasicSequence first = it.next();
                BasicSequence second = it.next();

                // Fresh full-length bounds that read-through trimming can narrow in place before
                // the regular trimmers run.
                DoubleInt boundsFirst = DoubleInt.with(0, first.getLength());
                DoubleInt boundsSecond = DoubleInt.with(0, second.getLength());

                if(doReadThroughTrim) {
                    //handle in special case - do not trim when no read-through detected
                    if(boundsFirst != EMPTY_SEQ && boundsSecond != EMPTY_SEQ) {
                        // Each pair gets its own read-through trimmer that uses the first-pass
                        // statistics and records into trimStatistics.
                        final BasicReadThroughTrimmer readThroughTrimmer = BasicReadThroughTrimmer.createTrimPass(initialPassStatistics, trimStatistics);

                        readThroughTrimmer.calculateOverlap(first, second);
                        if(readThroughTrimmer.hasReadThrough()){
                            //found _something_ hit, so adjust trimmer bounds
                            readThroughTrimmer.limitToFirstReadRegion(boundsFirst);
                            readThroughTrimmer.limitToSecondReadRegion(boundsSecond);
                        }
                        // Narrowing that leaves an empty or inverted region, e.g. (40, 40), turns
                        // the read into EMPTY_SEQ, which getTrimBounds then passes through
                        // unchanged.
                        if(boundsFirst.n1 >= boundsFirst.n2) {
                            boundsFirst = EMPTY_SEQ;
                        }
                        if(boundsSecond.n1 >= boundsSecond.n2) {
                            boundsSecond = EMPTY_SEQ;
                        }
                    }
                }
                // The regular chain continues from the read-through bounds and tells each trimmer
                // which mate it is handling.
                boundsFirst = getTrimBounds(first, boundsFirst, ReadInPair.FIRST_IN_PAIR, trimmers, result.statsReciever);
                boundsSecond = getTrimBounds(second, boundsSecond, ReadInPair.SECOND_IN_PAIR, trimmers, result.statsReciever);

                if (boundsFirst == EMPTY_SEQ) {
                    result.leftOvers.add(SEQ_FAC.createBasicSequence(first));
                }
                if (boundsSecond == EMPTY_SEQ) {
                    result.leftOvers.add(SEQ_FAC.createBasicSequence(second));
                }
                first = getTrimmedSequence(first, boundsFirst, result.stats);
                second = getTrimmedSequence(second, boundsSecond, result.stats);
                // Both survive gives an intact pair; one survivor gives one orphan; none gives
                // nothing besides the leftovers.
                if(first != null && second != null) {
                    result.trimmed.add(first);
                    result.trimmed.add(second);
                }
                else {
                    if(first != null) {
                            result.stats.orphansTrimmed++;
                            result.orphans.add(first);
                    }
                    if(second != null) {
                        result.stats.orphansTrimmed++;
                        result.orphans.add(second);
                    }
                }
            }
            return result;
        }
    }
    /**
     * Output of one job range. It has its own statistics and receiver, initialised with that job's
     * trimmers, and consume clears its lists after merging.
     */
    private static class TrimJobResult implements Cleanupable {
        private final List<BasicSequence> trimmed = CreateList.of(); 
        private final List<BasicSequence> orphans = CreateList.of(); 
        private final List<BasicSequence> leftOvers = CreateList.of(); 
        private final TrimStatistics stats = new TrimStatistics();
        private final TrimStatisticsReceiverImpl statsReciever = new TrimStatisticsReceiverImpl();

        TrimJobResult(List<TrimOnX> trimmers) {
            statsReciever.init(trimmers);
        }
        
        @Override
        public void cleanup() {
            trimmed.clear();
            orphans.clear();
            leftOvers.clear();
        }
    }

    /**
     * Base for all six registrants: they query the trim report identifier and appear under the
     * trim report type name.
     */
    private static abstract class AbstractTrimSampleReportSummaryRegistrant implements SampleReportSummaryRegistrant {

        @Override
        public List<? extends ReportIdentifier> getReportIdentifiers() {
            return List.of(TrimReportIdentifiers.REPORT);
        }

        @Override
        public String getReportTypeName() {
            return NAME_FOR_COMBINE_REPORT;
        }

    }

    // "number of reads after trim"
    // identifier: {"trim","reads_after_trim"}
    public static class ReadsAfterTrimSampleReportSummaryRegistrant extends AbstractTrimSampleReportSummaryRegistrant {
        /**
         * Key built from "trim" and "reads_after_trim".
         */
        public static final String CLASS_KEY = SummaryClassKeys.getSummaryRegistrantClassKey("trim", "reads_after_trim");

        public ReadsAfterTrimSampleReportSummaryRegistrant() {}

        @Override
        public String getClassKey() {
            return CLASS_KEY;
        }

        @Override
        public String getNameForReport() {
            return SUMMARY_SECTION_NUMBER_OF_READS_AFTER_TRIM;
        }

        @Override
        public SampleReportSummaryOperator getDefaultOperator() {
            return SampleReportSummaryOperator.GREATER_EQUALS;
        }

        /**
         * Reads the read count from the trim SUMMARY table. A missing table (the NULL_INSTANCE) or
         * a failed query both give an unavailable evaluation.
         */
        @Override
        public SampleReportSummaryEvaluation evaluate(SummaryElementCalculatorInput input) {
            final ReportQuerying querying = input.getReportQuerying();

            final ReportTableQuerying tableQuerying = querying.tryForTable(TrimReportIdentifiers.SUMMARY);
            if (!tableQuerying.equals(ReportTableQuerying.NULL_INSTANCE)) {
                try {
                    final Long numberOfReadsAfter = TrimSectionBuilder.getNumberOfReadsAfterTrim(tableQuerying);
                    return NumericSummaryEvaluations.evaluateLong(input, numberOfReadsAfter);
                } catch (ReportQueryingException e) {
                    return SampleReportSummaryEvaluation.unavailable();
                }
            }
            return SampleReportSummaryEvaluation.unavailable();
        }
    }

    // "number of reads in intact pairs after trim"
    // identifier: {"trim","intact_pairs_after_trim"}
    public static class IntactPairsAfterTrimSampleReportSummaryRegistrant extends AbstractTrimSampleReportSummaryRegistrant {
        /**
         * Key built from "trim" and "intact_pairs_after_trim".
         */
        public static final String CLASS_KEY = SummaryClassKeys.getSummaryRegistrantClassKey("trim", "intact_pairs_after_trim");

        public IntactPairsAfterTrimSampleReportSummaryRegistrant() {}

        @Override
        public String getClassKey() {
            return CLASS_KEY;
        }

        @Override
        public String getNameForReport() {
            return SUMMARY_SECTION_INTACT_PAIRS_AFTER_TRIM;
        }

        @Override
        public SampleReportSummaryOperator getDefaultOperator() {
            return SampleReportSummaryOperator.GREATER_EQUALS;
        }

        @Override
        public SampleReportSummaryEvaluation evaluate(SummaryElementCalculatorInput input) {
            final ReportQuerying querying = input.getReportQuerying();

            final ReportTableQuerying tableQuerying = querying.tryForTable(TrimReportIdentifiers.SUMMARY);
            if (!tableQuerying.equals(ReportTableQuerying.NULL_INSTANCE)) {
                try {
                    final Long numberOfReads = TrimSectionBuilder.getNumberOfReadsInIntactPairs(tableQuerying);
                    // A null count gives unavailableAllowable rather than unavailable, so this
                    // case is kept apart from a missing table or a failed query.
                    if (numberOfReads != null) {
                        return NumericSummaryEvaluations.evaluateLong(input, numberOfReads);
                    } else {
                        return SampleReportSummaryEvaluation.unavailableAllowable();
                    }
                } catch (ReportQueryingException e) {
                    return SampleReportSummaryEvaluation.unavailable();
                }
            }
            return SampleReportSummaryEvaluation.unavailable();
        }
    }

    // "average length after trim"
    // identifier: {"trim","avg_length_after_trim"}
    public static class AverageLengthAfterTrimSampleReportSummaryRegistrant extends AbstractTrimSampleReportSummaryRegistrant {
        /**
         * Key built from "trim" and "avg_length_after_trim".
         */
        public static final String CLASS_KEY = SummaryClassKeys.getSummaryRegistrantClassKey("trim", "avg_length_after_trim");

        public AverageLengthAfterTrimSampleReportSummaryRegistrant() {}

        @Override
        public String getClassKey() {
            return CLASS_KEY;
        }

        @Override
        public String getNameForReport() {
            return SUMMARY_SECTION_AVERAGE_LENGTH_AFTER_TRIM;
        }

        @Override
        public SampleReportSummaryOperator getDefaultOperator() {
            return SampleReportSummaryOperator.GREATER_EQUALS;
        }

        @Override
        public SampleReportSummaryEvaluation evaluate(SummaryElementCalculatorInput input) {
            final ReportQuerying querying = input.getReportQuerying();

            final ReportTableQuerying tableQuerying = querying.tryForTable(TrimReportIdentifiers.SUMMARY);
            if (!tableQuerying.equals(ReportTableQuerying.NULL_INSTANCE)) {
                try {
                    final Double avgLengthAfter = TrimSectionBuilder.getAverageLengthAfterTrim(tableQuerying);
                    // Average length is evaluated as a decimal, unlike the two count registrants,
                    // which evaluate longs.
                    return NumericSummaryEvaluations.evaluateDecimal(input, avgLengthAfter);
                } catch (ReportQueryingException e) {
                    return SampleReportSummaryEvaluation.unavailable();
                }
            }
            return SampleReportSummaryEvaluation.unavailable();
        }
    }

    /**
     * Percentage of read pairs trimmed by read-through, read from the value column of the
     * automatic trimming statistics table; the default operator is less-than, unlike the three
     * count and length registrants.
     */
    private static class AdapterReadThroughTrimPercentagePaired extends AbstractTrimSampleReportSummaryRegistrant {
        public static final String CLASS_KEY = SummaryClassKeys.getSummaryRegistrantClassKey("trim", "adapter_trim_pct_pairs");
        public static final String NAME = "% read pairs trimmed by adapter read-through";
        public static final String NAME_FOR_REPORT = SummaryNames.getNameForReport(NAME);

        @Override
        public String getClassKey() {
            return CLASS_KEY;
        }

        @Override
        public String getNameForReport() {
            return NAME_FOR_REPORT;
        }

        @Override
        public String getNameForWizard() {
            return NAME;
        }

        @Override
        public SampleReportSummaryOperator getDefaultOperator() {
            return SampleReportSummaryOperator.LESS_THAN;
        }

        @Override
        public SampleReportSummaryEvaluation evaluate(SummaryElementCalculatorInput input) {
            return NumericSummaryEvaluations.evaluateByDecimalInTable(input, TrimReportIdentifiers.AUTOMATIC_TRIMMING_STATISTICS,
                    TrimReportIdentifiers.READ_TRIMMED_PERC, TrimReportIdentifiers.VALUE);
        }
    }

    /**
     * Same as the pair percentage, but read from the read 1 statistics table.
     */
    private static class AdapterReadThroughTrimPercentageRead1 extends AbstractTrimSampleReportSummaryRegistrant {
        public static final String CLASS_KEY = SummaryClassKeys.getSummaryRegistrantClassKey("trim", "adapter_trim_pct_read_1");
        public static final String NAME = "% read 1 trimmed by adapter read-through";
        public static final String NAME_FOR_REPORT = SummaryNames.getNameForReport(NAME);

        @Override
        public String getClassKey() {
            return CLASS_KEY;
        }

        @Override
        public String getNameForReport() {
            return NAME_FOR_REPORT;
        }

        @Override
        public String getNameForWizard() {
            return NAME;
        }

        @Override
        public SampleReportSummaryOperator getDefaultOperator() {
            return SampleReportSummaryOperator.LESS_THAN;
        }

        @Override
        public SampleReportSummaryEvaluation evaluate(SummaryElementCalculatorInput input) {
            return NumericSummaryEvaluations.evaluateByDecimalInTable(input, TrimReportIdentifiers.AUTOMATIC_TRIMMING_READ1_STATISTICS,
                    TrimReportIdentifiers.READ_TRIMMED_PERC, TrimReportIdentifiers.VALUE);
        }
    }

    /**
     * Same as the pair percentage, but read from the read 2 statistics table.
     */
    private static class AdapterReadThroughTrimPercentageRead2 extends AbstractTrimSampleReportSummaryRegistrant {
        public static final String CLASS_KEY = SummaryClassKeys.getSummaryRegistrantClassKey("trim", "adapter_trim_pct_read_2");
        public static final String NAME = "% read 2 trimmed by adapter read-through";
        public static final String NAME_FOR_REPORT = SummaryNames.getNameForReport(NAME);

        @Override
        public String getClassKey() {
            return CLASS_KEY;
        }

        @Override
        public String getNameForReport() {
            return NAME_FOR_REPORT;
        }

        @Override
        public String getNameForWizard() {
            return NAME;
        }

        @Override
        public SampleReportSummaryOperator getDefaultOperator() {
            return SampleReportSummaryOperator.LESS_THAN;
        }

        @Override
        public SampleReportSummaryEvaluation evaluate(SummaryElementCalculatorInput input) {
            return NumericSummaryEvaluations.evaluateByDecimalInTable(input, TrimReportIdentifiers.AUTOMATIC_TRIMMING_READ2_STATISTICS,
                    TrimReportIdentifiers.READ_TRIMMED_PERC, TrimReportIdentifiers.VALUE);
        }
    }

    /**
     * Created in calculate when read-through is enabled; filled by the detection pass and read by
     * paired trim jobs and the report calculator.
     */
    BasicReadThroughTrimmerStatistics initialPassStatistics;
    BasicReadThroughTrimmerStatistics trimStatistics;
}
