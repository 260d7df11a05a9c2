/*
 * Wraps a command so it runs under the clc_time program, which is given a temporary log file, and
 * later returns that log's contents. failureTracking builds the wrapper. Callers run getCommand,
 * read getFailureData after the run, then call cleanup to delete the log.
 */
package com.zalvevio.api.clc.util.exec;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.CommandLineUtils;
import com.zalvevio.api.base.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

public class FailureTrackingCommand implements Cleanupable {

    public static final String FAILURE_TRACKING = "clc_time";

    private final String[] cmd;
    private final FileUtil.TemporaryFileManager failureLog;

    private FailureTrackingCommand(String[] cmd, FileUtil.TemporaryFileManager failureLog) {
        this.cmd = cmd;
        this.failureLog = failureLog;
    }

    /**
     * Returns the whole log as text in the platform default charset, or null when there is no log
     * or it cannot be read.
     */
    public String getFailureData() {
        try {
            if (failureLog == null) {
                return null;
            }
            return new String(Files.readAllBytes(Paths.get(failureLog.file.getAbsolutePath())));
        } catch (IOException ex) {
            return null;
        }
    }

    public String[] getCommand() {
        return cmd;
    }

    @Override
    public void cleanup() {
        failureLog.cleanup();
    }

    /**
     * A log file is created on every platform. Example on Linux: {"prog", "a"} becomes {clc_time
     * path, "-l", log path, "-c", "prog", "a"}. When Platform.isWindowsVista() holds and a context
     * is given, the whole command is quoted into one argument after "-c". On other platforms the
     * command is returned unchanged.
     */
    public static FailureTrackingCommand failureTracking(String[] cmd, ApplicationContext appContext) throws IOException {
        File clcTime = CommandLineCall.getExecutableFile(appContext,FAILURE_TRACKING);
        FileUtil.TemporaryFileManager failureLog = new FileUtil.TemporaryFileManager("cmd", ".log");

ArrayList<String> newCmd = new ArrayList<String>();

if ((Platform.isMacOSX() || Platform.isLinux())) {
            newCmd.add(clcTime.getAbsolutePath());
            newCmd.add("-l");
            newCmd.add(failureLog.file.getAbsolutePath());
            newCmd.add("-c");

            for (int i = 0; i < cmd.length; i++){
                    newCmd.add(cmd[i]);
            }

            cmd = newCmd.toArray(new String[0]);
        } else if (Platform.isWindowsVista() && appContext != null) {
            String cmdStr = "\"" + CommandLineUtils.concatQuouted("\\\"", cmd) + "\"";
            cmd = new String[]{clcTime.getAbsolutePath(), "-l", failureLog.file.getAbsolutePath(), "-c", cmdStr};
        }

        return new FailureTrackingCommand(cmd, failureLog);
    }

}
