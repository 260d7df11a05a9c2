/*
 * Runs the legacy combined RNA-Seq report. It walks every input report's sample items and offers
 * each item to seven section collectors that share one ordered set of sample keys. Then it asks
 * each collector in turn for a report section. Sections come out in collector order and are
 * assembled into one report posted on the single output channel, or into a one-line explanation
 * when no collector produced anything. Inputs whose items registered no sample are named in status
 * lines and counted in a message, and progress is split evenly between reading inputs and building
 * sections.
 */
package com.zalvevio.genomics.base.algo.rnaseq;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.AlgoOutputNamingTools;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.KnownEndIterator;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.clc.datatypes.report.ReportStringElement;
import com.zalvevio.api.clc.datatypes.report.SimpleReport;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReport;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReportDataItem;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReportTypedData;
import com.zalvevio.api.free.datatypes.report.Report;
import com.zalvevio.api.free.datatypes.report.ReportElement;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A legacy version of the "Create combined RNA-Seq report" algorithm.
 */

@NonExclusive(minThreads = 1, maxThreads = 1)
public final class RnaSeqCombinedReportAlgo extends Algo {

    public static final String CLASS_KEY = "create_combined_rnaseq_report";
    public static final double VERSION = 1.1;
    public static final String NAME = "Create Combined RNA-Seq Report (legacy)";
    /**
     * This name is passed to every SimpleReport built in calculate; the visible report name is set
     * separately from the first input.
     */
    public static final String REPORT_NAME = "Create_combined_RNA_seq_report";
    public static long REVISION = 38361L;

    public static final ChannelDescription<Report> INPUT_CHANNEL =
            new ChannelDescription<Report>("RNA-Seq reports", "RNA-Seq reports", Report.class, "input-reports");
    public static final ChannelDescription<Report> OUTPUT_CHANNEL =
            new ChannelDescription<Report>("Report", "Combined report", Report.class, "output-report");

    public RnaSeqCombinedReportAlgo(ApplicationContext context) {
        super(context);
        // Registers one input and one output channel, both typed as Report.
        addInputChannel(INPUT_CHANNEL.createDefaultInputChannel());
        addOutputChannel(OUTPUT_CHANNEL.createDefaultOutputChannel());
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getClassKey() {
        return CLASS_KEY;
    }

    @Override
    public double getVersion() {
        return VERSION;
    }

    @Override
    public void checkParametersAndInput(Target<String> messageTarget) {
        super.checkParametersAndInput(messageTarget);
        KnownEndIterator<? extends ClcObject> inputs = getInputObjectsIterator();
        // Scans all inputs rather than stopping at the first, so each non-report input gets its
        // own message.
        while (inputs.hasNext()) {
            ClcObject clcObject = inputs.next();
            if (!(clcObject instanceof Report)) {
                messageTarget.put("All inputs must be reports. " + clcObject.getName() + " is not a report.");
            }
        }
    }

    @Override
    public void calculate(OutputHandler output, CallableExecutor executor) throws AlgoException, InterruptedException {
        KnownEndIterator<? extends ClcObject> inputs = getInputObjectsIterator();

        List<ReportElement> reportElements = new ArrayList<>();
        Activity iterate = getActivity();
        // These are two halves of the overall activity: the first is completed after all inputs
        // are read, the second after all sections are built.
        Activity processInputs = iterate.getChildActivity(0.5);
        Activity processCollectors = iterate.getChildActivity(0.5);

        // sample-report collectors that gather sample data of interest from all samples:
        List<SampleReportCollector> collectors = CreateList.of((SampleReportCollector) new ReadCountSection(),
                new FragmentCountingSection(), new SpikeInQualityControl(), new StrandSpecificityReport(),
                new AdapterReadThroughSection(), new BiotypeDistributionSection(), new TranscriptLengthSection());

        // all samples from all inputs. Make sure there are not multiple entries for the same sample in the samples set.
        Set<SampleKey> allSamples = new LinkedHashSet<>();
        // Every input is added here first and removed once any of its items registers a sample.
        // What remains are inputs that contributed nothing, including those with no sample report.
        List<ClcObject> emptyInputReports = new ArrayList<>();

        String reportName = "";

        while (inputs.hasNext()) {
            // Checked once per input, so a cancelled run stops between inputs.
            iterate.checkStop();
            ClcObject nextObject = inputs.next();
            emptyInputReports.add(nextObject);
            // Only the first input's name is kept; it becomes the base of the output report's
            // name.
            if (reportName.isEmpty()) {
                reportName = nextObject.getName();
            }
            // The cast relies on checkParametersAndInput having found every input to be a Report.
            SampleReport sampleReport = ((Report) nextObject).getSampleReport();
            String reportId = nextObject.getId();

            if (sampleReport != null) {
                List<SampleReportDataItem> items = sampleReport.getItems();
                for (SampleReportDataItem item : items) {
                    SampleReportTypedData typedData = item.getTypedData();
                    String sampleId = item.getSampleId();
                    SampleKey sampleKey = new SampleKey(reportId, sampleId, nextObject.getName());

                    for (SampleReportCollector collector : collectors) {
                        // Every collector sees every item; which collectors act on it depends on
                        // the item's report type.
                        collector.collect(typedData, sampleKey, allSamples);
                    }

                    // an input that contributed data for any sample is not ignored
                    if (allSamples.contains(sampleKey)) {
                        emptyInputReports.remove(nextObject);
                    }

                }
            }
        }
        processInputs.setProgress(1.0);

        // Posts one status line per ignored input, then a single summary with their count.
        for (ClcObject ignoredInput : emptyInputReports) {
            output.postStatus("Ignored " + ignoredInput.getName(), this);
        }

        if (!emptyInputReports.isEmpty()) {

            output.postMessage(emptyInputReports.size()
                    + " of the input reports did not contain any data for the combined report. These inputs were ignored.", this);
        }

        // add corresponding report elements to the report:
        for (SampleReportCollector collector : collectors) {
            iterate.checkStop();
            // A null element means the collector gathered nothing, and its section is left out.
            ReportElement element = collector.createElement(allSamples);
            if (element != null) {
                reportElements.add(element);
            }
        }
        processCollectors.setProgress(1.0);

        Report report;
        String help = "ZalveVioHelp";
        // With no sections at all, the report holds just an explanatory text, so the output is
        // never empty.
        if (!reportElements.isEmpty()) {
            report = new SimpleReport(reportElements, REPORT_NAME, help);
        } else {
            ReportStringElement empty = new ReportStringElement("No results can be shown: the input reports may be of the wrong type, or made with an old version of the software.");
            report = new SimpleReport(CreateList.of((ReportElement) empty), REPORT_NAME, help);
        }

        // The history entry and the retagged name are applied inside one no-undo block before the
        // report is posted.
        report.startNoUndoBlock();
        report.addHistory(AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects(report, this));
        // The base name is the first non-empty input name found above.
        report.setName(AlgoOutputNamingTools.createRetaggedName(reportName, "Combined report"));
        report.endNoUndoBlock();

        post(OUTPUT_CHANNEL, output, report);


    }
}
