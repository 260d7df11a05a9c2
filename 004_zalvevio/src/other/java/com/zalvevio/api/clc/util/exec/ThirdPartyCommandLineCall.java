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

/**
 * Methods for calling a third party command line program.
 * <p/>
 */
public class ThirdPartyCommandLineCall {
        private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Algo, "ThirdPartyCommandLineCall");
        /**
         * Limit on the space-joined command after the priority prefix is added. For example, a
         * 32,760-character command grows by the 10 characters of "nice -n10 " to 32,770 and is
         * rejected.
         */
        private static final int MAX_COMMANDLINE_LENGTH = 32768;
    
        public static final String LOW_PRIORITY = "clc_lowp";
        public static final String LOW_PRIORITY_PROJECT_LOCATION = "genomics-base";
        /**
         * Resolved helper executables by key. An entry is filled on first lookup and kept for the
         * life of the class.
         */
        private static Map<String, File> programs = new HashMap<>();
    
        /**
         * Used only as the "-n" argument on macOS and Linux, so 10 becomes "-n10".
         */
        private static int niceLevel = 10; // nice value to give to third party process. Ranges from -20 (highest) to 19
                                           // (lowest priority)
    
        private ThirdPartyCommandLineCall() {
            // not allow
        }
    
        /**
         * The first context passed decides the cached File, and later calls return it whatever
         * context they pass. Whether the file exists is checked by the caller, not here.
         */
        private static final File getLowPriorityExecutableFile(ApplicationContext context) {
            String programKey = LOW_PRIORITY;
            if (programs.containsKey(programKey)) {
                return programs.get(programKey);
            } else {
                File file = NativeExecutables.getInstance()
                        .getExecutableFile("", LOW_PRIORITY_PROJECT_LOCATION, context, programKey);
                programs.put(programKey, file);
                return file;
            }
        }
    
        /**
         * Invokes a third party command line program. The command must be a correct system call, splitted into the
         * elements making up the commandline.
         * <p/>
         * Example: the call "ls -al" is splitted and invoked as <code>
         *     String[] args = new String[2];
         *     args[0] = "ls";
         *     args[1] = "-al";
         *
         *     ThirdPartyCommandLineCall.runCommand(args, monitor);
         * </code>
         *
         * @param args
         *            Command line arguments.
         * @param monitor
         *            Progress monitor
         * @return null on success, otherwise the last output lines and the exit code
         * @throws InterruptedException
         */
        public static final String runCommand(String[] args, Activity monitor) throws InterruptedException {
            return runCommand(args, null, monitor, null, null, false);
        }
    
        /**
         * Invokes a third party command line program. The command must be a correct system call, splitted into the
         * elements making up the commandline.
         * <p/>
         * Example: the call "ls -al" is splitted and invoked as <code>
         *     String[] args = new String[2];
         *     args[0] = "ls";
         *     args[1] = "-al";
         *
         *     ThirdPartyCommandLineCall.runCommand(args, context, monitor);
         * </code>
         *
         * @param args
         *            Command line arguments.
         * @param context
         *            the application context used for locating the low priority helper tool
         * @param monitor
         *            Progress monitor
         * @return null on success, otherwise the last output lines and the exit code
         * @throws InterruptedException
         */
        public static final String runCommand(String[] args, ApplicationContext context, Activity monitor)
                throws InterruptedException {
            return runCommand(args, context, monitor, null, null, false);
        }
    
        /**
         * Invokes a third party command line program. The command must be a correct system call, splitted into the
         * elements making up the commandline.
         * <p/>
         * Example: the call "ls -al" is splitted and invoked as <code>
         *     String[] args = new String[2];
         *     args[0] = "ls";
         *     args[1] = "-al";
         *
         *     ThirdPartyCommandLineCall.runCommand(args, monitor, ioHandler);
         * </code>
         * <p>
         * The progress monitor is watched to allow for abortion of the process at arbitrary points. This requires that
         * the process is run with lower priority than the running thread. As an effect the program returns more slowly
         * during long calculations if other activities are running in parallel.
         * </p>
         * <p/>
         * Standard in and out are taken care of by the handler. If there is no handler, a BasicIOHandler is used.
         *
         * @param args
         *            Command line arguments.
         * @param monitor
         *            Progress monitor
         * @param ioHandler
         *            A runnable that handles the I/O of the invoked command.
         * @return null on success, otherwise the last output lines and the exit code
         * @throws InterruptedException
         */
        public static final String runCommand(String[] args, Activity monitor, ThirdPartyIOHandler ioHandler)
                throws InterruptedException {
            return runCommand(args, null, monitor, ioHandler, null, false);
        }
    
        /**
         * Invokes a third party command line program. The command must be a correct system call, splitted into the
         * elements making up the commandline.
         * <p/>
         * Example: the call "ls -al" is splitted and invoked as <code>
         *     String[] args = new String[2];
         *     args[0] = "ls";
         *     args[1] = "-al";
         *
         *     ThirdPartyCommandLineCall.runCommand(args, context, monitor, ioHandler);
         * </code>
         * <p>
         * The progress monitor is watched to allow for abortion of the process at arbitrary points. This requires that
         * the process is run with lower priority than the running thread. As an effect the program returns more slowly
         * during long calculations if other activities are running in parallel.
         * </p>
         * <p/>
         * Standard in and out are taken care of by the handler. If there is no handler, a BasicIOHandler is used.
         *
         * @param args
         *            Command line arguments.
         * @param context
         *            the application context used for locating the low priority helper tool
         * @param monitor
         *            Progress monitor
         * @param ioHandler
         *            A runnable that handles the I/O of the invoked command.
         * @return null on success, otherwise the last output lines and the exit code
         * @throws InterruptedException
         */
        public static final String runCommand(String[] args, ApplicationContext context, Activity monitor,
                ThirdPartyIOHandler ioHandler) throws InterruptedException {
            return runCommand(args, context, monitor, ioHandler, null, false);
        }
    
        /**
         * Invokes a third party command line program. The command must be a correct system call, splitted into the
         * elements making up the commandline.
         * <p/>
         * Example: the call "ls -al" is splitted and invoked as <code>
         *     String[] args = new String[2];
         *     args[0] = "ls";
         *     args[1] = "-al";
         *
         *     ThirdPartyCommandLineCall.runCommand(args, context, monitor, ioHandler, errHandler);
         * </code>
         *
         * @param args
         *            Command line arguments.
         * @param context
         *            the application context used for locating the low priority helper tool
         * @param monitor
         *            Progress monitor
         * @param ioHandler
         *            A runnable that handles the I/O of the invoked command. If null, a BasicIOHandler is used
         * @param errHandler
         *            A runnable that handles the stderr of the invoked command. If null, an ErrorHandler is used
         * @return null on success, otherwise the last output lines and the exit code
         * @throws InterruptedException
         */
        public static final String runCommand(String[] args, ApplicationContext context, Activity monitor,
                ThirdPartyIOHandler ioHandler, ThirdPartyErrorHandler errHandler) throws InterruptedException {
            return runCommand(args, context, monitor, ioHandler, errHandler, false);
        }
    
        /**
         * Invokes a third party command line program. The command must be a correct system call, splitted into the
         * elements making up the commandline.
         * <p/>
         * Example: the call "ls -al" is splitted and invoked as <code>
         *     String[] args = new String[2];
         *     args[0] = "ls";
         *     args[1] = "-al";
         *
         *     ThirdPartyCommandLineCall.runCommand(args, context, monitor, ioHandler, true);
         * </code>
         *
         * @param args
         *            Command line arguments.
         * @param context
         *            the application context used for locating the low priority helper tool
         * @param monitor
         *            Progress monitor
         * @param ioHandler
         *            A runnable that handles the I/O of the invoked command. If null, a BasicIOHandler is used
         * @param mergeStdErrStdOut
         *            not used; stderr is always merged into stdout by this method
         * @return null on success, otherwise the last output lines and the exit code
         * @throws InterruptedException
         */
        public static final String runCommand(String[] args, ApplicationContext context, Activity monitor,
                ThirdPartyIOHandler ioHandler, boolean mergeStdErrStdOut) throws InterruptedException {
            return runCommand(args, context, monitor, ioHandler, null, true);
        }
    
        /**
         * All public overloads end here. Returns null when the exit code is 0. Otherwise it
         * returns the last stdout line, the last stderr line and "(rc=N)", each followed by a line
         * separator. For example, under ErrorHandler with empty stderr and exit code 2, the result
         * is "done", an empty line and "(rc=2)".
         */
        private static final String runCommand(String[] args, ApplicationContext context, Activity monitor,
                ThirdPartyIOHandler ioHandler, ThirdPartyErrorHandler errHandler, boolean mergeStdErrStdOut)
                throws InterruptedException {
            String result = null;
    
            // A stop that was already requested prevents the process from being launched.
            if (monitor != null) {
                monitor.checkStop();
            }
    
            LowPriorityCommand cmd = lowerCommandPriority(args, context);
            String[] cmdArr = cmd.getCommand();
    
            // Logged and measured after lowering priority, so the length includes any "nice -n10"
            // prefix or the helper path.
            String cmdStr = StringTools.concatenateWithSeparator(" ", cmdArr);
            ClcLogger.CommandLine.info(cmdStr);
            if (cmdStr.length() > MAX_COMMANDLINE_LENGTH) {
                throw new RuntimeException(String.format(
                        "The invoked commandline has reached the limit of %,d. Group sequences in lists.",
                        MAX_COMMANDLINE_LENGTH));
            }
    
            Process p = null;
    
            try {
                ProcessBuilder builder = new ProcessBuilder(cmdArr);
    
                if (mergeStdErrStdOut) {
                    builder.redirectErrorStream(true);
                }
    
                // The child gets the JVM's java.io.tmpdir as its temp directory: TMPDIR on macOS
                // and Linux, TMP and TEMP elsewhere.
                Map<String, String> env = builder.environment();
                if (Platform.isMacOSX() || Platform.isLinux()) {
                    env.put("TMPDIR", System.getProperty("java.io.tmpdir"));
                } else {
                    env.put("TMP", System.getProperty("java.io.tmpdir"));
                    env.put("TEMP", System.getProperty("java.io.tmpdir"));
                }
    
                // Readers are attached right after start and run on their own threads. An unread
                // stdout or stderr pipe can fill its buffer and block the child so that it never
                // exits.
                p = builder.start();
    
                // When merged, stderr arrives through the stdout reader, no error thread is
                // started and errorLine stays null.
                if (!mergeStdErrStdOut) {
                    if (errHandler == null) {
                        errHandler = new ErrorHandler();
                    }
                    // Start a thread that reads stderr arg will redirect to.
                    errHandler.setErrorReader(new BufferedReader(new InputStreamReader(p.getErrorStream())));
                    errHandler.setActivity(monitor);
                    new Thread(errHandler, "ThirdPartyCommandLineCall Error Reader").start();
                }
    
                if (ioHandler == null) {
                    ioHandler = new BasicIOHandler();
                }
    
                // Start a thread that reads stdout args will redirect to.
                ioHandler.setReader(new BufferedReader(new InputStreamReader(p.getInputStream())));
                ioHandler.setWriter(new BufferedWriter(new OutputStreamWriter(p.getOutputStream())));
                ioHandler.setActivity(monitor);
                new Thread(ioHandler, "ThirdPartyCommandLineCall IO Handler").start();
    
                // With the handlers in this class, getLastLine waits until its stream reaches end
                // of file. So these calls usually return only after the child has closed its
                // output, checking for a stop every 100 ms meanwhile.
                String inputLine = ioHandler.getLastLine();
                String errorLine = null;
                if (!mergeStdErrStdOut) {
                    errorLine = errHandler.getLastLine();
                }
    
                // Polls every 100 ms because exitValue throws while the child is still running.
                // Checking the monitor here lets a stop request end the wait, after which the
                // finally block destroys the process.
                int rc = 0;
                boolean finished = false;
                while (!finished) {
                    try {
                        rc = p.exitValue();
                        finished = true;
                    } catch (IllegalThreadStateException e) {
                        // the process is not stopped yet!
                        if (monitor != null) {
                            monitor.checkStop();
                        }
                        Thread.sleep(100);
                    }
                }
    
                // A nonzero exit builds the failure text; a zero exit leaves result null.
                if (rc != 0) {
                    StringBuilder sb = new StringBuilder();
    
                    if (inputLine != null) {
                        if (cmd.isNiced()) {
                            inputLine = inputLine.replace("nice", cmdArr[0]);
                        }
                        sb.append(inputLine);
                        sb.append(Platform.getLineSeparator());
                    }
                    if (errorLine != null) {
                        if (cmd.isNiced()) {
                            errorLine = errorLine.replace("nice", cmdArr[0]);
                        }
                        sb.append(errorLine);
                        sb.append(Platform.getLineSeparator());
                    }
                    sb.append("(rc=");
                    sb.append(rc);
                    sb.append(")");
                    result = sb.toString();
                }
            } catch (InterruptedException interruptedeException) {
                // Probably the user stopped the process.
                throw interruptedeException;
            } catch (Exception e) {
                // Other exceptions, such as a failed start, are logged and not rethrown. The
                // method then returns result as it stands, which is null if the exit code was
                // never checked.
                LOGGER.error("", e);
            } finally {
                // Kill the process when leaving the method.
                if (p != null) {
                    // Runs on every exit, including a normal one; after a stop or an error it
                    // kills a child that is still running.
                    p.destroy();
                }
            }
    
            return result;
        }
    
        /**
         * Default stderr reader that logs each line as a warning and keeps the last one. lastLine
         * starts as "", so an empty stderr yields an empty line in the failure text, not null.
         */
        public static class ErrorHandler extends AbstractProgressMeasurable implements ThirdPartyErrorHandler {
    
            private BufferedReader stderr;
            private String lastLine = "";
            private volatile boolean finished = false;
    
            public ErrorHandler() {
    
            }
    
            /**
             * Blocks until run() reaches the end of stderr or fails. finished is volatile, so
             * lastLine, written before the flag is set, is visible here once the flag is seen.
             */
            @Override
            public String getLastLine() throws InterruptedException {
                while (!finished) {
                    this.checkStop();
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
                } catch (IOException ex) {
                    LOGGER.error("", ex);
                } finally {
                    finished = true;
                }
            }
    
            @Override
            public void setErrorReader(BufferedReader r) {
                stderr = r;
            }
        }
    
        /**
         * Default stdout reader that discards everything but the last line. The last line stays
         * null when the child prints nothing.
         */
        public static class BasicIOHandler extends AbstractProgressMeasurable implements ThirdPartyIOHandler {
            private BufferedReader stdout;
            private String lastLine;
    
            private volatile boolean finished = false;
    
            public BasicIOHandler() {
    
            }
    
            /**
             * Blocks until run() reaches the end of stdout or fails, checking for a stop every 100
             * ms.
             */
            @Override
            public String getLastLine() throws InterruptedException {
                while (!finished) {
                    this.checkStop();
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
                    }
                } catch (IOException ex) {
                    LOGGER.error("", ex);
                } finally {
                    finished = true;
                }
            }
    
            @Override
            public void setReader(BufferedReader r) {
                stdout = r;
            }
    
            /**
             * The writer is dropped, so this handler neither writes to nor closes the child's
             * stdin.
             */
            @Override
            public void setWriter(BufferedWriter w) {
    
            }
        }
    
        /**
         * Class that holds the information of a command and if it is lowered priority.
         */
        private static class LowPriorityCommand {
            private final String[] cmd;
            /**
             * True only for the nice prefix; the Windows Vista helper path leaves it false.
             */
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
         * Decorates a commandline array with the nice directive for UNIX machines. The nice command will invoke another
         * program at low priority. On Windows Vista the low priority helper tool is used when it is available.
         *
         * @param cmd
         *            commandline array
         * @param context
         *            the application context used for locating the low priority helper tool
         * @return nice command.
         */
        private static LowPriorityCommand lowerCommandPriority(String[] cmd, ApplicationContext context) {
            // Example on macOS or Linux: ["ls", "-al"] becomes ["nice", "-n10", "ls", "-al"].
            boolean niced = false;
            String[] result;
    
            if (Platform.isMacOSX() || Platform.isLinux()) {
                ArrayList<String> list = new ArrayList<String>();
                list.add("nice");
                list.add("-n" + niceLevel);
                for (int j = 0; j < cmd.length; j++) {
                    list.add(cmd[j]);
                }
                result = list.toArray(new String[0]);
                niced = true;
            } else if (Platform.isWindowsVista() && context != null && getLowPriorityExecutableFile(context).exists()) {
                File clc_lowp = getLowPriorityExecutableFile(context);
                String cmdline = CommandLineUtils.concatQuouted("\\\"", cmd);
                cmdline = "\"" + cmdline + "\"";
                result = new String[] { clc_lowp.getAbsolutePath(), cmdline };
            } else {
                // Other platforms, or Vista without the helper, run the command unchanged at
                // normal priority.
                result = cmd;
            }
    
            return new LowPriorityCommand(result, niced);
        }
    }
