/*
 * Exposes alignment operations through one abstract facade whose concrete implementation is loaded
 * by class name when this class is initialised, so callers compile only against these abstract
 * methods. getInstance hands out that single shared instance, and every align, validation and
 * algo-factory call is dispatched to the reflectively created object.
 */
package com.zalvevio.api.base.algo.alignment;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.HistoryEntryEnricher;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;

import java.util.List;

import org.slf4j.Logger;

public abstract class AlignmentAlgoFacade {

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core,
            AlignmentAlgoFacade.class
    );
    /**
     * Declared after LOGGER because static initialisers run in textual order: createInstance's
     * catch block needs LOGGER already assigned, and swapping the two would leave it null.
     */
    private static final AlignmentAlgoFacade INSTANCE = createInstance();

    private static AlignmentAlgoFacade createInstance() {
        // Creates the implementation through its no-argument constructor. Any reflective failure,
        // such as a missing class, no such constructor, or a constructor that throws, is logged
        // and rethrown as an AssertionError. Because that Error is raised during static
        // initialisation, this class becomes unusable, and later accesses fail with
        // NoClassDefFoundError.
        try {
            return (AlignmentAlgoFacade) Class.forName("com.zalvevio.base.algo.alignment.AlignmentAlgoFacadeImpl")
                    .getDeclaredConstructor()
                    .newInstance();
        } catch (ReflectiveOperationException ex) {
            LOGGER.error("Could not initialize 'com.zalvevio.base.algo.alignment.AlignmentAlgoFacadeImpl'", ex);
            throw new AssertionError("Could not instantiate AlignmentAlgoFacade implementation", ex);
        }
    }

    public static final AlignmentAlgoFacade getInstance() {
        return INSTANCE;
    }

    public abstract String validateAddingInput(ClcObject[] existingObjects, ClcObject object);

    public abstract boolean validateCompleteInput(ClcObject[] objects);

    public abstract Algo createAlignmentAlgo(ApplicationContext context);

    public abstract Algo createAlignmentAlgo(ApplicationContext context,
            HistoryEntryEnricher historyEntryEnricher);

    public abstract boolean containsFixpoints(ClcObject[] objects);

    public abstract Alignment align(List<SequenceSource> seqSources, AlignmentParameters parameters, Activity activity)
            throws AlgoException, InterruptedException;

    /**
     * Only the List overload takes a ready-made AlignmentParameters; the varargs overloads take
     * the sequences directly, and the longer ones pass mode, gap costs and the fixpoint flag
     * individually.
     */
    public abstract Alignment align(SequenceSource... seqSources)
            throws AlgoException, InterruptedException;

    public abstract Alignment align(AlignmentParameters.AlignmentMode alignmentMode,
            AlignmentParameters.EndGapCost endGapCost,
            double gapOpenCost,
            double extensionCost,
            boolean useFixPoints,
            SequenceSource... seqSources)
            throws AlgoException, InterruptedException;

    public abstract Alignment align(AlignmentParameters.AlignmentMode alignmentMode,
            AlignmentParameters.EndGapCost endGapCost,
            double gapOpenCost,
            double extensionCost,
            boolean useFixPoints,
            Activity activity,
            SequenceSource... seqSources)
            throws AlgoException, InterruptedException;

}
