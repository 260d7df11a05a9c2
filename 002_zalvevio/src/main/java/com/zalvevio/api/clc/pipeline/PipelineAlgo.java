package com.zalvevio.api.clc.pipeline;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.pipeline.internal.ThreadedPipelineBuilderProvider;
import com.zalvevio.api.clc.pipeline.internal.builder.PipelineBuilder;
import com.zalvevio.api.clc.pipeline.internal.builder.PipelineBuilderProvider;

public abstract class PipelineAlgo<PARAMETERS, INPUT, PARTRESULT, RESULT> extends Algo {
    /**
     * Defaults to the threaded provider, so tasks run as local threads unless
     * setPipelineBuilderProvider replaces it.
     */
    private PipelineBuilderProvider<PARAMETERS, INPUT, PARTRESULT, RESULT> pipelineBuilder = new ThreadedPipelineBuilderProvider<PARAMETERS, INPUT, PARTRESULT, RESULT>();

    public PipelineAlgo(ApplicationContext context) {
        super(context);
    }

    /**
     * The implementation of the AlgoController. May use getPipelineBuilder() as
     * a convenience method to access the active pipeline builder (or create a
     * new from this if a builder has not been set). Retrieving the pipeline
     * builder and setting activity start/end/title is done by the
     * getPipelineBuilder() method.
     * 
     * Progress information should be either directly invoked on the provided
     * activity, or be provided to the pipeline builder
     * 
     * @see PipelineAlgo#getPipelineBuilder(Activity)
     */
    @Override
    public abstract void calculate(OutputHandler outputHandler, CallableExecutor callableExecutor) throws AlgoException, InterruptedException;

    /**
     * Each call asks the current provider for a builder bound to the given activity.
     */
    public PipelineBuilder<PARAMETERS, INPUT, PARTRESULT, RESULT> getPipelineBuilder(Activity activity) {
        return pipelineBuilder.getBuilder(activity);
    }

    public void setPipelineBuilderProvider(PipelineBuilderProvider<PARAMETERS, INPUT, PARTRESULT, RESULT> pipelineBuilder) {
        if (pipelineBuilder == null) {
            // This check is an assertion only; with assertions disabled a null provider is stored
            // as given.
            assert false : "Setting the pipeline builder provider to null.";
        }
        this.pipelineBuilder = pipelineBuilder;
    }

    /**
     * Supplies the factory whose tasks every pipeline run executes.
     */
    public abstract TaskFactory<PARAMETERS, INPUT, PARTRESULT> getTaskFactory();
}
