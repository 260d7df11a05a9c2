/*
 * Holds the settings of a workflow input or output handler: accepted types, subtypes per key,
 * multiplicity, connected type and a modifying flag. Serialization replaces the handler with a
 * WorkflowHandlerValue, turning multiplicity and connected type into strings. restoreState reads
 * such a value back and fills in defaults for anything missing. Equality and hashing depend only
 * on the class key, types and subtypes.
 */
package com.zalvevio.plugins.workflow;

import com.zalvevio.api.base.algorithm.Multiplicity;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.workflow.WorkflowHandler;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.workflow.WorkflowHandlerValue;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflowHandler;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A default implementation of an input or output handler.
 */
final class DefaultWorkflowHandler implements EditableWorkflowHandler, Replaceable {
	private static final long serialVersionUID = 4466913911611098463L;
	private List<String> types;
	private String id;
	private String name;
	private String description;
	private boolean modifying;
	private Multiplicity multiplicity;
	private WorkflowHandler.ConnectedType connectedType;
	/**
	 * Starts as an empty immutable map, so getSubtypes stays non-null unless setSubtypes is given
	 * null.
	 */
	private Map<String, List<String>> subtypes = Collections.emptyMap();

	DefaultWorkflowHandler() { }

	/**
	 * The class key lives in id: getClassKey reads it back, and the serialized form carries it as
	 * id.
	 */
	void setClassKey(String classKey) {
		id = classKey;	
	}

	/**
	 * Makes a shallow copy: the types list and subtypes map are shared with copyMe, so mutating
	 * either through one handler shows in the other.
	 */
	private DefaultWorkflowHandler(DefaultWorkflowHandler copyMe) {
		id = copyMe.id;
		name = copyMe.name;
		types = copyMe.types;
		description = copyMe.description;
		modifying = copyMe.modifying;
		multiplicity = copyMe.multiplicity;
		connectedType = copyMe.connectedType;
		subtypes = copyMe.subtypes;
	}

	@Override
	public WorkflowHandler.ConnectedType getConnectedType() {
		return connectedType;
	}

	@Override
	public EditableWorkflowHandler createCopy() {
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
	public void setTypes(List<String> newTypes) {
		this.types = newTypes;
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
	public void setName(String newName) {
		name = newName;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public void setDescription(String description) {
		this.description = description;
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
	public void setSubtypes(Map<String, List<String>> map) {
		subtypes = map;
	}

	@Override
	public Map<String, List<String>> getSubtypes() {
		return subtypes;
	}

	@Override
	public Object writeReplace() {
		WorkflowHandlerValue wh = new WorkflowHandlerValue();
		wh.id = id;
		wh.description = description;
		wh.types = types;
		wh.name = name;
		// getAsString is called without a null check, so multiplicity and connected type must be
		// set before writing; the default constructor leaves both null.
		wh.multiplicity = multiplicity.getAsString();
		wh.connectedType = connectedType.getAsString();
		wh.modifying = modifying;
		// Subtypes are written only when non-null and non-empty, and then as a new HashMap holding
		// the same entries.
		if (subtypes != null && !subtypes.isEmpty())
			wh.subtypes = new HashMap<String, List<String>>(subtypes);
		return wh;
	}

	@Override
	public void restoreState(Object state) {
		WorkflowHandlerValue wh = (WorkflowHandlerValue)state;
		description = wh.description;
		id = wh.id;
		name = wh.name;
		types = wh.types;
		// When the stored types list is missing, the single stored type becomes a one-element
		// list; a value with type "X" and no types list restores types as [X].
		if (types == null)
			types = CreateList.of(wh.type);
		String m = wh.multiplicity;
		// A missing string falls back to the default instead of being parsed; the connected type
		// below follows the same rule.
		multiplicity = m == null ? Multiplicity.getDefault() : Multiplicity.getFromString(m);
		String c = wh.connectedType;
		connectedType = c == null ? WorkflowHandler.ConnectedType.getDefault() : WorkflowHandler.ConnectedType.getFromString(c);
		modifying = wh.modifying;
		subtypes = wh.subtypes;
		// Restores the empty default so getSubtypes does not return null after reading a value
		// written without subtypes.
		if (subtypes == null)
			subtypes = Collections.emptyMap();
	}

	@Override
	public int hashCode() {
		// Hashes exactly the three fields equals compares, keeping the two consistent. Name,
		// description, modifying, multiplicity and connected type are ignored, so handlers that
		// differ only in those are equal.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		result = prime * result + ((subtypes == null) ? 0 : subtypes.hashCode());
		result = prime * result + ((types == null) ? 0 : types.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// An instanceof test matches only this class, since it is final and can have no
		// subclasses.
		if (!(obj instanceof DefaultWorkflowHandler))
			return false;
		DefaultWorkflowHandler other = (DefaultWorkflowHandler) obj;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		if (subtypes == null) {
			if (other.subtypes != null)
				return false;
		} else if (!subtypes.equals(other.subtypes))
			return false;
		if (types == null) {
			if (other.types != null)
				return false;
		} else if (!types.equals(other.types))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "DefaultWorkflowHandler [types=" + types + ", id=" + id + ", name=" + name + ", description=" + description + ", modifying=" + modifying + ", multiplicity=" + multiplicity + ", connectedType=" + connectedType + ", subTypes=" + subtypes + "]";
	}

	/**
	 * Package-private, unlike the public setters, so only code in this package can change the
	 * modifying flag and the connected type.
	 */
	void setModifying(boolean modifying) {
		this.modifying = modifying;
	}

	void setConnectedType(WorkflowHandler.ConnectedType connectedType) {
		this.connectedType = connectedType;
	}
}
