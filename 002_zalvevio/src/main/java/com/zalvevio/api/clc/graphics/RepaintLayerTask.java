/*
 * Packages a repaint of one drawing layer as a Runnable, which asks the stored editor to repaint
 * that layer when run.
 */
package com.zalvevio.api.clc.graphics;

import com.zalvevio.api.clc.graphics.framework.DrawingLayer;

class RepaintLayerTask implements Runnable {

    final DrawingLayer layer;

    final AbstractGraphicsEditor editor;

    RepaintLayerTask( AbstractGraphicsEditor editor, DrawingLayer layer ) {
        this.editor = editor;
        this.layer = layer;
    }

    public void run() {
        editor.repaint( layer );
    }
}
