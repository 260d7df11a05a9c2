package com.zalvevio.api.base.exception;

import java.util.HashMap;
import java.util.Map;

/**
 * This exception handler register can be used to register exception handlers
 * based on the class of the exception to be handled. When an exception needs
 * to be handled, the class of the exception is analyzed to try to determine
 * which exception
 * handler that has been mapped to that class. If no exception handler is
 * found for an exception class, the register will run
 * through that classe's super classes and finally if no exception handler has
 * been found, it will call the
 * default exception handler. The default value is provided by the
 * abstract method {@link #getDefaultExceptionHandler() }
 * which subclasses implement.
 */
public abstract class ExceptionHandlerRegister implements ExceptionHandler {

    /**
     * Keyed by exact class; all access goes through the synchronized methods.
     */
    private final Map<Class<?>, ExceptionHandler> exceptionHandlers = new HashMap<Class<?>, ExceptionHandler>();

    /**
     * Looks up a {@link ExceptionHandler} based on the exception's class and
     * calls {@link ExceptionHandler#handleException(java.lang.Exception) } on
     * it.
     * If no exception handler was registered for the exceptions class, its
     * ancestor classes will be searched, and if still nothing
     * is registered, the default handler will be used.
     *
     * @see #getDefaultExceptionHandler()
     * @param exception the exception to be handled
     */
    @Override
    public final void handleException(Exception exception) {

        // The lock is held only for the lookup; the handler runs outside it, so a slow handler
        // does not block registration. exception must not be null.
        ExceptionHandler exceptionHandler = getHandler(exception.getClass());

        // getDefaultExceptionHandler must not return null, since its result is called directly.
        exceptionHandler.handleException(exception);
    }

    /**
     * Registers an {@link ExceptionHandler} object to handle
     * exceptions of a particular class. If needed, the ExceptionHandler object
     * can be registered with several exception classes.
     *
     * @param exceptionClass the class of the exception expected to be handled
     * @param exceptionHandler the handler for that exception
     */
    public final synchronized void registerHandler(Class<?> exceptionClass,
            ExceptionHandler exceptionHandler) {
        if (exceptionHandler == null) {
            throw new NullPointerException("exceptionHandler cannot be null");
        }
        // A second registration for the same class replaces the first one.
        exceptionHandlers.put(exceptionClass, exceptionHandler);
    }

    /**
     * Looks up the ExceptionHandler corresponding to a given class of an
     * exception. If the class of the exception does not have its own
     * handler, its ancestor classes will be searched,
     * and if no handler is found by then either, the default exception handler
     * will be used.
     *
     * @param exceptionClazz the class of the exception looked up
     * @return the corresponding ExceptionHandler
     */
    public final synchronized ExceptionHandler getHandler(Class<?> exceptionClazz) {
        ExceptionHandler exceptionHandler = null;
        Class<?> clazz = exceptionClazz;
        // Walks superclasses only, ending after Object, so a handler registered for an interface
        // is never found. The nearest registered ancestor wins, e.g. an IOException handler before
        // an Exception handler for FileNotFoundException.
        while ( exceptionHandler == null && clazz != null ) {
            exceptionHandler = exceptionHandlers.get(clazz);
            clazz = clazz.getSuperclass();
        }
        // Reached only when no class in the chain has a handler.
        if (exceptionHandler == null) {
            exceptionHandler = getDefaultExceptionHandler();
        }
        return exceptionHandler;
    }

    /**
     * Provides the default exception handler in the case that no exception
     * handler is found for a specific exception class.
     *
     * @return an exception handler
     */
    protected abstract ExceptionHandler getDefaultExceptionHandler();

}
