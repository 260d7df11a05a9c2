/*
 * Callbacks that SequenceInfoModel sends to its listeners. Colour-provider changes carry the old
 * and new provider index, with -1 meaning none, and showGraphChanged carries the graph index and
 * its new value.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel;

public interface SequenceInfoListener {
    
    public void fgColorProviderChanged(int oldIndex, int newIndex);
    
    public void bgColorProviderChanged(int oldIndex, int newIndex);
    
    public void lineColorProviderChanged(int oldIndex, int newIndex);
    
    public void colorsChanged();
    
    public void showGraphChanged(int index, boolean newValue);
    
    public void graphChanged(boolean layoutAlso);
    
    public void changeStarting();
    
    public void changeEnding();
    
}
