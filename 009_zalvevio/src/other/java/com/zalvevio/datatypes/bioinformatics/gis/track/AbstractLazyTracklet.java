/*
 * Keeps a tracklet's data behind one lazy reference that builds it with the subclass's
 * createDataObject when first needed. Subclasses get the data through checkOutData and hand it
 * back with checkInData, and the reference is reported as the single lazy child. Copying gives the
 * target a new reference, and persistence stores only the reference's unique id and id, from which
 * restore rebuilds it.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.AbstractTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackDataAccessException;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReference;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReferenceUser;
import com.zalvevio.data.bioinformatics.gis.track.AbstractLazyTrackletValue;

import java.io.ObjectStreamException;
import java.util.Collections;
import java.util.List;

/**
 * Base class for tracklet implementations with lazy access to their data. The data must be explicitly loaded using
 * the checkOutData method, and then released using the checkInData method when done changing it.
 */
abstract class AbstractLazyTracklet<D, I> extends AbstractTracklet<I> implements LazyReferenceUser {

    private static final long serialVersionUID = 1L;

    /**
     * Inner class, so createObject calls the createDataObject of the tracklet that created the
     * reference.
     */
    private final class DataReference extends LazyReference<D> {

        private static final long serialVersionUID = 1L;

        public DataReference() {
            // Used for new data: a fresh unique id is drawn.
            super(AbstractLazyTracklet.this, LazyReference.getNewUniqueId());
        }

        public DataReference(final String uniqueId2, final int id) {
            // Used on restore: reuses the stored unique id and sets the stored id.
            super(AbstractLazyTracklet.this, uniqueId2);
            setId(id);
        }

        @Override
        protected D createObject() {
            return createDataObject();
        }
    }

    /**
     * Stays null after the no-argument constructor until restoreStateAbstractLazyTracklet sets it.
     */
    private AbstractLazyTracklet<D, I>.DataReference dataRef;

    /**
     * Create data object
     *
     * @return a new data object
     */
    protected abstract D createDataObject();

    AbstractLazyTracklet(final Chromosome chromosome) {
        super(chromosome);
        dataRef = new DataReference();
    }

    @Override
    public void copyFields(final AbstractClcObject child) {
        final AbstractLazyTracklet<D, I> trackletImpl = (AbstractLazyTracklet<D, I>) child;
        // Built with trackletImpl.new so the reference belongs to the target; it gets a new unique
        // id and does not point at this tracklet's data.
        trackletImpl.dataRef = trackletImpl.new DataReference();
        super.copyFields(trackletImpl);

    }

    protected final D checkOutData() {
        try {
            return (D) dataRef.checkOut();
        } catch (final PersistenceExceptionUnchecked e) {
            // Persistence failures reach callers as a track data access error instead.
            throw TrackDataAccessException.notFoundInPersistence(e);
        }
    }

    protected final void checkInData(final D data) {
        // Hands the data back to the reference; callers pair this with checkOutData once they are
        // done changing it.
        dataRef.checkIn(data);
    }

    // implements LazyReferenceUser
    @Override
    public List<LazyReference<?>> getLazyChildren() {
        // A fixed one-element list, since dataRef is the only lazy reference this class owns.
        return Collections.<LazyReference<?>>singletonList(dataRef);
    }

    // persistence

    AbstractLazyTracklet() {
    }

    protected final void restoreStateAbstractLazyTracklet(final AbstractLazyTrackletValue v) {
        super.restoreStateAbstractTracklet(v);
        dataRef = new DataReference(v.dataUniqueId, v.dataId);
    }

    protected final void writeReplaceAbstractLazyTracklet(final AbstractLazyTrackletValue v)
            throws ObjectStreamException {
        super.writeReplaceAbstractTracklet(v);
        // These two values are all that is written for the data; restoreStateAbstractLazyTracklet
        // reads them back into a new reference.
        v.dataUniqueId = dataRef.getUniqueId();
        v.dataId = dataRef.getId();
    }

    public abstract TrackCursor<I> getCursor();
}
