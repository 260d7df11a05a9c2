package com.zalvevio.api.clc.workflow.guide.parametertweak;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyChecker;
import com.zalvevio.api.base.workflow.WorkflowElement;

import java.util.Collections;
import java.util.List;

/**
 * A {@link ParameterUserTweaks} implementation without any keys.
 */
public class NullParameterUserTweaks implements ParameterUserTweaks {

    /**
     * Holds no state, so this one instance can be shared by every caller.
     */
    public static final ParameterUserTweaks NULL_INSTANCE = new NullParameterUserTweaks();

    @Override
    public List<? extends Key<?>> getKeys() {
        // With no keys, callers are expected to skip createKeyChecker and apply, since both throw.
        return Collections.emptyList();
    }

    /**
     * This will throw an {@link UnsupportedOperationException} since it is not expected to be called.
     */
    @Override
    public KeyChecker createKeyChecker() {
        throw new UnsupportedOperationException("Did not expect this to be called when there are no keys");
    }

    /**
     * This will throw an {@link UnsupportedOperationException} since it is not expected to be called.
     */
    @Override
    public boolean apply(WorkflowElement element, AlgoParameters elementParameters) {
        throw new UnsupportedOperationException("Did not expect this to be called when there are no keys");
    }
}
