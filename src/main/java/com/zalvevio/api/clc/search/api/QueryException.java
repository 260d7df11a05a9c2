package com.zalvevio.api.clc.search.api;

/**
 * Thrown by a <code>DataSource</code> when a search or a fetch fails. The search view shows its
 * message to the user.
 */
public class QueryException extends Exception {

    private static final long serialVersionUID = 1L;

    public QueryException(String message) {
        super(message);
    }

    public QueryException(String message, Throwable cause) {
        super(message, cause);
    }

    public QueryException(Throwable cause) {
        super(cause);
    }
}
