package com.zalvevio.api.clc.util;

import java.io.File;
import java.io.IOException;

/**
 * Helper methods related to handling of Out-Of-Disk Space issues
 */
public final class DiskSpaceTools {

    private DiskSpaceTools() {
        //Static tool class
    }

    public static boolean containsOutOfDiskSpaceMessage(Throwable exception) {
        if(exception == null) {
            return false;
        }
        if (exception instanceof IOException) {
            String message = ((IOException)exception).getMessage();
            // A plain case-sensitive substring test on IOException messages only. Other exception
            // types are not matched here, but their causes are still searched below.
            if (message != null && (message.contains("not enough space") || message.contains("No space left"))) {
                return true;
            }
        }
        Throwable cause = exception.getCause();
        return cause != null && containsOutOfDiskSpaceMessage(cause);
    }

    public static String getWriteFailedMessage(IOException writeError, File file) {
        // Example: an out-of-space error for /tmp/a.txt gives "Could not write to file (not enough
        // disk space): '/tmp/a.txt'".
        final String filePart = (file != null ? ": '" + file.getAbsolutePath() + "'" : "");
        final String errorPart = containsOutOfDiskSpaceMessage(writeError) ? " (not enough disk space)" : "";
        return "Could not write to file" + errorPart + filePart;
    }

    /**
     * Extracts the first IOException message from an exception, or null if no such exception can be found in the chain of causes.
     * @param exception the exception to search, may be null
     */
    public static String getIOExceptionMessage(Throwable exception) {
        if (exception == null) {
            return null;
        }
        if (exception instanceof IOException){
            // Returns the first IOException found, even if its message is null and a deeper
            // IOException has one.
            return exception.getMessage();
        }
        return getIOExceptionMessage(exception.getCause());
    }

}
