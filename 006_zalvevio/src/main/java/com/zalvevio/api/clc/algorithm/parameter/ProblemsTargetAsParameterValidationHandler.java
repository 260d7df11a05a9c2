/*
 * Turns parameter validation callbacks into plain problem strings put into the given Target.
 * Inconsistent-parameter and invalid-parameter messages are put unchanged, a missing parameter
 * becomes its short description plus " must be set", and warnings add nothing.
 */
package com.zalvevio.api.clc.algorithm.parameter;

import com.zalvevio.api.base.algorithm.ParameterValidationHandler;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.math.misc.Target;

public class ProblemsTargetAsParameterValidationHandler implements ParameterValidationHandler {
    private final Target<String> problems;



    public ProblemsTargetAsParameterValidationHandler(Target<String> problems) {
        this.problems = problems;
    }



    @Override
    public void postInconsistentParameters(String message, Key<?> ... keys) {

        // Only the message is recorded; the keys it concerns are dropped.
        problems.put(message);
    }



    @Override
    public void postMissingParameter(Key<?> key) {

        // For example, a key whose short description is "Column" puts "Column must be set".
        problems.put(key.getShortDescription() + " must be set");
    }



    @Override
    public void postInvalidParameter(String messagePhrase, Key<?> key) {

        problems.put(messagePhrase);
    }



    @Override
    public void postWarning(String warning, Key<?> ... keys) {

        // Ignored
    }


}
