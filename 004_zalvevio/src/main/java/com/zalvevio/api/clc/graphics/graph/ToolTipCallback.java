package com.zalvevio.api.clc.graphics.graph;

import java.awt.event.MouseEvent;

/**
 * The callback object used for tool tips.
 */
public interface ToolTipCallback {

    /**
     * Compute mouse position right now
     *
     * @param e the mouse event
     * @return mouse position at this time
     */
    public RelativeMousePosition getMousePosition(MouseEvent e);

    /**
     * Request that a tool tip should be drawn.
     *
     * @param source the source of the tool tip
     * @param x mouse position
     * @param y mouse position
     * @param tip the text to be shown
     */
    public void setToolTip(Object source, double x, double y, String tip);

    /**
     * Request that a tool tip should possibly be removed.
     *
     * @param source may or may not be active
     */
    public void removeToolTip(Object source);
}
