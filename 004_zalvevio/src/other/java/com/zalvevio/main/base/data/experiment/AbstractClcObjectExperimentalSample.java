/*
 * Experimental sample whose rows can each carry a ClcObject, kept in a lazily loaded
 * ClcObjectIoList held by RowObjectsLazyReference. Row objects count as present only when the
 * reference has a nonzero id and the list is exactly as long as the row count. Copying with
 * cloneObjects set creates a copy of every row object, or only of the selected rows, and places
 * them in the target sample while reporting progress. Every object change writes the list back
 * through checkIn. Contained objects are denied sequence and alignment editing permissions.
 * Serialization keeps the reference ids and the statistics listener.
 */
package com.zalvevio.main.base.data.experiment;

import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcObjectListenerAdapter;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionController;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.free.datatypes.lazycontainer.BlockChangeListener;
import com.zalvevio.api.free.datatypes.lazycontainer.ClcObjectIoList;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReference;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReferenceClcObjectContainer;
import com.zalvevio.api.free.datatypes.lazyreference.SizeEstimateable;
import com.zalvevio.api.main.base.data.experiment.ClcObjectExperimentalSample;
import com.zalvevio.api.main.base.data.experiment.CustomColumnEnum;
import com.zalvevio.api.main.base.data.experiment.SampleColumnEnum;
import com.zalvevio.data.Replaceable;
import com.zalvevio.plugins.microarray.object.value.AbstractClcObjectExperimentalSampleValue;

import java.io.ObjectStreamException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;

abstract class AbstractClcObjectExperimentalSample<E extends ClcObject> extends AbstractExperimentalSample implements ClcObjectExperimentalSample<E>, Replaceable, LazyReferenceClcObjectContainer, SizeEstimateable, PermissionController {

    private static final long serialVersionUID = 1L;

    /**
     * An id of 0 is treated throughout as having no stored row objects.
     */
    AbstractClcObjectExperimentalSample<E>.RowObjectsLazyReference rowObjects;

    /**
     * Set as the block change listener on each list this sample hands out, including the one
     * restored from a value object.
     */
    BlockChangeListener<E> statistics;

    public AbstractClcObjectExperimentalSample(int n) {
        super(n);
        rowObjects = new RowObjectsLazyReference();
        // Both constructors attach the listener, so restored samples receive it as well as new
        // ones.
        attachListener();
    }

    private void attachListener() {
        addClcObjectListener(new ClcObjectListenerAdapter() {
            public void objectChanged(ClcObject obj) {
                // Writes the current list back after any change to this sample, but only once the
                // reference has a nonzero id.
                if (rowObjects.getId() != 0) {
                    rowObjects.checkIn(rowObjects.checkOut());
                }
            }
        });
    }

    public boolean hasRowObjects() {
        // For example, with 5 rows and a list of 3 objects, this is false and every row object
        // lookup returns null.
        return rowObjects.getId() != 0 && rowObjects.checkOut().size() == getRowCount();
    }

    /**
     * Returns null for all rows when hasRowObjects is false; otherwise row indexes straight into
     * the list.
     */
    public final E getRowObject(int row) {
        if (!hasRowObjects()) {
            return null;
        }
        return rowObjects.checkOut().get(row);
    }

    @Override
    protected void copyFields(final AbstractExperimentalSample sample, Set<SampleColumnEnum<?>> columnsToCopy, Set<CustomColumnEnum<?>> annotationsToCopy, final SortedSet<Integer> selection, boolean cloneObjects, Activity activity) throws InterruptedException {
        // When objects are cloned, the superclass gets 20% of the progress and the cloning gets
        // 80%; otherwise the superclass gets all of it.
        super.copyFields(sample, columnsToCopy, annotationsToCopy, selection, cloneObjects, activity.getChildActivity(cloneObjects ? 0.2 : 1.0));
        if (cloneObjects && hasRowObjects()) {
            final Activity cloning = activity.getChildActivity(0.8);

            // The target must be a sample of this class, or the cast throws.
            final AbstractClcObjectExperimentalSample<E> clone = (AbstractClcObjectExperimentalSample<E>) sample;

            final ClcObjectIoList<E> origObjects = rowObjects.checkOut();
            final ClcObjectIoList<E> list = clone.rowObjects.checkOut();

            final int objectsToClone;
            Iterator<E> iterator;
            // A null selection means every row object is cloned, in list order.
            if (selection == null) {
                objectsToClone = origObjects.size();
                iterator = new Iterator<E>() {
                    private final Iterator<E> sourceIterator = origObjects.iterator();
                    private int clonedCount = 0;

                    @Override
                    public boolean hasNext() {
                        return sourceIterator.hasNext();
                    }

                    @Override
                    public E next() {
                        E next = sourceIterator.next();
                        // Each copy is made only when the target list pulls it, and the clone
                        // becomes its container.
                        @SuppressWarnings("unchecked")
                        E copy = (E) next.createObject();
                        copy.getObjectHolder().setContainerObject(clone, copy, false);
                        // Reports the fraction finished before this copy; with 4 objects it
                        // reports 0, 0.25, 0.5 and 0.75.
                        cloning.setProgress((double) clonedCount++ / objectsToClone);
                        return copy;
                    }

                    @Override
                    public void remove() {
                        throw new UnsupportedOperationException();
                    }
                };
            } else {
                objectsToClone = selection.size();
                iterator = new Iterator<E>() {
                    private Iterator<Integer> selectionIterator = selection.iterator();
                    private int selectionCount = 0;

                    @Override
                    public boolean hasNext() {
                        return selectionIterator.hasNext();
                    }

                    @Override
                    public E next() {
                        int index = selectionIterator.next();
                        // Selection values are row indexes into the original list, visited in
                        // ascending order because the set is sorted.
                        E next = origObjects.get(index);
                        @SuppressWarnings("unchecked")
                        E copy = (E) next.createObject();
                        copy.getObjectHolder().setContainerObject(clone, copy, false);
                        cloning.setProgress((double) selectionCount++ / objectsToClone);
                        return copy;
                    }

                    @Override
                    public void remove() {
                        throw new UnsupportedOperationException();
                    }
                };
            }
            // Hands the count and the lazy iterator to the target list, so the copies are created
            // as it consumes them.
            list.replace(0, 0, objectsToClone, iterator, null);
            // The filled list must be checked in on the clone, or it is not kept.
            clone.rowObjects.checkIn(list);
        }
    }

    @Override
    public List<ClcObject> getContainedObjects() {
        // Without row objects, an empty list is returned rather than a partial one.
        if (!hasRowObjects()) {
            return Collections.emptyList();
        }
        List<E> checkOut = rowObjects.checkOut();
        return (List<ClcObject>) Collections.unmodifiableList(checkOut);
    }

    @Override
    public final List<LazyReference<?>> getLazyChildren() {
        // The superclass's list must accept add, because the row object reference is appended to
        // it.
        List<LazyReference<?>> lazyChildren = super.getLazyChildren();
        lazyChildren.add(rowObjects);
        return lazyChildren;
    }

    @Override
    public final void effectEagerToLazyTransition() {
        // since we have no eager children, this is not necessary
    }

    @Override
    public List<ClcObject> getEagerContainedObjects() {
        return Collections.emptyList();
    }

    /**
     * Leaves rowObjects null until restoreStateAbstractClcObjectExperimentalSample sets it.
     */
    AbstractClcObjectExperimentalSample() {
        attachListener();
    }

    protected final void writeReplaceAbstractClcObjectExperimentalSample(AbstractClcObjectExperimentalSampleValue obj) throws ObjectStreamException {
        super.writeReplaceAbstractExperimentalSample(obj);
        obj.rowObjectsId = rowObjects.getId();
        obj.rowObjectsUniqueId = rowObjects.getUniqueId();
        // The statistics listener is stored with the ids so that restore can attach it again.
        obj.statistics = statistics;
    }

    protected final void restoreStateAbstractClcObjectExperimentalSample(AbstractClcObjectExperimentalSampleValue obj) throws ObjectStreamException {
        super.restoreStateAbstractExperimentalSample(obj);
        statistics = (BlockChangeListener<E>) obj.statistics;
        // Points the new reference at the stored list by its unique id and id.
        rowObjects = new AbstractClcObjectExperimentalSample<E>.RowObjectsLazyReference(obj.rowObjectsUniqueId, obj.rowObjectsId);
    }

    @Override
    public final int getEstimatedSizeInBytes() {
        return SizeUnit.CLC_OBJECTS.toBytes(1);
    }

    /**
     * The same set is denied for every source and operation: residue, circularity and sequence
     * list changes, and alignment edits and insertions, deletions or rearrangements of sequences.
     */
    public final Permissions getDeniedPermissions(ClcObject source, Object operation) {
        return Permissions.union(
                Permissions.SEQUENCE_CHANGE_RESIDUES, Permissions.SEQUENCE_INSERT_DELETE_RESIDUES, Permissions.SEQUENCE_CHANGE_CIRCULARITY, Permissions.SEQUENCE_LIST_DELETE_SEQUENCES, Permissions.SEQUENCE_LIST_INSERT_SEQUENCES, Permissions.SEQUENCE_LIST_REARRANGE_SEQUENCES,
                Permissions.ALIGNMENT_CHANGE_ALIGNMENT, Permissions.ALIGNMENT_DELETE_SEQUENCES, Permissions.ALIGNMENT_INSERT_SEQUENCES, Permissions.ALIGNMENT_REARRANGE_SEQUENCES);
    }

    @Override
    public final Permissions getNotifyPermissions(ClcObject source, Object operation) {
        return Permissions.NO_PERMISSIONS;
    }

    @Override
    public final Permissions getReservedPermissions(ClcObject source, Object operation) {
        return Permissions.NO_PERMISSIONS;
    }

    public final Permissions getWarnPermissions(ClcObject source, Object operation) {
        return Permissions.NO_PERMISSIONS;
    }

    /**
     * Keeps the row object list bound to this sample and to its current statistics listener.
     */
    protected final class RowObjectsLazyReference extends LazyReference<ClcObjectIoList<E>> {

        private static final long serialVersionUID = 1L;

        RowObjectsLazyReference() {
            super(AbstractClcObjectExperimentalSample.this, getNewUniqueId());
        }

        RowObjectsLazyReference(String uniqueID, int id) {
            super(AbstractClcObjectExperimentalSample.this, uniqueID);
            setId(id);
        }

        @Override
        public ClcObjectIoList<E> createObject() {
            int size = 100;
            // The new list is given this sample as its owner and the statistics listener from the
            // start.
            ClcObjectIoList<E> list = new ClcObjectIoList<E>(AbstractClcObjectExperimentalSample.this, null, size);
            list.setBlockChangeListener(statistics);
            return list;
        }

        @Override
        public synchronized void setContextOn(ClcObjectIoList<E> object) throws PersistenceExceptionUnchecked {
            // Rebinds a loaded list to this sample and to the statistics listener.
            object.setTransientContext(AbstractClcObjectExperimentalSample.this, null);
            object.setBlockChangeListener(statistics);
        }

        @Override
        public ClcObjectIoList<E> checkOut() {
            // Each checkout sets the context and listener again, so any list returned is bound to
            // this sample and to its current statistics.
            ClcObjectIoList<E> list = super.checkOut();
            list.setTransientContext(AbstractClcObjectExperimentalSample.this, null);
            list.setBlockChangeListener(statistics);
            return list;
        }
    }
}
