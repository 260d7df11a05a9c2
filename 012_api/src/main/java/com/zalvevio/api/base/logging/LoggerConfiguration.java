/*
 * Holds every setting used to configure logging: file location and naming, whether file logging is
 * on, per-logger levels, the console threshold and an optional custom configurator. The
 * configurators and the property file parser fill it in, and ClcLogger reads it when it builds the
 * appenders.
 */
package com.zalvevio.api.base.logging;

import ch.qos.logback.classic.Level;

import java.util.ArrayList;
import java.util.List;

public class LoggerConfiguration {
    private String logDirectory;
    private String logName;
    private String logSuffix;
    private boolean fileLoggingEnabled;
    private List<ClcLogLevelConfig> logLevelConfigList;
    private Level consoleLogLevel;
    private CustomLoggerConfigurator customConfigurator;


    public LoggerConfiguration() {
        // Defaults: files in the working directory named clc, no file logging, console shows WARN
        // and up.
        logDirectory = System.getProperty("user.dir");
        logName = "clc";
        // The %d part is Logback's date pattern; it decides both the archive names and that
        // rollover happens daily.
        logSuffix = "-%d{yyyy-MM-dd}.log.gz";
        fileLoggingEnabled = false;
        logLevelConfigList = new ArrayList<ClcLogLevelConfig>();
        consoleLogLevel = Level.WARN;
        customConfigurator = null;
    }

    public LoggerConfiguration(LoggerConfiguration conf) {
        logDirectory = conf.getLogDirectory();
        logName = conf.getLogName();
        fileLoggingEnabled = conf.isFileLoggingEnabled();
        logSuffix = conf.logSuffix;
        // The list is copied, but its entries and the custom configurator are shared with the
        // source.
        logLevelConfigList = new ArrayList<ClcLogLevelConfig>(conf.logLevelConfigList);
        consoleLogLevel = conf.consoleLogLevel;
        customConfigurator = conf.customConfigurator;
    }

    public String getLogDirectory() {
        return logDirectory;
    }

    /**
     * In a property file, whether a logToFile=false in the same file wins over this depends on the
     * properties table's iteration order, not line order.
     */
    public void setLogDirectory(String logDirectory) {
        this.logDirectory = logDirectory;

        // Setting log directory automatically enables file logging
        fileLoggingEnabled = true;
    }

    public void setLogName(String logName) {
        this.logName = logName;
    }

    public String getLogName() {
        return logName;
    }


    public boolean isFileLoggingEnabled() {
        return fileLoggingEnabled;
    }

    public void setFileLoggingEnabled(boolean b) {
        this.fileLoggingEnabled = b;
    }

    public String getLogSuffix() {
        return logSuffix;
    }

    public void setLogSuffix(String suffix) {
        this.logSuffix = suffix;
    }


    /**
     * Entries are applied in list order, so a later entry for the same logger name overrides an
     * earlier one.
     */
    public void addLogLevelConfig(ClcLogLevelConfig conf) {
        this.logLevelConfigList.add(conf);
    }

    public List<ClcLogLevelConfig> getLogLevelConfigList() {
        // Returns the live list, so callers that add to it change this configuration.
        return this.logLevelConfigList;
    }

    public void setConsoleLogLevel(Level level) {
        this.consoleLogLevel = level;
    }

    public Level getConsoleLogLevel() {
        return consoleLogLevel;
    }


    public void setCustomConfigurator(CustomLoggerConfigurator customConfigurator) {
        this.customConfigurator = customConfigurator;
    }

    public CustomLoggerConfigurator getCustomConfigurator() {
        return customConfigurator;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("logDirectory: " + logDirectory + "\n");
        sb.append("logName: " + logName + "\n");
        sb.append("logSuffix: " + logSuffix + "\n");
        sb.append("fileLoggingEnabled: " + fileLoggingEnabled + "\n");
        sb.append("logLevelConfigList: " + logLevelConfigList + "\n");
        sb.append("consoleLogLevel: " + consoleLogLevel + "\n");

        return sb.toString();
    }
}
