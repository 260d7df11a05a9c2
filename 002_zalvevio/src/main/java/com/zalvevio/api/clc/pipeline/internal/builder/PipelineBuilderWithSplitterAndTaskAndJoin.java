/*
 * Final builder stage, reached after split, task and join are set; build forwards the context to
 * the underlying builder's abstract build and returns its pipeline.
 */
package com.zalvevio.api.clc.pipeline.internal.builder;

import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.pipeline.Pipeline;

public class PipelineBuilderWithSplitterAndTaskAndJoin<PARAMETERS, INPUT, PARTRESULT, RESULT> {

    protected PipelineBuilder<PARAMETERS, INPUT, PARTRESULT, RESULT> pipelineBuilder;

    PipelineBuilderWithSplitterAndTaskAndJoin(PipelineBuilder<PARAMETERS, INPUT, PARTRESULT, RESULT> pipelineBuilder) {
        this.pipelineBuilder = pipelineBuilder;
    }

    public Pipeline<RESULT> build(ApplicationContext context) {
        return pipelineBuilder.build(context);
    }

}
