/*
 * A data object that keeps an ordered list of child tables, each paired by index with a name in a
 * parallel list. Children arrive through two typed add methods, which make this object their
 * container and fire a TableJoinedEvent. createObjectInner builds a new instance from copies of
 * each child. Serialization swaps the object for a JoinedTableValue in writeReplace, and
 * restoreState reads the lists back from it.
 */
package com.zalvevio.api.clc.datatypes;

import com.zalvevio.api.clc.datatypes.bioinformatics.epcr.PcrFragmentTable;
import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.GeneralClcTabular;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectEvent;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.table.JoinedTableValue;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.Icon;

/**
 * CLC side class of joined table.
 * 
 */
public class JoinedTable extends AbstractClcObject implements Replaceable {
	private static final long serialVersionUID = 1L;

	public String getTypeName() {
		return "Joined Table";
	}

	protected ClcObject createObjectInner() {
		JoinedTable result = new JoinedTable();

		// The add methods append to both lists together, so names.get(i) is the name of
		// children.get(i).
		for (int i = 0; i < children.size(); i++) {
			ClcObject child = children.get(i);
			try {
				if (child instanceof GeneralClcTabular)
					result.addTableObject((GeneralClcTabular) child.createObject(), names.get(i));
				else if (child instanceof PcrFragmentTable)
					result.addPcrFragmentTable((PcrFragmentTable) child.createObject(), names.get(i));
				else {
					// Any other child type stops the copy; the catch below rethrows it unchanged.
					throw new RuntimeException("Could not create JoinTable with children of type " + child.getClass());

				}

			} catch (RuntimeException re) {
				throw re;
			}
		}
		super.copyFields(result);
		return result;
	}

	@Override
	public Icon getIcon() {
		try {
			// With no children, get(0) throws, and the icon falls back to the superclass one.
			ClcObject obj = children.get(0);
			return obj.getIcon();
		} catch (Exception e) {
		}
		return super.getIcon();
	}

	// Start Persistence definition

	private List<ClcObject> children = new ArrayList<ClcObject>();
	private List<String> names = new ArrayList<String>();

	@Override
	public String getClassKey() {
		return "JoinedTable";
	}

	public void addTableObject(GeneralClcTabular object, String name) {
		object.setContainerObject(this);
		children.add(object);
		names.add(name);
		fireEvent(new TableJoinedEvent(object, name));

	}

	public void addPcrFragmentTable(PcrFragmentTable object, String name) {
		object.setContainerObject(this);
		children.add(object);
		names.add(name);
		fireEvent(new TableJoinedEvent(object, name));

	}

	public List<String> getNames() {
		return names;
	}

	public List<ClcObject> getChildren() {
		// Returns a read-only snapshot, so callers cannot change the list and later additions do
		// not show in it; getNames instead returns the live list.
		return Collections.unmodifiableList(new ArrayList<ClcObject>(children));

	}

	@Override
	public List<ClcObject> getContainedObjects() {
		return getChildren();
	}

	public static class TableJoinedEvent implements ObjectEvent {
		ClcObject clcObject;
		String name;

		public TableJoinedEvent(ClcObject object, String name) {
			this.clcObject = object;
			this.name = name;
		}

		public ClcObject getClcObject() {
			return clcObject;
		}

		public String getName() {
			return name;
		}

		/**
		 * Returns null; the joined table is reached through getClcObject, and join always returns
		 * false.
		 */
		public ClcObject getObject() {
			return null;
		}

		public boolean join(ObjectEvent event) {
			return false;
		}
	}

	public void restoreState(Object state) throws ObjectStreamException {
		JoinedTableValue joinedTableValue = (JoinedTableValue) state;
		super.restoreStateClcObject(joinedTableValue);

		// The value object's lists are adopted as they are, and initializeContainedObjects runs
		// only after both are in place.
		this.children = joinedTableValue.children;
		this.names = joinedTableValue.names;

		super.initializeContainedObjects();
	}

	public Object writeReplace() throws ObjectStreamException {
		JoinedTableValue joinedTableValue = new JoinedTableValue();
		super.writeReplaceClcObject(joinedTableValue);
		joinedTableValue.names = names;
		joinedTableValue.children = children;

		return joinedTableValue;
	}


}
