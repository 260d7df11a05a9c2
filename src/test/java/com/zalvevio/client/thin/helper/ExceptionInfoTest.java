package com.zalvevio.client.thin.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import com.zalvevio.client.thin.model.exceptions.ServiceException;

/**
 * What the web client's error dialog shows of a failed call (ExceptionInfo, as ExceptionHelper makes it from the
 * exception the call came back with).
 */
class ExceptionInfoTest {

    @Test
    void theMessageLosesTheExceptionNameBeforeItsColon() {
        assertEquals("disk full", new ExceptionInfo(new IOException("java.io.IOException: disk full")).message);
        // a colon at the end, with nothing after it, is kept
        assertEquals("failed:", new ExceptionInfo(new IOException("failed:")).message);
        assertEquals("", new ExceptionInfo(new IOException()).message);
    }

    @Test
    void aServerErrorShowsTheServersStackTraceAndOthersTheirOwn() {
        ServiceException fromServer = new ServiceException("Not allowed");
        fromServer.setStackTraceString("at Server.run(Server.java:10)");
        assertTrue(new ExceptionInfo(fromServer).stackTrace.endsWith("at Server.run(Server.java:10)"));

        ServiceException withoutTrace = new ServiceException("Not allowed");
        assertTrue(new ExceptionInfo(withoutTrace).stackTrace.endsWith(withoutTrace.toString()));

        IOException local = new IOException("disk full");
        String trace = new ExceptionInfo(local).stackTrace;
        assertTrue(trace.contains(local.toString()));
        assertTrue(trace.endsWith(String.valueOf(local.getStackTrace()[local.getStackTrace().length - 1])));
    }
}
