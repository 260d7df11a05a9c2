/*
 * Holds the input sequence of an annotation run and can tell whether that sequence already carries
 * ORF features. hasOrfAnnotations fetches the sequence through the persistence model and scans its
 * features. restoreState and writeReplace add nothing beyond the parent's fields and only supply
 * QuerySequenceValue as the value type.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.autoannotation;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.data.bioinformatics.autoannotation.QuerySequenceValue;

import java.io.ObjectStreamException;
import java.util.Iterator;

public class QuerySequence extends AbstractReferenceToSequence {

    private static final long serialVersionUID = -8912143459479340528L;


    public QuerySequence(String folder, Sequence sequence, String comment) {
        super(folder, sequence, comment);

    }

    /**
     * Compares each feature type to FeatureTypes.ORF ignoring case and returns true on the first
     * match. The shared counter is read once at entry, and if it is nonzero the scan stops after
     * the first feature, so only that feature is checked. An empty feature list gives false.
     */
    public boolean hasOrfAnnotations() 
        throws PersistenceException {
        
        int counter = AbstractReferenceToClcObject.counter;
     
        Iterator it = getSeq().getFeatureIterator();
        while (it.hasNext()) {
            Feature feat = (Feature) it.next();
     
            try {
                if (FeatureTypes.ORF.equalsIgnoreCase(feat.getType())) {
                    return true;
                }
            } catch (PersistenceException e) {
                // Rethrows unchanged, so a failing getType ends the scan with that exception.
                throw e;
           } 
     
            if (0 != counter)
                break;
        }
     
        return false;
    }

    @Deprecated
    public QuerySequence() {
        // nothing needs to be done.
    }

    @Deprecated
    public void restoreState(Object aValue)
            throws ObjectStreamException {
        QuerySequenceValue value = (QuerySequenceValue) aValue;
        super.restoreState(value);

    }

    @Deprecated
    public Object writeReplace()
            throws ObjectStreamException {
        QuerySequenceValue value = new QuerySequenceValue();
        super.writeReplace(value);

        return value;
    }

}
