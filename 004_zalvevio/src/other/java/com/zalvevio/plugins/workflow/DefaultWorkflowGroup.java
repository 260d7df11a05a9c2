/*
 * Named group of editable workflow elements, together with the connections among them.
 * Construction and restoreState both end by pointing every child at this group, which keeps the
 * child-to-group link consistent. Callers see read-only views of the lists. Changes go through
 * addElement and removeElement, which first post an edit record, then change the lists, fire a
 * group event and mark the group dirty. writeReplace and restoreState move the lists, keys and
 * execution number to and from a WorkflowGroupValue.
 */
package com.zalvevio.plugins.workflow;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.IterableTools;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.clc.workflow.util.WorkflowIdTool;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.workflow.WorkflowGroupValue;
import com.zalvevio.progene.base.workflow.WorkflowEdits;
import com.zalvevio.progene.base.workflow.WorkflowEvent;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflowConnection;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflowElement;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflowGroup;

import java.io.ObjectStreamException;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

final class DefaultWorkflowGroup extends AbstractWorkflowNumbered implements EditableWorkflowGroup, Replaceable {

	private List<EditableWorkflowElement> children = CreateList.of();
	private List<EditableWorkflowConnection> connections = CreateList.of();

	/**
	 * The first argument is stored as classKey, while uniqueId comes from createUniqueId.
	 */
	DefaultWorkflowGroup(String uniqueId, List<EditableWorkflowElement> children,
			List<EditableWorkflowConnection> connections, String name) {
		this.classKey = uniqueId;
		this.children = children;
		this.connections = connections;
		setName(name);
		this.uniqueId = createUniqueId();
		setKids();
	}

	DefaultWorkflowGroup() {}

	@Override
	public String getCellId() {
		return WorkflowIdTool.toUniqueGroupId(uniqueId);
	}

	/**
	 * The copy gets a fresh random UUID as its class key, and setKids in its constructor points
	 * each element in the new list at the copy.
	 */
	@Override
	public EditableWorkflowGroup createCopy() {
		return new DefaultWorkflowGroup(UUID.randomUUID().toString(), CreateList.from(children),
				CreateList.from(connections), getName());
	}

	/**
	 * Counts only elements, so a group that has connections but no elements is still empty.
	 */
	@Override
	public boolean isEmpty() {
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
	public void restoreState(Object stateObject) throws ObjectStreamException {

		try
		{
			final WorkflowGroupValue wfd = (WorkflowGroupValue) stateObject;
			this.children = wfd.children;
			this.connections = wfd.connections;
			this.classKey = wfd.classKey;
			this.executionNumber = wfd.index;
			this.uniqueId = wfd.uniqueId;
			super.restoreStateClcObject(wfd);
			// A null name in the stored value leaves the current name untouched.
			if (wfd.name != null)
			{
				setName(wfd.name);
			}
		}
		catch(ObjectStreamException e)
		{
			throw e;
		}
		// Runs after the lists are replaced, so the restored children point back at this group.
		setKids();
	}

	@Override
	public Object writeReplace() throws ObjectStreamException {
		final WorkflowGroupValue workflowGroupValue = new WorkflowGroupValue();
		workflowGroupValue.children = children;
		workflowGroupValue.connections = connections;
		workflowGroupValue.index = executionNumber;
		workflowGroupValue.classKey = classKey;
		workflowGroupValue.uniqueId = this.uniqueId;
		super.writeReplaceClcObject(workflowGroupValue);
		return workflowGroupValue;
	}

	private void setKids() {
		for (final EditableWorkflowElement e : children)
			e.setWorkflowGroup(this);
	}

	@Override
	public String toString() {
		return "DefaultWorkflowGroup [children=" + children + ", name="
				+ getName() + ", classKey=" + classKey + ", uniqueId=" + uniqueId + "]";
	}

	@Override
	public void addElement(EditableWorkflowElement child, List<EditableWorkflowConnection> connections) {
		// The edit is posted before the lists change. The parameter shadows the field, hence the
		// use of this.connections below.
		postEdit(WorkflowEdits.createGroupElementEdit(this, child, connections, true));
		children.add(child);
		this.connections.addAll(connections);
		fireEvent(WorkflowEvent.groupElementEvent(this, child, WorkflowEvent.WorkflowEventType.ADD_TO_GROUP));
		setDirty(true);
	}

	@Override
	public void removeElement(EditableWorkflowElement child) {
		// The mapper keeps a connection only when the child is its source or target, and returns
		// null otherwise. After null filtering, the list holds exactly the connections touching
		// the child, which are recorded in the edit and removed along with it.
		final List<EditableWorkflowConnection> connections = IterableTools.getMappedAndNullFilteredList(this.connections,
				involvedConnections(child));
		postEdit(WorkflowEdits.createGroupElementEdit(this, child, connections, false));
		children.remove(child);
		this.connections.removeAll(connections);
		fireEvent(WorkflowEvent.groupElementEvent(this, child, WorkflowEvent.WorkflowEventType.REMOVE_FROM_GROUP));
		setDirty(true);
	}

	private Mapper<EditableWorkflowConnection, EditableWorkflowConnection> involvedConnections(
			final EditableWorkflowElement child) {
		return new Mapper<EditableWorkflowConnection, EditableWorkflowConnection>() {

			@Override
			public EditableWorkflowConnection getMappingOf(EditableWorkflowConnection input) {
				if (input.getSource().equals(child) || input.getTarget().equals(child))
					return input;
				return null;
			}
		};
	}
}
