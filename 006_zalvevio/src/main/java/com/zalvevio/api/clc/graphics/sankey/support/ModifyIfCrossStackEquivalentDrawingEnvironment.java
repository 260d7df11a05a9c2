/*
 * Wraps another drawing environment and, while isEquivalentElementsAcrossStacks is true, replaces
 * a fixed set of layout and flow-frame settings. Elements are aligned to the top with no space
 * between them, flow frames are shown with the element frame stroke and colour, flows are
 * trapezium-shaped and flows are reported as not crossing. When the check is false, each getter
 * returns the inherited result instead.
 */
package com.zalvevio.api.clc.graphics.sankey.support;

import com.zalvevio.api.clc.graphics.sankey.AdjacentFlowDefinition;
import com.zalvevio.api.clc.graphics.sankey.DelegateSankeyPlotDrawingEnvironment;
import com.zalvevio.api.clc.graphics.sankey.SankeyPlotDrawingEnvironment;
import com.zalvevio.api.clc.graphics.sankey.SankeyPlotElementVerticalAlignment;
import com.zalvevio.api.clc.graphics.sankey.SankeyPlotFlowShapeMode;

import java.awt.Color;
import java.awt.Stroke;

public class ModifyIfCrossStackEquivalentDrawingEnvironment extends DelegateSankeyPlotDrawingEnvironment {
    
    public ModifyIfCrossStackEquivalentDrawingEnvironment(SankeyPlotDrawingEnvironment delegate) {
        super(delegate);
    }
    
    /**
     * Always true here. Every override below tests it on each call, so a subclass returning false
     * makes each getter return the inherited result.
     */
    protected boolean isEquivalentElementsAcrossStacks() {
        return true;
    }
    
    @Override
    public SankeyPlotElementVerticalAlignment getElementVerticalAlignment() {
        if (isEquivalentElementsAcrossStacks()) {
            return SankeyPlotElementVerticalAlignment.TOP;
        } else {
            return super.getElementVerticalAlignment();
        }
    }
    
    @Override
    public double getSpaceFraction() {
        if (isEquivalentElementsAcrossStacks()) {
            return 0;
        } else {
            return super.getSpaceFraction();
        }
    }
    
    
    @Override
    public boolean isShowFlowFrame() {
        if (isEquivalentElementsAcrossStacks()) {
            return true;
        } else {
            return super.isShowFlowFrame();
        }        
    }
    
    @Override
    public Stroke getAdjacentFlowFrameStroke(AdjacentFlowDefinition flowDefinition) {
        // Flow frames reuse the element frame stroke and colour, so flows are outlined like
        // elements.
        if (isEquivalentElementsAcrossStacks()) {
            return DEFAULT_ELEMENT_FRAME_STROKE;
        } else {
            return super.getAdjacentFlowFrameStroke(flowDefinition);
        }
    }
    
    @Override
    public Color getAdjacentFlowFrameColor(AdjacentFlowDefinition flowDefinition) {
        if (isEquivalentElementsAcrossStacks()) {
            return DEFAULT_ELEMENT_FRAME_COLOR;
        } else {
            return super.getAdjacentFlowFrameColor(flowDefinition);
        }
    }
    
    @Override
    public SankeyPlotFlowShapeMode getFlowShapeMode() {
        if (isEquivalentElementsAcrossStacks()) {
            return SankeyPlotFlowShapeMode.TRAPEZIUM;
        } else {
            return super.getFlowShapeMode();
        }
    }
    
    @Override
    public boolean areFlowsPossiblyCrossing() {
        // Reported as false together with the trapezium shape and top alignment; the override does
        // not inspect the actual layout.
        if (isEquivalentElementsAcrossStacks()) {
            return false;
        } else {
            return super.areFlowsPossiblyCrossing();
        }
    }
}
