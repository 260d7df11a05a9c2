/*
 * Runs a native program as a child process and reports the outcome as a string: null when it exits
 * with status 0, otherwise a summary of its last output lines, its exit code and any
 * failure-tracking data. Executable files are resolved once per program name and cached in a
 * static map. Each run first wraps the command through FailureTrackingCommand and checks the
 * joined length. It then starts the process with the temporary directory exported and drains
 * stdout and stderr on two reader threads. Stdout lines can report progress to the Activity or
 * carry a protection challenge, which is answered on the process's stdin. The tracking log is
 * removed when the run ends.
 */
package com.zalvevio.api.clc.util.exec;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.process.AbstractProgressMeasurable;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.NativeExecutables;
import com.zalvevio.api.base.util.StringTools;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

/**
 * Class for running external programs. The program can be counted on to run the
 * program in a cross platform fashion.
 *
 */
public class CommandLineCall {

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Algo, CommandLineCall.class.getSimpleName());
    /**
     * Maximum allowed length of the assembled command line.
     */
    private static final int MAX_COMMANDLINE_LENGTH = 32 * 1024;

    /**
     * Program names looked up through getExecutableFile; READ_MAPPER is the one that
     * getReadMapperExecutable resolves.
     */
    public static final String SAMPLE_READS = "clc_sample_reads";
    public static final String READ_MAPPER = "clc_mapper_ilo";

    /**
     * Project identifier passed to NativeExecutables when a program file is resolved.
     */
    private static final String PROJECT = "genomics-base";

    /**
     * Maps each program name to its resolved file. Entries are added on the first lookup and never
     * removed, even when the file does not exist, and the map is shared by all static callers.
     */
    private static Map<String, File> programs = new HashMap<String, File>();

    private CommandLineCall() {
    }

    /**
     * Returns the cached file for programName, or resolves it through NativeExecutables with this
     * class's project and the given context and caches the result. The key is only the name, so a
     * later call with a different appContext gets the file resolved first.
     */
    public static final File getExecutableFile(ApplicationContext appContext, String programName) {
        if (programs.containsKey(programName)) {
            return programs.get(programName);
        }
        String pluginId = "";
        File file = NativeExecutables.getInstance().getExecutableFile(pluginId, PROJECT, appContext, programName);
        programs.put(programName, file);
        return file;
    }

    /**
     * The file comes from the cache, but existence is checked on disk at each call, so a program
     * that appears at the cached path later is reported as available.
     */
    public static final boolean isAvailable(ApplicationContext appContext, String programName) {
        return getExecutableFile(appContext, programName).exists();
    }

    /**
     * Linux only; runs a bash command through runCommand with no activity. The returned failure
     * text is discarded, and only thrown exceptions are logged.
     */
    static final void activateDebugOnLinux() {
        if (!Platform.isLinux()) {
            return;
        }
        try {
            CommandLineCall.runCommand(new String[]{"bash", "-c", "ulimit", "-c", "unlimited"}, null);
        } catch (Exception e) {
            LOGGER.error("", e);
        }
    }

    public static final String runCommand(String[] cmd, Activity pm) throws InterruptedException {
        return runCommand(cmd, (ApplicationContext) null, pm, (BufferedWriter) null);
    }

    public static final String runCommand(String[] cmd, final ApplicationContext appContext, final Activity pm) throws InterruptedException {
        return runCommand(cmd, appContext, pm, null);
    }

    public static final String runCommand(String[] cmd, final Activity pm, BufferedWriter customStdOut) throws InterruptedException {
        return runCommand(cmd, (ApplicationContext) null, pm, customStdOut);
    }

    /**
     * Every other overload delegates here, passing null for what it omits. Returns null for exit
     * status 0, a summary for a non-zero exit and the exception message for other failures;
     * InterruptedException is passed on. customStdOut receives stdout lines that are neither
     * progress nor protection lines. This code never flushes or closes it, so the caller owns it.
     */
    public static final String runCommand(String[] cmd,  final ApplicationContext appContext, final Activity pm, BufferedWriter customStdOut) throws InterruptedException {
        FailureTrackingCommand failureTrackingCommand = null;
        try {
            // If building the wrapper fails, the error is logged, failureTrackingCommand stays
            // null and the original command runs unwrapped.
            failureTrackingCommand = FailureTrackingCommand.failureTracking(cmd, appContext);
            cmd = failureTrackingCommand.getCommand();
        } catch (IOException ex) {
            LOGGER.error("", ex);
        }


{
            String assembledCommand = StringTools.concatenateWithSeparator(" ", cmd);
            ClcLogger.CommandLine.info(assembledCommand);
            // This check runs before the try block, so the RuntimeException reaches the caller
            // instead of being turned into a returned message.
            if (assembledCommand.length() > MAX_COMMANDLINE_LENGTH) {
                throw new RuntimeException(String.format("The invoked commandline has reached the limit of %,d. Group sequences in lists.", MAX_COMMANDLINE_LENGTH));
            }
        }

        Process process = null;

        try {
            ProcessBuilder pb = new ProcessBuilder(cmd);
            // Entries put into this map change only the child's environment, not this JVM's.
            Map<String, String> penv = pb.environment();
            // Ensure TEMP/TMP is both set to the temporary directory location. Windows sets TMP by default, Mac sets TMPDIR.
            if (!Platform.isMacOSX() && !Platform.isLinux()) {
                penv.put("TMP", System.getProperty("java.io.tmpdir"));
                penv.put("TEMP", System.getProperty("java.io.tmpdir"));
            } else {
                penv.put("TMPDIR", System.getProperty("java.io.tmpdir"));
            }
            process = pb.start();
            final BufferedReader stdout = new BufferedReader(new InputStreamReader(process.getInputStream()));
            final BufferedWriter stdin = new BufferedWriter(new OutputStreamWriter(process.getOutputStream()));
            final BufferedReader stderr = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            // Both streams are drained on their own threads so the child cannot stall on a full
            // pipe while this thread waits. Only the output reader is given the activity, so only
            // it reports progress.
            final OutputReader reader = new OutputReader(stdout, customStdOut, stdin);
            final ErrorReader errorReader = new ErrorReader(stderr);
            reader.setActivity(pm);
            new Thread(reader, "CommandLineCall Reader").start();
            new Thread(errorReader, "CommandLineCall Error Reader").start();
            // Each getLastLine blocks, polling every 100 ms, until its stream reaches end of file,
            // which normally happens when the process exits. By the time the exit-polling loop
            // runs, both final lines are therefore known.
            String lastLine = reader.getLastLine();
            String errorLine = errorReader.getLastLine();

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
            // Example: exit status 1, last stdout line "done" and a silent stderr give "done", a
            // line separator, an empty line from the error reader's initial "", a separator, then
            // "(rc=1)". Tracking data, if present, follows after two newlines.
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
                // On success the tracking data is only logged, with runs of whitespace collapsed
                // to single spaces.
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
            // Runs on every path, including success, where the process has already exited. Direct
            // children are destroyed before the parent, so none are left running when this method
            // exits early.
            if (process != null) {
                process.children().forEach(h -> h.destroy());
                process.destroy();
            }

            // Removes the temporary tracking log after its contents have been read above.
            if (failureTrackingCommand != null) {
                failureTrackingCommand.cleanup();
            }
        }

    }

    /**
     * Reads stderr to end of file on its own thread, logging each line as a warning and keeping
     * only the most recent one.
     */
    private static final class ErrorReader extends AbstractProgressMeasurable implements Runnable {

        private final BufferedReader stdErr;
        /**
         * Starts as "" rather than null, so a failure summary always carries an error line, empty
         * when stderr was silent.
         */
        private String lastLine = "";
        /**
         * Volatile so the waiting thread sees the reader thread's end of reading. lastLine is
         * written before this flag is set, so it is visible once finished reads true.
         */
        private volatile boolean finished = false;

        public ErrorReader(BufferedReader stdErr) {
            this.stdErr = stdErr;
        }

        /**
         * Waits until run has ended, calling checkStop and sleeping 100 ms on each pass.
         */
        public String getLastLine() throws InterruptedException {
            while (!finished) {
                checkStop();
                Thread.sleep(100);
            }
            return lastLine;
        }

        public void run() {
            try {
                String line;
                while ((line = stdErr.readLine()) != null) {
                    LOGGER.warn(line);
                    lastLine = line;
                }
            } catch (IOException e) {
                LOGGER.error("", e);
            } finally {
                // Set in finally so waiters are released whether the stream ended normally or a
                // read failed.
                finished = true;
            }
        }
    }

    /**
     * Reads stdout on its own thread and treats each line as a progress update, a protection
     * challenge to answer, or plain output to forward.
     */
    private static final class OutputReader extends AbstractProgressMeasurable implements Runnable {

        private static final String PROGRESS_PREFIX = "Progress:";
        private static final String PROGRESS_SUFFIX = "%";
        /**
         * Marks challenge lines and also starts the reply written back on stdin.
         */
        private static final String PROTECTION = "protection:";
        
        private final BufferedReader stdout;
        private final BufferedWriter customStdOut;
        private final BufferedWriter stdin;
        /**
         * Holds the raw, untrimmed line and stays null if the process writes nothing to stdout.
         */
        private String lastLine;
        private volatile boolean finished = false;

        public OutputReader(BufferedReader stdout, final BufferedWriter customStdOut, final BufferedWriter stdin) {
            this.stdout = stdout;
            this.stdin = stdin;
            this.customStdOut = customStdOut;
            progressMeasurer = null;
        }

        public String getLastLine() throws InterruptedException {
            while (!finished) {
                checkStop();
                Thread.sleep(100);
            }
            return lastLine;
        }

        public void run() {
            try {
                String line;
                while ((line = stdout.readLine()) != null) {
                    // Stored before trimming, so the failure summary and customStdOut see the line
                    // exactly as printed.
                    this.lastLine = line;
                    line = line.trim();
                    try {
                        // The length test requires at least one character between prefix and
                        // suffix. For example, "Progress: 42.5%" (15 characters, more than 10)
                        // strips to "42.5", so progress becomes 0.425, while "Progress:%" falls
                        // through to the other branches. Without an activity, progress lines are
                        // not parsed at all.
                        if (this.getActivity() != null && (line.length() > PROGRESS_PREFIX.length() + PROGRESS_SUFFIX.length())
                                && line.startsWith(PROGRESS_PREFIX) && line.endsWith(PROGRESS_SUFFIX)) {
                            line = line.substring(PROGRESS_PREFIX.length(), line.length() - PROGRESS_SUFFIX.length()).trim();
                            setProgress(Double.parseDouble(line) / 100);

                        } else if (line.startsWith(PROTECTION)) {
                            // Answer the program's challenge with the computed response
                            String[] challenge = line.split(" ");
                            // The second and third space-separated tokens are parsed as base-16
                            // ints.
                            int first = Integer.parseInt(challenge[1], 16);
                            int second = Integer.parseInt(challenge[2], 16);
                            // Int arithmetic wraps on overflow, and toHexString prints the result
                            // as unsigned, so a negative result comes out as eight hex digits.
                            int result = 1549596182 * first + -1823267734 * second;
                            String response = PROTECTION + " " + Integer.toHexString(result) + Platform.getLineSeparator();
                            // Flushed at once so the reply is not held back in the writer's
                            // buffer.
                            stdin.write(response);
                            stdin.flush();
                        } else if (customStdOut != null) {
                            // Forwards the untrimmed line, ending it with "\n" whatever the
                            // platform separator is.
                            customStdOut.write(lastLine);
                            customStdOut.write('\n');
                        }
                    } catch (NumberFormatException e) {
                        // A malformed number skips only that line, and reading continues.
                        LOGGER.error("", e);
                    }
                }
            } catch (IOException e) {
                LOGGER.error("", e);
            } finally {
                finished = true;
            }
        }
    }
    
    /**
     * Resolves READ_MAPPER through the shared cache.
     */
    public static File getReadMapperExecutable(ApplicationContext context) {
        return CommandLineCall.getExecutableFile(context, READ_MAPPER);
    }
    
}
