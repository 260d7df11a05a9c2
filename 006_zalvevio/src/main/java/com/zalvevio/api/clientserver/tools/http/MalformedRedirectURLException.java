/*
 * Checked exception for a redirect Location that cannot be parsed, keeping the parse error as
 * cause.
 */
package com.zalvevio.api.clientserver.tools.http;

public class MalformedRedirectURLException extends Exception {
    private static final long serialVersionUID = 1L;
    public MalformedRedirectURLException(String string, Throwable cause) {
        super(string, cause);
    }
}
