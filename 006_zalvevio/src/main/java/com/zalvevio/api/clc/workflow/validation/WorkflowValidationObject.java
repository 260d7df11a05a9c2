/*
 * Collects the result of one validation run: messages that apply to the workflow as a whole, and
 * per-element validations keyed by workflow element. Validators add failures through the
 * WorkflowValidationReceiver methods, which create an element's entry on demand. removeAllFrom and
 * removeFrom withdraw the messages of one source and drop element entries left without errors. The
 * result counts as valid only when both the whole-workflow set and the element map are empty.
 */
package com.zalvevio.api.clc.workflow.validation;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.base.workflow.validate.WorkflowValidationReceiver;
import com.zalvevio.api.clc.base.workflow.validate.WorkflowValidationSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class WorkflowValidationObject implements WorkflowValidationReceiver {
	/**
	 * The static block gives EMPTY one whole-workflow message, so EMPTY.isValid() is always false
	 * and a failed run never looks valid.
	 */
	static final WorkflowValidationObject EMPTY = new WorkflowValidationObject();
	static {
		EMPTY.addTotalValidation("Validation failed to perform");
	}
	/**
	 * ConcurrentHashMap rejects null keys and values, so an element validation with a null element
	 * cannot be added.
	 */
	private final Map<WorkflowElement, WorkflowElementValidation> map = new ConcurrentHashMap<WorkflowElement, WorkflowElementValidation>();
	private final Set<WorkflowValidationMessage> totalValidations = CreateSet.of();

	public void addValidation(WorkflowElementValidation v) {
		// Replaces any existing validation for the same element, discarding its messages.
		map.put(v.element, v);
	}

	public Collection<WorkflowElementValidation> getValidations() {
		return CreateList.from(map.values());
	}

	public boolean isValid() {
		// An element entry counts even with no errors: addFailedValidationForElement(src, e, "")
		// creates an entry for e, skips the empty message, and isValid then returns false.
		return (totalValidations.isEmpty() && (map.isEmpty()));
	}

	public void addTotalValidation(WorkflowValidationSource source, String totalValidation) {
		totalValidations.add(new WorkflowValidationMessage(source, totalValidation));
	}

	@Override
	public void addFailedValidation(WorkflowValidationSource source, String message) {
		addTotalValidation(source, message);
	}

	public void addTotalValidation(String totalValidation) {
		addTotalValidation(WorkflowValidationSource.DEFAULT, totalValidation);
	}

	public List<String> getTotalValidation() {
		return WorkflowValidationMessage.toStrings(totalValidations);
	}

	public WorkflowElementValidation getOrCreateValidation(WorkflowElement relatedElement) {
		// Linear scan comparing with equals on the stored element; it returns the existing
		// instance so new messages accumulate in it.
		for(WorkflowElementValidation validation : map.values()) {
			WorkflowElement element = validation.getElement();
			if(relatedElement.equals(element)) {
				return validation;
			}
		}
		WorkflowElementValidation newValidation = WorkflowElementValidation.createFor(relatedElement);
		addValidation(newValidation);
		return newValidation;
	}

	@Override
	public void addFailedValidationForElement(WorkflowValidationSource source, WorkflowElement element, String message) {
		WorkflowElementValidation elementValidation = getOrCreateValidation(element);
		elementValidation.addFailedValidation(source, message);
	}


	public static class WorkflowElementValidation {
		private final Collection<WorkflowValidationMessage> errors;
		private final WorkflowElement element;
		private WorkflowElementValidation(WorkflowElement element) {
			this.element = element;
			errors = CreateSet.of();
		}

		public static WorkflowElementValidation createFor(WorkflowElement element) {
			return new WorkflowElementValidation(element);
		}

		public static WorkflowElementValidation createForHavingFailedValidation(WorkflowElement element, String res) {
			WorkflowElementValidation validation = createFor(element);
			validation.addFailedValidation(res);
			return validation;
		}

		public void addFailedValidation(String res) {
			addFailedValidation(WorkflowValidationSource.DEFAULT,res);
		}
		public void addFailedValidation(WorkflowValidationSource source, String message) {
			// Null or empty messages are ignored, so the entry may exist while holding no errors.
			if (StringTools.isNotEmpty(message)) {
                errors.add(new WorkflowValidationMessage(source, message));
            }
		}

		public WorkflowElement getElement() {
			return element;
		}

		public Collection<String> getErrors() {
			return WorkflowValidationMessage.toStrings(errors);
		}

		public boolean isValid() {
			return isNoErrors();
		}

		public boolean isNoErrors() {
			return errors.isEmpty();
		}

		/**
		 * Matching messages are gathered first and removed afterwards, so the set is not changed
		 * while it is iterated.
		 */
		public void removeAllFrom(WorkflowValidationSource source) {
			Collection<WorkflowValidationMessage> toRemove = new ArrayList<>();
			for(WorkflowValidationMessage each : errors) {
				if (each.hasSource(source)) {
					toRemove.add(each);
				}
			}
			if (toRemove.size()>0) {
				errors.removeAll(toRemove);
			}
		}

		@Override
		public String toString() {
			return "Element: " + element + " => " + errors;
		}

		/**
		 * The hash includes the mutable error set, so it changes whenever a message is added or
		 * removed.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((element == null) ? 0 : element.hashCode());
			result = prime * result + ((errors == null) ? 0 : errors.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			WorkflowElementValidation other = (WorkflowElementValidation) obj;
			if (element == null) {
				if (other.element != null) {
					return false;
				}
			} else if (!element.equals(other.element)) {
				return false;
			}
			if (errors == null) {
				if (other.errors != null) {
					return false;
				}
			} else if (!errors.equals(other.errors)) {
				return false;
			}
			return true;
		}
	}

	public void remove(WorkflowElement element) {
		map.remove(element);
	}

	/**
	 * Does nothing for an element with no entry; once its last error is gone the entry is removed,
	 * which can make isValid true again.
	 */
	public void removeFrom(WorkflowElement element, WorkflowValidationSource source) {
		WorkflowElementValidation validation = map.get(element);
		if (validation==null) {
			return;
		}

		validation.removeAllFrom(source);
		if (validation.isNoErrors()) {
		    map.remove(element);
		}
	}

	/**
	 * Matches on message text only, removing that text from every source.
	 */
	public void removeTotalValidation(String entry) {
		Collection<WorkflowValidationMessage> toRemove = new ArrayList<>();
		for(WorkflowValidationMessage each : totalValidations) {
			if(each.isForMessage(entry)) {
				toRemove.add(each);
			}
		}
		totalValidations.removeAll(toRemove);
	}

    /**
     * Clears only the element entries; whole-workflow messages stay and keep the result invalid.
     */
    public void removeAll() {
        map.clear();
    }

    @Override
	public void removeAllFrom(WorkflowValidationSource source) {
		Set<WorkflowElement> toRemoveForElements = new HashSet<>();
		for(Map.Entry<WorkflowElement, WorkflowElementValidation> entry : map.entrySet()) {
			WorkflowElementValidation elementValidation = entry.getValue();
			elementValidation.removeAllFrom(source);
			if(elementValidation.isValid()) {
				WorkflowElement workflowElement = entry.getKey();
				toRemoveForElements.add(workflowElement);
			}
		}
		if (toRemoveForElements.size() > 0) {
			for (WorkflowElement element : toRemoveForElements) {
				map.remove(element);
			}
		}

		Collection<WorkflowValidationMessage> toRemove = new ArrayList<>();
		for(WorkflowValidationMessage each : totalValidations) {
			if(each.hasSource(source)) {
				toRemove.add(each);
			}
		}
		if(toRemove.size()>0) {
			totalValidations.removeAll(toRemove);
		}
	}
}
