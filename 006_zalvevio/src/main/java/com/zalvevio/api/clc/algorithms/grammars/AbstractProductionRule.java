/*
 * Holds the state every production rule shares: the source non-terminal, a probability that can be
 * replaced later, and a running count (expMaxCount) that expMaxClear resets and expMaxAdd adds to.
 * Subclasses add only what the rule produces.
 */
package com.zalvevio.api.clc.algorithms.grammars;

public abstract class AbstractProductionRule implements ProductionRule {

    protected int srcNonTerminal;
    protected double probability;
    /**
     * Starts at 0.0 and only changes through the two methods below. For example, after
     * expMaxClear, adding 0.25 and then 0.5 leaves 0.75.
     */
    protected double expMaxCount;

    public AbstractProductionRule(int srcNonTerminal, double probability) {
        this.srcNonTerminal = srcNonTerminal;
        this.probability = probability;
    }

    @Override
    public int getSrcNonTerminal() {
        return srcNonTerminal;
    }

    @Override
    public double getProbability() {
        return probability;
    }

    @Override
    public void setProbability(double probability) {
        this.probability = probability;
    }

    @Override
    public void expMaxClear() {
        expMaxCount = 0.0;
    }

    @Override
    public void expMaxAdd(double count) {
        expMaxCount += count;
    }

    @Override
    public double getExpMaxCount() {
        return expMaxCount;
    }

}
