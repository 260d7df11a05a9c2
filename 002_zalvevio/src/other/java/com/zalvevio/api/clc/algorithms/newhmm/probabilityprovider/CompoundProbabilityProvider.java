/*
 * Combines several probability providers, each reading its own part of one compound data object,
 * into one provider whose probability at a position is the product of theirs. The constructor
 * fixes the list and checks that it is non-empty and that every provider has the same length.
 * setDataObject needs a CompoundSequentialDataObject with one sub-object per provider and hands
 * sub-object i to provider i. The multiplier is passed to every provider. The
 * expectation-maximization and posterior calls go only to providers that implement the matching
 * interface.
 */
package com.zalvevio.api.clc.algorithms.newhmm.probabilityprovider;

import com.zalvevio.api.clc.algorithms.newhmm.dataobject.CompoundSequentialDataObject;
import com.zalvevio.api.clc.algorithms.newhmm.dataobject.SequentialDataObject;
import com.zalvevio.api.clc.algorithms.newhmm.expmax.ExpectationMaximizer;
import com.zalvevio.api.clc.algorithms.newhmm.expmax.PositionExpectationMaximizer;
import com.zalvevio.api.clc.algorithms.newhmm.models.ModelDescription;

public class CompoundProbabilityProvider extends AbstractProbabilityProvider implements PositionExpectationMaximizer {
    /**
     * Order matters: provider i is paired with sub-object i of the compound data object.
     */
    private final ProbabilityProvider[] probabilityProviders;

    public CompoundProbabilityProvider(ModelDescription model,
            ProbabilityProvider[] probabilityProviders) {
        super(model);
        this.probabilityProviders = probabilityProviders;
        if (probabilityProviders.length == 0) {
            throw new IllegalArgumentException("At least one ProbabilityProviders should be used.");
        }
        // The first provider's length is the reference; for example, lengths 2, 2, 1 fail on the
        // third provider.
        int length = probabilityProviders[0].getLength();
        for (int i = 1; i < probabilityProviders.length; i++) {
            if (length != probabilityProviders[i].getLength()) {
                throw new IllegalArgumentException("ProbabilityProviders should have the same length.");
            }
        }
    }

    @Override
    public void setDataObject(SequentialDataObject dataObject) {
        try {
            super.setDataObject(dataObject);
            if (!(dataObject instanceof CompoundSequentialDataObject)) {
                throw new IllegalArgumentException("The data object must be compound");
            }
        } catch (IllegalArgumentException exe) {
            throw exe;
        }
        try {
            // This is checked before any provider is touched, so a count mismatch leaves every
            // provider with its previous data object.
            if (((CompoundSequentialDataObject)dataObject).getDataObjectCount() != probabilityProviders.length) {
                throw new IllegalArgumentException("The compound data object must have the same number of data objects as there are probabilityProviders");
            }
        } catch (IllegalArgumentException exe) {
            throw exe;
        }

        try {
            for (int i = 0; i < probabilityProviders.length; i++) {
                probabilityProviders[i].setDataObject(((CompoundSequentialDataObject)dataObject).getDataObject(i));
            }
        } catch (IllegalArgumentException exe) {
            throw exe;
        }
    }

    @Override
    public void setMultiplier(double multiplier) {
        // Each provider gets the same multiplier. calculateProbability does not apply the
        // compound's own copy, so the scale reaches the result only through the providers.
        super.setMultiplier(multiplier);
        try {
            for (int i = 0; i < probabilityProviders.length; i++) {
                probabilityProviders[i].setMultiplier(multiplier);
            }
        } catch (IllegalArgumentException exe) {
            throw exe;
        }
    }

    @Override
    public double calculateProbability(int pos) {
        // Product of the factors: for example, provider values 0.5 and 0.2 give 0.1, and a single
        // zero makes the whole product zero.
        double result = 1.0;
        for (int i = 0; i < probabilityProviders.length; i++) {
            result *= probabilityProviders[i].calculateProbability(pos);
        }
        return result;
    }

    @Override
    public double calculateProbability(int[] pos) {
        double result = 1.0;
        for (int i = 0; i < probabilityProviders.length; i++) {
            result *= probabilityProviders[i].calculateProbability(pos);
        }
        return result;
    }

    @Override
    public int getLength() {
        // Any provider would give the same answer, because the constructor required equal lengths.
        return probabilityProviders[0].getLength();
    }

    public void expMaxAdd(int pos, double weight) {
        try {
            for (int i = 0; i < probabilityProviders.length; i++) {
                // Providers that do not implement PositionExpectationMaximizer are skipped without
                // error.
                if (probabilityProviders[i] instanceof PositionExpectationMaximizer) {
                    ((PositionExpectationMaximizer) probabilityProviders[i]).expMaxAdd(pos, weight);
                }
            }
        } catch (IllegalArgumentException exe) {
            throw exe;
        }
    }

    public void expMaxClear() {
        try {
            for (int i = 0; i < probabilityProviders.length; i++) {
                // Clearing and updating test for ExpectationMaximizer rather than
                // PositionExpectationMaximizer.
                if (probabilityProviders[i] instanceof ExpectationMaximizer) {
                    ((ExpectationMaximizer) probabilityProviders[i]).expMaxClear();
                }
            }
        } catch (IllegalArgumentException exe) {
            throw exe;
        }
    }

    public void expMaxUpdate() {
        try {
            for (int i = 0; i < probabilityProviders.length; i++) {
                if (probabilityProviders[i] instanceof ExpectationMaximizer) {
                    ((ExpectationMaximizer) probabilityProviders[i]).expMaxUpdate();
                }
            }
        } catch (IllegalArgumentException exe) {
            throw exe;
        }
    }

    @Override
    public void addPosteriorLabeling(int pos, double weight) {
        try {
            for (int i = 0; i < probabilityProviders.length; i++) {
                if (probabilityProviders[i] instanceof PositionExpectationMaximizer) {
                    ((PositionExpectationMaximizer) probabilityProviders[i]).addPosteriorLabeling(pos, weight);
                }
            }
        } catch (IllegalArgumentException exe) {
            throw exe;
        }
    }
}
