/*
 * Represents a named group of workflow elements and the connections among them, and keeps each
 * child pointing back to its group through setKids. setKids runs at the end of construction and of
 * restoreState. Edits go through addElement and removeElement: each posts an undoable edit first,
 * then changes the lists, fires a group change event and marks the group dirty. Serialization
 * swaps the group for a WorkflowGroupValue in writeReplace, and restoreState rebuilds the group
 * from one.
 */
package com.zalvevio.plugins.workflow;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.IterableTools;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.clc.workflow.util.WorkflowIdTool;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.workflow.WorkflowGroupValue;
import com.zalvevio.progene.base.workflow.edit.WorkflowEditFactory;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflowConnection;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflowElement;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflowGroup;
import com.zalvevio.progene.base.workflow.event.WorkflowChangeEvent;

import java.io.ObjectStreamException;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * A default implementation of a workflow group.
 *
 */
final class DefaultWorkflowGroup extends AbstractWorkflowNumbered implements EditableWorkflowGroup, Replaceable {

	/**
	 * Both lists are exposed only as unmodifiable views, so outside changes must go through
	 * addElement and removeElement, which mutate these fields directly.
	 */
	private List<EditableWorkflowElement> children 		= CreateList.of();
	private List<EditableWorkflowConnection> connections 	= CreateList.of();

	/**
	 * Stores the given lists by reference without copying them, so later edits to the group also
	 * change the caller's lists. setKids runs last, so each child is linked to a group whose name
	 * and unique id are already set.
	 */
	DefaultWorkflowGroup(
			String classKey, 
			List<EditableWorkflowElement> elements, 
			List<EditableWorkflowConnection> connections, 
			String name) {
		this.classKey = classKey;
		children = elements;
		this.connections = connections;
		setName(name);
		uniqueId = createUniqueId();
		setKids();
	}

	/**
	 * Leaves every field at its initial value until restoreState fills it.
	 */
	DefaultWorkflowGroup() { }

	@Override
	public String getCellId() {
		return WorkflowIdTool.toUniqueGroupId(uniqueId);
	}

	@Override
	public EditableWorkflowGroup createCopy() {
		// The copy gets a fresh random UUID as its class key, and its constructor creates a new
		// unique id and runs setKids over the children it receives.
		return new DefaultWorkflowGroup(
				UUID.randomUUID().toString(), 
				CreateList.from(children), 
				CreateList.from(connections),
				getName());
	}

	@Override
	public boolean isEmpty() {
		// Only children count, so a group that still holds connections but no elements reports
		// empty.
		return children.isEmpty();
	}

	@Override
	public List<EditableWorkflowElement> getElements() {
		return Collections.unmodifiableList(children);
	}

	@Override
	public List<EditableWorkflowConnection> getConnections() {
		return Collections.unmodifiableList(connections);
	}

	@Override
	public void restoreState(Object state) throws ObjectStreamException {
		WorkflowGroupValue g = (WorkflowGroupValue)state;
		children = g.children;
		connections = g.connections;
		classKey = g.classKey;
		executionNumber = g.index;
		uniqueId = g.uniqueId;
		// Inherited state is restored after the group's own fields. A stored null name leaves the
		// current name untouched.
		super.restoreStateClcObject(g);
		if (g.name != null)
			setName(g.name);
		setKids();
	}

	@Override
	public Object writeReplace() throws ObjectStreamException {
		WorkflowGroupValue g = new WorkflowGroupValue();
		g.children = children;
		g.connections = connections;
		g.index = executionNumber;
		g.classKey = classKey;
		g.uniqueId = uniqueId;
		super.writeReplaceClcObject(g);
		return g;
	}

	private void setKids() {
		for (EditableWorkflowElement e : children)
			e.setWorkflowGroup(this);
	}

	@Override
	public String toString() {
		return "DefaultWorkflowGroup [children=" + children + ", name=" + getName() + ", classKey=" + classKey + ", uniqueId=" + uniqueId + "]";
	}

	@Override
	public void addElement(EditableWorkflowElement element, List<EditableWorkflowConnection> connections) {
		// The edit is posted before the lists change and records the element and the exact
		// connections passed in.
		postEdit(WorkflowEditFactory.groupAddRemoveElement(this, element, connections, true));
		children.add(element);
		this.connections.addAll(connections);
		fireEvent(WorkflowChangeEvent.groupChanged(this, element, WorkflowChangeEvent.ChangeType.ADD_TO_GROUP));
		setDirty(true);
	}

	@Override
	public void removeElement(EditableWorkflowElement element) {
		// store connections to add on undo:
		List<EditableWorkflowConnection> connectionsToRemove = 
			IterableTools.getMappedAndNullFilteredList(connections, involvedConnections(element));
		postEdit(WorkflowEditFactory.groupAddRemoveElement(this, element, connectionsToRemove, false));
		children.remove(element);
		connections.removeAll(connectionsToRemove);
		// The event fires only after both lists have been updated, so listeners see the new state.
		fireEvent(WorkflowChangeEvent.groupChanged(this, element, WorkflowChangeEvent.ChangeType.REMOVE_FROM_GROUP));
		setDirty(true);
	}	
	
	/**
	 * Keeps a connection when the element is its source or target and returns null otherwise, and
	 * getMappedAndNullFilteredList drops the nulls. For connections A→B and C→D, removing B keeps
	 * only A→B for removal and for the undo edit.
	 */
	private Mapper<EditableWorkflowConnection, EditableWorkflowConnection> involvedConnections(final EditableWorkflowElement element){
		return new Mapper<EditableWorkflowConnection, EditableWorkflowConnection>(){
			@Override
			public EditableWorkflowConnection getMappingOf(EditableWorkflowConnection source) {
				if (source.getSource().equals(element) || source.getTarget().equals(element))
					return source;
				return null;
			}
		};
	}

}
