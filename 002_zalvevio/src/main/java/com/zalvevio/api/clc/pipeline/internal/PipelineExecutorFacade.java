/*
 * Declares the operations a caller uses to drive one pipeline run over generic parameter, input
 * and part-result types: create it from a TaskFactory and an Activity, supply parameters and task
 * data, signal the end of splitting, wait for tasks, collect part results and reported errors, and
 * cancel, suspend or close it. Implementations hold the run's state; the interface itself fixes no
 * call order.
 */
package com.zalvevio.api.clc.pipeline.internal;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.clc.pipeline.TaskFactory;
import com.zalvevio.client.thin.model.command.pipeline.PipelineStatus;
import com.zalvevio.client.thin.model.exceptions.PipelineClosedException;

import java.util.List;

public interface PipelineExecutorFacade<PARAMETERS, INPUT, PARTRESULT> {

    void instantiatePipeline(TaskFactory<PARAMETERS, INPUT, PARTRESULT> task, Activity algoActivity) throws PipelineExecutionException,
                                                                                                            PipelineClosedException;

    PipelineStatus getPipelineStatus() throws PipelineExecutionException, PipelineClosedException;

    void splitterDone() throws PipelineExecutionException, PipelineClosedException;

    List<PARTRESULT> fetchJoinerInput() throws PipelineExecutionException;

    List<Throwable> fetchReportedExceptions() throws PipelineExecutionException, PipelineClosedException;

    void addTaskData(String task, INPUT data) throws PipelineExecutionException, PipelineClosedException;

    void setParameters(String header, PARAMETERS data) throws PipelineClosedException, Exception;

    void awaitTaskExecutionIsDone(Activity algoActivity) throws PipelineClosedException, Exception;

    void cancelPipeline() throws PipelineClosedException;

    /**
     * Declares no checked exception, unlike every other method here.
     */
    void suspendPipeline();

    void close() throws PipelineClosedException;
}
