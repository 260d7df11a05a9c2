/*
 * A production rule whose right side is a single non-terminal (dstNonTerminal), fixed at
 * construction next to the inherited source and probability.
 */
package com.zalvevio.api.clc.algorithms.grammars;

public class NonTerminalProductionRule extends AbstractProductionRule {

    private int dstNonTerminal;

    public NonTerminalProductionRule(int srcNonTerminal, double probability, int dstNonTerminal) {
        super(srcNonTerminal, probability);
        this.dstNonTerminal = dstNonTerminal;
    }

    public int getDstNonTerminal() {
        return dstNonTerminal;
    }

}
