package com.zalvevio.api.base.logging;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;

/**
 * Allows for custom logger configuration using logback.
 * 
 * Any CustomLoggerConfigurator overrides the log configuration provided by
 * com.zalvevio.api.base.logging.StaticClcLoggerConfigurator
 * 
 *
 */
public interface CustomLoggerConfigurator {

	/**
	 * Provides the configuration for clc-log.
	 * 
	 * @param loggerContext
	 *            is the configuration context for logback
	 * @param rootLogger
	 *            is the root logger, useful to configure handlers.
	 */
	public void config(LoggerContext loggerContext, Logger rootLogger);
}
