/*
 * Third builder stage: addJoin stores the join on the same shared builder and returns the final
 * stage, whose only operation is build.
 */
package com.zalvevio.api.clc.pipeline.internal.builder;

import com.zalvevio.api.clc.pipeline.Join;

public class PipelineBuilderWithSplitterAndTask<PARAMETERS, INPUT, PARTRESULT, RESULT> {

    private PipelineBuilder<PARAMETERS, INPUT, PARTRESULT, RESULT> pipelineBuilder;

    PipelineBuilderWithSplitterAndTask(PipelineBuilder<PARAMETERS, INPUT, PARTRESULT, RESULT> pipelineBuilder) {
        this.pipelineBuilder = pipelineBuilder;
    }

    public PipelineBuilderWithSplitterAndTaskAndJoin<PARAMETERS, INPUT, PARTRESULT, RESULT> addJoin(
            Join<PARTRESULT, RESULT> join) {
        // The split and task stored earlier stay on this builder; each stage only wraps it.
        pipelineBuilder.addJoin(join);
        return new PipelineBuilderWithSplitterAndTaskAndJoin<PARAMETERS, INPUT, PARTRESULT, RESULT>(pipelineBuilder);
    }

}
