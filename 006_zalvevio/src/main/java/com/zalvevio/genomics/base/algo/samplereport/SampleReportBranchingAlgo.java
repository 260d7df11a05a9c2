/*
 * Sends every input object, unchanged, to exactly one of three outputs, Passed, Uncertain or
 * Failed, chosen from the status of a sample report named in the parameters. calculate loads that
 * report and has SampleReportStatusChecker evaluate it, with messages going to the output handler.
 * It maps the result to a channel and posts all inputs there through BranchingAlgoTools. A checker
 * failure or an unrecognized report becomes a warning exception, so nothing is posted.
 */
package com.zalvevio.genomics.base.algo.samplereport;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoWarningException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.OutputChannel;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.OutputHandlerAsMessageHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.MessageHandler;
import com.zalvevio.api.clc.base.workflow.control.branch.BranchingAlgoMarker;
import com.zalvevio.api.clc.base.workflow.control.branch.BranchingAlgoTools;
import com.zalvevio.api.clc.base.workflow.passthrough.PassThroughAlgoMarker;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.report.Report;

import java.util.List;

public class SampleReportBranchingAlgo extends Algo implements BranchingAlgoMarker, PassThroughAlgoMarker
{
    public static long algoVersionUID = 609200641539L;

    public static final String ID = "branch_sample_quality";
    public static final String NAME = "Branch on Sample Quality";
    public static final double VERSION = 1.0;

    public static final Class<ClcObject> CHANNEL_CLASS = ClcObject.class; // We want all input to be passed through unchanged.

    public static final String INPUT_NAME = "Input";
    public static final String OUTPUT_PASSED_NAME = "Passed";
    public static final String OUTPUT_YELLOW_NAME = "Uncertain";
    public static final String OUTPUT_RED_NAME = "Failed";

    public static final ChannelDescription<ClcObject> INPUT = ChannelDescription.create("Input", CHANNEL_CLASS, "input");

    public static final ChannelDescription<ClcObject> OUTPUT_PASSED = ChannelDescription.create("Passed", CHANNEL_CLASS, "passed");
    public static final ChannelDescription<ClcObject> OUTPUT_UNCERTAIN = ChannelDescription.create("Uncertain", CHANNEL_CLASS, "uncertain");
    public static final ChannelDescription<ClcObject> OUTPUT_FAILED = ChannelDescription.create("Failed", CHANNEL_CLASS, "failed");

    /**
     * One input channel and three output channels; only one output receives data in each run.
     */
    public SampleReportBranchingAlgo(ApplicationContext applicationContext)
    {
        super(applicationContext);

        addInputChannel(INPUT.createDefaultInputChannel());
        addOutputChannel(OUTPUT_PASSED.createDefaultOutputChannel());
        addOutputChannel(OUTPUT_UNCERTAIN.createDefaultOutputChannel());
        addOutputChannel(OUTPUT_FAILED.createDefaultOutputChannel());
    }

    @Override
    public String getClassKey()
    {
        return ID;
    }

    @Override
    public String getName()
    {
        return NAME;
    }

    @Override
    public double getVersion()
    {
        return VERSION;
    }

    @Override
    protected SampleReportBranchingParameters getInterpreter(AlgoParameters parameters)
    {
        return new SampleReportBranchingParameters(parameters);
    }

    @Override
    public void calculate(OutputHandler handler, CallableExecutor objectModificationExecutor)
        throws AlgoException, InterruptedException
    {
        SampleReportBranchingParameters params = getInterpreter(getParameters());
        // The report comes from the parameters, not from the input channel; the cast throws
        // ClassCastException if the selected object is not a Report.
        Report sampleReport = (Report) params.sampleReport.getClcObject(getApplicationContext());

        // Wraps the output handler so that messages from the status checker reach the workflow's
        // status output.
        MessageHandler messageHandler = new OutputHandlerAsMessageHandler(handler, this);
        ChannelDescription<ClcObject> outputChannelDescription = determineOutputChannel(sampleReport, messageHandler);

        OutputChannel<ClcObject> outputChannel = getOutputChannel(outputChannelDescription);
        List<ClcObject> inputs = getInputs();

        // Every input object goes to the chosen channel, and the other two outputs receive
        // nothing.
        BranchingAlgoTools.postOutput(outputChannel, inputs);

    }

    /**
     * NONE and GREEN both pass, YELLOW goes to Uncertain and RED to Failed. Unlike the
     * report-building algorithm, a checker exception here is rethrown as a warning instead of
     * being treated as no status.
     */
    private static ChannelDescription<ClcObject> determineOutputChannel(Report sampleReport, MessageHandler messageHandler) throws AlgoWarningException
    {
        SampleReportStatusChecker.CheckResult checkResult;
        try {
            checkResult = SampleReportStatusChecker.evaluate(sampleReport, messageHandler);
        } catch (SampleReportStatusCheckerException e) {
            throw new AlgoWarningException(e.getMessage(), e);
        }

        switch (checkResult) {
            case NONE:
                return OUTPUT_PASSED;
            case GREEN:
                return OUTPUT_PASSED;
            case YELLOW:
                return OUTPUT_UNCERTAIN;
            case RED:
                return OUTPUT_FAILED;
            case UNRECOGNIZED_REPORT:
                // An unrecognized report stops the branch with a warning, so no output is posted.
                throw new AlgoWarningException("The report must be a sample report or a combined cross-sample report.");
            default:
                throw new IllegalArgumentException("Unexpected check-result " + checkResult);
        }
    }
}
