/*
 * Supplies a NodeMouseListenerProvider for headless use that builds no listeners. Both factory
 * methods return null whatever node, children or listener lists they are given, and a request for
 * a repost mouse event throws.
 */
package com.zalvevio.api.clc.graphics.framework;

import java.awt.dnd.DropTargetListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseWheelListener;
import java.util.List;

import javax.swing.event.MouseInputListener;

public class HeadlessNodeMouseListenerProvider implements NodeMouseListenerProvider {
    @Override
    public MouseInputListener createParentMouseListener(AbstractDrawingNode node,
                                                        List<ChildDrawingNode> children,
                                                        List<MouseListener> mouseListeners,
                                                        List<MouseInputListener> mouseInputListeners,
                                                        List<MouseWheelListener> mouseWheelListeners) {
        // Callers get null instead of a listener, so any code that registers this result has to
        // accept null.
        return null;
    }

    @Override
    public DropTargetListener createDropTargetListener(AbstractDrawingNode node,
                                                       List<ChildDrawingNode> children,
                                                       List<DropTargetListener> dropTargetListeners) {
        return null;
    }

    @Override
    public MouseEvent createRepostMouseEvent(MouseEvent latestMouseEvent) {
        // Throws rather than returning null, so any call fails at once with this message.
        throw new UnsupportedOperationException("Did not expect this to be called");
    }
}
