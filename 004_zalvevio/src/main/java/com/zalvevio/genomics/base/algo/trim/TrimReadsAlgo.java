/*
 * Trims nucleotide reads from single sequences, plain sequence lists and paired sequence lists,
 * and posts the trimmed reads, plus optional broken-pair and discarded lists and an optional
 * report. calculate first sums the sequence counts to weight progress, optionally runs a
 * read-through detection pass over paired lists, then hands each input to trimObject, which routes
 * it to trimSingleSequence, trimSingleList or trimPairedList. The list paths cut reads into
 * batches of 10000 that TrimTask instances trim on a fixed thread pool, each batch with its own
 * trim steps and TrimBatchResult, and merge the results back in submission order. Every step
 * narrows a good region that findGoodRegion threads through the steps, and trimAndRecord cuts that
 * region out and counts lengths. Builders and lists are registered with a TemporaryObjectManager,
 * and posted outputs are deregistered before disposeAll runs in the finally block.
 */
package com.zalvevio.genomics.base.algo.trim;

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
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.annotation.ReverseTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListSequenceConsumer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.paired.PairedSequenceListTools;
import com.zalvevio.api.free.datatypes.bioinformatics.trim.TrimAdapter;
import com.zalvevio.api.free.datatypes.bioinformatics.trim.TrimAdapterList;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.report.Report;
import com.zalvevio.api.genomics.base.algo.trim.AbstractTrimReportCalculator;
import com.zalvevio.api.genomics.base.algo.trim.TrimResult;
import com.zalvevio.api.genomics.base.algo.trim.Trimmer;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

@NonExclusive(minThreads = 1, maxThreads = -1)
public class TrimReadsAlgo extends Algo {
    public static long serialVersionUID = -8399168461062307535L;

    public static final String ALGO_KEY = "trim";
    public static final String ALGO_NAME = "Trim Reads";

    /**
     * Declared as a NucleotideSequenceSource, but calculate acts only on inputs that are a
     * NucleotideSequence or a NucleotideSequenceList; trimObject silently skips any other object
     * type.
     */
    public static final ChannelDescription<NucleotideSequenceSource> INPUT_SEQUENCES = ChannelDescription.create("Sequences", NucleotideSequenceSource.class, "sequences");
    public static final ChannelDescription<NucleotideSequenceList> OUTPUT_TRIMMED = ChannelDescription.create("Trimmed Sequences", NucleotideSequenceList.class, "trimmed-sequences");
    /**
     * Filled only when keep-orphans is set; alignParametersToChannelUse switches that parameter on
     * when this channel is in use.
     */
    public static final ChannelDescription<NucleotideSequenceList> OUTPUT_BROKEN_PAIRS = ChannelDescription.create("Trimmed (broken pairs)", NucleotideSequenceList.class, "trimmed-broken-pairs");
    public static final ChannelDescription<NucleotideSequenceList> OUTPUT_DISCARDED = ChannelDescription.create("Discarded Sequences", NucleotideSequenceList.class, "discarded-sequences");
    public static final ChannelDescription<Report> OUTPUT_REPORT = ChannelDescription.create("Report", Report.class, "report");

    // marks a sequence that was trimmed away completely
    private static final DoubleInt NO_TRIM_RESULT = new DoubleInt(-1, -1);
    /**
     * Shared by all instances and all worker threads; resolved once when the class loads.
     */
    private static final SequenceFactory sequenceFactory = FactoryManager.getInstance().getSequenceFactory();
    private static final SequenceListFactory sequenceListFactory = FactoryManager.getInstance().getSequenceListFactory();
    private static final SampleReportFactory reportFactory = FactoryManager.getInstance().getSampleReportFactory();
    /**
     * Steps used on the calling thread by trimSingleSequence and by the Trimmer from
     * createTrimmer; the batch tasks of the list paths build their own step lists instead.
     * calculate clears and refills this list, while createTrimmer only appends to it.
     */
    private final List<TrimMethod> trimSteps = CreateList.of();
    /**
     * Receives per-step counts, either directly from trimSingleSequence or merged from each
     * batch's own collector. calculate dereferences it without a null check, so it must be
     * non-null whenever calculate runs.
     */
    private final TrimStatisticsCollector statsCollector;

    /**
     * Used only on the calling thread, for status messages.
     */
    private final NumberFormat integerFormat = NumberFormat.getIntegerInstance();

    /**
     * Assigned only when read-through trimming is enabled; while null, TrimTask turns read-through
     * off, because useReadThrough requires the reverse statistics object. The detection pass fills
     * the forward object, and paired batches pass both objects to OverlapTrimmer.trimPass.
     */
    ReadThroughTrimStatistics readThroughForward;
    ReadThroughTrimStatistics readThroughReverse;

    /**
     * Set from the threads parameter in calculate. It fixes the pool size and also how many
     * batches are submitted in each round before the code waits for them.
     */
    private int threadCount = 1;

    /**
     * Constructor.
     * @param ec the application context in which the algo runs.
     */
    public TrimReadsAlgo(ApplicationContext ec) {
        // Supplies a fresh collector, so calculate always has a non-null one to reset and merge
        // into.
        this(ec, new TrimStatisticsCollector());
    }

    /**
     * Constructor.
     * @param ec the application context in which the algo runs.
     * @param collector an optional object recording what was trimmed.
     */
    public TrimReadsAlgo(ApplicationContext ec, TrimStatisticsCollector collector) {
        super(ec);
        this.statsCollector = collector;
        // One input channel and four output channels; the last three receive data only when their
        // parameters are on.
        addInputChannel(INPUT_SEQUENCES.createDefaultInputChannel());
        addOutputChannel(OUTPUT_TRIMMED.createDefaultOutputChannel());
        // optional outputs
        addOutputChannel(OUTPUT_BROKEN_PAIRS.createDefaultOutputChannel());
        addOutputChannel(OUTPUT_DISCARDED.createDefaultOutputChannel());
        addOutputChannel(OUTPUT_REPORT.createDefaultOutputChannel());
    }

    @Override
    protected AlgoParametersInterpreter getInterpreter(AlgoParameters p) {
        return new TrimInterpreter(p);
    }

    @Override
    public String getName() {
        return ALGO_NAME;
    }

    @Override
    public void alignParametersToChannelUse(Set<? extends ChannelDescription<?>> channels, Target<String> status) {
        // Writes the keep-trimmed, create-report and keep-orphans parameters through an
        // interpreter over this algo's parameters, so each optional output is produced exactly
        // when its channel is used.
        TrimInterpreter interpreter = new TrimInterpreter(getParameters());
        interpreter.keyKeepTrimmed.put(channels.contains(OUTPUT_DISCARDED));
        interpreter.keyCreateReport.put(channels.contains(OUTPUT_REPORT));
        interpreter.keyKeepOrphans.put(channels.contains(OUTPUT_BROKEN_PAIRS));
    }

    @Override
    public void checkParametersAndInput(Target<String> status) {
        super.checkParametersAndInput(status);
        // Only adapters set to trim the first or the second read of a pair impose a rule on the
        // input; adapters set to ALL are accepted with any input.
        List<TrimAdapter> adapters = getTrimAdapters(new TrimInterpreter(getParameters()));
        Set<TrimAdapter.ReadsOfPair> specificReadsOfPairs = EnumSet.of(TrimAdapter.ReadsOfPair.FIRST, TrimAdapter.ReadsOfPair.SECOND);
        String specificTrimAdapterNames = adapters.stream()
            .filter(adapter -> specificReadsOfPairs.contains(adapter.getReadsToTrim()))
            .map(TrimAdapter::getName)
            .collect(Collectors.joining(", "));
        // The inputs are inspected only when at least one pair-specific adapter exists.
        if (!specificTrimAdapterNames.isEmpty()) {
            // adapters for one read of a pair need paired input; collect the inputs holding single reads
            Iterator<? extends ClcObject> i = getInputObjectsIterator();
            StringJoiner invalidReads = new StringJoiner(", ");
            while (i.hasNext()) {
                ClcObject io = i.next();
                // A single sequence is always reported, as is a list that is not marked paired;
                // paired lists and other object types pass.
                if (io instanceof NucleotideSequence) {
                    invalidReads.add(io.getName());
                } else if (io instanceof NucleotideSequenceList) {
                    if (!PairedSequenceListTools.isPairedSequenceList(io)) {
                        invalidReads.add(io.getName());
                    }
                }
            }
            // For adapters named A and B with a single-read input x, the status gets "Trim
            // adapter(s) A, B are for paired reads." followed by a line naming x.
            if (invalidReads.length() > 0) {
                status.put("Trim adapter(s) " + specificTrimAdapterNames + " are for paired reads.\n" +
                        "Input element(s) " + invalidReads + " are single (unpaired) reads.");
            }
        }
    }

    @Override
    public void calculate(OutputHandler status, CallableExecutor exec) throws AlgoException, InterruptedException {
        TrimInterpreter interpreter = new TrimInterpreter(this.getParameters());
        // Validation against the inputs comes before any state is touched, so a rejected run
        // leaves trimSteps and the collector unchanged.
        interpreter.validate(getInputObjectsIterator());
        threadCount = interpreter.keyThreads.get();
        List<TrimAdapter> trimAdapters = getTrimAdapters(interpreter);
        // Posts one status line naming each adapter in brackets, for example "Using 2 Trim
        // Adapters: [a] [b] ".
        if (!trimAdapters.isEmpty()) {
            StringBuilder abbreviations = new StringBuilder();
            for (TrimAdapter x : trimAdapters) {
                abbreviations.append('[').append(x.getName()).append("] ");
            }
            status.postStatus("Using " + trimAdapters.size() + " Trim Adapters: " + abbreviations.toString(), this);
        }
        // The field outlives a single call, so it is emptied before the steps for this run are
        // added; resetCounters then lines the collector's counters up with these steps.
        trimSteps.clear();
        trimSteps.addAll(createTrimSteps(interpreter));
        statsCollector.resetCounters(trimSteps);

        // Without this branch both statistics fields stay as they were, and the paired tasks skip
        // read-through trimming when the reverse one is null.
        if (interpreter.doReadthroughTrimming()) {
            readThroughForward = new ReadThroughTrimStatistics();
            readThroughReverse = new ReadThroughTrimStatistics();
        }

        // statistics collector for sample report
        TrimSampleReportCalculator trimSampleReportCalculator = new TrimSampleReportCalculator();

        ////////////////////////////////////////////////////////////////////
        // Report
        TrimReportCalculator reportCalculator;
        // A null calculator means no report; each trim path checks for null before adding its
        // input.
        if (interpreter.isCreateReport()) {
            reportCalculator = new TrimReportCalculator(getApplicationContext());
            // The report calculator is given the reverse statistics object, which is null when
            // read-through trimming is off.
            reportCalculator.setReadThroughStatistics(readThroughReverse);
        } else {
            reportCalculator = null;
        }
        ////////////////////////////////////////////////////////////////////
        TemporaryObjectManager tmpMAn = new TemporaryObjectManager();
        // build up the trimmed sequences here
        SequenceListBuilder trimmedSequencesBuilder = sequenceListFactory.createBuilder();
        tmpMAn.registerCleanupable(trimmedSequencesBuilder);

        // build up the removed sequences here, if specifically requested
        SequenceListBuilder removedSequencesBuilder;
        // Null unless discarded reads are kept; the null is passed on as trimAborted, and every
        // path then skips collecting fully trimmed reads.
        if (interpreter.isKeepTrimmed()) {
            removedSequencesBuilder = sequenceListFactory.createBuilder();
            tmpMAn.registerCleanupable(removedSequencesBuilder);
        } else {
            removedSequencesBuilder = null;
        }
        try {
            // The first pass over the inputs only totals the counts, so each input's share of
            // progress can be weighted below.
            long totalSequenceCount = 0;
            for (Iterator<? extends ClcObject> i = getInputObjectsIterator(); i.hasNext(); ) {
                ClcObject input = i.next();
                long sequenceCount = SequenceTools.getSequenceCount(SequenceType.REGULAR, input);
                totalSequenceCount += sequenceCount;
            }
            //////////////////////////////////////////////////////////////////
            // read-through
            if (interpreter.doReadthroughTrimming()) {
                // Read-through detection takes 5% of the progress and must finish before trimming,
                // because the paired tasks read the statistics it gathers.
                Activity readThroughActivity = createChildActivity(status, "Read-through detection (pass 1)", getActivity(), 0.05);
                runReadthroughPass(readThroughActivity);
            }
            //////////////////////////////////////////////////////////////////
            // trimming
            Iterator<? extends ClcObject> i = getInputObjectsIterator();
            List<NucleotideSequenceList> trimmedSequenceListBuilder = new ArrayList<>();
            // A null list tells trimObject not to produce orphan outputs at all.
            List<NucleotideSequenceList> trimmedOrphansListBuilder = interpreter.isKeepOrphans() ? new ArrayList<>() : null;
            // Shared by all inputs: the three counters accumulate over the whole run, while each
            // trim path clears the length distributions at the start of its input.
            TrimStatistics2 totalStats = new TrimStatistics2();
            while (i.hasNext()) {
                ClcObject input = i.next();
                long sequenceCount = SequenceTools.getSequenceCount(SequenceType.REGULAR, input);
                String statusMessage = "Trimming " + input.getName() + " (" + StringTools.getCountString(sequenceCount, "sequence", integerFormat) + ")";
                // Trimming takes 90% of the progress, split by sequence count; with inputs of 300
                // and 700 sequences they get 0.27 and 0.63.
                Activity subActivity = createChildActivity(status, statusMessage, getActivity(), 0.9 * sequenceCount / totalSequenceCount);
                trimObject(input, subActivity,
                        trimmedSequenceListBuilder, trimmedOrphansListBuilder,
                        trimmedSequencesBuilder, tmpMAn,
                        totalStats, removedSequencesBuilder, reportCalculator, trimSampleReportCalculator);
            }
            // Single-sequence inputs all went into one builder, and the list is created only if at
            // least one of them survived trimming.
            if (trimmedSequencesBuilder.getSequenceCount() > 0) {
                // single input sequences are collected into one list; it is only created if it holds sequences
                NucleotideSequenceList trimmedList = (NucleotideSequenceList) trimmedSequencesBuilder.finish();
                tmpMAn.registerClcObject(trimmedList);
                trimmedList.startNoUndoBlock();
                // The combined list takes the name of its first sequence, which already carries
                // the "trimmed" tag from trimSingleSequence.
                trimmedList.setName(trimmedList.getSequenceIterator().next().getName());
                trimmedList.addTransientAnnotation("trim algo result", TrimResult.TRIMMED);
                trimmedList.endNoUndoBlock();
                trimmedSequenceListBuilder.add(trimmedList);
            }
            // After finish the builder is no longer needed and is released at once, not at
            // disposeAll.
            tmpMAn.disposeCleanupable(trimmedSequencesBuilder);
            storeResults(trimmedSequenceListBuilder, totalStats, "Trimmed reads");
            // Collects every object that will be posted, so that these objects can be deregistered
            // before posting and disposeAll does not dispose them.
            ArrayList<ClcObject> clcObjectsHandledByTemporaryOManager = new ArrayList<>(trimmedSequenceListBuilder);
            if (trimmedOrphansListBuilder != null) {
                // store output
                storeResults(trimmedOrphansListBuilder, totalStats, "Trimmed reads (broken pairs)");
                clcObjectsHandledByTemporaryOManager.addAll(trimmedOrphansListBuilder);
            }
            ////////////////////////////////////////////////////////////////////
            // discarded
            if (removedSequencesBuilder != null) {
                // The discarded list is named after the first input with a "discarded" tag, or
                // gets a fixed name when there are no inputs.
                NucleotideSequenceList result = (NucleotideSequenceList) removedSequencesBuilder.finish();
                tmpMAn.registerClcObject(result);
                String name;
                if (getInputObjectsCount() > 0) {
                    name = AlgoOutputNamingTools.createExtraTaggedName(getInputObjectsIterator().next().getName(), "discarded");
                } else {
                    name = "Discarded sequences";
                }
                annotateResultNamed(result, name, totalStats);
                result.startNoUndoBlock();
                result.addTransientAnnotation("trim algo result", TrimResult.NOT_TRIMMABLE);
                result.endNoUndoBlock();
                post(OUTPUT_DISCARDED, status, result, "Trimmed reads (discarded)");
                clcObjectsHandledByTemporaryOManager.add(result);
                // dispose of builder
                tmpMAn.disposeCleanupable(removedSequencesBuilder);
            }
            ////////////////////////////////////////////////////////////////////
            // report
            if (reportCalculator != null) {
                // Both report calculators draw their per-step data from the shared collector after
                // all inputs have been merged into it.
                trimSampleReportCalculator.addStats(statsCollector.toSampleReport());
                reportCalculator.addStats(statsCollector.finish());

                // The sample report is built with no progress tracking, and four trim sections are
                // added to it before it is wrapped into the final report.
                SampleReportBuilder reportBuilder = trimSampleReportCalculator.createReport(NullActivity.INSTANCE);
                SectionBuilder sectionBuilder = reportBuilder.createSectionBuilder("Trim report", "Information on what was trimmed and how");
                addReportSections(sectionBuilder);
                Report report = reportCalculator.buildSampleReport(reportBuilder.done(), "Trim_output");
                tmpMAn.registerClcObject(report);
                String reportName;
                if (getInputObjectsCount() > 0) {
                    String inputName = getInputObjectsIterator().next().getName();
                    reportName = AlgoOutputNamingTools.createExtraTaggedName(inputName, "trim report");
                } else {
                    reportName = "Trim report";
                }
                annotateResultNamed(report, reportName, totalStats);
                post(OUTPUT_REPORT, status, report, "Trimming report");
                clcObjectsHandledByTemporaryOManager.add(report);
            }
            ////////////////////////////////////////////////////////////////////
            if (totalStats.nucleotidesTrimmed == 0) {
                status.postMessage("No sequences were successfully trimmed. Please review your trimming options.", this);
            } else if (totalStats.sequencesTotal == totalStats.sequencesTrimmed) {
                status.postMessage("All sequences were trimmed. Please review your trimming options.", this);
            }
            // Deregistering happens before the outputs are posted; anything still registered, such
            // as builders or results left over after a failure, is disposed in the finally block.
            tmpMAn.deregisterClcObjects(clcObjectsHandledByTemporaryOManager);
            post(OUTPUT_TRIMMED, status, trimmedSequenceListBuilder, "Trimmed reads");

            if (trimmedOrphansListBuilder != null) {
                post(OUTPUT_BROKEN_PAIRS, status, trimmedOrphansListBuilder, "Trimmed reads (broken pairs)");
            }
        } finally {
            // Runs on success and on failure, releasing every builder, consumer and list still
            // held by the manager.
            tmpMAn.disposeAll();
            // finally, report as 100%
            getActivity().setProgress(1.0);
        }
    }

    /**
     * Runs only the first read-through pass: it feeds read pairs from paired lists into
     * OverlapTrimmer.initialPass with the forward statistics, and stops once about a million pairs
     * have been seen.
     */
    private void runReadthroughPass(Activity readThroughActivity) throws InterruptedException, AlgoException {
        int sampleCount = 0;
        int sampleSequenceCount = 0;
        // The first loop stops once the read count reaches the threshold and counts reads, while
        // the second loop stops on pairs; lists of 600,000 and 800,000 reads give a sampleCount of
        // 2.
        int thresholdCount = 1000000;
        int batchSize = 10_000;
        Iterator<? extends ClcObject> inputObjectsIterator = getInputObjectsIterator();
        while (inputObjectsIterator.hasNext() && sampleSequenceCount < thresholdCount) {
            ClcObject input = inputObjectsIterator.next();
            if (!(input instanceof NucleotideSequenceList)) {
                continue;
            }
            if (!PairedSequenceListTools.isPairedSequenceList(input)) {
                continue;
            }
            NucleotideSequenceList selected = (NucleotideSequenceList) input;
            sampleCount++;
            // size counts reads, not pairs, so the sampled share covers both mates.
            int n = selected.size();
            sampleSequenceCount += n;
        }
        inputObjectsIterator = getInputObjectsIterator();
        int readThroughSequenceCount = 0;
        while (inputObjectsIterator.hasNext() && readThroughSequenceCount < thresholdCount) {
            ClcObject next = inputObjectsIterator.next();
            if (!(next instanceof NucleotideSequenceList)) {
                continue;
            }
            if (!PairedSequenceListTools.isPairedSequenceList(next)) {
                continue;
            }
            NucleotideSequenceList selected = (NucleotideSequenceList) next;
            int sequenceCount = selected.size();
            // A new pool is created for each paired list and shut down in the finally block below.
            ExecutorService epool = Executors.newFixedThreadPool(threadCount);
            try {
                List<Future<Object>> futureList = CreateList.of();
                int index = 0;
                // The threshold is checked only between rounds, so one round of up to threadCount
                // batches can run past it.
                while (index < sequenceCount && readThroughSequenceCount < thresholdCount) {
                    for (int k = 0; k < threadCount && index < sequenceCount; k++) {
                        int n = Math.min(batchSize, sequenceCount - index);
                        // Each sampled list gets an equal 1/sampleCount share of the progress,
                        // split by batch size; a 10000-read batch from a 200,000-read list with
                        // two sampled lists weighs 0.025.
                        Activity subActivity = readThroughActivity.getChildActivity((double) n / sequenceCount / sampleCount);
                        // a batch must hold whole pairs
                        List<BasicSequence> currentStepData = selected.asIoListofBasicSequences().subList(index, index + n);
                        assert currentStepData.size() % 2 == 0;
                        // Adds pairs, not reads: a 10000-read batch adds 5000.
                        readThroughSequenceCount += currentStepData.size() / 2;
                        Future<Object> newStep = epool.submit((Callable<Object>) () -> {
                            Iterator<BasicSequence> iterator = currentStepData.iterator();
                            while (iterator.hasNext()) {
                                BasicSequence forward = iterator.next();
                                BasicSequence reverse = iterator.next();
                                // Reads are taken two at a time as forward and reverse mates; only
                                // the forward statistics object is updated in this pass.
                                OverlapTrimmer.initialPass(readThroughForward).trimPair(forward, reverse);
                            }
                            subActivity.setProgress(1);
                            // A stop request raised here surfaces later from future.get as an
                            // ExecutionException.
                            subActivity.checkStop();
                            return null;
                        });
                        futureList.add(newStep);
                        index += n;
                    }
                }
                // ensure that everything completes before continuing processing
                for (Future<Object> future : futureList) {
                    future.get();
                }
            } catch (ExecutionException e) {
                // unwrap the exception thrown by the task
                Throwable cause = e.getCause();
                // An interruption inside a task is rethrown as itself, so cancelling is not
                // reported as an algorithm failure; any other cause is wrapped in AlgoException.
                if (cause instanceof InterruptedException) {
                    throw (InterruptedException) cause;
                }
                throw new AlgoException(cause);
            } finally {
                // shutdownNow also interrupts batches still running when an earlier batch failed.
                epool.shutdownNow();
            }
        }
        readThroughActivity.setProgress(1.0);
    }

    /**
     * Adds four sections: the summary and the read-length sections present the per-input data
     * group, and the settings and detailed-results sections present the trim statistics group.
     */
    private static void addReportSections(SectionBuilder sb) {
        final List<GroupDefinition> keys = CreateList.of(reportFactory.createGroupDefinition(ReportItemTypeRegistry.TRIM_STATISTICS));
        final List<GroupDefinition> keys2 = CreateList.of(reportFactory.createGroupDefinition(ReportItemTypeRegistry.TRIM_INPUT_OBJECTS));
        {
            final Paragraph para = reportFactory.createParagraph(keys2, "TrimSummaryPresenter", createPresenterParameters());
            final String pheading = "Trim summary";
            final String pdesc = "This section summarizes trimming";
            sb.addSection(pheading, pdesc).addParagraph(para);
        }
        {
            final Paragraph para = reportFactory.createParagraph(keys2, "TrimReadLengthPresenter", createPresenterParameters());
            final String pheading = "Read length before/after trimming";
            final String pdesc = "";
            sb.addSection(pheading, pdesc).addParagraph(para);
        }
        {
            final Paragraph para = reportFactory.createParagraph(keys, "TrimSettingsPresenter", createPresenterParameters());
            final String pheading = "Trim settings";
            final String pdesc = "";
            sb.addSection(pheading, pdesc).addParagraph(para);
        }
        {
            final Paragraph para = reportFactory.createParagraph(keys, "DetailedTrimResultsPresenter", createPresenterParameters());
            final String pheading = "Detailed trim results";
            final String pdesc = "Detailed information on what was trimmed and how";
            sb.addSection(pheading, pdesc).addParagraph(para);
        }
    }

    private static PresenterParameters createPresenterParameters() {
        return reportFactory.createPresenterParameters();
    }

    /**
     * Makes an empty named list and gives it a history entry from the statistics counted so far;
     * the caller must register it with the temporary manager.
     */
    private NucleotideSequenceList createOutputList(String newName, TrimStatistics2 ts, String message) {
        NucleotideSequenceList newDiscardedList = sequenceListFactory.createEmptyNucleotideSequenceList();
        newDiscardedList.setName(newName);
        storeResults(CreateList.of(newDiscardedList), ts, message);
        return newDiscardedList;
    }

    /**
     * The order is fixed: quality, ambiguity, homopolymer, end trimming, fixed length, adapters,
     * and last the length filter, so the filter judges the region left after every trim. Each call
     * builds new step objects.
     */
    private List<TrimMethod> createTrimSteps(TrimInterpreter interpreter) {
        List<TrimMethod> steps = CreateList.of();
        if (interpreter.isQualityTrim()) {
            steps.add(new QualityTrimmer(interpreter.getQualityLimit()));
        }
        if (interpreter.isAmbiguousTrim()) {
            steps.add(new AmbiguityTrimmer(interpreter.getAmbiguousLimit()));
        }
        if (interpreter.isHomopolymerTrim()) {
            steps.add(new HomopolymerTrimmer(interpreter.isThreePrimeHomopolymerTrim(), interpreter.isFivePrimeHomopolymerTrim(), interpreter.getNucleotidesForHomopolymerTrimming()));
        }
        if (interpreter.isLeftTrim() || interpreter.isRightTrim()) {
            // A disabled end gets length 0, so enabling only the right end still yields one
            // TrimEnds step with a left trim of 0.
            int leftTrimLength = interpreter.isLeftTrim() ? interpreter.getLeftTrimNucleotides() : 0;
            int rightTrimLength = interpreter.isRightTrim() ? interpreter.getRightTrimNucleotides() : 0;
            steps.add(new TrimEnds(leftTrimLength, rightTrimLength));
        }
        if (interpreter.isFixedLengthTrim()) {
            steps.add(new TrimToLength(interpreter.getFixedLength(), interpreter.getSequenceEnd()));
        }
        List<TrimAdapter> trimAdapters = getTrimAdapters(interpreter);
        if (!trimAdapters.isEmpty()) {
            steps.add(new AdapterTrimmer(trimAdapters));
        }
        // filter
        if (interpreter.isUseMinReadLength() || interpreter.isUseMaxReadLength()) {
            int minReadLength = interpreter.isUseMinReadLength() ? interpreter.getMinReadsLength() : 0;
            // Without a maximum, the upper bound is Integer.MAX_VALUE, so only the minimum can
            // reject a read.
            int maxReadLength = interpreter.isUseMaxReadLength() ? interpreter.getMaxReadsLength() : Integer.MAX_VALUE;
            steps.add(new LengthFilter(minReadLength, maxReadLength));
        }
        return steps;
    }

    private List<TrimAdapter> getTrimAdapters(TrimInterpreter interpreter) {
        TrimAdapterList trimLinkers = interpreter.getTrimLinkers(getApplicationContext());
        // When no adapter list is configured an empty list is returned, so callers need no null
        // check.
        if (trimLinkers == null) {
            return Collections.emptyList();
        }
        return trimLinkers.getTrimLinkers();
    }

    /**
     * Routes one input by type, attaches the result tags and names, and guarantees one
     * trimmed-output entry per list input, and one orphan entry per list input when orphans are
     * kept. Single sequences add to the shared builder and add no list entry.
     */
    private void trimObject(final ClcObject input,
                            final Activity subActivity,
                            final List<NucleotideSequenceList> output,
                            final List<NucleotideSequenceList> orphanOutput,
                            final SequenceListBuilder removedSequences,
                            TemporaryObjectManager tmpMAn,
                            TrimStatistics2 ts,
                            SequenceListBuilder trimAborted,
                            AbstractTrimReportCalculator reportCalculator,
                            TrimSampleReportCalculator trimSampleReportCalculator) throws InterruptedException, AlgoException {
        if (input instanceof NucleotideSequence) {
            NucleotideSequence nis = (NucleotideSequence) input;
            // single sequences go into the shared builder of trimmed sequences
            trimSingleSequence(nis, removedSequences, ts, trimAborted, reportCalculator, trimSampleReportCalculator);
            subActivity.setProgress(1);
        } else if (input instanceof NucleotideSequenceList) {
            // The paired flag takes priority, since paired lists are also NucleotideSequenceLists.
            if (PairedSequenceListTools.isPairedSequenceList(input)) {
                NucleotideSequenceList nisl = (NucleotideSequenceList) input;
                Pair<NucleotideSequenceList, NucleotideSequenceList> result = trimPairedList(nisl, tmpMAn, subActivity, ts, trimAborted, reportCalculator, trimSampleReportCalculator);
                // The left side holds the intact pairs and the right side the reads whose mate was
                // removed.
                if (result.left() != null) {
                    result.left().startNoUndoBlock();
                    result.left().addTransientAnnotation("trim algo result", TrimResult.TRIMMED_PAIRS);
                    result.left().setName(AlgoOutputNamingTools.createExtraTaggedName(input.getName(), "trimmed pairs"));
                    // The paired-end status of the input is copied onto the result, so the trimmed
                    // pairs keep the same pairing as their input.
                    PairedSequenceListTools.copyPairedEndStatus(input, result.left());
                    result.left().endNoUndoBlock();
                    output.add(result.left());
                } else {
                    // handle case where there was no pairs left after trimming (or none to input!)
                    NucleotideSequenceList newEmptyList = createOutputList(AlgoOutputNamingTools.createExtraTaggedName(input.getName(), "trimmed pairs"), ts, "Trimmed pairs");
                    output.add(newEmptyList);
                    tmpMAn.registerClcObject(newEmptyList);
                }
                if (orphanOutput != null) {
                    if (result.right() != null) {
                        // re-use and annotate the list of orphaned reads
                        result.right().startNoUndoBlock();
                        result.right().addTransientAnnotation("trim algo result", TrimResult.ORPHANS);
                        result.right().setName(AlgoOutputNamingTools.createExtraTaggedName(input.getName(), "trimmed orphans"));
                        result.right().endNoUndoBlock();
                        orphanOutput.add(result.right());
                    } else {
                        // no orphans were left; add an empty list
                        NucleotideSequenceList newEmptyList = createOutputList(AlgoOutputNamingTools.createExtraTaggedName(input.getName(), "trimmed orphans"), ts, "Trimmed broken pairs");
                        orphanOutput.add(newEmptyList);
                        tmpMAn.disposeClcObject(result.right());
                        tmpMAn.registerClcObject(newEmptyList);
                    }
                }
                subActivity.setProgress(1);
            } else {
                // An unpaired list takes the batch path with paired set to false, so no reads end
                // up as orphans.
                NucleotideSequenceList nisl = (NucleotideSequenceList) input;
                NucleotideSequenceList result = trimSingleList(nisl, tmpMAn, subActivity, ts, trimAborted, reportCalculator, trimSampleReportCalculator);
                if (result != null) {
                    result.startNoUndoBlock();
                    result.addTransientAnnotation("trim algo result", TrimResult.TRIMMED);
                    result.setName(AlgoOutputNamingTools.createExtraTaggedName(input.getName(), "trimmed"));
                    result.endNoUndoBlock();
                    output.add(result);
                } else {
                    // handle case where there was no sequences left after trimming (or none to input!)
                    NucleotideSequenceList newEmptyList = createOutputList(AlgoOutputNamingTools.createExtraTaggedName(input.getName(), "trimmed"), ts, "Trimmed reads");
                    output.add(newEmptyList);
                    tmpMAn.registerClcObject(newEmptyList);
                }
                if (orphanOutput != null) {
                    // create and add empty sequence list marked as orphans (unpaired input has no orphans)
                    NucleotideSequenceList newEmptyList = createOutputList(AlgoOutputNamingTools.createExtraTaggedName(input.getName(), "trimmed orphans"), ts, "Trimmed broken pairs");
                    orphanOutput.add(newEmptyList);
                    tmpMAn.registerClcObject(newEmptyList);
                }
                subActivity.setProgress(1);
            }
        }
    }

    /**
     * Trims an unpaired list in rounds: up to threadCount batches of at most 10000 reads are
     * submitted, then all of them are drained in order before the next round. It returns null when
     * no read survived.
     */
    private NucleotideSequenceList trimSingleList(NucleotideSequenceList input,
                                                  TemporaryObjectManager tmpMAn,
                                                  Activity subActivity,
                                                  TrimStatistics2 ts,
                                                  SequenceListBuilder trimAborted,
                                                  AbstractTrimReportCalculator reportCalculator,
                                                  TrimSampleReportCalculator trimSampleReportCalculator) throws InterruptedException, AlgoException {
        // trimmed sequences are streamed into a consumer; the read group of the input is kept if it has one
        SequenceListFactory slf = sequenceListFactory;
        SequenceListSequenceConsumer consumer;
        if (hasReadGroup(input)) {
            consumer = slf.createSequenceConsumer(input.getReadGroup().createObject());
        } else {
            consumer = slf.createSequenceConsumer();
        }
        tmpMAn.registerCleanupable(consumer);
        // Only the length distributions are cleared; the counters keep accumulating over all
        // inputs.
        ts.reset();
        int n = input.size();
        final ExecutorService epool = Executors.newFixedThreadPool(threadCount);
        TrimInterpreter interpreter = new TrimInterpreter(this.getParameters());
        try {
            int index = 0;
            // With threadCount 4 and 95,000 reads, the first two rounds cover 40,000 reads each
            // and the third round covers 10,000 plus 5,000.
            while (index < n) {
                List<Future<TrimBatchResult>> futures = CreateList.of();
                int i = 0;
                while (i < threadCount && index < n) {
                    final int batchSize = 10000;
                    final int batchTasks = Math.min(batchSize, n - index);
                    final Activity taskStatus = subActivity.getChildActivity(batchTasks / (double) n);
                    ////////////////////////////////
                    List<BasicSequence> sl = input.asIoListofBasicSequences().subList(index, index + batchTasks);
                    // Every batch gets its own step objects, so no TrimMethod instance is used by
                    // two threads at once.
                    List<TrimMethod> tms = createTrimSteps(interpreter);
                    TrimReadsAlgo.TrimTask task = new TrimTask(sl, tms, taskStatus, false, null, null);
                    Future<TrimBatchResult> f = epool.submit(task);
                    futures.add(f);
                    index += batchTasks;
                    ++i;
                }
                // wait for all results and process them. These are partial batches that must be collected in the right order.
                for (Future<TrimBatchResult> f : futures) {
                    // The futures are read in submission order, so trimmed reads reach the
                    // consumer in input order even when the batches finish out of order.
                    TrimBatchResult tbr = f.get();
                    for (BasicSequence bs : tbr.singleReads) {
                        consumer.consume(bs);
                    }
                    if (trimAborted != null) {
                        for (BasicSequence bs : tbr.discardedReads) {
                            trimAborted.addSequence(bs);
                        }
                    }
                    // The counts and lengths of the batch go into ts, and its per-step counts go
                    // into the shared collector; both merges run only on this thread.
                    ts.merge(tbr.statistics);
                    statsCollector.merge(tbr.summary);
                    // Empties the batch's read buffers once they have been copied out, so that
                    // memory is freed before the next round.
                    tbr.cleanup();
                }
            }
        } catch (ExecutionException ex) {
            Throwable cause = ex.getCause();
            if (cause instanceof InterruptedException) {
                throw (InterruptedException) cause;
            }
            throw new AlgoException(cause);
        } finally {
            epool.shutdownNow();
        }
        // The consumer is deregistered before it is cleaned up or turned into a list, so
        // disposeAll cannot act on it a second time.
        tmpMAn.deregisterCleanupable(consumer);
        // The lengths seen for this input alone go to the report calculators, which is why ts was
        // reset at the start.
        trimSampleReportCalculator.addInputObject(input, ts.inputLengths, ts.outputLengths);
        if (reportCalculator != null) {
            reportCalculator.addInputObject(input, ts.inputLengths, ts.outputLengths);
        }
        // With nothing consumed the consumer is cleaned up and null is returned; trimObject then
        // supplies an empty named list.
        if (consumer.consumedSequenceCount() == 0) {
            consumer.cleanup();
            return null;
        }
        NucleotideSequenceList trimmedList = (NucleotideSequenceList) consumer.getSequenceList();
        tmpMAn.registerClcObject(trimmedList);
        return trimmedList;
    }

    /**
     * Run statistics: the two length distributions are cleared per input, while the three counters
     * are cleared only by creating a new object.
     */
    private static class TrimStatistics2 {
        /**
         * Holds every read length before trimming, and the length after trimming of each read that
         * survives.
         */
        private final FrequencyDistribution inputLengths = new FrequencyDistribution();
        private final FrequencyDistribution outputLengths = new FrequencyDistribution();
        private long nucleotidesTrimmed = 0;
        /**
         * Counts only reads removed completely, not reads that were merely shortened.
         */
        private long sequencesTrimmed = 0;
        private long sequencesTotal = 0;

        public TrimStatistics2() {
        }

        private void reset() {
            inputLengths.clear();
            outputLengths.clear();
        }

        /**
         * Adds both length distributions and all three counters of another object into this one;
         * each batch result is merged into the run's statistics this way.
         */
        private void merge(TrimStatistics2 other) {
            inputLengths.addAll(other.inputLengths);
            outputLengths.addAll(other.outputLengths);
            nucleotidesTrimmed += other.nucleotidesTrimmed;
            sequencesTrimmed += other.sequencesTrimmed;
            sequencesTotal += other.sequencesTotal;
        }

        @Override
        public String toString() {
            return "TrimStatistics [nucleotidesTrimmed=" + nucleotidesTrimmed + ", sequencesTrimmed=" + sequencesTrimmed + ", sequencesTotal=" + sequencesTotal + "]";
        }
    }

    /**
     * Trims a paired list in the same rounds as trimSingleList, but each batch sends whole pairs
     * to one consumer and lone survivors to a second one. It returns intact pairs on the left and
     * orphans on the right, either null when empty.
     */
    private Pair<NucleotideSequenceList, NucleotideSequenceList> trimPairedList(NucleotideSequenceList nisl,
                                                                                final TemporaryObjectManager tmpMAn,
                                                                                Activity subActivity,
                                                                                TrimStatistics2 ts,
                                                                                SequenceListBuilder trimAborted,
                                                                                AbstractTrimReportCalculator reportCalculator,
                                                                                TrimSampleReportCalculator trimSampleReportCalculator) throws InterruptedException, AlgoException {
        SequenceListFactory slf = sequenceListFactory;
        SequenceListSequenceConsumer consumer;
        SequenceListSequenceConsumer orphanConsumer;
        // Both consumers take a fresh object from the input's read group when it has one, so pairs
        // and orphans keep the read group.
        if (hasReadGroup(nisl)) {
            consumer = slf.createSequenceConsumer(nisl.getReadGroup().createObject());
            orphanConsumer = slf.createSequenceConsumer(nisl.getReadGroup().createObject());
        } else {
            consumer = slf.createSequenceConsumer();
            orphanConsumer = slf.createSequenceConsumer();
        }
        tmpMAn.registerCleanupable(consumer);
        tmpMAn.registerCleanupable(orphanConsumer);
        int n = nisl.size();
        ts.reset();
        int index = 0;
        final ExecutorService epool = Executors.newFixedThreadPool(threadCount);
        TrimInterpreter interpreter = new TrimInterpreter(this.getParameters());
        try {
            while (index < n) {
                List<Future<TrimBatchResult>> futures = CreateList.of();
                int i = 0;
                while (i < threadCount && index < n) {
                    final int batchSize = 10000;
                    final int batchTasks = Math.min(batchSize, n - index);
                    // With an even read count and a batch size of 10000 every batch is even; an
                    // odd list fails this check, or the TrimTask constructor, on its last batch.
                    assert batchTasks % 2 == 0 : batchTasks;
                    final Activity taskStatus = subActivity.getChildActivity(batchTasks / (double) n);
                    List<BasicSequence> sl = nisl.asIoListofBasicSequences().subList(index, index + batchTasks);
                    List<TrimMethod> tms = createTrimSteps(interpreter);
                    // Passes both read-through statistics objects; a null reverse one turns
                    // read-through off inside the task.
                    TrimReadsAlgo.TrimTask task = new TrimTask(sl, tms, taskStatus, true, readThroughForward, readThroughReverse);
                    Future<TrimBatchResult> f = epool.submit(task);
                    futures.add(f);
                    index += batchTasks;
                    assert index % 2 == 0 : index;
                    ++i;
                }
                // collect the batches in their original order
                for (Future<TrimBatchResult> f : futures) {
                    // Pairs and orphans are drained in batch order, so each mate stays next to its
                    // partner in the pairs list.
                    TrimBatchResult tbr = f.get();
                    for (BasicSequence e : tbr.singleReads) {
                        consumer.consume(e);
                    }
                    for (BasicSequence e : tbr.orphanReads) {
                        orphanConsumer.consume(e);
                    }
                    if (trimAborted != null) {
                        for (BasicSequence bs : tbr.discardedReads) {
                            trimAborted.addSequence(bs);
                        }
                    }
                    ts.merge(tbr.statistics);
                    statsCollector.merge(tbr.summary);
                    tbr.cleanup();
                }
            }
        } catch (ExecutionException ex) {
            Throwable cause = ex.getCause();
            if (cause instanceof InterruptedException) {
                throw (InterruptedException) cause;
            }
            throw new AlgoException(cause);
        } finally {
            epool.shutdownNow();
        }
        tmpMAn.deregisterCleanupable(consumer);
        // intact pairs form a paired list
        NucleotideSequenceList tmpSequences;
        if (consumer.consumedSequenceCount() == 0) {
            consumer.cleanup();
            tmpSequences = null;
        } else {
            tmpSequences = (NucleotideSequenceList) consumer.getSequenceList();
            // Only the intact-pairs list is marked paired, because mates stay adjacent there; the
            // orphan list is left unpaired.
            PairedSequenceListTools.setPairedSequenceList(tmpSequences);
            tmpMAn.registerClcObject(tmpSequences);
        }
        tmpMAn.deregisterCleanupable(orphanConsumer);
        NucleotideSequenceList tmpSequences2;
        if (orphanConsumer.consumedSequenceCount() == 0) {
            orphanConsumer.cleanup();
            tmpSequences2 = null;
        } else {
            tmpSequences2 = (NucleotideSequenceList) orphanConsumer.getSequenceList();
            tmpMAn.registerClcObject(tmpSequences2);
        }
        // Records this input's lengths, which cover both intact pairs and orphans.
        trimSampleReportCalculator.addInputObject(nisl, ts.inputLengths, ts.outputLengths);
        if (reportCalculator != null) {
            reportCalculator.addInputObject(nisl, ts.inputLengths, ts.outputLengths);
        }
        return Pair.of(tmpSequences, tmpSequences2);
    }

    private static boolean hasReadGroup(SequenceList nisl) {
        return nisl.getReadGroup() != null;
    }

    /**
     * Trims one sequence on the calling thread with the field's steps and the shared collector,
     * and adds the tagged result to the builder passed in. A read that is removed completely adds
     * nothing.
     */
    private void trimSingleSequence(NucleotideSequence s, SequenceListBuilder trimmedSequencesBuilder, TrimStatistics2 ts, SequenceListBuilder trimAborted, AbstractTrimReportCalculator trimReportCalculator, TrimSampleReportCalculator trimSampleReportCalculator) {
        ts.reset();
        DoubleInt goodRegion = findGoodRegion(s, ReadPairType.SINGLE, trimSteps, statsCollector);
        // Adds a copy of the read to the discarded list only when the read was removed completely
        // and a discarded list exists.
        addUntrimmedSequence(s, goodRegion, trimAborted);
        BasicSequence trimmedSeq = trimAndRecord(s, goodRegion, ts);
        trimSampleReportCalculator.addInputObject(s, ts.inputLengths, ts.outputLengths);
        if (trimReportCalculator != null) {
            trimReportCalculator.addInputObject(s, ts.inputLengths, ts.outputLengths);
        }
        if (trimmedSeq != null) {
            Sequence result;
            // The result is used as is when it is already a Sequence; otherwise it is wrapped, so
            // that it can be renamed.
            if (trimmedSeq instanceof Sequence) {
                result = (Sequence) trimmedSeq;
            } else {
                result = sequenceFactory.createSequence(trimmedSeq);
            }
            result.startNoUndoBlock();
            String origName = s.getName();
            result.setName(AlgoOutputNamingTools.createExtraTaggedName(origName, "trimmed"));
            result.endNoUndoBlock();

            trimmedSequencesBuilder.addSequence(result);
        }
    }

    /**
     * Creates a trimmer that applies the trim steps of the current parameters to single sequences.
     *
     * @return the trimmer
     */
    public Trimmer createTrimmer() {
        // Builds a Trimmer from the current parameters for callers outside calculate, sharing this
        // instance's trimSteps and collector.
        TrimInterpreter interpreter = new TrimInterpreter(this.getParameters());
        List<TrimAdapter> trimAdapters = getTrimAdapters(interpreter);
        // The Trimmer passes no read-pair type to the steps, so any adapter restricted to the
        // first or second read makes this throw.
        if (trimAdapters.stream().anyMatch(adapter -> adapter.getReadsToTrim() != TrimAdapter.ReadsOfPair.ALL)) {
            throw new IllegalStateException("Trim Adapters must be set to trim all reads");
        }
        // Appends to trimSteps without clearing them first; the collector's counters are then
        // reset to match.
        trimSteps.addAll(createTrimSteps(interpreter));
        if (statsCollector != null) {
            statsCollector.resetCounters(trimSteps);
        }
        return new Trimmer() {
            @Override
            public DoubleInt getGoodRegionBounds(BasicSequence bs) {
                // Returns null for a read removed completely, so callers never see the sentinel.
                DoubleInt result = findGoodRegion(bs, null, trimSteps, statsCollector);
                if (result == NO_TRIM_RESULT) {
                    return null;
                }
                // For a length of 100 and a reversed region (70, 20), this gives (80, 30): forward
                // positions 30 to 80 hold the bases that lie at 20 to 70 on the reverse
                // complement, and the n1 > n2 order still marks the region as reversed.
                if (result.n2 < result.n1) {
                    // reversed region: express it in forward coordinates
                    int tmp = result.n1;
                    result.n1 = bs.getLength() - result.n2;
                    result.n2 = bs.getLength() - tmp;
                }
                return result;
            }

            @Override
            public BasicSequence extractGoodRegion(BasicSequence bs, DoubleInt goodRegionBounds) {
                if (goodRegionBounds == null) {
                    return null;
                }
                // When the region covers the whole read, the same object is returned with nothing
                // copied.
                if (goodRegionBounds.n1 == 0 && goodRegionBounds.n2 == bs.getLength()) {
                    return bs;
                }
                if (goodRegionBounds.n2 < goodRegionBounds.n1) {
                    // Reads bounds (80, 30) as forward positions 30 to 80 and reverse-complements
                    // them, giving the bases that trimAndRecord would cut from the reverse
                    // complement.
                    BasicSequence revSeq = ReverseTools.createReverseComplement(sequenceFactory.createSubSequence(bs, goodRegionBounds.n2, goodRegionBounds.n1));
                    return revSeq;
                }
                return sequenceFactory.createSubSequence(bs, goodRegionBounds.n1, goodRegionBounds.n2);
            }
        };
    }

    /**
     * Cuts the good region out of s and records the statistics, returning null for a read removed
     * completely. A region with n1 greater than n2 is read as coordinates on the reverse
     * complement.
     */
    private static BasicSequence trimAndRecord(BasicSequence s, DoubleInt goodRegion, TrimStatistics2 ts) {
        int si = s.getLength();
        ts.sequencesTotal++;
        ts.inputLengths.add(si);
        // The sentinel is compared by reference, so only the object returned by findGoodRegion
        // counts as removed.
        if (goodRegion == NO_TRIM_RESULT) {
            // trimmed out, nothing to write
            ts.nucleotidesTrimmed += si;
            ts.sequencesTrimmed++;
            return null;
        } else if (goodRegion.n1 == 0 && goodRegion.n2 == s.getLength()) {
            // no trim was necessary
            BasicSequence bs=  sequenceFactory.createBasicSequence(s);
            ts.outputLengths.add(si);
            return bs;
        } else {
            // check if rev comp.
            BasicSequence result;
            // For a read of length 150 and the region (140, 10), the bases at 10 to 140 of the
            // reverse complement are kept, which gives 130 bases and counts 20 as trimmed.
            if (goodRegion.n1 > goodRegion.n2) {
                BasicSequence rc = sequenceFactory.createReverseComplement(s);
                result = sequenceFactory.createSubSequence(rc, goodRegion.n2, goodRegion.n1);
            } else {
                result = sequenceFactory.createSubSequence(s, goodRegion.n1, goodRegion.n2);
            }
            ts.outputLengths.add(result.getLength());
            ts.nucleotidesTrimmed += si - result.getLength();
            return result;
        }
    }

    /**
     * Starts from the whole read and lets each step narrow the region in place; the first step
     * that removes the read ends the loop and returns the shared sentinel. A fresh region is built
     * on every call, so callers may change it.
     */
    private static DoubleInt findGoodRegion(BasicSequence s, ReadPairType rp, List<TrimMethod> trimSteps, TrimStatisticsCollector tsc) {
        DoubleInt curIo = new DoubleInt(0, s.getLength());
        curIo.n1 = 0;
        curIo.n2 = s.getLength();
        for (TrimMethod trimMethod : trimSteps) {
            // The step gets the current region and may change it; each result is recorded when a
            // collector is given.
            TrimMethod.TrimResult2 result = trimMethod.trim(s, rp, curIo);
            if (tsc != null) {
                tsc.recordResult(trimMethod, result);
            }
            // Later steps are neither run nor counted for a read that is already removed.
            if (result.isCompletelyTrimmed()) {
                return NO_TRIM_RESULT;
            }
        }
        return curIo;
    }

    /**
     * Adds the trim history to the results; when there is one result per input, the metadata of each input is transferred to its result.
     */
    private <T extends ClcObject> void storeResults(List<T> newResults, TrimStatistics2 ts, String analysis) {
        // Adds history to each result; with more than one input and exactly one result per input,
        // result i also receives the metadata of input i. Three list inputs with three lists pair
        // up one to one, while a count that does not match only adds history.
        int nc = getInputObjectsCount();
        if (nc > 1 && newResults.size() == nc) {
            // collect input
            List<ClcObject> inputList = CreateList.from(getInputObjectsIterator());
            for (int i = 0; i < newResults.size(); ++i) {
                ClcObject newResult = newResults.get(i);
                newResult.startNoUndoBlock();
                annotateResult(newResult, ts);
                transferMetadataToAnalysisResult(CreateList.of(inputList.get(i)), newResult, analysis);
                newResult.endNoUndoBlock();
            }
        } else {
            for (T newResult : newResults) {
                annotateResult(newResult, ts);
            }
        }
    }

    /**
     * Keeps the object's current name.
     */
    private void annotateResult(ClcObject object, TrimStatistics2 ts) {
        annotateResultNamed(object, object.getName(), ts);
    }

    private void annotateResultNamed(ClcObject object, String name, TrimStatistics2 ts) {
        // Builds a history entry from the algo's parameters, without the keys that the interpreter
        // marks to ignore, and adds a comment with the three counts from ts. The new name and the
        // history are set inside one no-undo block.
        TrimInterpreter interpreter = new TrimInterpreter(this.getParameters());
        HistoryEntry he = AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects(object, this);
        Set<String> removeFromKeys = interpreter.getHistoryKeysToIgnore(false, getApplicationContext());
        interpreter.enrichHistoryEntryWithRelevantParameters(he, removeFromKeys, getApplicationContext());
        NumberFormat nf = NumberFormat.getIntegerInstance();
        StringBuilder strb = new StringBuilder();
        strb.append("Processed a total of ");
        strb.append(StringTools.getCountString(ts.sequencesTotal, "sequence", nf)).append(".").append(Platform.getLineSeparator());
        strb.append(StringTools.getCountString(ts.sequencesTrimmed, "sequence", nf)).append(" have been completely removed during trimming.").append(Platform.getLineSeparator());
        strb.append(StringTools.getCountString(ts.nucleotidesTrimmed, "nucleotide", nf)).append(" have been trimmed, altogether.");
        he.setComment(strb.toString());
        object.startNoUndoBlock();
        object.setName(name);
        object.addHistory(he);
        object.endNoUndoBlock();
    }

    /**
     * Marks the named step on the activity, posts it as status and returns a child holding the
     * given share of the progress. A null activity is returned as null, with no status posted.
     */
    private final Activity createChildActivity(OutputHandler handler, final String subActivityName, Activity activity, double prog) throws InterruptedException {
        if (activity != null) {
            // A stop request is honoured before each new step starts.
            activity.checkStop();
            activity.setCurrentActivity(subActivityName);
            handler.postStatus(subActivityName, this);
            activity = activity.getChildActivity(prog);
        }
        return activity;
    }

    /**
     * Holds what one batch produced: surviving reads, orphans, copies of removed reads, and
     * statistics kept apart from the shared ones, so batches never write to common state while
     * they run.
     */
    private static class TrimBatchResult implements Cleanupable {
        public TrimBatchResult(List<TrimMethod> trimMethods) {
            // The batch's collector gets counters for exactly the steps this batch uses, so its
            // results can be merged into the shared collector.
            summary.resetCounters(trimMethods);
        }

        private final List<BasicSequence> singleReads = CreateList.of();
        private final List<BasicSequence> orphanReads = CreateList.of();
        private final List<BasicSequence> discardedReads = CreateList.of();
        private final TrimStatistics2 statistics = new TrimStatistics2();
        private final TrimStatisticsCollector summary = new TrimStatisticsCollector();

        @Override
        public void cleanup() {
            singleReads.clear();
            orphanReads.clear();
            discardedReads.clear();
        }
    }

    /**
     * Trims one batch on a pool thread, either reads one by one or consecutive pairs, and returns
     * a TrimBatchResult; it writes to no field of the algo.
     */
    private static class TrimTask implements Callable<TrimBatchResult> {
        public TrimTask(List<BasicSequence> subList, List<TrimMethod> trimMethods, Activity activity, boolean paired,
                        ReadThroughTrimStatistics rts1, ReadThroughTrimStatistics rts2) {
            // Paired batches must hold whole pairs, because runPairs takes two reads at a time.
            if (paired && subList.size() % 2 != 0) {
                throw new IllegalArgumentException("A paired list is not allowed to have odd size, size was " + subList.size());
            }
            this.sequences = subList;
            this.activity = activity;
            this.steps = trimMethods;
            this.paired = paired;
            // Read-through is used only for paired batches, and only when the reverse statistics
            // exist.
            this.useReadThrough = paired && rts2 != null;
            this.forwardDetector = rts1;
            this.reverseDetector = rts2;
        }

        private final List<BasicSequence> sequences;
        private final Activity activity;
        private final List<TrimMethod> steps;
        private final boolean paired;
        private final boolean useReadThrough;
        private final ReadThroughTrimStatistics forwardDetector;
        private final ReadThroughTrimStatistics reverseDetector;

        @Override
        public TrimReadsAlgo.TrimBatchResult call() throws Exception {
            TrimBatchResult result;
            if (paired) {
                result = runPairs();
            } else {
                result = runSingles();
            }
            // A stop request after the batch makes the future fail, and the caller turns that into
            // an InterruptedException.
            activity.checkStop();
            activity.setProgress(1.0);
            return result;
        }

        private TrimBatchResult runSingles() {
            TrimBatchResult result = new TrimBatchResult(steps);
            for (BasicSequence s : sequences) {
                DoubleInt goodRegion = findGoodRegion(s, ReadPairType.SINGLE, steps, result.summary);
                // A removed read is copied into the discarded buffer; the caller keeps those
                // copies only when a discarded list exists.
                if (goodRegion == NO_TRIM_RESULT) {
                    result.discardedReads.add(sequenceFactory.createBasicSequence(s));
                }
                BasicSequence trimmedSequence = trimAndRecord(s, goodRegion, result.statistics);
                if (trimmedSequence != null) {
                    result.singleReads.add(trimmedSequence);
                }
            }
            return result;
        }

        private TrimBatchResult runPairs() throws Exception {
            if (sequences.size() % 2 != 0) {
                throw new AlgoException("Trying to process an odd number of paired reads");
            }
            TrimBatchResult result = new TrimBatchResult(steps);
            Iterator<BasicSequence> iterator = sequences.iterator();
            while (iterator.hasNext()) {
                BasicSequence r1 = iterator.next();
                BasicSequence r2 = iterator.next();
                // Each mate's region is found on its own, with its position in the pair given to
                // the steps.
                DoubleInt b1 = findGoodRegion(r1, ReadPairType.FIRST_IN_PAIR, steps, result.summary);
                DoubleInt b2 = findGoodRegion(r2, ReadPairType.SECOND_IN_PAIR, steps, result.summary);
                if (useReadThrough) {
                    // A new overlap trimmer is made for every pair and reads the statistics
                    // gathered in the detection pass.
                    OverlapTrimmer sharedLinkerLengthSharing = OverlapTrimmer.trimPass(forwardDetector, reverseDetector);
                    sharedLinkerLengthSharing.trimPair(r1, r2);
                    if (sharedLinkerLengthSharing.isTrimmed()) {
                        // restrict the good regions of both reads to what read-through trimming leaves
                        sharedLinkerLengthSharing.narrowTrimRange(b1);
                        sharedLinkerLengthSharing.narrowLinkerRange(b2);
                    }
                }
                if (b1 == NO_TRIM_RESULT) {
                    result.discardedReads.add(sequenceFactory.createBasicSequence(r1));
                }
                if (b2 == NO_TRIM_RESULT) {
                    result.discardedReads.add(sequenceFactory.createBasicSequence(r2));
                }
                BasicSequence sb1 = trimAndRecord(r1, b1, result.statistics);
                BasicSequence sb2 = trimAndRecord(r2, b2, result.statistics);

                // When both mates survive they are added together in r1, r2 order; when only one
                // survives it becomes an orphan, and when neither survives only the discarded
                // copies remain.
                if (sb1 != null && sb2 != null) {
                    result.singleReads.add(sb1);
                    result.singleReads.add(sb2);
                } else {
                    // orphans
                    if (sb1 != null) {
                        result.orphanReads.add(sb1);
                    }
                    if (sb2 != null) {
                        result.orphanReads.add(sb2);
                    }
                }
            }
            return result;
        }
    }

    @Override
    public String getClassKey() {
        return ALGO_KEY;
    }

    @Override
    public double getVersion() {
        return 2.4;
    }

    /**
     * Adds a copy of s to the discarded builder only when a builder exists and the region is the
     * removal sentinel.
     */
    private static void addUntrimmedSequence(BasicSequence s, DoubleInt calculateGoodRegion, SequenceListBuilder trimAborted) {
        if (trimAborted != null && calculateGoodRegion == NO_TRIM_RESULT) {
            trimAborted.addSequence(sequenceFactory.createBasicSequence(s));
        }
    }

    /**
     * Registers a parameter migration from 1.13 to 2.1 for this algo key; it reports an error when
     * an old option that cannot be carried over was enabled.
     */
    public static void registerMigrations() {
        AlgoParameterMigration m = new AlgoParameterMigration(1.13, 2.1) {
            @Override
            protected boolean doMigrate(AlgoParameters parameters, Target<String> status) {
                // Only parameter sets that contain the old key are looked at; the value is checked
                // only when the key is present.
                if (!parameters.asMapForKeys(Collections.singleton("TrimInterpreter: UKEY_INCLUDE_REVERSED")).isEmpty()) {
                    // an enabled option cannot be carried over, so it is reported as an error
                    Parameter par = parameters.getBooleanParameter("TrimInterpreter: UKEY_INCLUDE_REVERSED");
                    if (Boolean.TRUE.equals(par.getValue())) {
                        status.put("Error: '" + par.getShortDescription() + "' was previously enabled. This option cannot be migrated.");
                        // Returns true only after posting the error; every other case returns
                        // false.
                        return true;
                    }
                }
                return false;
            }
        };
        MigrationRegistry.registerMigration(TrimReadsAlgo.ALGO_KEY, m);
    }
}
