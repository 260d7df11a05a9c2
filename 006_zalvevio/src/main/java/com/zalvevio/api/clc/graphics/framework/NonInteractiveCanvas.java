/*
 * Draws a list of root drawing nodes onto a supplied Graphics without a Swing component. The
 * bounds are the union of the children's extents, recomputed whenever a child is added and
 * whenever a draw pass reports a non-normal result or a pending invalidation. paint shifts the
 * content so the bounds' top-left lands at the origin, while paintSelection draws a scaled grid of
 * source rectangles tile by tile. Repaint, removal, zoom and root component lookups throw
 * UnsupportedOperationException.
 */
package com.zalvevio.api.clc.graphics.framework;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.clc.graphics.graph.GraphicNodeCommons;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

/**
 * Canvas implementation without Swing, used for non-interactive drawing.
 */
public class NonInteractiveCanvas implements CanvasIF, Cleanupable {
    private final List<RootDrawingNode> children = new ArrayList<RootDrawingNode>();
    private final NonInteractiveCanvasRendererContext canvasRenderingContext;
    /**
     * Bounds start at opposite infinities so the first child's extents replace them; with no
     * children they stay infinite, and getWidth then casts negative infinity to Integer.MIN_VALUE.
     */
    protected double minX = Double.POSITIVE_INFINITY;
	protected double maxX = Double.NEGATIVE_INFINITY;
    protected double minY = Double.POSITIVE_INFINITY;
	protected double maxY = Double.NEGATIVE_INFINITY;
	/**
	 * Set by invalidateCanvasSize; the next internalPaint sees it, recomputes the bounds and
	 * reports INVALIDATED, and resetSize clears it.
	 */
	private boolean canvasSizeInvalidated = false;

    public NonInteractiveCanvas(NonInteractiveCanvasRendererContext canvasRenderingContext) {
        this.canvasRenderingContext = canvasRenderingContext;
    }

	@Override
	public void repaint(DrawingLayer drawingLayer) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public void addChild(RootDrawingNode child) {
		children.add(child);
		resetSize();
	}

	/**
	 * Rebuilds the union from scratch: children spanning x 0 to 50 and 20 to 80 give minX 0 and
	 * maxX 80.
	 */
	private void resetSize() {
		minX = Double.POSITIVE_INFINITY;
	    maxX = Double.NEGATIVE_INFINITY;
	    minY = Double.POSITIVE_INFINITY;
	    maxY = Double.NEGATIVE_INFINITY;
	    for (RootDrawingNode child : children) {
	    	minX = Math.min(minX, child.getMinX());
			maxX = Math.max(maxX, child.getMaxX());
			minY = Math.min(minY, child.getMinY());
			maxY = Math.max(maxY, child.getMaxY());
	    }	    
	    canvasSizeInvalidated  = false;
	}

	@Override
	public void removeChild(RootDrawingNode child) {
		throw new UnsupportedOperationException();		
	}
	
	@Override
	public Component getRootComponent() {
		throw new UnsupportedOperationException();
	}

	@Override
	public double getZoomFactor() {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public int getWidth() {
		// The cast truncates toward zero, so extents 0.0 to 99.7 give a width of 99.
		return (int)(maxX-minX);
	}

	@Override
	public int getHeight() {
		return (int)(maxY-minY);
	}

	@Override
	public Rectangle getBounds() {
		return new Rectangle((int)minX, (int)minY,getWidth(),getHeight());
	}

	public void invalidateCanvasSize() {
		canvasSizeInvalidated = true;
	}
	@Override
	public DrawingResult paint(Graphics g) {
    	Graphics2D g2d = (Graphics2D) g;
        Shape clip = g2d.getClip();
        // The transform is cloned here and restored in finally along with the clip, so the
        // caller's Graphics state comes back even if drawing throws.
        AffineTransform initialTransform = (AffineTransform)g2d.getTransform().clone();

        try {
            g2d.setRenderingHints(GraphicNodeCommons.GENERAL_HINTS);
            // Moves the bounds' top-left (minX, minY) to the graphics origin.
            g2d.translate(-minX,-minY);
            return internalPaint(g2d);
        } finally {
        	g2d.setTransform(initialTransform);
            g2d.setClip(clip);
        }
    }

	public DrawingResult paintSelection(Graphics2D g2d, NonInteractiveCanvasSelection selection) {
		double w = selection.getWidth();
		double h = selection.getHeight();
		double scale = selection.getScale();
		g2d.scale(scale, scale);
		g2d.setClip(0, 0, (int)w, (int)h);

		// Snapshot of the scaled transform; each tile restores it so per-tile translations do not
		// pile up.
		AffineTransform t = (AffineTransform)g2d.getTransform().clone();

		double posX = 0;
		for(int i = 0; i < selection.getHorizontalRectangleCount(); i++) {
			double posY = 0;
			for(int j = 0; j < selection.getVerticalRectangleCount(); j++) {
				java.awt.geom.Rectangle2D view = selection.getRectangle(i,j);
				g2d.setClip(new Rectangle2D.Double(posX, posY, view.getWidth(), view.getHeight()));
				// Tiles are laid edge to edge from the origin, and the translation maps each
				// source rectangle onto its slot: a view at x 200 placed at posX 50 shifts drawing
				// left by 150.
				double xOffset = view.getX() - posX;
				double yOffset = view.getY() - posY;
				g2d.translate(-xOffset, -yOffset);
				DrawingResult selectionDrawingResult = internalPaint(g2d);
				// Stops at the first tile that does not draw normally, and the remaining tiles are
				// not drawn.
				if(selectionDrawingResult != DrawingResult.NORMAL) {
					return DrawingResult.INVALIDATED;
				}
				g2d.setTransform(t);
				posY = posY + view.getHeight();
			}
			// The column's step width is read from its first row, so every row in a column is
			// taken to be that wide.
			posX = posX + selection.getRectangle(i,0).getWidth();
		}

		return DrawingResult.NORMAL;
	}

    private DrawingResult internalPaint(Graphics2D g2d) {
		// Every root draws with this one snapshot taken before the loop.
		AffineTransform transform = (AffineTransform)g2d.getTransform().clone();

		for (RootDrawingNode rootDrawingNode : children) {
			
			DrawingResult childDrawingResult =
			    rootDrawingNode.draw(g2d, false, null, transform);
			// One non-normal child or a pending invalidation ends the pass: bounds are recomputed,
			// later children are skipped and INVALIDATED asks for another paint.
			if (childDrawingResult != DrawingResult.NORMAL || canvasSizeInvalidated) {
				resetSize();
				return DrawingResult.INVALIDATED;
			}
		}
		return DrawingResult.NORMAL;
	}

		@Override
    public void cleanup() {
        for(RootDrawingNode rootDrawingNode:children) {
        	rootDrawingNode.cleanup();
        }
        canvasRenderingContext.cleanup();
    }
}
