/*
 * A production rule that emits a terminal through a model and also names a destination
 * non-terminal by index. The superclass constructor first wraps the model so that it yields an
 * OnlyTerminalCalcuator. When this object is a LeftTerminalAndNonTerminalProductionRule or a
 * RightTerminalAndNonTerminalProductionRule, this constructor replaces that wrapper with one that
 * yields a LeftSimpleGrammarCalculator or a RightSimpleGrammarCalculator over the same kind of
 * probability provider. Other instances keep the superclass's wrapper.
 */
package com.zalvevio.api.clc.algorithms.grammars;

import com.zalvevio.api.clc.algorithms.newhmm.dataobject.SequentialDataObject;
import com.zalvevio.api.clc.algorithms.newhmm.models.DoubleFrequencyModel;
import com.zalvevio.api.clc.algorithms.newhmm.models.ModelDescription;
import com.zalvevio.api.clc.algorithms.newhmm.models.NullModel;
import com.zalvevio.api.clc.algorithms.newhmm.models.SingleFrequencyModel;
import com.zalvevio.api.clc.algorithms.newhmm.models.TripleFrequencyModel;
import com.zalvevio.api.clc.algorithms.newhmm.probabilitycalculator.LeftSimpleGrammarCalculator;
import com.zalvevio.api.clc.algorithms.newhmm.probabilitycalculator.ProbabilityCalculator;
import com.zalvevio.api.clc.algorithms.newhmm.probabilitycalculator.RightSimpleGrammarCalculator;

public class TerminalAndNonTerminalProductionRule
        extends TerminalProductionRule{

    /**
     * Index of the destination non-terminal; like the source index, it is stored as given with no
     * range check here.
     */
    private int dstNonTerminal;

    public TerminalAndNonTerminalProductionRule(int srcNonTerminal, int dstNonTerminal, double probability,
                                                ModelDescription model) {
        // Must run first: it sets this.model to the terminal-only wrapper, which stays in place
        // unless a branch below replaces it.
        super(srcNonTerminal, probability, model);
        this.dstNonTerminal = dstNonTerminal;

        // Left and right rules wrap the model so it yields the matching side calculator
        if (this instanceof LeftTerminalAndNonTerminalProductionRule) {
            if (model instanceof NullModel) {
                this.model = new NullModel() {
                    public ProbabilityCalculator getCompatibleCalculator(
                            SequentialDataObject sdo) {
                        return new LeftSimpleGrammarCalculator(getCompatibleProbabilityProvider(sdo));
                    }
                };
                // Returning here skips the Right block; each matched branch below does the same.
                return;
            }

            if (model instanceof SingleFrequencyModel) {
                // The replacement is a new model of the same type built from the given model's
                // getFrequency(). It overrides only getCompatibleCalculator, which asks the
                // wrapper itself for its probability provider.
                this.model = new SingleFrequencyModel(((SingleFrequencyModel) model).getFrequency()) {
                    public ProbabilityCalculator getCompatibleCalculator(
                            SequentialDataObject sdo) {
                        return new LeftSimpleGrammarCalculator(
                                getCompatibleProbabilityProvider(sdo));
                    }
                };
                return;
            }

            if (model instanceof DoubleFrequencyModel) {
                this.model = new DoubleFrequencyModel(((DoubleFrequencyModel) model).getFrequency()) {
                    public ProbabilityCalculator getCompatibleCalculator(
                            SequentialDataObject sdo) {
                        return new LeftSimpleGrammarCalculator(getCompatibleProbabilityProvider(sdo));
                    }
                };
                return;
            }

            if (model instanceof TripleFrequencyModel) {
                this.model = new TripleFrequencyModel(((TripleFrequencyModel) model).getFrequency()) {
                    public ProbabilityCalculator getCompatibleCalculator(
                            SequentialDataObject sdo) {
                        return new LeftSimpleGrammarCalculator(getCompatibleProbabilityProvider(sdo));
                    }
                };
                return;
            }

            // A model of none of the four types is stored unwrapped, exactly as given, and control
            // then goes on to the Right check.
            this.model = model;
        }

        // Same four-way choice in the same order as the Left block, with
        // RightSimpleGrammarCalculator in place of LeftSimpleGrammarCalculator.
        if (this instanceof RightTerminalAndNonTerminalProductionRule) {
            if (model instanceof NullModel) {
                this.model = new NullModel() {
                    public ProbabilityCalculator getCompatibleCalculator(
                            SequentialDataObject sdo) {
                        return new RightSimpleGrammarCalculator(getCompatibleProbabilityProvider(sdo));
                    }
                };
                return;
            }

            if (model instanceof SingleFrequencyModel) {
                this.model = new SingleFrequencyModel(((SingleFrequencyModel) model).getFrequency()) {
                    public ProbabilityCalculator getCompatibleCalculator(
                            SequentialDataObject sdo) {
                        return new RightSimpleGrammarCalculator(getCompatibleProbabilityProvider(sdo));
                    }
                };
                return;
            }

            if (model instanceof DoubleFrequencyModel) {
                this.model = new DoubleFrequencyModel(((DoubleFrequencyModel) model).getFrequency()) {
                    public ProbabilityCalculator getCompatibleCalculator(
                            SequentialDataObject sdo) {
                        return new RightSimpleGrammarCalculator(getCompatibleProbabilityProvider(sdo));
                    }
                };
                return;
            }

            if (model instanceof TripleFrequencyModel) {
                this.model = new TripleFrequencyModel(((TripleFrequencyModel) model).getFrequency()) {
                    public ProbabilityCalculator getCompatibleCalculator(
                            SequentialDataObject sdo) {
                        return new RightSimpleGrammarCalculator(getCompatibleProbabilityProvider(sdo));
                    }
                };
                return;
            }

            this.model = model;
        }
    }

    public int getDstNonTerminal() {
        return dstNonTerminal;
    }
}
