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

/**
 * Align implementation to do align of sequences
 */
public class AlignmentAlgoFacadeImpl extends AlignmentAlgoFacade {

    private static final Logger logger = ClcLogger.getLogger(ClcLogger.Core, "AlignmentAlgoFacadeImpl");


    public static final int UNOBFUSCATED = 0;

    /**
     * Validates the existing input together with the new object. Returns null when no error is
     * reported, or else only the first error message. Every element must be a SequenceSource, or
     * the cast throws ClassCastException.
     */
    public String validateAddingInput(ClcObject[] existingInput, ClcObject object) {
        List<SequenceSource> seqs = toSequenceSourceList(existingInput);
        seqs.add((SequenceSource) object);

        ListTarget<String> errorList = Targets.listTarget();
        try {
            AlignmentCreator.checkSequenceSet(seqs, errorList);
            if(errorList.getList().isEmpty()) {
                return null;
            }

        } catch (RuntimeException e) {
            throw e;
        }
        return errorList.getList().get(0);
    }

    /**
     * Returns true only when validation reports no errors at all.
     */
    public boolean validateCompleteInput(ClcObject[] selectedObjects) {
        ListTarget<String> errorList = Targets.listTarget();
        AlignmentCreator.validateSequences(toSequenceSourceList(selectedObjects), errorList);
        return errorList.getList().isEmpty();
    }

    /**
     * @param clcObjects the raw array of seqs
     * @return a java.util.List of all the seqs
     */
    private List<SequenceSource> toSequenceSourceList(ClcObject[] clcObjects) {
        List<SequenceSource> sequences = new ArrayList<SequenceSource>();
        for (ClcObject seq : clcObjects) {
            sequences.add((SequenceSource) seq);
        }
        return sequences;
    }

    @Override
    public Algo createAlignmentAlgo(ApplicationContext appContext) {
        return new AlignmentCreator(appContext);
    }

    @Override
    public Algo createAlignmentAlgo(ApplicationContext appContext, HistoryEntryEnricher enricher) {
        return new AlignmentCreator(appContext, enricher);
    }

    @Override
    public boolean containsFixpoints(ClcObject[] selectedObjects) {
        return FixPointTools.hasFixPointsInTwoSequences(selectedObjects);
    }

    /**
     * Align any number of sequences
     *
     * @param sequenceSources The sources to align
     * @return an Alignment
     * @throws AlgoException  If the algorithm could not be run
     * @throws InterruptedException If the user canceled
     */
    public Alignment align(SequenceSource... sequenceSources) throws AlgoException, InterruptedException {
        // No application context is passed here, and the run uses the creator's default
        // parameters.
        AlignmentCreator align = new AlignmentCreator(null);
        AlgoParameters params = align.createNewDefaultParameterObject();
        return align(Arrays.asList(sequenceSources),
                     new AlignmentParameters(params),
                     NullActivity.INSTANCE);
    }

    /**
     * Get an aligned align with special align parameters
     *
     * @param alignMode     the mode of align
     * @param endGapCost    the cost of gaps at the align ends
     * @param gapOpenCost   the cost of a gap
     * @param gapExtCost    the cost of extending a gap
     * @param redo          whether fix points should be used
     * @param sequences     the sequences to align
     *
     * @return an aligned align
     * @throws AlgoException    when unable to get an aligned alignment.
     * @throws InterruptedException If the user canceled
     */
    public Alignment align(AlignmentParameters.AlignmentMode alignMode,
                  AlignmentParameters.EndGapCost endGapCost,
                  double gapOpenCost,
                  double gapExtCost,
                  boolean redo,
                  SequenceSource... sequences) throws AlgoException, InterruptedException {
        return align(alignMode, endGapCost, gapOpenCost, gapExtCost, redo, NullActivity.INSTANCE, sequences);
    }

    /**
     * Get an aligned align with special align parameters, reporting progress to the given activity
     */
    public Alignment align(AlignmentParameters.AlignmentMode alignMode,
                  AlignmentParameters.EndGapCost endGapCost,
                  double gapOpenCost,
                  double gapExtCost,
                  boolean redo,
                  Activity activity,
                  SequenceSource... sequences) throws AlgoException, InterruptedException {
        // Defaults are set first so the puts below override only the listed fields. redoAlignments
        // is always set to true. The redo argument sets useFixPoints, not redoAlignments.
        AlignmentCreator align = new AlignmentCreator(null);
        AlignmentParameters interpretedParams = (AlignmentParameters) align.getInterpreter(new AlgoParameters());
        interpretedParams.setToDefault();
        interpretedParams.redoAlignments.put(true);
        interpretedParams.alignmentMode.put(alignMode);
        interpretedParams.endGapCost.put(endGapCost);
        interpretedParams.gapOpenCost.put(gapOpenCost);
        interpretedParams.gapExtensionCost.put(gapExtCost);
        interpretedParams.useFixPoints.put(redo);
        return align(Arrays.asList(sequences), interpretedParams, activity);
    }

    /**
     * The executer collects failures instead of throwing them, and only the first one is rethrown.
     * AlgoException, InterruptedException and RuntimeException pass through unchanged. Any other
     * exception is logged and turned into an AssertionError.
     */
    public Alignment align(List<SequenceSource> sequences,
                                     AlignmentParameters params,
                                     Activity activity) throws AlgoException, InterruptedException {
        Algo align = new AlignmentCreator(null);
        SimpleAlgoExecuter executer = new SimpleAlgoExecuter();
        try {
            executer.execute(align, params.getAlgoParameters(), sequences, activity);
        } catch (AlgoException e) {
            throw e;
        }
        if(executer.getExceptions().isEmpty()) {
            // The first output object is taken to be the alignment.
            return (Alignment) executer.getOutputObjects().get(0);
        }
        Exception range = executer.getExceptions().get(0);
        try {
            if(range instanceof AlgoException) {
                throw (AlgoException) executer.getExceptions().get(0);
            }
        } catch (AlgoException e) {
            throw e;
        }
        try {
            if (range instanceof InterruptedException) {
                throw (InterruptedException) executer.getExceptions().get(0);
            }
        } catch (AlgoException e) {
            throw e;
        }
        try {
            if(range instanceof RuntimeException) {
                throw (RuntimeException) range;
            }
        } catch (AlgoException e) {
            throw e;
        }
        // we should never get here
        logger.error("", range);
        throw new AssertionError("Unexpected exception: " + range.getMessage());
    }
}
