/*
 * Draws one track on a chromosome canvas and handles the mouse and drag-and-drop gestures on it.
 * The node holds a single TrackNode child and passes layout and rendering to a presentation model,
 * which calls back through the SingleTrackChromosomeRenderer methods. Below the track, the node's
 * height is padded with a strip; dragging in that strip rewrites the height property of the
 * model's HeightModel. When a parent with drag-and-drop support is attached, a vertical drag
 * exports the track, and tracks dropped on the node are opened as a new track list. internalDraw
 * caches the graphics and drawing range, so drawBackground only works when the model calls it
 * during render.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.framework.editor.track.nodes;

import com.zalvevio.api.base.math.misc.DoubleDouble;
import com.zalvevio.api.clc.framework.datatransfer.TrackDataFlavor;
import com.zalvevio.api.clc.framework.datatransfer.TrackTransferable;
import com.zalvevio.api.clc.framework.print.PrintTools;
import com.zalvevio.api.clc.graphics.framework.AbstractDrawingNode;
import com.zalvevio.api.clc.graphics.framework.ClcDropTargetDropEvent;
import com.zalvevio.api.clc.graphics.framework.ClcMouseEvent;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;
import com.zalvevio.api.clc.gui.binding.Property;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.context.ActiveRenderingContext;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.session.RendererConfiguration;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.stamps.BackgroundStamp;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.height.HeightModel;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.editors.framework.MouseMode;
import com.zalvevio.plugins.editors.graphics.gis.tracks.framework.editor.AbstractChromosomeNode;
import com.zalvevio.plugins.editors.graphics.gis.tracks.framework.editor.TrackEditorModel;
import com.zalvevio.plugins.editors.graphics.gis.tracks.framework.editor.track.SingleTrackCanvasRendererContext;
import com.zalvevio.plugins.editors.graphics.gis.tracks.framework.editor.track.SingleTrackCanvasRendererFactory;
import com.zalvevio.plugins.editors.graphics.gis.tracks.framework.track.TrackNode;
import com.zalvevio.plugins.editors.graphics.gis.tracks.framework.track.TrackRenderer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureRecognizer;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceAdapter;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;

import javax.swing.event.MouseInputAdapter;
import javax.swing.event.MouseInputListener;

public class SingleTrackChromosomeNode extends AbstractChromosomeNode implements SingleTrackChromosomeRenderer {

    /**
     * Height in canvas units of the resize handle. updateTrackRenderer adds it twice to maxY, and
     * isInsideResizeRegion treats the band from the track's bottom to this far below it as the
     * handle.
     */
    private static final double TRACK_HEIGHT_DRAG_HANDLE_EXT = 10;

    private final SingleTrackChromosomeRendererPresentationModel presentationModel;
    private final SingleTrackCanvasRendererContext canvasRendererContext;
    private final ActiveRenderingContext activeRenderingContext;
    private final BackgroundStamp backgroundStamp;
    private final SingleTrackCanvasRendererFactory canvasRendererFactory;
    /**
     * Stays null until updateTrackRenderer receives a non-null renderer, yet drawBackground,
     * cleanup, getCoordinatesOfTrack and the resize check all dereference it.
     */
    private TrackNode trackNode;
    /**
     * Written by internalDraw and kept afterwards, so drawBackground sees the range of the most
     * recent draw.
     */
    private Graphics2D g2d;
    private int start, end;
    private double offset;
    /**
     * Kept in a field so removeParent can remove the same instance that setParent added.
     */
    private MouseInputListener dragGestureRecognizer;

    public SingleTrackChromosomeNode(
            ActiveRenderingContext activeRenderingContext,
            SingleTrackChromosomeRendererPresentationModel presentationModel,
            RendererConfiguration rendererConfiguration,
            SingleTrackCanvasRendererContext canvasRendererContext,
            SingleTrackCanvasRendererFactory canvasRendererFactory,
            TrackEditorModel editorModel)
    {
        super(rendererConfiguration, editorModel);
        this.presentationModel = presentationModel;
        this.canvasRendererContext = canvasRendererContext;
        this.activeRenderingContext = activeRenderingContext;
        this.backgroundStamp = new BackgroundStamp();
        this.canvasRendererFactory = canvasRendererFactory;
        // The resize listener is registered once, for the node's whole life; the drag recognizer
        // instead follows the parent.
        addMouseInputListener(new ResizeMouseInputListener());
        addDropTargetListener(new ChromosomeNodeDropTargetListener());
    }

    @Override
    protected void setParent(AbstractDrawingNode parent) {
        super.setParent(parent);
        // Runs after super.setParent, so getComponent is read with the new parent in place. A
        // no-op adapter stands in when drag-and-drop is unsupported, so removeParent always has a
        // listener to remove.
        if (canvasRendererContext.isDragAndDropSupported()) {
            dragGestureRecognizer = new TrackDragGestureRecognizer(getComponent());
        } else {
            dragGestureRecognizer = new MouseInputAdapter() {};
        }
        addMouseInputListener(dragGestureRecognizer);
    }

    @Override
    protected void removeParent() {
        super.removeParent();
        removeMouseInputListener(dragGestureRecognizer);
    }

    @Override
    public void doLayout() {
        // scaleX is the inherited horizontal scale; the model decides when to call back into
        // updateTrackRenderer or doLayout.
        presentationModel.layout(this, scaleX);
    }

    @Override
    public void updateTrackRenderer(TrackRenderer renderer) {
        // A null renderer keeps the current child but collapses the vertical extent to zero.
        if (renderer == null) {
            setMinY(0.0);
            setMaxY(0.0);
        } else {
            // The child is replaced only when a different renderer arrives; an equal one is just
            // laid out again.
            if (!renderer.equals(trackNode)) {
                removeAllChildren();
                trackNode = (TrackNode) renderer;
                addChild(trackNode);
            }
            trackNode.doLayout();
            // Shifts the child so its top sits at y = 0. Example: a track with minY −5 and maxY 40
            // gets offset 5 and spans 0..45. maxY becomes 45 + 10 + 10 = 65, the resize band is
            // 45..55, and 55..65 is spare padding.
            trackNode.setOffset(0.0, -trackNode.getMinY());
            // Clamps minX to at most 0, so the node always includes the origin horizontally.
            setMinX(Math.min(0, trackNode.getMinX()));
            setMaxY(trackNode.getMaxY() - trackNode.getMinY() + TRACK_HEIGHT_DRAG_HANDLE_EXT + TRACK_HEIGHT_DRAG_HANDLE_EXT);
        }
    }

    @Override
    protected DrawingResult internalDraw(Graphics2D g2d, boolean drawOutline, DrawingLayer drawingLayer, int start, int end, double offset) {
        // Cached for drawBackground, which the presentation model calls from inside render.
        this.g2d = g2d;
        this.start = start;
        this.end = end;
        this.offset = offset;
        return presentationModel.render(this, drawOutline, drawingLayer, start, end);
    }

    @Override
    public void drawBackground(Color backgroundColor) {
        // Fills the child's full area using the range and offset cached by the latest
        // internalDraw.
        backgroundStamp.stampFullAreaOfChild(g2d, this, trackNode, start, end, offset, null, backgroundColor);
    }

    /**
     * Returns the track's vertical span in this node's coordinates. After updateTrackRenderer,
     * offsetY equals −minY, so the example above yields 0..45.
     */
    public DoubleDouble getCoordinatesOfTrack() {
        final double offset = trackNode.getOffsetY();
        return new DoubleDouble(offset + trackNode.getMinY(), offset + trackNode.getMaxY());
    }

    @Override
    public void cleanup() {
        // Releases the child first, then the presentation model, then the base node.
        trackNode.cleanup();
        presentationModel.cleanup();
        super.cleanup();
    }

    /**
     * A press inside the handle band starts a resize. Drags then write the pointer's Y, clamped to
     * the HeightModel's range, into the height property. A release, an exit, or a move out of the
     * band ends the resize. While active, the mouse mode is DRAG_UP_DOWN_MODE with this listener
     * as its source.
     */
    private class ResizeMouseInputListener extends MouseInputAdapter {

        /**
         * Filled lazily by the first isInsideResizeRegion call. showHeight depends on this, which
         * holds because every path to it passes that check or a press first.
         */
        private HeightModel heightModel = null;
        private Property<Double> heightProperty = null;
        private boolean isResizing = false;

        @Override
        public void mousePressed(MouseEvent e) {
            if (!isInsideResizeRegion(e)) {
                return;
            }
            showHeight();
            isResizing = true;
        }

        @Override
        public void mouseDragged(MouseEvent e) {
            if (!isResizing) {
                return;
            }
            // The pointer's Y in node coordinates becomes the height directly. Example: with
            // limits 10..500, a pointer at 620 sets 500 and one at 4 sets 10. The property is
            // written only when the value differs.
            double newValue = ((ClcMouseEvent)e).getDoubleY();
            newValue = Math.max(newValue, heightModel.getMinHeight());
            newValue = Math.min(newValue, heightModel.getMaxHeight());
            if (newValue != heightProperty.getValue()) {
                heightProperty.setValue(newValue);
            }
            showHeight();
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            // hideHeight clears isResizing; mouseMoved then shows the height again if the pointer
            // is still over the band.
            if (isResizing) {
                hideHeight();
            }
            mouseMoved(e);
        }

        @Override
        public void mouseMoved(MouseEvent e) {
            if (isInsideResizeRegion(e)) {
                showHeight();
            } else {
                hideHeight();
            }
        }

        @Override
        public void mouseExited(MouseEvent e) {
            hideHeight();
        }

        private void showHeight() {
            activeRenderingContext.setMouseMode(this, MouseMode.DRAG_UP_DOWN_MODE);
            // The %,.0f format rounds to a whole number with grouping, so 1234.6 shows as 1,235
            // (separators depend on the locale).
            activeRenderingContext.setStatusInformation(this, String.format("Track height = %,.0f", heightProperty.getValue()));
        }

        /**
         * Also ends any resize in progress, which is why leaving the node mid-drag stops resizing.
         */
        private void hideHeight() {
            isResizing = false;
            activeRenderingContext.setMouseMode(this, null);
            activeRenderingContext.clearStatusInformation(this);
        }

        private boolean isInsideResizeRegion(MouseEvent e) {
            if (heightModel == null) {
                heightModel = presentationModel.getHeightModel();
                heightProperty = heightModel.getProperties().getProperty("height", Double.class);
            }
            // The handle only responds in select mode, or when this listener set the current mode
            // itself (during its own resize). Any other gesture's mode blocks it.
            if (activeRenderingContext.getMouseMode() != MouseMode.SELECT_MODE && !activeRenderingContext.isMouseModeSource(this)) {
                return false;
            }
            double eventY = ((ClcMouseEvent)e).getDoubleY();
            final double nodeMaxY = trackNode.getOffsetY() + trackNode.getMaxY();
            // The band includes both edges: from the track's bottom to
            // TRACK_HEIGHT_DRAG_HANDLE_EXT below it.
            if (nodeMaxY <= eventY && eventY <= nodeMaxY + TRACK_HEIGHT_DRAG_HANDLE_EXT) {
                return true;
            }
            return false;
        }
    }

    ///////
    // Printing
    ///////

    @Override
    public double[] getVerticalPositionRanges(double start, double end, double pageHeight) {
        // Page breaks are computed from the track child alone, ignoring the handle padding.
        return PrintTools.getVerticalPositionRanges(new AbstractDrawingNode[]{trackNode}, start, end, pageHeight);
    }

    /**
     * Receives mouse events directly from the node, since registerListeners is empty. A drag
     * starts only in select mode, and only after the pointer passes the platform drag threshold
     * vertically before horizontally. Example with a threshold of 5 and a press at (100,100): a
     * drag to (103,108) starts an export, while a drag to (107,120) resets the gesture. Once
     * reset, the gesture stays dead until the next press.
     */
    private class TrackDragGestureRecognizer extends DragGestureRecognizer implements MouseListener, MouseInputListener {

        private static final long serialVersionUID = 1L;

        private boolean isDragEventInitiated = false;
        private Point mousePressedPoint;
        private boolean isDraggingVertically = false;

        public TrackDragGestureRecognizer(Component component) {
            super(DragSource.getDefaultDragSource(), component, DnDConstants.ACTION_COPY);
        }

        @Override
        public void mousePressed(MouseEvent e) {
            // In select mode any button starts recording; otherwise only button 1 does.
            // mouseDragged still requires select mode.
            if (!isInDraggableState()) {
                if (e.getButton() != MouseEvent.BUTTON1) {
                    return;
                }
            }
            // Clears leftover events and flags from any earlier gesture before recording this
            // press.
            resetDrag();
            appendEvent(e); // Record the press event as part of the drag gesture.
            mousePressedPoint = e.getPoint();
        }

        @Override
        public void mouseDragged(MouseEvent e) {
            if (!isInDraggableState()) {
                return;
            }
            // After the drag has started, further drag events are ignored until a release or
            // dragDropEnd resets the recognizer.
            if (isDragEventInitiated) {
                return;
            }
            if (!isDragThresholdExceeded(e.getPoint())) {
                return;
            }
            if (!isDraggingVertically) {
                resetDrag(); 
                return;
            }
            // The trigger event joins the inherited events list, which the DragGestureEvent
            // carries. initiateDrag stops auto-pan before the system drag begins.
            appendEvent(e);
            initiateDrag();
            DragGestureEvent dragGestureEvent = new DragGestureEvent(this, DnDConstants.ACTION_COPY, e.getPoint(), events);
            // A null cursor leaves the choice to the drag source. The transferable wraps the
            // presentation model's track, and drop completion resets the recognizer.
            dragSource.startDrag(
                    dragGestureEvent,
                    null,
                    new TrackTransferable(presentationModel.getTrack()),
                    new DragSourceAdapter() {
                        @Override
                        public void dragDropEnd(DragSourceDropEvent dsde) {
                            resetDrag();
                        }
                    });
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            resetDrag();
        }

        @Override
        public void mouseMoved(MouseEvent e) {}

        @Override
        public void mouseClicked(MouseEvent e) {}

        @Override
        public void mouseEntered(MouseEvent e) {}

        @Override
        public void mouseExited(MouseEvent e) {}

        private boolean isInDraggableState() {
            return activeRenderingContext.getMouseMode() == MouseMode.SELECT_MODE;
        }

        private void initiateDrag() {
            isDragEventInitiated = true;
            activeRenderingContext.stopAutoPan();
        };

        private void resetDrag() {
            resetRecognizer();
            isDragEventInitiated = false;
            isDraggingVertically = false;
            mousePressedPoint = null;
        }

        private boolean isDragThresholdExceeded(Point mouseDragPoint) {
            if (mousePressedPoint == null) {
                return false;
            }
            // The x axis is checked first, so a move past the threshold on both axes counts as
            // horizontal and is abandoned.
            if (Math.abs(mouseDragPoint.x - mousePressedPoint.x) > DragSource.getDragThreshold()) {
                return true;
            }
            if (Math.abs(mouseDragPoint.y - mousePressedPoint.y) > DragSource.getDragThreshold()) {
                isDraggingVertically = true;
                return true;
            }
            return false;
        }

        /**
         * Listener registration is a no-op because the node forwards events to this recognizer.
         */
        @Override
        protected void registerListeners() {}

        @Override
        protected void unregisterListeners() {}
    }

    /**
     * Accepts only drags that offer the TrackDataFlavor for this track's genome; accepted drags
     * repaint on every dragOver and again on exit.
     */
    private class ChromosomeNodeDropTargetListener extends DropTargetAdapter {

        /**
         * Built while the node's constructor runs, so it relies on presentationModel having been
         * assigned before this listener is created.
         */
        private DataFlavor dataFlavor = new TrackDataFlavor(presentationModel.getTrack().getGenome());

        @Override
        public void dragEnter(DropTargetDragEvent dtde) {
            if (dtde.getCurrentDataFlavorsAsList().contains(dataFlavor)) {
                dtde.acceptDrag(DnDConstants.ACTION_COPY);
            } else {
                dtde.rejectDrag();
            }
        }

        @Override
        public void dragOver(DropTargetDragEvent dtde) {
            if (dtde.getCurrentDataFlavorsAsList().contains(dataFlavor)) {
                dtde.acceptDrag(DnDConstants.ACTION_COPY);
                repaint();
            } else {
                dtde.rejectDrag();
            }
        }

        @Override
        public void dragExit(DropTargetEvent dte) {
            repaint();
        }

        @Override
        public void drop(DropTargetDropEvent dtde) {
            // Assumes the framework delivers its own ClcDropTargetDropEvent subtype.
            ClcDropTargetDropEvent event = (ClcDropTargetDropEvent) dtde;
            try {
                // The dropped Track array goes to a fresh open-track-list handler, which creates
                // and opens a list from it.
                canvasRendererFactory.createOpenTrackListHandler().createAndOpenTrackList((Track[]) event.getTransferable().getTransferData(dataFlavor));
            } catch (UnsupportedFlavorException ex) {
                throw new IllegalStateException("Attempted to drop unsupported item type");
            } catch (IOException e) {
                // Do nothing for IO exceptions
            } finally {
                // The event is consumed on every path, including when an exception is thrown.
                event.consume();
            }
        }
    }
}
