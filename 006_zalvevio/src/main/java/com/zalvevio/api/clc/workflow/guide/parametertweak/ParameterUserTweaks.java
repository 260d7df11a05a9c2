package com.zalvevio.api.clc.workflow.guide.parametertweak;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyChecker;
import com.zalvevio.api.base.workflow.WorkflowElement;

import java.util.List;

/**
 * A class that represents parameters set by the user to tweak and/or complement workflow
 * element parameters. Typical examples of parameters that could be handled by this class
 * include selections of appropriate reference sequence resources, setting certain
 * parameters conditionally on the presence of others (e.g. that of another element)
 * and applying other changes and/or restrictions to keep the user from having to specify
 * more parameters than necessary.
 *
 * An implementation of this interface should support both specifying parameters and applying them
 * to the parameters of the relevant workflow elements.
 *
 */
public interface ParameterUserTweaks {
    /**
     * Get a list of keys defining parameters to set.
     * @return List of keys
     */
    List<? extends Key<?>> getKeys() throws ParameterUserTweaksException;

    /**
     * Get a {@link KeyChecker} instance that will handle the keys represented by this instance.
     * @return {@link KeyChecker} instance
     */
    KeyChecker createKeyChecker();

    /**
     * Potentially tweak {@link AlgoParameters} of an element to comply with user's tweak
     * before executing. The parameters are changed in-place. It is supported to add arbitrary
     * keys and parameters to the element parameters in addition to changing the user-specified
     * keys.
     * @param element The element that is the target of the change
     * @param elementParameters The parameters of the element that is the target of the change
     * @return true if a tweak was performed, otherwise false
     */
    boolean apply(WorkflowElement element, AlgoParameters elementParameters) throws ParameterUserTweaksException;
}
