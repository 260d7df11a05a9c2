/*
 * Draws the small mark box shown for one sequence, adding a cross when the canvas context reports
 * that sequence as marked. The box is drawn left of the node's origin, and the hit area is one
 * unit larger on each side. Clicks are handled by a listener that the renderer factory creates for
 * the same index.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.alignment.drawing;

import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;
import com.zalvevio.api.clc.plugins.editors.graphics.SequentialCanvasRendererFactory;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.MultiSequenceCanvasRendererContext;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.IndexSequenceLocator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequenceLocator;

import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;

public class MarkNode extends ChildDrawingNode {
    
	private final MultiSequenceCanvasRendererContext canvasRendererContext;
	private final int index;
	
	MarkNode(MultiSequenceCanvasRendererContext canvasRendererContext, SequenceLocator locator, SequentialCanvasRendererFactory canvasRendererFactory) {
		// Only index-based locators are accepted; any other locator type fails this cast with a
		// ClassCastException.
		this(canvasRendererContext, ((IndexSequenceLocator) locator).getIndex(), canvasRendererFactory);
	}
	
	private MarkNode(MultiSequenceCanvasRendererContext canvasRendererContext, int index, SequentialCanvasRendererFactory canvasRendererFactory) {
        super();
    	this.canvasRendererContext = canvasRendererContext;
        this.index = index;
        addMouseInputListener(canvasRendererFactory.createMarkNodeMouseInputListener(index, canvasRendererContext));
    }
    
    @Override
    protected DrawingResult internalDraw(Graphics2D g2d, boolean drawOutline, DrawingLayer drawingLayer, double minX, double maxX, double minY, double maxY) {
        
        // draw frame
        GeneralPath gp = new GeneralPath();
        // Frame spans x -9 to -1 and y -4 to 4.
        gp.moveTo(-9,-4);
        gp.lineTo(-9, 4);
        gp.lineTo(-1, 4);
        gp.lineTo(-1,-4);
        gp.closePath();
        g2d.draw(gp);

        // draw mark (x) if it should be marked
        if (canvasRendererContext.isMarked(index)) {
            // The cross is added to the same path, so the second draw strokes the frame again
            // together with the two diagonals.
            gp.moveTo(-7,-2); gp.lineTo(-3, 2); gp.moveTo(-7, 2); gp.lineTo(-3,-2);
            g2d.draw(gp);
        }
        
        return DrawingResult.NORMAL;
    }

    @Override
    protected boolean isInside(double x, double y) {
        // Hit area spans x -10 to 0 and y -5 to 5, one unit beyond the drawn frame on every side.
        return -10 <= x && x <= 0 && -5 <= y && y <= 5;
    }

    public double getMinX() {
        // Reports a left edge of -15, leaving space beyond the hit area's left edge at -10.
        return -15d;
    }

}
