/*
 * Runs an external program as a child process and reports the outcome as a string, with pluggable
 * handlers for the program's streams. The overloads supply defaults to the full runCommand: no
 * context, default handlers, stderr kept separate, failure tracking on and the inherited working
 * directory. The full method can wrap the command with FailureTrackingCommand and checks its
 * length. It then runs the IO handler, and the error handler unless stderr is merged, on their own
 * threads. It waits for the handlers and for the exit and builds the same null-or-summary result
 * as CommandLineCall. Finally it destroys the process and joins the handler threads.
 */
package com.zalvevio.api.clc.util.exec;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.process.AbstractProgressMeasurable;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.StringTools;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

/**
 * Class for running third party programs. The program can be counted on to run the
 * program in a cross platform fashion.
 *
 */
public class ThirdPartyCommandLineCall {

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Algo, ThirdPartyCommandLineCall.class.getSimpleName());
    /**
     * Maximum allowed length of the assembled command line.
     */
    private static final int MAX_COMMANDLINE_LENGTH = 32 * 1024;

    private ThirdPartyCommandLineCall() {
    }

    /**
     * Shortest form: no context, no handlers, stderr kept apart from stdout.
     */
    public static final String runCommand(String[] cmd, Activity pm) throws InterruptedException {
        return runCommand(cmd, (ApplicationContext) null, pm, (ThirdPartyIOHandler) null, (ThirdPartyErrorHandler) null, false /* redirect Error to output */);
    }

    public static final String runCommand(String[] cmd, ApplicationContext appContext, Activity pm) throws InterruptedException {
        return runCommand(cmd, appContext, pm, null, null, false /* redirect Error to output */);
    }

    public static final String runCommand(String[] cmd, Activity pm, ThirdPartyIOHandler ioHandler) throws InterruptedException {
        return runCommand(cmd,  (ApplicationContext) null, pm, ioHandler, (ThirdPartyErrorHandler) null, false /* redirect Error to output */);
    }

    public static final String runCommand(String[] cmd, ApplicationContext appContext, Activity pm, ThirdPartyIOHandler ioHandler) throws InterruptedException {
        return runCommand(cmd, appContext, pm, ioHandler, null, false /* redirect Error to output */);
    }

    public static final String runCommand(String[] cmd, ApplicationContext appContext, Activity pm, ThirdPartyIOHandler ioHandler, ThirdPartyErrorHandler errorHandler) throws InterruptedException {
        return runCommand(cmd, appContext, pm, ioHandler, errorHandler, false /* redirect Error to output */);
    }

    public static final String runCommand(String[] cmd, ApplicationContext appContext, Activity pm, ThirdPartyIOHandler ioHandler, boolean redirectErrorToOutput) throws InterruptedException {
        return runCommand(cmd, appContext, pm, ioHandler, null, redirectErrorToOutput);
    }

    /**
     * Private step that turns failure tracking on for the public overloads above it.
     */
    private static final String runCommand(String[] cmd, ApplicationContext appContext, final Activity pm, ThirdPartyIOHandler ioHandler, ThirdPartyErrorHandler errorHandler, boolean redirectErrorToOutput) throws InterruptedException {
        return runCommand(cmd, appContext,pm, ioHandler, errorHandler, redirectErrorToOutput, false /*disableFailureTracking*/);
    }

    public static final String runCommand(String[] cmd, ApplicationContext appContext, final Activity pm, ThirdPartyIOHandler ioHandler, ThirdPartyErrorHandler errorHandler, boolean redirectErrorToOutput, boolean disableFailureTracking) throws InterruptedException {
        return runCommand(cmd, appContext, pm, ioHandler, errorHandler, redirectErrorToOutput, disableFailureTracking, null);
    }
    
    /**
     * Returns null for exit status 0, a summary for a non-zero exit and the exception message for
     * other failures; InterruptedException propagates. A non-null cwd becomes the working
     * directory. Handlers passed in are given fresh streams and the activity here, so one instance
     * should serve one call at a time.
     */
    public static final String runCommand(String[] cmd, ApplicationContext appContext, final Activity pm, ThirdPartyIOHandler ioHandler, ThirdPartyErrorHandler errorHandler, boolean redirectErrorToOutput, boolean disableFailureTracking, File cwd) throws InterruptedException {
        // Checked before wrapping or starting, so the activity gets a chance to act before any
        // process exists.
        if (pm != null) {
            pm.checkStop();
        }
        
        FailureTrackingCommand failureTrackingCommand = null;
        // With tracking disabled, or when building the wrapper fails (logged), the command runs as
        // given and no tracking data is reported.
        if (disableFailureTracking == false) {
            try {
                failureTrackingCommand = FailureTrackingCommand.failureTracking(cmd, appContext);
                cmd = failureTrackingCommand.getCommand();
            } catch (IOException ex) {
                LOGGER.error("", ex);
            }
        }


{
            String assembledCommand = StringTools.concatenateWithSeparator(" ", cmd);
            ClcLogger.CommandLine.info(assembledCommand);
            // This check runs before the try block, so the caller gets this exception rather than
            // a returned message.
            if (assembledCommand.length() > MAX_COMMANDLINE_LENGTH) {
                throw new RuntimeException(String.format("The invoked commandline has reached the limit of %,d. Group sequences in lists.", MAX_COMMANDLINE_LENGTH));
            }
        }

        Thread ioThread = null;
        Thread errorThread = null;
        Process process = null;

        try {
            ProcessBuilder pb = new ProcessBuilder(cmd);
            if (cwd != null) {
                pb.directory(cwd);
            }
            // When merged, stderr lines reach the IO handler's reader, no error thread is started
            // and errorLine stays null.
            if (redirectErrorToOutput) {
                pb.redirectErrorStream(true);
            }
            Map<String, String> penv = pb.environment();
            // Ensure TEMP/TMP is both set to the temporary directory location. Windows sets TMP by default, Mac sets TMPDIR.
            if (!Platform.isMacOSX() && !Platform.isLinux()) {
                penv.put("TMP", System.getProperty("java.io.tmpdir"));
                penv.put("TEMP", System.getProperty("java.io.tmpdir"));
            } else {
                penv.put("TMPDIR", System.getProperty("java.io.tmpdir"));
            }
            process = pb.start();
            // A default ErrorHandler is used when none is given. Its stream and activity are set
            // before its thread starts, because run reads the fields set here.
            if (!redirectErrorToOutput) {
                if (errorHandler == null) {
                    errorHandler = new ErrorHandler();
                }
                errorHandler.setErrorReader(new BufferedReader(new InputStreamReader(process.getErrorStream())));
                errorHandler.setActivity(pm);
                errorThread = new Thread(errorHandler, "ThirdPartyCommandLineCall Error Reader");
                errorThread.start();
            }
            // The default BasicIOHandler only drains stdout and ignores its writer, so nothing is
            // written to the process's stdin.
            if (ioHandler == null) {
                ioHandler = new BasicIOHandler();
            }
            ioHandler.setReader(new BufferedReader(new InputStreamReader(process.getInputStream())));
            ioHandler.setWriter(new BufferedWriter(new OutputStreamWriter(process.getOutputStream())));
            ioHandler.setActivity(pm);
            ioThread = new Thread(ioHandler, "ThirdPartyCommandLineCall IO Handler");
            ioThread.start();
            // Blocks until the IO handler reaches end of stream, then the error handler, before
            // polling for the exit status.
            String lastLine = ioHandler.getLastLine();
            String errorLine = null;
            if (!redirectErrorToOutput) {
                errorLine = errorHandler.getLastLine();
            }

            // Wait for the process to finish
            int exitValue = 0;
            boolean process_not_exited = true;
            while (process_not_exited) {
                try {
                    exitValue = process.exitValue();
                    // If we come so far we are fine...
                    process_not_exited = false;
                } catch (IllegalThreadStateException e) {
                    // The process has not yet exited...
                    // Poll our activity, thereby allowing it to abort the operation.
                    if (pm != null) {
                        pm.checkStop();
                    }

                    // Take a 100 ms nap
                    Thread.sleep(100);
                }
            }
            // Example: exit status 2, last stdout line "x" and a silent stderr under the default
            // ErrorHandler give "x", a separator, an empty line, a separator, then "(rc=2)". With
            // redirectErrorToOutput the empty line is absent. Tracking data, if any, follows after
            // two newlines.
            if (exitValue != 0) {
                StringBuilder sb = new StringBuilder();
                if (lastLine != null) {
                    sb.append(lastLine);
                    sb.append(Platform.getLineSeparator());
                }
                if (errorLine != null) {
                    sb.append(errorLine);
                    sb.append(Platform.getLineSeparator());
                }
                sb.append("(rc=");
                sb.append(exitValue);
                if (exitValue == 137) {
                    sb.append(", reason=\"Killed by the OS. This could indicate an out of memory situation.\"");
                }
                sb.append(")");
                if (failureTrackingCommand != null) {
                    String metrics = failureTrackingCommand.getFailureData();
                    if (metrics != null) {
                        sb.append("\n\n");
                        sb.append(metrics);
                    }
                }
                return sb.toString();
            } else {
                // On success the tracking data is only logged, with whitespace normalized, and
                // null is returned.
                if (failureTrackingCommand != null) {
                    String metrics = failureTrackingCommand.getFailureData();
                    if (metrics != null) {
                        LOGGER.info(StringUtils.normalizeSpace(metrics));
                    }
                }
                return null;
            }
        } catch (InterruptedException e) {
            throw e;
        } catch (Exception e) {
            LOGGER.error("", e);
            return e.getMessage();
        } finally {
            // Destroys direct children, then the process, then removes the tracking log. Joining
            // the handler threads last waits for their reading to end, and the join can throw
            // InterruptedException out of this block.
            if (process != null) {
                process.children().forEach(h -> h.destroy());
                process.destroy();
            }

            if (failureTrackingCommand != null) {
                failureTrackingCommand.cleanup();
            }

            if (ioThread != null) {
                ioThread.join();
            }
            if (errorThread != null) {
                errorThread.join();
            }
        }

    }
    
    /**
     * Default stderr handler: logs each line as a warning and keeps the most recent one.
     * setErrorReader must be called before run.
     */
    public static class ErrorHandler extends AbstractProgressMeasurable implements ThirdPartyErrorHandler {

        private BufferedReader stderr;
        /**
         * Starts as "", so a non-zero exit summary includes an empty error line when stderr was
         * silent.
         */
        private String lastLine = "";
        /**
         * Volatile so a caller polling getLastLine sees the end of reading. lastLine is written
         * before this flag is set.
         */
        private volatile boolean finished = false;

        @Override
        public String getLastLine() throws InterruptedException {
            // Polls every 100 ms until run has ended, calling checkStop on each pass.
            while (!finished) {
                checkStop();
                Thread.sleep(100);
            }
            return lastLine;
        }

        @Override
        public void run() {
            try {
                String line;
                while ((line = stderr.readLine()) != null) {
                    LOGGER.warn(line);
                    lastLine = line;
                }
            } catch (IOException e) {
                LOGGER.error("", e);
            } finally {
                // Set in finally so waiting callers are released after read errors too.
                finished = true;
            }
        }

        @Override
        public void setErrorReader(BufferedReader stderr) {
            this.stderr = stderr;
        }        
    }
    
    /**
     * Default stdout handler: discards every line but the last and writes nothing to the process.
     */
    public static class BasicIOHandler extends AbstractProgressMeasurable implements ThirdPartyIOHandler {

        private BufferedReader stdout;
        /**
         * Null until a line is read, so silent stdout leaves the summary without an output line.
         */
        private String lastLine;
        private volatile boolean finished = false;

        @Override
        public String getLastLine() throws InterruptedException {
            while (!finished) {
                checkStop();
                Thread.sleep(100);
            }
            return lastLine;
        }

        @Override
        public void run() {
            try {
                String line;
                // Reading to end of stream keeps the child from stalling on a full stdout pipe.
                while ((line = stdout.readLine()) != null) {
                    this.lastLine = line;
                }
            } catch (IOException e) {
                LOGGER.error("", e);
            } finally {
                finished = true;
            }
        }

        @Override
        public void setReader(BufferedReader stdout) {
            this.stdout = stdout;
        }

        /**
         * The process's stdin is not used by this handler.
         */
        @Override
        public void setWriter(BufferedWriter stdin) {
            // no-op
        }

    }

}
