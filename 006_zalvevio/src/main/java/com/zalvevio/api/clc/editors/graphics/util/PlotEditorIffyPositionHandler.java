/*
 * Decides, for a plot editor, whether a requested redraw region counts as the actual position. It
 * compares the region's height with the height left for plot content in the editor's scroll pane,
 * after the frame node's top and bottom borders are taken off. Subclasses supply the frame node,
 * and the constructor rejects editors whose font size mode is ZOOM.
 */
package com.zalvevio.api.clc.editors.graphics.util;

import com.zalvevio.api.clc.editors.graph.AbstractPlotEditor;
import com.zalvevio.api.clc.editors.graphics.sequence.sidepanel.FontSizeMode;
import com.zalvevio.api.clc.graphics.framework.AbstractPlotFrameNode;
import com.zalvevio.api.clc.graphics.framework.ClcScrollPane;
import com.zalvevio.api.clc.graphics.util.IffyPositionHandler;

import java.awt.Rectangle;

/**
 * Implement {@link IffyPositionHandler} for plot editors by comparing the requested redraw height
 * with the height available for the plot content.
 *
 */
public abstract class PlotEditorIffyPositionHandler implements IffyPositionHandler {
    /**
     * Tolerance in the units of the compared heights: content taller than the redraw height by
     * this much or more makes the position not actual.
     */
    private static final int MAX_DIFF = 50;
    private final AbstractPlotEditor plotEditor;

    public PlotEditorIffyPositionHandler(AbstractPlotEditor plotEditor) {
        this.plotEditor = plotEditor;
        FontSizeMode fontSizeMode = plotEditor.getFontSizeMode();
        // Only ZOOM is rejected; DONT_ZOOM and any other mode pass. The mode is read once, here,
        // and is not checked again later.
        switch (fontSizeMode) {
            case ZOOM:
                throw new IllegalStateException("This does not work with also zooming when resizing fonts. Override getFontSizeMode() to return "+FontSizeMode.DONT_ZOOM+". ");
            case DONT_ZOOM:
            default:
                break;            
        }
    }
    
    protected abstract AbstractPlotFrameNode getPlotFrameNode();
        
    @Override
    public boolean isActualPosition(double minX, double maxX, double minY, double maxY) {
        ClcScrollPane sp = plotEditor.getScrollPane();                
        Rectangle bounds = sp.getBounds();
        
        double tryRedrawHeight = maxY-minY;

        AbstractPlotFrameNode frameNode = getPlotFrameNode();
        
        double visibleAreaHeight = bounds.getHeight();
        // The top border is negated, so a top border reported as negative becomes a positive
        // amount taken off the visible height.
        double aboveContent = -frameNode.getBorderTop();
        double belowContent = frameNode.getBorderBottom();
        double contentHeight = visibleAreaHeight - (aboveContent+belowContent);
        // Example: visible height 600, top border -20 and bottom border 30 give content 550. A
        // redraw of 520 gives diff 30, under 50, so true; a redraw of 480 gives diff 70, so false.
        // A redraw taller than the content gives a negative diff and also returns true.
        double diff = contentHeight - tryRedrawHeight;
        if (diff < MAX_DIFF) { // some leeway to prevent small changes
            return true;
        } else {
            return false;
        }
    }    
}
