/*
 * Empty implementations of every SequenceInfoListener callback, so a subclass overrides only the
 * events it needs. The class is declared abstract, so it is used only through a subclass.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel;

public abstract class SequenceInfoAdapter implements SequenceInfoListener {

    public void fgColorProviderChanged(int oldIndex, int newIndex) {
    }

    public void bgColorProviderChanged(int oldIndex, int newIndex) {
    }

    public void lineColorProviderChanged(int oldIndex, int newIndex) {
    }

    public void colorsChanged() {
    }

    public void showGraphChanged(int index, boolean newValue) {
    }

    public void graphChanged(boolean layoutOnly) {
    }

    public void changeStarting() {
    }

    public void changeEnding() {
    }

}
