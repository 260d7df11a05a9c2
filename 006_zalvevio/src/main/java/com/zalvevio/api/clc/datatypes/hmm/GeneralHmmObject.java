/*
 * Holds a hidden Markov model in a data object and converts it to and from a serializable value.
 * writeReplace copies the base object fields and the model into an HmmObjectValue that the
 * subclass supplies, and restoreState reads them back. Subclasses create the concrete value type
 * and pass it to writeReplace(value).
 */
package com.zalvevio.api.clc.datatypes.hmm;

import com.zalvevio.api.clc.algorithms.newhmm.hmm.HmmIF;
import com.zalvevio.api.clc.algorithms.newhmm.hmm.NewHmm;
import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.hmm.HmmObjectValue;

import java.io.ObjectStreamException;

public abstract class GeneralHmmObject extends AbstractClcObject implements HmmObject, Replaceable {

    private static final long serialVersionUID = 204301914127239941L;
    private HmmIF hmm;

    public GeneralHmmObject() {
        super();
    }

    public GeneralHmmObject(HmmIF hmm) {
        super();
        this.hmm = hmm;
    }

    @Override
    public HmmIF getHmm() {
        return this.hmm;
    }
    
    
    @Override
    public String getTypeName() {
        return "Hidden Markov model";
    }

    @Override
    public String getClassKey() {
        return "GeneralHmmObject";
    }

    public void writeReplace(HmmObjectValue value) throws ObjectStreamException {
        super.writeReplaceClcObject(value);
        value.hmm = this.hmm;
    }

    
    @Override
    public void restoreState(Object object) throws ObjectStreamException {
        HmmObjectValue value = (HmmObjectValue)object;
        super.restoreStateClcObject(value);
        // The stored model must be a NewHmm; any other HmmIF type in the value fails here with a
        // ClassCastException.
        this.hmm = (NewHmm)value.hmm;
    }

   
}
