package com.zalvevio.api.clc.base.transfer.cloud;

/**
 * Factory for CloudFileProvider implementations.
 */
@FunctionalInterface
public interface CloudFileProviderFactory {
    /**
     * Create a cloud file provider.
     *
     * @param configuration Configuration that is passed to the CloudFileProvider implementation.
     */
    CloudFileProvider create(Object configuration);
}
