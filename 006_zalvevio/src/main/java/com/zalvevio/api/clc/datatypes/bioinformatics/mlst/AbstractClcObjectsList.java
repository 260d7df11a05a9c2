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

/// This calls the setDirty(boolean dirty) method on the object when the list is changed.
public abstract class AbstractClcObjectsList extends AbstractClcObject implements Replaceable {
	private static final long serialVersionUID = 6881696087933199342L;
	private List<ClcObject> list = new ArrayList<>();

        
    /*
     * List methods
     */
    
    /**
     * Adds an object to the list. 
     * @return true (as specified by {@linkplain java.util.Collection#add})
     */
    public boolean add(final ClcObject object) {
    	// Null may be stored, but it neither marks the list dirty nor gets a container. The change
    	// event is fired before the element is actually added.
    	if (null != object) {
    		setDirty(true);
    		object.setContainerObject(this);
    	}
        fireEvent(new ClcObjectsListChangedEvent(this));
        return list.add(object);
    }
    

    /**
     * Adds an object at a given index (will throw an exception of type java.lang.IndexOutOfBoundsException if index < 0 or index > size)
     * @param obj the object to add.
     * @param index the index.
     */
    public boolean add(final ClcObject obj, final int index) {
    	// Unlike add(object), null is rejected here: it returns false with no event and no change.
    	if (null != obj) {
    		setDirty(true);
    		list.add(index, obj);
    		obj.setContainerObject(this);
    		fireEvent(new ClcObjectsListChangedEvent(this));
    		return true;
    	}
		return false;
    }


    /** 
     * Returns the element at the given position p, counted from zero.
     * @param position The position: 0 <= p < size.
     * @return The element, or null if the position is out of bounds.
     * 
     */
    public ClcObject getElementAt(int position) {
        // Out-of-range positions return null instead of throwing, so null can mean either a bad
        // position or a stored null.
        if (list.size() > position && position >= 0) {
             return list.get(position);
        }
        else return null;
    }


    /**
     * Removes all the elements from this list.
     */
    public void clear() {
    	setDirty(true);
        list.clear();
        fireEvent(new ClcObjectsListChangedEvent(this));
    } // clear()


    /**
     * Returns true if this list contains the given ClcObject.
     * @param o The object to test for.
     * @return True if the object occurs in this list.
     */
    public boolean contains(final ClcObject o) {
      return list.contains( o );
    } // contains( ClcObject )


    /** 
     * Tests whether this list is empty or not.
     * @return True if this list is empty
     */
    public boolean isEmpty() {
        return list.isEmpty();
    }
    

    /**
     * Returns an {@linkplain java.util.Iterator} iterating through the elements in this list in the correct order.
     */
    public Iterator<ClcObject> iterator() {
        return list.iterator();
    } // iterator()


    /** Removes the first occurrence of the argument from this collection, if it is present.
     * @param o The object to remove
     * @return true This collection changed as a result of the remove operation.
     */
    public boolean remove(final ClcObject o) {
    	// The event fires and the container is reset whatever list.remove returns. The return
    	// value alone tells whether an element was removed.
    	if (null != o) {
    		setDirty(true);
    		o.setContainerObject(null);
    	}
    	fireEvent(new ClcObjectsListChangedEvent(this));
        return list.remove( o );
    } // remove( ClcObject )


    /** Removes the element at the given index. */
    public void removeAt(final int index) {
    	// A bad index throws here, before any event or dirty flag. The dirty flag is set only when
    	// the removed element was non-null.
    	ClcObject o = list.remove(index);
    	fireEvent(new ClcObjectsListChangedEvent(this));
    	if (null != o) {
    		o.setContainerObject(null);
    		setDirty(true);
    	}
    }


    /** 
    * The number of elements in this list.
    * @return The size of this list.
    *
    */
    public int size() {
        return list.size();
        
    } // size()


	@Override
	public List<ClcObject> getContainedObjects() {
		// The list can be null after restoreStateClcObject if the stored value held none.
		if (this.list == null) {
			return Collections.emptyList();
		}
		// Nulls are skipped. The result is an unmodifiable snapshot, so later list changes are not
		// reflected in it.
		List<ClcObject> list = new ArrayList<>();
		for (ClcObject obj: this.list) {
			if (null != obj) {
				list.add(obj);
			}
		}
		return Collections.unmodifiableList(list);
	}

	
	
	/// Part of the protocol for reading/writing files.
	/// Extending AbstractClcObject, but has to implement Replaceable.
	@Override
	public void restoreStateClcObject(CLCObjectImplValue value) {

		AbstractClcObjectsListValue listValue = (AbstractClcObjectsListValue) value;
		// The restored list instance is adopted, not copied. It is assigned before
		// initializeContainedObjects so that call sees the restored elements.
		list = listValue.list;
		super.restoreStateClcObject(listValue);
		initializeContainedObjects();
	}
	
	/// Part of the protocol for reading/writing files.
	/// Extending AbstractClcObject, but has to implement Replaceable.
	public void writeReplace(AbstractClcObjectsListValue value) throws ObjectStreamException {

		super.writeReplaceClcObject(value);
		// The value shares this list instance rather than a copy.
		value.list = list;
	}
		
	
	
	/**
	 * A ObjectEvent for indicating a change of the list.
	*/
	public class ClcObjectsListChangedEvent extends AbstractObjectEvent {
	    
	    public ClcObjectsListChangedEvent(AbstractClcObjectsList list) {
	    	super(list);
	    }
	    
	    /**
	     * Returns true only for another list-change event whose object equals this one's.
	     */
	    public boolean join(ObjectEvent e) {
	        if (e instanceof ClcObjectsListChangedEvent) {
	            ClcObjectsListChangedEvent lce = (ClcObjectsListChangedEvent) e;
	            boolean sameObject = getObject().equals(lce.getObject());
	            return sameObject;
	        }
	        return false;
	    }
	} // class ClcObjectsListChangedEvent extends AbstractObjectEvent { ...



	protected final void copyFields(AbstractClcObjectsList clone) {
		super.copyFields(clone);
	    // The clone list is pre-filled with nulls to the same size, so that set() by index below
	    // is in range.
	    clone.list = new ArrayList<ClcObject>(getList().size());
	    for(int i = 0; i < getList().size(); i++) {
	        clone.list.add(null);
	    }
		// Copying runs inside a no-undo block on the clone, and endNoUndoBlock must always follow.
		clone.startNoUndoBlock();
		Iterator<ClcObject> iter = iterator();
		while (iter.hasNext()) {
			ClcObject obj = iter.next();
			if(obj != null) {
				ClcObject copy = obj.createObject();
				clone.list.set(getList().indexOf(obj), copy);
				// Each copy belongs to the clone, not to this list.
				copy.setContainerObject(clone);
			} else {
                clone.list.set(getList().indexOf(obj), null);
			}
			
		}
		clone.endNoUndoBlock();
	}



    /**
     * This is the live backing list: changes made through it skip the dirty flag, events and
     * container updates.
     */
    public List<ClcObject> getList() {
        return list;
    }
}
