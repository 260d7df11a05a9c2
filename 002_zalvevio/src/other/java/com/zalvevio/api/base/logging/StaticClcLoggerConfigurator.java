/*
 * Configures logging by setting the directory from LogDirectory, enabling file logging and
 * assigning a fixed log name on the given configuration.
 */
package com.zalvevio.api.base.logging;

import com.zalvevio.baseimplementation.LogDirectory;

public class StaticClcLoggerConfigurator {
    
    public static void configure(LoggerConfiguration configuration) {
        configuration.setLogDirectory(LogDirectory.getLogDirectory());
        configuration.setFileLoggingEnabled(true);
        configuration.setLogName("clc-workbench");
                
    }
    
}
