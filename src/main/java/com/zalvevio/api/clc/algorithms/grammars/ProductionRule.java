package com.zalvevio.api.clc.algorithms.grammars;

/**
 * A rule of a stochastic grammar: rewrites a source non-terminal with a probability. During
 * expectation maximization the rule sums expected counts.
 */
public interface ProductionRule {

    int getSrcNonTerminal();

    double getProbability();

    void setProbability(double probability);

    void expMaxClear();

    void expMaxAdd(double count);

    double getExpMaxCount();

}
