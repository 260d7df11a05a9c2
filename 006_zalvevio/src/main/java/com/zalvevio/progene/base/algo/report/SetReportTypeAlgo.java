/*
 * Builds retyped copies of report inputs: the input check requires exactly one report and that the
 * report type validation passes. For each input it builds a new report from copies of its elements
 * and sample report. On the copy it sets the report type from the parameter, or clears it when no
 * type is given, then renames it with the "retyped" tag and adds a history entry. The copies stay
 * registered with a temporary object manager while they are built and are deregistered only after
 * the loop, right before they are posted on the output channel.
 */
package com.zalvevio.progene.base.algo.report;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.AlgoOutputNamingTools;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.datatypes.report.SimpleReport;
import com.zalvevio.api.clc.report.retype.ReportRetyping;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReport;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.DefaultPermissionController;
import com.zalvevio.api.free.datatypes.report.Report;
import com.zalvevio.api.free.datatypes.report.ReportElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@NonExclusive
public class SetReportTypeAlgo extends Algo implements DefaultPermissionController {

    public static long algoVersionUID = 11412460L;

    public static final String ID = "set_report_type";
    public static final String NAME = "Modify Report Type";

    /**
     * Tag passed to the naming tool, which builds each output name from the input report's name
     * and this tag.
     */
    public static final String TAG = "retyped";
    public static final double VERSION = 1.0;

    public static final ChannelDescription<Report> INPUT =
            ChannelDescription.create("Report", Report.class, "input_report");

    public static final ChannelDescription<Report> OUTPUT =
            ChannelDescription.create("Retyped report", Report.class, "output_report");

    /**
     * Registers the single report input channel and the single report output channel that the
     * checks and calculate read and post through.
     */
    public SetReportTypeAlgo(ApplicationContext applicationContext) {
        super(applicationContext);
        addInputChannel(INPUT.createDefaultInputChannel());
        addOutputChannel(OUTPUT.createDefaultOutputChannel());
    }

    @Override
    protected SetReportTypeParameters getInterpreter(AlgoParameters parameters) {
        return new SetReportTypeParameters(parameters);
    }

    @Override
    public void checkParametersAndInput(Target<String> problems) {
        super.checkParametersAndInput(problems);
        // Any count other than one, including zero, is reported as a problem, and the type
        // validation is then skipped.
        List<Report> reports = getInputs(Report.class);
        if (reports.size() != 1) {
            problems.put("Exactly one input expected");
            return;
        }
        Report report = reports.get(0);
        // A null message means the report passed validation; any other value is added as a
        // problem.
        String validateMessage = ReportRetyping.validateReportTypeReport(report, true);
        if (validateMessage != null) {
            problems.put(validateMessage);
        }
    }

    @Override
    public String getClassKey() {
        return ID;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public double getVersion() {
        return VERSION;
    }

    @Override
    public void calculate(OutputHandler handler, CallableExecutor objectModificationExecutor)
            throws AlgoException, InterruptedException {
        SetReportTypeParameters params = getInterpreter(getParameters());
        // The key allows zero values, so this can be null, which below selects clearing the type
        // instead of setting it.
        String reportType = params.reportType.get();
        // One history entry is created up front and added to every output copy.
        HistoryEntry historyEntry = AlgoHistoryTools.createEnrichedEntry(this);
        List<Report> reports = getInputs(Report.class);
        Collection<Report> outputs = new ArrayList<Report>();
        Activity activity = getActivity();
        TemporaryObjectManager tom = new TemporaryObjectManager();
        try {
            for (int i = 0; i < reports.size(); i++) {
                Report report = reports.get(i);
                String changeDescription = ReportRetyping.describeChangeOfReportType(report, reportType);
                // Status is posted before the copy is made, using the original report's name.
                handler.postStatus("For "+report.getName()+": "+changeDescription, this);
                Report copyOfReport = createCopyOfReport(report);
                // Registering the copy first means that an exception or a stop later in this pass
                // still leaves it to the disposal in the finally block.
                tom.registerClcObject(copyOfReport);
                // The retyping, renaming and history change on the copy are grouped inside this
                // no-undo block.
                copyOfReport.startNoUndoBlock();
                if (reportType != null) {
                    ReportRetyping.setReportType(copyOfReport, reportType);
                } else {
                    ReportRetyping.clearReportType(copyOfReport);
                }
                String name = AlgoOutputNamingTools.createRetaggedName(report.getName(), TAG);
                copyOfReport.setName(name);
                copyOfReport.addHistory(historyEntry);
                copyOfReport.endNoUndoBlock();
                outputs.add(copyOfReport);
                // Checked after each copy is finished, so a stop falls between reports; progress
                // is then set to the loop index out of the total, e.g. 0 of 3 after the first of
                // three reports.
                activity.checkStop();
                activity.setProgress(i, reports.size());
            }
            // Finished outputs are taken off the manager's list before posting, so they are no
            // longer registered for the final disposal.
            tom.deregisterClcObjects(outputs);
            post(OUTPUT, handler, outputs);
        } finally {
            tom.disposeAll();
        }
    }

    /**
     * Copies everything, including the sample report when the source has one.
     */
    public static Report createCopyOfReport(Report report) {
        return createCopyOfReport(report, false);
    }

    /**
     * Same copy, but the result never carries a sample report.
     */
    public static Report createCopyOfReportSkipSampleReport(Report report) {
        return createCopyOfReport(report, true);
    }

    /**
     * Each element is duplicated through createObject and kept in the same order. The sample
     * report is duplicated only when it exists and is not skipped, otherwise it is null. The new
     * SimpleReport keeps the identifier and help set values, and calculate sets the copy's name
     * afterwards.
     */
    private static Report createCopyOfReport(Report report, boolean skipSampleReport) {
        List<ReportElement> reportElements = report.getReportElements();
        List<ReportElement> newReportElements = new ArrayList<ReportElement>(reportElements.size());
        for (ReportElement reportElement : reportElements) {
            newReportElements.add(reportElement.createObject());
        }
        SampleReport sampleReport = report.getSampleReport();
        SampleReport newSampleReport;
        if (sampleReport != null && !skipSampleReport) {
            newSampleReport = (SampleReport) sampleReport.createObject();
        } else {
            newSampleReport = null;
        }
        return new SimpleReport(report.getIdentifier(),
                                newReportElements,
                                report.getHelpSetId(),
                                report.getHelpSetName(),
                                newSampleReport);
    }




}
