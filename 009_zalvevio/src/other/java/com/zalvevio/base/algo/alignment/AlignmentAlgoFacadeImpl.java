/*
 * Exposes alignment input checks and alignment runs through the facade. The validation methods
 * feed the inputs to AlignmentAlgo's static checks and read the messages collected in a list
 * target, where an empty list means valid. align builds an AlignmentAlgo with no application
 * context and runs it synchronously through a SimpleAlgoExecuter. It then turns the executer's
 * first collected exception back into a thrown one, or otherwise returns the first output object
 * as the alignment.
 */
package com.zalvevio.base.algo.alignment;

import com.zalvevio.api.base.algo.alignment.AlignmentAlgoFacade;
import com.zalvevio.api.base.algo.alignment.AlignmentParameters;
import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.HistoryEntryEnricher;
import com.zalvevio.api.base.algorithm.SimpleAlgoExecuter;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.math.misc.ListTarget;
import com.zalvevio.api.base.math.misc.Targets;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.datatypes.bioinformatics.alignment.AlignmentFixpoints;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 *Implementation of the AlignmentAlgo Facade. See AlignmentAlgoFacade.
 */
public class AlignmentAlgoFacadeImpl extends AlignmentAlgoFacade {
    /**
     * Checks the inputs as they would be after adding the object, and returns the first reported
     * message or null when there is none.
     */
    public String validateAddingInput(ClcObject[] currentInputs, ClcObject addedObject) {
        List<SequenceSource> currentInputsList = toSequenceList(currentInputs);
        // The added object must be a SequenceSource, or the cast throws ClassCastException.
        currentInputsList.add((SequenceSource) addedObject);
        ListTarget target = Targets.listTarget();

        AlignmentAlgo.checkAdding(currentInputsList, target);

        if (target.getList().isEmpty()) {
            return null;
        } else {
            return (String) target.getList().get(0);
        }
    }

    public boolean validateCompleteInput(ClcObject[] objects) {
        ListTarget target = Targets.listTarget();
        AlignmentAlgo.checkComplete(toSequenceList(objects), target);
        // Valid only when the checks reported no message at all.
        return target.getList().isEmpty();
    }

    private List<SequenceSource> toSequenceList(ClcObject[] outputs) {
        List<SequenceSource> inputsList = new ArrayList<SequenceSource>();
        for (ClcObject co : outputs) {
            // Every element must be a SequenceSource; any other object makes the cast throw.
            SequenceSource ac = (SequenceSource) co;
            inputsList.add(ac);
        }
        return inputsList;
    }

    public Algo createAlignmentAlgo(ApplicationContext appContext) {
        return new AlignmentAlgo(appContext);
    }

    public Algo createAlignmentAlgo(ApplicationContext appContext, HistoryEntryEnricher historyEntryEnricher) {
        return new AlignmentAlgo(appContext, historyEntryEnricher);
    }

    public boolean containsFixpoints(ClcObject[] alignableObjects) {
        return AlignmentFixpoints.containsFixpoints(alignableObjects);
    }

    public Alignment align(SequenceSource ... sequences)
        throws AlgoException, InterruptedException
    {
        // The algo instance is only used to obtain default parameters. The call then delegates
        // with NullActivity, so no progress is reported.
        AlignmentAlgo algo = new AlignmentAlgo(null);
        AlgoParameters defaultParams = algo.createNewDefaultParameterObject();
        AlignmentParameters params = new AlignmentParameters(defaultParams);
        return align(Arrays.asList(sequences), params, NullActivity.INSTANCE);
    }

    public Alignment align(List<SequenceSource> sequenceSources,
                           AlignmentParameters parameters,
                           Activity activity)
        throws AlgoException, InterruptedException
    {
        AlignmentAlgo algo = new AlignmentAlgo(null);
        // The executer collects exceptions instead of letting them escape, which is why its
        // exception list is inspected afterwards.
        SimpleAlgoExecuter executer = new SimpleAlgoExecuter();
        // Run the algo (may throw exceptions)
        executer.execute(algo, parameters.getAlgoParameters(), sequenceSources, activity);

        // If an exception was thrown, rethrow it
        if (!executer.getExceptions().isEmpty()) {
            // Only the first collected exception is rethrown; any later ones are dropped.
            Exception exception = executer.getExceptions().get(0);
            if (exception instanceof AlgoException) {
                throw (AlgoException) executer.getExceptions().get(0);
            } else if (exception instanceof InterruptedException) {
                throw (InterruptedException) executer.getExceptions().get(0);
            } else if (exception instanceof RuntimeException) {
                throw (RuntimeException) exception;
            } else {
                // Other checked exceptions cannot pass the declared throws clause, so the stack
                // trace is printed and the error is wrapped in an AssertionError. Since
                // ERROR_PREFIX is empty, the message is just the exception's own message.
                exception.printStackTrace();
                throw new AssertionError(ERROR_PREFIX + exception.getMessage());
            }
        }
        // With no exception collected, the first output object is taken as the alignment and any
        // further outputs are ignored.
        return (Alignment) executer.getOutputObjects().get(0);
    }

    private static final String ERROR_PREFIX = "";
}
