package com.zalvevio.api.clc.graphics.framework;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.List;

/**
 * A drawing node which is used as a root for the drawing tree. It contains helper methods for drawing the
 * children.
 * 
 */
public abstract class RootDrawingNode extends AbstractDrawingNode {

    public static final double STRETCH_NO_CHANGE = 1.0;
    private CanvasIF canvas;
    private List<ChildDrawingNode> overlayNodes = new ArrayList<ChildDrawingNode>(1);
    private double minScaleX = 1, maxScaleX = 1;
    private double minScaleY = 1, maxScaleY = 1;
    private double minScaleRatio = 0, maxScaleRatio = Double.MAX_VALUE;
    private double minX, maxX;
    private double minY, maxY;
    private List<SizeChangeListener> sizeListeners;
    protected List<RootDrawingNode> friendsX;
    protected List<RootDrawingNode> friendsY;
    private boolean acceptsStretching = true;

    public RootDrawingNode() {
        this.sizeListeners = new ArrayList<SizeChangeListener>();
        // Each friends list starts with only this node, so stretchWithFriends still stretches this
        // node when no friends are set.
        friendsX = new ArrayList<RootDrawingNode>(); // a list with only "this"
        friendsX.add(this);
        friendsY = new ArrayList<RootDrawingNode>();
        friendsY.add(this);
    }

    protected void dumpBounds() {
        String name = getClass().getName();
        System.out.println("RootDrawingNode:" + name.substring(name.lastIndexOf('.') + 1) + ":" + "[+(" + getOffsetX() + ", " + getOffsetY() + "), x=" + minX + ".." + maxX + ", y=" + minY + ".." + maxY
                + "]");
        for (ChildDrawingNode cdn : getChildren()) {
            cdn.dumpBounds(1);
        }
    }

    public final void addOverlayNode(ChildDrawingNode overlayNode) {
        overlayNodes.add(overlayNode);
    }

    public final void removeOverlayNode(ChildDrawingNode overlayNode) {
        overlayNodes.remove(overlayNode);
    }

    @Override
    public void cleanup() {
        super.cleanup();
        this.canvas = null;
        sizeListeners.clear();
    }

    @Override
    public void setScale(double scaleX, double scaleY) {
        // X is clamped first, and the clamped X is then used for the Y ratio check. The ratio
        // limits only ever move Y.
        double newX = validateStretchX(scaleX, scaleY);
        double newY = validateStretchY(newX, scaleY);
        super.setScale(newX, newY);
        setSize();
    }

    protected abstract void setSize();
    private double currentStretchX = Double.NaN;
    private double currentStretchY = Double.NaN;
    private double currentStretchXOffset = Double.NaN;

    /**
     * Indicates the start of a stretching series of actions. It records the coordinates which should stay
     * fixed during stretching.
     * @param x is one of the coordinates for the stretch adjustment which should remain fixed. Note that other nodes receiving
     * the stretching should ideally make sure the stretching is relative to the same secondary start coordinate.
     */
    public void stretchStart(ViewBoundsIF boundsX, ViewBoundsIF boundsY, double x, double y, double factorX, double factorY, boolean isNewStretch) {
        // While the anchor is unset, currentStretchXOffset is NaN, so offsetChange is NaN and the
        // isNaN check below decides.
        double offsetChange = Math.abs(currentStretchXOffset - (currentStretchX - boundsX.getPosition()));
        // A previous anchor is kept only when this call continues a stretch and the anchor's
        // distance from the scroll position has moved by 1 or more.
        if (isNewStretch || Double.isNaN(currentStretchX) || offsetChange < 1) {
            currentStretchX = x;
            currentStretchY = y;
        }
        currentStretchXOffset = currentStretchX - boundsX.getPosition();
    }

    /**
     * Do the stretching and also relay the call to all friend notes.
     * @param factorX
     * @param factorY
     */
    public final void stretchWithFriends(double factorX, double factorY) {
        for (RootDrawingNode friendX : friendsX) {
            friendX.stretch(factorX, STRETCH_NO_CHANGE);
        }
        for (RootDrawingNode friendY : friendsY) {
            friendY.stretch(STRETCH_NO_CHANGE, factorY);
        }
    }

    /**
     * Indicates the end of a stretching series of actions.
     * The offset is adjusted so the content still adheres to the {@link ViewBoundsIF} semantics.
     */
    public void stretchEnd(ViewBoundsIF boundsX, ViewBoundsIF boundsY, double x, double y, double factorX, double factorY) {
        // Shifts the view so the anchor stays at the same screen spot. For example, an anchor at
        // 200, offset 0 and factor 1.5 give dx = 100.
        double dx = (currentStretchX - getOffsetX()) * (factorX - 1);

        double dy = (currentStretchY - getOffsetY()) * (factorY - 1);

        double oldX = boundsX.getPosition();
        boundsX.setPosition(oldX + dx);
        double oldY = boundsY.getPosition();
        boundsY.setPosition(oldY + dy);
        // The anchor follows the position actually applied, read back because setPosition may not
        // take the requested value.
        currentStretchX += boundsX.getPosition() - oldX;
        currentStretchY += boundsY.getPosition() - oldY;
    }

    /**
     * Stretches this node.
     * @param factorX stretch factor in X direction
     * @param factorY stretch factor in Y direction
     */
    public final void stretch(double factorX, double factorY) {
        // Multiplies the current scale, and setScale then clamps the result to the limits.
        setScale(scaleX * factorX, scaleY * factorY);
    }

    private final double validateStretchX(double scaleX, double scaleY) {
        // The negated comparisons let NaN pass through unchanged, since both tests are false for
        // NaN.
        if (!(scaleX < minScaleX)) {
            if (!(scaleX > maxScaleX)) {
            } else {
                scaleX = maxScaleX;
            }
        } else {
            scaleX = minScaleX;
        }
        return scaleX;
    }

    private final double validateStretchY(double scaleX, double scaleY) {
        if (!(scaleY < minScaleY)) {
            if (!(scaleY > maxScaleY)) {
            } else {
                scaleY = maxScaleY;
            }
        } else {
            scaleY = minScaleY;
        }
        // Applied after the Y limits, so the ratio limit wins and can move Y back outside
        // minScaleY..maxScaleY.
        if (!(scaleX / scaleY < minScaleRatio)) {
            if (!(scaleX / scaleY > maxScaleRatio)) {
            } else {
                scaleY = scaleX / maxScaleRatio;
            }
        } else {
            scaleY = scaleX / minScaleRatio;
        }
        return scaleY;
    }

    protected final void setSize(double minX, double maxX, double minY, double maxY) {
        // Listeners are told only when a limit actually changes. Offset setters below notify on
        // every call.
        if (!(this.minX == minX && this.maxX == maxX && this.minY == minY && this.maxY == maxY)) {
            this.minX = minX;
            this.maxX = maxX;
            this.minY = minY;
            this.maxY = maxY;
            fireSizeChanged();
        }
    }

    @Override
    public final void setOffset(double offsetX, double offsetY) {
        super.setOffset(offsetX, offsetY);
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

    @Override
    public final void setScalableOffset(double offsetX, double offsetY) {
        super.setScalableOffset(offsetX, offsetY);
        fireSizeChanged();
    }

    @Override
    public final DrawingResult draw(Graphics2D g2d, boolean drawOutline, DrawingLayer drawingLayer, AffineTransform initialTransform) {
        // Overlays are drawn afterwards in device coordinates with an identity transform. The
        // caller's transform is restored even if drawing throws.
        DrawingResult result = super.draw(g2d, drawOutline, drawingLayer, initialTransform);
        if (!overlayNodes.isEmpty()) {
            AffineTransform id = new AffineTransform();
            g2d.setTransform(id);
            try {
                result = DrawingResult.combine(result, drawChildList(g2d, drawOutline, drawingLayer, id, overlayNodes));
            } finally {
                g2d.setTransform(initialTransform);
            }
        }
        // An invalidated draw makes the subclass recompute its size limits.
        if (DrawingResult.INVALIDATED == result) {
            setSize();
        }
        // drawingDone runs only after a normal draw of the top-most layer.
        if (DrawingResult.NORMAL == result && DrawingLayer.isTopMost(drawingLayer)) {
            drawingDone();
        }
        return result;
    }

    /**
     * Called from (inherited) draw method after drawing is done.
     */
    protected void drawingDone() {
    }

    @Override
    public boolean isInside(double x, double y) {
        // Tests against the raw limits, without offsets, and both ends count as inside.
        return minX <= x && x <= maxX && minY <= y && y <= maxY;
    }

    /**
     * Returns the lowest X coordinate used by this node
     * @return a coordinate relative to the parent
     */
    public final double getMinX() {
        return minX + getFullOffsetX();
    }

    /**
     * Returns the highest X coordinate used by this node
     * @return a coordinate relative to the parent
     */
    public final double getMaxX() {
        return maxX + getFullOffsetX();
    }

    /**
     * Returns the lowest Y coordinate used by this node
     * @return a coordinate relative to the parent
     */
    public final double getMinY() {
        return minY + getFullOffsetY();
    }

    /**
     * Returns the highest Y coordinate used by this node
     * @return a coordinate relative to the parent
     */
    public final double getMaxY() {
        return maxY + getFullOffsetY();
    }

    /**
     * Returns the lowest Y coordinate used by this node
     * @return a coordinate not including offsets
     */
    public final double getMinLimitY() {
        return minY;
    }

    /**
     * Returns the highest Y coordinate used by this node
     * @return a coordinate not including offsets
     */
    public final double getMaxLimitY() {
        return maxY;
    }

    /**
     * Returns the lowerst X scale this node allows.
     */
    public final double getMinScaleX() {
        return minScaleX;
    }

    public void setMinScaleX(double minScaleX) {
        this.minScaleX = minScaleX;
    }

    /**
     * Returns the highest X scale this node allows.
     */
    public final double getMaxScaleX() {
        return maxScaleX;
    }

    public void setMaxScaleX(double maxScaleX) {
        this.maxScaleX = maxScaleX;
    }

    /**
     * Returns the lowerst Y scale this node allows.
     */
    public final double getMinScaleY() {
        return minScaleY;
    }

    public void setMinScaleY(double minScaleY) {
        this.minScaleY = minScaleY;
    }

    /**
     * Returns the highest Y scale this node allows.
     */
    public final double getMaxScaleY() {
        return maxScaleY;
    }

    public void setMaxScaleY(double maxScaleY) {
        this.maxScaleY = maxScaleY;
    }

    /**
     * Calculates the scale factor this nodes would apply for a given stretch factor.
     * @param factorX stretch factor in X direction
     * @param factorY stretch factor in Y direction
     * @return returns a stretch factor in X direction reflecting the effect of scale limits,
     * the scale factor times the current scale is guaranteed to be within the min/max scales.
     */
    public final double adjustFactorX(double factorX, double factorY) {
        double newScaleX = validateStretchX(scaleX * factorX, scaleY * factorY);
        // Dividing the clamped scale by the current scale gives the factor that will actually be
        // applied.
        return newScaleX / scaleX; // not same as factorX if one or more limits have been hit
    }

    /**
     * Calculates the scale factor this nodes would apply for a given stretch factor.
     * @param factorX stretch factor in X direction
     * @param factorY stretch factor in Y direction
     * @return returns a stretch factor in Y direction reflecting the effect of scale limits,
     * the scale factor times the current scale is guaranteed to be within the min/max scales.
     */
    public final double adjustFactorY(double factorX, double factorY) {
        double newScaleY = validateStretchY(scaleX * factorX, scaleY * factorY);
        return newScaleY / scaleY; // not same as factorY if one or more limits have been hit
    }

    public final void addSizeLister(SizeChangeListener sizeListener) {
        sizeListeners.add(sizeListener);
    }

    public final void removeSizeLister(SizeChangeListener sizeListener) {
        sizeListeners.remove(sizeListener);
    }

    public final void removeAllSizeListers() {
        sizeListeners.clear();
    }

    private final void fireSizeChanged() {
        for (SizeChangeListener listener : sizeListeners) {
            listener.sizeChanged();
        }
    }

    /**
     * The list is kept by reference and need not contain this node, unlike the default.
     */
    public final void setFriendsX(List<RootDrawingNode> friendsX) {
        this.friendsX = friendsX;
    }

    public final void setFriendsY(List<RootDrawingNode> friendsY) {
        this.friendsY = friendsY;
    }

    public final List<RootDrawingNode> getFriendsX() {
        return friendsX;
    }

    public final List<RootDrawingNode> getFriendY() {
        return friendsY;
    }

    public final boolean acceptsStretching() {
        return acceptsStretching;
    }

    public final void setAcceptsStretching(boolean acceptsStretching) {
        this.acceptsStretching = acceptsStretching;
    }

    public final CanvasIF getCanvas() {
        return canvas;
    }

    protected final void setCanvas(CanvasIF canvas) {
        this.canvas = canvas;
    }

    /**
     * Null after cleanup or before a canvas is set. Repaints are then ignored.
     */
    @Override
    protected Component getComponent() {
        return canvas != null ? canvas.getRootComponent() : null;
    }

    @Override
    protected final void repaint() {
        repaint(DrawingLayer.BASE);
    }

    @Override
    protected final void repaint(DrawingLayer drawingLayer) {
        if (canvas != null) {
            canvas.repaint(drawingLayer);
        }
    }

    public final void setMaxScaleRatio(double maxScaleRatio) {
        this.maxScaleRatio = maxScaleRatio;
    }

    public final void setMinScaleRatio(double minScaleRatio) {
        this.minScaleRatio = minScaleRatio;
    }
}
