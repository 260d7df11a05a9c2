/*
 * Merges several input reports into one combined report with six sections. `calculate` reads each
 * input report once and hands it to three section builders. It also collects any spike-in table
 * into a list and a correlation calculator. The section builders and the spike-in section share
 * one `SampleIdentifierRegistry`, so every section names samples the same way, and they report
 * problems through a forwarder that posts them as messages. After the loop it warns about repeated
 * sample names and assembles the sections in a fixed order. It then names the report after the
 * first input, adds history and posts it to the single output channel.
 */
package com.zalvevio.genomics.base.smallrnaanalysis;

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
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.datatypes.report.SimpleReport;
import com.zalvevio.api.clc.datatypes.smallrnaanalysis.SpikeInTable;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReport;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReportDataItem;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReportTypedData;
import com.zalvevio.api.free.datatypes.report.Report;
import com.zalvevio.api.free.datatypes.report.ReportElement;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.Bag;

/**
 * Combines several 'Quantify miRNA' reports into a single report.
 */
public class CombinedMicroRnaReportAlgo extends Algo {

    public static long buildId = 16346603;
    public static final double VERSION = 1.0;

    public static final String CLASS_KEY = "create_combined_mirna_report";
    public static final String DISPLAY_NAME = "Create Combined miRNA Report";
    public static final String REPORT_NAME = "Create_Combined_miRNA_Report";

    /**
     * Input channel for `Report` objects under key "quantify-report"; unlike the output channel it
     * is built without an explicit `Multiplicity` argument.
     */
    public static final ChannelDescription<Report> quantifyReportChannel = new ChannelDescription<>(
            "Reports", //Name of the input
            "Reports from Quantify miRNA", //Description
            Report.class, //Class of expected input
            "quantify-report"); //Channel key

    /**
     * Declared with `Multiplicity.ONE`; `calculate` posts exactly one combined report here,
     * however many inputs there are.
     */
    public static final ChannelDescription<Report> combinedReportChannel = new ChannelDescription<>(
            "Report",
            "miRNA combined report",
            Report.class,
            "combined-report",
            Multiplicity.ONE);


    public CombinedMicroRnaReportAlgo(ApplicationContext actx) {
        super(actx);
        addInputChannel(
                quantifyReportChannel.createDefaultInputChannel()
        );

        addOutputChannel(
                combinedReportChannel.createDefaultOutputChannel()
        );
    }

    @Override
    public String getName() {
        return DISPLAY_NAME;
    }

    @Override
    public String getClassKey() {
        return CLASS_KEY;
    }

    @Override
    public double getVersion() {
        return VERSION;
    }

    /**
     * Create parameters for the algorithm.
     */
    protected CreateCombinedMicroRnaReportParameters createParameters(AlgoParameters ap) {
        // `getInterpreter` also calls this factory, so parameter interpretation and `calculate`
        // use the same parameter type.
        return new CreateCombinedMicroRnaReportParameters(ap);
    }

    @Override
    public void calculate(OutputHandler oh, CallableExecutor ce) throws AlgoException, InterruptedException {
        // The cast to `KnownEndIterator` gives the total count up front, which the progress
        // updates and the "(i/n)" status text need.
        KnownEndIterator<Report> input = (KnownEndIterator<Report>) getInputObjectsIterator();
        int inputCount = input.getElementCount();

        CreateCombinedMicroRnaReportParameters p = createParameters(getParameters());

        // The `useShortAlias` setting decides how the registry identifies samples, and the same
        // registry instance is shared by every section built below.
        SampleIdentifierRegistry sampleRegistry = new SampleIdentifierRegistry(p.useShortAlias.get());

        // Section builders pass problems to this forwarder, which posts them as messages instead
        // of stopping the run.
        StatusMessageForwarder errorHandler = new StatusMessageForwarder(oh);
        ReportReaderSection readerSection = new ReportReaderSection(sampleRegistry, errorHandler);
        MapAndAnnotateVisitor mappingAndAnnotationVisitor = new MapAndAnnotateVisitor(sampleRegistry, errorHandler);
        SeedsReportVisitor seedsAndTargetsVisitor = new SeedsReportVisitor(sampleRegistry, errorHandler);
        // Sized to the input count as an upper bound; only reports that carry a spike-in table add
        // an entry.
        List<SpikeInTable> spikeInTables = new ArrayList<>(inputCount);
        CorrelationCalculator correlationCalculator = new CorrelationCalculator();
        int reportsWithSpikeIn = 0;
        int i = 0;
        // The reading loop reports its progress through a child activity created with weight 0.7.
        Activity subProgress = getActivity().getChildActivity(0.7D);
        while (input.hasNext()) {
            Report report = input.next();
            // The index is shown 1-based, so the second of five reports reads "Reading report
            // (2/5): <name>".
            oh.postStatus(String.format("Reading report (%d/%d): %s", i + 1, inputCount, report.getName()), this);
            // All three builders must see every report, in this order, so that each combined
            // section covers all samples.
            readerSection.processReport(report);
            mappingAndAnnotationVisitor.processReport(report);
            seedsAndTargetsVisitor.processReport(report);
            SpikeInTable sit = findSpikeInTable(report);
            // Only reports that contain a SpikeInTable count toward reportsWithSpikeIn.
            if (sit != null) {
                spikeInTables.add(sit);
                correlationCalculator.addTable(sit);
                reportsWithSpikeIn++;
            }
            i++;
            subProgress.setProgress(i, inputCount);
            // Progress is updated and a stop request is checked once per report, after that report
            // has been fully processed.
            subProgress.checkStop();
        }
        // After the loop, `i` equals the number of reports read, so the message reads e.g. "Found
        // spike-in data in 2/5 reports".
        oh.postStatus(String.format("Found spike-in data in %d/%d reports", reportsWithSpikeIn, i), this);
        // A Bag iterates each element once per occurrence, so `distinct` is needed; counts {A:2,
        // B:1, C:3} yield "A, C".
        Bag<String> duplicates = seedsAndTargetsVisitor.getSampleCounts();
        String duplicateMessage = duplicates.stream()
                .filter(alias -> duplicates.getCount(alias) > 1)
                .distinct()
                .collect(Collectors.joining(", "));
        // Repeated names only trigger a status message; their samples are still merged into the
        // report.
        if (duplicateMessage.length() > 0) {
            oh.postStatus(
                    "The following sample names occurred multiple times in the input and the samples will be combined in the report.: " + duplicateMessage,
                    this);
        }
        oh.postStatus("Combining reports", this);
        List<ReportElement> sections = new ArrayList<>();

        // The order of these additions is the section order in the output: sample registry,
        // reader, mapping and annotation, spike-in, reference, seeds.
        sections.add(sampleRegistry.createReport());
        sections.add(readerSection.buildElement());
        sections.add(mappingAndAnnotationVisitor.buildReport());
        // Correlations are computed once, after every table has been added; the spike-in section
        // gets both the raw tables and this result.
        CorrelationResult cr = correlationCalculator.computeCorrelations();
        sections.add(new SpikeInSection(spikeInTables, cr, sampleRegistry).buildElement());
        sections.add(seedsAndTargetsVisitor.buildReferenceReport());
        sections.add(seedsAndTargetsVisitor.buildSeedsReport());

        //Finish report
        Report simpleReport = new SimpleReport(sections, REPORT_NAME, "ZalveVioHelp");

        // Renaming and adding history happen inside a no-undo block around the freshly built
        // report.
        simpleReport.startNoUndoBlock();
        simpleReport.setName(createOutputName());
        simpleReport.addHistory(AlgoHistoryTools.createEnrichedEntry(simpleReport, this));
        simpleReport.endNoUndoBlock();

        post(combinedReportChannel, oh, simpleReport);
    }

    /**
     * Bases the output name on the first input report's name, or "Empty report" when there is
     * none, and retags it with the input count, e.g. "miRNA Combined Report - 3 reports".
     */
    private String createOutputName() {
        KnownEndIterator<Report> input = (KnownEndIterator<Report>) getInputObjectsIterator();

        //Use the first report name as base name, or a default name when there is no input
        return AlgoOutputNamingTools.createRetaggedName(input.hasNext()
                ? ((ClcObject) input.next()).getName() : "Empty report",
                "miRNA Combined Report - " + getInputObjectsCount() + " reports");
    }

    @SuppressWarnings("unchecked")
    private SpikeInTable findSpikeInTable(Report report) {
        // Returns the first sample-report item holding a spike-in table, or null when there is no
        // sample report or no matching item.
        SampleReport sampleReport = report.getSampleReport();

        if (sampleReport == null) {
            return null;
        }

        // The double cast through the raw `List` views the items as `SampleReportDataItem`; the
        // resulting unchecked warning is suppressed on the method.
        for (SampleReportDataItem item : (List<SampleReportDataItem>) (List) sampleReport.getItems()) {
            SampleReportTypedData data = item.getTypedData();

            // `equals` on the class requires the data type to be exactly `SpikeInTable`, so a
            // subclass type would not match.
            if (SpikeInTable.class.equals(data.getDataType())) {
                return (SpikeInTable) data.getData(SpikeInTable.class);
            }
        }

        return null;
    }

    /**
     * Adapts the `ErrorHandler` interface to the output handler, posting each message attributed
     * to the enclosing algorithm instance.
     */
    private class StatusMessageForwarder implements ErrorHandler {

        private final OutputHandler handler;

        public StatusMessageForwarder(OutputHandler handler) {
            this.handler = handler;
        }

        @Override
        public void handle(String message) {
            handler.postMessage(message, CombinedMicroRnaReportAlgo.this);
        }
    }

    @Override
    protected AlgoParametersInterpreter getInterpreter(AlgoParameters ap) {
        return createParameters(ap);
    }


}
