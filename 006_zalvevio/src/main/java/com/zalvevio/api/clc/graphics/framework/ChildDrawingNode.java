/*
 * Draws one node of a drawing tree that sits below a parent node, then draws its children in the
 * node's own translated and rotated frame. draw reads the node's full offset and angle and moves
 * the graphics context. It hands the clip bounds to the internalDraw hook, then restores the
 * post-translation transform and recurses into each child in list order. The first non-NORMAL
 * result stops the walk, and the caller's transform is put back on every exit. Global offsets, the
 * AWT component and repaint requests are all resolved by walking up the parent chain.
 */
package com.zalvevio.api.clc.graphics.framework;

import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.List;

/**
 * Parent class for all DrawingNodes, that can have a parent.
 * 
 * @see com.zalvevio.api.clc.graphics.framework.RootDrawingNode
 */

public class ChildDrawingNode extends AbstractDrawingNode {
    /**
     * The stroke and paint are reset to these values before each internalDraw, so every node
     * starts with a one-pixel black pen instead of whatever the node drawn before it left behind.
     */
    private static final Stroke DEFAULT_STROKE = new BasicStroke((float)1.0);
    private static final Color DEFAULT_COLOR = Color.BLACK;
    
    /**
     * Null until setParent is called; getComponent and the global offset getters dereference it,
     * so they need an attached node.
     */
    protected AbstractDrawingNode parent = null;

    public ChildDrawingNode() {
        this(false);
    }

    public ChildDrawingNode(boolean fixScales) {
        super(fixScales);
    }

    /**
     * Prints one line per node, indented two spaces per tree level, then recurses into the
     * children; for example, a node at level 2 is prefixed with four spaces.
     */
    public void dumpBounds(int indentLevel) {
        String name = this.getClass().getName();
        String indent = com.zalvevio.api.base.util.StringTools.fillUp(" ", 2*indentLevel);
        System.out.println(indent + "ChildDrawingNode:" + name.substring(name.lastIndexOf('.') + 1) + ":" + "[+(" + getOffsetX() + ", " + getOffsetY() + ")]");
        for(ChildDrawingNode cdn : getChildren()) {
            cdn.dumpBounds(indentLevel + 1);
        }
    }
    
    public AbstractDrawingNode getParent() {
        return parent;
    }

    /**
     * Goes through removeParent before assigning, so any override of removeParent runs on every
     * re-parenting as well as on detaching.
     */
    protected void setParent(AbstractDrawingNode parent) {
        removeParent();
        this.parent = parent;
    }

    protected void removeParent() {
        this.parent = null;
    }

    protected java.awt.Component getComponent() {
        return getParent().getComponent();
    }

    /**
     * Sums this node's full offset with the parent's global offset, recursing up the chain; for
     * example, an own offset of 10 under a parent whose global offset is 25 gives 35.
     */
    public double getGlobalFullOffsetX() {
        return getFullOffsetX() + parent.getGlobalFullOffsetX();
    }

    public double getGlobalFullOffsetY() {
        // Fails with a message naming this node instead of a bare dereference error when the node
        // is detached.
        if (parent == null) throw new NullPointerException("null parent on ChildDrawingNode: " + this);
        return getFullOffsetY() + parent.getGlobalFullOffsetY();
    }

    /**
     * Internal draw method. Sub-classes must implement this rather than draw.
     * 
     * @param g2d
     * @param drawOutline
     * @param drawingLayer
     * @param minX Min X in local pixels, transform has already translated for offset. 
     * @param maxX
     * @param minY
     * @param maxY
     * @return DrawingResult.NORMAL, or successful draw, aborts otherwise
     */
    protected DrawingResult internalDraw(Graphics2D g2d, boolean drawOutline, DrawingLayer drawingLayer,
            double minX, double maxX, double minY, double maxY) {
        return DrawingResult.NORMAL;
    }
    
    /**
     * Final so that subclasses draw only through internalDraw and cannot bypass the transform
     * bookkeeping and the child walk.
     */
    public final DrawingResult draw(final Graphics2D g2d, boolean drawOutline, DrawingLayer drawingLayer, AffineTransform initialTransform) {
        DrawingResult res = null;
        
        try {
        
            // Shapes are validated before the offsets are read, so the translation below uses the
            // node's up-to-date layout.
            validateShapes();

            double fullOffsetX = getFullOffsetX();
            double fullOffsetY = getFullOffsetY();

            // Translate and rotate.
            g2d.translate(fullOffsetX, fullOffsetY);
            // Rotates by the negated angle and skips the call entirely when the angle is exactly
            // zero.
            if (angle != 0.0) g2d.rotate(-angle);
            
            // The clip is captured after translation so it can be compared with the clip that is
            // current once internalDraw returns.
            Shape clipOld = g2d.getClip();
            
            g2d.setBackground(Color.WHITE);

            // Translation is now complete - save transform
            final AffineTransform translationTransform = new AffineTransform(g2d.getTransform());

            g2d.setStroke(DEFAULT_STROKE);
            g2d.setPaint(DEFAULT_COLOR);
            
            // The clip bounds are in local coordinates; for example, a parent clip of
            // (0,0)-(100,100) after a translation by (10,20) gives minX -10, maxX 90, minY -20 and
            // maxY 80.
            Rectangle2D bo = g2d.getClip().getBounds2D();
            
            res = internalDraw(g2d, drawOutline, drawingLayer, bo.getMinX(), bo.getMaxX(), bo.getMinY(), bo.getMaxY());

            // Any result other than NORMAL returns at once, skipping the children and drawingDone.
            if (res == DrawingResult.NORMAL) {
                // Restore standard transform and draw children
                g2d.setTransform(translationTransform);

                // The saved clip is reinstated only when internalDraw left a different one in
                // place.
                if (!clipOld.equals(g2d.getClip())) {
                    g2d.setClip(clipOld);
                }

                List<ChildDrawingNode> children = getChildren();

                // The child list is locked for the whole walk, and its size is read once before
                // the loop starts.
                synchronized(children) {
                    try {
                        int i = 0;
                        int n = children.size();

                        while (i < n) {
                            ChildDrawingNode child = children.get(i);
                            res = child.draw(g2d, drawOutline, drawingLayer, translationTransform);
                            
                            if (res != DrawingResult.NORMAL) {
                                return res;
                            }
                            
                            i+=1;
                        }
                    } catch (PersistenceExceptionUnchecked ex) {
                        throw ex;
                    } catch (RuntimeException ex2) {
                        throw new RuntimeException("Error during drawing child of " + this.getClass().getName(), ex2);
                    }

                }
            } else {
                return res;
            }
        } finally {
            // Runs on normal completion, early return and exception alike, so the caller always
            // gets its own transform back.
            g2d.setTransform(initialTransform);
        }

        // drawingDone is reached only after this node and all its children returned NORMAL, and
        // only for the top-most layer.
        if (DrawingLayer.isTopMost(drawingLayer)) {
            drawingDone();
        }

        return DrawingResult.NORMAL;
    }
    
    protected void drawingDone() {
        
    }
    
    protected void repaint() {
        repaint(DrawingLayer.BASE);
    }
    
    /**
     * Repaint requests bubble up to the parent; a detached node ignores them.
     */
    protected void repaint(DrawingLayer drawingLayer) {
        if (parent != null) parent.repaint(drawingLayer);
    }
}
