/*
 * Sends the incoming read mappings unchanged to either the Pass or the Fail output, depending on
 * whether a coverage figure taken from a chosen report meets a threshold condition. calculate
 * reads the settings through CoverageBranchingParameters and calls satisfies. satisfies fetches
 * the chosen metric from the report through CoverageAccessor and hands it to satisfiesInteger or
 * satisfiesDecimal. The resulting boolean picks the output channel, and every input is posted
 * there. Status messages give the measured value first and then the outcome.
 */
package com.zalvevio.genomics.base.workflow.branch.coverage;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoWarningException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.OutputChannel;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.base.workflow.control.branch.BranchingAlgoMarker;
import com.zalvevio.api.clc.base.workflow.control.branch.BranchingAlgoTools;
import com.zalvevio.api.clc.base.workflow.passthrough.PassThroughAlgoMarker;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMappingObject;
import com.zalvevio.api.free.datatypes.report.Report;
import com.zalvevio.api.genomics.base.workflow.branch.coverage.CoverageAccessor;
import com.zalvevio.api.genomics.base.workflow.branch.coverage.CoverageAccessorException;
import com.zalvevio.genomics.base.workflow.branch.coverage.CoverageBranchingParameters.Comparison;
import com.zalvevio.genomics.base.workflow.branch.coverage.CoverageBranchingParameters.Metric;

import java.util.List;

/**
 * The branching and pass-through markers match what calculate does: it forwards the input objects
 * and builds no new data.
 */
public class CoverageBranchingAlgo extends Algo implements BranchingAlgoMarker, PassThroughAlgoMarker
{
    public static long algoVersionUID = 55509791039055732L;

    public static final String ID = "branch_coverage";
    public static final String NAME = "Branch on Coverage";
    public static final double VERSION = 1.0;

    public static final String PASS_CHANNEL_NAME = "Pass";
    public static final String FAIL_CHANNEL_NAME = "Fail";

    public static final String INPUT_NAME = "Read Mapping or Reads Track";
    /**
     * One type serves the input and both outputs, so whatever arrives can be posted to either
     * branch without conversion.
     */
    public static final Class<ReadMappingObject> INPUT_TYPE = ReadMappingObject.class;

    public static final ChannelDescription<ReadMappingObject> MAPPING_INPUT = ChannelDescription.create(INPUT_NAME, INPUT_TYPE, "read-mapping-input");
    public static final ChannelDescription<ReadMappingObject> PASS_OUTPUT = ChannelDescription.create(PASS_CHANNEL_NAME, INPUT_TYPE, "pass-output");
    public static final ChannelDescription<ReadMappingObject> FAIL_OUTPUT = ChannelDescription.create(FAIL_CHANNEL_NAME, INPUT_TYPE, "fail-output");

    /**
     * All three channels are registered at construction, but a run posts objects to only one of
     * the two outputs.
     */
    public CoverageBranchingAlgo(ApplicationContext context)
    {
        super(context);

        addInputChannel(MAPPING_INPUT.createDefaultInputChannel());
        addOutputChannel(PASS_OUTPUT.createDefaultOutputChannel());
        addOutputChannel(FAIL_OUTPUT.createDefaultOutputChannel());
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

    /**
     * The narrowed return type lets calculate read the typed keys directly.
     */
    @Override
    protected CoverageBranchingParameters getInterpreter(AlgoParameters parameters)
    {
        return new CoverageBranchingParameters(parameters);
    }

    @Override
    public void calculate(OutputHandler handler, CallableExecutor objectModificationExecutor) throws AlgoException, InterruptedException
    {
        CoverageBranchingParameters params = getInterpreter(getParameters());

        // The report key is mandatory, takes exactly one object and allows only Report, so a
        // single resolved object is cast here.
        Report report = (Report) params.report.getClcObject(getApplicationContext());
        Metric metric = params.metric.get();
        // The threshold is a whole number for every metric, including the decimal AVERAGE and
        // MEDIAN.
        long thresholdValue = params.value.get();
        Comparison comparison = params.comparison.get();

        // With the default settings this gives "Minimum >= 100", built from the enum captions.
        String conditionString = metric.getName() + " " + comparison.getName() + " " + thresholdValue;

        final OutputChannel<ReadMappingObject> outputChannel;

        // satisfies has already posted the measured value before this outcome message is posted.
        if(satisfies(report, metric, thresholdValue, comparison, handler))
        {
            outputChannel = getOutputChannel(PASS_OUTPUT);
            handler.postStatus("Condition " + conditionString + " satisfied", this);
        }
        else
        {
            outputChannel = getOutputChannel(FAIL_OUTPUT);
            handler.postStatus("Condition " + conditionString + " not satisfied", this);
        }

        // All inputs go to the selected channel, and the other channel receives nothing in this
        // run.
        List<ReadMappingObject> inputs = getInputs(ReadMappingObject.class);
        BranchingAlgoTools.postOutput(outputChannel, inputs);
    }

    /**
     * Chooses the accessor by metric: MINIMUM and MAXIMUM are read as long, AVERAGE and MEDIAN as
     * double. A CoverageAccessorException is rethrown as an AlgoWarningException that keeps its
     * message and cause, and calculate passes it on without choosing a branch.
     */
    private boolean satisfies(Report report, Metric metric, long thresholdValue, Comparison comparison, OutputHandler handler) throws AlgoWarningException
    {
        try
        {
            switch(metric)
            {
                case MINIMUM:
                    long minCoverage = CoverageAccessor.getMinCoverage(report);
                    handler.postStatus("Minimum coverage by report: " + minCoverage, this);
                    return satisfiesInteger(minCoverage, thresholdValue, comparison);
                case MAXIMUM:
                    long maxCoverage = CoverageAccessor.getMaxCoverage(report);
                    handler.postStatus("Maximum coverage by report: " + maxCoverage, this);
                    return satisfiesInteger(maxCoverage, thresholdValue, comparison);
                case AVERAGE:
                    double averageCoverage = CoverageAccessor.getAverageCoverage(report);
                    handler.postStatus("Average coverage by report: " + averageCoverage, this);
                    return satisfiesDecimal(averageCoverage, thresholdValue, comparison);
                case MEDIAN:
                     double medianCoverage = CoverageAccessor.getMedianCoverage(report);
                    handler.postStatus("Median coverage by report: " + medianCoverage, this);
                    return satisfiesDecimal(medianCoverage, thresholdValue, comparison);
                // Reached only by a Metric constant that has no case above.
                default:
                    throw new IllegalArgumentException("Unexpected metric " + metric);
            }
        }
        catch (CoverageAccessorException e)
        {
            throw new AlgoWarningException(e.getMessage(), e);
        }
    }

    /**
     * Integer comparison for the minimum and maximum metrics. For example, a minimum of 80 with
     * ">= 100" is false, so the inputs go to Fail.
     */
    private static boolean satisfiesInteger(long value, long thresholdValue, Comparison comparison)
    {
        switch(comparison)
        {
            case GREATER_THAN_OR_EQUAL:
                return value >= thresholdValue;
            case EQUAL:
                return value == thresholdValue;
            case LESS_THAN_OR_EQUAL:
                return value <= thresholdValue;
            default:
                throw new IllegalArgumentException("Unexpected comparison " + comparison);
        }
    }

    /**
     * The long threshold is widened to double before comparing. For example, an average of 99.5
     * with "<= 100" is true. EQUAL needs an exact match: 100.0 equals 100, but 100.2 does not.
     */
    private static boolean satisfiesDecimal(double value, long thresholdValue, Comparison comparison)
    {
        switch(comparison)
        {
            case GREATER_THAN_OR_EQUAL:
                return value >= thresholdValue;
            case EQUAL:
                return value == thresholdValue;
            case LESS_THAN_OR_EQUAL:
                return value <= thresholdValue;
            default:
                throw new IllegalArgumentException("Unexpected comparison " + comparison);
        }
    }
}
