/*
 * Creates pipeline builders for a given algorithm activity; ThreadedPipelineBuilderProvider is one
 * implementation.
 */
package com.zalvevio.api.clc.pipeline.internal.builder;

import com.zalvevio.api.base.process.Activity;

public interface PipelineBuilderProvider<PARAMETERS, INPUT, PARTRESULT, RESULT> {

    public PipelineBuilder<PARAMETERS, INPUT, PARTRESULT, RESULT> getBuilder(Activity algoActivity);
}
