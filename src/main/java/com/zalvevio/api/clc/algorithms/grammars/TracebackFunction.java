package com.zalvevio.api.clc.algorithms.grammars;

import com.zalvevio.api.clc.algorithms.newhmm.probabilitycalculator.ProbabilityCalculator;

/**
 * One CYK traceback entry: how the best parse of a span by a non-terminal was reached. Either the
 * span was split at a middle position between two non-terminals, or a terminal calculator took
 * part of it and left the bounds it returns to one non-terminal (-1 when none follows).
 */
public class TracebackFunction {

    private final int midPosition;
    private final int dstNonTerminal;
    private final int dstNonTerminal2;
    private final ProbabilityCalculator calc;

    /**
     * An entry without a split.
     */
    public TracebackFunction(int leftPosition, int rightPosition, int dstNonTerminal, ProbabilityCalculator calc) {
        this(leftPosition, -1, rightPosition, dstNonTerminal, -1, calc);
    }

    /**
     * An entry that splits the span at midPosition between dstNonTerminal and dstNonTerminal2.
     */
    public TracebackFunction(int leftPosition, int midPosition, int rightPosition, int dstNonTerminal,
                             int dstNonTerminal2, ProbabilityCalculator calc) {
        this.midPosition = midPosition;
        this.dstNonTerminal = dstNonTerminal;
        this.dstNonTerminal2 = dstNonTerminal2;
        this.calc = calc;
    }

    public int getMidPosition() {
        return midPosition;
    }

    public int getDstNonTerminal() {
        return dstNonTerminal;
    }

    public int getDstNonTerminal2() {
        return dstNonTerminal2;
    }

    public ProbabilityCalculator getCalc() {
        return calc;
    }
}
