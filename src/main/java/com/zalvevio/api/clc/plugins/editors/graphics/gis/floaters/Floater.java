package com.zalvevio.api.clc.plugins.editors.graphics.gis.floaters;

import com.zalvevio.api.free.editors.framework.Editor;

/**
 * A small window that floats over an editor and is shown only while that editor is the current
 * one. {@link Floaters} shows and hides it.
 */
public interface Floater {

    /**
     * @return the editor this floater belongs to.
     */
    Editor getEditor();

    /**
     * @return a new dialog showing this floater; it is created once, on first show.
     */
    FloaterDialog createDialog();
}
