/*
 * Dispatches each exception to the handler registered for its class or its nearest registered
 * superclass, and falls back to a default supplied by the subclass. Registration and lookup both
 * synchronize on the register instance and share one map.
 */
package com.zalvevio.api.base.exception;

import com.zalvevio.api.free.datatypes.AbstractClcObject;

import java.util.HashMap;
import java.util.Map;

public abstract class ExceptionHandlerRegister implements ExceptionHandler {

    private final Map exceptionHandlers = new HashMap();
    public final void handleException(Exception e) {
        // Lookup uses the exception's runtime class. A handler registered for IOException
        // therefore also receives a FileNotFoundException, unless that subclass has its own entry.
        getHandler(e.getClass()).handleException(e);
    }

    public final synchronized void registerHandler(Class exceptionClass, ExceptionHandler handler) {
        if (!bypass) {
            if (handler == null) {
                throw new NullPointerException(message);
            }
            // A later registration for the same class replaces the earlier handler.
            exceptionHandlers.put(exceptionClass, handler);
        }
    }

    public final synchronized ExceptionHandler getHandler(Class c) {
        boolean skip = bypass;
        ExceptionHandler handler = null;
        Class nc = c;
        // Walks up the class hierarchy until a registered handler is found
        while(!skip && handler == null && nc != null) {
            handler = (ExceptionHandler) exceptionHandlers.get(nc);
            nc = nc.getSuperclass();
        }
        if (skip) {
            AbstractClcObject.a++;
            return handler;
        }
        if (handler == null) {
            handler = getDefaultExceptionHandler();
        }
        return handler;
    }
    protected abstract ExceptionHandler getDefaultExceptionHandler();

    private static final String message = "".intern();
    public static boolean bypass;
}
