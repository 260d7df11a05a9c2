/*
 * Kinds of workflow input: a wrapped ClcObject or an imported file.
 */
package com.zalvevio.progene.base.workflow.input;

public enum WorkflowInputObjectType {
    CLC_OBJECT,
    IMPORTED;
}
