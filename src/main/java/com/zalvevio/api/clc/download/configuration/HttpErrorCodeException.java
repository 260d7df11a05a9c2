package com.zalvevio.api.clc.download.configuration;

/**
 * Thrown when a configuration location answers with an HTTP error code (400 or above).
 */
public class HttpErrorCodeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public HttpErrorCodeException(String message) {
        super(message);
    }
}
