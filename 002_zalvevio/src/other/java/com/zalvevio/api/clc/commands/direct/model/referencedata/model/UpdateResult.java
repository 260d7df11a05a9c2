/*
 * Records how one workflow fared during an update: a server command identifier, whether it was
 * updated, the references that could not be resolved (each paired with its exception), and any
 * other exceptions raised. WorkflowUpdateResult holds a list of these and reads the map and the
 * list to decide whether the update had missing references or errors. An empty map and an empty
 * list therefore mean a clean update.
 */
package com.zalvevio.api.clc.commands.direct.model.referencedata.model;

import com.zalvevio.api.clc.workflows.bean.WorkflowReferenceObject;
import com.zalvevio.client.thin.model.exceptions.ThinException;
import com.zalvevio.client.thin.model.qualification.ServerCommandIdentifier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UpdateResult {
	private ServerCommandIdentifier serverCommandIdentifier;
	private boolean wasUpdated;
	private Map<WorkflowReferenceObject, ThinException> unresolvableReferences;
	private List<ThinException> updateExceptions;

	public UpdateResult(ServerCommandIdentifier serverCommandIdentifier, boolean wasUpdated,
			Map<WorkflowReferenceObject, ThinException> unresolvableReferences, List<ThinException> updateExceptions) {
		super();
		this.serverCommandIdentifier = serverCommandIdentifier;
		this.wasUpdated = wasUpdated;
		this.unresolvableReferences = unresolvableReferences;
		this.updateExceptions = updateExceptions;
	}

	public UpdateResult() {
		// Gives an empty HashMap and ArrayList rather than nulls, because WorkflowUpdateResult
		// calls isEmpty and addAll on both without checking for null.
		this(new ServerCommandIdentifier(), false, new HashMap<>(), new ArrayList<>());
	}

	/**
	 * JavaBeans introspection derives the property name wasUpdated from this getter, so renaming
	 * either the getter or the setter changes how that property is seen.
	 */
	public boolean isWasUpdated() {
		return wasUpdated;
	}

	public void setWasUpdated(boolean wasUpdated) {
		this.wasUpdated = wasUpdated;
	}

	public ServerCommandIdentifier getServerCommandIdentifier() {
		return serverCommandIdentifier;
	}

	public void setServerCommandIdentifier(ServerCommandIdentifier serverCommandIdentifier) {
		this.serverCommandIdentifier = serverCommandIdentifier;
	}

	public Map<WorkflowReferenceObject, ThinException> getUnresolvableReferences() {
		return unresolvableReferences;
	}

	public void setUnresolvableReferences(Map<WorkflowReferenceObject, ThinException> unresolvableReferences) {
		this.unresolvableReferences = unresolvableReferences;
	}

	public List<ThinException> getUpdateExceptions() {
		return updateExceptions;
	}

	public void setUpdateExceptions(List<ThinException> updateExceptions) {
		this.updateExceptions = updateExceptions;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((serverCommandIdentifier == null) ? 0 : serverCommandIdentifier.hashCode());
		result = prime * result + ((unresolvableReferences == null) ? 0 : unresolvableReferences.hashCode());
		result = prime * result + ((updateExceptions == null) ? 0 : updateExceptions.hashCode());
		// Uses 1231 for true and 1237 for false, the same values Boolean.hashCode returns.
		result = prime * result + (wasUpdated ? 1231 : 1237);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		UpdateResult other = (UpdateResult) obj;
		if (serverCommandIdentifier == null) {
			if (other.serverCommandIdentifier != null)
				return false;
		} else if (!serverCommandIdentifier.equals(other.serverCommandIdentifier))
			return false;
		// Map equality follows Map.equals: the same keys mapped to equal exceptions, regardless of
		// insertion order. Whether two exceptions match rests on ThinException's own equals.
		if (unresolvableReferences == null) {
			if (other.unresolvableReferences != null)
				return false;
		} else if (!unresolvableReferences.equals(other.unresolvableReferences))
			return false;
		if (updateExceptions == null) {
			if (other.updateExceptions != null)
				return false;
		} else if (!updateExceptions.equals(other.updateExceptions))
			return false;
		if (wasUpdated != other.wasUpdated)
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "UpdateResult [serverCommandIdentifier=" + serverCommandIdentifier + ", wasUpdated=" + wasUpdated
				+ ", unresolvableReferences=" + unresolvableReferences + ", updateExceptions=" + updateExceptions + "]";
	}
}
