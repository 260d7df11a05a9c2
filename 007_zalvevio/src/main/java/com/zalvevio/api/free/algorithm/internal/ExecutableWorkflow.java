/*
 * Contract for a runnable workflow that is also a Source of its ParameterisedWorkflow. It runs
 * either over a persisted batch set or over an explicit list of input objects saved into a given
 * container, in both cases with the latest parameters and an AlgoExecutionState. handleCloudFiles
 * prepares cloud file handling for an algorithm and its output handler, and
 * populateExecutionStateBuilder lets the workflow add its own settings to an
 * AlgoExecutionState.Builder.
 */
package com.zalvevio.api.free.algorithm.internal;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.PersistenceStructureBatchSet;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.math.misc.Source;
import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.workflow.ParameterisedWorkflow;
import com.zalvevio.api.free.algorithm.AlgoAction;
import com.zalvevio.api.free.algorithm.AlgoExecutionEnvironment;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.client.thin.model.exceptions.ServiceException;

import java.util.List;

public interface ExecutableWorkflow extends Source<ParameterisedWorkflow> {

    /**
     * Batch form: the input comes from the batch set instead of a list, and no container argument
     * is taken.
     */
    void executeBatch(
                final AlgoExecutionEnvironment algoExecutionEnvironment,
                final PersistenceStructureBatchSet batchSet,
                final AlgoParameters latestParameters,
                final AlgoExecutionState state)
                        throws InterruptedException, AlgoAction.ExecutableWorkflowStartException, Exception;

    /**
     * List form: the given objects are the input and the container is where the run is placed.
     */
    void execute(
                final AlgoExecutionEnvironment algoExecutionEnvironment,
                final List<? extends ClcObject> inputObjects,
                final AlgoParameters latestParameters,
                final PersistenceContainer container,
                final AlgoExecutionState state)
                        throws InterruptedException, AlgoAction.ExecutableWorkflowStartException, Exception;

    /**
     * Returns the cloud-to-local folder pairs and activities as a CloudFilesState; may block,
     * hence InterruptedException.
     */
    CloudFilesState handleCloudFiles(Algo finalAlgo, OutputHandler finalOutputHandler, Activity activity)
            throws ServiceException, InterruptedException;

    /**
     * Writes this workflow's settings into the builder; the caller still calls finish() to get the
     * state.
     */
    void populateExecutionStateBuilder(AlgoExecutionState.Builder builder);
}
