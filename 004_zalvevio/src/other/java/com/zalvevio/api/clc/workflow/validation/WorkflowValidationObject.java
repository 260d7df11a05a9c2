/*
 * Collects the validation result for one workflow: a map of per-element validations plus a set of
 * workflow-wide messages. The object counts as valid only while both are empty, so element entries
 * left with no errors have to be dropped, which removeFrom and removeAllFrom do. Every message
 * carries a source, so one checker can withdraw its own messages through the source-based removals
 * without touching those of others. EMPTY is a shared instance preloaded with one workflow-wide
 * failure.
 */
package com.zalvevio.api.clc.workflow.validation;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.base.workflow.WorkflowElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class WorkflowValidationObject {

	/**
	 * Invalid from class load on, because of the message added in the static block below.
	 */
	static final WorkflowValidationObject EMPTY = new WorkflowValidationObject();
	static {
		EMPTY.addTotalValidation("Validation failed to perform");
	}

	/**
	 * ConcurrentHashMap rejects null keys, so addValidation for a validation whose element is null
	 * throws.
	 */
	private final Map<WorkflowElement, WorkflowElementValidation> map = new ConcurrentHashMap<>();

	private final Set<WorkflowValidationMessage> totalValidations = CreateSet.of();

	public void addValidation(final WorkflowElementValidation validation) {
		// Replaces any earlier validation for the same element, and stores one even if it holds no
		// errors, which alone makes isValid false.
		map.put(validation.element, validation);
	}

	public Collection<WorkflowElementValidation> getValidations() {
		// Order follows the map's iteration order, which ConcurrentHashMap leaves unspecified.
		return CreateList.from(map.values());
	}

	public boolean isValid() {
		// Looks only at whether entries exist, not at their errors; an element entry with zero
		// errors still makes this false.
		return totalValidations.isEmpty() && map.isEmpty();
	}

	public void addTotalValidation(final WorkflowValidationSource source, final String validationError) {
		totalValidations.add(new WorkflowValidationMessage(source, validationError));
	}

	public void addTotalValidation(final String validationError) {
		// Tagged with the shared DEFAULT source, so removeAllFrom(DEFAULT) also removes these.
		addTotalValidation(WorkflowValidationSource.DEFAULT, validationError);
	}

	public List<String> getTotalValidation() {
		return WorkflowValidationMessage.toStrings(totalValidations);
	}

	/**
	 * Errors for one element, each tagged with its source; hash and equality cover both the
	 * element and the current errors, so they change as errors are added or removed.
	 */
	public static class WorkflowElementValidation {

		private final Collection<WorkflowValidationMessage> errors;
		private final WorkflowElement element;

		/**
		 * Only createFor builds instances, always starting with no errors.
		 */
		private WorkflowElementValidation(final WorkflowElement element) {
			this.element = element;
			errors = CreateSet.of();
		}

		public static WorkflowElementValidation createFor(final WorkflowElement element) {
			return new WorkflowElementValidation(element);
		}

		public void addFailedValidation(final String message) {
			addFailedValidation(WorkflowValidationSource.DEFAULT, message);
		}

		public void addFailedValidation(final WorkflowValidationSource source, final String message) {
			// A message that StringTools.isNotEmpty rejects is dropped without notice.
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

		public void removeAllFrom(final WorkflowValidationSource source) {
			// Matches are gathered first and removed afterwards, so errors is never changed while
			// it is being iterated.
			final Collection<WorkflowValidationMessage> toRemove = new ArrayList<>();
			for (final WorkflowValidationMessage detail : errors) {
				if (detail.hasSource(source)) {
					toRemove.add(detail);
				}
			}
			if (toRemove.size() > 0) {
				errors.removeAll(toRemove);
			}
		}

		@Override
		public String toString() {
			return "Element: " + element + " => " + errors;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// Usual 31-based combination, with a null field counting as 0.
			result = (prime * result) + ((element == null) ? 0 : element.hashCode());
			result = (prime * result) + ((errors == null) ? 0 : errors.hashCode());
			return result;
		}

		@Override
		public boolean equals(final Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			final WorkflowElementValidation other = (WorkflowElementValidation) obj;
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

	public void remove(final WorkflowElement element) {
		map.remove(element);
	}

	public void removeFrom(final WorkflowElement element, final WorkflowValidationSource source) {
		final WorkflowElementValidation wfElementVal = map.get(element);
		// No entry for the element means nothing to remove.
		if (wfElementVal == null) {
			return;
		}
		wfElementVal.removeAllFrom(source);
		// Dropping the emptied entry lets isValid of the whole object become true again.
		if (wfElementVal.isNoErrors()) {
			map.remove(element);
		}
	}

	/**
	 * Matches by text alone, whatever the source; passing null removes messages whose text is
	 * null.
	 */
	public void removeTotalValidation(final String error) {
		final Collection<WorkflowValidationMessage> toRemove = new ArrayList<>();
		for (final WorkflowValidationMessage validationDetails : totalValidations) {
			if (validationDetails.isForMessage(error)) {
				toRemove.add(validationDetails);
			}
		}
		totalValidations.removeAll(toRemove);
	}

	public void removeAll() {
		// Clears element entries only; workflow-wide messages stay, so isValid may remain false.
		map.clear();
	}

	public void removeAllFrom(final WorkflowValidationSource source) {
		final Set<WorkflowElement> toRemove = new HashSet<>();
		for (final Map.Entry<WorkflowElement, WorkflowElementValidation> entry : map.entrySet()) {
			final WorkflowElementValidation val = entry.getValue();
			val.removeAllFrom(source);
			// Example: an element with errors from sources A and B keeps its entry after
			// removeAllFrom(A), and loses it once a later removeAllFrom(B) empties it.
			if (val.isValid()) {
				toRemove.add(entry.getKey());
			}
		}
		// Keys are removed after the loop, not during it.
		if (toRemove.size() > 0) {
			for (final WorkflowElement element : toRemove) {
				map.remove(element);
			}
		}

		final Collection<WorkflowValidationMessage> messagesToRemove = new ArrayList<>();
		for (final WorkflowValidationMessage details : totalValidations) {
			if (details.hasSource(source)) {
				messagesToRemove.add(details);
			}
		}
		if (messagesToRemove.size() > 0) {
			totalValidations.removeAll(messagesToRemove);
		}
	}

}
