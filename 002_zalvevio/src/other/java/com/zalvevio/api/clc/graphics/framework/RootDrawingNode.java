package com.zalvevio.api.clc.graphics.framework;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.List;

/**
 * Superclass of all RootDrawingNodes. This subclass has two responsibilities:<br>
 * <ul>
 * <li>Keep track of canvas so its children don't have to deal with that hassle.</li>
 * <li>Handle scaling and offsetting. The scaling is limited by the minimum and maximum scale
 * factors, which default to 1.0.</li>
 * </ul>
 */
public abstract class RootDrawingNode extends AbstractDrawingNode {
	private ClcCanvas canvas = null;
	/**
	 * Overlay nodes are drawn after the children with an identity transform, so they work in
	 * device coordinates and ignore this node's scale and offset.
	 */
	private List<ChildDrawingNode> overlayNodes = new ArrayList<ChildDrawingNode>(1);
	private double minScaleX = 1.0;
	private double maxScaleX = 1.0;
	private double minScaleY = 1.0;
	private double maxScaleY = 1.0;
	/**
	 * A ratio of 0 and a ratio of Double.MAX_VALUE (next line) mean the X/Y ratio check in
	 * validateStretchY never fires until a limit is set.
	 */
	private double minScaleRatio = 0.0;
	private double maxScaleRatio = Double.MAX_VALUE;
	private double minX;
	private double maxX;
	private double minY;
	private double maxY;
	private List<SizeChangeListener> sizeListeners;
	protected List<RootDrawingNode> friendsX;
	protected List<RootDrawingNode> friendsY;
	private boolean acceptsStretching = true;
	private double currentStretchX = Double.NaN;
	private double currentStretchY = Double.NaN;

	/**
	 * Each node starts as its only X and Y friend, so stretchWithFriends on a fresh node stretches
	 * just this node.
	 */
	public RootDrawingNode() {
		sizeListeners = new ArrayList<SizeChangeListener>();
		friendsX = new ArrayList<RootDrawingNode>();
		friendsX.add(this);
		friendsY = new ArrayList<RootDrawingNode>();
		friendsY.add(this);
	}

	/**
	 * Dump the bounds of all elements in the perspective of this root node.
	 */
	protected void dumpBounds() {
		String cname = getClass().getName();
		System.out.println("RootDrawingNode:" + cname.substring(cname.lastIndexOf('.') + 1) + ":[" + "+(" + getOffsetX() + ", " + getOffsetY() + "), x=" + minX + ".." + maxX + ", y=" + minY + ".." + maxY + "]");
		for (ChildDrawingNode c : getChildren()) {
			c.dumpBounds(1);
		}
	}

	/**
	 * Add a node which will be drawn <b>AFTER</b> the children of a RootDrawingNode.
	 * 
	 */
	public final void addOverlayNode(ChildDrawingNode n) {
		overlayNodes.add(n);
	}

	public final void removeOverlayNode(ChildDrawingNode n) {
		overlayNodes.remove(n);
	}

	/**
	 * RootDrawingNodes also controls a little extra.
	 */
	@Override
	public void cleanup() {
		super.cleanup();

		// Without a canvas, repaint does nothing and getComponent returns null.
		canvas = null;
		sizeListeners.clear();
	}

	@Override
	public void setScale(double newScaleX, double newScaleY) {
		// X is clamped first, and the clamped X is passed on, so the ratio limit is enforced by
		// moving Y only. This can put Y outside minScaleY..maxScaleY.
		newScaleX = validateStretchX(newScaleX, newScaleY);
		newScaleY = validateStretchY(newScaleX, newScaleY);

		super.setScale(newScaleX, newScaleY);

		setSize();
	}

	/**
	 * Called whenever the size of the content elements have changed. This call should usually
	 * result in a call to {@link #setSize(double, double, double, double)} from subclasses.
	 */
	protected abstract void setSize();

	/**
	 * Records the stretch anchor. The anchor is only replaced when no stretch is
	 * running yet (the anchor is still NaN) or when skipRunningStrategy is set.
	 */
	public void stretchStart(ViewBounds boundsX, ViewBounds boundsY, double xZoomFactor, double yZoomFactor, double fixX, double fixY, boolean skipRunningStrategy) {
		if (skipRunningStrategy || Double.isNaN(currentStretchX)) {
			currentStretchX = xZoomFactor;
			currentStretchY = yZoomFactor;
		}
	}

	/**
	 * The X factor goes only to friendsX and the Y factor only to friendsY. A node in both lists
	 * is stretched once per axis. A node left out of a replaced list is not stretched on that
	 * axis.
	 */
	public final void stretchWithFriends(double xZoomFactor, double yZoomFactor) {
		for(RootDrawingNode n : friendsX) {
			n.stretch(xZoomFactor, 1.0);
		}
		for(RootDrawingNode n : friendsY) {
			n.stretch(1.0, yZoomFactor);
		}
	}

	public void stretchEnd(ViewBounds boundsX, ViewBounds boundsY, double fixX, double fixY, double xZoomFactor, double yZoomFactor) {
		// Shift the view positions so the stretch anchor stays in place
		double newX = (currentStretchX - getOffsetX()) * (xZoomFactor - 1.0);
		double newY = (currentStretchY - getOffsetY()) * (yZoomFactor - 1.0);

		boundsX.setPosition(boundsX.getPosition() + newX);
		boundsY.setPosition(boundsY.getPosition() + newY);

		currentStretchX += newX;
		currentStretchY += newY;
	}

	/**
	 * Multiply the current scale by the given zoom factors.
	 * 
	 * @param xZoomFactor
	 * @param yZoomFactor
	 */
	public final void stretch(double xZoomFactor, double yZoomFactor) {
		// setScale clamps the result, so the applied factor can be smaller than requested.
		// adjustFactorX and adjustFactorY report the factor that will actually apply.
		setScale(scaleX * xZoomFactor, scaleY * yZoomFactor);
	}

	private final double validateStretchX(double xZoomFactor, double yZoomFactor) {
		if(xZoomFactor < minScaleX) {
			xZoomFactor = minScaleX;
		}
		else if(xZoomFactor > maxScaleX) {
			xZoomFactor = maxScaleX;
		}

		return xZoomFactor;
	}

	private final double validateStretchY(double xZoomFactor, double yZoomFactor) {
		if(yZoomFactor < minScaleY) {
			yZoomFactor = minScaleY;
		}
		else if(yZoomFactor > maxScaleY) {
			yZoomFactor = maxScaleY;
		}

		// Make sure that we do not scale beyond the given interval.
		if(xZoomFactor / yZoomFactor < minScaleRatio) {
			yZoomFactor = xZoomFactor / minScaleRatio;
		}
		else if(xZoomFactor / yZoomFactor > maxScaleRatio) {
			yZoomFactor = xZoomFactor / maxScaleRatio;
		}

		return yZoomFactor;
	}

	/**
	 * Set the bounds of the content and notify the size listeners if they changed.
	 * 
	 */
	protected final void setSize(double minX, double maxX, double minY, double maxY) {
		// Exact comparison, so listeners fire only when a bound really changes.
		if(this.minX == minX && this.maxX == maxX && this.minY == minY && this.maxY == maxY) return;

		this.minX = minX;
		this.maxX = maxX;
		this.minY = minY;
		this.maxY = maxY;

		fireSizeChanged();
	}

	/**
	 * Update the offset and inform a possible scrollpane.
	 * 
	 */
	@Override
	public final void setOffset(double newX, double newY) {
		super.setOffset(newX, newY);

		// Unlike setSize, an offset change always notifies the listeners, even if the value is
		// unchanged.
		fireSizeChanged();
	}

	@Override
	public final double getGlobalFullOffsetX() {
		return getFullOffsetX();
	}

	@Override
	public final double getGlobalFullOffsetY() {
		return getFullOffsetY();
	}

	/**
	 * Update the offset and inform a possible scrollpane.
	 * 
	 */
	@Override
	public final void setScalableOffset(double newX, double newY) {
		super.setScalableOffset(newX, newY);

		fireSizeChanged();
	}

	@Override
	protected final DrawingResult draw(Graphics2D g, boolean forceLow, DrawingLayer layer, AffineTransform transform) {
		DrawingResult result = super.draw(g, forceLow, layer, transform);

		if(!overlayNodes.isEmpty()) {
			AffineTransform t = new AffineTransform();
			g.setTransform(t);
			// The finally block restores the caller's transform even if an overlay throws, so
			// later drawing does not inherit the identity transform.
			try {
				result = DrawingResult.combine(result, drawChildList(g, forceLow, layer, t, overlayNodes));
			}
			finally {
				g.setTransform(transform);
			}
		}

		// A child reported INVALIDATED, so the content bounds are recomputed.
		if(result == DrawingResult.INVALIDATED) {
			setSize();
		}

		if(result == DrawingResult.NORMAL && DrawingLayer.isTopMost(layer)) {
			drawingDone();
		}

		return result;
	}

	/**
	 * Override to get a notification when drawing is complete. The method
	 * is called when the drawing goes normally and a topmost layer has been
	 * drawn. Will not be called when drawing is cut short.
	 * 
	 */
	protected void drawingDone() {}

	/**
	 * Fast implementation of isInside(), does not iterate through all children.
	 * 
	 */
	@Override
	public boolean isInside(double x, double y) {
		// This uses the un-offset bounds, unlike getMinX and the other getters, which add the full
		// offset.
		return minX <= x && x <= maxX && minY <= y && y <= maxY;
	}

	public final double getMinX() {
		return minX + getFullOffsetX();
	}

	public final double getMaxX() {
		return maxX + getFullOffsetX();
	}

	public final double getMinY() {
		return minY + getFullOffsetY();
	}

	public final double getMaxY() {
		return maxY + getFullOffsetY();
	}

	/**
	 * Get the un-offsetted Y parameter.
	 * 
	 */
	public final double getMinLimitY() {
		return minY;
	}

	public final double getMaxLimitY() {
		return maxY;
	}

	public final double getMinScaleX() {
		return minScaleX;
	}

	public final void setMinScaleX(double minScaleX) {
		this.minScaleX = minScaleX;
	}

	public final double getMaxScaleX() {
		return maxScaleX;
	}

	public final void setMaxScaleX(double maxScaleX) {
		this.maxScaleX = maxScaleX;
	}

	public final double getMinScaleY() {
		return minScaleY;
	}

	public final void setMinScaleY(double minScaleY) {
		this.minScaleY = minScaleY;
	}

	public final double getMaxScaleY() {
		return maxScaleY;
	}

	public final void setMaxScaleY(double maxScaleY) {
		this.maxScaleY = maxScaleY;
	}

	/**
	 * Check whether a new scale factor for this view will fit within the allowed interval.
	 * 
	 * @return The scale parameter accounting for the allowed interval.
	 */
	public final double adjustFactorX(double newScaleFactorX, double newScaleFactorY) {
		// Example: with scaleX 2, maxScaleX 3 and a request of 2, the target 4 is clamped to 3, so
		// 1.5 is returned.
		return validateStretchX(scaleX * newScaleFactorX, scaleY * newScaleFactorY) / scaleX;
	}

	public final double adjustFactorY(double newScaleFactorX, double newScaleFactorY) {
		return validateStretchY(scaleX * newScaleFactorX, scaleY * newScaleFactorY) / scaleY;
	}

	public final void addSizeLister(SizeChangeListener l) {
		sizeListeners.add(l);
	}

	public final void removeSizeLister(SizeChangeListener l) {
		sizeListeners.remove(l);
	}

	public final void removeAllSizeListers() {
		sizeListeners.clear();
	}

	private final void fireSizeChanged() {
		for(SizeChangeListener l : sizeListeners) {
			l.sizeChanged();
		}
	}

	public final void setFriendsX(List<RootDrawingNode> newX) {
		// The list is stored as given, so every node holding the same list shares later changes to
		// it.
		friendsX = newX;
	}

	public final void setFriendsY(List<RootDrawingNode> newY) {
		friendsY = newY;
	}

	public final List<RootDrawingNode> getFriendsX() {
		return friendsX;
	}

	public final List<RootDrawingNode> getFriendY() {
		return friendsY;
	}

	/**
	 * 
	 * @return True if this view may be stretched, false otherwise. This flag does not do anything directly.
	 */
	public final boolean acceptsStretching() {
		return acceptsStretching;
	}

	/**
	 * 
	 * @param acceptsStretching
	 *            True if this view may be stretched, false otherwise.
	 */
	public final void setAcceptsStretching(boolean acceptsStretching) {
		this.acceptsStretching = acceptsStretching;
	}

	/**
	 * Get the canvas of this node.
	 * 
	 * @return The canvas of this node.
	 */
	public final ClcCanvas getCanvas() {
		return canvas;
	}

	protected final void setCanvas(ClcCanvas canvas) {
		this.canvas = canvas;
	}

	@Override
	protected Component getComponent() {
		// Returns null while no canvas is set.
		return canvas != null ? canvas.getScrollPane() : null;
	}

	// This method handles canvas==null correctly, so this is just an alias
	@Override
	protected final void repaint() {
		repaint(DrawingLayer.BASE);
	}

	@Override
	protected final void repaint(DrawingLayer layer) {
		if(canvas != null) {
			canvas.repaint(layer);
		}
	}

	public final void setMaxScaleRatio(double ratio) {
		this.maxScaleRatio = ratio;
	}

	public final void setMinScaleRatio(double ratio) {
		this.minScaleRatio = ratio;
	}

}
