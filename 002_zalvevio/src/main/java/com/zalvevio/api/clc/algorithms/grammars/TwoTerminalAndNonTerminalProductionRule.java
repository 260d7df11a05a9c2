/*
 * A terminal-and-non-terminal rule built from two models. When both are SingleFrequencyModel, it
 * combines them in a CompoundModel whose calculator is a LeftAndRightSimpleGrammarCalculator over
 * both probability providers. Its own model field hides the inherited one, and getModel returns
 * this compound.
 */
package com.zalvevio.api.clc.algorithms.grammars;

import com.zalvevio.api.clc.algorithms.newhmm.dataobject.SequentialDataObject;
import com.zalvevio.api.clc.algorithms.newhmm.models.CompoundModel;
import com.zalvevio.api.clc.algorithms.newhmm.models.ModelDescription;
import com.zalvevio.api.clc.algorithms.newhmm.models.SingleFrequencyModel;
import com.zalvevio.api.clc.algorithms.newhmm.probabilitycalculator.LeftAndRightSimpleGrammarCalculator;
import com.zalvevio.api.clc.algorithms.newhmm.probabilitycalculator.ProbabilityCalculator;

public class TwoTerminalAndNonTerminalProductionRule
        extends TerminalAndNonTerminalProductionRule {
    /**
     * Stays null unless both models are SingleFrequencyModel. The superclass constructor still
     * wraps model1 into the inherited field of the same name.
     */
    private CompoundModel model;

    public TwoTerminalAndNonTerminalProductionRule(int srcNonTerminal, int dstNonTerminal, double probability,
                                                   ModelDescription model1, ModelDescription model2) {
        super(srcNonTerminal, dstNonTerminal, probability, model1);
        if (model1 instanceof SingleFrequencyModel && model2 instanceof SingleFrequencyModel) {
            this.model = new CompoundModel(new ModelDescription[]{model1, model2}) {
                public ProbabilityCalculator getCompatibleCalculator(SequentialDataObject sequentialDataObject) {
                    // Reads entries 0 and 1 of the compound's getModels() through the outer field
                    // each time a calculator is requested. The casts hold because the compound is
                    // built only when both models are SingleFrequencyModel.
                    return new LeftAndRightSimpleGrammarCalculator(
                            ((SingleFrequencyModel) TwoTerminalAndNonTerminalProductionRule.this.model.getModels()[0]).getCompatibleProbabilityProvider(sequentialDataObject),
                            ((SingleFrequencyModel) TwoTerminalAndNonTerminalProductionRule.this.model.getModels()[1]).getCompatibleProbabilityProvider(sequentialDataObject));
                }
            };
        }
    }

    public ModelDescription getModel() {
        return model;
    }
}
