/*
 * Gives each channel the collection form of push by forwarding every element, in iteration order,
 * to single-value push.
 */
package com.zalvevio.api.clc.pipeline.internal;

import com.zalvevio.api.clc.pipeline.PipelineChannel;

import java.util.Collection;

public abstract class AbstractPipelineChannel<T> implements PipelineChannel<T> {

    @Override
    public void push(String group, Collection<T> inputs) throws Exception {
        for (T v : inputs) {
            push(group, v);
        }

    }

}
