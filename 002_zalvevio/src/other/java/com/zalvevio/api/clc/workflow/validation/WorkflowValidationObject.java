/*
 * Holds the outcome of one workflow validation: per-element error sets keyed by element, plus
 * workflow-wide messages. The result is valid only when both are empty, so any element entry, even
 * one with no errors, makes it invalid. Callers build element entries with
 * WorkflowElementValidation, then add or remove them.
 */
package com.zalvevio.api.clc.workflow.validation;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.base.workflow.WorkflowElement;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class WorkflowValidationObject {

	public static class WorkflowElementValidation {
		private final Collection<String> errors;
		private final WorkflowElement element;
	
		private WorkflowElementValidation(WorkflowElement element) {
			this.element = element;
			this.errors = CreateSet.of();
		}
		
		public static WorkflowElementValidation createFor(WorkflowElement element) {
			return new WorkflowElementValidation(element);
		}
		
		/**
		 * Only reasons that pass StringTools.isNotEmpty are recorded, so isValid stays true until
		 * one does; errors is a set, so a repeated reason is stored once.
		 */
		public void addFailedValidation(String reason) {
			if (StringTools.isNotEmpty(reason)) {
				errors.add(reason);
			}
		}
		
		public WorkflowElement getElement() {
			return element;
		}
		
		public Collection<String> getErrors() {
			return Collections.unmodifiableCollection(errors);
		}
		
		public boolean isValid() {
			return errors.isEmpty();
		}

		@Override
		public String toString() {
			return "Element: " + element + " => " + errors;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result
					+ ((element == null) ? 0 : element.hashCode());
			result = prime * result + ((errors == null) ? 0 : errors.hashCode());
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
			WorkflowElementValidation other = (WorkflowElementValidation) obj;
			if (element == null) {
				if (other.element != null)
					return false;
			} else if (!element.equals(other.element))
				return false;
			if (errors == null) {
				if (other.errors != null)
					return false;
			} else if (!errors.equals(other.errors))
				return false;
			return true;
		}
	
	}

	private final Map<WorkflowElement, WorkflowElementValidation> map = new ConcurrentHashMap<WorkflowElement, WorkflowElementValidation>();
	private final Set<String> totalValidations = CreateSet.of();
	public WorkflowValidationObject(String ...strings) {
		this.totalValidations.addAll(Arrays.asList(strings));
	}
	
	public void addValidation(WorkflowElementValidation validation) {
		// Keyed by the element, so a second entry for an equal element replaces the first;
		// BaseWorkflowElement equality is by unique id.
		this.map.put(validation.element, validation);
	}

	public Collection<WorkflowElementValidation> getValidations() {
		return CreateList.from(map.values());
	}

	public boolean isValid() {
		// Element entries count regardless of their own isValid, so entries for valid elements
		// must be removed for the whole result to be valid.
		return this.totalValidations.isEmpty() && this.map.isEmpty();
	}

	public void addTotalValidation(String error) {
		this.totalValidations.add(error);
	}

	public List<String> getTotalValidation() {
		return CreateList.from(totalValidations);
	}

	public void remove(WorkflowElement workflowElement) {
		map.remove(workflowElement);
	}

	public void removeTotalValidation(String validationName) {
		this.totalValidations.remove(validationName);
	}

	/**
	 * Clears element entries only; workflow-wide messages stay and still make the result invalid.
	 */
	public void removeAll() {
		this.map.clear();
	}

	/**
	 * Shared fallback used when validation is disabled or fails; its single workflow-wide message
	 * makes isValid false.
	 */
	static final WorkflowValidationObject EMPTY = new WorkflowValidationObject("Validation failed to perform");

}
