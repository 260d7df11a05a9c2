/*
 * Declares a drawing surface that holds root drawing nodes, repaints one layer at a time, reports
 * its size, bounds and zoom factor, and paints onto a Graphics, returning a DrawingResult.
 */
package com.zalvevio.api.clc.graphics.framework;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;

public interface CanvasIF {

    void repaint(DrawingLayer drawingLayer);

    void addChild(RootDrawingNode rootDrawingNode);

    void removeChild(RootDrawingNode rootDrawingNode);

    Component getRootComponent();

    double getZoomFactor();

    int getWidth();

    int getHeight();

    DrawingResult paint(Graphics g);

    Rectangle getBounds();

}
