/*
 * Routes structure-module output to two places: clcInfo, clcWarn and clcError go to an slf4j
 * logger named "Structure", while log, dev, warn and time print to standard output, each gated by
 * its own static flag. The flags start from the application's debug mode and can be changed one at
 * a time or all switched off together. Timing keeps a shared stack of start times, so each time()
 * must be matched by a later time(label), and nesting shows as indentation. Debug data collects
 * strings per key while it is enabled.
 */
package com.zalvevio.api.structure.base.utils;

import ch.qos.logback.classic.Level;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.session.ApplicationContext;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class Logger {
    public final static org.slf4j.Logger STRUCTURE_LOGGER = ClcLogger.getLogger(ClcLogger.Root, "Structure");
    private static boolean debugMode = ApplicationContext.DEBUGMODE;
    /**
     * Measured in seconds; shorter intervals are dropped silently, so 0.15 s is not printed but
     * 0.25 s is.
     */
    private static double minimumTime = 0.2; // Minimum time to be reported.
    private static boolean enableLogCommand = debugMode;
    private static boolean enableDevCommand = debugMode;
    private static boolean enableWarnCommand = debugMode;
    private static boolean enableTimeCommand = debugMode;
    private static boolean enableDebugData = false;
    private static boolean warned = false;
    /**
     * Prints at most four decimals without trailing zeros; for example, 1.5 prints as 1.5 and
     * 0.123456 as 0.1235.
     */
    private static DecimalFormat myFormatter = new DecimalFormat("###.####");
    private static Logger globalLogger = new Logger();
    private static Stack<Long> times = new Stack<Long>();
    private static Map<Object, List<String>> debugData = new HashMap<Object, List<String>>();

    /**
     * Control if the debugMode is enabled
     */
    public static boolean inDebugMode() {
        return debugMode;
    }

    /**
     * Write info to logger
     */
    public static void clcInfo(String string) {
        STRUCTURE_LOGGER.info(string);
    }

    /**
     * Write warning to logger
     */
    public static void clcWarn(String string) {
        STRUCTURE_LOGGER.warn(string);
    }

    /**
     * Write error to logger
     */
    public static void clcError(String string) {
        STRUCTURE_LOGGER.error(string);
    }

    /**
     * Log information
     */
    public static synchronized void log(Object t) {
        if (enableLogCommand) {
            globalLogger.internalLog(t);
        }
    }

    /**
     * Log DEV-information
     */
    public static synchronized void dev(Object t) {
        if (enableDevCommand) {
            globalLogger.internalDev(t);
        }

    }

    public static void dev(String string, Object... args) {
        // String.format runs before the enabled check in dev(Object), so the message is formatted
        // even when dev output is off.
        dev(String.format(string, args));
    }

    /**
     * Log Warning-information
     */
    public static synchronized void warn(Object t) {
        if (enableWarnCommand) {
            globalLogger.internalWarn(t.toString());
            // Set only when the warning was actually printed, so hasWarned stays false while
            // warnings are disabled.
            warned = true;
        }
    }

    /**
     * Start timer for logging.
     */
    public static synchronized void time() {
        if (enableTimeCommand) {
            // Start times are pushed in call order, and each time(label) closes the most recent
            // one.
            times.add(System.nanoTime());
        }
    }

    /**
     * Log the time used for the task
     */
    public static synchronized void time(Object string) {
        if (enableTimeCommand) {
            long now = System.nanoTime();
            // Throws EmptyStackException when no matching time() was recorded, for example when
            // timing was enabled between the two calls.
            long startTime = times.pop();
            // A difference of 1,500,000,000 ns gives 1.5 s, which prints as "1.5s ->label".
            double seconds = (now - startTime) / (1000.0 * 1000.0 * 1000.0);
            if (seconds < minimumTime) {
                return;
            }
            // The depth left on the stack after the pop sets the indentation, so a timer nested
            // one level inside another gets one "-> " prefix.
            globalLogger.internalTime(myFormatter.format(seconds) + "s ->" + string, times.size());
        }
    }

    public static boolean hasWarned() {
        return warned;
    }

    private synchronized void internalLog(Object t) {
        System.out.println(t);
    }

    private synchronized void internalWarn(Object t) {
        System.out.println("WARNING: " + t);
    }

    private synchronized void internalTime(Object t, int size) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < size; i++) {
            sb.append("-> ");
        }
        System.out.println(sb.toString() + "TIME: " + t);
    }

    private synchronized void internalDev(Object t) {
        System.out.println("DEV: " + t);
    }

    public static void setEnableLogCommand(boolean enableLogCommand) {
        Logger.enableLogCommand = enableLogCommand;
    }

    public static void setEnableTimeCommand(boolean enableTimeCommand) {
        Logger.enableTimeCommand = enableTimeCommand;
    }

    public static void setEnableDevCommand(boolean enableDevCommand) {
        Logger.enableDevCommand = enableDevCommand;
    }

    public static void setEnableWarnCommand(boolean enableWarnCommand) {
        Logger.enableWarnCommand = enableWarnCommand;
    }

    public static void setEnableDebugData(boolean enable) {
        Logger.enableDebugData = enable;
    }

    public static void setWarned(boolean b) {
        warned = b;
    }

    /**
     * Store debug data for the given key.
     * <p>
     * addDebugData is ignored until debug data is enabled.
     */
    public static void addDebugData(Object key, String string) {
        if (enableDebugData) {
            // A key gets its own list the first time it is used, and later strings are appended in
            // call order.
            if (!debugData.containsKey(key)) {
                debugData.put(key, new ArrayList<String>());
            }
            debugData.get(key).add(string);
        }
    }

    public static boolean isEnabledDebugData() {
        return enableDebugData;
    }

    /**
     * Also turns the slf4j logger off; this casts it to a logback logger, so logback must be the
     * backend.
     */
    public static void disableAllLogging(){
        Logger.setEnableLogCommand(false);
        Logger.setEnableTimeCommand(false);
        Logger.setEnableWarnCommand(false);
        Logger.setEnableDevCommand(false);
        Logger.setEnableDebugData(false);
        ((ch.qos.logback.classic.Logger) STRUCTURE_LOGGER).setLevel(Level.OFF);
    }

}
