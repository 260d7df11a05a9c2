/*
 * Supplies a fresh NewThreadedPipeline.Builder on each call, tied to the given algorithm activity,
 * so pipelines built through this provider come from that builder's build method.
 */
package com.zalvevio.api.clc.pipeline.internal;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.clc.pipeline.internal.builder.PipelineBuilder;
import com.zalvevio.api.clc.pipeline.internal.builder.PipelineBuilderProvider;

public class ThreadedPipelineBuilderProvider<PARAMETERS, INPUT, PARTRESULT, RESULT> implements
        PipelineBuilderProvider<PARAMETERS, INPUT, PARTRESULT, RESULT> {

    @Override
    public PipelineBuilder<PARAMETERS, INPUT, PARTRESULT, RESULT> getBuilder(Activity algoActivity) {
        return new NewThreadedPipeline.Builder<PARAMETERS, INPUT, PARTRESULT, RESULT>(algoActivity);
    }

}
