package com.zalvevio.api.clc.algorithms.grammars;

import com.zalvevio.api.clc.algorithms.newhmm.models.ModelDescription;

/**
 * Rule that emits a terminal at the left end of a span and leaves the rest of the span to the
 * destination non-terminal.
 */
public class LeftTerminalAndNonTerminalProductionRule extends TerminalAndNonTerminalProductionRule {

    public LeftTerminalAndNonTerminalProductionRule(int srcNonTerminal, int dstNonTerminal, double probability,
                                                    ModelDescription model) {
        super(srcNonTerminal, dstNonTerminal, probability, model);
    }

}
