/*
 * Empty implementations of the SequenceInfoListener callbacks, so a subclass overrides only the
 * events it needs from SequenceInfoModel.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel;

/**
 * Adapter for SequenceInfoListener.
 */
public abstract class SequenceInfoAdapter
        implements SequenceInfoListener {

    /**
     * Indices come from SequenceInfoModel, where -1 means no provider is selected.
     */
    @Override
    public void fgColorProviderChanged(int oldIndex, int newIndex) {
    }

    @Override
    public void bgColorProviderChanged(int oldIndex, int newIndex) {
    }

    @Override
    public void lineColorProviderChanged(int oldIndex, int newIndex) {
    }

    @Override
    public void colorsChanged() {
    }

    @Override
    public void showGraphChanged(int index, boolean show) {
    }

    /**
     * SequenceInfoModel forwards this, and the change start and end events below, from its
     * providers' InfoListener.
     */
    @Override
    public void graphChanged(boolean userStateInvolved) {
    }

    @Override
    public void changeStarting() {
    }

    @Override
    public void changeEnding() {
    }

}
