package com.zalvevio.api.clc.plugins.editors.graphics.sequence;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.KeyEvent;

/**
 * Handles the key strokes of a sequence editor, such as moving or extending the selection.
 */
public interface SequenceEditorKeyDispatcher {

    /**
     * @return true when the key event was handled, so it goes no further
     */
    boolean dispatchKeyEvent(WorkbenchManager manager, Sequence sequence, KeyEvent event);
}
