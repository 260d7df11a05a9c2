package com.zalvevio.plugins.editors.graphics.alignment;

import com.zalvevio.api.clc.editors.graphics.sequence.drawing.MousePositionRange;
import com.zalvevio.api.clc.graphics.AbstractGraphicsEditor;
import com.zalvevio.api.clc.graphics.framework.ClcMouseEvent;
import com.zalvevio.api.clc.graphics.framework.ClcScrollPane;
import com.zalvevio.api.free.editors.framework.MouseMode;
import com.zalvevio.plugins.editors.graphics.sequence.AlignmentPosition;
import com.zalvevio.plugins.editors.graphics.sequence.SequenceRange;

import java.awt.Cursor;
import java.awt.event.MouseEvent;

import javax.swing.event.MouseInputAdapter;

/**
 * Mouse handler that lets the user drag an endpoint of something within
 * an alignment display. Manages hit-testing of drag handles under the mouse
 * and provides basic functionality for cursor management and auto panning
 * during dragging.
 */
public abstract class AbstractEndpointMouseHandler extends MouseInputAdapter
{
    /**
     * Descriptor for one possible highlight (drag handle) target under the
     * mouse cursor.
     */
    public interface HighlightTarget
    {
        /**
         * @return the vertical position of this target, compared against the mouse y coordinate while dragging.
         */
        double getPosition();

        /**
         * @return the range whose endpoints are used while dragging this target.
         */
        SequenceRange getLocation();

        /**
         * @return the cursor to use when hovering over this target.
         */
        Cursor getCursor();

        /**
         * @return the tooltip to display when hovering over this target, or null if none.
         */
        String getTooltip();

        /**
         * @return status text to post when hovering over this target.
         */
        String getStatusText();
        
    }

    /**
     * Simple, immutable implementation of {@link HighlightTarget}.
     */
    public static class DefaultHighlightTarget implements HighlightTarget
    {
        /**
         * Immutable target with no tooltip and an empty status text; only the tooltip and status
         * text can be overridden.
         */
        private final double position;
        private final SequenceRange location;
        private final Cursor cursor;

        public DefaultHighlightTarget(double position, SequenceRange location, Cursor cursor)
        {
            this.position = position;
            this.location = location;
            this.cursor = cursor;
        }

        @Override
        public final double getPosition()
        {
            return position;
        }

        @Override
        public final SequenceRange getLocation()
        {
            return location;
        }

        @Override
        public final Cursor getCursor()
        {
            return cursor;
        }

        @Override
        public String getTooltip()
        {
            return null;
        }

        @Override
        public String getStatusText()
        {
            return "";
        }
    }

    /**
     * Supplies the mouse ranges, positions and editor this handler works with.
     */
    private final AlignmentMouseSupport host;

    /**
     * True only between a left-button press on a target and release, exit or reset.
     */
    private boolean dragging;
    /**
     * Target under the mouse, found while hovering and fixed for the length of a drag.
     */
    private HighlightTarget target;
    /**
     * Last real drag event and the auto-pan offsets seen with it, used to rebuild a position when
     * auto-panning calls mouseDragged with null.
     */
    private ClcMouseEvent lastEvent;
    private double lastAutoPanX;
    private double lastAutoPanY;

    /**
     * Construct an endpoint mouse handler.
     * 
     * @param host         The host.
     */
    public AbstractEndpointMouseHandler(AlignmentMouseSupport host)
    {
        this.host = host;
    }

    @Override
    public final void mouseMoved(MouseEvent event)
    {
        // The target found at press time must stay the same until release, so hovering is ignored
        // while dragging.
        if (dragging)
        {
            return;
        }

        if (isEnabled())
        {
            updateHover(event);
        }
        else
        {
            // Clearing the target makes updateHighlight drop this handler's highlight and mouse
            // mode.
            target = null;
            updateHighlight(event, false);
        }
    }

    private void updateHover(MouseEvent event)
    {
        MousePositionRange range = host.getMouseRange(event);
        if (range != null)
        {
            target = findTarget(range);
            updateHighlight(event, true);
        }
        else
        {
            target = null;
            updateHighlight(event, false);
        }
    }

    /**
     * Applies the current target to the editor: mouse mode, highlight, cursor, tooltip and status
     * text.
     */
    private void updateHighlight(MouseEvent event, boolean showTooltip)
    {
        if (target != null)
        {
            host.getEditor().setMouseMode(this, MouseMode.DRAG_SEQUENCE_TYPE_ENDPOINT_MODE);
            host.getEditor().highlightObject(this, target);
            ((AbstractGraphicsEditor) host.getEditor()).setCursor(target.getCursor());
            if (showTooltip && target.getTooltip() != null)
            {
                // The tooltip is placed 10 pixels right of and below the pointer.
                host.getEditor().setToolTip(this, event.getX() + 10, event.getY() + 10, target.getTooltip());
            }
            else
            {
                host.getEditor().removeToolTip(this);
            }
            host.getEditor().getManager().getMainFrame().postInformation(target.getStatusText());
        }
        else
        {
            // Only undoes the highlight if this handler set the mouse mode, so another handler's
            // mode is left alone.
            if (host.getEditor().isMouseModeSource(this))
            {
                host.getEditor().highlightObject(this, null);
                host.getEditor().setMouseMode(this, null);
                host.getEditor().removeToolTip(this);
                host.getEditor().getManager().getMainFrame().postInformation("");
            }
        }
    }

    @Override
    public final void mousePressed(MouseEvent event)
    {
        // A drag starts only with the left button while a target is under the mouse; any other
        // press clears dragging.
        dragging = target != null && event.getButton() == MouseEvent.BUTTON1;
        if (!dragging)
        {
            return;
        }
        // Passing false hides the tooltip for the length of the drag.
        updateHighlight(event, false);
        host.getEditor().getScrollPane().startAutoPan(event, this, -1);
    }

    @Override
    public final void mouseDragged(MouseEvent event)
    {
        if (!dragging)
        {
            return;
        }

        ClcScrollPane scrollPane = host.getEditor().getScrollPane();
        if (event == null)
        {
            // A null event is rebuilt from the last real event, shifted by how far auto-panning
            // has moved since then. Example: last x 100 with 30 panned then, 50 panned now, gives
            // x 120.
            event = new ClcMouseEvent(lastEvent, lastEvent.getDoubleX() + scrollPane.getAutoPanMovedX() - lastAutoPanX, lastEvent.getDoubleY() + scrollPane.getAutoPanMovedY() - lastAutoPanY);
        }
        else
        {
            scrollPane.setAutoPanDistances(event);
            lastEvent = (ClcMouseEvent) event;
            lastAutoPanX = scrollPane.getAutoPanMovedX();
            lastAutoPanY = scrollPane.getAutoPanMovedY();
        }

        updateHighlight(event, false);

        double y = ((ClcMouseEvent) event).getDoubleY();
        SequenceRange range = host.getPosition2(event);
        AlignmentPosition p1 = null;
        AlignmentPosition p2 = null;

        // Target above the mouse keeps its start and moves its end to the mouse range's end;
        // otherwise it keeps its end and moves its start.
        if (target.getPosition() < y)
        {
            p1 = target.getLocation().start;
            p2 = range.end;
        }
        else
        {
            p1 = target.getLocation().end;
            p2 = range.start;
        }
        moveEndpoint(target, p1, p2);

        host.getEditor().repaint();
    }

    @Override
    public final void mouseReleased(MouseEvent event)
    {
        if (!dragging)
        {
            return;
        }
        dragging = false;
        host.getEditor().getScrollPane().stopAutoPan();

        onRelease(target);
        // Rechecks the hover so the cursor and tooltip match whatever is under the pointer after
        // the drop.
        updateHover(event);
    }

    @Override
    public final void mouseExited(MouseEvent event)
    {
        // Leaving the component drops the target and any drag without calling onRelease.
        reset();
    }

    /**
     * @return true if the user is dragging an endpoint.
     */
    public final boolean isDragging()
    {
        return dragging;
    }

    /**
     * @return true if targets under the mouse should be looked up while moving.
     */
    protected abstract boolean isEnabled();

    /**
     * Reset the current target and drag status, the cursor position will not effect anything.
     */
    public void reset()
    {
        dragging = false;
        target = null;
        // The event may be null here because with no target updateHighlight never reads it.
        updateHighlight(null, false);
    }

    /**
     * @return the highlight target near the mouse cursor, or null when no target is near the cursor.
     */
    protected abstract HighlightTarget findTarget(MousePositionRange rangeAtMouseCursor);

    /**
     * Move the endpoint. This is called after updating the target, and while the mouse is dragged.
     * 
     * @param target The current target.
     * @param a      The endpoint of the target's range that is kept.
     * @param b      The position under the mouse.
     */
    protected abstract void moveEndpoint(HighlightTarget target, AlignmentPosition a, AlignmentPosition b);

    /**
     * Called from {@link #mouseReleased(MouseEvent)}, i.e. after all dragging has been performed.
     * 
     * @param target The current target.
     */
    protected void onRelease(HighlightTarget target)
    {
        // to be implemented by subclasses, default implementation does nothing
    }

}
