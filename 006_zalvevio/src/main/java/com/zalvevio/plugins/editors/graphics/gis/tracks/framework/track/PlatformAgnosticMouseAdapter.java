/*
 * Translates Swing mouse callbacks into AgnosticMouseHandler calls that carry the event's
 * double-precision coordinates. Moves and clicks are forwarded only for ClcMouseEvent instances.
 * Popup triggers are checked on both press and release, because platforms differ in which of the
 * two reports the trigger. Every exit is passed on as a leave.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.framework.track;

import com.zalvevio.api.clc.editors.graphics.sequence.AgnosticMouseHandler;
import com.zalvevio.api.clc.graphics.framework.ClcMouseEvent;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import javax.swing.event.MouseInputAdapter;

/**
 *
 * PlatformAgnosticMouseAdapter class.
 *
 */
public class PlatformAgnosticMouseAdapter extends MouseInputAdapter {

    private AgnosticMouseHandler handler;

    /**
     * Creates a new instance of the platform agnostic mouse handler
     *
     * @param handler a {@link com.zalvevio.api.clc.editors.graphics.sequence.AgnosticMouseHandler} object.
     */
    public PlatformAgnosticMouseAdapter(AgnosticMouseHandler handler) {
        this.handler = handler;
    }

    /**
     * Forwards a move to the handler; holding shift shows the tooltip immediately.
     */
    private void handleMouseMoved(ClcMouseEvent event) {
        int tooltipX = event.getX() + 15;
        int tooltipY = event.getY() + 15;
        // Holding shift during a move asks the handler to show the tooltip at once. The tooltip
        // position is 15 pixels right of and below the pointer.
        boolean immediately = (event.getModifiersEx() & InputEvent.SHIFT_DOWN_MASK) != 0;
        handler.handleMouseMove(event.getDoubleX(), event.getDoubleY(), tooltipX, tooltipY, immediately);
    }

    /** {@inheritDoc} */
    @Override
    public void mouseMoved(MouseEvent e) {
        if (e instanceof ClcMouseEvent) {
            ClcMouseEvent event = (ClcMouseEvent) e;
            handleMouseMoved(event);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void mouseClicked(MouseEvent e) {
        if (e instanceof ClcMouseEvent) {
            ClcMouseEvent event = (ClcMouseEvent) e;
            double x = event.getDoubleX();
            double y = event.getDoubleY();
            // A click count of exactly 2 is a double click; counts of 1, 3 or more go to
            // handleMouseClick.
            boolean doubleClick = e.getClickCount() == 2;
            if (doubleClick) {
                handler.handleMouseDoubleClick(x, y);
            } else {
                handler.handleMouseClick(x, y);
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public void mousePressed(MouseEvent e) {
        // Non-trigger presses return early, so only popup gestures reach invokePopup.
        if (!e.isPopupTrigger()) {
            return;
        }
        invokePopup(e);
    }

    /** {@inheritDoc} */
    @Override
    public void mouseReleased(MouseEvent e) {
        if (!e.isPopupTrigger()) {
            return;
        }
        invokePopup(e);
    }

    private void invokePopup(MouseEvent e) {
        ClcMouseEvent event = (ClcMouseEvent) e;
        double x = event.getDoubleX();
        double y = event.getDoubleY();
        handler.handlePopupTrigger(event, x, y);
    }

    /** {@inheritDoc} */
    @Override
    public void mouseExited(MouseEvent e) {
        handler.handleMouseLeave();
    }
}
