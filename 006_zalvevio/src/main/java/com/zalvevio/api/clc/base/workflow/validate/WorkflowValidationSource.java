/*
 * Tags where a validation failure came from. DEFAULT keeps Object's identity equality, so it
 * equals only itself.
 */
package com.zalvevio.api.clc.base.workflow.validate;

public interface WorkflowValidationSource {
    WorkflowValidationSource DEFAULT = new DefaultWorkflowValidationSource();

    int hashCode();

    boolean equals(Object o);

    class DefaultWorkflowValidationSource implements WorkflowValidationSource {}
}
