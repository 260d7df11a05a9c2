/*
 * Checked exception for a connection that is not HTTP or whose type does not match the URL's
 * scheme.
 */
package com.zalvevio.api.clientserver.tools.http;

public class UnknownProtocolException extends Exception {
    private static final long serialVersionUID = 1L;

    public UnknownProtocolException(String string) {
        super(string);
    }
}
