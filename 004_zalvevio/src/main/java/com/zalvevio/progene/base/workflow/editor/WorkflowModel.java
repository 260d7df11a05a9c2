/*
 * Exposes a workflow model's name and its properties, looked up by string key.
 */
package com.zalvevio.progene.base.workflow.editor;

public interface WorkflowModel {
    String getModelName();
    Object getProperty(String property);
}
