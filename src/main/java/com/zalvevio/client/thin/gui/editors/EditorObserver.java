/*
 * Callback for an editor's validation state: in progress, passed or failed.
 */
package com.zalvevio.client.thin.gui.editors;

public interface EditorObserver {

    void editorValidationStateChange(EditorObserver.ValidationState state);

    public enum ValidationState {
        VALIDATING, VALIDATED_OK, VALIDATED_ERROR;
    }
}
