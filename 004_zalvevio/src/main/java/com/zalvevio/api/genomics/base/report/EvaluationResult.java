/*
 * Immutable outcome of checking a value: the shared OK instance carries no problem and a null
 * explanation, while createProblem is the only way to get a problem result with its explanation.
 */
package com.zalvevio.api.genomics.base.report;

/**
 * Result of evaluating a value: either OK or a problem with an explanation.
 */
public final class EvaluationResult {

    public static final EvaluationResult OK = new EvaluationResult(false, null);

    private final boolean isProblem;
    private final String explanation;

    private EvaluationResult(boolean isProblem, String explanation) {
        this.isProblem = isProblem;
        this.explanation = explanation;
    }

    public static EvaluationResult createProblem(String explanation) {
        return new EvaluationResult(true, explanation);
    }

    public boolean isProblem() {
        return isProblem;
    }

    public String getExplanation() {
        return explanation;
    }

}
