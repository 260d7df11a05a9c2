package com.zalvevio.api.clc.workflow.upstream;

/**
 * A receiver will receive a configuration source.
 */
public interface UpstreamBatchConfigurationSourceReceiver {
    /**
     * Configure to use the given source.
     *
     * @param source Setting a source
     */
    void setSource(UpstreamBatchConfigurationSource source);
}
