/*
 * Immutable result of a batch-execution check on a workflow element, holding a message, its
 * details and a severity.
 */
package com.zalvevio.api.clc.workflow.execution;

public class BatchPermissibleCheck {
	private final String message;
	private final String details;
	private final Severity severity;

	public BatchPermissibleCheck(String message, String details, Severity severity) {
		this.message = message;
		this.details = details;
		this.severity = severity;
	}

	public String getMessage() {
		return message;
	}

	public String getDetails() {
		return details;
	}

	public Severity getSeverity() {
		return severity;
	}

	public enum Severity {
		INFO, DISALLOW;

		/**
		 * Compares by declaration order, so DISALLOW is worse than INFO, and no severity is worse
		 * than itself.
		 */
		public boolean isWorseThan(Severity severity) {
			return this.ordinal() > severity.ordinal();
		}
	}
}
