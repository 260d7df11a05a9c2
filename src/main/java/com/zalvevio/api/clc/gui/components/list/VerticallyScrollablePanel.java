/*
 * Implements Scrollable so a JScrollPane asks the panel, rather than its own defaults, how far to
 * scroll and whether to stretch it; children go into the BorderLayout set by the constructor.
 */
package com.zalvevio.api.clc.gui.components.list;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JPanel;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;

/**
 * A panel with a BorderLayout that, inside a scroll pane, always gets the width of the viewport
 * and scrolls vertically only.
 */
public class VerticallyScrollablePanel extends JPanel implements Scrollable {

    private static final long serialVersionUID = 1L;

    /**
     * Pixels moved per arrow click or wheel step, the same for both orientations and directions.
     */
    private static final int UNIT_INCREMENT = 16;

    public VerticallyScrollablePanel() {
        super(new BorderLayout());
    }

    @Override
    public Dimension getPreferredScrollableViewportSize() {
        return getPreferredSize();
    }

    @Override
    public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
        return UNIT_INCREMENT;
    }

    /**
     * A block step is one full visible page: its height when scrolling vertically, its width
     * otherwise.
     */
    @Override
    public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
        return orientation == SwingConstants.VERTICAL ? visibleRect.height : visibleRect.width;
    }

    /**
     * Tracking the width makes the viewport size the panel to its own width, so no horizontal
     * scrolling is needed.
     */
    @Override
    public boolean getScrollableTracksViewportWidth() {
        return true;
    }

    /**
     * Not tracking the height lets the panel grow taller than the viewport, which is what makes
     * vertical scrolling possible.
     */
    @Override
    public boolean getScrollableTracksViewportHeight() {
        return false;
    }
}
