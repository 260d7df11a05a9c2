package com.zalvevio.api.clc.base.transfer;

/**
 * Provides the configuration of a cloud file provider.
 *
 */
@FunctionalInterface
public interface CloudFileProviderConfigurationProvider{
	/**
	 * The provider configuration.
	 * @return the configuration object.
	 */
	Object getProviderConfiguration();
}
