/*
 * Picks how a reported condition is handled: both handlers log it as a warning, and the throwing
 * one then raises an unchecked LoggedException.
 */
package com.zalvevio.progene.base.workflow.control;

import com.zalvevio.api.base.session.ApplicationContext;

import org.slf4j.Logger;

/**
 * Handles logging conditions
 * <p>
 * If {@link ApplicationContext#DEBUGMODE} is enabled, an exception is thrown.
 * Otherwise, the condition is merely logged.
 */

public interface LogHandler {

    void log(Logger logger, String message);

    public LogHandler logOnly = new LogOnly();
    public LogHandler logAndThrow = new LogAndThrow();

    /**
     * Reads DEBUGMODE on every call, so a change to the flag affects later calls; both handlers
     * returned here are shared instances.
     */
    public static LogHandler current() {
        if (ApplicationContext.DEBUGMODE) {
            return logAndThrow;
        } else {
            return logOnly;
        }
    }

    public static class LogOnly implements LogHandler {

        @Override
        public void log(Logger logger, String message) {
            logger.warn(message);
        }
    }

    public static class LogAndThrow implements LogHandler {

        public static class LoggedException extends RuntimeException {
            private static final long serialVersionUID = 1L;

            public LoggedException(String message) {
                super(message);
            }
        }

        @Override
        public void log(Logger logger, String message) {
            // Warns before throwing so the message is logged even if the caller catches the
            // exception.
            logger.warn(message);
            throw new LoggedException(message);
        }
    }
}
