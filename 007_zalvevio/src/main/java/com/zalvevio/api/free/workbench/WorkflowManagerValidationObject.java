/*
 * Holds one finding from validating a workflow: a message and its category. Instances are made
 * only through newValidation, which turns a null message into an empty string, so the message is
 * never null. REQUIRES_MIGRATION selects findings whose category shows a version mismatch, and
 * equality compares the message and the category together.
 */
package com.zalvevio.api.free.workbench;

import com.zalvevio.api.base.math.misc.Predicate;
import com.zalvevio.api.base.util.Described;

public final class WorkflowManagerValidationObject implements Described {
	private final String text;
	private final WorkflowManagerValidationType type;
	public static final Predicate<WorkflowManagerValidationObject>  REQUIRES_MIGRATION = new Predicate<WorkflowManagerValidationObject>() {
		
		// True for exactly the wrong-version and API-clash categories; every other category,
		// including a null one, gives false.
		public boolean isSatisfiedBy(WorkflowManagerValidationObject object) {
			return object.type == WorkflowManagerValidationType.ACTION_WRONG_VERSION || object.type == WorkflowManagerValidationType.API_VERSION_CLASH;
		}
	};
		
	private WorkflowManagerValidationObject(String text, WorkflowManagerValidationType type) {
		super();
		this.text = text;
		this.type = type;
	}
	
	public static WorkflowManagerValidationObject newValidation(WorkflowManagerValidationType type, String text) {
		// Mapping null to an empty string keeps getValidation, getDescription and toString from
		// returning null.
		return new WorkflowManagerValidationObject(text == null ? "" : text, type);
	}
	
	public String getValidation() {
		return text;
	}
	
	public String getDescription() {
		return getValidation();
	}
	
	@Override
	public String toString() {
		return text;
	}
	
	public WorkflowManagerValidationType getType() {
		return type;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((text == null) ? 0 : text.hashCode());
		result = prime * result + ((type == null) ? 0 : type.hashCode());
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
		WorkflowManagerValidationObject other = (WorkflowManagerValidationObject) obj;
		if (text == null) {
			if (other.text != null)
				return false;
		} else if (!text.equals(other.text))
			return false;
		if (type != other.type)
			return false;
		return true;
	}
	
}
