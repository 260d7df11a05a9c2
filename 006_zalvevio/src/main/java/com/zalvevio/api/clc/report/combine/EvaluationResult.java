/*
 * Outcome of a check: either the shared OK instance, which has no explanation, or a problem built
 * by createProblem that carries its explanation.
 */
package com.zalvevio.api.clc.report.combine;

public final class EvaluationResult
{
    public static final EvaluationResult OK
        = new EvaluationResult(
            false, null );

    private final boolean isProblem;

    private final String explanation;

    /**
     * The constructor is private, so results come only from OK or createProblem, and a non-problem
     * always has a null explanation.
     */
    private EvaluationResult(
        boolean isProblem,
        String explanation )
    {
        this.isProblem = isProblem;
        this.explanation = explanation;
    }

    public static EvaluationResult createProblem(
        String explanation )
    {
        return new EvaluationResult(
            true, explanation );
    }

    public boolean isProblem()
    {
        return this.isProblem;
    }

    public String getExplanation()
    {
        return this.explanation;
    }
}
