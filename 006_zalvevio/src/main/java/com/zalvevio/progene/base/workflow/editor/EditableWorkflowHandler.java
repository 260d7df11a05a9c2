/*
 * Extends WorkflowHandler with copying and a setter for subtypes, given as names mapped to lists
 * of names.
 */
package com.zalvevio.progene.base.workflow.editor;

import com.zalvevio.api.base.workflow.WorkflowHandler;

import java.util.List;
import java.util.Map;

public interface EditableWorkflowHandler extends WorkflowHandler {
    EditableWorkflowHandler createCopy();

    void setSubtypes(Map<String, List<String>> subTypes);
}
