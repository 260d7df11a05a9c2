/*
 * Implements the alignment facade by handing input validation to AlignmentAlgo's static checks and
 * by running alignments synchronously. The validation methods copy the given objects into a list
 * of SequenceSource and turn the collected problems into either the first message or a yes/no
 * answer. The align overloads build parameters and narrow from the simplest varargs form down to
 * the list form. That form runs a fresh AlignmentAlgo without a context through SimpleAlgoExecuter
 * and returns its first output object, rethrowing any reported exception according to its type.
 */
package com.zalvevio.base.algo.alignment;

import com.zalvevio.api.base.algo.alignment.AlignmentAlgoFacade;
import com.zalvevio.api.base.algo.alignment.AlignmentParameters;
import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.HistoryEntryEnricher;
import com.zalvevio.api.base.algorithm.SimpleAlgoExecuter;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.misc.ListTarget;
import com.zalvevio.api.base.math.misc.Targets;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.datatypes.bioinformatics.alignment.FixPointTools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;

public class AlignmentAlgoFacadeImpl extends AlignmentAlgoFacade {

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, AlignmentAlgoFacadeImpl.class.getSimpleName());

    @Override
    public String validateAddingInput(ClcObject[] selected, ClcObject candidate) {
        List<SequenceSource> input = getInput(selected);
        input.add((SequenceSource) candidate);
        ListTarget<String> problems = Targets.listTarget();
        AlignmentAlgo.checkPartialInput(input, problems);
        return problems.getList().isEmpty() ? null : problems.getList().get(0);
    }

    @Override
    public boolean validateCompleteInput(ClcObject[] input) {
        ListTarget<String> problems = Targets.listTarget();
        AlignmentAlgo.checkCompleteInput(getInput(input), problems);
        return problems.getList().isEmpty();
    }

    /**
     * Casts each object, so an object that is not a SequenceSource fails here with a
     * ClassCastException.
     */
    private List<SequenceSource> getInput(ClcObject[] objects) {
        List<SequenceSource> input = new ArrayList<SequenceSource>();
        for (ClcObject o : objects) {
            input.add((SequenceSource) o);
        }
        return input;
    }


    @Override
    public Algo createAlignmentAlgo(ApplicationContext context) {
        return new AlignmentAlgo(context);
    }

    @Override
    public Algo createAlignmentAlgo(ApplicationContext context, HistoryEntryEnricher historyEnricher) {
        return new AlignmentAlgo(context, historyEnricher);
    }

    @Override
    public boolean containsFixpoints(ClcObject[] input) {
        return FixPointTools.hasFixPoints(input);
    }

    /**
     * Uses the algorithm's default parameters as they stand, so whether existing alignments are
     * redone depends on that default; it runs with no progress reporting.
     */
    public Alignment align(SequenceSource... input) throws AlgoException, InterruptedException {
        AlgoParameters parameters = new AlignmentAlgo(null).createNewDefaultParameterObject();
        return align(Arrays.asList(input), new AlignmentParameters(parameters), NullActivity.INSTANCE);
    }

    public Alignment align(AlignmentParameters.AlignmentMode mode,
            AlignmentParameters.EndGapCost endGapCost, double gapOpenCost, double gapExtensionCost, boolean useFixPoints,
            SequenceSource... input)
            throws AlgoException, InterruptedException {
        // Same as the next overload but with NullActivity, so progress is not reported.
        return align(mode, endGapCost, gapOpenCost, gapExtensionCost, useFixPoints, NullActivity.INSTANCE, input);
    }

    /**
     * Starts from the defaults, overrides every setting passed in, and forces redoAlignments, so
     * any Alignment in the input is split and realigned rather than kept whole.
     */
    public Alignment align(AlignmentParameters.AlignmentMode mode, final AlignmentParameters.EndGapCost endGapCost, double gapOpenCost, double gapExtensionCost,
            final boolean useFixPoints, final Activity activity, SequenceSource... input)
            throws AlgoException, InterruptedException {
        AlignmentParameters parameters = (AlignmentParameters) new AlignmentAlgo(null).getInterpreter(new AlgoParameters());
        parameters.setToDefault();
        parameters.redoAlignments.put(true);
        parameters.alignmentMode.put(mode);
        parameters.endGapCost.put(endGapCost);
        parameters.gapOpenCost.put(gapOpenCost);
        parameters.gapExtensionCost.put(gapExtensionCost);
        parameters.useFixPoints.put(useFixPoints);
        return align(Arrays.asList(input), parameters, activity);
    }

    /**
     * The new algorithm keeps its default memory and thread settings, so both are sized
     * automatically. Only the first exception is examined: AlgoException and InterruptedException
     * keep their types, other runtime exceptions pass through, and any other checked exception is
     * logged and turned into an AssertionError.
     */
    public Alignment align(List<SequenceSource> input, AlignmentParameters p, final Activity activity) throws AlgoException, InterruptedException {
        Algo algo = new AlignmentAlgo(null);
        SimpleAlgoExecuter executor = new SimpleAlgoExecuter();
        executor.execute(algo, p.getAlgoParameters(), input, activity);
        if (executor.getExceptions().isEmpty()) {
            // The alignment posted by calculate is taken as the first output object.
            return (Alignment) executor.getOutputObjects().get(0);
        } else {
            Exception e = executor.getExceptions().get(0);
            if (e instanceof AlgoException) {
                throw (AlgoException) executor.getExceptions().get(0);
            } else if (e instanceof InterruptedException) {
                throw (InterruptedException) executor.getExceptions().get(0);
            } else {
                if (e instanceof RuntimeException) {
                    throw (RuntimeException) e;
                } else {
                    LOGGER.error("", e);
                    throw new AssertionError("Unexpected exception: " + e.getMessage());
                }
            }
        }
    }
}
