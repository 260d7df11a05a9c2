/*
 * Shows a canvas through a grid of panes in a Swing panel: one view for each pair of horizontal
 * and vertical ViewBounds, each pane scrolled by its own scroll bar. Mouse, wheel, key and drop
 * events are turned from panel pixels into canvas coordinates with position + (pixel - scroll bar
 * offset) / zoom, then either forwarded to the canvas dispatcher or used to scroll, pan, zoom
 * (stretch) or copy a region to the clipboard, depending on the mouse mode. Painting builds layers
 * in offscreen images, draws overlay nodes last, and can be suspended through a nesting counter.
 * The panel also exports canvas content for printing or SVG, saves and restores scroll positions,
 * and tells scale listeners when the scale fraction at the view centre changes.
 */
package com.zalvevio.api.clc.graphics.framework;

import com.zalvevio.api.base.math.misc.DoubleReference;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.graphics.ZoomConstants;
import com.zalvevio.api.clc.graphics.components.RectangleNode;
import com.zalvevio.api.clc.graphics.framework.print.PageCollection;
import com.zalvevio.api.clc.graphics.framework.print.PageView;
import com.zalvevio.api.clc.graphics.framework.print.PrintController;
import com.zalvevio.api.clc.graphics.framework.print.PrintParameters;
import com.zalvevio.api.clc.graphics.framework.print.SVGParameters;
import com.zalvevio.api.clc.print.PrintSetting;
import com.zalvevio.api.free.actions.framework.toolbar.ClipBoardAction;
import com.zalvevio.api.free.actions.framework.toolbar.ClipComponent;
import com.zalvevio.api.free.editors.framework.MouseMode;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.TransferHandler;
import javax.swing.event.MouseInputAdapter;
import javax.swing.event.MouseInputListener;

import org.apache.batik.svggen.SVGGraphics2D;

/**
 * 
 * Replacement for JScrollPane.
 *
 */
public class ClcScrollPane extends JPanel implements ClipComponent {

    /**
     * Single-layer set used for one-pass drawing. paint compares drawingLayers against this exact
     * instance with !=, so only this object selects the flattened path; an equal set built
     * elsewhere still takes the layered path.
     */
    private static final Set<DrawingLayer> FLATTENED_DRAWING = EnumSet.of (DrawingLayer.FLATTENED);
    
    private static final long serialVersionUID = -1627636228398852353L;
    
    /**
     * Keys under which getState stores the per-pane positions and weights and setState reads them
     * back.
     */
    private static final String KEY_HORIZONTAL_POSITIONS = "horizontalPositions";
    private static final String KEY_VERTICAL_POSITIONS = "verticalPositions";
    private static final String KEY_HORIZONTAL_WEIGHTS = "horizontalWeights";

    private static final String KEY_VERTICAL_WEIGHTS = "verticalWeights";

    /**
     * Period of the auto-pan timer in milliseconds. AutoPanListener also divides by it twice to
     * turn a pixel distance into a time-scaled step.
     */
    private static final int PAN_TIMER_DELAY = 10;

	static final double MAX_SCALE = 2.0;

	static final double MIN_SCALE = 0.1;

    private ClcCanvas canvas;
    /**
     * One view per (vertical, horizontal) bounds pair, in row-major order: every horizontal pane
     * of the first vertical pane comes first. Rebuilt by setViewsFromScrollBars each time the
     * limits change.
     */
    private List<ClcCanvasView>views;
	private List<ViewBounds>boundsListX;
	private List<ViewBounds>boundsListY;
	/**
	 * Nodes drawn above all layers on every paint, such as the rubber-band rectangles of the
	 * stretch and export listeners.
	 */
	private List<ChildDrawingNode> overLayDrawables;
    /**
     * Last cursor given to setCursor. It is kept so that views created later by
     * setViewsFromScrollBars get the same cursor.
     */
    private Cursor cursor = null;
    private MouseInputListener panListener;
    private MouseInputListener stretchListener;
    private MouseInputListener exportGraphicsToClipboardListener;
	private AutoPanListener autoPanListener;
    private Timer panTimer;
    /**
     * Panes that keyboard scrolling acts on. They are set by a mouse press, by wheel scrolling, by
     * a horizontal scroll bar's wheel listener, and by default to the last pane of each axis.
     */
    private ViewBounds currentBoundsX;
    private ViewBounds currentBoundsY;
    private MouseInputListener parentMouseListener;
    private MouseMode mouseMode;
    private boolean reserveSpaceForHorizontalScrollBars;
	private boolean reserveSpaceForVerticalScrollBars;
	/**
	 * Nesting depth of startSuspendDrawing calls. While it is above zero, paint only clears the
	 * panel.
	 */
	private int suspendDrawingLevel;
    
    private Set<DrawingLayer> drawingLayers = FLATTENED_DRAWING;
    private DrawingLayer defaultDrawingLayer = DrawingLayer.FLATTENED;
    /**
     * Layer requested by repaint calls since the last paint, keeping the one declared earliest in
     * DrawingLayer. paint resets it to null in its finally block.
     */
    private DrawingLayer requestedDrawingLayer = null;
    /**
     * Non-null only while drawLayer is running, so that views can ask getDrawingLayer which layer
     * they are drawing.
     */
    private DrawingLayer currentDrawingLayer = null;
	private ClipComponent clipComponentStrategy;
	/**
	 * Pointer position of the last Ctrl/Command wheel zoom. Null means the next wheel zoom starts
	 * a new stretch. Key release and plain wheel scrolling clear it.
	 */
	private Point isZoomingWithMouseWheelPoint;
    
    /**
     * Creates one pane per axis with no scroll limits in either direction, and reserves no space
     * for scroll bars that are hidden.
     */
    public ClcScrollPane(final ClcCanvas canvas){
        this (canvas,
                /* initialize with unlimited scrolling */
                new double[] {
                        Double.NEGATIVE_INFINITY,
                        Double.POSITIVE_INFINITY
                },
                new double[] {
                        Double.NEGATIVE_INFINITY,
                        Double.POSITIVE_INFINITY
                },
                false, false);
    }

    public ClcScrollPane(final ClcCanvas canvas,
            final double [] horizontalLimits,
            final double [] verticalLimits) {
        // Creates the panes from limit pairs without reserving scroll bar space. See
        // setLimits(double[], double[]) for how the pairs are read.
        this (canvas, horizontalLimits, verticalLimits, false, false);
    }

    /**
     *
     * @param reserveSpaceForVerticalScrollBars whether space will be reserved for the vertical scroll bars,
     * even if they are invisible at some point.
     * @param reserveSpaceForHorizontalScrollBars whether space will be reserved for the horizontal scroll bars,
     * even if they are invisible at some point.
	 */
    public ClcScrollPane(final ClcCanvas canvas,
    		final double [] horizontalLimits,
            final double [] verticalLimits,
            boolean reserveSpaceForHorizontalScrollBars, boolean reserveSpaceForVerticalScrollBars){
       
    	// Binds the toolbar clipboard keys to Swing's standard transfer actions, which work
    	// through this component's TransferHandler. setTransferHandler is final below, and clip
    	// rules come from clipComponentStrategy.
    	getActionMap().put(ClipBoardAction.KEYID_COPY, TransferHandler.getCopyAction());
        getActionMap().put(ClipBoardAction.KEYID_CUT, TransferHandler.getCutAction());
        getActionMap().put(ClipBoardAction.KEYID_PASTE, TransferHandler.getPasteAction());
    	
    	setBackground(Color.WHITE);
        
    	this.canvas = canvas;
        this.reserveSpaceForHorizontalScrollBars = reserveSpaceForHorizontalScrollBars;
		this.reserveSpaceForVerticalScrollBars = reserveSpaceForVerticalScrollBars;
        // The canvas dispatcher is fetched once. The wheel, mouse and drop listeners below forward
        // translated events to this same instance.
        final AbstractGraphicsMouseListener mouseInputDispatcher = canvas.getMouseInputDispatcher();
        
        // Records which panes lie under the pointer on any press, so that arrow and page keys
        // later scroll the pane the user last clicked in.
        this.addMouseListener(new MouseAdapter() {
        	@Override
            public void mousePressed(MouseEvent event){
        		currentBoundsX = getBoundsX(event);
                currentBoundsY = getBoundsY(event);
            }
        });
        
        this.addKeyListener(new KeyAdapter() {
        	@Override
            public void keyReleased(KeyEvent e) {
        		// Releasing any key ends the current wheel-zoom stretch, so the next Ctrl/Command
        		// wheel step starts a new one even if the pointer has not moved.
        		isZoomingWithMouseWheelPoint = null;
            }
        	
        	@Override
            public void keyPressed(KeyEvent e) {
                // Returns when no pane has been chosen yet. The values are null only if the panel
                // has no panes.
                if (currentBoundsX == null && currentBoundsY == null){
                    return;
                }
                // Keys with Shift, Alt or Ctrl/Command held are left for other handlers and do not
                // scroll.
                if (e.isShiftDown() || e.isAltDown() || Platform.isControlOrCommandDown(e)){
                    return;
                }
                // AND NOT CONTROL OR ALT...
                if (e.getKeyCode() == KeyEvent.VK_RIGHT){
                    // Arrow keys move the position by getStepAmount (15 by default) in canvas
                    // units. Right and down increase the position, so the content moves left or up
                    // on screen.
                    currentBoundsX.setPosition(currentBoundsX.getPosition()+getStepAmount());
                } else if (e.getKeyCode() == KeyEvent.VK_LEFT){
                        currentBoundsX.setPosition(currentBoundsX.getPosition()-getStepAmount());
                } else if (e.getKeyCode() == KeyEvent.VK_DOWN){
                    currentBoundsY.setPosition(currentBoundsY.getPosition()+getStepAmount());
                } else if (e.getKeyCode() == KeyEvent.VK_UP){
                    currentBoundsY.setPosition(currentBoundsY.getPosition()-getStepAmount());
                } else if (e.getKeyCode() == KeyEvent.VK_PAGE_DOWN){
                    // Page keys move by one visible height less one step, so one step of content
                    // stays visible across the page. Only the vertical pane is paged.
                    currentBoundsY.setPosition(currentBoundsY.getPosition()+getBlockAmount(currentBoundsY));
                } else if (e.getKeyCode() == KeyEvent.VK_PAGE_UP){
                    currentBoundsY.setPosition(currentBoundsY.getPosition()-getBlockAmount(currentBoundsY));
                } else if (e.getKeyCode() == KeyEvent.VK_HOME){
                    // Home and End jump the vertical pane to its minimum or maximum limit. The
                    // horizontal pane is not changed.
                    currentBoundsY.setPosition(currentBoundsY.getMinLimit());
                } else if (e.getKeyCode() == KeyEvent.VK_END){
                    currentBoundsY.setPosition(currentBoundsY.getMaxLimit());
                } else {
                    // Other keys return before the synthetic event and the repaint, so they cost
                    // nothing.
                    return;
                }
                // Sends a synthetic MOUSE_EXITED through this panel's own mouse listeners, which
                // include the forwarding listener, so the canvas drops any hover state for content
                // that has just moved out from under the pointer.
                processMouseEvent(new MouseEvent(ClcScrollPane.this,MouseEvent.MOUSE_EXITED,System.currentTimeMillis(),0,0,0,0,false));
                repaint();
            }
        });

        addMouseWheelListener(new MouseWheelListener() {
            
        	@Override
            public void mouseWheelMoved(MouseWheelEvent event) {
                // Ctrl/Command plus wheel zooms around the point under the pointer. Otherwise the
                // wheel scrolls vertically, Shift plus wheel scrolls horizontally, and Alt events
                // go to the canvas dispatcher.
                if (Platform.isControlOrCommandDown(event)){
                	
                	double wheelClicks = event.getPreciseWheelRotation();
                	// The factor is ZOOM_IN_FACTOR raised to minus the rotation. A rotation of -1
                	// (away from the user) gives ZOOM_IN_FACTOR, +1 gives its reciprocal, and a
                	// fractional rotation of -0.5 from a touchpad gives its square root.
                	double factor = Math.pow(ZoomConstants.ZOOM_IN_FACTOR, -wheelClicks);
                    ViewBounds boundsX = getBoundsX(event);
                    ViewBounds boundsY = getBoundsY(event);
                    // Canvas coordinate under the pointer. For example, a position of 100, a
                    // scroll bar at x 0, a pointer at pixel 50 and a zoom of 2 give 100 + 50/2 =
                    // 125.
                    double x = boundsX.getPosition()+(event.getX()-boundsX.scrollBar.getX())/canvas.getZoomFactor();
                    double y = boundsY.getPosition()+(event.getY()-boundsY.scrollBar.getY())/canvas.getZoomFactor();
                    
                    /* only start a new stretch when there was no previous wheel zoom point,
                     * or the mouse has moved more than 10 pixels away from it
                     */
                    boolean isNewStretch = isZoomingWithMouseWheelPoint == null || 
                    								10.0 < event.getPoint().distance(isZoomingWithMouseWheelPoint);
                    
                    // Consecutive wheel steps near the same point continue one stretch (isNew
                    // false), so the node can treat them as a single zoom gesture.
                    stretch(boundsX, boundsY, x, y, factor, factor, isNewStretch);
                    // Stored after the stretch so the 10-pixel distance test on the next step
                    // measures from this event.
                    isZoomingWithMouseWheelPoint = event.getPoint();
                    
                    // doLayout shifts each position by the change in minimum limit since
                    // lastMinLimit. Setting it now keeps a limit change caused by this zoom from
                    // moving the position a second time.
                    boundsX.lastMinLimit = boundsX.getMinLimit();
                    boundsY.lastMinLimit = boundsY.getMinLimit();
                    // Cached view buffers are stale after a scale change. revalidate is overridden
                    // to also run doLayout at once, so positions are corrected before the repaint.
                    invalidateViews();
                    revalidate();
                } else if (! event.isAltDown() && !event.isShiftDown()){
                    // Plain wheel scrolling targets the vertical pane under the pointer and makes
                    // it the keyboard target as well.
                    currentBoundsY = getBoundsY(event);
                    scrollCurrentBounds(event, currentBoundsY);
                } else if (!event.isAltDown() && event.isShiftDown()) {
                    currentBoundsX = getBoundsX(event);
                    scrollCurrentBounds(event, currentBoundsX);
                } else {
                    // Alt plus wheel is passed to the canvas as a ClcMouseWheelEvent that carries
                    // canvas coordinates.
                    mouseInputDispatcher.mouseWheelMoved(getEvent(event));
                }
                
                repaint();
                // A synthetic MOUSE_MOVED at the same pixel lets hover handling catch up with the
                // content that is now under the pointer after the scroll or zoom.
                processMouseMotionEvent(
                        new MouseEvent(ClcScrollPane.this,MouseEvent.MOUSE_MOVED,System.currentTimeMillis(),0,
                                event.getX(),event.getY(),0,false));
            }


			private void scrollCurrentBounds(MouseWheelEvent event, ViewBounds bounds) {

				// Scrolling ends any wheel-zoom gesture, so a later Ctrl/Command wheel step starts
				// a new stretch.
				isZoomingWithMouseWheelPoint = null;
				
				double amount = 0;
				// A scroll type of 0 is MouseWheelEvent.WHEEL_UNIT_SCROLL. Unit scrolling moves
				// getStepAmount times the platform scroll amount; for example, 15 × 3 = 45 canvas
				// units per notch.
				if (0 == event.getScrollType()) { // Scroll by unit
					amount = getStepAmount() * event.getScrollAmount();
				} else { // Scroll by block
					amount = getBlockAmount(bounds);
				}
				// The precise rotation gives both direction and size: -1 reverses the amount, and
				// 0.5 from a touchpad halves it.
				amount *= event.getPreciseWheelRotation();
				bounds.setPosition(bounds.getPosition() + amount);
			}


            
            // Converts the panel pixel to canvas coordinates with the same formula as the zoom
            // code, written as pixel/zoom + position - barOffset/zoom.
            private MouseWheelEvent getEvent(MouseWheelEvent event){
                ViewBounds boundsX = getBoundsX(event);
                ViewBounds boundsY = getBoundsY(event);
                double zoom = canvas.getZoomFactor();
                return new ClcMouseWheelEvent(event,
                        event.getX()/zoom+boundsX.getPosition()-boundsX.scrollBar.getX()/zoom,
                        event.getY()/zoom+boundsY.getPosition()-boundsY.scrollBar.getY()/zoom
                );
            }
        });
       
        autoPanListener = new AutoPanListener();
        // The timer stays idle until startAutoPan. While running, it calls autoPanListener every
        // PAN_TIMER_DELAY milliseconds to keep scrolling when a drag leaves a pane.
        panTimer = new Timer(PAN_TIMER_DELAY, autoPanListener);
  
        this.overLayDrawables = new ArrayList<ChildDrawingNode>();
        
        // Links the canvas to this panel before setLimits creates views for it.
        canvas.setScrollPane(this);
        
        // Builds the ViewBounds for each axis, the grid of views and the child components from the
        // limit pairs.
        setLimits(horizontalLimits, verticalLimits);

        setBackground(Color.WHITE); 
       
        addChildComponents();
       
        // The custom layout sizes and places the views and scroll bars. doLayout below corrects
        // the positions after it runs.
        setLayout(new ClcScrollPaneLayout());
        
        /* forwards the mouse events to the canvas' dispatcher, in canvas coordinates */
        
        parentMouseListener = new MouseInputListener() {
            

        	@Override
            public void mouseClicked(MouseEvent event) {
                // Each callback forwards the event to the canvas dispatcher as a ClcMouseEvent
                // with canvas coordinates. The pane used for the conversion is the one under the
                // pointer at that moment.
                mouseInputDispatcher.mouseClicked(getEvent(event));
            }

        	@Override
            public void mouseDragged(MouseEvent event) {
                mouseInputDispatcher.mouseDragged(getEvent(event));
            }

            

        	@Override
            public void mouseEntered(MouseEvent event) {
                mouseInputDispatcher.mouseEntered(getEvent(event));
            }

            
            @Override
            public void mouseExited(MouseEvent event) {
                mouseInputDispatcher.mouseExited(getEvent(event));
            }

            
            @Override
            public void mouseMoved(MouseEvent event) {
                mouseInputDispatcher.mouseMoved(getEvent(event));
            }

            @Override
            public void mousePressed(MouseEvent event) {
                mouseInputDispatcher.mousePressed(getEvent(event));
            }

            
            @Override
            public void mouseReleased(MouseEvent event) {
                mouseInputDispatcher.mouseReleased(getEvent(event));
            }

            
            // Converts with pixel/zoom + position - barOffset/zoom for the panes found at the
            // event's x and y.
            private MouseEvent getEvent(MouseEvent event) {
                ViewBounds boundsX = getBoundsX(event);
                ViewBounds boundsY = getBoundsY(event);
                double zoom = canvas.getZoomFactor();
                return new ClcMouseEvent(event,
                        event.getX()/zoom+boundsX.getPosition()-boundsX.scrollBar.getX()/zoom,
                        event.getY()/zoom+boundsY.getPosition()-boundsY.scrollBar.getY()/zoom
                );
            }
            
        };
        // Always registered. setMouseMode adds the pan, stretch or export listener alongside it,
        // so the canvas still sees each event while a mode handles the same gesture.
        addMouseListener(parentMouseListener);
        addMouseMotionListener(parentMouseListener);
        
        panListener = new MouseInputAdapter(){
            
            private int startX, startY;
            private double startTransX, startTransY;
            // Set on each press and checked by the drag and release handlers, so a drag that began
            // with another button or a modifier does not pan.
            private boolean isActive = false;
            private ViewBounds boundsX = null;
            private ViewBounds boundsY = null;
           
        	@Override
            public void mousePressed(MouseEvent event){
                // Pan only with a plain button-1 press. Presses with a modifier leave the gesture
                // to the canvas dispatcher.
                isActive = (event.getButton() == MouseEvent.BUTTON1 && !Platform.isControlOrCommandDown(event)
                && !event.isShiftDown() && !event.isAltDown());

                if (!isActive) { return; }
                // Paired with simpleDrawEnd on release. All moves in between happen inside that
                // drawing bracket.
                canvas.simpleDrawStart();

                startX = event.getX(); startY = event.getY();
                boundsX = getBoundsX(event);
                boundsY = getBoundsY(event);
                // Positions are recorded at the press, and each drag computes the position from
                // these and the total drag distance rather than adding small increments, so
                // rounding does not build up.
                startTransX = boundsX.getPosition();
                startTransY = boundsY.getPosition();
                // A multiplier of 1.0 makes auto-pan move the content the same way a grab-drag
                // would when the pointer leaves the pane.
                startAutoPan(event, this, 1.0);

            }

        	@Override
            public void mouseDragged(MouseEvent event){
                if (!isActive) { return; }

                // The auto-pan timer calls this with null. In that case only the repaint runs,
                // because the timer has already moved the panes.
                if (event != null) {
                    // Distances are updated on every real drag, so moving back inside the pane
                    // sets them to zero and stops auto-panning.
                    setAutoPanDistances(event);

                    double zoom = canvas.getZoomFactor();

                    // While the timer moves an axis, the drag must not set that axis as well, or
                    // the two would fight. Otherwise the position is start + (startX - x)/zoom +
                    // movedX; for example, at zoom 2, dragging 50 pixels left raises the position
                    // by 25.
                    if (!isAutoPanMovingX())
                        boundsX.setPosition(startTransX+(startX-event.getX())/zoom+getAutoPanMovedX());
                    if (!isAutoPanMovingY())
                        boundsY.setPosition(startTransY+(startY-event.getY())/zoom+getAutoPanMovedY());

                }
                repaint();
            }


            
        	@Override
            public void mouseReleased(MouseEvent event){
                if (!isActive) { return; }
                // The timer is stopped before simpleDrawEnd, so no auto-pan step can run after the
                // drawing bracket closes.
                stopAutoPan();
                
                canvas.simpleDrawEnd();
                repaint();
                // A synthetic MOUSE_MOVED refreshes hover feedback for the content now under the
                // released pointer.
                processMouseMotionEvent(
                        new MouseEvent(ClcScrollPane.this,MouseEvent.MOUSE_MOVED,System.currentTimeMillis(),0,
                                event.getX(),event.getY(),0,false));
            }


        };
        
        exportGraphicsToClipboardListener = new MouseInputAdapter(){
            
                       
            private int startX, startY;
            private boolean dragged = false;
            private boolean isActive = false;
            private RectangleNode rectangleNode = null;
           
            
        	@Override
            public void mousePressed(MouseEvent event){
            	// Clears any rectangle left from an earlier gesture before a new press decides
            	// whether this gesture is active.
            	deactivate();
                // Any button-1 press starts a selection, whatever modifiers are held.
                isActive = (event.getButton() == MouseEvent.BUTTON1);

                if (!isActive) { return; }
                
                dragged = false;
                startX = event.getX(); startY = event.getY();
                
            }

             
        	@Override
            public void mouseDragged(MouseEvent event){
                if (!isActive) { return; }
                
                // The overlay rectangle is created only on the first drag event, so a plain click
                // adds no overlay.
                if (!dragged){
                    rectangleNode = new RectangleNode(startX, event.getX(),startY,event.getY());
                    rectangleNode.setXorColor(Color.WHITE);
                    addOverlayNode(rectangleNode);
                }
                dragged = true;
                // The corner is clamped to the panel area, so the rectangle and the copied region
                // never reach beyond the visible pixels.
                rectangleNode.setEndX(Math.max(0, Math.min(getWidth(), event.getX())));
                rectangleNode.setEndY(Math.max(0, Math.min(getHeight(), event.getY())));
                repaint(DrawingLayer.MOUSE_HOVER);
            }
            
            @Override
            public void mouseReleased(MouseEvent event){
                if (!isActive) { return; }
                // A release without a drag copies nothing and leaves the state from the press in
                // place.
                if (!dragged){
                    return;
                }
                // Removing the rectangle overlay before painting below keeps the selection outline
                // out of the copied image.
                deactivate();
                final int endX = Math.max(0, Math.min(getWidth(), event.getX()));
                final int endY = Math.max(0, Math.min(getHeight(), event.getY()));
                
                // For example, a start of (100, 80) and an end of (40, 120) give w 60 and h 40,
                // and a translation of (-40, -80) puts the region's top-left corner at the image
                // origin.
                final int w = Math.abs(endX-startX);
                final int h = Math.abs(endY-startY);
                
                final AtomicReference<Image> imageReference = new AtomicReference<Image>(null);
                
                // With zero width or height no image is made, and getTransferData then returns
                // null for the image flavour.
                if (w > 0 && h > 0){
                    Image image = createImage(w, h);
                    final Graphics2D g = (Graphics2D)image.getGraphics();
                    g.setBackground(Color.WHITE);
                    g.clearRect(0, 0, w, h);
                    g.clipRect(0, 0, w, h);
                    g.translate(-Math.min(startX, endX), -Math.min(startY, endY));
                    // Paints the whole panel, including its current layers and remaining overlays,
                    // through the translated and clipped graphics into the image.
                    paint(g);
                    g.dispose();
                    imageReference.set(image);
                }
                // Offers only the standard image flavour. Any other flavour raises
                // UnsupportedFlavorException.
                final Transferable transferable = new Transferable(){

                    public Object getTransferData(DataFlavor flavor)
                            throws UnsupportedFlavorException, IOException
                    {
                        if (DataFlavor.imageFlavor.equals(flavor))
                            return imageReference.get();
                        throw new UnsupportedFlavorException(flavor);
                    }

                    public DataFlavor[] getTransferDataFlavors() {
                        return new DataFlavor[] { DataFlavor.imageFlavor };
                    }

                    public boolean isDataFlavorSupported(DataFlavor flavor) {
                        return DataFlavor.imageFlavor.equals(flavor);
                    }
                    
                };
                final Clipboard clipboard = Toolkit.getDefaultToolkit()
                             .getSystemClipboard();
                clipboard.setContents(transferable, new ClipboardOwner(){

                    public void lostOwnership(Clipboard clipboard,
                            Transferable contents)
                    {imageReference.set(null);} /* release the image */
                    
                });
                // Repaints the hover layer so the erased rectangle disappears on screen.
                repaint(DrawingLayer.MOUSE_HOVER);

                processMouseMotionEvent(
                        new MouseEvent(ClcScrollPane.this,MouseEvent.MOUSE_MOVED,System.currentTimeMillis(),0,
                                event.getX(),event.getY(),0,false));
                
            }

			// Resets the gesture: removes the overlay if there is one and clears the active and
			// dragged flags, so later drags do nothing until the next button-1 press.
			private void deactivate() {
				if (rectangleNode != null){
                    removeOverlayNode(rectangleNode);
                    rectangleNode = null;
                }
                isActive = false;
                dragged = false;
			}
        };
        
        stretchListener = new MouseInputAdapter(){
            
                       
            private int startX, startY;
            private boolean dragged = false;
            private boolean isActive = false;
            private ViewBounds boundsX = null;
            private ViewBounds boundsY = null;
            private RectangleNode rectangleNode = null;
           
            
        	@Override
            public void mousePressed(MouseEvent event){
                // Button 1 without Alt or Ctrl/Command starts a zoom gesture. Shift is allowed.
                isActive = (event.getButton() == MouseEvent.BUTTON1
                    && !event.isAltDown() && !Platform.isControlOrCommandDown(event));
                
                if (!isActive) { return; }
                dragged = false;
                startX = event.getX(); startY = event.getY();
                boundsX = getBoundsX(event);
                boundsY = getBoundsY(event);
                
                // A multiplier of -1.0 reverses the auto-pan direction compared with pan mode, so
                // the pane scrolls toward the pointer and the rectangle can grow past the pane's
                // edge.
                startAutoPan(event, this, -1.0);
            }

            /**
             * Returns the coordinates of where the drag should end,
             * to make the dragged rectangle have the width and height
             * ratio of the visible view. The result
             * is dependent on the scaling involved for the 
             * x and y directions.
             * @param startX where the mouse drag was started on the x axis
             * @param dragToX where the mouse drag currently ends on the x axis
             * @param startY where the mouse drag was started on the y axis
             * @param dragToY where the mouse drag currently ends on the y axis
             * @return the coordinate for fixed ratio corner. 
             */
            private Point2D.Double getCornerForFixedAspectRatio(double startX, double dragToX, 
            		double startY, double dragToY) {
            	
            	// get canvas zoom
            	double zoom = canvas.getZoomFactor();
            	
            	// find the distance
            	double dX = (startX - dragToX);
            	// The drag distance becomes the diagonal of the fixed-ratio rectangle.
            	double dY = (startY - dragToY);
            	double distSquared = dX * dX + dY * dY;
            	
            	// find ratio
            	double width = boundsX.scrollBar.getWidth() / zoom;
            	// The view size is divided by zoom on both axes, so the zoom cancels and the ratio
            	// equals the scroll bar height over its width.
            	double height = boundsY.scrollBar.getHeight() / zoom;
            	double ratio = height / width;
            	
            	// Solves w² + (r·w)² = d² so the diagonal keeps the drag length. For example, a
            	// 400×200 view gives r 0.5, and a 50-pixel drag gives w = sqrt(2500 / 1.25) ≈ 44.7
            	// and h ≈ 22.4.
            	double rectWidth = Math.sqrt(distSquared / (ratio * ratio + 1.0));
            	double rectHeight = ratio * rectWidth;
            	
            	// improve the sign
            	if (dragToX < startX) {
            		// The sizes are always positive here. The sign is taken from the drag
            		// direction, so the corner lies in the same quadrant as the pointer.
            		rectWidth *= -1.0;
            	}
            	if (dragToY < startY) {
            		rectHeight *= -1.0;
            	}
            	
            	return new Point2D.Double(startX + rectWidth, startY + rectHeight);
			}

            /**
             * Updates the dragging animation, for when the user drags the mouse while
             * pressing mouse button 1.
             * @param move the mouse drag event, which has x and y coordinates, and 
             * would be used to make the RectangleNode reflect these coordinates. Can be null
             * when no such coordinates are available, for example while auto panning.
             */
             
        	@Override
            public void mouseDragged(MouseEvent move){
                // Ignores drags that did not begin with a qualifying press.
                if (!isActive) {
                    return;
                }
                
                // A null event comes from an auto-pan tick. It skips the end-corner update and
                // only moves the start corner, further down.
                if (move != null) {
                    double zoom = canvas.getZoomFactor();

                    // The press point is moved by how far auto-pan has scrolled, turned into
                    // pixels with the zoom. For example, 20 canvas units at zoom 2 moves the start
                    // 40 pixels, so the rectangle stays anchored to the same content.
                    Point2D.Double corner = getCornerForFixedAspectRatio(
                    		startX - getAutoPanMovedX() * zoom, move.getX(),
                    		startY - getAutoPanMovedY() * zoom, move.getY());
                    
                    
                    // On the first drag, any leftover rectangle is dropped and a new one is
                    // created with the corner chosen by the stretch mode.
                    if (!dragged){
                        if (rectangleNode != null){
                        	removeOverlayNode(rectangleNode);
                        	rectangleNode = null;
                        }
                        
                        if (getCanvas().getStretchMode() == ClcCanvas.STRETCH_FIXED_ASPECT_RATIO) {
                        	rectangleNode = new RectangleNode(startX, corner.x ,startY, corner.y);
                        } else {
                        	rectangleNode = new RectangleNode(startX, move.getX() ,startY,move.getY());
                        }

                        rectangleNode.setXorColor(Color.WHITE);
                        addOverlayNode(rectangleNode);
                    }
                    dragged = true;
                    
                    // Updated on each real drag, so auto-pan starts when the pointer leaves the
                    // pane and stops when it comes back.
                    setAutoPanDistances(move);
                    
                    if (getCanvas().getStretchMode() == ClcCanvas.STRETCH_FIXED_ASPECT_RATIO) {
                    	rectangleNode.setEndX(corner.x);
                        rectangleNode.setEndY(corner.y);
                    } else {    
                    	rectangleNode.setEndX(move.getX());
                    	rectangleNode.setEndY(move.getY());
                    }
                }

                
                // The start corner is moved again on every call, including timer ticks, because
                // auto-pan keeps scrolling the content under it.
                if (rectangleNode != null) {
                    double zoom = canvas.getZoomFactor();

                    rectangleNode.setStartX(startX-getAutoPanMovedX()*zoom);
                    rectangleNode.setStartY(startY-getAutoPanMovedY()*zoom);
                }
                                
                // Only the hover layer is requested, so a layered paint can reuse the cached base
                // image while the rectangle moves.
                repaint(DrawingLayer.MOUSE_HOVER);
                
            }
                        
        	@Override
            public void mouseReleased(MouseEvent event){
                if (!isActive) { return; }
                
                // The timer is stopped before the drag check, so a plain click also ends
                // auto-panning.
                stopAutoPan();
                
                // After a plain click the gesture stays active, so the mouseClicked that follows
                // performs the click zoom.
                if (!dragged){
                	
                    return;
                }
                // Deactivates here so a click event that follows a drag cannot zoom a second time.
                isActive = false;

                removeOverlayNode(rectangleNode);
                rectangleNode = null;

                int endX = event.getX(), endY = event.getY();
                
                double zoom = canvas.getZoomFactor();
                
                
                // The start corner is moved once by the auto-pan distance, the same way the drag
                // handler moved it, so the marked area matches the content that was selected.
                startX -= getAutoPanMovedX()*zoom;
                startY -= getAutoPanMovedY()*zoom;
                
                
                // in fixed aspect ratio mode, correct the end point so the marked area
                // has the width and height ratio of the visible view
                if (getCanvas().getStretchMode() == ClcCanvas.STRETCH_FIXED_ASPECT_RATIO) {
                	Point2D.Double corner = getCornerForFixedAspectRatio(startX, endX, startY, endY);
                    // The casts truncate toward zero, which can move the corrected corner by less
                    // than one pixel.
                    endX = (int) corner.x;
                    endY = (int) corner.y;
                }
                
                int offsetX = boundsX.scrollBar.getX();
                int offsetY = boundsY.scrollBar.getY();
                
                // Turns both corners into canvas coordinates with the pane offsets and zoom taken
                // at release.
                double x1 = boundsX.getPosition() + ((startX-offsetX)/zoom);
                double y1 = boundsY.getPosition() + ((startY-offsetY)/zoom);
                double x2 = boundsX.getPosition() + ((endX-offsetX)/zoom);
                double y2 = boundsY.getPosition() + ((endY-offsetY)/zoom);
                
                
                
                
                // A rectangle under 10 pixels on both axes counts as a click: it zooms by the
                // fixed factor around its midpoint instead of fitting a tiny area.
                if (Math.max(Math.abs(endX-startX), Math.abs(endY-startY)) < 10){
                    double f = getFactor(event);
                    stretch(boundsX, boundsY, (x1+x2)/2, (y1+y2)/2, f, f, true);
                    boundsX.lastMinLimit = boundsX.getMinLimit();
                    boundsY.lastMinLimit = boundsY.getMinLimit();
                } else {
                	// in zoom out mode, zoom out around the center of the marked area
                	if (mouseMode == MouseMode.ZOOM_OUT_MODE) {
                		double f = getFactor(event);
                		stretch(boundsX, boundsY, (x1+x2)/2, (y1+y2)/2, f, f, true);
                	} else {
                		// normal zoom in case, zoom in on the area the user marked with the 
                		// mouse
                		stretchTo(boundsX, boundsY, x1, y1, x2, y2);
                	}
                    boundsX.lastMinLimit = boundsX.getMinLimit();
                    boundsY.lastMinLimit = boundsY.getMinLimit();
                }
                // Invalidates, lays out and repaints as the wheel zoom does, then sends a
                // synthetic move for hover feedback.
                invalidateViews();
                revalidate();
                repaint();
                processMouseMotionEvent(
                        new MouseEvent(ClcScrollPane.this,MouseEvent.MOUSE_MOVED,System.currentTimeMillis(),0,
                                event.getX(),event.getY(),0,false));
                
            }
            /**
             * Means to remove the optical effect of a dragging animation
             */
        	@Override
            public void mouseMoved(MouseEvent e) {
        		// Moving with no button held ends any unfinished gesture and removes its
        		// rectangle.
        		cleanup();
        		if (rectangleNode != null){
                    removeOverlayNode(rectangleNode);
                    rectangleNode = null;
                }
        	}
			
			@Override
            public void mouseClicked(MouseEvent event){
        		// Only a press that was released without dragging is still active here, so only
        		// real clicks zoom.
        		if (!isActive) { return; }
				cleanup();
        		// The clicked point in canvas coordinates becomes the fixed centre of the zoom.
        		double x = boundsX.getPosition() + ((event.getX()-boundsX.scrollBar.getX())/canvas.getZoomFactor());
                double y = boundsY.getPosition() + ((event.getY()-boundsY.scrollBar.getY())/canvas.getZoomFactor());
                double f = getFactor(event);
                stretch(boundsX, boundsY, x, y, f, f, true);
                boundsX.lastMinLimit = boundsX.getMinLimit();
                boundsY.lastMinLimit = boundsY.getMinLimit();
                invalidateViews();
                revalidate();
                repaint();
                processMouseMotionEvent(
                        new MouseEvent(ClcScrollPane.this,MouseEvent.MOUSE_MOVED,System.currentTimeMillis(),0,
                                event.getX(),event.getY(),0,false));
			}
			
			// ZOOM_OUT_FACTOR is used only in ZOOM_OUT_MODE. Every other zoom mode zooms in.
			private double getFactor(MouseEvent event) {
				double f;
                if (MouseMode.ZOOM_OUT_MODE == mouseMode) {
                	f = ZoomConstants.ZOOM_OUT_FACTOR;
                } else {
                	f = ZoomConstants.ZOOM_IN_FACTOR;
                }
				return f;
			}
			
			// Removes the overlay (a null node is a no-op for the list) and clears both flags.
			private void cleanup() {
				removeOverlayNode(rectangleNode);
        		rectangleNode = null;
				isActive = false;
        		dragged = false;
			}
        };
        
        final DropTargetListener dropTargetDispatcher = canvas.getDropTargetDispatcher();

        // Wraps drag-and-drop events so the canvas gets drop locations in canvas coordinates,
        // converted with the pane under the location.
        final DropTargetListener delegatingDropTargetListener = new DropTargetListener(){

        	@Override
            public void dragEnter(DropTargetDragEvent dtde)
            {
                ClcDropTargetDragEvent event = getClcDropTargetDragEvent(dtde);
                dropTargetDispatcher.dragEnter(event);
                event.finalize();
            }

        	@Override
            public void dragOver(DropTargetDragEvent dtde)
            {
                ClcDropTargetDragEvent event = getClcDropTargetDragEvent(dtde);
                dropTargetDispatcher.dragOver(getClcDropTargetDragEvent(event));
                event.finalize();
            }

        	@Override
            public void dropActionChanged(DropTargetDragEvent dtde)
            {
                ClcDropTargetDragEvent event = getClcDropTargetDragEvent(dtde);
                dropTargetDispatcher.dropActionChanged(getClcDropTargetDragEvent(event));
                event.finalize();
            }

        	@Override
            public void dragExit(DropTargetEvent dte)
            {
                // DropTargetEvent carries no location, so dragExit is passed on unchanged.
                dropTargetDispatcher.dragExit(dte);
            }

        	@Override
            public void drop(DropTargetDropEvent dtde)
            {
                dropTargetDispatcher.drop(getClcDropTargetDropEvent(dtde));
            }
            
            // Uses the same pixel-to-canvas conversion as the mouse listeners, based on the pane
            // under the drag location.
            private ClcDropTargetDragEvent getClcDropTargetDragEvent(DropTargetDragEvent dtde){
                ViewBounds boundsX = getBoundsX(dtde.getLocation().x);
                ViewBounds boundsY = getBoundsY(dtde.getLocation().y);
                double zoom = canvas.getZoomFactor();
                return new ClcDropTargetDragEvent(dtde,
                        dtde.getLocation().getX()/zoom+boundsX.getPosition()-boundsX.scrollBar.getX()/zoom,
                        dtde.getLocation().getY()/zoom+boundsY.getPosition()-boundsY.scrollBar.getY()/zoom
                );
            }
            private DropTargetDropEvent getClcDropTargetDropEvent(DropTargetDropEvent dtde){
                ViewBounds boundsX = getBoundsX(dtde.getLocation().x);
                ViewBounds boundsY = getBoundsY(dtde.getLocation().y);
                double zoom = canvas.getZoomFactor();
                return new ClcDropTargetDropEvent(dtde,
                        dtde.getLocation().getX()/zoom+boundsX.getPosition()-boundsX.scrollBar.getX()/zoom,
                        dtde.getLocation().getY()/zoom+boundsY.getPosition()-boundsY.scrollBar.getY()/zoom
                );
            }
            
        };

        GraphicsEnvironment.getLocalGraphicsEnvironment();
        // The DropTarget constructor throws HeadlessException in a headless environment, so drop
        // support is installed only when a display is available.
        if (!GraphicsEnvironment.isHeadless()){
            setDropTarget(new DropTarget(this,delegatingDropTargetListener));
        }
        
    }

    /**
     * Adds the views first, then the draggers that exist, then all scroll bars, each group
     * horizontal before vertical. setLimits calls removeAll before this so nothing is left from
     * older panes.
     */
    private void addChildComponents() {
        for (ClcCanvasView view : views){
            add(view);
        }            	
    	
        for (ViewBounds vb: boundsListX){
            if (vb.dragger != null){
                add(vb.dragger);
            }
        }
        for (ViewBounds vb: boundsListY){
            if (vb.dragger != null){
                add(vb.dragger);
            }
        }

        for (ViewBounds vb: boundsListX){
            add(vb.scrollBar);
        }
        for (ViewBounds vb: boundsListY){
            add(vb.scrollBar);
        }
    }

    /**
     * Not a constant, so it can be overridden.
     */
    public double getStepAmount() {
        // Distance in canvas units for one arrow key or one wheel unit, before the platform scroll
        // amount is applied.
        return 15.0;
    }

    public double getBlockAmount(ViewBounds bounds) {
        // The visible height in canvas units less one step. For example, a 600-pixel bar at zoom 2
        // gives 300 - 15 = 285.
        double zoom = canvas.getZoomFactor();
        return bounds.scrollBar.getHeight() / zoom - getStepAmount();
    }

    public void addOverlayNode(ChildDrawingNode node){
        // Duplicates are allowed. Each add draws the node one more time until it is removed.
        this.overLayDrawables.add(node);
        repaint(DrawingLayer.MOUSE_HOVER);
    }
    
    public void removeOverlayNode(ChildDrawingNode node){
        // Removes only the first occurrence of the node.
        this.overLayDrawables.remove(node);
        repaint(DrawingLayer.MOUSE_HOVER);
    }
    public void updateOverlayNode(final ChildDrawingNode node){
        // Adds the node only if it is not already present. Either way a hover repaint is
        // requested, so a node whose fields changed is redrawn.
        int index = overLayDrawables.indexOf(node);
        if (index  < 0){
            overLayDrawables.add(node);
        }
        repaint(DrawingLayer.MOUSE_HOVER);
    }
    
    public void setLimits(final List<ViewBounds> horizontalViewBounds, final List<ViewBounds> verticalViewBounds) {
    	
    	 // Keeps the given lists themselves. Later changes to them through getHorizontalViewBounds
    	 // or getBoundsListX act on this panel's panes.
    	 this.boundsListX = horizontalViewBounds;
         this.boundsListY = verticalViewBounds;
        
        // The default keyboard targets and the view grid are set up before the bounds are
        // initialised below.
        initializeCurrentViewBoundsForEventHandling();
        
        setViewsFromScrollBars();

        this.removeAll();

        int p = 0; 
        ViewBounds previous = null;
        // Axis 0 is horizontal. Each bounds gets its index and the one before it, so neighbouring
        // panes are linked in order.
        for (final ViewBounds vb : boundsListX){
            vb.init(this, 0, p, previous);
            previous = vb;
            // Wheel on a horizontal scroll bar scrolls that pane and makes it the keyboard target.
            // Only the sign of the rotation is used, so a touchpad's fractional rotation moves a
            // full unit.
            vb.scrollBar.addMouseWheelListener(new MouseWheelListener(){
            	@Override
                public void mouseWheelMoved(MouseWheelEvent event){
                    currentBoundsX = vb;
                    double amount = 0;
                    if (0 == event.getScrollType()) { // Scroll by unit
                    	amount = getStepAmount() * event.getScrollAmount();
                    } else { // Scroll by block
                    	amount = getBlockAmount(currentBoundsX);
                    }
                    if (event.getPreciseWheelRotation() < 0){
                        amount = -amount;
                    }
                    currentBoundsX.setPosition(currentBoundsX.getPosition()+amount);
                    repaint();
                }

            });
            p++;
        }
        p = 0;
        previous = null;
        for (final ViewBounds vb : boundsListY){
            vb.init(this, 1, p, previous);
            previous = vb;
            p++;
        }
        
        addChildComponents();
	}
    
    public void setLimits(final double[] horizontalLimits,
    		final double[] verticalLimits) {
		
        ViewBounds previous = null;
        this.boundsListX = new ArrayList<ViewBounds>();
        // Reads consecutive (min, max) pairs, and an odd last value is ignored. For example, {0,
        // 100, 200, 500} gives two panes, [0, 100] and [200, 500], each with weight 1.0.
        for (int i = 0; i<horizontalLimits.length/2; i++){
            ViewBounds vb = new ViewBounds(horizontalLimits[i*2], horizontalLimits[i*2+1], 1.0);
            vb.init(this, 0, i, previous);
            previous = vb;
            this.boundsListX.add(vb);
        }
        previous = null;
        this.boundsListY = new ArrayList<ViewBounds>();
        for (int i = 0; i<verticalLimits.length/2; i++){
            ViewBounds vb = new ViewBounds(verticalLimits[i*2], verticalLimits[i*2+1], 1.0);
            vb.init(this, 1, i, previous);
            previous = vb;
            this.boundsListY.add(vb);
        }
        
        initializeCurrentViewBoundsForEventHandling();
        
        setViewsFromScrollBars();

        this.removeAll();
        addChildComponents();
		
	}

	/**
	 * For event handling we need to know the current bounds.
	 */
	private void initializeCurrentViewBoundsForEventHandling() {
		// The last pane of each axis is the default keyboard target. An empty list leaves the
		// previous target in place.
		if (!this.boundsListX.isEmpty()) {
			this.currentBoundsX = this.boundsListX.get(this.boundsListX.size() - 1);
		}
		if (!this.boundsListY.isEmpty()) {
			this.currentBoundsY = this.boundsListY.get(this.boundsListY.size() - 1);
		}
	}

    
	/**
	 * Do after setting limits.
	 */
	private void setViewsFromScrollBars() {
		
		// Row-major order: the view for vertical index r and horizontal index c ends up at r ×
		// horizontalCount + c. getViewport and the export code depend on this.
		this.views = new ArrayList<ClcCanvasView>();       
        for (ViewBounds vbY : boundsListY){
            for (ViewBounds vbX : boundsListX){
                views.add(new ClcCanvasView(canvas,vbX,vbY));
            }
        }
        // Applies the stored cursor to the new views, since they were just created.
        setCursor(cursor);
		
	}

    
    
    public ClcCanvas getCanvas() {
    	return canvas;
    }

    public List<ClcCanvasView> getViews(){
	    return views;
	}
    
    public List<ViewBounds> getHorizontalViewBounds() {
    	return boundsListX;
    }
    
    public List<ViewBounds> getVerticalViewBounds() {
    	return boundsListY;
    }
    
    @Override
    public void doLayout() {
       
        // Takes each pane's position before the layout runs so it can be restored after any limit
        // changes.
        double [] horPos = null, verPos = null;
        if (boundsListX != null){
            horPos = new double [boundsListX.size()];
            Iterator<ViewBounds> i; int p;
            p =0; i = boundsListX.iterator();
            while (i.hasNext()){
                ViewBounds vb = i.next();
                horPos[p++] = vb.getPosition();
            }
        }
        if (boundsListY != null){
            verPos = new double [boundsListY.size()];
            Iterator<ViewBounds> i;int p;
            p=0; i = boundsListY.iterator();
            while (i.hasNext()){
                ViewBounds vb = i.next();
                verPos[p++] = vb.getPosition();
            }
        }
        super.doLayout();
        if (boundsListX != null){
            Iterator<ViewBounds> i; int p;
            p =0; i = boundsListX.iterator();
            while (i.hasNext()){
                ViewBounds vb = i.next();
                double newMinLimit = vb.getMinLimit();
                // Keeps each position at the same offset from its minimum limit. For example,
                // position 50 with lastMinLimit 0 and a new minimum of 20 becomes 70, and
                // lastMinLimit becomes 20.
                vb.setPosition(horPos[p++]+(newMinLimit-vb.lastMinLimit));
                vb.lastMinLimit = newMinLimit;
            }
        }
        if (boundsListY != null){
            Iterator<ViewBounds> i; int p;
            p =0; i = boundsListY.iterator();
            while (i.hasNext()){
                ViewBounds vb = i.next();
                double newMinLimit = vb.getMinLimit();
                vb.setPosition(verPos[p++]+(newMinLimit-vb.lastMinLimit));
                vb.lastMinLimit = newMinLimit;
            }
        }
    }
    
    @Override
    public void revalidate() {
        // Runs doLayout at once as well, so position corrections happen before the next paint and
        // not only at Swing's deferred validation.
        super.revalidate();
        doLayout();
    }
    
    @Override
    public final void repaint() {
        // Every plain repaint is a request for the default layer.
        repaint(defaultDrawingLayer);
    }

    public void repaint(DrawingLayer layer){
        // Layers outside the active set fall back to the default layer.
        if (drawingLayers == null || !drawingLayers.contains(layer)){
            layer = defaultDrawingLayer;
        }
        
        if (requestedDrawingLayer != layer){
            // Keeps the earliest-declared layer among the requests since the last paint. For
            // example, repaint(MOUSE_HOVER) then repaint(BASE) keeps whichever comes first in
            // DrawingLayer.
            if ( requestedDrawingLayer == null || layer.compareTo(requestedDrawingLayer) < 0){
                requestedDrawingLayer = layer;
            }
        }
        
        super.repaint();
    }
    public void setDrawingLayers(Set<DrawingLayer> drawingLayers){
        this.drawingLayers = drawingLayers;
        // The first layer in the set's iteration order becomes the default, which for an EnumSet
        // is the lowest ordinal. An empty set throws NoSuchElementException.
        defaultDrawingLayer = drawingLayers.iterator().next();
    }
    
    /**
     * Get the layer being rendered right now.
     * <br>
     * Returns null when no layer is being drawn.
     * @return the current layer being drawn.
     */
    public DrawingLayer getDrawingLayer() {
        return currentDrawingLayer;
    }


    public void startSuspendDrawing() {
    	// Repaints only on the step from 0 to 1, so the panel is cleared once when suspension
    	// starts, not on each nested call.
    	suspendDrawingLevel++;
    	if (suspendDrawingLevel == 1) {
    		repaint();
    	}
    }
    
    public void endSuspendDrawing() {
    	// Calls must be balanced. An extra end throws instead of letting the count go negative.
    	if (suspendDrawingLevel == 0) {
    		throw new IllegalStateException("Drawing is not currently suspended");
    	}
    	suspendDrawingLevel--;
    	// The outermost end repaints once to show the final state. stretch wraps its three node
    	// calls this way.
    	if (suspendDrawingLevel == 0) {
    		repaint();
    	}
    }
    
    public boolean isDrawingSuspended() {
    	return suspendDrawingLevel > 0;
    }
    
    /**
     * Each pair holds an offscreen image (r1) and the Graphics2D drawing into it (r2). The images
     * last across paints; the graphics are disposed and set to null at the end of each paint.
     */
    private final DoubleReference<Image,Graphics2D> baseLevel = DoubleReference.withNull();
    private final DoubleReference<Image,Graphics2D> output = DoubleReference.withNull();
    
    @Override
	public void paint(Graphics g) {
    	int i,n;

    	// Runs on every paint, even a suspended one, so scale listeners follow zoom changes as
    	// they are drawn.
    	checkChangedScale();
		// This return comes before the try, so requestedDrawingLayer is not reset and the next
		// real paint still sees the request.
		if (suspendDrawingLevel > 0) {
			g.clearRect(0, 0, getWidth(), getHeight());
			return;
		}
    	
        reuseImage(output);
        initGraphics(g,output);
        Graphics2D g2d = (Graphics2D)g;
        Window window = SwingUtilities.getWindowAncestor(this);
        // The output image is in device pixels, so g is scaled by 1/factor to copy it 1:1. For
        // example, with factor 2 a 300×200 panel uses a 600×400 image drawn at half scale.
        if (HiDPIScalingUtil.hasScaling(window)) {
        	g2d.scale(1.0 / HiDPIScalingUtil.getScalingFactor(window), 1.0 / HiDPIScalingUtil.getScalingFactor(window));
        }
        
        try {
            if (drawingLayers != FLATTENED_DRAWING){
                try {

                    // The base image is redrawn when it was just created, when no layer was
                    // requested, or when BASE was requested. Otherwise the cached base is reused
                    // and only the upper layers are drawn.
                    boolean reused = reuseImage(baseLevel);
                    if (reused  == false || requestedDrawingLayer == null || requestedDrawingLayer == DrawingLayer.BASE){
                        initGraphics(g,baseLevel);
                        DrawingResult dr = drawLayer((Graphics2D)baseLevel.r2, DrawingLayer.BASE);
                        if (dr != DrawingResult.NORMAL){
                            handleAbnormalDrawingResult(g,dr);
                            return;
                        }
                    }

                    // initGraphics scaled the output graphics up. Undoing that scale for this copy
                    // places the device-pixel base image 1:1, and the scale is restored afterwards
                    // for the other layers.
                    if (HiDPIScalingUtil.hasScaling(window)) {
                    	((Graphics2D)output.r2).scale(1.0 / HiDPIScalingUtil.getScalingFactor(window), 1.0 / HiDPIScalingUtil.getScalingFactor(window));
                    }
                    ((Graphics2D)output.r2).drawImage(baseLevel.r1,0,0,this);

                    if (HiDPIScalingUtil.hasScaling(window)) {
                    	// restore image scale
                    	((Graphics2D)output.r2).scale(HiDPIScalingUtil.getScalingFactor(window), HiDPIScalingUtil.getScalingFactor(window));
                    }
                    // Every other layer in the set is drawn on each paint on top of the base copy,
                    // in the set's iteration order.
                    for (DrawingLayer layer : drawingLayers){
                        if (layer == DrawingLayer.BASE){
                            continue;
                        }
                        DrawingResult dr = drawLayer((Graphics2D)output.r2,layer);
                        if (dr != DrawingResult.NORMAL){
                            handleAbnormalDrawingResult(g,dr);
                            return;
                        }
                    }
                } finally {
                    // Only the graphics are disposed. The base image stays for reuse on the next
                    // paint.
                    if (baseLevel.r2 != null){
                        ((Graphics2D)baseLevel.r2).dispose();
                        baseLevel.r2 = null;
                    }
                }
            } else {
                DrawingResult dr = drawLayer((Graphics2D)output.r2, DrawingLayer.FLATTENED);
                if (dr != DrawingResult.NORMAL){
                    handleAbnormalDrawingResult(g,dr);
                    return;
                }
            }
            
            // Every overlay node is given the transform as it was before any overlay drew, so one
            // node's transform changes do not shift the next one.
            AffineTransform initialTransform = (AffineTransform) ((Graphics2D) output.r2).getTransform().clone();

            n = overLayDrawables.size();
            for (i = 0; i<n; i++){
                ChildDrawingNode node = overLayDrawables.get(i);
                DrawingResult result = node.draw((Graphics2D)output.r2, false, DrawingLayer.FLATTENED, initialTransform);
                if (result != DrawingResult.NORMAL){
                    handleAbnormalDrawingResult(g, result);
                    return;
                }
            }

            // The composed image is drawn to the screen only when every layer and overlay returned
            // NORMAL.
            g.drawImage(output.r1,0,0,this);
        } finally {
            if (output.r2 !=  null){
                ((Graphics2D)output.r2).dispose();
                output.r2 = null;
            }
            // Runs even when a layer aborts, so a later plain repaint starts from no request.
            requestedDrawingLayer = null;
        }
        
    }

    private boolean reuseImage(final DoubleReference<Image,Graphics2D> imageInOut){

        Window window = SwingUtilities.getWindowAncestor(this);
        // Sizes are in device pixels, truncated. For example, a width of 301 at factor 1.5 needs
        // 451.
        int requiredWidth = (int)(getWidth() * HiDPIScalingUtil.getScalingFactor(window));
        int requiredHeight = (int)(getHeight() * HiDPIScalingUtil.getScalingFactor(window));

        // A larger existing image is reused, so shrinking the panel does not reallocate. Only
        // growth in either direction creates a new image, whose contents are then undefined, hence
        // the false result.
        if (imageInOut.r1 == null || imageInOut.r1.getWidth(this) < requiredWidth ||
                imageInOut.r1.getHeight(this) < requiredHeight){
            imageInOut.r1 = createImage(requiredWidth, requiredHeight);

            return false;
        }
        return true;
        
    }
    
    private void initGraphics(final Graphics g, final DoubleReference<Image, Graphics2D> imageInOut){
        // A new Graphics2D is made on every call and stored in r2 for paint to dispose.
        Graphics2D g2d = (Graphics2D)imageInOut.r1.getGraphics();
        
        g2d.setRenderingHints(ClcCanvas.GENERAL_HINTS);
        // Antialiasing is turned off after the general hints are applied, which overrides whatever
        // GENERAL_HINTS sets for it.
        g2d.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF );
        imageInOut.r2 = g2d;
        Window window = SwingUtilities.getWindowAncestor(this);
        if (HiDPIScalingUtil.hasScaling(window)) {
        	g2d.scale(HiDPIScalingUtil.getScalingFactor(window), HiDPIScalingUtil.getScalingFactor(window));
        }
        // Copies the clip of the Graphics passed in, so only the region being repainted is drawn.
        g2d.setClip (g.getClip());
    }
    
    private DrawingResult drawLayer (Graphics2D g2d, final DrawingLayer drawingLayer) {

        // Views can read this through getDrawingLayer while they paint, to decide what belongs to
        // this layer.
        currentDrawingLayer = drawingLayer;

        // Non-default layers draw over content already in the image: the views are made
        // transparent and only the children are painted, without this panel's background. Opacity
        // is restored afterwards.
        if (drawingLayer != defaultDrawingLayer) {
            int n = views.size();
            for (int i = 0; i < n; i++){
                ClcCanvasView view = views.get(i);
                view.setOpaque(false);
            }
            super.paintChildren(g2d);
            for (int i = 0, count = views.size(); i < count; i++){
                ClcCanvasView view = views.get(i);
                view.setOpaque(true);
            }
        } else {
            // The default layer uses the full panel paint, including background and border.
            super.paint(g2d);
        }
        
        currentDrawingLayer = null;

        // The first view whose result is not NORMAL decides the layer's result, and the caller
        // then stops composing.
        for (int n = views.size(),i = 0; i < n; i++){
            ClcCanvasView view = views.get(i);
            if (view.result != DrawingResult.NORMAL){
                return view.result;
            }
        }

        return DrawingResult.NORMAL;

    }
    
    
    /**
     * Number of nested paint retries after a REVALIDATED result, capped at 20 by
     * handleAbnormalDrawingResult.
     */
    private int recursivePaintCallCount = 0;
    
    private void handleAbnormalDrawingResult(final Graphics g, final DrawingResult result){
        // results of an aborted drawing are of no use
        baseLevel.r1 = null;
        // INVALIDATED, or more than 20 nested retries, clears the panel and schedules a fresh
        // layout and paint instead of recursing further.
        if (result == DrawingResult.INVALIDATED || recursivePaintCallCount > 20){
            recursivePaintCallCount = 0;
            g.clearRect(0, 0, getWidth(), getHeight());
            revalidate();
            repaint();
        } else if (result == DrawingResult.REVALIDATED){
            recursivePaintCallCount ++;
            Graphics2D g2d = (Graphics2D) g;
            Window window = SwingUtilities.getWindowAncestor(this);
            if (HiDPIScalingUtil.hasScaling(window)) {
            	// Cancels the 1/factor scale that paint applied to g, so the nested paint's own
            	// downscale does not stack.
            	g2d.scale(HiDPIScalingUtil.getScalingFactor(window),HiDPIScalingUtil.getScalingFactor(window));
            }
            // Paints again right away inside the same paint call, and the counter tracks how deep
            // the retries go.
            paint(g);
            recursivePaintCallCount--;
        }
    }
    
    public void setZoomFactor(double factor){
        canvas.setZoom(factor);
    }

	public ClcCanvasView getViewport() {
		// Picks column 1 when there is more than one horizontal pane and row 1 when there is more
		// than one vertical pane. For example, 3 × 2 panes give 1 + 3 = 4, the view at row 1 and
		// column 1.
		int view = 0;
		if (boundsListX.size() > 1) {
			view = 1;
		}
		if (boundsListY.size() > 1) {
			view += boundsListX.size();
		}
		return views.get(view);
	}
    
    @Override
    public void setCursor(Cursor cursor) {
        // The cursor is stored and given to each view. The panel's own cursor is left unchanged.
        this.cursor = cursor;
        Iterator<ClcCanvasView> i = this.views.iterator();
        while (i.hasNext()) {
            ClcCanvasView view = i.next();
            view.setCursor(cursor);
        }
    }
    
    public void setMouseMode(MouseMode mode){
        mouseMode = mode;
        // All three mode listeners are removed each time; removing one that is not registered does
        // nothing. So repeated calls never stack listeners, and a null mode leaves only the
        // forwarding listener.
        removeMouseListener(panListener); removeMouseMotionListener(panListener);
        if (mode == MouseMode.PAN_MODE){
            addMouseListener(panListener); addMouseMotionListener(panListener);
        }
        removeMouseListener(stretchListener); removeMouseMotionListener(stretchListener);
        
        // Every zoom mode, including zoom-out, uses the stretch listener. getFactor tells zoom-in
        // and zoom-out apart.
        if (mode != null && mode.isAnyZoomMode()){
            addMouseListener(stretchListener); addMouseMotionListener(stretchListener);
        }
       
        removeMouseListener(exportGraphicsToClipboardListener); removeMouseMotionListener(exportGraphicsToClipboardListener);
        
        if (mode == MouseMode.EXPORT_GRAPHICS_MODE){
        	// Entering export mode stops any auto-pan still running from the previous mode.
        	stopAutoPan();
            addMouseListener(exportGraphicsToClipboardListener); 
            addMouseMotionListener(exportGraphicsToClipboardListener);
        }
        
    }
    
	public List<ViewBounds> getBoundsListX() {
		return boundsListX;
	}

	public List<ViewBounds> getBoundsListY() {
		return boundsListY;
	}
    
	private ViewBounds getBoundsX(MouseEvent event) {
        return getBoundsX(event.getX());
    }

    private ViewBounds getBoundsY(MouseEvent event) {
        return getBoundsY(event.getY());
    }

    /**
     * Returns the first pane whose scroll bar's right edge is at or beyond x, or the last pane
     * when x lies past all of them. For example, bars spanning 0–300 and 310–600 send x 305 to the
     * second pane.
     */
    private ViewBounds getBoundsX(int x) {
        int i;
        ViewBounds vb;
        JScrollBar scrollBar;
        for (i = 0; i<boundsListX.size(); i++) {
            vb = boundsListX.get(i);
            scrollBar = vb.scrollBar;
            if (scrollBar.getWidth()+scrollBar.getX() >= x) {
                return vb;
            }
        }
    	return boundsListX.get(boundsListX.size()-1);
    }
    
    /**
     * Same search on the vertical axis, using each bar's bottom edge.
     */
    private ViewBounds getBoundsY(int y) {
        int i;
        ViewBounds vb;
        JScrollBar scrollBar;
        for (i = 0; i<boundsListY.size(); i++) {
        	vb = boundsListY.get(i);
            scrollBar = vb.scrollBar;
            if (scrollBar.getHeight()+scrollBar.getY() >= y) {
                return vb;
            }
        }
    	return boundsListY.get(boundsListY.size()-1);
    }
    
    /**
     * Stretches by the given factor around the center of the view.
     */
    public void centerStretch(double factor) {
    	// Zooms around the canvas point at the panel's centre pixel. Display then follows from the
    	// repaint at the end of stretch.
    	int ex = getSize().width / 2;
    	int ey = getSize().height / 2;
        ViewBounds boundsX = getBoundsX(ex);
        ViewBounds boundsY = getBoundsY(ey);
        double x = boundsX.getPosition() + ((ex-boundsX.scrollBar.getX())/canvas.getZoomFactor());
        double y = boundsY.getPosition() + ((ey-boundsY.scrollBar.getY())/canvas.getZoomFactor());
		stretch(boundsX, boundsY, x, y, factor, factor, true);
        boundsX.lastMinLimit = boundsX.getMinLimit();
        boundsY.lastMinLimit = boundsY.getMinLimit();
    }
	
	/**
	 * Alternative to stretch intended for when the location of 
	 * the stretching axis (i.e. the stretching center, where the stretch has 0 velocity)
	 * is not explicitly known, but the endpoints of the final scaled image are.
	 * @param x1 one x coordinate of the target area
	 * @param y1 one y coordinate of the target area
	 * @param x2 the other x coordinate of the target area
	 * @param y2 the other y coordinate of the target area
	 */
	private void stretchTo(ViewBounds boundsX,
			ViewBounds boundsY,
			double x1, double y1, 
			double x2, double y2) {
		
		// make sure start is smaller than end
		if (x2 < x1) {
			// Sorts the corners so the target ranges run from low to high.
			double tmp = x2;
			x2 = x1;
			x1 = tmp;
		}
		if (y2 < y1) {
			double tmp = y2;
			y2 = y1;
			y1 = tmp;
		}

		
		double zoomFactor = canvas.getZoomFactor();
		
		double a1,b1,c1,d1;
		double x;
		double factorX;
		
		// [a1, b1] is the visible canvas range of the pane and [c1, d1] is the target range. The
		// factor is the visible width over the target width.
		a1 = boundsX.getPosition();
		b1 = a1 + boundsX.scrollBar.getWidth() / zoomFactor;
		c1 = x1;
		d1 = x2;
		
		factorX = (b1-a1)/(d1-c1);
        // x is the fixed point of the map that sends [c1, d1] onto [a1, b1]. For example, visible
        // [0, 100] and target [40, 60] give factor 5 and x 50, while target [0, 50] gives factor 2
        // and x 0.
        x = -((a1-c1)*d1 - (b1-d1)*c1)/(b1-d1-(a1-c1));
        
        double y;
        double factorY;
        
        a1 = boundsY.getPosition();
		b1 = a1 + boundsY.scrollBar.getHeight() / zoomFactor;
		c1 = y1;
		d1 = y2;
		
		factorY = (b1-a1)/(d1-c1);
        y = -((a1-c1)*d1 - (b1-d1)*c1)/(b1-d1-(a1-c1));
        // Each axis gets its own factor, so the target area fills the pane exactly on both axes.
        stretch(boundsX, boundsY, x, y, factorX, factorY, true);
		
	}
    
	/**
	 * Get the scale of the given drawing node, as a relative measure going from
	 * 0.0 (minimum scale possible) to 1.0 (maximum scale possible). It is linear on a logarithmic scale.
	 */
	private double getScaleFraction(RootDrawingNode node){
		
		double curScale;
		double minScale;
		double maxScale;
		
		// use the bigger range
		if (isZoomPercentageBasedOnX(node)) {	
			
			curScale = node.getScaleX();
			minScale = node.getMinScaleX();
			maxScale = node.getMaxScaleX();
		
		} else {
			
			curScale = node.getScaleY();
			minScale = node.getMinScaleY();
			maxScale = node.getMaxScaleY();
		
		}
		
		
		// Both values are counted in zoom steps, as logs base ZOOM_IN_FACTOR. For example, min 64,
		// max 256 and current 128 give a fraction of 0.5 whatever the step size.
		double zoomStepsAmount = Math.log(maxScale/minScale)/Math.log(ZoomConstants.ZOOM_IN_FACTOR);
		double currentZoomStep = Math.log(curScale/minScale)/Math.log(ZoomConstants.ZOOM_IN_FACTOR);
		
		// A node whose minimum and maximum scale are equal has zero steps and reports 0.0 instead
		// of dividing by zero.
		double scaleFraction = (zoomStepsAmount != 0) ? (currentZoomStep / zoomStepsAmount) : (0.0);
		
		return scaleFraction;
		
	}
	
	/**
	 * Transforms a scale fraction (relative number between minimum and maximum scale possible, where 0.5 would be half),
	 * to a plain factor of current scale. That is, if you have the relative measure of how zoomed-in the image is,
	 * it will tell you how much to zoom if you from starting at the current scale of this zoomed-in-image, are to
	 * say zoom to that half image size.
	 * @param fraction the relative number between minimum and maximum scale possible, where 0.5 would be half.
	 * @return the zoom factor
	 */
	private double getScaleFactor(RootDrawingNode node, double fraction){
		
		double curScale;
		double minScale;
		double maxScale;

		
		// use the bigger range
		if (isZoomPercentageBasedOnX(node)) {
			curScale = node.getScaleX();
			minScale = node.getMinScaleX();
			maxScale = node.getMaxScaleX();
		} else {
			curScale = node.getScaleY();
			minScale = node.getMinScaleY();
			maxScale = node.getMaxScaleY();
		}
		
		double zoomStepsAmount = Math.log(maxScale/minScale)/Math.log(ZoomConstants.ZOOM_IN_FACTOR);
		double fractionZoomStep = zoomStepsAmount * fraction;
		// Works out to min × (max/min)^fraction, the inverse of getScaleFraction. For example,
		// fraction 0.5 with min 64 and max 256 targets 128, so a current scale of 256 gives a
		// factor of 0.5.
		double fractionScale = Math.exp(fractionZoomStep * Math.log(ZoomConstants.ZOOM_IN_FACTOR)) * minScale;
		double factorToGetFractionScale = fractionScale / curScale;
		
		return factorToGetFractionScale;
		
	}
	
	/**
	 * Get the scale of the nearest drawing object at the center of current canvas view as a "scale fraction".
	 * @return the scale of the nearest object at view center, as a "scale fraction". Will be a value between 0.0,
	 * meaning no zoom (i.e. minimum scale possible), and 1.0, meaning full zoom (i.e. maximum scale possible).
	 * Returns 0.0 when no objects are present.
	 */
	public double getCurrentScaleFraction() {
		
		int ex = getSize().width / 2;
    	int ey = getSize().height / 2;
        ViewBounds boundsX = getBoundsX(ex);
        ViewBounds boundsY = getBoundsY(ey);
        double x = boundsX.getPosition() + ((ex-boundsX.scrollBar.getX())/canvas.getZoomFactor());
        double y = boundsY.getPosition() + ((ey-boundsY.scrollBar.getY())/canvas.getZoomFactor());
        // The node closest to the canvas point under the panel's centre stands in for the current
        // scale.
        RootDrawingNode node = canvas.getClosestObject(x, y);
        
        if (node == null) {
        	return 0.0;
        }

		return getScaleFraction(node);
	}
	
	/**
	 * Decide if zoom is based on x-values or y-values. try to use the one that has the biggest range
	 */
	private boolean isZoomPercentageBasedOnX(RootDrawingNode node) {
		
		// The axis with the larger linear range of scale is chosen. On a tie, Y is used.
		return node.getMaxScaleX() - node.getMinScaleX() > node.getMaxScaleY()-node.getMinScaleY();
	}
	
	/**
	 * Implemented so API users can cause central scaling. 
	 * 
	 * @param fraction scale fraction, relative number between minimum and maximum scaling
	 * of closest object to view center, where 0.5 steers towards half (log)scaling. A value
	 * of 0.0 or less corresponds to full scale out (i.e. min scaling), whilst 1.0 or and more
	 * corresponds to full scale in (i.e. max scaling).
	 * 
	 * For an example, given the closest object to view center is present and a fraction or 0.5 is used,
	 * 0.5 may mean real scaling (i.e. a value between maximum and minimum) of say 128 (given that
	 * maximum scaling is (say) 256 and minimum scaling is (say) 64). In this case, if the current
	 * scale of the object at view center is halfway between maximum and minimum (say 128), the scale 
	 * will not change. If the current scale is at minimum or maximum (say 64 or 256), the scale will 
	 * (typically) be zoomed/shrinked to 128 scaling.
	 * 
	 */
	public void centerScaleTo(double fraction) {
    	int ex = getSize().width / 2;
    	int ey = getSize().height / 2;
        ViewBounds boundsX = getBoundsX(ex);
        ViewBounds boundsY = getBoundsY(ey);
        double x = boundsX.getPosition() + ((ex-boundsX.scrollBar.getX())/canvas.getZoomFactor());
        double y = boundsY.getPosition() + ((ey-boundsY.scrollBar.getY())/canvas.getZoomFactor());
		// Zooms around the centre point. lastMinLimit is then updated so doLayout does not move
		// the positions a second time.
		scaleTo(boundsX, boundsY, x, y, fraction, true);
        boundsX.lastMinLimit = boundsX.getMinLimit();
        boundsY.lastMinLimit = boundsY.getMinLimit();
	}
	
	/**
	 * 
	 * @param fraction scale fraction, relative number between minimum and maximum scaling
	 * of closest object to (x,y), where 0.5 steers towards half (log)scaling. A value
	 * of 0.0 or less corresponds to full scale out (i.e. min scaling), whilst 1.0 or and more
	 * corresponds to full scale in (i.e. max scaling).
	 * 
	 * For an example, given the closest object is present and a fraction or 0.5 is used,
	 * 0.5 may mean real scaling (i.e. a value between maximum and minimum) of say 128 (given that
	 * maximum scaling is (say) 256 and minimum scaling is (say) 64). In this case, if the current
	 * scale of the object is halfway between maximum and minimum (say 128), the scale 
	 * will not change. If the current scale is at minimum or maximum (say 64 or 256), the scale will 
	 * (typically) be zoomed/shrinked to 128 scaling.
	 */
	private void scaleTo(ViewBounds boundsX,
			ViewBounds boundsY,
			double x, double y,  
			double fraction, boolean isNew) {
		
		// Without a node there is no scale range to aim at, so nothing changes.
		RootDrawingNode node = canvas.getClosestObject(x, y);
		
		if (node == null) {
			return;
		}
		
		// The fraction is clamped to [0, 1], so values outside the range zoom fully out or fully
		// in.
		if (fraction < 0.0) {
			fraction = 0.0;
		}
		if (fraction > 1.0) {
			fraction = 1.0;
		}

		double factor = getScaleFactor(node, fraction);
		stretch(boundsX, boundsY, x, y, factor, factor, isNew);
		
	}
    
    
    private void stretch(ViewBounds boundsX,
                         ViewBounds boundsY,
                         final double x, final double y, 
                         double factorX, double factorY,
                         boolean isNew){
        
        // The node closest to the fixed point carries out the stretch. With no node there is
        // nothing to scale.
        RootDrawingNode node = canvas.getClosestObject(x,y);
        if (node == null){
            return;
        }
        
        factorX = node.adjustFactorX(factorX, factorY)*1.0000000001;
        factorY = node.adjustFactorY(factorX, factorY)*1.0000000001;
        
        double sx = node.getScaleX();
        
        // stop at scale 1.0 when passing it
        if (sx < 0.99) {
        	if (sx*factorX > 1.0) {
            	factorX = 1.0000000001/sx;
            }
        } else if (sx > 1.01) {
        	if (sx*factorX < 1.0) {
            	factorX = 1.0000000001/sx;
            }
        }
        
        // A factor that the node adjusted to exactly 1.0 equals this constant after the
        // multiplication, so the check finds "no scale change" on both axes.
        if (factorX == 1.0000000001
                && factorY == 1.0000000001){
            return; /* no change in scale, nothing to do */
        }
        
        // The start, stretch and end calls run while drawing is suspended, so no paint shows a
        // half-stretched state. The single repaint comes from endSuspendDrawing.
        startSuspendDrawing();
        node.stretchStart(boundsX,boundsY,x,y,factorX,factorY,isNew);
        node.stretchWithFriends(factorX, factorY);
        node.stretchEnd(boundsX,boundsY, x,y, factorX, factorY);
        endSuspendDrawing();
        
    }
   
    
    public void invalidateViews(){
        // Drops each view's cached buffer, so the next paint draws every view again from the
        // canvas.
        Iterator<ClcCanvasView> i = views.iterator();
        while (i.hasNext()){
            ClcCanvasView view = i.next();
            view.invalidateBuffer();
        }
    }
    
    public void startAutoPan(MouseEvent event, MouseMotionListener mouseListener, double multiplier){
    	// Each start resets the moved totals and clears the distances, so the timer does nothing
    	// until a drag puts the pointer outside the pane.
    	autoPanListener.init(event, mouseListener, multiplier);
        panTimer.start();
    }
    public void stopAutoPan(){
        panTimer.stop();
    }
    
    public boolean isAutoPanMovingX(){
    	// Nonzero only while the last drag event lay outside the pane horizontally. The pan
    	// listener uses it to leave that axis to the timer.
    	return autoPanListener.getDistX() != 0.0;
    }
    
    public boolean isAutoPanMovingY(){
    	return autoPanListener.getDistY() != 0.0;
    }

    public double getAutoPanMovedX() {
        return autoPanListener.getMovedX();
    }
    
    public double getAutoPanMovedY() {
    	return autoPanListener.getMovedY();
    }
    
    public void setAutoPanDistances(MouseEvent event){
    	autoPanListener.setDistances(event);
    }
    
    
    public ScrollPanePositions getCurrentPositions() {
        
        // A null list gives an empty array, so the snapshot never holds null arrays.
        double[] xPositions = getPositions(boundsListX);
        double[] yPositions = getPositions(boundsListY);
        
        return new ScrollPanePositions(xPositions, yPositions);
        
    }

    private static double[] getPositions(List<ViewBounds> viewBounds) {
        if (viewBounds == null) {
            return new double[0];
        }
        double[] result = new double[viewBounds.size()];
        for (int i = 0; i < viewBounds.size(); i++) {
            ViewBounds vb = viewBounds.get(i);
            result[i] = vb.getPosition();
        }
        return result;
    }

    public void setCurrentPositions(ScrollPanePositions positions) {
        boolean anyChange = false;
        double[] xPositions = positions.getXPositions();
        // Each axis is applied separately. An axis whose array length does not match its pane
        // count is skipped as a whole, and a repaint happens only when some position actually
        // changed.
        anyChange |= setPositions(boundsListX, xPositions);
        double[] yPositions = positions.getYPositions();
        anyChange |= setPositions(boundsListY, yPositions);
        if (anyChange) {
            repaint();
        }

    }

    private static boolean setPositions(List<ViewBounds> viewBounds, double[] positions) {
        if (viewBounds == null) {
            return false;
        }
        // No partial update: a length mismatch leaves every pane of this axis where it is.
        if (viewBounds.size() != positions.length) {
            return false;
        }
        boolean anyChange = false;
        for (int i = 0; i < viewBounds.size(); i++) {
            ViewBounds vb = viewBounds.get(i);
            double position = positions[i];
            // Positions are compared exactly, so only real changes call setPosition and count as a
            // change.
            if (position != vb.getPosition()) {
                vb.setPosition(position);
                anyChange = true;
            }
        }
        return anyChange;
    }

    private class AutoPanListener implements ActionListener {
    	private long lastTime; // last time checked, in ms
        private ViewBounds boundsX;
        private ViewBounds boundsY;
        private double distX; // variable used for x direction panning
        private double distY; // variable used for y direction panning
        /**
         * Total scroll made by the timer since init, taken from positions read before and after
         * each step, not from the requested steps. The drag listeners use it to keep the press
         * point anchored to the content.
         */
        private double movedX; // total amount of panning moved in x direction
        private double movedY; // total amount of panning moved in y direction
        private double multiplier; // multiplier for the panning direction
        private MouseMotionListener mouseListener;
        
        
    	public void actionPerformed(ActionEvent e) {
    		double timeElapsed = System.currentTimeMillis() - lastTime;
    		// scale the movement by the time elapsed since the last call, so late timer
    		// calls move the same total amount
    		double multX = timeElapsed / PAN_TIMER_DELAY;
    		// Timer callbacks can arrive late. The step is multiplied by elapsed/period, so the
    		// speed stays the same per millisecond.
    		double multY = multX;
            if (distX != 0){
                movedX -= boundsX.getPosition();
                // The step is multX × dist / period canvas units. For example, a distance of 30
                // pixels and 20 ms elapsed give 2 × 30 / 10 = 6 units.
                boundsX.setPosition(boundsX.getPosition()+ multX*distX/PAN_TIMER_DELAY);
                movedX += boundsX.getPosition(); 
            }
            if (distY != 0){
                movedY -= boundsY.getPosition();
                boundsY.setPosition(boundsY.getPosition()+ multY*distY/PAN_TIMER_DELAY);
                movedY += boundsY.getPosition();
            }
            if (distX != 0 || distY != 0){
                // Calls the owning listener with null, so it redraws for the new positions without
                // treating this as a pointer move.
                mouseListener.mouseDragged(null);
            }

            // Taken after the step, so the next elapsed time covers only the wait between ticks.
            lastTime = System.currentTimeMillis();
    	}
    	
    	/**
    	 * Set up this timer to utilize the ViewBounds that the mouse event would be part of.
    	 * Also initialize the mouse listener, and set the amounts moved in each direction to 0.
    	 * @param event
    	 * @param mouseListener
    	 */
    	public void setViewBounds(MouseEvent event, MouseMotionListener mouseListener) {
            boundsX = getBoundsX(event);
            boundsY = getBoundsY(event);
    		this.mouseListener = mouseListener;
    		movedX = 0.0;
            movedY = 0.0;
    	}
    	/**
    	 * Controls the panning, i.e. the dragging of the scrollbars when the mousecursor moves outside the view.
    	 * @param event
    	 */
    	public void setDistances(MouseEvent event) {
            // Does nothing until init has set the panes.
            if (boundsX == null){
                return;
            }
            // A null event sets both distances to zero and stops movement. init uses this to start
            // at rest.
            if (event == null){
            	this.distX = 0.0;
                this.distY = 0.0;
            	return;
            }
            int x = event.getX();
            int y = event.getY();
            final double PAN_DISTANCE = 10.0;
            // calculate X
            double distX = 0.0; 
            int xIniPos = boundsX.scrollBar.getX(); // initial (minimum) x position of scrollbar
            int xEndPos = xIniPos + boundsX.scrollBar.getWidth(); // end (maximum) x position of scrollbar
            
            // Inside the scroll bar's extent the distance is zero. Outside it is the gap plus
            // PAN_DISTANCE, with sign. For example, for a bar at 0–400, x -15 gives 25 and x 420
            // gives -30.
            if (x < xIniPos) {// if the mouse x position is below scrollbar start position
                distX = (xIniPos - x) + PAN_DISTANCE; // move back the distance between the mouse position and the starting point of the scrollbar
            }
            else if (x > xEndPos) { // if the mouse x position is above scrollbar end position
                distX = (xEndPos - x) - PAN_DISTANCE; // move front the distance between the mouse position and the end point of the scrollbar
            }
            // if the mouse x position is in between the start and end points of the scrollbar, don't move
            
            // calculate Y, same principle as X one
            double distY = 0.0;
            int yIniPos = boundsY.scrollBar.getY();
            int yEndPos = yIniPos + boundsY.scrollBar.getHeight();
            
            if (y < yIniPos) {
                distY = (yIniPos - y) + PAN_DISTANCE; 
            }
            else if (y > yEndPos) { 
                distY = (yEndPos - y) - PAN_DISTANCE; 
            }
            
            // The multiplier sets the direction: 1.0 for panning, -1.0 for the stretch rectangle.
            this.distX = distX * multiplier;
            this.distY = distY * multiplier;
        }
    	/**
    	 * Initializes the AutoPanListener, used every time that the user starts panning, i.e. dragging the scrollbars
    	 * @param event
    	 * @param mouseListener
    	 */
    	public void init(MouseEvent event, MouseMotionListener mouseListener, double multiplier) {
            // The order matters: the panes and the listener are set first, then the multiplier,
            // then the distances are cleared, and the clock starts last so the first tick measures
            // from now.
            setViewBounds(event, mouseListener);
            setMultiplier(multiplier);
            setDistances(null);
            lastTime = System.currentTimeMillis();
    	}
    	/**
    	 * Sets the multiplier used to adjust the panning animation's direction
    	 * NOTE: there are some other parameters for the panning that can be adjusted, however,
    	 * they have to be adjusted in the AutoPanListener.setDistances() method
    	 * @param multiplier
    	 */
    	public void setMultiplier(double multiplier) {
    		this.multiplier = multiplier;
    	}
    	public double getMovedX() {
    		return movedX;
    	}
    	public double getMovedY() {
    		return movedY;
    	}
    	public double getDistX() {
    		return distX;
    	}
    	public double getDistY() {
    		return distY;
    	}
    } 
    
    public void setState(State map){
        
        // Missing keys leave those values unchanged. Arrays shorter or longer than the pane list
        // are applied up to the shorter length.
        double [] positions = (double[])map.get(KEY_HORIZONTAL_POSITIONS, double[].class);
        if (positions != null){
            for (int i = 0; i<positions.length && i<boundsListX.size(); i++){
                 boundsListX.get(i).setPosition(positions[i]);
            }
        }
        double [] weights = (double[])map.get(KEY_HORIZONTAL_WEIGHTS, double[].class);
        if (weights != null){
            for (int i = 0; i<weights.length && i<boundsListX.size(); i++){
                 boundsListX.get(i).setWeight(weights[i]);
            }
        }
        positions = (double[])map.get(KEY_VERTICAL_POSITIONS, double[].class);
        if (positions != null){
            for (int i = 0; i<positions.length && i<boundsListY.size(); i++){
                 boundsListY.get(i).setPosition(positions[i]);
            }
        }
        
        weights = (double[])map.get(KEY_VERTICAL_WEIGHTS, double[].class);
        if (weights != null){
            for (int i = 0; i<weights.length && i<boundsListY.size(); i++){
                 boundsListY.get(i).setWeight(weights[i]);
            }
        }
        
    }
    
    
    public State getState(){
        
        // Saves positions and weights per axis in pane order, the layout setState reads back.
        State map = new State();
        
        double [] positions = new double[boundsListX.size()];
        double [] weights = new double[boundsListX.size()];
        
        for (int i = 0; i<positions.length; i++){
            positions[i] = boundsListX.get(i).getPosition();
            weights[ i ] = boundsListX.get(i).getWeight();
        }
        map.put(KEY_HORIZONTAL_POSITIONS, positions);
        map.put(KEY_HORIZONTAL_WEIGHTS, weights);
        positions = new double[boundsListY.size()];
        weights = new double [boundsListY.size()];
        for (int i = 0; i<positions.length; i++){
            positions[i] = boundsListY.get(i).getPosition();
            weights[ i ] = boundsListY.get(i).getWeight();
        }
        map.put(KEY_VERTICAL_POSITIONS, positions);
        map.put(KEY_VERTICAL_WEIGHTS, weights);
        
        return map;
    }
    
    public MouseInputListener getParentListener() {
		return parentMouseListener;
	}

    /**
     *
     * @param g2d
     * @param setting
     * @param progressMeasurer
     */
	public void createGraphics(Graphics2D g2d, PrintSetting setting, 
			Activity progressMeasurer) {

		createGraphics(g2d, setting, null, progressMeasurer);
	}
	/**
	 * 
	 * @param g2d
	 * @param setting
	 * @param parameters
	 * @param progressMeasurer
	 */
	public void createGraphics(Graphics2D g2d, PrintSetting setting, 
			SVGParameters parameters, Activity progressMeasurer) {

		// Checked before any work and again before each area, so a cancelled export returns with
		// nothing more drawn.
		if (progressMeasurer.shouldStop()) {
			return;
		}
		if (setting == PrintSetting.VIEW) {
			
			double zoomFactor = getCanvas().getZoomFactor();
			List<ViewBounds> vvbl = getVerticalViewBounds();
			List<ViewBounds> hvbl = getHorizontalViewBounds();
			// VIEW exports what each pane shows: the position times zoom gives the pixel origin
			// and the scroll bar size gives the extent.
			Rectangle2D[][] areas = new Rectangle2D[hvbl.size()][vvbl.size()];
			Iterator<ViewBounds> verticalIter = vvbl.iterator();
			int index = 0;
			while (verticalIter.hasNext()) {
				if (progressMeasurer.shouldStop()) {
					return;
				}
				ViewBounds vvb = verticalIter.next();
				Iterator<ViewBounds> horizontalIter = hvbl.iterator();
				while (horizontalIter.hasNext()) {
					if (progressMeasurer.shouldStop()) {
						return;
					}
					ViewBounds hvb = horizontalIter.next();
					double x = hvb.getPosition() * zoomFactor;
					double width = hvb.scrollBar.getWidth();
					double y = vvb.getPosition() * zoomFactor;
					double height = vvb.scrollBar.getHeight();
					// The loop runs row by row (vertical outer), so index % columns is the column
					// and index / columns is the row. For example, with 2 × 2 panes, index 3 fills
					// areas[1][1].
					areas[index % hvbl.size()][index / hvbl.size()] = 
						new Rectangle2D.Double(x, y, width, height);
					index++;
				}
			}
			paintGraphics(g2d, areas, parameters, progressMeasurer);

		} else {

			// Any other setting exports the whole canvas extent, from min to max scaled by zoom,
			// as one area.
			int width = (int) ((getCanvas().maxX - getCanvas().minX) * getCanvas().getZoomFactor());
			int height = (int) ((getCanvas().maxY - getCanvas().minY) * getCanvas().getZoomFactor());
			double zoomFactor = getCanvas().getZoomFactor();
			int x = (int)( getCanvas().minX * zoomFactor);
	        int y = (int)( getCanvas().minY * zoomFactor);
			Rectangle[][] areas = {{new Rectangle(x, y, width, height)}};
			paintGraphics(g2d, areas, parameters, progressMeasurer);

		}

	}

	/**
	 * Create graphics of a set of areas, laid out next to each other, indexed as areas[column][row].
	 * @param g2d
	 * @param areas
	 * @param parameters
	 * @param progressMeasurer
	 */
	public void paintGraphics(Graphics2D g2d, Rectangle2D[][] areas, 
			SVGParameters parameters, 
			Activity progressMeasurer) {
		// Switches to one-pass flattened drawing for the export. The finally block restores the
		// layer set even after a cancelled return.
		prepareForGraphicsExport();
		try {
			
			double w = 0;
			// The total width is the sum of the widths in the first row and the total height the
			// sum of the heights in the first column, so the areas are assumed to form a regular
			// grid.
			for (int i = 0; i < areas.length; i++) {
				w += areas[i][0].getWidth();
			}
			
			double h = 0;
			for (int j = 0; j < areas[0].length; j++) {
				h += areas[0][j].getHeight();
			}
			
			double startX = 0, startY = 0;
			if (parameters != null) {
				
				// With parameters the output is one tile of a countX × countY split. For example,
				// a width of 1000 with countX 4 and indexX 2 gives a 250-wide tile starting at
				// 500.
				w = w / parameters.getCountX();
				h = h / parameters.getCountY();
				
				startX = w * parameters.getIndexX(); 
				startY = h * parameters.getIndexY(); 
				
			}
			
			g2d.setBackground(Color.WHITE);
			// clear slightly beyond the area, so paddings between elements are cleared too
			g2d.clearRect((int)startX-1, (int)startY-1, (int)w+25, (int)h+25);
			// The tile rectangle in unscaled output coordinates, intersected with each area's clip
			// when tiling.
			Rectangle2D limitRect = new Rectangle2D.Double(startX, startY, w, h);
			Dimension d = new Dimension((int) w, (int) h);
			if (g2d instanceof SVGGraphics2D) {
				((SVGGraphics2D)g2d).setSVGCanvasSize(d);
			}
			
			if (parameters != null) {
				g2d.scale(parameters.getScaleX(), parameters.getScaleY());
				// The tile is scaled and then moved to the origin, so the selected part of the
				// layout lands at (0, 0) of the target.
				g2d.translate(-startX, -startY);
			}
			
			// Saved so each area starts from the same transform, whatever canvas.paint leaves
			// behind.
			AffineTransform t = (AffineTransform)g2d.getTransform().clone();

			double posX = 0;

			for (int x = 0; x < areas.length; x++) {
				if (progressMeasurer.shouldStop()) {
					return;
				}

				double posY = 0;
				
				for (int y = 0; y < areas[x].length; y++) {
					if (progressMeasurer.shouldStop()) {
						return;
					}

					Rectangle2D r = new Rectangle2D.Double(posX, posY, areas[x][y].getWidth(), areas[x][y].getHeight());
					
					if (parameters != null) {
						r = r.createIntersection(limitRect);
					}
					g2d.setClip(r);
					
					// Moving by pos - area origin puts the area's top-left corner at its slot
					// (posX, posY) in the output.
					double xoffset = posX - areas[x][y].getX();
					double yoffset = posY - areas[x][y].getY();
					g2d.translate(xoffset, yoffset);
				
					g2d.translate(canvas.minX*canvas.getZoomFactor(), canvas.minY*canvas.getZoomFactor());

					canvas.paint(g2d);

					// Restores the saved transform after each area so the translations do not add
					// up.
					g2d.setTransform(t);
					
					posY += areas[x][y].getHeight();
				}
				
				// Columns advance by the width of their first area, matching how the total width
				// was computed.
				posX += areas[x][0].getWidth();
			}
			
		} finally {
			cleanupAfterGraphicsExport();
		}
	}
	
	private Set<DrawingLayer> oldLayers = null;
	
	private Set<DrawingLayer> prepareForGraphicsExport(){
        // The previous set is stored in a field and restored by cleanupAfterGraphicsExport.
        // Clearing the current and requested layers makes views paint as flattened during export.
        oldLayers = drawingLayers;
	    drawingLayers = FLATTENED_DRAWING;
	    currentDrawingLayer = null;
	    requestedDrawingLayer = null;
	    return oldLayers;
	}
	
	private void cleanupAfterGraphicsExport(){
	    drawingLayers = oldLayers;
	}

	public int getViewWidth() {
		// Without a border this is the full width. Otherwise the left and right insets are
		// subtracted.
		if (getBorder() == null) {
			return getWidth();
		} else {
			return getWidth() - 
					getBorder().getBorderInsets(this).left - 
					getBorder().getBorderInsets(this).right;
		}
	}
	
	/**
	 * @return Visible width of view, without the vertical scroll bar.
	 */
	public int getViewPortWidth() {
		// Uses the preferred width of the first vertical pane's scroll bar, whether or not that
		// bar is showing.
		return getViewWidth() - boundsListY.get(0).scrollBar.getPreferredSize().width;
	}
	
	/**
	 * @return Visible height of view, without the horizontal scroll bar.
	 */
	public int getViewPortHeight() {
		// Uses the preferred height of the first horizontal pane's scroll bar.
		return getViewHeight() - boundsListX.get(0).scrollBar.getPreferredSize().height;
	}
	
	public int getViewHeight() {
		if (getBorder() == null) {
			return getHeight();
		} else {
			return getHeight() - 
					getBorder().getBorderInsets(this).top - 
					getBorder().getBorderInsets(this).bottom;
		}
	}

	public void paintGraphics(Graphics2D g2d, PageView page) {
		
		prepareForGraphicsExport();
		try {
		
			// Page sizes are in unscaled units. The page scale is applied once before the clip and
			// the SVG size are set.
			double w = page.getWidth();
			double h = page.getHeight();
			
			// scale if necessary
			double scale = page.getScale();
			g2d.scale(scale, scale);
			
			if (g2d instanceof SVGGraphics2D) {
				((SVGGraphics2D)g2d).setSVGCanvasSize(new Dimension((int)w, (int)h));
			}
			
			g2d.setClip(0, 0, (int)w, (int)h);

			// Saved per page so each rectangle starts from the page's scaled transform.
			AffineTransform t = (AffineTransform)g2d.getTransform().clone();

			double posX = 0;
			for (int x = 0; x < page.getHorizontalRectangleCount(); x++) {

				double posY = 0;
				for (int y = 0; y < page.getVerticalRectangleCount(); y++) {
					Rectangle2D view = page.getRectangle(x, y);

					g2d.setClip(new Rectangle2D.Double(posX, posY, view.getWidth(), view.getHeight()));

					// Moves the rectangle's origin to its slot in the page.
					double xoffset = view.getX() - posX;
					double yoffset = view.getY() - posY;
					g2d.translate(-xoffset, -yoffset);
					// Page rectangles are not zoomed, unlike the areas variant, which works in
					// zoomed pixels. Scaling by the reciprocal of the zoom cancels the current
					// zoom factor.
					double zoomFactor = 1.0 / canvas.getZoomFactor();
					g2d.scale(zoomFactor, zoomFactor);

					g2d.translate(canvas.minX * canvas.getZoomFactor(), canvas.minY * canvas.getZoomFactor());

					canvas.paint(g2d);

					g2d.setTransform(t);

					posY += view.getHeight();
				}

				// Columns advance by the width of the rectangle in their first row.
				posX += page.getRectangle(x, 0).getWidth();
			}
		} finally {
			cleanupAfterGraphicsExport();
		}
	}
	
	/**
	 * For individual paging
	 */
	public PageCollection createViewPage(PrintParameters parameters) {
		// Page layout is done by Pager from the panes' bounds and the current zoom.
		return Pager.createViewPage(parameters,
				boundsListX, boundsListY, 
				canvas.getZoomFactor());
	}
	public PageCollection createFullCanvasPaging(PrintParameters parameters,
			PrintController controller) {
		return Pager.createFullCanvasPaging(parameters, controller,
				boundsListX, boundsListY);
	}

	/**
     * Checks whether space will be reserved for horizontal scroll bars, even if they
     * are not visible at the moment.
     */
	public boolean isReserveSpaceForHorizontalScrollBars() {
			// The setters below only store the flag and do not revalidate the layout themselves.
			return reserveSpaceForHorizontalScrollBars;
	}
	/**
     * Checks whether space will be reserved for vertical scroll bars, even if they
     * are not visible at the moment.
     */
	public boolean isReserveSpaceForVerticalScrollBars() {
		return reserveSpaceForVerticalScrollBars;
	}
	
	/**
     * Indicate whether space will be reserved for horizontal scroll bars, even if they
     * are not visible at the moment.
     */
    public void setReserveSpaceForHorizontalScrollBars(boolean reserveSpaceForHorizontalScrollBars) {
            this.reserveSpaceForHorizontalScrollBars = reserveSpaceForHorizontalScrollBars;
    }

    /**
     * Indicate whether space will be reserved for vertical scroll bars, even if they
     * are not visible at the moment.
     */
    public void setReserveSpaceForVerticalScrollBars(boolean reserveSpaceForVerticalScrollBars) {
        this.reserveSpaceForVerticalScrollBars = reserveSpaceForVerticalScrollBars;
    }
    
    @Override
    public boolean canDoClipOperation(String actionID) {

        // be strict 
        if (clipComponentStrategy == null) {
        	return false;
        }
        return clipComponentStrategy.canDoClipOperation(actionID);
    }
    

    @Override
    public void deleteSelection() {
    
        // Without a strategy, delete does nothing.
        if (clipComponentStrategy != null) {
        	clipComponentStrategy.deleteSelection();
        }

    }

	public void setClipComponentStrategy(ClipComponent strategy) {
		clipComponentStrategy = strategy; 		
	}
	
	/**
	 * Only the interface {@link ClipComponent} can add functionality to clip operations.
	 */
	@Override
    public final void setTransferHandler(TransferHandler transferHandler) {
		// Final so that subclasses cannot replace clipboard handling. Clip behaviour is supplied
		// through setClipComponentStrategy.
		super.setTransferHandler(transferHandler);
	}
	
	/**
	 * Starts as NaN, which is unequal to every value, so the first paint always notifies the
	 * listeners.
	 */
	private double previousScaleFraction = Double.NaN;
	/**
	 * A copy-on-write list lets listeners add or remove themselves during scaleChanged without
	 * disturbing the loop in checkChangedScale.
	 */
	private final List<ScaleChangeListener> scaleListeners = new CopyOnWriteArrayList<ScaleChangeListener>();

	public void addScaleListener(ScaleChangeListener scaleListener) {
		scaleListeners.add(scaleListener);
	}
	
	public void removeScaleListener(ScaleChangeListener scaleListener) {
		scaleListeners.remove(scaleListener);
	}

	private void checkChangedScale() {
		// Recomputed on every paint from the node at the view centre. Listeners hear only about
		// values that differ from the last one reported, including changes caused by scrolling to
		// a different node.
		double scaleFraction = getCurrentScaleFraction();
		if (scaleFraction != previousScaleFraction) {
			for (ScaleChangeListener scaleListener : scaleListeners) {
				scaleListener.scaleChanged(scaleFraction);
			}
			previousScaleFraction = scaleFraction;
		}
	}

}
