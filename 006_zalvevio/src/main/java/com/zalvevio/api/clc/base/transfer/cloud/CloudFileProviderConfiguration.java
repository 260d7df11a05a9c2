package com.zalvevio.api.clc.base.transfer.cloud;

/**
 * Provides configuration access to the individual CloudFileProviderFactory implementations.
 */
public interface CloudFileProviderConfiguration {
    /**
     * Get the provider configuration for a specific protocol.
     * @param protocol The protocol to retrieve configuration data from
     * @return A configuration object that is specific to the specified provider.
     */
    Object getProviderConfiguration(String protocol);
}
