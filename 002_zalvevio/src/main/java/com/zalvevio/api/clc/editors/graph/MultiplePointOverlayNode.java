package com.zalvevio.api.clc.editors.graph;

import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.clc.graphics.DrawingContext;
import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;
import com.zalvevio.api.clc.graphics.framework.ClcMouseEvent;

import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.event.MouseInputAdapter;

/**
 * Class for showing multiple tooltip value when overlapping points are shown
 */
public class MultiplePointOverlayNode extends ChildDrawingNode {

    /**
     * Creates a new {@code MultiplePointOverlayNode}.
     * 
     * @param pointNodes the list of point nodes that are overlapped by this node.
     * @param drawingContext the {@code DrawingContext} to use
     */
    public MultiplePointOverlayNode(final List<PointNode> pointNodes,
	    final DrawingContext drawingContext) {
	
	// This node only listens to the mouse. It shows one tooltip that combines the points under the
	// cursor from all point nodes.
	addMouseInputListener(new MouseInputAdapter() {
	    
	    /**
	     * {@inheritDoc}
	     */
	    @Override
	    public void mouseExited(final MouseEvent me) {
		drawingContext.removeToolTip(this);
	    }
	  
	    /**
	     * {@inheritDoc}
	     */
	    @Override
	    public void mouseMoved(final MouseEvent me) {
		final ClcMouseEvent cme = (ClcMouseEvent) me;
		final double mouseX = cme.getDoubleX();
		final double mouseY = cme.getDoubleY();
		final StringBuffer stringBuf = new StringBuffer();
		for (final PointNode pointNode : pointNodes) {
		    final List<Integer> indices = pointNode.getMultipleIndices(mouseX, mouseY);
		    // A null or empty list means that series has no point at the cursor.
		    if (indices == null || indices.isEmpty()) {
			continue;
		    }
		    for (final Integer index : indices) {
			// Negative indices are skipped.
			if (index > -1) {
			    stringBuf.append(pointNode.getToolTip(index)).append(Platform.getLineSeparator());
			}
		    }
		}
		if (stringBuf.length() > 0) {
		    // One line per point, placed 10 px right of and 25 px above the cursor.
		    drawingContext.setToolTip(this, me.getX() + 10, me.getY() - 25, stringBuf.toString());
		} else {
		    // Removed when nothing is under the cursor, so a stale tooltip does not stay.
		    drawingContext.removeToolTip(this);
		}
	    }
	});
    }
}
