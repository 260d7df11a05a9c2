package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcObjectTools;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.AbstractTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackDataAccessException;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.data.bioinformatics.gis.track.AbstractClcObjectTrackletValue;

import java.io.ObjectStreamException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * This abstract Tracklet wraps an arbitrary ClcObject.
 * <p>
 * When calling {@link #copyFields(AbstractClcObject)} the ClcObject is either cloned (if it has not yet been persisted)
 * or shared (if it has). Thus, the consistency model is inherited from the ClcObject.
 *
 * @param <I> the item type representing the region.
 */
abstract class AbstractClcObjectTracklet<I> extends AbstractTracklet<I>
implements Tracklet<I> {

    private static final long serialVersionUID = 1L;

    /**
     * The wrapped object.
     */
    private ClcObject object;

    /**
     * @serial <code>null</code> if wrapped object is not in persistence.
     */
    private String[] idPath;

    /**
     * The exception encountered when fetching the referenced object from persistence failed. Once set, later calls
     * to {@link #getReferencedObject()} refer to the same exception.
     */
    private transient PersistenceException notFoundException = null;


    /**
     * Creates a new reference to the specified object. This can be used to create a reference even for non-persistent
     * objects.
     *
     * @param chromosome The chromsome on which the Tracklet exists.
     * @param object The wrapped object.
     * @param objectIsChild If specified <code>true</code> the specified {@code object} is considered a child object.
     */
    AbstractClcObjectTracklet(final Chromosome chromosome, final ClcObject object, final boolean objectIsChild) {
        super(chromosome);
        this.object = object;
        // A child object is owned by this tracklet and leaves idPath null. It is then stored
        // inline when serialized, cloned on copy and reported as contained. Otherwise only its id
        // path is recorded as a reference.
        if (objectIsChild) {
            object.getObjectHolder().setContainerObject(this, object, false);
        } else {
            this.idPath = ClcObjectTools.getArrayIdPath(object);
        }
    }


    /**
     * @see AbstractClcObject#copyFields(AbstractClcObject)
     */
    @Override
	public void copyFields(final AbstractClcObject clone) {
        super.copyFields(clone);
        final AbstractClcObjectTracklet<I> c = (AbstractClcObjectTracklet<I>) clone;
        // With no id path the object is owned, so the clone gets its own copy registered with the
        // clone as container. A persisted object is shared by both.
        if (this.idPath == null) {
            c.object = this.object.createObject();
            c.object.getObjectHolder().setContainerObject(c, c.object, false);
        } else {
            c.idPath = this.idPath;
            c.object = this.object;
        }
    }


    @Override
    public List<ClcObject> getContainedObjects() {
        // Only an owned object counts as contained. A referenced object is left out.
        if (idPath == null) {
            return Collections.singletonList(object);
        }
        return Collections.emptyList();
    }


    @Override
    protected boolean sameContentsAsInner(final AbstractClcObject o) {
        final AbstractClcObjectTracklet<?> other = (AbstractClcObjectTracklet<?>) o;
        if (!super.sameContentsAsInner(o)) {
            return false;
        }
        // Both must reference the same path, or both must own their object. Contents are compared
        // only for owned objects.
        if (!Arrays.equals(this.idPath, other.idPath)) {
            return false;
        }
        if (this.idPath == null) {
            return this.object.sameContentsAs(other.object);
        }
        return true;
    }


    /**
     * Get the referenced object, fetching it from persistence by its id path if it is not yet loaded.
     * This method will return the same object during this session, but you cannot count on this behavior in between
     * sessions.
     * <p>
     * If the object could not be found in persistence, the {@link PersistenceException} is remembered in
     * {@link #notFoundException} and wrapped in a {@link TrackDataAccessException} on this and all later calls.
     *
     * @throws TrackDataAccessException if the object could not be fetched from persistence.
     */
    protected final ClcObject getReferencedObject() {
        // A failed fetch is remembered, so later calls fail without another persistence lookup.
        // The field is transient and is not serialized.
        if (notFoundException != null) {
            throw TrackDataAccessException.notFoundInPersistence(notFoundException);
        }
        try {
            if (this.object == null) {
                // object is null here only for a referenced tracklet restored from serialization,
                // because restoring sets it only when idPath is null.
                this.object = ClcObjectTools.fetchDeep(idPath, getTrack().getPersistenceModel());
            }

            return this.object;
        } catch (final PersistenceException e) {
            this.notFoundException = e;
            throw TrackDataAccessException.notFoundInPersistence(e);
        }
    }


    /**
     * Basic deserialization constructor, as required for a Serializable class.
     */
    AbstractClcObjectTracklet() {
    }


    protected final void restoreStateAbstractClcObjectTracklet(final AbstractClcObjectTrackletValue value) {
        super.restoreStateAbstractTracklet(value);
        this.idPath = value.idPath;
        // Owned objects travel inline in the value. Referenced ones are fetched later by
        // getReferencedObject.
        if (this.idPath == null) {
            this.object = (ClcObject) value.clcObject;
        }
        // This is called last so the restored object is already in place when contained objects
        // are initialized.
        super.initializeContainedObjects();
    }


    protected final void writeReplaceAbstractClcObjectTracklet(final AbstractClcObjectTrackletValue value)
    throws ObjectStreamException {
        super.writeReplaceAbstractTracklet(value);
        value.idPath = this.idPath;
        if (this.idPath == null) {
            value.clcObject = object;
        }
    }

}
