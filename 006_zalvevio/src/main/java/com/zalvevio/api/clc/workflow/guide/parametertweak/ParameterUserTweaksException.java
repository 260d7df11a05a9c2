/*
 * Unchecked exception for tweaks that cannot be specified or applied, built from a message, a
 * cause, or both.
 */
package com.zalvevio.api.clc.workflow.guide.parametertweak;

public class ParameterUserTweaksException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ParameterUserTweaksException(String message, Throwable cause) {
        super(message, cause);
    }

    public ParameterUserTweaksException(String message) {
        super(message);
    }

    public ParameterUserTweaksException(Throwable cause) {
        super(cause);
    }

}
