/*
 * Immutable pair of a validation source and its message text, with equality and hashing over both.
 * Sets of these messages therefore drop exact duplicates but keep the same text from different
 * sources. toStrings keeps only the texts, in the collection's iteration order.
 */
package com.zalvevio.api.clc.workflow.validation;

import com.zalvevio.api.clc.base.workflow.validate.WorkflowValidationSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

public class WorkflowValidationMessage {
	private final WorkflowValidationSource source;
	private final String message;

	public WorkflowValidationMessage(WorkflowValidationSource source, String message) {
		super();
		this.source = source;
		this.message = message;
	}

	public WorkflowValidationSource getSource() {
		return source;
	}

	public String getMessage() {
		return message;
	}

	public boolean isForMessage(String thatMessage) {
		// Null-tolerant, so a null message matches only a null argument.
		return Objects.equals(message, thatMessage);
	}

	public boolean hasSource(WorkflowValidationSource thatSource) {
		// Unlike the message, the source must be non-null, since equals is called on it.
		return source.equals(thatSource);
	}

	@Override
	public int hashCode() {
	    return Objects.hash(source, message);
	}

	@Override
	public boolean equals(Object obj) {
	    if (this == obj) {
	        return true;
	    }
	    if (obj instanceof WorkflowValidationMessage that) {
	        // Same rule as hashCode: equal only when both source and message text match.
	        return source.equals(that.getSource()) && isForMessage(that.message);
	    }
	    return false;
	}

	@Override
	public String toString() {
		return message + " (from " + source + ")";
	}

	/**
	 * Sized up front; duplicates are kept if the input collection has them.
	 */
	public static List<String> toStrings(Collection<WorkflowValidationMessage> messages) {
		List<String> result = new ArrayList<>(messages.size());
		for(WorkflowValidationMessage message : messages) {
			result.add(message.getMessage());
		}
		return result;
	}
}
