/*
 * Identifies where a validation message came from; DEFAULT is one shared instance whose equality
 * is the identity inherited from Object.
 */
package com.zalvevio.api.clc.workflow.validation;

public interface WorkflowValidationSource {

	WorkflowValidationSource DEFAULT = new DefaultWorkflowValidationSource();

	class DefaultWorkflowValidationSource implements WorkflowValidationSource {
	}

	@Override
	int hashCode();

	@Override
	boolean equals(final Object other);

}
