package com.zalvevio.api.clc.algorithms.grammars;

import com.zalvevio.api.clc.algorithms.newhmm.models.ModelDescription;

/**
 * Rule that emits a terminal at the right end of a span and leaves the rest of the span to the
 * destination non-terminal.
 */
public class RightTerminalAndNonTerminalProductionRule extends TerminalAndNonTerminalProductionRule {

    public RightTerminalAndNonTerminalProductionRule(int srcNonTerminal, int dstNonTerminal, double probability,
                                                     ModelDescription model) {
        super(srcNonTerminal, dstNonTerminal, probability, model);
    }

}
