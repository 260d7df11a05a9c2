/*
 * Base for production rules, holding the source non-terminal index, the rule probability and an
 * expMax count that callers build up through expMaxAdd.
 */
package com.zalvevio.api.clc.algorithms.grammars;

public abstract class AbstractProductionRule
        implements ProductionRule {

    protected int srcNonTerminal;
    protected double probability;

    // EXPMAX DATA
    protected double expMaxCount;

    public AbstractProductionRule(int srcNonTerminal, double probability) {
        this.srcNonTerminal = srcNonTerminal;
        this.probability = probability;
    }

    public int getSrcNonTerminal() {
        return srcNonTerminal;
    }

    public double getProbability() {
        return probability;
    }

    public void setProbability(double aProbability) {
        probability = aProbability;
    }

    // EXPMAX RELATED METHODS
    public void expMaxClear() {
        expMaxCount = 0;
    }

    /**
     * Only adds; nothing resets the count except expMaxClear. For example, adding 0.25 and then
     * 0.5 after a clear gives 0.75. A new rule starts at 0.
     */
    public void expMaxAdd(double value) {
        expMaxCount += value;
    }

    public double getExpMaxCount() {
        return expMaxCount;
    }
}
