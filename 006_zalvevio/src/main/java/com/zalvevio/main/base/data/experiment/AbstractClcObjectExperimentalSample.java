/*
 * An abstract experimental sample that stores one ClcObject per row in a lazily loaded
 * ClcObjectIoList, held through a RowObjectsLazyReference. Every way that reference yields a list
 * binds the list to this sample and attaches the shared statistics listener. Row objects count as
 * present only when the reference has a nonzero id and the list size equals the row count, and the
 * accessors and the cloning in copyFields all test this first. Serialization stores the
 * reference's ids and the statistics in a value object, and restoreState rebuilds the reference
 * from them. As PermissionController it denies a fixed set of sequence and alignment editing
 * permissions.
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

abstract class AbstractClcObjectExperimentalSample<E extends ClcObject> extends AbstractExperimentalSample
	implements ClcObjectExperimentalSample<E>, Replaceable, LazyReferenceClcObjectContainer, SizeEstimateable, PermissionController
{
	private static final long serialVersionUID = 1L;

	/**
	 * Elements per block in the row-object list; the builder subclasses use the same size for
	 * their row-data lists.
	 */
	final static int BLOCK_SIZE = 100;

	/**
	 * Lazy holder of the row-object list. Fresh creation, context restore and check-out each bind
	 * the list to the enclosing sample and set statistics as its block listener, so however the
	 * list is obtained its block changes reach the same listener.
	 */
	protected final class RowObjectsLazyReference extends LazyReference<ClcObjectIoList<E>> {
		private static final long serialVersionUID = 1L;

		/**
		 * Used for a new sample: takes a fresh unique id from getNewUniqueId and sets no numeric
		 * id.
		 */
		RowObjectsLazyReference() {
			super(AbstractClcObjectExperimentalSample.this, getNewUniqueId());
		}

		/**
		 * Used by restoreState to rebuild the reference from the serialized unique id and numeric
		 * id.
		 */
		RowObjectsLazyReference(String uniqueId, int id) {
			super(AbstractClcObjectExperimentalSample.this, uniqueId);
			setId(id);
		}

		@Override
		public ClcObjectIoList<E> createObject() {
			final ClcObjectIoList<E> list = new ClcObjectIoList<E>(AbstractClcObjectExperimentalSample.this, null, BLOCK_SIZE);
			list.setBlockChangeListener(statistics);
			return list;
		}

		@Override
		public synchronized void setContextOn(ClcObjectIoList<E> list) throws PersistenceExceptionUnchecked {
			// Reattaches the transient owner and listener, which the stored list does not carry
			// itself.
			list.setTransientContext(AbstractClcObjectExperimentalSample.this, null);
			list.setBlockChangeListener(statistics);
		}

		@Override
		public ClcObjectIoList<E> checkOut() {
			// The checked-out list is rebound on every check-out, so callers always get a list
			// whose context and listener point at this sample.
			final ClcObjectIoList<E> list = super.checkOut();
			list.setTransientContext(AbstractClcObjectExperimentalSample.this, null);
			list.setBlockChangeListener(statistics);
			return list;
		}
	}

	
	RowObjectsLazyReference rowObjects;
	/**
	 * Not set in this class: subclass constructors assign it, or restoreState copies it from the
	 * serialized value; the lazy reference hands it to each list it yields.
	 */
	BlockChangeListener<E> statistics;

	public AbstractClcObjectExperimentalSample(int rowCount) {
		super(rowCount);
		rowObjects = new RowObjectsLazyReference();
		attachListener();
	}

	/**
	 * On every change event of this sample the list is checked out and passed straight back
	 * through checkIn. This is skipped while the reference id is 0.
	 */
	private void attachListener() {
		this.addClcObjectListener(new ClcObjectListenerAdapter() {
			@Override
			public void objectChanged(ClcObject o) {
				if(rowObjects.getId()!=0) {
					rowObjects.checkIn(rowObjects.checkOut());		
				}
			}
		});
	}

	/**
	 * Needs a nonzero id and exactly one object per row; for example a row count of 5 with a
	 * 4-element list returns false, so a partly filled list is treated as no row objects.
	 */
	public boolean hasRowObjects() {
		if(rowObjects.getId()==0) {
			return false;
		}
		return this.rowObjects.checkOut().size()==getRowCount();
	}

	/**
	 * Returns null instead of throwing when there are no row objects; the row index is not checked
	 * here but passed directly to the list's get.
	 */
	public final E getRowObject(int row) {
		if(!hasRowObjects()) {
			return null;
		}
		return rowObjects.checkOut().get(row);
	}

	@Override
	protected void copyFields(AbstractExperimentalSample sampleClone, Set<SampleColumnEnum<?>> sampleColumnEnums, Set<CustomColumnEnum<?>> customColumnEnums, SortedSet<Integer> selection, boolean includeAuxRowData, Activity activity) throws InterruptedException {
		// With aux row data, the superclass copy gets 20% of the progress and object cloning the
		// remaining 80%; without it the superclass gets the whole activity.
		super.copyFields(sampleClone, sampleColumnEnums, customColumnEnums, selection, includeAuxRowData, activity.getChildActivity(includeAuxRowData ? 0.2 : 1.0));
		// Cloning runs only when aux row data is requested and this sample has a full set of row
		// objects; sampleClone is cast to this class so its rowObjects can be filled.
		if(includeAuxRowData && hasRowObjects()) {
			final Activity cloning = activity.getChildActivity(0.8);
			@SuppressWarnings("unchecked")
			final AbstractClcObjectExperimentalSample<E> clone = (AbstractClcObjectExperimentalSample<E>) sampleClone;
			final ClcObjectIoList<E> origObjects = this.rowObjects.checkOut();
			final ClcObjectIoList<E> clonedObjects = clone.rowObjects.checkOut();
			int objectsToClone;
			Iterator<E> cloningIterator;
			// Both iterators build a new object with createObject, make the clone its container
			// and report progress before incrementing; with 10 objects the reported values run
			// 0/10 through 9/10.
			if(selection==null) {
				objectsToClone = origObjects.size();
				cloningIterator = new Iterator<E>() {
					private final Iterator<E> inner = origObjects.iterator();
					private int objectsCloned = 0;
					@Override
					public boolean hasNext() {
						return inner.hasNext();
					}
					@SuppressWarnings("unchecked")
					@Override
					public E next() {
						final E clonedObject = (E) inner.next().createObject();
						clonedObject.getObjectHolder().setContainerObject(clone, clonedObject, false);
						cloning.setProgress((double)objectsCloned++ / objectsToClone);
						return clonedObject;
					}
					@Override
					public void remove() {
						throw new UnsupportedOperationException();
					}
				};
			} else { // filter out all objects not included in the selection
				// Selection entries are row indices into the original list, visited in ascending
				// order because the set is sorted.
				objectsToClone = selection.size();
				cloningIterator = new Iterator<E>() {
					private Iterator<Integer> selectionIterator = selection.iterator();
					private int objectsCloned = 0;
					@Override
					public boolean hasNext() {
						return selectionIterator.hasNext();
					}
					@SuppressWarnings("unchecked")
					@Override
					public E next() {
						final int nextSelected = selectionIterator.next();
						final E clonedObject = (E) origObjects.get(nextSelected).createObject();
						clonedObject.getObjectHolder().setContainerObject(clone, clonedObject, false);
						cloning.setProgress((double)objectsCloned++ / objectsToClone);
						return clonedObject;
					}
					@Override
					public void remove() {
						throw new UnsupportedOperationException();
					}
				};
			}
			// Passes the count and the lazy cloning iterator to replace at index 0, then checks
			// the filled list into the clone's reference.
			clonedObjects.replace(0, 0, objectsToClone, cloningIterator, null);
			clone.rowObjects.checkIn(clonedObjects);
		}
	}

	@Override
	public List<ClcObject> getContainedObjects() {
		if(!hasRowObjects()) {
			return Collections.emptyList();
		}
		// A read-only view of the checked-out list, or an empty list when hasRowObjects is false.
		return Collections.unmodifiableList(this.rowObjects.checkOut());
	}

	@Override
	public final List<LazyReference<?>> getLazyChildren() {
		final List<LazyReference<?>> result = super.getLazyChildren();
		// Adds the row-object reference to the superclass's lazy children so it is handled
		// alongside them.
		result.add(rowObjects);
		return result;
	}

	@Override
	public final void effectEagerToLazyTransition() {
		// we already are lazy
	}

	@Override
	public List<ClcObject> getEagerContainedObjects() {
		// Row objects are held only through the lazy reference, so there are never eager contained
		// objects.
		return Collections.emptyList();
	}

	@SuppressWarnings("unchecked")
	AbstractClcObjectExperimentalSample() {
		attachListener();
	}
	
	protected final void writeReplaceAbstractClcObjectExperimentalSample(AbstractClcObjectExperimentalSampleValue value) throws ObjectStreamException {
		super.writeReplaceAbstractExperimentalSample(value);
		// Only the reference's numeric id and unique id are stored, not the list itself.
		value.rowObjectsId = rowObjects.getId();
		value.rowObjectsUniqueId = rowObjects.getUniqueId();
		value.statistics = statistics;
	}
	
	@SuppressWarnings("unchecked")
	protected final void restoreStateAbstractClcObjectExperimentalSample(AbstractClcObjectExperimentalSampleValue value) throws ObjectStreamException {
		super.restoreStateAbstractExperimentalSample(value);
		statistics = (BlockChangeListener<E>) value.statistics;
		// statistics is restored before the reference is rebuilt, so the lists that reference
		// yields are wired to the restored listener.
		rowObjects = new RowObjectsLazyReference(value.rowObjectsUniqueId, value.rowObjectsId);
	}

	@Override
	public final int getEstimatedSizeInBytes() {
		// A fixed estimate of one CLC object unit, independent of the row count.
		return SizeUnit.CLC_OBJECTS.toBytes(1);
	}
	
	public final Permissions getDeniedPermissions(ClcObject clcObject, Object permissionSeeker) {
		return Permissions.union(Permissions.SEQUENCE_CHANGE_RESIDUES, Permissions.SEQUENCE_INSERT_DELETE_RESIDUES, Permissions.SEQUENCE_CHANGE_CIRCULARITY, Permissions.SEQUENCE_LIST_DELETE_SEQUENCES, Permissions.SEQUENCE_LIST_INSERT_SEQUENCES, Permissions.SEQUENCE_LIST_REARRANGE_SEQUENCES, Permissions.ALIGNMENT_CHANGE_ALIGNMENT, Permissions.ALIGNMENT_DELETE_SEQUENCES, Permissions.ALIGNMENT_INSERT_SEQUENCES, Permissions.ALIGNMENT_REARRANGE_SEQUENCES);
	}

	@Override
	public final Permissions getNotifyPermissions(ClcObject clcObject, Object permissionSeeker) {
		// Neither notify nor reserved permissions are returned; only the denied set above is
		// non-empty.
		return Permissions.NO_PERMISSIONS;
	}

	@Override
	public final Permissions getReservedPermissions(ClcObject clcObject, Object permissionSeeker) {
		return Permissions.NO_PERMISSIONS;
	}

	public final Permissions getWarnPermissions(ClcObject clcObject, Object permissionSeeker) {
		return Permissions.NO_PERMISSIONS;
	}
}
