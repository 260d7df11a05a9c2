package com.zalvevio.api.base.algorithm.parameter.keys;

import com.zalvevio.api.base.algorithm.ParameterValidationHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoInputSelection;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.process.Activity;

import java.util.Collection;

/**
 * Decides whether keys are enabled and validates them against the current input selection; both
 * calls can be interrupted.
 */
public interface KeyChecker {

    /**
     * Returns the parameters used by this checker
     * @return
     */
    public AlgoParameters getParameters();

    /**
     * Returns whether the key is enabled
     * @param key          The key to check.
     * @param inputs       Used for associating input information with the key.
     * @param activity
     * @return true if the key is enabled
     */
    public boolean isEnabled(Key<?> key, AlgoInputSelection inputs, Activity activity) throws InterruptedException;


    /**
     * Validates all keys contained in keys
     * @param keys         The keys to check.
     * @param inputs       Used for associating input information with the key.
     * @param vr
     * @param activity
     */
    public void validate(Collection<? extends Key<?>> keys, AlgoInputSelection inputs, ParameterValidationHandler vr, Activity activity) throws InterruptedException;


}
