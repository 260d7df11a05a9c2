/*
 * Runs read quality control as a platform algorithm: checkParametersAndInput validates the
 * settings and gathers the inputs, and calculate then builds the analysis, the reports and an
 * optional duplicate list. Before calculate, checkParametersAndInput must fill the shared fields
 * algoParams, algoInput and singleSequences, which calculate and its helpers read, and calculate
 * sets the handler that tellUser needs. Lone nucleotide sequences are merged into one list, so the
 * analysis works only on lists. Loading the class also registers a combined-report section builder
 * and two sample summaries, total reads and average read length, which read numbers back from a
 * finished report's summary table.
 */
package com.zalvevio.genomics.base.algo.qc.report.algo;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.KnownEndIterator;
import com.zalvevio.api.base.algorithm.KnownEndIteratorProvider;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.interpreters.NgsQcReportAlgoParameters;
import com.zalvevio.api.base.algorithm.resource.Exclusive;
import com.zalvevio.api.base.algorithm.resource.Streaming;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.localization.ClcLocalizable;
import com.zalvevio.api.clc.report.combine.SectionBuilderRegistry;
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
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequenceSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListBuilder;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.DefaultPermissionController;
import com.zalvevio.api.free.datatypes.report.Report;
import com.zalvevio.api.free.datatypes.report.identifier.ReportIdentifier;
import com.zalvevio.api.genomics.base.algo.qc.NgsQcReportIdentifiers;
import com.zalvevio.genomics.base.algo.qc.analysis.NgsQcAnalysis;
import com.zalvevio.genomics.base.algo.qc.analysis.NgsQcAnalysisCalculator;
import com.zalvevio.genomics.base.algo.qc.report.NgsQcReportCalculator;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

/**
 * Takes DNA sequences and sequence lists with sequences. Analyses and summarizes the sequences.
 * 
 */
@Streaming
@Exclusive
public class NgsQcReportAlgo extends Algo implements DefaultPermissionController {

    public static final String NAME = "QC for Sequencing Reads";
    public static final String NAME_KEY = "ngs_qc_report_name";
    public static final String ID = "sequencing_qc_report";

    /**
     * Calling this loads the class, so the static block below runs and its registrations are in
     * place before any combined report or sample summary looks for them.
     */
    public static void touch() { // A method to enforce class initialization.
    }

    public static long algoVersionUID = 310708442703662L;

    /** The name in sentence case, used in combined reports. */
    public static final String NAME_FOR_COMBINE_REPORT = SectionBuilderUtils.toSentenceCase(NAME);

    /** Input channel for DNA sequences and sequence lists with sequences inside. */
    public static final ChannelDescription<NucleotideSequenceSource> INPUT_SEQUENCE_LIST = new ChannelDescription<NucleotideSequenceSource>(
            "Sequence Lists", 
            "Sequence lists", 
            NucleotideSequenceSource.class, 
            "sequence-lists");
    
    public static final ChannelDescription<Report> OUTPUT_PLOT_REPORT = new ChannelDescription<Report>(
            "Graphical Report", 
            "Report with summaries and plots", 
            Report.class, 
            "qc-plot-reports");
    
    public static final ChannelDescription<Report> OUTPUT_TEXT_REPORT = new ChannelDescription<Report>(
            "Supplementary Report", 
            "Supplementary report with all numbers for the graph",
            Report.class, 
            "qc-text-reports");
    
    public static final ChannelDescription<SequenceList> OUTPUT_DUPLSEQ_LIST = new ChannelDescription<SequenceList>(
            "Duplicated Sequences", 
            "Duplicated Sequences",
            SequenceList.class, 
            "qc-duplseq-list");
    
    /** Report handler. */
    private OutputHandler handler;
    /**
     * Lists to analyse, rebuilt by each checkParametersAndInput call; a merged list of lone
     * sequences, if any, is always the last entry.
     */
    private List<SequenceList> algoInput;
    /** Parameters for quality control algorithm. */
    private NgsQcReportAlgoParameters algoParams;
    /** Sequence list with single sequences. */
    private NucleotideSequenceList singleSequences;

    static {
        // Runs once per class load, which touch() can force; both report identifiers are
        // registered together as duplicated reports for combined reports.
        QCReadsSectionBuilder.registerQCReadsSectionBuilder();
        SectionBuilderRegistry.registerDuplicatedReports(List.of(NgsQcReportIdentifiers.GRAPHICAL, NgsQcReportIdentifiers.SUPPLEMENTARY));

        SampleReportSummaryRegistry registry = SampleReportSummaryRegistry.getInstance();
        // The two entries are the singleton instances held by the nested registrant classes, so
        // each summary is registered exactly once.
        registry.register(TotalSequencesReportSummaryRegistrant.TOTAL_SEQUENCES);
        registry.register(AverageReadLengthReportSummaryRegistrant.AVERAGE_LENGTH);
    }

    /**
     * Constructor.
     * @param aContext The application context to use.
     */
    public NgsQcReportAlgo(ApplicationContext aContext, ClcLocalizable localizable) {
        // Adds one input channel and three output channels; calculate later posts each output to
        // the channel whose description matches.
        super(aContext, localizable);
        addInputChannel(INPUT_SEQUENCE_LIST.createDefaultInputChannel());
        addOutputChannel(OUTPUT_PLOT_REPORT.createDefaultOutputChannel());
        addOutputChannel(OUTPUT_TEXT_REPORT.createDefaultOutputChannel());
        addOutputChannel(OUTPUT_DUPLSEQ_LIST.createDefaultOutputChannel());
    }
    public NgsQcReportAlgo(ApplicationContext aContext) {
        // Passes a null localizable to the two-argument constructor.
        this(aContext, null);
    }

    @Override
    public String getName() {
        // NAME_KEY is looked up with the English NAME passed alongside it as the default.
        return getString(NAME_KEY, NAME);
    }

    @Override
    public String getClassKey() {
        // The same ID also prefixes the class keys of the summary registrants below, through
        // generateClassKey.
        return ID;
    }

    @Override
    public double getVersion() {
        return 0.2;
    }


    @Override
    public void alignParametersToChannelUse(Set<? extends ChannelDescription<?>> usedChannels, Target<String> alignmentProblems) {
        // The interpreter wraps the current parameters, and the three output flags are set from
        // which output channels are actually in use.
        NgsQcReportAlgoParameters p = new NgsQcReportAlgoParameters(getParameters());

        // Membership is tested on class keys, so a channel counts as used whenever its key
        // matches, whichever description object was passed.
        Set<String> usedChannelsClasskeys = usedChannels.stream().map(ChannelDescription::getClassKey).collect(Collectors.toSet());

        p.createDuplSeqList.put(usedChannelsClasskeys.contains(OUTPUT_DUPLSEQ_LIST.getClassKey()));
        p.createGraphicalReport.put(usedChannelsClasskeys.contains(OUTPUT_PLOT_REPORT.getClassKey()));
        p.createTextualReport.put(usedChannelsClasskeys.contains(OUTPUT_TEXT_REPORT.getClassKey()));
        
    }
    @Override
    protected AlgoParametersInterpreter getInterpreter(final AlgoParameters parameters) {
        // Every parameter read in this class goes through this same interpreter type.
        return new NgsQcReportAlgoParameters(parameters);
    }
    

    @Override
    public void checkParametersAndInput(final Target<String> msgs) {

        // The handler is cleared here and set again only in calculate, so tellUser cannot be used
        // during the check.
        this.handler = null;
        
        algoParams = new NgsQcReportAlgoParameters(super.getParameters());
        // Only the two report flags are tested; a run that would produce just the duplicate list
        // still gets this message.
        if (!algoParams.createGraphicalReport.get() && !algoParams.createTextualReport.get()) {
            msgs.put("At least one report type (graphical or textual) needs to enabled.");
        }
        
        // Starts a fresh input list on every check, so lists from an earlier check are not
        // analysed again.
        algoInput = new ArrayList<SequenceList>();
        // Go through input files, separate nucleotide sequences from nucleotide sequence lists
        final KnownEndIteratorProvider<? extends ClcObject> inputIteratorProvider = super.getInputObjectsIteratorProvider();
        final KnownEndIterator<? extends ClcObject> inputIterator = inputIteratorProvider.iterator();

        // Collects the lone sequences, one copy from createObject per input object, so they can be
        // analysed as a single list.
        final SequenceListBuilder listBuilder = FactoryManager.getInstance().getSequenceListFactory().createBuilder();
        
        while (inputIterator.hasNext()) {
            final ClcObject clcObject = (ClcObject) inputIterator.next();
            if (!(clcObject instanceof NucleotideSequenceSource)) {
                // The first object that is not a nucleotide source ends the check at once with a
                // single message, and any objects after it are not examined.
                msgs.put("data set " + clcObject.getName() + " is not a DNA sequence or DNA sequence-list.");
                return;
            } 
            // A nucleotide source that is neither a single sequence nor a sequence list passes
            // without error but is not added to the analysis.
            if (clcObject instanceof NucleotideSequence) {
                listBuilder.addSequence((BasicSequence) clcObject.createObject());
            } else if (clcObject instanceof NucleotideSequenceList) {
                algoInput.add((SequenceList) clcObject);
            }
        }

        // With no lone sequences nothing is added here, and the input consists of the given lists
        // only.
        if (listBuilder.getSequenceCount() > 0) {
            // Single sequences are analysed together as one list
            singleSequences = (NucleotideSequenceList) listBuilder.finish();
            algoInput.add(singleSequences);
        } 
        // This happens only when every input was skipped, for example a run whose sole inputs are
        // neither single sequences nor lists.
        if (algoInput.isEmpty()) {
            msgs.put("Aborting process due to no input.");
            return;
        }
    }
    
    @Override
    public void calculate(final OutputHandler handler, final CallableExecutor objectModificationExecutor) throws AlgoException, InterruptedException {
    	try {
            this.handler = handler;
            // Built from algoParams and algoInput, so it relies on checkParametersAndInput having
            // run first.
            final NgsQcAnalysisCalculator ngsQcAnalysisCalculator = getNgsQcAnalysisCalculator();
            // Calculate all the QC statistics
            final long cumSeqCountInInputSeqLists = ngsQcAnalysisCalculator.getCumSeqCountInInputSeqLists();
            // Counts with a plural-aware string and integer grouping, for example "Analyzing
            // 1,250,000 sequences".
            tellUser("Analyzing " + StringTools.getCountString(
                    cumSeqCountInInputSeqLists,
                    "sequence",
                    NumberFormat.getIntegerInstance()
                    ));
            // Polls the activity for a stop request before the multi-threaded analysis begins.
            super.getActivity().checkStop();
            
            // The QC report calculator needs to get hold of the NgsQcAnalysis object
            // All other required information is contained in that object
            final ExecutorService threadPool = Executors.newFixedThreadPool(Platform.getMaxProcessorCount());
            NgsQcAnalysis ngsQcAnalysis = null;
            try {
                ngsQcAnalysis = ngsQcAnalysisCalculator.calculate(threadPool, super.getActivity());
            } finally {
                // Runs whether the analysis finishes, fails or is interrupted, so worker threads
                // are stopped on every exit path.
                threadPool.shutdownNow();
            }
            
            // Tell user that very long sequences have been truncated.
            // Check whether there are any large sequences
            if (ngsQcAnalysis.existsLongSequence()) {
                // Reported only when the finished analysis flags a long sequence; the figure in
                // the text is a literal written into the message.
                tellUser("Warning: One or more long sequences are present. "
                        + "These sequences will be truncated such that only the first " + 
                        NumberFormat.getIntegerInstance().format(100000L) + " bases will be considered.");
            }

            // Flags are read once here, and the same values decide which reports are computed and
            // which outputs are posted.
            final boolean createPlotReport = algoParams.createGraphicalReport.get();
            final boolean createTextReport = algoParams.createTextualReport.get();
            final boolean createDuplSeqList = algoParams.createDuplSeqList.get();

            tellUser("Compiling reports");
            // Get hold of the history entry and construct the QC report calculator
            final HistoryEntry historyEntry = getHistoryEntry();
            // The report calculator gets the finished analysis and the history entry, and
            // calculateReports is called before any getter below.
            final NgsQcReportCalculator reportCalculator = new NgsQcReportCalculator(ngsQcAnalysis, historyEntry);
            // Only the enabled report kinds are computed, which is why each getter below is called
            // only under its matching flag.
            reportCalculator.calculateReports(createPlotReport, createTextReport);
            
    
            if (createPlotReport) {
                // Each output is both handed to the handler and posted to its own output channel.
                handler.postOutputObjects(Arrays.asList(reportCalculator.getPlotReport()), this);
                postToChannel(OUTPUT_PLOT_REPORT, reportCalculator.getPlotReport());
    
            }
            if (createTextReport) {
                handler.postOutputObjects(Arrays.asList(reportCalculator.getTextReport()), this);
                postToChannel(OUTPUT_TEXT_REPORT, reportCalculator.getTextReport());
            }
            if (createDuplSeqList) {
                // Taken from the report calculator even when neither report was requested.
                final SequenceList duplSeqList = reportCalculator.getDuplicateSequenceList();
                handler.postOutputObjects(Arrays.asList(duplSeqList), this);
                postToChannel(OUTPUT_DUPLSEQ_LIST, duplSeqList);
            }
        } finally {
            // Runs on every exit from calculate, failed runs included; the increase and decrease
            // leave the usage count where it started.
            if (singleSequences != null) {
                // we need to hack the completed state of the object
                singleSequences.increaseUsage();
                singleSequences.decreaseUsage();
            }
            
        }
    }

    /**
     * Convenience method for posting messages.
     * @param msg Input {@link String} message.
     */
    private void tellUser(final String msg) {
        // Needs the handler set by calculate, so it can be called only from within calculate.
        handler.postStatus(msg, this);
        // The same text is shown as the status message and as the current activity.
        super.setCurrentActivity(msg);
    }

    /**
     * Creates {@link NgsQcAnalysisCalculator}.
     * @return {@link NgsQcAnalysisCalculator}.
     */
    private NgsQcAnalysisCalculator getNgsQcAnalysisCalculator() {
        // Get hold of the information required
        final int kmerLength = algoParams.kmerLength.get();
        final int maxDictSize = algoParams.duplicatedSequencesDictSize.get();
        final int hashFocus = algoParams.duplicatedSequencesHashFocus.get();
        // Settings are read from algoParams on every call, and the calculator receives the input
        // list itself, merged lone sequences included.
        return new NgsQcAnalysisCalculator(algoInput, kmerLength, maxDictSize, hashFocus);
    }

    /**
     * Gets hold of the history entry and references for this algorithm.
     * @return The history entry for the algorithm.
     */
    private HistoryEntry getHistoryEntry() {
        // Every analysed list, including the merged list of lone sequences, is recorded as
        // referred to by the history entry.
        final HistoryEntry entry = AlgoHistoryTools.createHistoryEntry(this);
        entry.addReferredObjects(algoInput.toArray(new ClcObject[algoInput.size()]));
        // All parameters are written into the entry, not only those that differ from defaults.
        algoParams.enrichHistoryEntryWithAllParameters(entry, super.getApplicationContext());
        return entry;
    }
    
    /**
     * Shared base of the two summaries: both apply to the supplementary and graphical reports and
     * appear under the sentence-case algorithm name, while each subclass supplies its own key,
     * label, default operator and evaluation.
     */
    private static abstract class NgsQcSampleReportSummaryRegistrant implements SampleReportSummaryRegistrant {
        protected static String generateClassKey(String localKey) {
            // Combines the algorithm ID with the local key, so summary keys from this algorithm
            // stay apart from those of others using the same local key.
            return SummaryClassKeys.getSummaryRegistrantClassKey(ID, localKey);
        }
        @Override
        public List<? extends ReportIdentifier> getReportIdentifiers() {
            return List.of(NgsQcReportIdentifiers.SUPPLEMENTARY, NgsQcReportIdentifiers.GRAPHICAL);
        }
        @Override
        public String getReportTypeName() {
            return NAME_FOR_COMBINE_REPORT;
        }
    }
    
    public static class TotalSequencesReportSummaryRegistrant extends NgsQcSampleReportSummaryRegistrant {
        /**
         * Single shared instance; the outer class's static block registers this object.
         */
        public static final NgsQcSampleReportSummaryRegistrant TOTAL_SEQUENCES = new TotalSequencesReportSummaryRegistrant();
        
        /**
         * Built from the local key "total_sequences" through the shared helper.
         */
        public static final String CLASS_KEY = generateClassKey("total_sequences");
        public static final String SUMMARY_NAME = "Number of reads in data set";

        @Override
        public String getClassKey() {
            return CLASS_KEY;
        }

        @Override
        public String getNameForReport() {
            return SUMMARY_NAME;
        }

        @Override
        public SampleReportSummaryOperator getDefaultOperator() {
            // Greater-or-equal is the default comparison for a read-count threshold.
            return SampleReportSummaryOperator.GREATER_EQUALS;
        }

        @Override
        public SampleReportSummaryEvaluation evaluate(SummaryElementCalculatorInput input) {
            ReportQuerying querying = input.getReportQuerying();
            // A report without the QC summary table yields the NULL_INSTANCE sentinel instead of a
            // table.
            ReportTableQuerying qcSummary = querying.tryForTable(NgsQcReportIdentifiers.SUMMARY);
            if (qcSummary != ReportTableQuerying.NULL_INSTANCE) {
                try {
                    // The read count comes from the SEQ_NO entry of the summary table, and any
                    // query failure turns into an unavailable result.
                    Long totalSequences = QCReadsSectionBuilder.extractNumber(qcSummary, NgsQcReportIdentifiers.SEQ_NO);
                    return NumericSummaryEvaluations.evaluateLong(input, totalSequences);
                } catch (ReportQueryingException ex) {
                    return SampleReportSummaryEvaluation.unavailable();
                } 
            }
            // Reached when the summary table is absent, so reports of other kinds give no value
            // instead of an error.
            return SampleReportSummaryEvaluation.unavailable();
        } 
    }
    
    /**
     * Private, but reachable through its AVERAGE_LENGTH constant, which the outer static block
     * registers.
     */
    private static class AverageReadLengthReportSummaryRegistrant extends NgsQcSampleReportSummaryRegistrant {
        public static final NgsQcSampleReportSummaryRegistrant AVERAGE_LENGTH = new AverageReadLengthReportSummaryRegistrant();
        
        public static final String CLASS_KEY = generateClassKey("average_length");
        public static final String SUMMARY_NAME = "Average read length";

        @Override
        public String getClassKey() {
            return CLASS_KEY;
        }

        @Override
        public String getNameForReport() {
            return SUMMARY_NAME;
        }

        @Override
        public SampleReportSummaryOperator getDefaultOperator() {
            return SampleReportSummaryOperator.GREATER_EQUALS;
        }

        @Override
        public SampleReportSummaryEvaluation evaluate(SummaryElementCalculatorInput input) {
            ReportQuerying querying = input.getReportQuerying();
            ReportTableQuerying qcSummary = querying.tryForTable(NgsQcReportIdentifiers.SUMMARY);
            if (qcSummary != ReportTableQuerying.NULL_INSTANCE) {
                try {
                    // Reads both counts from the same summary table, SEQ_NO for reads and NUC_NO
                    // for bases.
                    Long totalSequences = QCReadsSectionBuilder.extractNumber(qcSummary, NgsQcReportIdentifiers.SEQ_NO);
                    Long totalNucleotides = QCReadsSectionBuilder.extractNumber(qcSummary, NgsQcReportIdentifiers.NUC_NO);
                    // If either count is missing no average is computed, since one number alone
                    // cannot give it.
                    if ((totalSequences == null) || (totalNucleotides == null)) {
                        return SampleReportSummaryEvaluation.unavailable();
                    }
                    // Multiplying by 1d forces floating-point division, for example 1,500,000
                    // bases over 10,000 reads gives 150.0; zero reads gives 0.0 instead of a
                    // division by zero.
                    double averageLength = totalSequences != 0 ? 1d * totalNucleotides / totalSequences : 0d;
                    return NumericSummaryEvaluations.evaluateDecimal(input, averageLength);
                } catch (ReportQueryingException ex) {
                    return SampleReportSummaryEvaluation.unavailable();
                } 
            }
            // Same fallback as the total-reads summary when the report has no QC summary table.
            return SampleReportSummaryEvaluation.unavailable();
        } 
    }
}
