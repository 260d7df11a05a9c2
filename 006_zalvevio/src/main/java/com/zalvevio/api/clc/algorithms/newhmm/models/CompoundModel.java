package com.zalvevio.api.clc.algorithms.newhmm.models;

import com.zalvevio.api.clc.algorithms.newhmm.dataobject.CompoundSequentialDataObject;
import com.zalvevio.api.clc.algorithms.newhmm.dataobject.SequentialDataObject;
import com.zalvevio.api.clc.algorithms.newhmm.probabilitycalculator.ProbabilityCalculator;
import com.zalvevio.api.clc.algorithms.newhmm.probabilitycalculator.SimpleCalculator;
import com.zalvevio.api.clc.algorithms.newhmm.probabilityprovider.CompoundProbabilityProvider;
import com.zalvevio.api.clc.algorithms.newhmm.probabilityprovider.ProbabilityProvider;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.probabilitymodels.CompoundModelValue;

import java.io.ObjectStreamException;

/**
 * The CompoundModel class combines several models, either all null models
 * or all probability provider models
 */
public class CompoundModel extends AbstractModelDescription implements ProbabilityProviderModelDescription, Replaceable {
    private static final long serialVersionUID = 6392258320550828043L;

    private ModelDescription[] models;

    private boolean allNull;
    
    public CompoundModel() {
    }
    
    /**
     * The first model decides the kind for the whole array, and an empty array fails on models[0]
     * with an index exception. The array is stored as given, not copied.
     */
    public CompoundModel(ModelDescription[] models) {
        this.models = models;
        allNull = models[0] instanceof NullModel;
        for (int i = 1; i < models.length; i++) {
            // Each later model must match the first in being a NullModel or not, so a mixed array
            // is rejected at the first mismatch.
            if ((models[i] instanceof NullModel) != allNull) {
                throw new IllegalArgumentException("Either all models must be null models or none of the models");
            }
            // This check runs from index 1 onward. When the models are not null models, each of
            // them must also provide probabilities.
            if (!allNull && !(models[i] instanceof ProbabilityProviderModelDescription)) {
                throw new IllegalArgumentException("Either all models must be null models or they should bw ProbabilityProviderModelDescriptions");
            }
        }
    }
 
    /**
     * Returns a calculator compatible with this model
     * This calculator might or might not be able to use specific data objects that it is followed by.
     * It is ensured that the calculator can use all other data objects (useable for the given model).
     * @param dataObject Who is to follow the calculator
     * @return the calculator
     */
    public ProbabilityCalculator getCompatibleCalculator(SequentialDataObject dataObject) {
        // A null data object is accepted and gives providers built without data. Any other data
        // object must be compound so that its i-th part can go to the i-th model.
        if (dataObject != null && !(dataObject instanceof CompoundSequentialDataObject)) {
            throw new IllegalArgumentException("Compound models are only compatible with CompoundDataObjects");
        }
        return new SimpleCalculator(getCompatibleProbabilityProvider(dataObject));
    }
    
    /**
     * Builds one provider per model, in array order, pairing model i with sub-object i. The casts
     * require every model to be a ProbabilityProviderModelDescription.
     */
    public ProbabilityProvider getCompatibleProbabilityProvider(SequentialDataObject dataObject) {
        ProbabilityProvider[] pp = new ProbabilityProvider[models.length];
        for (int i = 0; i < models.length; i++) {
            if (dataObject == null) {
                pp[i] = ((ProbabilityProviderModelDescription)models[i]).getCompatibleProbabilityProvider(null);
            } else {
                // The compound data object must hold at least as many sub-objects as there are
                // models.
                pp[i] = ((ProbabilityProviderModelDescription)models[i]).getCompatibleProbabilityProvider(((CompoundSequentialDataObject)dataObject).getDataObject(i));
            }
        }
        return new CompoundProbabilityProvider(this, pp);
    }
    
    /**
     * Concatenates each model's text at the same indent, in array order, with nothing added
     * between them.
     */
    public String toString(int indent) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < models.length; i++ ) {
            sb.append(models[i].toString(indent));
        }
        return sb.toString();        
    }
    
    /**
    Writes an instance of CompoundModelValue instead of this
    @return CompoundModelValue
    */
    public Object writeReplace() throws ObjectStreamException {
        // Serialization writes this CompoundModelValue in place of the model, and restoreState
        // rebuilds the model from it.
        CompoundModelValue rv = new CompoundModelValue();
        rv.models = new Object[models.length];
        for (int i = 0; i < models.length; i++) {
            rv.models[i] = models[i];
        }
        rv.allNull = allNull;
        rv.name = getName();
        return rv;
    }

    /**
    Sets internal data to correspond to an instance of CompoundModelValue
    @param value a CompoundModelValue corresponding to this object
    */    
    public void restoreState(Object value) throws ObjectStreamException {
        CompoundModelValue rv = (CompoundModelValue)value;
        // Each stored element must be a ModelDescription, or the cast throws. allNull is read back
        // from the stored value and not recomputed, so the constructor's checks are not repeated.
        models = new ModelDescription[rv.models.length];
        for (int i = 0; i < models.length; i++) {
            models[i] = (ModelDescription)rv.models[i];
        }
        allNull = rv.allNull;
        setName(rv.name);
    }

    /**
     * Returns the internal array, so changes made by callers affect this model.
     */
    public ModelDescription[] getModels() {
        return models;
    }
    
    /**
     * This fixed key names a different package from the one the class is in.
     */
    public String getClassKey() {
        return "com.zalvevio.api.free.algorithms.newhmm.models.CompoundModel";
    }
    

}
