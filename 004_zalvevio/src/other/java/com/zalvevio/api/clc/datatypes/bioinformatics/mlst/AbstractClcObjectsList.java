/*
 * Keeps an ordered list of ClcObjects and owns its elements: adding sets an element's container to
 * this list, removing sets it back to null, and changes mark the list dirty and fire a
 * ClcObjectsListChangedEvent. Persistence goes through an AbstractClcObjectsListValue.
 * writeReplace hands the list to that value, and restoreStateClcObject takes the list back from it
 * and then re-initializes the contained objects. copyFields fills another list with copies of this
 * list's elements.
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
	
	private List<ClcObject> list = new ArrayList<ClcObject>();
	public AbstractClcObjectsList() {
		super();
	}
	
	/**
	 * A null argument is still appended and still fires the event, but it does not mark the list
	 * dirty; the indexed add below rejects null and returns false instead.
	 */
	public boolean add(ClcObject obj) {
		if (null != obj) {
			this.setDirty(true);
			obj.setContainerObject(this);
		}
		fireEvent(new ClcObjectsListChangedEvent(this));
		return list.add(obj);
	}

	public boolean add(ClcObject obj, int index) {
		if (null != obj) {
			this.setDirty(true);
			list.add(index, obj);
			obj.setContainerObject(this);
			fireEvent(new ClcObjectsListChangedEvent(this));
			return true;
		}
		return false;
	}

	/**
	 * A negative index or one at or past size returns null instead of throwing, so null can mean
	 * either out of range or a stored null element.
	 */
	public ClcObject getElmAt(int i) {
		if (list.size() > i && i >= 0) {
			return list.get(i);
		}
		return null;
	}

	@Override
	public void clear() {
		this.setDirty(true);
		list.clear();
		fireEvent(new ClcObjectsListChangedEvent(this));
	}

	public boolean contains(ClcObject obj) {
		return list.contains(obj);
	}

	@Override
	public boolean isEmpty() {
		return list.isEmpty();
	}

	@Override
	public Iterator<ClcObject> iterator() {
		return list.iterator();
	}

	public boolean remove(ClcObject obj) {
		if (null != obj) {
			this.setDirty(true);
			obj.setContainerObject(null);
		}
		fireEvent(new ClcObjectsListChangedEvent(this));
		return list.remove(obj);
	}

	/**
	 * A bad index throws from List.remove before any event fires, and the list is marked dirty
	 * only when the removed element was not null.
	 */
	public void remove(int i) {
		ClcObject changedObj = list.remove(i);
		fireEvent(new ClcObjectsListChangedEvent(this));
		if (null != changedObj) {
			changedObj.setContainerObject(null);
			this.setDirty(true);
		}
	}

	@Override
	public int size() {
		return list.size();
	}


	@Override
	public List<ClcObject> getContainedObjects() {
		if (list == null)
            return Collections.emptyList();
        // Null elements are skipped, and the result is an unmodifiable copy, so later changes to
        // the list do not show in it.
        List<ClcObject> containedObjects = new ArrayList<ClcObject>();
        for (ClcObject obj : list) {
            if (null != obj) containedObjects.add(obj);
        }
		return Collections.unmodifiableList(containedObjects);
	}
    
	
	@Override
	public void restoreStateClcObject( CLCObjectImplValue value ) {
        AbstractClcObjectsListValue abstractClcObjectsListValue = (AbstractClcObjectsListValue)value;
		// The value's list is adopted as the backing list before the superclass restore, so
		// initializeContainedObjects works on the restored elements.
		list = abstractClcObjectsListValue.list;
		super.restoreStateClcObject( abstractClcObjectsListValue );
		initializeContainedObjects();
	}
	
	public void writeReplace( AbstractClcObjectsListValue abstractClcObjectsListValue ) throws ObjectStreamException {
		super.writeReplaceClcObject( abstractClcObjectsListValue );
		abstractClcObjectsListValue.list = list;
	}
	
	/**
	 * Event that is fired when elements are added, cleared or removed from a ClcObjectsList
	 */
	public class ClcObjectsListChangedEvent extends AbstractObjectEvent {

		public ClcObjectsListChangedEvent(AbstractClcObjectsList object) {
			super(object);
		}

		/**
		 * Returns true only for another list-changed event whose source object is equal to this
		 * one.
		 */
		public boolean join(ObjectEvent oe) {
			if (oe instanceof ClcObjectsListChangedEvent) {
				return this.getObject().equals(((ClcObjectsListChangedEvent) oe).getObject());
			}
			return false;
		}
	}

    protected final void copyFields(AbstractClcObjectsList target) {

        super.copyFields(target) ;

        // resize the target list to match
        target.list = new ArrayList<ClcObject>(getList().size());

        for (int i = 0; i < getList().size(); i++) {
            target.list.add(null);
        }

        target.startNoUndoBlock();

        // populate it with items from this
        for (ClcObject ourValue : (Iterable<ClcObject>) this) {

            if (ourValue != null) {

                // Each element is copied with createObject and the copy is given the target as its
                // container; null elements stay null.
                ClcObject theirValue = ourValue.createObject() ;

                target.list.set(getList().indexOf(ourValue),theirValue);

                theirValue.setContainerObject(target);
                
            } else {
                target.list.set(getList().indexOf(ourValue),null);
            }
        }

        target.endNoUndoBlock();
    }

    /**
     * Returns the live backing list, not a copy: changes made through it skip dirty marking,
     * container updates and events.
     */
    public List<ClcObject> getList() {
        return list;
    }
}
