/*
 * Lets an editor be given the observer of its validation state.
 */
package com.zalvevio.client.thin.gui.editors;

public interface EditorObserverable {

    void setObserver(EditorObserver observer);
}
