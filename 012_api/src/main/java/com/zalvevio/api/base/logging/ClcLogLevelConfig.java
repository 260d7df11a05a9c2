package com.zalvevio.api.base.logging;

import ch.qos.logback.classic.Level;

/**
 * Logger configuration.
 * Specifies that logger with specified <code>loggerName</code> should be configured with log level <code>logLevel</code>.
 * 
 *
 */
public class ClcLogLevelConfig {
	
	private String loggerName;
	private Level logLevel;
 
	/**
	 * No setters exist, so the pair is fixed after construction. Neither argument is checked for
	 * null.
	 */
	public ClcLogLevelConfig(String loggerName, Level logLevel) {
		
		this.loggerName = loggerName;
		this.logLevel = logLevel;
	}
	
	public String getLoggerName() {
		
		return loggerName;
	}
	
	public Level getLogLevel() {
		
		return logLevel;
	}
}
