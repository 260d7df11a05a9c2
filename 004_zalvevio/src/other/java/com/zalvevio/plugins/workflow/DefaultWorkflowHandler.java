/*
 * Describes one connection point of a workflow element: its key, name, description, accepted type
 * names, multiplicity, connected type and whether it modifies data. The factory fills it through
 * the package-private setters, and equality and hashing depend only on the key and the type list.
 * writeReplace flattens it into a WorkflowHandlerValue with the enums as strings, and restoreState
 * reads such a value back, filling defaults for missing fields.
 */
package com.zalvevio.plugins.workflow;

import com.zalvevio.api.base.algorithm.Multiplicity;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.workflow.WorkflowHandler;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.workflow.WorkflowHandlerValue;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflowHandler;

import java.util.List;

final class DefaultWorkflowHandler implements EditableWorkflowHandler,
		Replaceable {
	private static final long serialVersionUID = 4466913911611098463L;

	DefaultWorkflowHandler()
	{
	}

	/**
	 * The class key is kept in the id field, which getClassKey returns and which drives equality.
	 */
	void setClassKey(String classKey) {
		this.id = classKey;
	}

	/**
	 * Copies field by field. The types list is shared by reference, so changes made inside that
	 * list show in both handlers.
	 */
	private DefaultWorkflowHandler(final DefaultWorkflowHandler wch)
	{
		this.id = wch.id;
		this.name = wch.name;
		this.types = wch.types;
		this.description = wch.description;
		this.modifying = wch.modifying;
		multiplicity = wch.multiplicity;
		this.connectedType = wch.connectedType;
	
	}
	
	private List<String> types;
	private String id;
	private String name;
	private String description;
	private boolean modifying;
	private Multiplicity multiplicity;
	private WorkflowHandler.ConnectedType connectedType;

	@Override
	public WorkflowHandler.ConnectedType getConnectedType() {
		return connectedType;
		
	}
	
	@Override
	public EditableWorkflowHandler createCopy()
	{
		return new DefaultWorkflowHandler(this);
	}

	@Override
	public void setMultiplicity(Multiplicity multiplicity) {
		this.multiplicity = multiplicity;
	}

	@Override
	public Multiplicity getMultiplicity() {
		return multiplicity;
	}

	@Override
	public void setTypes(List<String> types) {
		this.types = types;
	}

	@Override
	public boolean isModifying() {
		return modifying;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public String getClassKey() {
		return id;
	}

	@Override
	public List<String> getTypes() {
		return types;
	}

	@Override
	public Object writeReplace() {
		final WorkflowHandlerValue wcw = new WorkflowHandlerValue();

		wcw.id = id;
		wcw.description = description;
		wcw.types = types;
		wcw.name = name;
		// multiplicity and connectedType must be non-null here, or toString throws
		// NullPointerException.
		wcw.multiplicity = multiplicity.toString();
		wcw.connectedType = connectedType.toString();
		wcw.modifying = modifying;

		return wcw;
	}

	@Override
	public void restoreState(Object stateObject) {
		final WorkflowHandlerValue wcw = (WorkflowHandlerValue) stateObject;

		description = wcw.description;
		id = wcw.id;
		name = wcw.name;
		this.types = wcw.types;

		// When the value has no list, a one-element list is built from its single type field.
		if (types == null)
		{
			this.types = CreateList.of(wcw.type);
		}

		String multiplicity = wcw.multiplicity;
		// A missing multiplicity becomes AT_LEAST_ONE. Otherwise valueOf needs the exact constant
		// name and throws IllegalArgumentException for any other string.
		this.multiplicity = multiplicity == null ? Multiplicity.AT_LEAST_ONE : Multiplicity
				.valueOf(multiplicity);

		String type = wcw.connectedType;
		// A missing connected type defaults to INPUT.
		this.connectedType = type == null ? WorkflowHandler.ConnectedType.INPUT : WorkflowHandler.ConnectedType
				.valueOf(type);

		modifying = wcw.modifying;

	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Only id and types feed the hash, matching equals; name, description, multiplicity and
		// the other fields are ignored.
		result = prime * result + (id == null ? 0 : id.hashCode());
		result = prime * result + (types == null ? 0 : types.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		// Uses instanceof rather than a class check, but the class is final, so the effect is the
		// same.
		if (!(obj instanceof DefaultWorkflowHandler)) return false;
		final DefaultWorkflowHandler other = (DefaultWorkflowHandler) obj;
		if (id == null) {
			if (other.id != null) return false;
		}
		else if (!id.equals(other.id)) return false;
		if (types == null) {
			if (other.types != null) return false;
		}
		else if (!types.equals(other.types)) return false;
		return true;
	}

	@Override
	public String toString() {
		return "DefaultWorkflowHandler [types=" + types + ", id=" + id + ", name="
				+ name + ", description=" + description + ", modifying="
				+ modifying + ", multiplicity=" + multiplicity
				+ ", connectedType=" + connectedType + "]";
	}

	void setName(String name) {
		this.name = name;
	}

	void setDescription(String description) {
		this.description = description;
	}

	void setModifying(boolean modifying) {
		this.modifying = modifying;
	}

	void setConnectedType(WorkflowHandler.ConnectedType connectedType) {
		this.connectedType = connectedType;
	}

}
