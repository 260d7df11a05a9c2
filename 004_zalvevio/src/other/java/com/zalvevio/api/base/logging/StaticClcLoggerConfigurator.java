/*
 * Fills a LoggerConfiguration in one of two ways, depending on whether the process is a grid
 * worker or the server. Grid workers log to the work directory from the environment, or else to
 * the working directory under a randomised name. The server logs to its log directory. It also
 * registers a callback that sends PluginManager and LifeCycle logger output to a separate startup
 * file.
 */
package com.zalvevio.api.base.logging;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.core.FileAppender;

import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.server.tools.bugsubmission.SystemInformationHelper;

import java.io.File;
import java.util.Random;

public class StaticClcLoggerConfigurator {


	public static void configure(LoggerConfiguration conf) {
		if (ProgramInfo.isGridWorker()) {
            String userDir = System.getenv("CLC_GRIDWORKER_WORK_DIR");
            String nameSuffix = "";
            // If CLC_GRIDWORKER_WORK_DIR is unset, the fallback name gets a suffix from 0 to 9999;
            // for example, a draw of 4821 gives "clc-grid-worker-4821".
            if (userDir == null) {
                final Random rand = new Random();
                userDir = System.getProperty("user.dir");
                nameSuffix = "-" + rand.nextInt(10000); // Random suffix keeps log names of separate processes apart
            }
            conf.setLogDirectory(userDir);
            conf.setFileLoggingEnabled(true);
            conf.setLogName("clc-grid-worker" + nameSuffix);

        } else {
			// Server configuration

			conf.setLogDirectory(SystemInformationHelper.getServerLogDirPath());
			conf.setFileLoggingEnabled(true);
			conf.setLogName("clc-server");
			// The callback runs later with the logback context and reads conf.getLogDirectory() at
			// that time, so it uses the server log directory set above.
			conf.setCustomConfigurator(new CustomLoggerConfigurator(){

				@Override
				public void config(LoggerContext context, Logger rootLogger) {

					final PatternLayoutEncoder pl = new PatternLayoutEncoder();
					pl.setPattern(ClcLogger.getDefaultLogFormat());
					pl.setContext(context);
					// The encoder has to be started before the appender can format events with it.
					pl.start();

					final File startup = new File(conf.getLogDirectory(), "clc-server-startup.log");
					final FileAppender consoleAppender = new FileAppender();
					consoleAppender.setName("File Appender");
					consoleAppender.setEncoder(pl);
					consoleAppender.setContext(context);
					consoleAppender.setFile(startup.getPath());
					// The appender must be started before it is attached, or it will not write
					// events to the startup file.
					consoleAppender.start();
					((Logger) ClcLogger.PluginManager).addAppender(consoleAppender);
					((Logger) ClcLogger.LifeCycle).addAppender(consoleAppender);

				}
			});
		}
	}

}
