/*
 * Runs external native tools as child processes at reduced priority and returns a failure message,
 * or null on success. runCommand first rewrites the command through lowerCommandPriority and
 * rejects command lines longer than 32 * 1024 characters. It then points the child's temp
 * variables at java.io.tmpdir and starts the process. Two reader threads drain stdout and stderr;
 * the stdout reader also reports progress to the Activity, answers protection: challenges through
 * the child's stdin and copies other lines to an optional writer. The caller waits for both
 * readers to finish and then polls for the exit code, while executable lookups are cached in a
 * shared static map.
 */
package com.zalvevio.api.clc.util.exec;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.process.AbstractProgressMeasurable;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.CommandLineUtils;
import com.zalvevio.api.base.util.NativeExecutables;
import com.zalvevio.api.base.util.StringTools;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;

public class CommandLineCall {

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Algo, CommandLineCall.class.getSimpleName());

    /**
     * Upper bound, in characters, for the space-joined command line checked in runCommand after
     * any priority prefix is added; 32 * 1024 = 32768.
     */
    private static final int MAX_COMMANDLINE_LENGTH = 32 * 1024;

    public final static String LOW_PRIORITY = "clc_lowp";
    public static final String SAMPLE_READS = "clc_sample_reads";
    public static final String READ_MAPPER = "clc_mapper_ilo";
    private static final String PROJECT = "genomics-base";
    /**
     * Maps executable name to resolved File; filled lazily by getExecutableFile and never cleared,
     * so a path whose file did not exist at lookup stays cached too.
     */
    private static Map<String, File> programs = new HashMap<String, File>();
    /**
     * Niceness passed to nice as "-n10" on Linux and macOS, which is lower priority than nice's
     * default of 0.
     */
    private static int niceLevel = 10;

    private CommandLineCall() {
    }

    /**
     * Returns the cached File for name, or resolves it once through NativeExecutables under the
     * genomics-base project and caches it, so later calls with a different context get the first
     * answer.
     */
    public static final File getExecutableFile(ApplicationContext context, String name) {
        if (programs.containsKey(name)) {
            return programs.get(name);
        }
        File file = NativeExecutables.getInstance().getExecutableFile("", PROJECT, context, name);
        programs.put(name, file);
        return file;
    }

    /**
     * Existence is rechecked on every call, but the path itself comes from the cache.
     */
    public static final boolean isAvailable(ApplicationContext context, String name) {
        File file = getExecutableFile(context, name);
        return file.exists();
    }

    /**
     * Runs a command line
     * @param command the command to execute
     * @return the result or error string
     */
    public static final String runCommand(String[] command, Activity activity) throws InterruptedException {
        // Passes no context, so lowerCommandPriority cannot use the clc_lowp launcher on Windows,
        // and no stdout writer.
        return runCommand(command, null, activity, null);
    }

    /**
     * Runs a command line
     * @param command the command to execute
     * @param context the application context
     * @return the result or error string
     */
    public static final String runCommand(String[] command, ApplicationContext context, Activity activity) throws InterruptedException {
        return runCommand(command, context, activity, null);
    }

    /**
     * Runs a command line
     * @param command the command to execute
     * @param stdOut {@code BufferedWriter} that will receive the content of the standard out stream of the call, if not null
     * @return the result or error string
     */
    public static final String runCommand(String[] command, Activity activity, BufferedWriter stdOut) throws InterruptedException {
        return runCommand(command, null, activity, stdOut);
    }

    /**
     * Runs a command line
     * @param command the command to execute
     * @param stdOut {@code BufferedWriter} that will receive the content of the standard out stream of the call, if not null
     * @param context the application context
     * @return the result or error string
     */
    public static final String runCommand(String[] command, ApplicationContext context, Activity activity, BufferedWriter stdOut) throws InterruptedException {
        // The priority rewrite comes first so the log and the length check see the command that is
        // actually executed, including any nice prefix or launcher path.
        LowPriorityCommand lowPriorityCommand = lowerCommandPriority(command, context);
        String[] lowPriorityCmd = lowPriorityCommand.getCommand();
        String strCmdLine = StringTools.concatenateWithSeparator(" ", lowPriorityCmd);
        ClcLogger.CommandLine.info(strCmdLine);
        // Example: a 32760-character command with "nice -n10 " (10 characters) prepended reaches
        // 32770, exceeds 32768 and throws before any process starts.
        if (strCmdLine.length() > MAX_COMMANDLINE_LENGTH) {
            throw new RuntimeException(String.format("The invoked commandline has reached the limit of %,d. Group sequences in lists.", MAX_COMMANDLINE_LENGTH));
        }

        Process proc = null;
        try {
            OutputReader outWorker;
            ErrorReader errWorker;
            ProcessBuilder pb = new ProcessBuilder(lowPriorityCmd);
            Map<String, String> s = pb.environment();
            // The child uses this JVM's temp directory for scratch files: TMPDIR on Unix-like
            // systems, TMP and TEMP elsewhere.
            if (Platform.isMacOSX() || Platform.isLinux()) {
                s.put("TMPDIR", System.getProperty("java.io.tmpdir")); // force work directory
            } else {
                s.put("TMP", System.getProperty("java.io.tmpdir")); // force work directory
                s.put("TEMP", System.getProperty("java.io.tmpdir")); // force work directory
            }

            proc = pb.start();
            BufferedReader inStream = new BufferedReader(new InputStreamReader(proc.getInputStream()));
            BufferedWriter outStream = new BufferedWriter(new OutputStreamWriter(proc.getOutputStream()));
            BufferedReader errStream = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
            
            // The stdout reader gets the child's stdin so it can answer protection: challenges,
            // plus the caller's writer for pass-through output.
            outWorker = new OutputReader(inStream, stdOut, outStream);
            errWorker = new ErrorReader(errStream);

            // Both streams are drained on their own threads so the child cannot block on a full
            // pipe while this thread waits.
            outWorker.setActivity(activity);
            (new Thread(outWorker, "CommandLineCall Reader")).start();
            (new Thread(errWorker, "CommandLineCall Error Reader")).start();

            // Wait until both streams have been read to the end
            String outLastLine = outWorker.getLastLine();
            // Each getLastLine call polls every 100 ms and calls that reader's checkStop between
            // polls; stdout is waited for before stderr.
            String errLastLine = errWorker.getLastLine();
            int exitVal = 0;
            boolean rcFilled = false;
            // exitValue throws IllegalThreadStateException while the process is still running, so
            // this loop polls every 100 ms and gives the activity's checkStop a chance to end the
            // wait.
            while (!rcFilled) {
                try {
                    exitVal = proc.exitValue();
                    rcFilled = true;
                } catch (IllegalThreadStateException ise) {
                    if (activity != null) {
                        activity.checkStop();
                    }
                    Thread.sleep(100);
                }
            }
            // The message is the last stdout line, then the last stderr line, each followed by a
            // line separator, then "(rc=N)"; e.g. no stdout, stderr ending "bad input" and exit 2
            // gives "bad input", a separator, then "(rc=2)".
            if (exitVal != 0) {
                // Maybe we got an error message from output
                String err = outLastLine;
                StringBuilder errBuilder = new StringBuilder();
                if (err != null) {
                    // When nice wrapped the command, every occurrence of the substring "nice" is
                    // replaced with the caller's program, so the message names the tool the caller
                    // asked for.
                    if (lowPriorityCommand.isNiced()) {
                        err = err.replace("nice", command[0]);
                    }
                    errBuilder.append(err);
                    errBuilder.append(Platform.getLineSeparator());
                }
                err = errLastLine;
                if (null != err) {
                    if (lowPriorityCommand.isNiced()) {
                        err = err.replace("nice", command[0]);
                    }
                    errBuilder.append(err);
                    errBuilder.append(Platform.getLineSeparator());
                }
                errBuilder.append("(rc=").append(exitVal).append(")");

                return errBuilder.toString();

            } else {
                // Success is signalled by null, not by an empty string.
                return null;
            }

        } catch (InterruptedException e) {
            throw e;  // Clean up process by passing this up
        } catch (Exception e) {
            // Any other failure, such as the process failing to start, is logged and yields null,
            // the same value as a successful run.
            LOGGER.error("", e);
            return null;
        } finally {
            // Runs on every path, including a normal exit and an interrupt.
            if (proc != null) {
                proc.destroy();
            }
        }
    }

    /**
     * Drains stderr, logging each line as a warning and keeping the last one; lastLine starts
     * empty, so a silent stream yields "" rather than null.
     */
    private static final class ErrorReader extends AbstractProgressMeasurable implements Runnable {

        private final BufferedReader stdErr;
        private String lastLine = "";
        /**
         * Volatile so the thread waiting in getLastLine sees the flag that run sets in its finally
         * block.
         */
        private volatile boolean finished = false;

        public ErrorReader(BufferedReader stdErr) {
            this.stdErr = stdErr;
        }

        /**
         * Blocks the caller until run has ended, polling every 100 ms.
         */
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
                while ((line = stdErr.readLine()) != null) {
                    LOGGER.warn(line);
                    lastLine = line;
                }
            } catch (IOException e) {
                LOGGER.error("", e);
            } finally {
                // Set in finally so waiters are released even when reading fails with an
                // IOException.
                finished = true;
            }
        }
    }

    /**
     * Drains stdout, keeping the last untrimmed line (null if none) and handling each trimmed line
     * as progress, a protection challenge or plain output.
     */
    private static final class OutputReader extends AbstractProgressMeasurable implements Runnable {

        private static final String PROGRESS_PREFIX = "Progress:";
        private static final String PROGRESS_SUFFIX = "%";
        private static final String PROTECTION = "protection:";
        private final BufferedReader stdout;
        private final BufferedWriter customStdOut;
        private final BufferedWriter stdin;
        private String lastLine;
        private volatile boolean finished = false;

        public OutputReader(BufferedReader stdout, BufferedWriter customStdOut, BufferedWriter stdin) {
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

        @Override
        public void run() {
            try {
                String line;
                while ((line = stdout.readLine()) != null) {
                    lastLine = line;
                    line = line.trim();
                    try {
                        // A progress line needs an activity and must be longer than prefix and
                        // suffix together (10 characters); e.g. "Progress: 42.5%" gives " 42.5",
                        // which is trimmed and divided by 100 to give 0.425. Without an activity,
                        // such lines fall through to the later branches.
                        if (getActivity() != null && (line.length() > PROGRESS_PREFIX.length() + PROGRESS_SUFFIX.length())
                                && line.startsWith(PROGRESS_PREFIX)
                                && line.endsWith(PROGRESS_SUFFIX)) {
                            String substring = line.substring(PROGRESS_PREFIX.length(), line.length() - PROGRESS_SUFFIX.length());
                            setProgress(Double.parseDouble(substring.trim()) / 100.0);
                        } else if (line.startsWith(PROTECTION)) {
                            String[] elements = line.split(" ");
                            int a = Integer.parseInt(elements[1], 16);
                            int b = Integer.parseInt(elements[2], 16);
                            int key = 1549596182 * a + -1823267734 * b;
                            String msg = PROTECTION + " " + Integer.toHexString(key) + Platform.getLineSeparator();
                            stdin.write(msg);
                            stdin.flush();
                        } else {
                            // Other lines are copied untrimmed, each ended with '\n' regardless of
                            // platform.
                            if (null != customStdOut) {
                                customStdOut.write(lastLine);
                                customStdOut.write('\n');
                            }
                        }

                    } catch (NumberFormatException nfe) {
                        // A malformed number skips only that line; reading continues with the next
                        // one.
                        LOGGER.error("", nfe);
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
     * Pairs the command to run with whether nice was prepended, which runCommand uses to rewrite
     * error text.
     */
    private static class LowPriorityCommand {

        private final String[] cmd;
        private final boolean niced;

        public LowPriorityCommand(String[] cmd, boolean niced) {
            this.cmd = cmd;
            this.niced = niced;
        }

        public boolean isNiced() {
            return niced;
        }

        public String[] getCommand() {
            return cmd;
        }
    }

    /**
     * On Linux and macOS prepends "nice -n10"; when Platform.isWindowsVista() holds and a context
     * is given with clc_lowp present, runs that launcher with the whole original command as one
     * double-quoted argument; otherwise returns the command unchanged. Example: {"tool","-x"} on
     * Linux becomes {"nice","-n10","tool","-x"}.
     */
    private static LowPriorityCommand lowerCommandPriority(String[] cmdLine, ApplicationContext context) {
        ArrayList<String> cmdList = new ArrayList<String>();
        String[] cmdLinePrefixed = cmdLine;
        boolean niced = false;

        if (!(Platform.isMacOSX() || Platform.isLinux())) {
            if (Platform.isWindowsVista() && context != null && isAvailable(context, LOW_PRIORITY)) {
                File lowp = getExecutableFile(context, LOW_PRIORITY);
                String quotedCommandLine = "\"" + CommandLineUtils.concatQuouted("\\\"", cmdLine) + "\"";
                cmdLinePrefixed = new String[]{lowp.getAbsolutePath(), quotedCommandLine};
            }
        } else {
            cmdList.add("nice");
            cmdList.add("-n" + niceLevel);
            for (int i = 0; i < cmdLine.length; i++) {
                cmdList.add(cmdLine[i]);
            }
            cmdLinePrefixed = cmdList.toArray(new String[0]);
            niced = true;
        }
        return new LowPriorityCommand(cmdLinePrefixed, niced);
    }

    private static LowPriorityCommand lowerCommandPriorityNoExitCode(String[] cmdLine, ApplicationContext context) {
        ArrayList<String> cmdList = new ArrayList<String>();
        String[] cmdLinePrefixed = cmdLine;
        boolean niced = false;

        if (!(Platform.isMacOSX() || Platform.isLinux())) {
            if (Platform.isWindowsVista()) {
                cmdList.add("cmd.exe");
                cmdList.add("/C");
                cmdList.add("start");
                cmdList.add("/B");
                // Lower priority
                cmdList.add("/LOW");
                // Start second cmd.exe shell to disconnect from the std streams
                cmdList.add("cmd.exe");
                cmdList.add("/C");
                cmdList.add("start");
                cmdList.add("/B");

                // Set cmd.exe to work with the directory of the executable
                // and spawn the executable with the dirname detached.
                int pos = cmdLine[0].lastIndexOf("\\") + 1;
                String dirName = cmdLine[0].substring(0, pos);
                String progname = cmdLine[0].substring(pos);
                cmdList.add("/D");
                cmdList.add("\"" + dirName + "\"");
                cmdList.add(progname);

            }
        } else {
            cmdList.add("nice");
            cmdList.add("-n" + niceLevel);
            cmdList.add(cmdLine[0]);
            niced = true;
        }
        if (cmdList.size() > 0) {
            for (int i = 1; i < cmdLine.length; i++) {
                cmdList.add(cmdLine[i]);
            }
            cmdLinePrefixed = cmdList.toArray(new String[0]);
        }
        return new LowPriorityCommand(cmdLinePrefixed, niced);
    }

    /**
     * Uses the same cache as any other executable, so the first context used to look up the mapper
     * decides the result.
     */
    public static File getReadMapperExecutable(final ApplicationContext context) {
        final File mapperExe = CommandLineCall.getExecutableFile(
                context,
                CommandLineCall.READ_MAPPER);
        return mapperExe;
    }

}
