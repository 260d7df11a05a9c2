/*
 * Fetches the referenced sequence by its stored id path and hands it out as a symbol source,
 * turning persistence failures into track data access errors. Persistence goes through a
 * SequenceReferenceGetterStrategyValue: writeReplace saves the id path into it, restoreState reads
 * it back, and RESOLVABLE supplies the blank instance to restore into.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackDataAccessException;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.gis.track.SequenceReferenceGetterStrategyValue;
import com.zalvevio.data.persistence.Resolvable;

import java.io.ObjectStreamException;

/**
 * An implementation of the ClcObject path getter strategy,
 * that returns the corresponding Sequence for a more specific
 * getter interface.
 */
public class SequenceReferenceGetterStrategy extends ClcObjectIdPathReferenceGetterStrategy implements Replaceable {

    /** Used only locally. */
    private SequenceReferenceGetterStrategy() {
    
    }

    static final Resolvable RESOLVABLE = new Resolvable() {

        public Replaceable getReplaceable() {
            return new SequenceReferenceGetterStrategy();
        }
        
        public Class<?> getValueObjectClass() {
            return SequenceReferenceGetterStrategyValue.class;
        }
        
    };

    public SymbolSource get() {
        try {
            // If the id path leads to an object that is not a sequence, the cast throws
            // ClassCastException; only PersistenceException is converted below.
            return (Sequence)super.fetchObject();//may throw PersistenceException.
        } catch(PersistenceException ex) {
            // get declares no checked exceptions, so the failure is rethrown as the unchecked
            // track data access exception.
            throw TrackDataAccessException.notFoundInPersistence(ex);
        }
    }

    public Object writeReplace() throws ObjectStreamException {
        SequenceReferenceGetterStrategyValue v = new SequenceReferenceGetterStrategyValue();
        super.saveIdPath(v);
        return v;
    }

    public void restoreState(Object o) throws ObjectStreamException {
        super.restoreIdPath((SequenceReferenceGetterStrategyValue)o);
    }

}
