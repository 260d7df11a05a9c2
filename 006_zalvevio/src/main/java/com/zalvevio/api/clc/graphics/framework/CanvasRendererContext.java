/*
 * Extends the drawing context with the canvas services a renderer uses: the application context,
 * canvas mouse listeners, zoom factor, view bounds, repaint requests, bracketing of simple draws
 * and model updates, and access to the editor model.
 */
package com.zalvevio.api.clc.graphics.framework;

import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.graphics.DrawingContext;
import com.zalvevio.api.clc.graphics.GraphicsEditorModel;

import java.awt.event.MouseListener;
import java.util.List;

public interface CanvasRendererContext extends DrawingContext {
    ApplicationContext getApplicationContext();
    boolean hasExactlyOneHorizontalAndVerticalViewBound();
    void addCanvasMouseListener(MouseListener mouseListener);
    void removeCanvasMouseListener(MouseListener mouseListener);
    double getCanvasZoomFactor();
    int getMainHorizontalViewBounds();
    int getMainVerticalViewBounds();
    List<? extends ViewBoundsIF> getHorizontalViewBoundsList();
    List<? extends ViewBoundsIF> getVerticalViewBoundsList();
    void repaint();
    void repaintCanvasDirect();
    void simpleCanvasDrawStart();
    void simpleCanvasDrawEnd();
    boolean isValid();
    void startModelUpdateBlock();
    void endModelUpdateBlock();
    GraphicsEditorModel getEditorModel();
}
