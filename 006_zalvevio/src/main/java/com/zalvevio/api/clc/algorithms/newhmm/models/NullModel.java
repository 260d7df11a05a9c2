package com.zalvevio.api.clc.algorithms.newhmm.models;

import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.algorithms.newhmm.dataobject.SequentialDataObject;
import com.zalvevio.api.clc.algorithms.newhmm.probabilitycalculator.ProbabilityCalculator;
import com.zalvevio.api.clc.algorithms.newhmm.probabilitycalculator.SimpleCalculator;
import com.zalvevio.api.clc.algorithms.newhmm.probabilityprovider.NullProbabilityProvider;
import com.zalvevio.api.clc.algorithms.newhmm.probabilityprovider.ProbabilityProvider;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.probabilitymodels.NullModelValue;

import java.io.ObjectStreamException;

/**
 * The NullModel class represents a state that does not emit any symbols
 */
public class NullModel extends AbstractModelDescription implements ModelDescription, Replaceable {
    private static final long serialVersionUID = 3477390185515449684L;

    /**
     * Returns a calculator compatible with this model
     * this calulator might or might not be able to use specific data objects that it is followed by.
     * it is ensured that the calculator can use all other data objects (useable for the given model).
     * @param dataObject Who is to follow the calculator
     * @return the calculator
     */
    public ProbabilityCalculator getCompatibleCalculator(SequentialDataObject dataObject) {
        return new SimpleCalculator(getCompatibleProbabilityProvider(dataObject));
    }
    
    /**
     * The data object is ignored, so every input type is accepted and gets the same non-emitting
     * provider.
     */
    public ProbabilityProvider getCompatibleProbabilityProvider(SequentialDataObject dataObject) {
        return new NullProbabilityProvider(this);
    }
    
    public String toString(int indent) {
        // The text is "number " followed by hashCode() and the platform line separator.
        String s = "number " + hashCode() + Platform.getLineSeparator();
        StringTools.indent(s, indent);
        return s;
    } 
    
    /**
    Writes an instance of NullModelValue instead of this
    @return NullModelValue
    */
    public Object writeReplace() throws ObjectStreamException {
        // Only the name is written, since this model holds no other state.
        NullModelValue rv = new NullModelValue();
        rv.name = getName();
        return rv;
    }

    /**
    Sets internal data to correspond to an instance of NullModelValue
    @param value a NullModelValue corresponding to this object
    */
    public void restoreState(Object value) throws ObjectStreamException {
        NullModelValue rv = (NullModelValue)value;
        setName(rv.name);
    }

    /**
     * This fixed key names a different package from the one the class is in.
     */
    public String getClassKey() {
        return "com.zalvevio.api.free.algorithms.newhmm.models.NullModel";
    }


}
