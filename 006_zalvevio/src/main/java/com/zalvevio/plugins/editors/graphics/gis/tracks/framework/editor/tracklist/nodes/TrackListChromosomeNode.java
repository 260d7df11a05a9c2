package com.zalvevio.plugins.editors.graphics.gis.tracks.framework.editor.tracklist.nodes;

import com.zalvevio.api.base.math.misc.DoubleDouble;
import com.zalvevio.api.clc.framework.datatransfer.TrackDataFlavor;
import com.zalvevio.api.clc.framework.datatransfer.TrackTransferable;
import com.zalvevio.api.clc.framework.print.PrintTools;
import com.zalvevio.api.clc.graphics.framework.AbstractDrawingNode;
import com.zalvevio.api.clc.graphics.framework.ClcDropTargetDragEvent;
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
import com.zalvevio.plugins.editors.graphics.gis.tracks.framework.editor.tracklist.TrackListCanvasRendererContext;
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
import java.awt.dnd.InvalidDnDOperationException;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.event.MouseInputAdapter;
import javax.swing.event.MouseInputListener;

/**
 * Drawing node which renders the tracks of a track list under a single chromosome.
 *
 * @see TrackListChromosomeRendererPresentationModel
 */
public class TrackListChromosomeNode extends AbstractChromosomeNode implements TrackListChromosomeRenderer {
	
	/**
	 * The vertical separation between tracks
	 */
	private static final double TRACK_SEPARATOR = 5;
	/**
	 * The allowed difference between the Y position of the mouse and the bottom of a track for which it
	 * is considered registered as a resize event.
	 */
	private static final double RESIZE_TRACK_RANGE = 5;
	/**
	 * Contains model for rendering this node
	 */
	private final TrackListChromosomeRendererPresentationModel model;
	/**
	 * The context used to create this node
	 */
	private final TrackListCanvasRendererContext canvasRendererContext;
	/**
	 * Context for updating the active object and status information
	 */
	private final ActiveRenderingContext activeContext;
	/**
	 * Renderers for the tracks
	 */
	private final List<TrackNode> children = new ArrayList<TrackNode>();
	/**
	 * Helper class for rendering stamps used to indicate highlighting
	 */
	private final BackgroundStamp backgroundStamp;
	/**
	 * The currently active graphics rendering context
	 */
	private Graphics2D g2d;
	/**
	 * The start coordinate of the currently rendered graphics
	 */
	private int start;
	/**
	 * The end coordinate of the currently rendered graphics
	 */
	private int end;
	/**
	 * The offset of the currently rendered graphics from the start
	 */
	private double offset;
	/**
	 * Listener for dragging of tracks
	 */
	private MouseInputListener dragGestureRecognizer;
	
	public TrackListChromosomeNode(ActiveRenderingContext activeContext,
			TrackListChromosomeRendererPresentationModel model, RendererConfiguration config,
			TrackListCanvasRendererContext canvasRendererContext, TrackEditorModel editorModel) {
		super(config, editorModel);
		this.model = model;
		this.canvasRendererContext = canvasRendererContext;
		this.activeContext = activeContext;
		this.backgroundStamp = new BackgroundStamp();
		// Resizing of tracks
		addMouseInputListener(new ResizeMouseInputListener());
		// The listener for drag-and-drop into this node
		DataFlavor dataFlavor = new TrackDataFlavor(model.getGenome());
		addDropTargetListener(
				canvasRendererContext.decorateWithVerticalPan(
						new ChromosomeNodeDropTargetListener(dataFlavor),
						dataFlavor)
		);
	}
	
	@Override
	protected void setParent(AbstractDrawingNode parent) {
		super.setParent(parent);
		// The listener for dragging track nodes *out* is added here because the canvas is required to
		// instantiate it.
		if (canvasRendererContext.isDragAndDropSupported()) {
			// getComponent() needs the parent that was just set, so the recognizer cannot be
			// created in the constructor. Without drag-and-drop support, a no-op listener keeps
			// removeParent symmetric.
			dragGestureRecognizer = new ChromosomeNodeDragGestureRecognizer(getComponent());
		} else {
			dragGestureRecognizer = new MouseInputAdapter() {};
		}
		addMouseInputListener(dragGestureRecognizer);
	}
	
	@Override
	protected void removeParent() {
		super.removeParent();
		// This removes the listener added in setParent, so re-parenting does not stack
		// recognizers.
		removeMouseInputListener(dragGestureRecognizer);
	}
	
	@Override
	public void doLayout() {
		model.layout(this, scaleX);
	}
	
	@Override
	protected DrawingResult internalDraw(Graphics2D g2d, boolean drawOutline, DrawingLayer drawingLayer, int start, int end, double offset) {
		// The graphics, range and offset are kept in fields so that drawFrame, highlightTrack and
		// highlightTrackSeparator can stamp onto the same graphics when model.render calls back
		// into this node. They hold only the values of the latest draw.
		this.g2d = g2d;
		this.start = start;
		this.end = end;
		this.offset = offset;
		
		return model.render(this, drawOutline, drawingLayer, start, end);
	}
	
	@Override
	public void drawFrame(int index, Color lineColor, Color fillColor) {
		TrackNode child = children.get(index);
		backgroundStamp.stampFullAreaOfChild(g2d, this, child, start, end, offset,
				lineColor, fillColor);
	}
	
	@Override
	public void highlightTrack(int index, Color color) {
		TrackNode child = children.get(index);
		backgroundStamp.stampFullAreaOfChild(g2d, this, child, start, end, offset, color, color);
	}
	
	@Override
	public void highlightTrackSeparator(int index, Color color) {
		// An index from 0 to size-1 highlights the top of that track. An index equal to size means
		// the slot after the last track and is drawn at the bottom of the last track.
		if (index < children.size()) {
			TrackNode child = children.get(index);
			backgroundStamp.highlightChildTop(g2d, this, child, start, end, offset, color, 1);
		} else {
			TrackNode child = children.get(children.size() - 1);
			backgroundStamp.highlightChildBottom(g2d, this, child, start, end, offset, color, 1);
		}
	}
	
	@Override
	public void setTrackRenderers(List<TrackRenderer> trackRenderers) {
		Set<TrackRenderer> newRenderers = new HashSet<TrackRenderer>(trackRenderers);
		// New list -> regenerate
		if (!trackRenderers.equals(children)) {
			// Old renderers not in the new set are cleaned up
			for (TrackNode child : children) {
				if (!newRenderers.contains(child)) {
					child.cleanup();
				}
			}
			// And the children are replaced
			removeAllChildren();
			children.clear();
			for (TrackRenderer renderer : trackRenderers) {
				TrackNode child = (TrackNode) renderer;
				children.add(child);
				addChild(child);
			}
		}
		// With no tracks, the node collapses to zero height but keeps a minX of -50. Returning
		// here also keeps the layout loop below from running.
		if (children.isEmpty()) {
			setMinX(-50);
			setMinY(0);
			setMaxY(0);
			return;
		}
		// Tracks are now lined up from top to bottom
		double offsetY = 0;
		double minX = 0;
		for (TrackNode child : children) {
			child.doLayout();
			minX = Math.min(minX, child.getMinX());
			offsetY -= child.getMinY();
			child.setOffset(0, offsetY);
			offsetY += child.getMaxY();
			offsetY += TRACK_SEPARATOR;
		}
		// Add some rendering space for possibility to insert more tracks at the end.
		if (children.size() > 0) {
			// The extra 10 units below the last separator leave a drop area for appending tracks
			// after the last one.
			offsetY += 10;
		}
		setMinX(minX);
		setMaxY(offsetY);
	}
	
	public DoubleDouble getCoordinatesOf(int index) {
		// The offset shifts local bounds into node coordinates. Example: offset 10 with minY -10
		// and maxY 20 gives (0, 30).
		TrackNode child = children.get(index);
		double offset = child.getOffsetY();
		return new DoubleDouble(offset + child.getMinY(), offset + child.getMaxY());
	}
	
	@Override
	public double[] getVerticalPositionRanges(double start, double end, double maxHeight) {
		return PrintTools.getVerticalPositionRanges(children.toArray(new AbstractDrawingNode[0]), start, end, maxHeight);
	}
	
	@Override
	public void cleanup() {
		// Children are cleaned up before the model and the superclass.
		for (TrackNode child : children) {
			child.cleanup();
		}
		model.cleanup();
		super.cleanup();
	}
	
	/**
	 * Helper class that implements resizing of tracks by dragging the bottom of a track.
	 */
	private class ResizeMouseInputListener extends MouseInputAdapter {
		
		private HeightModel heightModel = null;
		private Property<Double> heightProperty = null;
		private boolean isResizing = false;
		private double resizingHeightAnchorValue = Double.NaN;
		private double resizingHeightYAnchor = Double.NaN;
		
		@Override
		public void mousePressed(MouseEvent e) {
			int index = getSubjectIndex(e);
			if (index < 0) return;
			initHeightModel(index);
			if (heightModel == null) return;
			ClcMouseEvent event = (ClcMouseEvent) e;
			isResizing = true;
			resizingHeightYAnchor = event.getDoubleY();
		}
		
		@Override
		public void mouseDragged(MouseEvent e) {
			if (!isResizing) return;
			ClcMouseEvent event = (ClcMouseEvent) e;
			// The new height is the height at hover time plus the vertical mouse travel, clamped
			// to the model's bounds. Example: a height of 100 pressed at y 200 and dragged to y
			// 230 gives 130.
			double dy = event.getDoubleY() - resizingHeightYAnchor;
			double newValue = resizingHeightAnchorValue + dy;
			newValue = Math.max(newValue, heightModel.getMinHeight());
			newValue = Math.min(newValue, heightModel.getMaxHeight());
			// The property is set only when the clamped value differs from the current one.
			if (newValue != heightProperty.getValue().doubleValue()) {
				heightProperty.setValue(newValue);
			}
			showHeight();
		}
		
		@Override
		public void mouseReleased(MouseEvent e) {
			if (isResizing) {
				hideHeight();
			}
			// Update the resize state for the current mouse position
			mouseMoved(e);
		}
		
		@Override
		public void mouseMoved(MouseEvent e) {
			int index = getSubjectIndex(e);
			if (0 <= index) {
				initHeightModel(index);
			} else {
				hideHeight();
			}
		}
		
		@Override
		public void mouseExited(MouseEvent e) {
			hideHeight();
		}
		
		/**
		 * Show information about changed height state
		 */
		private void showHeight() {
			activeContext.setMouseMode(this, MouseMode.DRAG_UP_DOWN_MODE);
			activeContext.setStatusInformation(this,
					String.format("Track height = %,.0f", heightProperty.getValue()));
		}
		
		/**
		 * Clear state height information
		 */
		private void hideHeight() {
			isResizing = false;
			activeContext.setMouseMode(this, null);
			activeContext.clearStatusInformation(this);
			heightModel = null;
			heightProperty = null;
			resizingHeightAnchorValue = Double.NaN;
			resizingHeightYAnchor = Double.NaN;
		}
		
		/**
		 * Initialize the height model for the given track
		 *
		 * @param index the index of the track whose height to adjust
		 */
		private void initHeightModel(int index) {
			heightModel = model.getHeightModelAtIndex(index);
			if (heightModel == null) {
				hideHeight();
			} else {
				heightProperty = heightModel.getProperties().getProperty("height", Double.class);
				resizingHeightAnchorValue = heightProperty.getValue().doubleValue();
				showHeight();
			}
		}
		
		/**
		 * Return the index at which to resize a track or -1 if none should be resized.
		 */
		private int getSubjectIndex(MouseEvent e) {
			ClcMouseEvent event = (ClcMouseEvent) e;
			// Resizing is offered in select mode, or while this listener itself owns the mouse
			// mode. showHeight switches the mode to DRAG_UP_DOWN_MODE, so without the second check
			// the next move would drop the resize state.
			if (activeContext.getMouseMode() == MouseMode.SELECT_MODE ||
					activeContext.isMouseModeSource(this)) {
				double y = event.getDoubleY();
				return resizeIndexAt(y);
			} else {
				return -1;
			}
		}
		
		/**
		 * Get the index of the track whose bottom is at y or -1 of no track is at that point.
		 *
		 * @param y the y to look for
		 * @return the index or -1 if none was found
		 */
		private int resizeIndexAt(double y) {
			final int n = children.size();
			// The match band is ±RESIZE_TRACK_RANGE around each track's bottom, and the first
			// match wins. Example: a bottom at 30 matches y from 25 to 35. With a separator of 5,
			// that band reaches the top of the next track.
			for (int i = 0; i < n; i++) {
				TrackNode child = children.get(i);
				double maxY = child.getOffsetY() + child.getMaxY();
				if (maxY - RESIZE_TRACK_RANGE <= y && y <= maxY + RESIZE_TRACK_RANGE) {
					return i;
				}
			}
			return -1;
		}
	}
	
	/**
	 * Handles dragging of tracks *within* this node
	 */
	private class ChromosomeNodeDragGestureRecognizer extends DragGestureRecognizer
			implements MouseListener, MouseInputListener {
		
		private static final long serialVersionUID = 1L;
		/**
		 * Track index from which the drag and drop event has been initiated.
		 */
		private int dragFromIndex = -1;
		/**
		 * Stores the point where the mouse was pressed, in order to compare for drag threshold.
		 */
		private Point mousePressedPoint;
		/**
		 * Has a DnD event already been initiated?
		 */
		private boolean isDragEventInitiated = false;
		/**
		 * Is the user dragging in the vertical direction?
		 * A drag is only initiated when the threshold is first exceeded vertically.
		 */
		private boolean isDraggingVertically = false;
		
		public ChromosomeNodeDragGestureRecognizer(Component component) {
			super(DragSource.getDefaultDragSource(), component, DnDConstants.ACTION_COPY);
		}
		
		@Override
		public void mousePressed(MouseEvent e) {
			double y = ((ClcMouseEvent) e).getDoubleY();
			int index = getMoveIndex(y);
			if (isInDraggableState() && index >= 0 &&
					e.getButton() == MouseEvent.BUTTON1) {
				// Any earlier gesture state and events are discarded before this press is recorded
				// as the first event.
				resetDrag();
				appendEvent(e);
				dragFromIndex = index;
				mousePressedPoint = e.getPoint();
			}
		}
		
		@Override
		public void mouseDragged(MouseEvent e) {
			if (isInDraggableState() && dragFromIndex >= 0 &&
					!isDragEventInitiated && isDragThresholdExceeded(e.getPoint())) {
				// X is tested before Y in isDragThresholdExceeded. A drag that passes the
				// threshold horizontally first, or in both directions at once, cancels the
				// gesture, so only vertical drags move tracks.
				if (!isDraggingVertically) {
					resetDrag();
				} else {
					appendEvent(e);
					// Once a drag is initiated, later drag events are ignored until resetDrag runs
					// from dragDropEnd or from the failure path below.
					initiateDrag();
					DragGestureEvent dragGestureEvent = new DragGestureEvent(this,
							DnDConstants.ACTION_COPY, e.getPoint(), events);
					try {
						dragSource.startDrag(dragGestureEvent, null,
								new TrackTransferable(model.getTrackForIndex(dragFromIndex)),
								new DragSourceAdapter() {
									
									@Override
									public void dragDropEnd(DragSourceDropEvent dsde) {
										resetDrag();
									}
								});
					} catch (InvalidDnDOperationException e1) {
						resetDrag();
						resetRecognizer();
					}
				}
			}
		}
		
		@Override
		public void mouseReleased(MouseEvent e) {
		}
		
		@Override
		public void mouseMoved(MouseEvent e) {
		}
		
		@Override
		public void mouseClicked(MouseEvent e) {
		}
		
		@Override
		public void mouseEntered(MouseEvent e) {
		}
		
		@Override
		public void mouseExited(MouseEvent e) {
		}
		
		/**
		 * Checks whether the current state allows for drag and drop.
		 *
		 * @return true if the recognizer should be worried about dragging now
		 */
		private boolean isInDraggableState() {
			return activeContext.getMouseMode() == MouseMode.SELECT_MODE;
		}
		
		private void initiateDrag() {
			isDragEventInitiated = true;
			model.setDragNode(dragFromIndex);
			repaint();
		}
		
		private void resetDrag() {
			resetRecognizer();
			isDragEventInitiated = false;
			isDraggingVertically = false;
			dragFromIndex = -1;
			model.setDragNode(-1);
			repaint();
		}
		
		/**
		 * Determine whether the dragged distance exceeds the threshold so the dnd drag should be initiated.
		 *
		 * @param mouseDragPoint the current mouse position.
		 * @return true if the threshold is exceeded
		 */
		private boolean isDragThresholdExceeded(Point mouseDragPoint) {
			if (mousePressedPoint == null) {
				return false;
			}
			// Exceeded X?
			if (Math.abs(mouseDragPoint.x - mousePressedPoint.x) > DragSource.getDragThreshold()) {
				return true;
			}
			// Exceeded Y?
			if (Math.abs(mouseDragPoint.y - mousePressedPoint.y) > DragSource.getDragThreshold()) {
				isDraggingVertically = true;
				return true;
			}
			return false;
		}
		
		/**
		 * Get the index of the track that should be moved at the given position.
		 *
		 * @param y the y coordinate to look for.
		 * @return the index of the node to move or -1 if none should be moved.
		 */
		private int getMoveIndex(double y) {
			for (int i = 0; i < children.size(); i++) {
				TrackNode child = children.get(i);
				// The bottom RESIZE_TRACK_RANGE strip is excluded so a press there resizes instead
				// of starting a move. Example: a track spanning 0..30 is movable for y strictly
				// between 0 and 25.
				if (y > child.getOffsetY() + child.getMinY() &&
						y < child.getOffsetY() + child.getMaxY() - RESIZE_TRACK_RANGE) {
					return i;
				}
			}
			return -1;
		}
		
		/**
		 * These stay empty because events arrive through the node's mouse listeners, not through
		 * listeners registered on the component.
		 */
		@Override
		protected void registerListeners() {
		}
		
		@Override
		protected void unregisterListeners() {
		}
	}
	
	/**
	 * Handles drop-items onto this node and into tracks underneath it
	 */
	private class ChromosomeNodeDropTargetListener extends DropTargetAdapter {
		
		private DataFlavor dataFlavor;
		
		/**
		 * Create a new drop target listener.
		 */
		public ChromosomeNodeDropTargetListener(DataFlavor dataFlavor) {
			super();
			this.dataFlavor = dataFlavor;
		}
		
		@Override
		public void dragEnter(DropTargetDragEvent dtde) {
			// Only transfers that offer this genome's track flavor are accepted, and always as a
			// copy.
			if (dtde.getCurrentDataFlavorsAsList().contains(dataFlavor)) {
				dtde.acceptDrag(DnDConstants.ACTION_COPY);
			} else {
				dtde.rejectDrag();
			}
		}
		
		@Override
		public void dragOver(DropTargetDragEvent dtde) {
			ClcDropTargetDragEvent event = (ClcDropTargetDragEvent) dtde;
			if (dtde.getCurrentDataFlavorsAsList().contains(dataFlavor)) {
				event.acceptDrag(DnDConstants.ACTION_COPY);
				int intersectionIndex = getIntersectionIndex(event.getDoubleY());
				model.setDropNodeIntersection(intersectionIndex);
				repaint();
			} else {
				event.rejectDrag();
			}
		}
		
		@Override
		public void dragExit(DropTargetEvent dte) {
			model.setDropNodeIntersection(-1);
			repaint();
		}
		
		@Override
		public void drop(DropTargetDropEvent dtde) {
			ClcDropTargetDropEvent event = (ClcDropTargetDropEvent) dtde;
			int intersectionIndex = getIntersectionIndex(event.getDoubleY());
			try {
				// An IOException leaves the track list unchanged. In every case, the finally block
				// clears the drop indicator and consumes the event.
				Track<?>[] tracks = (Track[]) event.getTransferable().getTransferData(dataFlavor);
				model.tracksDropped(tracks, intersectionIndex);
			} catch (UnsupportedFlavorException e) {
				throw new IllegalStateException("Attempted to drop unsupported item type");
			} catch (IOException e) {
				// Ignore
			} finally {
				model.setDropNodeIntersection(-1);
				event.consume();
			}
		}
		
		/**
		 * Get the index of the insertion point for the dragged item.
		 *
		 * @param y the y coordinate to look for.
		 * @return the index at which the dragged item would be inserted.
		 */
		private int getIntersectionIndex(double y) {
			// Find the proper intersection
			int intersectionIndex = -1;
			for (int i = 0; i < children.size(); i++) {
				TrackNode trackNode = children.get(i);
				if (y < trackNode.getFullOffsetY() + (trackNode.getMinY() + trackNode.getMaxY()) / 2) {
					intersectionIndex = i;
					break;
				}
			}
			// Still not found, then insert after the last track
			if (intersectionIndex < 0) {
				intersectionIndex = children.size();
			}
			return intersectionIndex;
		}
	}
}
