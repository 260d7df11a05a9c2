/*
 * Builds a tree of named SLF4J loggers under com.zalvevio.log and configures the Logback backend
 * behind them when the class is initialized. Settings are gathered into one LoggerConfiguration in
 * a fixed order: a configurator class found by reflection, then clc-log.properties on the
 * classpath, then clc-log.properties in the user's home directory, with later sources overwriting
 * single values. configureLogger(LoggerConfiguration) then resets the Logback context, attaches
 * the appenders to the root logger and applies the levels. The casts to Logback types assume
 * Logback is the SLF4J binding.
 */
package com.zalvevio.api.base.logging;

import ch.qos.logback.classic.AsyncAppender;
import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.filter.ThresholdFilter;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.ConsoleAppender;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;
import ch.qos.logback.core.util.Loader;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides and configures logging for CLC programs.
 * This class is responsible for setting up the hierarchical structure of
 * the loggers. Root logger just have the name <code>com.zalvevio.log</code>.
 */
public final class ClcLogger {

	public static final Logger Root        = LoggerFactory.getLogger("com.zalvevio.log");

    /**
     * Child names are joined with a dot: Core is com.zalvevio.log.Core and Workflow is
     * com.zalvevio.log.Core.Algo.Workflow. Logback's dotted hierarchy lets children inherit their
     * parents' levels and appenders.
     */
    public static final Logger Core        = getLogger(Root, "Core");

    /**
     * Plugin hangs directly under Root, not under Core, so levels set for com.zalvevio.log.Core do
     * not reach it.
     */
    public static final Logger Plugin      = getLogger(Root, "Plugin");
    public static final Logger Datatype    = getLogger(Core, "Datatype");
    public static final Logger GenomicsGateway = getLogger(Core, "GenomicsGateway");
    public static final Logger Persistence = getLogger(Core, "Persistence");
    public static final Logger Algo        = getLogger(Core, "Algo");
    public static final Logger Pipeline    = getLogger(Core, "Pipeline");
    public static final Logger Workflow    = getLogger(Algo, "Workflow");
    public static final Logger PluginManager = getLogger(Core, "PluginManager");

    public static final Logger LifeCycle   = getLogger(Core, "Lifecycle");
    public static final Logger Auth        = getLogger(Core, "Auth");

    public static final Logger CommandLine = getLogger(Core, "Command-line");
    public static final Logger UserInterface = getLogger(Core, "UI");

    public static final Logger Development = getLogger(Core, "Development");


	/**
	 * Gets a child logger for a parent logger. Initializes log so it reuses's the parents configuration and
	 * log level.
	 */
	public static Logger getLogger(Logger parent, String name) {
		// Example: getLogger(Core, "Datatype") gives the name com.zalvevio.log.Core.Datatype, so
		// the child inherits whatever is set for com.zalvevio.log.Core until it gets its own
		// level.
		return LoggerFactory.getLogger(parent.getName() + "." + name);
	}

	/**
	 * Gets a child logger for the parent logger. Name of the logger is taken from the class name.
	 */
	public static Logger getLogger(Logger parent, Class<?> clazz) {
		// Only the simple name is used, so two classes with the same simple name in different
		// packages share one logger.
		return LoggerFactory.getLogger(parent.getName() + "." + clazz.getSimpleName());
	}



    static {
        // Runs after the logger fields above are created; those logger objects stay valid after
        // configuration because the context reset keeps existing loggers.
        configureLogger();
    }
    private static boolean configured = false;

	private static final String DEFAULT_LOG_FORMAT
		= "%date{'dd/MM/yyyy HH:mm:ss z'} %-5level [%thread] %c{30}: %message%n";


    public static void configureLogger() {

        if (!configured) {

            LoggerConfiguration conf = new LoggerConfiguration();

            // The override configurator is tried first; the default one is looked up only when the
            // override cannot be loaded or run.
            if (!readStaticLoggerConfiguration(conf, "com.zalvevio.api.base.logging.StaticClcLoggerConfiguratorOverride")) {
                // An override configurator takes precedence over the default configurator
                if (!readStaticLoggerConfiguration(conf, "com.zalvevio.api.base.logging.StaticClcLoggerConfigurator")) {
                    // Printed with System.out because logging is not set up yet at this point.
                    System.out.println("No static log configurator found");
                }
            }

            try {
                ClcLoggerConfigurationFileParser parser = new ClcLoggerConfigurationFileParser(conf);

                // Properties are read after the static configurator, so file values overwrite its
                // single settings, while logger level entries are appended to its list.
                loadConfiguration(parser, "clc-log.properties");
                // A missing file in the home directory raises FileNotFoundException, which
                // loadConfiguration ignores.
                loadConfiguration(parser, new File(System.getProperty("user.home"), "clc-log.properties"));

                configureLogger(conf);

                configured = true;
            } catch (RuntimeException re) {
                String message = "Could not configure logger using the configuration:\n" + conf.toString();
                System.out.println(message);
                // configured stays false here, so a later configureLogger call starts again with a
                // fresh LoggerConfiguration.
                throw new RuntimeException(message, re);
            }
        }
    }


    /**
     * Clears the flag so the configurator and both property files are read again into a new
     * LoggerConfiguration and the context is rebuilt.
     */
    public static void reConfigureLogger() {
        configured = false;
        configureLogger();
    }


    /**
     * The class needs a public no-argument constructor and a public configure(LoggerConfiguration)
     * method. Any listed failure, including an exception thrown inside configure, returns false;
     * in that case conf may already be partly changed when the next source is read.
     */
    private static boolean readStaticLoggerConfiguration(LoggerConfiguration conf, String className) {
        try {
            Class<?> configuratorClass = Class.forName(className);
            Method configureMethod = configuratorClass.getMethod("configure", LoggerConfiguration.class);

            Object staticInstance = configuratorClass.getDeclaredConstructor().newInstance();

            configureMethod.invoke(staticInstance, conf);
            return true;
        } catch (ClassNotFoundException e) {
        } catch (NoSuchMethodException e) {
        } catch (SecurityException e) {
        } catch (InstantiationException e) {
        } catch (IllegalAccessException e) {
        } catch (IllegalArgumentException e) {
        } catch (InvocationTargetException e) {
        }
        return false;
    }


    private static void loadConfiguration(ClcLoggerConfigurationFileParser parser, String resourceName) {
        try {
            // Resolves the name through ClcLogger's class loader; a null URL means the resource is
            // absent and nothing is parsed.
            URL confFile = Loader.getResource(resourceName, Loader.getClassLoaderOfClass(ClcLogger.class));
            if (confFile != null) {
                parser.parseFile(confFile);
            }
        } catch (IOException e) {
            // Ignore
        }
    }

    private static void loadConfiguration(ClcLoggerConfigurationFileParser parser, File file) {
        try {
            parser.parseFile(file);
        } catch (IOException e) {
            // Ignore
        }
    }




    static void configureLogger(LoggerConfiguration conf) {

        // Resets the logger state so the same configuration of logger setup can be done multiple times.

        ch.qos.logback.classic.Logger rootLogger = (ch.qos.logback.classic.Logger)LoggerFactory.getLogger("ROOT");

        LoggerContext loggerContext = rootLogger.getLoggerContext();
        // Without the reset, each reconfiguration would add another console and file appender and
        // keep old logger levels.
        loggerContext.reset();
        loggerContext.resetTurboFilterList();

        // Remove all existing logging appenders
        rootLogger.detachAndStopAllAppenders();


        // Only true when logToFile was set or a log directory was given, since setLogDirectory
        // switches file logging on.
        if (conf.isFileLoggingEnabled()) {
            setupFileLogger(conf, rootLogger, loggerContext);
        }

        // The console appender is always added, whatever the file setting.
        setupConsoleLogger(conf, rootLogger, loggerContext);

        // Per-logger log level configuration
        for(ClcLogLevelConfig c : conf.getLogLevelConfigList()) {
            // These levels are applied before the fixed levels below, so entries for ROOT or
            // com.zalvevio.log are overwritten with WARN and INFO.
            ch.qos.logback.classic.Logger logger = (ch.qos.logback.classic.Logger)LoggerFactory.getLogger(c.getLoggerName());
            logger.setLevel(c.getLogLevel());
        }

        // Warnings and errors are logged by default
        rootLogger.setLevel(Level.WARN);

        // CLC loggers must default to at least INFO.
        ((ch.qos.logback.classic.Logger)Root).setLevel(Level.INFO);

        // Runs last, so a custom configurator can override any appender or level set above.
        if (conf.getCustomConfigurator() != null) {
            conf.getCustomConfigurator().config(loggerContext, rootLogger);
        }
    }

    private static void setupFileLogger(LoggerConfiguration conf, ch.qos.logback.classic.Logger rootLogger, LoggerContext loggerContext) {
        //
        // Set up a time based rolling log file
        //

        PatternLayoutEncoder fileLayoutEncoder = new PatternLayoutEncoder();
        fileLayoutEncoder.setPattern(ClcLogger.getDefaultLogFormat());
        fileLayoutEncoder.setContext(loggerContext);
        fileLayoutEncoder.start();

        RollingFileAppender<ILoggingEvent> fileAppender = new RollingFileAppender<ILoggingEvent>();

        TimeBasedRollingPolicy<ILoggingEvent> rollingPolicy = new TimeBasedRollingPolicy<ILoggingEvent>();

        // Setup file location and rollover time
        File logFile = new File(conf.getLogDirectory(), conf.getLogName() + ".log");
        // With the defaults this gives clc.log in the working directory and archives named like
        // clc-<date>.log.gz; the date pattern rolls the file daily and the .gz ending makes
        // Logback compress the archives.
        File logHistoryFilePattern = new File(conf.getLogDirectory(), conf.getLogName() + conf.getLogSuffix());

        rollingPolicy.setFileNamePattern(logHistoryFilePattern.getPath());
        // Keeps at most 14 archived periods, 14 days with the default daily suffix.
        rollingPolicy.setMaxHistory(14);
        rollingPolicy.setContext(loggerContext);
        // The policy needs its parent appender before start so it can work with the appender's
        // active file; the same policy object also acts as the triggering policy below.
        rollingPolicy.setParent(fileAppender);
        rollingPolicy.start();

        fileAppender.setName("File Appender");
        fileAppender.setEncoder(fileLayoutEncoder);
        fileAppender.setRollingPolicy(rollingPolicy);
        fileAppender.setTriggeringPolicy(rollingPolicy);
        fileAppender.setContext(loggerContext);
        fileAppender.setFile(logFile.getPath());


        fileAppender.start();

        AsyncAppender asyncAppender = new AsyncAppender();
        // A discarding threshold of 0 means no events are dropped when the queue fills; logging
        // threads wait for room instead.
        asyncAppender.setDiscardingThreshold(0);
        asyncAppender.setContext(loggerContext);
        asyncAppender.addAppender(fileAppender);
        asyncAppender.setName("ClcLogger-File");
        asyncAppender.start();

        // Only the async wrapper goes on the root logger; the rolling appender receives events
        // through it.
        rootLogger.addAppender(asyncAppender);
        System.out.println("Logging to " + logFile);
    }

    private static void setupConsoleLogger(LoggerConfiguration conf, ch.qos.logback.classic.Logger rootLogger, LoggerContext loggerContext) {
        //
        // Setup output console
        //
        PatternLayoutEncoder layoutEncoder = new PatternLayoutEncoder();
        layoutEncoder.setPattern(ClcLogger.getDefaultLogFormat());
        layoutEncoder.setContext(loggerContext);
        layoutEncoder.start();

        // Only log the configured console level and up to the console
        ThresholdFilter consoleThresholdFilter = new ThresholdFilter();
        consoleThresholdFilter.setContext(loggerContext);
        // Events below the configured console level, WARN by default, are rejected by this
        // appender only; the file appender still receives them.
        consoleThresholdFilter.setLevel(conf.getConsoleLogLevel().toString());
        consoleThresholdFilter.start();

        ConsoleAppender<ILoggingEvent> consoleAppender = new ConsoleAppender<ILoggingEvent>();
        consoleAppender.setName("Console Appender");
        consoleAppender.setEncoder(layoutEncoder);
        consoleAppender.addFilter(consoleThresholdFilter);
        consoleAppender.start();

        rootLogger.addAppender(consoleAppender);
    }




	/**
	 * Lets callers skip building costly log text: logIf(Core, Level.DEBUG, block) runs block only
	 * when DEBUG is enabled for Core. The logger must be a Logback logger or the cast fails.
	 */
	public static void logIf(Logger logger, Level level, Runnable logBlock) {
		ch.qos.logback.classic.Logger realLogger = (ch.qos.logback.classic.Logger)logger;
		if(realLogger.isEnabledFor(level)) {
			logBlock.run();
		}
	}


	/**
	 * Do not modify!
	 */
	public static String getDefaultLogFormat() {
		return DEFAULT_LOG_FORMAT;
	}

}
