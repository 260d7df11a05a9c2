/*
 * Turns mouse events on an alignment display into a range selection, and leaves hit-testing,
 * cursors, anchors and the actual selection change to subclasses. mouseMoved records the hovered
 * range and the mouse mode it chose. mousePressed decides whether a drag starts and sets the
 * anchor range and its y coordinate. mouseDragged combines the anchor with the range under the
 * mouse and passes the two resulting endpoints to dragTo. mouseReleased ends the auto panning and
 * the simple-draw phase that the press started. The dragging flag is the shared state that gates
 * every step after a press.
 */
package com.zalvevio.plugins.editors.graphics.alignment;

import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.clc.editors.graphics.sequence.drawing.MousePositionRange;
import com.zalvevio.api.clc.graphics.AbstractGraphicsEditor;
import com.zalvevio.api.clc.graphics.framework.ClcMouseEvent;
import com.zalvevio.api.clc.graphics.framework.ClcScrollPane;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.free.editors.framework.MouseMode;
import com.zalvevio.plugins.editors.graphics.sequence.AlignmentPosition;
import com.zalvevio.plugins.editors.graphics.sequence.SequenceRange;

import java.awt.Cursor;
import java.awt.event.MouseEvent;

import javax.swing.event.MouseInputAdapter;

/**
 * Mouse handler for selecting a range by dragging in an alignment display.
 */
public abstract class AbstractSelectionMouseHandler extends MouseInputAdapter
{
    /**
     * Representation of a drag anchor position.
     */
    public static final class Anchor
    {
        /**
         * Y coordinate of the anchor, compared with the mouse y while dragging to decide which end
         * of the anchor range is kept.
         */
        private final double position;
        /**
         * Range whose start or end stays fixed while the selection is dragged.
         */
        private final SequenceRange location;

        public Anchor(double position, SequenceRange location)
        {
            this.position = position;
            this.location = location;
        }
    };


    private final AlignmentMouseSupport host;

    /**
     * Range under the mouse from the last mouseMoved call; mousePressed uses it to look up an
     * anchor.
     */
    private MousePositionRange hoverRange;
    /**
     * Mode this handler set while hovering, or null; mousePressed applies it again if the editor's
     * mode has changed since.
     */
    private MouseMode hoverMode;
    private boolean dragging = false;
    /**
     * Anchor of the current or last selection; it is kept after release, so a later shift-press
     * can extend from it.
     */
    private SequenceRange anchorLocation = null;
    private double anchorY = 0;
    /**
     * The last real drag event and the scroll pane's auto-pan distances at that moment, used to
     * build events while auto panning.
     */
    private ClcMouseEvent lastEvent;
    private double lastAutoPanX;
    private double lastAutoPanY;

    /**
     * Construct a selection mouse handler.
     * 
     * @param host         The host.
     */
    public AbstractSelectionMouseHandler(AlignmentMouseSupport host)
    {
        this.host = host;
    }

    @Override
    public final void mouseExited(MouseEvent e)
    {
        // Only the drag flag, the highlight and the mode are cleared; the anchor stays.
        dragging = false;
        host.getEditor().highlightObject(this, null);
        host.getEditor().setMouseMode(this, null);
    }

    @Override
    public final void mouseMoved(MouseEvent event)
    {
        if (dragging)
        {
            return;
        }
        // Hover handling runs only in these four modes, so modes set by other handlers are left
        // alone.
        MouseMode mode = host.getEditor().getMouseMode();
        if (mode == MouseMode.SELECT_MODE ||
            mode == MouseMode.DRAG_MODE ||
            mode == MouseMode.DRAG_SEQUENCE_TYPE_ENDPOINT_MODE ||
            mode == MouseMode.PLATFORM_DEFAULT_MODE)
        {
            hoverRange = host.getMouseRange(event);

            if (hoverRange == null)
            {
                host.getEditor().highlightObject(this, null);
                host.getEditor().setMouseMode(this, null);
                hoverMode = null;
            }
            else if (isOverDragHandle(hoverRange))
            {
                // Over a drag handle this handler claims DRAG_MODE, which isDragStart then
                // rejects, so a press there does not start a selection.
                host.getEditor().setMouseMode(this, MouseMode.DRAG_MODE);
                hoverMode = MouseMode.DRAG_MODE;
            }
            else
            {
                // A non-null cursor means the range can be dragged as an endpoint; otherwise the
                // range is still highlighted but the mode is released.
                Cursor cursor = getCursorFor(hoverRange);
                if (cursor != null)
                {
                    host.getEditor().highlightObject(this, hoverRange);
                    host.getEditor().setMouseMode(this, MouseMode.DRAG_SEQUENCE_TYPE_ENDPOINT_MODE);
                    ((AbstractGraphicsEditor)host.getEditor()).setCursor(cursor);
                    hoverMode = MouseMode.DRAG_SEQUENCE_TYPE_ENDPOINT_MODE;
                }
                else
                {
                    host.getEditor().highlightObject(this, hoverRange);
                    host.getEditor().setMouseMode(this, null);
                    hoverMode = null;
                }
            }
        }
    }

    @Override
    public void mousePressed(MouseEvent event)
    {
        // A press that does not start a drag leaves the anchor and the hover state untouched.
        dragging = isDragStart(event);
        if (!dragging)
        {
            return;
        }

        // Puts the hover mode back in case another handler changed the editor's mode between the
        // move and the press.
        if (hoverMode != null)
        {
            if (host.getEditor().getMouseMode() != hoverMode)
            {
                host.getEditor().setMouseMode(this, hoverMode);
            }
        }

        host.getEditor().getScrollPane().startAutoPan(event, this, -1);
        // The event is consumed here; simpleDrawStart is paired with simpleDrawEnd in
        // mouseReleased.
        event.consume();
        host.getEditor().getCanvas().simpleDrawStart();

        // Control or command press: the anchor is the range under the mouse and is selected at
        // once, without a refresh.
        if (Platform.isControlOrCommandDown(event))
        {
            anchorLocation = host.getPosition2(event);
            anchorY = ((ClcMouseEvent) event).getDoubleY();

            host.setPosition2(anchorLocation);
        }
        else if (event.isShiftDown() && anchorLocation != null)
        {
            // A shift press with an earlier anchor extends the selection by running the press
            // through mouseDragged, as if the mouse had moved there.
            host.refresh();
            this.mouseDragged(event);
        }
        else if (host.getEditor().getMouseMode() == MouseMode.DRAG_SEQUENCE_TYPE_ENDPOINT_MODE && hoverRange != null)
        {
            // Over a draggable endpoint the subclass supplies the anchor; if it returns null the
            // method stops with dragging still set and the previous anchor kept.
            Anchor anchor = findAnchor(hoverRange);
            if (anchor == null)
            {
                return;
            }
            anchorLocation = anchor.location;
            anchorY = anchor.position;
        }
        else
        {
            // Start a new selection
            anchorLocation = host.getPosition2(event);
            anchorY = ((ClcMouseEvent) event).getDoubleY();
            host.refresh();
        }
    }

    /**
     * Find the best cursor for the given range.
     * @param range The mouse range.
     * @return The cursor, or null.
     */
    protected abstract Cursor getCursorFor(MousePositionRange range);

    /**
     * Detect whether we are over a drag handle.
     * @param range The mouse range.
     * @return True if the mouse is over a drag handle.
     */
    protected abstract boolean isOverDragHandle(MousePositionRange range);

    /**
     * Find the anchor nearest the given range.
     * @param range The mouse range.
     * @return The anchor, or null. 
     */
    protected abstract Anchor findAnchor(MousePositionRange range);

    @Override
    public void mouseDragged(MouseEvent event)
    {
        if (!dragging)
        {
            return;
        }

        // Set when the call comes from auto panning with a null event; only in that case is a
        // repaint requested at the end.
        boolean auto = false;
        ClcScrollPane scrollPane = host.getEditor().getScrollPane();
        if (event == null)
        {
            auto = true;
            // Builds an event from the last real one, shifted by how far the view has auto-panned
            // since then. Example: a last event at x 100, with the auto-pan moved x at 20 then and
            // 35 now, gives x 115.
            event = new ClcMouseEvent(lastEvent, lastEvent.getDoubleX() + scrollPane.getAutoPanMovedX() - lastAutoPanX, lastEvent.getDoubleY() + scrollPane.getAutoPanMovedY() - lastAutoPanY);
        }
        else
        {
            scrollPane.setAutoPanDistances(event);
            lastEvent = (ClcMouseEvent) event;
            lastAutoPanX = scrollPane.getAutoPanMovedX();
            lastAutoPanY = scrollPane.getAutoPanMovedY();
        }

        double y = ((ClcMouseEvent) event).getDoubleY();
        SequenceRange range = host.getPosition2(event);
        AlignmentPosition p1 = null;
        AlignmentPosition p2 = null;
        // If the mouse is below the anchor, the anchor's start is kept and the selection extends
        // to the end of the range under the mouse; at or above it, the anchor's end is kept and
        // the selection extends to the range's start.
        if (anchorY < y)
        {
            p1 = anchorLocation.start;
            p2 = range.end;
        }
        else
        {
            p1 = anchorLocation.end;
            p2 = range.start;
        }

        // When the anchor spans more than one position and the mouse is back on exactly that
        // range, the view is refreshed and dragTo is skipped.
        if (anchorLocation.start.position != anchorLocation.end.position)
            if (anchorLocation.equals(range))
            {
                host.refresh();
                return;
            }

        dragTo(p1, p2);

        if (auto)
        {
            host.getEditor().repaint();
        }
    }

    /**
     * Set the new selection range between the two given points.
     * @param p1 New start point.
     * @param p2 New end point.
     */
    protected abstract void dragTo(AlignmentPosition p1, AlignmentPosition p2);

    @Override
    public void mouseReleased(MouseEvent event)
    {

        if (!dragging)
        {
            return;
        }
        dragging = false;
        host.getEditor().getScrollPane().stopAutoPan();
        host.getEditor().getCanvas().simpleDrawEnd();
    }

    /**
     * Detect whether the user pressed the mouse to start a drag for range selection.
     */
    private boolean isDragStart(MouseEvent event)
    {
        SequenceTypeEditor editor = host.getEditor();
        // A drag starts only on a left-button press that is not a popup trigger, and only if the
        // editor itself owns the mouse mode with SELECT_MODE as its base mode, or this handler
        // owns it in any mode except DRAG_MODE.
        return event.getButton() == MouseEvent.BUTTON1 &&
               !event.isPopupTrigger() &&
                (editor.isMouseModeSource(editor) && editor.getBaseMouseMode() == MouseMode.SELECT_MODE ||
                 editor.isMouseModeSource(this) && editor.getMouseMode() != MouseMode.DRAG_MODE);
    }

    /**
     * @return True if a drag is in progress.
     */
    public boolean isDragging()
    {
        return dragging;
    }
}
