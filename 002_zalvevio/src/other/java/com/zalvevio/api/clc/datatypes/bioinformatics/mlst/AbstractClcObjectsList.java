/*
 * Keeps an ordered list of ClcObject elements inside a persistable object. Each added element is
 * linked to this list as its container, and each removed element is unlinked. Mutators mark the
 * object dirty and fire a ClcObjectsListChangedEvent. The event's join accepts an earlier event of
 * the same type on an equal list. Stored state passes through an AbstractClcObjectsListValue:
 * writeReplace fills it, and restoreStateClcObject reads it back and then initializes the
 * contained objects. copyFields fills a copy with new elements made by createObject, inside a
 * no-undo block.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.mlst;

import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.framework.listener.AbstractObjectEvent;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectEvent;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.mlst.AbstractClcObjectsListValue;
import com.zalvevio.data.framework.CLCObjectImplValue;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public abstract class AbstractClcObjectsList extends AbstractClcObject implements Replaceable {

	private static final long serialVersionUID = 6881696087933199342L;
	private List<ClcObject> list;

	public AbstractClcObjectsList() {
		this.list = new ArrayList<ClcObject>();
	}

	/**
	 * A null element is still appended and still fires an event, but it sets no dirty flag and no
	 * container link.
	 */
	public boolean add(ClcObject element) {
		if (null != element) {
			setDirty(true);
			element.setContainerObject(this);
		}
		fireEvent(new ClcObjectsListChangedEvent(this));
		return list.add(element);
	}

	/**
	 * Unlike add(element), a null element is refused and false is returned. The index must lie in
	 * 0..size(), or ArrayList throws IndexOutOfBoundsException.
	 */
	public boolean add(ClcObject element, int index) {
		if (null != element) {
			setDirty(true);
			list.add(index, element);
			element.setContainerObject(this);
			fireEvent(new ClcObjectsListChangedEvent(this));
			return true;
		}
		return false;
	}

	/**
	 * An out-of-range index returns null instead of throwing, so null can mean either a bad index
	 * or a stored null entry.
	 */
	public ClcObject getElementAt(int geneIndex) {
		if (list.size() > geneIndex && geneIndex >= 0) {
			return list.get(geneIndex);
		}
		return null;
	}

	@Override
	public void clear() {
		setDirty(true);
		list.clear();
		fireEvent(new ClcObjectsListChangedEvent(this));
	}

	public boolean contains(ClcObject element) {
		return list.contains(element);
	}

	@Override
	public boolean isEmpty() {
		return list.isEmpty();
	}

	@Override
	public Iterator<ClcObject> iterator() {
		return list.iterator();
	}

	/**
	 * The event fires, and a non-null element's container is cleared, whether or not the element
	 * was actually in the list.
	 */
	public boolean remove(ClcObject element) {
		if (null != element) {
			setDirty(true);
			element.setContainerObject(null);
		}
		fireEvent(new ClcObjectsListChangedEvent(this));
		return list.remove(element);
	}

	public void removeAt(int index) {
		// A bad index throws here before any event fires; dirty marking and unlinking happen only
		// for a non-null removed entry.
		final ClcObject removedObject = list.remove(index);
		fireEvent(new ClcObjectsListChangedEvent(this));
		if (null != removedObject) {
			removedObject.setContainerObject(null);
			setDirty(true);
		}
	}

	@Override
	public int size() {
		return list.size();
	}

	@Override
	public List<ClcObject> getContainedObjects() {
		// The result is a read-only snapshot that skips null entries, so later changes to the list
		// do not show in it.
		if (this.list == null) {
			return Collections.emptyList();
		}
		final List<ClcObject> objects = new ArrayList<ClcObject>();
		for (ClcObject object : list) {
			if (null != object)
				objects.add(object);
		}
		return Collections.unmodifiableList(objects);
	}

	@Override
	public void restoreStateClcObject(CLCObjectImplValue state) {
		final AbstractClcObjectsListValue value = (AbstractClcObjectsListValue) state;
		// The list is taken over by reference from the value. initializeContainedObjects runs
		// last, after both the list and the inherited state are restored.
		this.list = value.list;
		super.restoreStateClcObject(value);
		initializeContainedObjects();
	}

	public void writeReplace(AbstractClcObjectsListValue result) throws ObjectStreamException {
		super.writeReplaceClcObject(result);
		// The value receives the live list reference rather than a copy.
		result.list = list;
	}

	protected final void copyFields(AbstractClcObjectsList copy) {
		super.copyFields(copy);

		// The copy is first filled with nulls up to the source size, so that set() at each source
		// index is in range.
		copy.list = new ArrayList<ClcObject>(getList().size());
		for (int i = 0; i < getList().size(); i++) {
			copy.list.add(null);
		}

		// New elements are created and attached to the copy inside a no-undo block opened on the
		// copy.
		copy.startNoUndoBlock();

		for (ClcObject clcObject : this) {
			if (clcObject != null) {
				final ClcObject element = clcObject.createObject();
				copy.list.set(getList().indexOf(clcObject), element);
				element.setContainerObject(copy);
			} else {
				copy.list.set(getList().indexOf(clcObject), null);
			}
		}

		copy.endNoUndoBlock();
	}

	/**
	 * Returns the live backing list; changes made through it set no dirty flag and fire no event.
	 */
	public List<ClcObject> getList() {
		return list;
	}

	public class ClcObjectsListChangedEvent extends
			AbstractObjectEvent {

		public ClcObjectsListChangedEvent(AbstractClcObjectsList amendableObject) {
			super(amendableObject);
		}

		/**
		 * Returns true only for an earlier ClcObjectsListChangedEvent whose object equals this
		 * event's object.
		 */
		public boolean join(ObjectEvent oldEvent) {
			if (oldEvent instanceof ClcObjectsListChangedEvent)
				return getObject().equals(((ClcObjectsListChangedEvent) oldEvent).getObject());
			return false;
		}
	}
}
