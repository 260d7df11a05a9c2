/*
 * Callback contract for receiving an exception to deal with.
 */
package com.zalvevio.api.base.exception;

public interface ExceptionHandler {
    public void handleException(Exception e);
}
