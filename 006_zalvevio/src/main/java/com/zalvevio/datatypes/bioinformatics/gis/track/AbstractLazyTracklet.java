package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.AbstractTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackDataAccessException;
import com.zalvevio.api.free.datatypes.lazyreference.ConditionalLazyReference;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReference;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReferenceUser;
import com.zalvevio.data.bioinformatics.gis.track.AbstractLazyTrackletValue;

import java.io.ObjectStreamException;
import java.util.Collections;
import java.util.List;

/**
 * Implements a Tracklet which is lazy to fit into the LazyReference mechanismn.
 *
 * @param <D>
 *            The type of data to store.
 * @param <I>
 *            The type of Item representing one position.
 */
abstract class AbstractLazyTracklet<D, I> extends AbstractTracklet<I>
implements LazyReferenceUser {

    private static final long serialVersionUID = 1L;

    /**
     * Inner class to manipulate the data for this object.
     */
    private final class DataReference extends ConditionalLazyReference<D> {

        private static final long serialVersionUID = 1L;

        public DataReference() {
            // Each new reference gets a fresh unique id, so it is never confused with another
            // tracklet's reference.
            super(AbstractLazyTracklet.this, LazyReference.getNewUniqueId());
        }

        public DataReference(final String uniqueId, final int id, final boolean isEager, final D eagerData) {
            super(AbstractLazyTracklet.this, uniqueId, id, isEager, eagerData);
        }

        @Override
        protected D createObject() {
            return AbstractLazyTracklet.this.createDataObject();
        }


        /**
         * Delegates to the tracklet, so subclasses decide for each data object whether it is
         * stored lazily.
         */
        protected boolean handleLazily(final D object) {
            return AbstractLazyTracklet.this.handleLazily(object);
        }
    }

    /**
     * Reference to the data of this tracklet.
     */
    private AbstractLazyTracklet<D, I>.DataReference dataRef;


    AbstractLazyTracklet(final Chromosome chromosome) {
        super(chromosome);
        dataRef = new DataReference();
    }


    /**
     * Creates a new data object for this track to use.
     *
     * @return The new data object.
     */
    protected abstract D createDataObject();


    /**
     * Gives the clone its own new data reference before copying the fields into it.
     */
    @Override
	public void copyFields(final AbstractClcObject clone) {
        @SuppressWarnings("unchecked")
        AbstractLazyTracklet<D, I> lazyClone = (AbstractLazyTracklet<D, I>) clone;

        // The clone gets its own reference before super.copyFields, so it never keeps pointing at
        // this tracklet's data. Its data is filled separately.
        lazyClone.dataRef = lazyClone.new DataReference();

        super.copyFields(lazyClone);
    }


    /**
     * Return the data. Returns the eagerly stored data, or loads the data internally to return it.
     *
     * @return the data stored in this object.
     * @throws TrackDataAccessException
     *             if the data could not be retrieved from persistence.
     */
    protected final D checkOutData() {
        try {
            return dataRef.checkOut();
        } catch (final PersistenceExceptionUnchecked e) {
            // Persistence failures reach callers as TrackDataAccessException instead of the
            // unchecked persistence exception.
            throw TrackDataAccessException.notFoundInPersistence(e);
        }
    }


    protected final void checkInData(final D d) {
        dataRef.checkIn(d);
    }


    /**
     * Returns a list containing the lazy reference to the data. This is needed to ensure that the data is available in
     * copies and for deletion.
     *
     * @see LazyReferenceUser#getLazyChildren()
     */
    @Override
    public List<LazyReference<?>> getLazyChildren() {
        // Only a lazily stored reference is reported. Eager data is written inline with the
        // object.
        if (dataRef.isLazy()) {
            return Collections.singletonList((LazyReference<?>) dataRef);
        } else {
            return Collections.emptyList();
        }
    }


    /**
     * By default all data is stored lazily. Subclasses may keep some data eager.
     */
    protected boolean handleLazily(final D object) {
        return true;
    }


    /**
     * Basic deserialization constructor, as required for a Serializable subclass of AbstractTracklet.
     */
    AbstractLazyTracklet() {
        super();
    }


    protected final void restoreStateAbstractLazyTracklet(final AbstractLazyTrackletValue value) {
        super.restoreStateAbstractTracklet(value);
        // Rebuilds the reference from the saved ids and, for eager data, from the inline copy.
        this.dataRef = new DataReference(value.dataUniqueId, value.dataId, value.isEager, (D) value.eagerData);
    }

    protected final void writeReplaceAbstractLazyTracklet(final AbstractLazyTrackletValue value)
    throws ObjectStreamException {
        super.writeReplaceAbstractTracklet(value);
        value.dataUniqueId = this.dataRef.getUniqueId();
        value.dataId = this.dataRef.getId();
        // Eager data is written inline. When the id is 0, null is written instead of checking the
        // data out.
        if (!this.dataRef.isLazy()) {
            value.isEager = true;
            value.eagerData
            = this.dataRef.getId() == 0
            ? null
                    : this.dataRef.checkOut();
        }
    }


    @Override
    public abstract TrackCursor<I> getCursor();

}
