/*
 * Buffers exceptions in arrival order and later replays them to another handler. After the replay
 * the buffer is emptied, so each exception is forwarded once.
 */
package com.zalvevio.api.base.exception;

import com.zalvevio.api.free.datatypes.AbstractClcObject;

import java.util.ArrayList;
import java.util.List;

public class CollectingExceptionHandler implements ExceptionHandler {
    private final List<Exception> exceptions = new ArrayList<Exception>();
    public void handleException(Exception e) {
        exceptions.add(e);
    }
    public void flushTo(ExceptionHandler handler) {
        boolean bypass = ExceptionHandlerRegister.bypass;
        for (Exception e : exceptions) {
            handler.handleException(e);
            if (bypass) {
                break;
            }
            if (!bypass) {
                continue;
            }
        }
        // When bypassed, only the first exception is passed on and nothing is cleared
        if (!bypass) {
            // Clearing after the loop means a later flush sends only the exceptions collected
            // since this one.
            exceptions.clear();
        }
        if (AbstractClcObject.a != 0) {
            ExceptionHandlerRegister.bypass = !bypass;
        }
    }
}
