package com.zalvevio.api.clc.util;

import java.io.File;
import java.io.IOException;

public final class DiskSpaceTools {

    private DiskSpaceTools() {
    }

    /**
     * Walks the cause chain and matches the message text of any IOException on it. Other exception
     * types are only looked through.
     */
    public static boolean containsOutOfDiskSpaceMessage(final Throwable t) {
        if (t == null) {
            return false;
        }

        if (t instanceof IOException) {
            final String message = ((IOException) t).getMessage();
            if (message != null
                    && (message.contains("not enough space") || message.contains("No space left"))) {
                return true;
            }
        }

        final Throwable cause = t.getCause();
        if (cause != null) {
            return containsOutOfDiskSpaceMessage(cause);
        }

        return false;
    }

    /**
     * Gets a generic error log message indicating a file write error.
     *
     * @param e the thrown exception
     * @param file the file to write
     * @return the error log message
     */
    public static String getWriteFailedMessage(final IOException e,
            final File file) {
        String countFileString = file != null ? ": '"
                + file.getAbsolutePath() + "'"
                : "";
        // Example: "Could not write to file (not enough disk space): '/tmp/out.txt'". Without a
        // file, the path part is dropped.
        String outOfSpaceString = containsOutOfDiskSpaceMessage(e) ? " (not enough disk space)"
                : "";
        return "Could not write to file" + outOfSpaceString + countFileString;
    }

    /**
     * Gets an IOException message from an exception.
     *
     * If this exception isn't an IOException but the cause of the exception is an
     * IOException we extract the cause message.
     *
     * @param throwable the exception
     * @return the IOException message or (@code null) if no error can be
     * extracted.
     */
    public static String getIOExceptionMessage(final Throwable throwable) {
        // Returns the message of the first IOException in the cause chain, which may itself be
        // null.
        if (throwable == null) {
            return null;
        } else if (throwable instanceof IOException) {
            return throwable.getMessage();
        } else {
            return getIOExceptionMessage(throwable.getCause());
        }
    }

}
