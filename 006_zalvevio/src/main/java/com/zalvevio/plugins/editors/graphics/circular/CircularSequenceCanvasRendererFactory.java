/*
 * Declares the two circular-view factory methods on top of the general sequential factory: one
 * builds a selection mouse listener and the other a sequence info listener, each bound to a
 * CircularRootNode and a sequence rendering context.
 */
package com.zalvevio.plugins.editors.graphics.circular;

import com.zalvevio.api.clc.plugins.editors.graphics.SequentialCanvasRendererFactory;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SequenceInfoListener;
import com.zalvevio.plugins.editors.graphics.circular.drawing.CircularRootNode;

import javax.swing.event.MouseInputListener;

public interface CircularSequenceCanvasRendererFactory extends SequentialCanvasRendererFactory {

    MouseInputListener createCircularSequenceRootNodeSelectionMouseInputListener(CircularRootNode rootNode, SequenceTypeCanvasRendererContext editorModelHost);

    SequenceInfoListener createCircularSequenceInfoListener(CircularRootNode rootNode, SequenceTypeCanvasRendererContext editorModelHost);
}
