/*
 * Keeps, for one non-terminal, the production rules that leave it and the rules that enter it,
 * with the incoming ones split into three lists by rule kind. Grammar clears and refills the
 * outgoing list when it is built. Each addIncoming method adds the rule only if it is of the
 * matching kind.
 */
package com.zalvevio.api.clc.algorithms.grammars;

import java.util.ArrayList;
import java.util.List;

public class NonTerminal {
    /**
     * Duplicates are kept and the order is insertion order, which Grammar makes the order of its
     * rule array.
     */
    private List<ProductionRule> outgoingProductions;
    private List<TerminalAndNonTerminalProductionRule> incomingTerminalAndNonTerminalProductions;
    private List<NonTerminalProductionRule> incomingNonTerminalProductions;
    private List<TwoNonTerminalProductionRule> incomingTwoNonTerminalProductions;

    public NonTerminal() {
        outgoingProductions = new ArrayList<ProductionRule>();
        incomingTerminalAndNonTerminalProductions = new ArrayList<TerminalAndNonTerminalProductionRule>();
        incomingNonTerminalProductions = new ArrayList<NonTerminalProductionRule>();
        incomingTwoNonTerminalProductions = new ArrayList<TwoNonTerminalProductionRule>();
    }

    public void removeAllOutgoingProductions() {
        outgoingProductions.clear();
    }

    public List<ProductionRule> getOutgoingProductions() {
        return outgoingProductions;
    }

    public void addOutgoingProduction(ProductionRule productionRule) {
        outgoingProductions.add(productionRule);
    }


    public void removeAllIncomingProductions() {
        incomingTerminalAndNonTerminalProductions.clear();
        incomingNonTerminalProductions.clear();
        incomingTwoNonTerminalProductions.clear();
    }

    /**
     * A rule that is not a NonTerminalProductionRule is dropped silently rather than rejected. The
     * other two addIncoming methods behave the same way for their own kinds.
     */
    public void addIncomingNonTerminalProduction(ProductionRule productionRule) {
        if (productionRule instanceof NonTerminalProductionRule)
            incomingNonTerminalProductions.add((NonTerminalProductionRule) productionRule);
    }

    public void addIncomingTerminalAndNonTerminalProduction(ProductionRule productionRule) {
        if (productionRule instanceof TerminalAndNonTerminalProductionRule)
            incomingTerminalAndNonTerminalProductions.add((TerminalAndNonTerminalProductionRule) productionRule);
    }

    public void addIncomingTwoNonTerminalProduction(ProductionRule productionRule) {
        if (productionRule instanceof TwoNonTerminalProductionRule)
            incomingTwoNonTerminalProductions.add((TwoNonTerminalProductionRule) productionRule);
    }

    /**
     * The getters hand out the live lists, so callers see later additions and can modify the lists
     * directly.
     */
    public List<NonTerminalProductionRule> getIncomingNonTerminalProductions() {
        return incomingNonTerminalProductions;
    }

    public List<TerminalAndNonTerminalProductionRule> getIncomingTerminalAndNonTerminalProductions() {
        return incomingTerminalAndNonTerminalProductions;
    }

    public List<TwoNonTerminalProductionRule> getIncomingTwoNonTerminalProductions() {
        return incomingTwoNonTerminalProductions;
    }
}
