/*
 * Accepts an interpreter only when it exposes at least one key object, so an interpreter with no
 * keys is rejected.
 */
package com.zalvevio.api.clc.workflow.util;

import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.math.misc.Predicate;

final class HasKeyObjectsPredicate implements Predicate<AlgoParametersInterpreter> {

    @Override
    public boolean isSatisfiedBy(AlgoParametersInterpreter algoParametersInterpreter) {
        return algoParametersInterpreter.getKeyObjects().size() > 0;
    }
}
