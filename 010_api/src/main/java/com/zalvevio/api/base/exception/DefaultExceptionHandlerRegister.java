/*
 * Concrete handler register whose fallback prints each unmatched exception's stack trace.
 */
package com.zalvevio.api.base.exception;

public final class DefaultExceptionHandlerRegister extends ExceptionHandlerRegister {

    protected ExceptionHandler getDefaultExceptionHandler() {
        return new DefaultExceptionHandler();
    }
}
