/*
 * References the sequence being annotated and reports whether that sequence already has ORF
 * features. Serialization adds nothing to the base reference state and simply goes through a
 * QuerySequenceValue.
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

    public QuerySequence(String direcId, Sequence seq, String aName ) {
        super(direcId, seq, aName);
    }
    
    /**
     * Walks the sequence's features and returns true at the first one whose type equals
     * FeatureTypes.ORF, ignoring case. A sequence with no features gives false. Resolving the
     * sequence or reading a feature type may throw PersistenceException.
     */
    public boolean hasOrfAnnotations() throws PersistenceException {
        Iterator<Feature> anIt = getSeq().getFeatureIterator();
        while (anIt.hasNext()) {
            Feature f = anIt.next();
            try {
                if (FeatureTypes.ORF.equalsIgnoreCase(f.getType())) {
                    return true;
                }
            } catch (PersistenceException ex) {
                throw ex;
            }
        }
        return false;
    }

    /**
     * The reference stays empty until restoreState fills it in.
     */
    @Deprecated
    public QuerySequence() {
        // for restoring
    }

    @Deprecated
    @Override
    public void restoreState(Object stateObj) throws ObjectStreamException {
        // Only the base reference state is restored; this class adds no fields of its own.
        QuerySequenceValue value = (QuerySequenceValue) stateObj;
        super.restoreState(value);
    }

    @Deprecated
    public Object writeReplace() throws ObjectStreamException {
        QuerySequenceValue tmp = new QuerySequenceValue();
        super.writeReplace(tmp);
        return tmp;
    }
}
