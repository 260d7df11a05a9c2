/*
 * Rates one raw table cell value; PASS_THROUGH rates anything OK for rows without a quality check.
 */
package com.zalvevio.genomics.base.algo.rnaseq;

import com.zalvevio.api.genomics.base.report.EvaluationResult;

/**
 * Functional interface for evaluating values on a report.
 */
public interface ValueEvaluator {

    ValueEvaluator PASS_THROUGH = new ValueEvaluator() {
        @Override
        public EvaluationResult evaluate(Object value) {
            // Ignores the value entirely.
            return EvaluationResult.OK;
        }
    };

    public EvaluationResult evaluate(Object value);
}
