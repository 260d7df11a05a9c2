/*
 * Resolves a persisted reference to a symbol tracklet and returns it as a symbol source. The
 * reference itself is held and stored by the parent strategy, and this class only adds the
 * symbol-source lookup and its own value-object type for persistence.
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

/**
 * Reference getter strategy for symbol tracklets.
 *
 */
class SymbolTrackletReferenceGetterStrategy extends AbstractClcObjectReferenceGetterStrategy implements Replaceable {
    protected SymbolTrackletReferenceGetterStrategy(SymbolTracklet tracklet) {
        super(tracklet);
    }

    /**
     * Creates an instance with no tracklet, used only by RESOLVABLE before restoreState fills in
     * the reference.
     */
    private SymbolTrackletReferenceGetterStrategy() { // For resolving only
    }

    @Override
    public SymbolSource get() {
        try {
            // getObject resolves the stored reference, and the cast assumes it points to a
            // SymbolTracklet. A PersistenceException is reported as a TrackDataAccessException
            // meaning the tracklet was not found in persistence.
            return ((SymbolTracklet)getObject()).asSymbolSource();
        } catch (PersistenceException e) {
            throw TrackDataAccessException.notFoundInPersistence(e);
        }
    }

    static final Resolvable RESOLVABLE = new Resolvable() {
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
        SymbolTrackReferenceGetterStrategyValue value = new SymbolTrackReferenceGetterStrategyValue();
        // The parent writes the reference into the subtype-specific value, so the stored value
        // also records which strategy class it came from.
        super.writeReplace(value);
        return value;
    }

    @Override
    public void restoreState(Object o) throws ObjectStreamException {
        // The cast expects the value produced by writeReplace; any other type fails here with
        // ClassCastException.
        SymbolTrackReferenceGetterStrategyValue value = (SymbolTrackReferenceGetterStrategyValue)o;
        super.restoreState(value);
    }
}
