/*
 * Checked exception thrown when a redirect arrives after the redirect budget is used up.
 */
package com.zalvevio.api.clientserver.tools.http;

public class MaxRedirectsException extends Exception {
    private static final long serialVersionUID = 1L;

    public MaxRedirectsException(String string) {
        super(string);
    }
}
