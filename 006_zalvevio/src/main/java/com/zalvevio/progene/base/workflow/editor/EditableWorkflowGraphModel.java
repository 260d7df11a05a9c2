/*
 * Converts a graph model to a string and reads one back from it.
 */
package com.zalvevio.progene.base.workflow.editor;

public interface EditableWorkflowGraphModel {
    String serialize();

    Object deSerialize(String data);
}
