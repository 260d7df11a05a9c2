/*
 * A production rule that ends in a terminal, backed by a model description. The model description
 * is rebuilt at construction so that its calculator is an OnlyTerminalCalcuator built from the
 * model's own probability provider. Null, single, double and triple frequency models are handled,
 * and for the frequency types the argument's frequency is copied into the new instance. setModel
 * can later swap in any model as is.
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

    protected ModelDescription model;

    /**
     * The argument itself is never stored, only its type and frequency. If it is null or matches
     * none of the four types checked below, this.model stays null until setModel is called.
     */
    public TerminalProductionRule(int srcNonTerminal, double probability, ModelDescription model) {
        super(srcNonTerminal, probability);

        // create a new model of the same type whose calculator is an OnlyTerminalCalcuator
        if (model instanceof NullModel) {
            // NullModel takes no frequency, so the copy is built with no constructor arguments.
            this.model = new NullModel() {
                @Override
                public ProbabilityCalculator getCompatibleCalculator(SequentialDataObject dataObject) {
                    OnlyTerminalCalcuator calc = new OnlyTerminalCalcuator(getCompatibleProbabilityProvider(dataObject));
                    return calc;
                }
            };
        }
        if (model instanceof SingleFrequencyModel) {
            this.model = new SingleFrequencyModel(((SingleFrequencyModel) model).getFrequency()) {
                @Override
                public ProbabilityCalculator getCompatibleCalculator(SequentialDataObject dataObject) {
                    return new OnlyTerminalCalcuator(getCompatibleProbabilityProvider(dataObject));
                }
            };

        }
        if (model instanceof DoubleFrequencyModel) {
            this.model = new DoubleFrequencyModel(((DoubleFrequencyModel) model).getFrequency()) {
                @Override
                public ProbabilityCalculator getCompatibleCalculator(SequentialDataObject dataObject) {
                    return new OnlyTerminalCalcuator(getCompatibleProbabilityProvider(dataObject));
                }
            };
        }
        // The checks are independent ifs rather than else-ifs, so if an argument matched more than
        // one type, the last matching branch would decide the model.
        if (model instanceof TripleFrequencyModel) {
            this.model = new TripleFrequencyModel(((TripleFrequencyModel) model).getFrequency()) {
                @Override
                public ProbabilityCalculator getCompatibleCalculator(SequentialDataObject dataObject) {
                    return new OnlyTerminalCalcuator(getCompatibleProbabilityProvider(dataObject));
                }
            };

        }

    }

    public ModelDescription getModel() {
        return model;
    }

    /**
     * Stores the given model unchanged, without the OnlyTerminalCalcuator wrapping the constructor
     * applies.
     */
    public void setModel(ModelDescription model) {
        this.model = model;
    }

}
