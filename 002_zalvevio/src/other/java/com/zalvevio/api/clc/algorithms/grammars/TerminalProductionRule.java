/*
 * A production rule from one source non-terminal whose emission is described by a model. The
 * constructor rebuilds a NullModel, SingleFrequencyModel, DoubleFrequencyModel or
 * TripleFrequencyModel as an anonymous subclass of the same type. Asking that subclass for a
 * calculator yields an OnlyTerminalCalcuator over its own probability provider. Subclasses may
 * replace this wrapper afterwards.
 */
package com.zalvevio.api.clc.algorithms.grammars;

import com.zalvevio.api.clc.algorithms.newhmm.dataobject.SequentialDataObject;
import com.zalvevio.api.clc.algorithms.newhmm.models.DoubleFrequencyModel;
import com.zalvevio.api.clc.algorithms.newhmm.models.ModelDescription;
import com.zalvevio.api.clc.algorithms.newhmm.models.NullModel;
import com.zalvevio.api.clc.algorithms.newhmm.models.SingleFrequencyModel;
import com.zalvevio.api.clc.algorithms.newhmm.models.TripleFrequencyModel;
import com.zalvevio.api.clc.algorithms.newhmm.probabilitycalculator.OnlyTerminalCalcuator;
import com.zalvevio.api.clc.algorithms.newhmm.probabilitycalculator.ProbabilityCalculator;

public class TerminalProductionRule extends AbstractProductionRule {
    /**
     * Protected so that TerminalAndNonTerminalProductionRule can replace the wrapper after this
     * constructor has run.
     */
    protected ModelDescription model;

    public TerminalProductionRule(int srcNonTerminal, double probability,
                                  ModelDescription model) {
        super(srcNonTerminal, probability);

        // Wrap the model so that it yields a terminal-only calculator
        if (model instanceof NullModel) {
            // For a NullModel, only the type carries over. For the frequency models, the given
            // model's getFrequency() value is passed to the new one.
            this.model = new NullModel() {
                public ProbabilityCalculator getCompatibleCalculator(
                        SequentialDataObject sdo) {
                    return new OnlyTerminalCalcuator(getCompatibleProbabilityProvider(sdo));
                }
            };
        }
        // These are separate ifs, not else-ifs. A model of none of the four types leaves this
        // field at its default null.
        if (model instanceof SingleFrequencyModel) {
            this.model = new SingleFrequencyModel(((SingleFrequencyModel) model).getFrequency()) {
                public ProbabilityCalculator getCompatibleCalculator(
                        SequentialDataObject sdo) {
                    return new OnlyTerminalCalcuator(getCompatibleProbabilityProvider(sdo));
                }
            };
        }
        if (model instanceof DoubleFrequencyModel) {
            this.model = new DoubleFrequencyModel(((DoubleFrequencyModel) model).getFrequency()) {
                public ProbabilityCalculator getCompatibleCalculator(
                        SequentialDataObject sdo) {
                    return new OnlyTerminalCalcuator(getCompatibleProbabilityProvider(sdo));
                }
            };
        }
        if (model instanceof TripleFrequencyModel) {
            this.model = new TripleFrequencyModel(((TripleFrequencyModel) model).getFrequency()) {
                public ProbabilityCalculator getCompatibleCalculator(
                        SequentialDataObject sdo) {
                    return new OnlyTerminalCalcuator(getCompatibleProbabilityProvider(sdo));
                }
            };
        }
    }

    public ModelDescription getModel() {
        return model;
    }

    /**
     * Assigns the model as given, bypassing the wrapping that the constructor applies.
     */
    public void setModel(ModelDescription model) {
        this.model = model;
    }
}
