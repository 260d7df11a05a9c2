/*
 * Combines several providers of equal block length into one by feeding each the same positions and
 * multiplying their probabilities. setDataObject splits a compound data object so that provider i
 * receives sub-object i. The multiplier and the training calls fan out to every provider that
 * supports them. The constructor and setDataObject throw IllegalArgumentException on mismatched
 * input, so a built instance always has a non-empty array whose lengths agree.
 */
package com.zalvevio.api.clc.algorithms.newhmm.probabilityprovider;

import com.zalvevio.api.clc.algorithms.newhmm.dataobject.CompoundSequentialDataObject;
import com.zalvevio.api.clc.algorithms.newhmm.dataobject.SequentialDataObject;
import com.zalvevio.api.clc.algorithms.newhmm.expmax.ExpectationMaximizer;
import com.zalvevio.api.clc.algorithms.newhmm.expmax.PositionExpectationMaximizer;
import com.zalvevio.api.clc.algorithms.newhmm.models.ModelDescription;

/**
 * The Compound Probability provider group multiple ProbabilityProviders to a kind of joint probability providers.
 * This is used when multiple aspects are modeled by different models. To ensure that they can be tracked in parallel
 * they are grouped together and a common position is sent to them, and the probabilities are multiplied together.
 *
 * All grouped probability providers must have the same length.
 */
public class CompoundProbabilityProvider extends AbstractProbabilityProvider implements PositionExpectationMaximizer {

    private final ProbabilityProvider[] probabilityProviders;

    public CompoundProbabilityProvider(ModelDescription model, ProbabilityProvider[] probabilityProviders) {
        super(model);
        // Keeps the caller's array itself. Later changes to its elements are seen here.
        this.probabilityProviders = probabilityProviders;
        // An empty array is rejected because getLength reads element 0.
        if (probabilityProviders.length==0) {
            throw new IllegalArgumentException("At least one ProbabilityProviders should be used.");
        }
        // Compares every provider with the first. For example, lengths 2, 2, 1 fail at index 2.
        int length = probabilityProviders[0].getLength();
        for (int i=1 ; i<probabilityProviders.length ; i++) {
            if (length!=probabilityProviders[i].getLength()) {
                throw new IllegalArgumentException("ProbabilityProviders should have the same length.");
            }
        }
    }

    @Override
    public void setDataObject(SequentialDataObject dataObject) {
        // The parent stores the data object before the checks below run, so a rejected object
        // still replaces the stored one.
        super.setDataObject(dataObject);
        if (!(dataObject instanceof CompoundSequentialDataObject)) {
            throw new IllegalArgumentException("The data object must be compound");
        }
        // Sub-objects are matched to providers by index, so the order of both must agree.
        if (((CompoundSequentialDataObject)dataObject).getDataObjectCount()!=probabilityProviders.length) {
            throw new IllegalArgumentException("The compound data object must have the same number of data objects as there are probabilityProviders");
        }
        for (int i=0 ; i<probabilityProviders.length ; i++) {
            probabilityProviders[i].setDataObject(((CompoundSequentialDataObject)dataObject).getDataObject(i));
        }
    }

    @Override
    public void setMultiplier(double multiplier) {
        super.setMultiplier(multiplier);
        // Each provider applies the multiplier itself, so the product carries it once per
        // provider. With two providers and 0.5 the combined score is scaled by 0.25.
        for (int i=0 ; i<probabilityProviders.length ; i++) {
            probabilityProviders[i].setMultiplier(multiplier);
        }
    }

    public double calculateProbability(int position) {
        // The product starts at 1.0, and any provider that returns 0 makes the result 0.
        double prob = 1.0;
        for (int i=0 ; i<probabilityProviders.length ; i++) {
            prob *= probabilityProviders[i].calculateProbability(position);
        }
        return prob;
    }

    public double calculateProbability(int[] positions) {
        double prob = 1.0;
        for (int i=0 ; i<probabilityProviders.length ; i++) {
            prob *= probabilityProviders[i].calculateProbability(positions);
        }
        return prob;
    }

    /**
     * Valid for every provider, because the constructor checked that all lengths agree.
     */
    public int getLength() {
        return probabilityProviders[0].getLength();
    }

    public void expMaxAdd(int position, double weight) {
        for (int i=0 ; i<probabilityProviders.length ; i++) {
            // Providers without position training are skipped, so some members may learn from a
            // call while others do not.
            if (probabilityProviders[i] instanceof PositionExpectationMaximizer) {
                ((PositionExpectationMaximizer)probabilityProviders[i]).expMaxAdd(position,weight);
            }
        }
    }

    public void expMaxClear() {
        for (int i=0 ; i<probabilityProviders.length ; i++) {
            // Here the test is for ExpectationMaximizer rather than PositionExpectationMaximizer,
            // as clearing and updating take no position.
            if (probabilityProviders[i] instanceof ExpectationMaximizer) {
                ((ExpectationMaximizer)probabilityProviders[i]).expMaxClear();
            }
        }
    }

    public void expMaxUpdate() {
        for (int i=0 ; i<probabilityProviders.length ; i++) {
            if (probabilityProviders[i] instanceof ExpectationMaximizer) {
                ((ExpectationMaximizer)probabilityProviders[i]).expMaxUpdate();
            }
        }
    }

    public void addPosteriorLabeling(int position, double weight) {
        for (int i=0 ; i<probabilityProviders.length ; i++) {
            if (probabilityProviders[i] instanceof PositionExpectationMaximizer) {
                ((PositionExpectationMaximizer)probabilityProviders[i]).addPosteriorLabeling(position,weight);
            }
        }
    }

}
