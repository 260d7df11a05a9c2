package com.zalvevio.api.clc.commands.direct.model.referencedata.model;

/**
 * Operations which can be applied to a configuration
 *
 */
public enum ConfigurationOperation {

    /**
     * Read the configuration
     */
	CONFIGURATION_READ,
	
    /**
     * Write the configuration(overwrite)
     */
	CONFIGURATION_WRITE,
	
    /**
     * Reset the configuration
     */
	CONFIGURATION_RESET;
}
