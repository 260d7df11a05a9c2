/*
 * Merges per-sample miRNA quantification reports into one combined report. calculate walks the
 * inputs once and gives each report to three combiners. The combiners share one
 * SampleIdentifierCollector and one callback that forwards structure warnings to the output
 * handler. Any spike-in table found along the way is kept and fed to a correlation builder. After
 * the loop it warns about sample names seen more than once and builds the sections in a fixed
 * order. It then names the report after the first input, attaches a history entry and posts it on
 * the single output channel.
 */
package com.zalvevio.genomics.base.algo.smallrnaanalysis;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.AlgoOutputNamingTools;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.KnownEndIterator;
import com.zalvevio.api.base.algorithm.Multiplicity;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.datatypes.report.SimpleReport;
import com.zalvevio.api.clc.datatypes.smallrnaanalysis.SpikeInTable;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReport;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReportDataItem;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReportTypedData;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.report.Report;
import com.zalvevio.api.free.datatypes.report.ReportElement;
import com.zalvevio.genomics.base.smallrnaanalysis.combine.AnnotateReportCombiner;
import com.zalvevio.genomics.base.smallrnaanalysis.combine.SampleIdentifierCollector;
import com.zalvevio.genomics.base.smallrnaanalysis.combine.TopReportCombiner;
import com.zalvevio.genomics.base.smallrnaanalysis.combine.UmiReadsReportCombiner;
import com.zalvevio.genomics.base.smallrnaanalysis.combine.UnexpectedReportStructureCallback;
import com.zalvevio.genomics.base.smallrnaanalysis.spikein.SpikeInCorrelationReportGenerator;
import com.zalvevio.genomics.base.smallrnaanalysis.spikein.SpikeInCorrelationTable;
import com.zalvevio.genomics.base.smallrnaanalysis.spikein.SpikeInCorrelationTableBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.Bag;

public class CreateCombinedMicroRnaReportAlgo extends Algo {
    public static long algoVersionUID = 16346603L;
    public static final String ID = "create_combined_mirna_report";
    public static final String NAME = "Create Combined miRNA Report";
    public static final String HELP_ID = "Create_Combined_miRNA_Report";
    private static final String HELP_SET_NAME = "ZalveVioHelp";
    public static final double VERSION = 1.0;

    /**
     * Input channel for the quantification reports; calculate casts every input object to Report,
     * so anything else arriving here fails at that cast.
     */
    public static final ChannelDescription<Report> REPORT_INPUT =
            new ChannelDescription<>("Reports", "Reports from Quantify miRNA", Report.class, "quantify-report");

    /**
     * Output channel declared with Multiplicity.ONE; calculate posts exactly one combined report
     * to it per run.
     */
    public static final ChannelDescription<Report> REPORT_OUTPUT =
            new ChannelDescription<>("Report", "miRNA combined report", Report.class, "combined-report", Multiplicity.ONE);

    /**
     * Registers the default input and output channels built from the two descriptions above.
     */
    public CreateCombinedMicroRnaReportAlgo(ApplicationContext applicationContext) {
        super(applicationContext);
        addInputChannel(REPORT_INPUT.createDefaultInputChannel());
        addOutputChannel(REPORT_OUTPUT.createDefaultOutputChannel());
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
    protected CreateCombinedMicroRnaReportParameters getInterpreter(AlgoParameters parameters) {
        return new CreateCombinedMicroRnaReportParameters(parameters);
    }

    @Override
    public void calculate(OutputHandler handler, CallableExecutor objectModificationExecutor) throws AlgoException, InterruptedException {
        final KnownEndIterator<? extends ClcObject> inputObjectsIterator = getInputObjectsIterator();
        // The count sizes the spike-in list, fills the "(n/total)" status text and is the
        // denominator for progress.
        final int elementCount = inputObjectsIterator.getElementCount();
        final CreateCombinedMicroRnaReportParameters interpreter = getInterpreter(getParameters());

        // One collector is shared by all three combiners and later by the spike-in report
        // generator, so every section uses the same sample identifiers, either aliases or full
        // names depending on the parameter.
        final SampleIdentifierCollector sampleIdentifierCollector = new SampleIdentifierCollector(interpreter.useShortAlias.get());
        final UnexpectedReportStructureCallback unexpectedReportStructureCallback = new PostMessageUnexpectedReportStructureCallback(handler);
        final UmiReadsReportCombiner umiReadsReportCombiner = new UmiReadsReportCombiner(sampleIdentifierCollector, unexpectedReportStructureCallback);
        final AnnotateReportCombiner mapAndAnnotateReportCombiner = new AnnotateReportCombiner(sampleIdentifierCollector, unexpectedReportStructureCallback);
        final TopReportCombiner topReportCombiner = new TopReportCombiner(sampleIdentifierCollector, unexpectedReportStructureCallback);
        final List<SpikeInTable> spikeInTables = new ArrayList<>(elementCount);
        final SpikeInCorrelationTableBuilder correlationTableBuilder = new SpikeInCorrelationTableBuilder();

        // totalCount counts reports read so far; spikeInCount counts only those that carried a
        // spike-in table.
        int totalCount = 0;
        int spikeInCount = 0;
        final Activity activity = getActivity();
        // The reading loop reports into a child activity worth 0.7 of this algorithm's progress.
        final Activity gatheringActivity = activity.getChildActivity(0.7);
        while (inputObjectsIterator.hasNext()) {
            final Report report = (Report) inputObjectsIterator.next();
            // The index shown is 1-based: with three inputs the first status reads "Reading report
            // (1/3): <name>".
            handler.postStatus(String.format("Reading report (%d/%d): %s", totalCount + 1, elementCount, report.getName()), this);
            umiReadsReportCombiner.traverse(report);
            mapAndAnnotateReportCombiner.traverse(report);
            topReportCombiner.traverse(report);
            // Reports without a spike-in table are still combined; they are simply left out of the
            // spike-in list and the correlation builder.
            final SpikeInTable table = tryGetSpikeInTable(report);
            if (table != null) {
                spikeInTables.add(table);
                correlationTableBuilder.addSpikeInTable(table);
                spikeInCount++;
            }
            totalCount++;
            // Progress is updated and checkStop is called after each report, once its traversal is
            // finished.
            gatheringActivity.setProgress(totalCount, elementCount);
            gatheringActivity.checkStop();
        }
        handler.postStatus(String.format("Found spike-in data in %d/%d reports", spikeInCount, totalCount), this);
        final Bag<String> visitedSamples = topReportCombiner.getVisitedSampleNames();
        // Iterating a commons-collections Bag yields each element as many times as it was added,
        // so distinct() keeps one copy. For visited names A, A, B the filter keeps A twice,
        // distinct reduces it to A, and the result is "A".
        final String duplicateSamples = visitedSamples.stream()
                .filter(n -> visitedSamples.getCount(n) > 1)
                .distinct()
                .collect(Collectors.joining(", "));
        // An empty string means every sample name was seen once, so no status is posted.
        if (duplicateSamples.length() > 0) {
            handler.postStatus("The following sample names occurred multiple times in the input and the samples will be combined in the report.: " + duplicateSamples, this);
        }

        handler.postStatus("Combining reports", this);
        final List<ReportElement> elements = new ArrayList<>();
        // Sections are created only after the loop, once every report has passed through the
        // combiners that fill the shared collector; they are added in this order: sample IDs, UMI,
        // annotation, spike-in, top mature, top seed.
        final ReportElement sampleIdSection = sampleIdentifierCollector.createSampleIdSection();
        elements.add(sampleIdSection);
        final ReportElement umiSection = umiReadsReportCombiner.createUmiSection();
        elements.add(umiSection);
        final ReportElement annotateSection = mapAndAnnotateReportCombiner.createAnnotateSection();
        elements.add(annotateSection);
        // done() is called only after all spike-in tables have been added in the loop.
        final SpikeInCorrelationTable correlationTable = correlationTableBuilder.done();
        // The generator receives both the raw tables and the correlation table, plus the shared
        // collector for sample identifiers.
        final SpikeInCorrelationReportGenerator reportGenerator = new SpikeInCorrelationReportGenerator(spikeInTables, correlationTable, sampleIdentifierCollector);
        final ReportElement spikeInReportSection = reportGenerator.createSpikeInReportSection();
        elements.add(spikeInReportSection);
        final ReportElement topMatureSection = topReportCombiner.createReferencesSection();
        elements.add(topMatureSection);
        final ReportElement topSeedSection = topReportCombiner.createSeedSection();
        elements.add(topSeedSection);

        final Report report = new SimpleReport(elements, HELP_ID, HELP_SET_NAME);
        // Setting the name and adding history are bracketed in a no-undo block on the new report.
        report.startNoUndoBlock();
        report.setName(getOutputName());
        final HistoryEntry historyEntry = AlgoHistoryTools.createEnrichedEntry(report, this);
        report.addHistory(historyEntry);
        report.endNoUndoBlock();
        post(REPORT_OUTPUT, handler, report);
    }

    /**
     * Names the output after the name of the first object the input iterator yields, or "Empty
     * report" when it yields none, tagged with the total input count, for example "... 4 reports".
     */
    private String getOutputName() {
        final KnownEndIterator<? extends ClcObject> inputObjectsIterator = getInputObjectsIterator();
        final String inputName = inputObjectsIterator.hasNext() ? inputObjectsIterator.next().getName() : "Empty report";
        return AlgoOutputNamingTools.createRetaggedName(inputName, "miRNA Combined Report - " + getInputObjectsCount() + " reports");
    }

    /**
     * Try getting the spike-in table from the report
     * @param report the report
     * @return the table or null if no table could be found
     */
    private SpikeInTable tryGetSpikeInTable(Report report) {
        // Returns null when the report has no sample report at all.
        final SampleReport sampleReport = report.getSampleReport();
        if (sampleReport == null) {
            return null;
        }
        // Scans the items in order and returns the first whose typed data is declared as a
        // SpikeInTable; any later spike-in items are ignored.
        for (SampleReportDataItem item : sampleReport.getItems()) {
            final SampleReportTypedData typedData = item.getTypedData();
            if (SpikeInTable.class.equals(typedData.getDataType())) {
                final SpikeInTable table = (SpikeInTable) typedData.getData(SpikeInTable.class);
                return table;
            }
        }
        return null;
    }

    /**
     * Bridges combiner warnings to the output handler, using the enclosing algorithm as the
     * message source.
     */
    private class PostMessageUnexpectedReportStructureCallback implements UnexpectedReportStructureCallback {
        private final OutputHandler outputHandler;

        public PostMessageUnexpectedReportStructureCallback(OutputHandler outputHandler) {
            this.outputHandler = outputHandler;
        }

        @Override
        public void onUnexpectedReportStructure(String message) {
            outputHandler.postMessage(message, CreateCombinedMicroRnaReportAlgo.this);
        }
    }
}
