/*
 * Pairs a message text with the source that raised it, with both fields fixed at construction and
 * both used for equality and hash. Sets of these therefore drop a second identical text from the
 * same source but keep one from another source. toStrings flattens a collection to its texts in
 * iteration order and drops the sources.
 */
package com.zalvevio.api.clc.workflow.validation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

public class WorkflowValidationMessage {

	private final WorkflowValidationSource source;

	private final String message;

	public WorkflowValidationMessage(final WorkflowValidationSource source, final String message) {
		this.source = source;
		this.message = message;
	}

	public WorkflowValidationSource getSource() {
		return source;
	}

	public String getMessage() {
		return message;
	}

	public boolean isForMessage(final String message) {
		// Objects.equals lets a null text match only a null argument, without throwing.
		return Objects.equals(this.message, message);
	}

	public boolean hasSource(final WorkflowValidationSource source) {
		// Calls equals on this message's source, so that source must be non-null; the argument may
		// be null and then gives false.
		return this.source.equals(source);
	}

	@Override
	public int hashCode() {
		return Objects.hash(source, message);
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (o instanceof WorkflowValidationMessage) {
			final WorkflowValidationMessage details = (WorkflowValidationMessage) o;
			return source.equals(details.getSource()) && isForMessage(details.message);
		} else {
			return false;
		}
	}

	@Override
	public String toString() {
		return message + " (from " + source + ")";
	}

	public static List<String> toStrings(final Collection<WorkflowValidationMessage> validationDetailsSet) {
		// Presized to the input; an empty collection gives an empty list, a null one throws.
		final List<String> strings = new ArrayList<>(validationDetailsSet.size());
		for (final WorkflowValidationMessage details : validationDetailsSet) {
			strings.add(details.getMessage());
		}
		return strings;
	}
}
