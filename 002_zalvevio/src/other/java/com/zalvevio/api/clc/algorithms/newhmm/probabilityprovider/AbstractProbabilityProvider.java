/*
 * Base for probability providers. It keeps the model passed at construction, the current data
 * object and a scale factor. It returns zero from getZeroLengthProbability and leaves the counting
 * and labelling hooks empty, so subclasses override only what they use.
 */
package com.zalvevio.api.clc.algorithms.newhmm.probabilityprovider;

import com.zalvevio.api.clc.algorithms.newhmm.dataobject.SequentialDataObject;
import com.zalvevio.api.clc.algorithms.newhmm.models.ModelDescription;

/**
 * Abstract class for probability providers to enhance coding reuse.
 *
 */
public abstract class AbstractProbabilityProvider implements ProbabilityProvider {
    private ModelDescription model;
    protected transient SequentialDataObject dataObject;
    /**
     * Starts at 1, so results are unscaled until setMultiplier is called.
     */
    protected transient double multiplier = 1;

    public AbstractProbabilityProvider(ModelDescription model) {
        this.model = model;
    }

    @Override
    public void setDataObject(SequentialDataObject dataObject){
        this.dataObject = dataObject;
    }

    @Override
    public void setMultiplier(double multiplier) {
        this.multiplier = multiplier;
    }

    @Override
    public double getZeroLengthProbability(int pos){
        return 0;
    }

    @Override
    public ModelDescription getModel(){
        return model;
    }

    /**
     * Empty here; subclasses that collect statistics override this and the hooks below.
     */
    public void addEdgeCounts(double weight) {

    }

    public void expMaxAdd(int[] index, double weight){

    }

    public void expMaxAdd(int pos, double weight){

    }

    public void addPosteriorLabeling(int[] index, double weight) {

    }

    public void addPosteriorLabeling(int pos, double weight) {

    }


}
