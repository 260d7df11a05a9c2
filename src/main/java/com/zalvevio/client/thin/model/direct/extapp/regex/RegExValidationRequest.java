/*
 * Request bean holding one pattern string. It has a no-argument constructor for the serializers
 * and a one-argument constructor for callers.
 */
package com.zalvevio.client.thin.model.direct.extapp.regex;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

/**
 * A regular expression, in Java's syntax, to be checked by the server.
 */
public class RegExValidationRequest implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    private String pattern;

    public RegExValidationRequest() {
    }

    /**
     * Stores the pattern as given; nothing here checks it, so null or an empty string pass through
     * unchanged.
     */
    public RegExValidationRequest(String pattern) {
        this.pattern = pattern;
    }

    public String getPattern() {
        return pattern;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }
}
