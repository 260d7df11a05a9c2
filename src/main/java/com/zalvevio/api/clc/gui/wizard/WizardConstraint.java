package com.zalvevio.api.clc.gui.wizard;

import java.util.Set;

/**
 * A condition on parameter values that a wizard step checks before it lets the user go on.
 */
public interface WizardConstraint {

    /**
     * Reports to the error handler when the parameter values break the condition.
     */
    void checkValidity(WizardErrorHandler errorHandler);

    /**
     * The unique keys of the parameters the condition covers.
     */
    Set<String> getParameterKeys();
}
