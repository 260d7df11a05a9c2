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
 * A tracklet where data is loaded lazily. The data is stored as a {@link LazyReference}
 * and is only fetched from persistence when someone needs it.
 *
 * @param <D> Type of the data stored by this tracklet
 * @param <I> Type of the values or annotations returned to the user
 */
abstract class AbstractLazyTracklet<D,I> extends AbstractTracklet<I> implements LazyReferenceUser {

	private static final long serialVersionUID = 1;

    /**
	 * The reference to the data object
	 */
	private DataReference dataRef;

    /**
     * The data class to be created. This method will be called when the
     * data is not found in the cache and has to be retrieved from persistence.
     *
     * @return The data value
     */
	protected abstract D createDataObject();


	/**
	 * A new track gets a fresh reference with a new unique id. Its data is produced by
	 * createDataObject when it is first checked out and not found in cache.
	 */
	AbstractLazyTracklet(Chromosome chromosome) {
		super(chromosome);
		this.dataRef = new DataReference();
	}

	@Override
	public void copyFields(AbstractClcObject destObject) {

		// The destination must be the same kind of lazy tracklet, or the cast fails. It gets a new
		// reference with a new unique id, so it does not point at the source's stored data.
		AbstractLazyTracklet<D,I> destObj = (AbstractLazyTracklet<D,I>) destObject;

		// Replace the reference held by the target with a new reference owned by the target
		destObj.dataRef = destObj.new DataReference();

		super.copyFields(destObject);
	}

	/**
	 * Checks out the data from the reference. The data is either fetched from the cache or from
	 * persistence if it has not been created or was flushed from the cache.  It must always be
	 * checked into the reference after the operation completes using
	 * {@link #checkInData(Object)}.
	 *
	 * @return The data value
	 */
	protected final D checkOutData() {
		try {
			return this.dataRef.checkOut();
		} catch (PersistenceExceptionUnchecked pe) {
			// Persistence failures reach callers as TrackDataAccessException, not as
			// PersistenceExceptionUnchecked.
			throw TrackDataAccessException.notFoundInPersistence(pe);
		}
	}

	/**
	 * Checks the data back into the reference after it has been checked out and updated.
	 * @param data The updated data
	 */
	protected final void checkInData(D data) {
		this.dataRef.checkIn(data);
	}

	// --------------------------- Implement LazyReferenceUser

	@Override
	public List<LazyReference<?>> getLazyChildren() {
		// This tracklet has exactly one lazy child: its data reference.
		return Collections.singletonList((LazyReference<?>)this.dataRef);
	}


	/**
	 * Leaves dataRef null. restoreStateAbstractLazyTracklet must run before any checkout or
	 * listing of lazy children, or they throw NullPointerException.
	 */
	AbstractLazyTracklet() {

    }

	//--------------------------- persistence methods------------------------

	/**
	 * Restores the state of this tracklet from its value object.
	 *
	 * @param value The value object for the tracklet
	 */
	protected final void restoreStateAbstractLazyTracklet(AbstractLazyTrackletValue value) {

        super.restoreStateAbstractTracklet(value);
        // The reference is rebuilt from the stored unique id and numeric id, so it refers to the
        // data that was written out.
        this.dataRef = new DataReference(value.dataUniqueId, value.dataId);
	}

	/**
	 * Fills in the value object with the contents from this tracklet.
	 *
	 * @param value The value object to fill in
	 * @throws java.io.ObjectStreamException if an exception occurs.
	 */
	protected final void writeReplaceAbstractLazyTracklet(AbstractLazyTrackletValue value) throws ObjectStreamException {
        super.writeReplaceAbstractTracklet(value);
        // Both ids are saved so that restoreStateAbstractLazyTracklet can rebuild an equivalent
        // reference.
        value.dataUniqueId = this.dataRef.getUniqueId();
		value.dataId = this.dataRef.getId();
    }


	@Override
	public abstract TrackCursor<I> getCursor();
	

	//--------------------------- Inner class DataReference ------------------------
	
	private final class DataReference extends LazyReference<D> {

		private static final long serialVersionUID = 1;
		
		public DataReference() {
			// Bound to the enclosing tracklet, so createObject calls that tracklet's
			// createDataObject.
			super(AbstractLazyTracklet.this, getNewUniqueId());
		}
		
		public DataReference(String uniqueId, int id) {
			super(AbstractLazyTracklet.this, uniqueId);
			setId(id);
		}
		
		@Override
		protected D createObject() {
			return createDataObject();
		}
    }
}
