package com.zalvevio.api.clc.algorithms.grammars;

/**
 * Rule that rewrites the source non-terminal into two adjacent destination non-terminals: the
 * first covers the left part of a span, the second the right part.
 */
public class TwoNonTerminalProductionRule extends NonTerminalProductionRule {

    private int dstNonTerminal2;

    public TwoNonTerminalProductionRule(int srcNonTerminal, double probability, int dstNonTerminal, int dstNonTerminal2) {
        super(srcNonTerminal, probability, dstNonTerminal);
        this.dstNonTerminal2 = dstNonTerminal2;
    }

    public int getDstNonTerminal2() {
        return dstNonTerminal2;
    }

}
