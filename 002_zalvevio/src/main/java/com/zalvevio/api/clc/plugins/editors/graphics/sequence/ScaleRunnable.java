/*
 * Marks the editor's scale as explicitly set, then applies the stored scale, so the flag is
 * already true when setScale runs.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence;

class ScaleRunnable implements Runnable {
    final Double scale;
    final AbstractSequenceTypeEditor editor;

    ScaleRunnable(AbstractSequenceTypeEditor editor, Double scale) {
        this.editor = editor;
        this.scale = scale;
    }
    
    public void run() {
        editor.scaleSet = true;
        editor.setScale(scale);
    }
}
