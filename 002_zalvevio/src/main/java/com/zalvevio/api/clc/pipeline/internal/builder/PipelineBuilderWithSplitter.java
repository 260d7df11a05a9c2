/*
 * Second builder stage, returned by addSplit: it exposes only addTask, which records the task
 * factory class on the shared builder and moves on to the join stage.
 */
package com.zalvevio.api.clc.pipeline.internal.builder;

import com.zalvevio.api.clc.pipeline.TaskFactory;

public class PipelineBuilderWithSplitter<PARAMETERS, INPUT, PARTRESULT, RESULT> {

    protected PipelineBuilder<PARAMETERS, INPUT, PARTRESULT, RESULT> pipelineBuilder;

    /**
     * Package-private, so stages are created only from within this package.
     */
    PipelineBuilderWithSplitter(PipelineBuilder<PARAMETERS, INPUT, PARTRESULT, RESULT> pipelineBuilder) {
        this.pipelineBuilder = pipelineBuilder;
    }

    public PipelineBuilderWithSplitterAndTask<PARAMETERS, INPUT, PARTRESULT, RESULT> addTask(
            Class<? extends TaskFactory<PARAMETERS, INPUT, PARTRESULT>> task) {
        pipelineBuilder.addTask(task);
        return new PipelineBuilderWithSplitterAndTask<PARAMETERS, INPUT, PARTRESULT, RESULT>(pipelineBuilder);
    }

}
