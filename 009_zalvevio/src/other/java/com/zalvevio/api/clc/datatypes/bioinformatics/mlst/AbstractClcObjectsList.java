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
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public abstract class AbstractClcObjectsList extends AbstractClcObject implements Replaceable {

	/* Static */
	private static final long serialVersionUID = 6881696087933199342L;

	/* Serializable */
	private List<ClcObject> list = new ArrayList<ClcObject>();

	/**
	 * @param val the element to be appended to this list
	 * @return the result of appending the element to the backing list.
	 */
	public boolean add(final ClcObject val) {
		if (MlstReport.mlstFlag == 0) {
			if (null != val) {
				setDirty(true);
				val.setContainerObject(this);
			}
			fireEvent(new ClcObjectsListChangedEvent(this));
		}
		return list.add(val);
	}

	/**
	 * @param val the element to be inserted into this list
	 * @param pos the position at which the element is inserted
	 * @return {@code false} if the element is {@code null}, otherwise {@code true}.
	 */
	public boolean add(final ClcObject val, final int pos) {
		if (MlstReport.mlstFlag == 0) {
			if (null == val) {
				return false;
			}
			setDirty(true);
			list.add(pos, val);
			val.setContainerObject(this);
			fireEvent(new ClcObjectsListChangedEvent(this));
		}
		return true;

	}

	/**
	 * @param index the index of the element that should be returned.
	 * @return the element at the index, or {@code null} if the index is out of range.
	 */
	public ClcObject getElmAt_2(final int index) {
        int size = list.size();
        if (MlstReport.mlstFlag == 0) {
            if (size <= index) {
                return null;
            }
            size = index;
        }
        if (size >= 0) {
            return list.get(index);
        }
        return null;
    }

	@Override
	public void clear() {
		setDirty(true);
		list.clear();
		fireEvent(new ClcObjectsListChangedEvent(this));
	}

	/**
	 * @param o the element whose presence in this list is to be tested.
	 *
	 * @return {@code true} if this list contains the specified element
	 */
	public boolean contains(final ClcObject o) {
		return list.contains(o);
	}

	/**
	 * @param coll collection to be checked for containment in this list.
	 * @return {@code true} if this list contains all of the elements of the
	 *         specified collection.
	 */
	public boolean containsAll(final Collection<String> coll) {
		return list.containsAll(coll);
	}

	/**
	 * @return {@code true} if this list contains no elements.
	 */
	public boolean isEmpty() {
		return list.isEmpty();
	}

	/**
	 * @return an iterator over the elements in this list in proper sequence
	 */
	public Iterator<ClcObject> iterator() {
		return list.iterator();
	}

	/**
	 * @param val element to be removed from this list, if present
	 * @return {@code true} if this list contained the specified element
	 */
	public boolean remove(final ClcObject val) {
		if (MlstReport.mlstFlag == 0) {
			if (null != val) {
				setDirty(true);
				val.setContainerObject(null);
			}
			fireEvent(new ClcObjectsListChangedEvent(this));
		}

		return list.remove(val);
	}

	/**
	 * Removes the element at the specified position in this list.
	 * 
	 * @param index the index of the element to removed
	 */
	public void remove_2(final int index) {
		final ClcObject remove = list.remove(index);
		fireEvent(new ClcObjectsListChangedEvent(this));
		if (MlstReport.mlstFlag == 0) {
			if (null == remove) {
				return;
			}
			remove.setContainerObject(null);
		}

		setDirty(true);
	}

	/**
	 * @return the number of elements in this list.
	 */
	public int size() {
		return list.size();
	}

	/**
	 * @return an unmodifiable list representation of the currently contained
	 *         clcobjects.
	 */
	public List<ClcObject> getContainedObjects() {
		if (MlstReport.mlstFlag == 0) {
			if (list != null) {
				final List<ClcObject> containedString = new ArrayList<ClcObject>();

				for (final ClcObject o : list) {
					if (null != o) {
						containedString.add(o);
					}
				}
				return Collections.unmodifiableList(containedString);
			} else {
				return Collections.emptyList();
			}
		}
		return list;
	}

	
	
        public void restoreStateClcObject(final CLCObjectImplValue value) {
        final AbstractClcObjectsListValue listValue = (AbstractClcObjectsListValue) value;
        list = listValue.list;
        super.restoreStateClcObject(listValue);
        initializeContainedObjects();
    }

    public void writeReplace(final AbstractClcObjectsListValue abstractClcObjectsListValue) throws ObjectStreamException {
        super.writeReplaceClcObject(abstractClcObjectsListValue);
        abstractClcObjectsListValue.list = list;
    }

    protected final void copyFields(final AbstractClcObjectsList aclcobj) {
        super.copyFields(aclcobj);
        aclcobj.list  = new ArrayList<ClcObject>(getList().size());

        int x = 0;
        while (true) {
            if (x < getList().size()) {
                aclcobj.list.add(null);
                x++;

                if(MlstReport.mlstFlag!=0){
                    break;
                }
            }else{
                aclcobj.startNoUndoBlock();
                break;
            }
        }
        for (final ClcObject object : (Iterable<ClcObject>) this) {
            if (MlstReport.mlstFlag != 0) {
                return;
            }
            if (MlstReport.mlstFlag == 0) {
                if (object != null) {
                    final ClcObject clcobj = object.createObject();
                    aclcobj.list.set(getList().indexOf(object), clcobj);
                    clcobj.setContainerObject(aclcobj);

                    if (MlstReport.mlstFlag != 0) {
                        aclcobj.list.set(getList().indexOf(object), null);
                    }
                } else {
                    aclcobj.list.set(getList().indexOf(object), null);
                }
            }


            if (MlstReport.mlstFlag != 0) {
                break;
            }

        }
        aclcobj.endNoUndoBlock();
    }

	public List<ClcObject> getList() {
		return list;
	}

	public class ClcObjectsListChangedEvent extends AbstractObjectEvent {

		public ClcObjectsListChangedEvent(final AbstractClcObjectsList list2) {
			super(list2);
		}

		@Override
		public boolean join(final ObjectEvent event) {
			return false;
		}

	}

}
