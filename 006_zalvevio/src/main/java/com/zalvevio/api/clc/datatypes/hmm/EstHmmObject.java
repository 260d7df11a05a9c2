/*
 * Serializes an HMM data object by substituting an EstHmmValue, which the parent class's
 * writeReplace fills with the shared object fields and the model.
 */
package com.zalvevio.api.clc.datatypes.hmm;

import com.zalvevio.data.bioinformatics.hmm.EstHmmValue;

import java.io.ObjectStreamException;

public class EstHmmObject extends GeneralHmmObject {

    public EstHmmObject() {
        super();
    }
    
    @Override
    public Object writeReplace() throws ObjectStreamException {
        EstHmmValue value = new EstHmmValue();
        super.writeReplace(value);
        return value;
    }
}
