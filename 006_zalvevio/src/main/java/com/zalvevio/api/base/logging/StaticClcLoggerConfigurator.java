/*
 * Points log output at the log location from the location manager, turns file logging on and names
 * the log.
 */
package com.zalvevio.api.base.logging;

import com.zalvevio.api.clc.location.LocationManagerFactory;

public class StaticClcLoggerConfigurator
{
	
	
public static void configure (LoggerConfiguration conf)
	{
		conf.setLogDirectory (LocationManagerFactory.getInstance().getLogLocation());
		conf.setFileLoggingEnabled (true);
		
		
		
		conf.setLogName ("clc-workbench");


	}
}
