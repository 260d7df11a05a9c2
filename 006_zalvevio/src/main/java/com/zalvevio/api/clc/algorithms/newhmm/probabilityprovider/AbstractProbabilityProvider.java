/*
 * Holds the model description, the current data object and the multiplier that providers share. It
 * gives empty defaults for the training and labeling hooks, so a subclass overrides only those it
 * uses.
 */
package com.zalvevio.api.clc.algorithms.newhmm.probabilityprovider;

import com.zalvevio.api.clc.algorithms.newhmm.dataobject.SequentialDataObject;
import com.zalvevio.api.clc.algorithms.newhmm.models.ModelDescription;

public abstract class AbstractProbabilityProvider implements ProbabilityProvider {

    private ModelDescription model;

    protected transient SequentialDataObject dataObject;
    /**
     * Defaults to 1.0, so probabilities pass unscaled until setMultiplier is called.
     */
    protected transient double multiplier = 1.0;

    public AbstractProbabilityProvider(ModelDescription model) {
        this.model = model;
    }

    public void setDataObject(SequentialDataObject dataObject) {
        this.dataObject = dataObject;
    }

    public void setMultiplier(double multiplier) {
        this.multiplier = multiplier;
    }

    public ModelDescription getModel() {
        return model;
    }

    /**
     * Does nothing here, as does each hook below, so a call on a provider that does not override
     * it leaves all state unchanged.
     */
    public void expMaxAdd(int[] positions, double weight) {

    }
    public void expMaxAdd(int position, double weight) {
    }

    public void addPosteriorLabeling(int[] positions, double weight) {
    }
    public void addPosteriorLabeling(int position, double weight) {
    }

}
