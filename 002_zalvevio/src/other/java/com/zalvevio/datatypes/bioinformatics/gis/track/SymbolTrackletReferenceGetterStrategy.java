/*
 * Supplies a symbol source by fetching a symbol tracklet through the id path kept by the
 * superclass and asking that tracklet for its symbol source. It persists as a
 * SymbolTrackReferenceGetterStrategyValue that holds just the id path. restoreState reads that
 * path back into the fresh instance the resolvable creates.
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

class SymbolTrackletReferenceGetterStrategy extends ClcObjectIdPathReferenceGetterStrategy implements Replaceable {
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

    protected SymbolTrackletReferenceGetterStrategy(SymbolTracklet tracklet) {
        super(tracklet);
    }

    private SymbolTrackletReferenceGetterStrategy() {
    }

    @Override
    public SymbolSource get() {
        try {
            SymbolTracklet tracklet = (SymbolTracklet) fetchObject();
            return tracklet.asSymbolSource();
        } catch (PersistenceException ex) {
            throw TrackDataAccessException.notFoundInPersistence(ex);
        }
    }

    public Object writeReplace() throws ObjectStreamException {
        SymbolTrackReferenceGetterStrategyValue value = new SymbolTrackReferenceGetterStrategyValue();
        super.saveIdPath(value);
        return value;
    }

    @Override
    public void restoreState(Object valueObject) throws ObjectStreamException {
        super.restoreIdPath((SymbolTrackReferenceGetterStrategyValue) valueObject);
    }
}
