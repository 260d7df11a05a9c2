package com.zalvevio.api.clientserver.tools.http;

/**
 * Thrown when a server answers with an HTTP response code that the connection test does not
 * handle.
 */
public class UnknownResponseCode extends Exception {
    private static final long serialVersionUID = 1L;

    private final int responseCode;

    public UnknownResponseCode(String message, int responseCode) {
        super(message);
        this.responseCode = responseCode;
    }

    /**
     * @return the HTTP response code the server answered with.
     */
    public int getResponseCode() {
        return responseCode;
    }
}
