/*
 * Supplies a tracklet's sequence data by asking the referenced SymbolTracklet for its symbol
 * source on every get. It persists only the superclass state, through
 * SymbolTrackReferenceGetterStrategyValue.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackDataAccessException;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.gis.track.SymbolTrackReferenceGetterStrategyValue;
import com.zalvevio.data.persistence.Resolvable;

import java.io.ObjectStreamException;

class SymbolTrackletReferenceGetterStrategy extends GetterStrategy implements Replaceable {
    
    protected SymbolTrackletReferenceGetterStrategy(SymbolTracklet referenced) {
        super(referenced);
    }

    private SymbolTrackletReferenceGetterStrategy(){};

    @Override
    public SymbolSource get() {
        try {
            // A PersistenceException while reaching the referent's data is rethrown as
            // TrackDataAccessException. Callers therefore see a not-found error instead of a
            // persistence one.
            return ((SymbolTracklet)getReferent()).asSymbolSource();
        } catch(PersistenceException ex) {
            throw TrackDataAccessException.notFoundInPersistence(ex);
        }
    }

    /**
     * Pairs the stored value class with a blank instance that restoreState then fills.
     */
    final static Resolvable RESOLVABLE = new Resolvable() {

        @Override
        public Replaceable getReplaceable() {
            return new SymbolTrackletReferenceGetterStrategy();
        }

        @Override
        public Class<?> getValueObjectClass() {
            return SymbolTrackReferenceGetterStrategyValue.class;
        }
        
    };

    @Override
    public Object writeReplace() throws ObjectStreamException {
        SymbolTrackReferenceGetterStrategyValue v = new SymbolTrackReferenceGetterStrategyValue();
        // Only the reference held by the superclass is written; this class adds no fields of its
        // own.
        super.writeReplaceGetterStrategy(v);
        return v;
    }

    @Override
    public void restoreState(Object value) throws ObjectStreamException {
        super.restoreStateGetterStrategy((SymbolTrackReferenceGetterStrategyValue) value);
    };
}
