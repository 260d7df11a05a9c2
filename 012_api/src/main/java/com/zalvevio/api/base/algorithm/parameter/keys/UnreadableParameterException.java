/*
 * Unchecked exception carrying only a message; TokenKeyImpl throws it when a stored string matches
 * no token.
 */
package com.zalvevio.api.base.algorithm.parameter.keys;

public class UnreadableParameterException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public UnreadableParameterException(String message) {
        super(message);
    }

}
