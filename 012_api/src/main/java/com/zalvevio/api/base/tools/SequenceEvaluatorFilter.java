/*
 * Adapts a SequenceEvaluator to the Filter interface, so a sequence is included exactly when
 * keepSequence returns true for it.
 */
package com.zalvevio.api.base.tools;

import com.zalvevio.api.base.util.Filter;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;

/**
 * Filter which only accepts sequences that match an evaluator.
 */
final class SequenceEvaluatorFilter implements Filter<BasicSequence> {

    final SequenceEvaluator evaluator;

    SequenceEvaluatorFilter(SequenceEvaluator evaluator) {
        this.evaluator = evaluator;
    }

    @Override
    public boolean doesInclude( BasicSequence sequence ) {
        // The constructor does not check for null, so a null evaluator fails here on first use.
        return evaluator.keepSequence( sequence );
    }

}
