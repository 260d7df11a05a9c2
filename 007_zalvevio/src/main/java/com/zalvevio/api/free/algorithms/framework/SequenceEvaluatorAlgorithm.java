package com.zalvevio.api.free.algorithms.framework;

import com.zalvevio.api.base.tools.SequenceEvaluator;

/**
 * Interface for the {@link Algorithm} subclasses that provide a
 * {@link SequenceEvaluator}.
 * 
 */
public interface SequenceEvaluatorAlgorithm extends Algorithm {

    /**
     * Returns a <code>SequenceEvaluator</code> that can evaluate a sequence.
     * 
     * @return the sequence evaluator.
     * 
     */
    SequenceEvaluator getSequenceEvaluator();
}
