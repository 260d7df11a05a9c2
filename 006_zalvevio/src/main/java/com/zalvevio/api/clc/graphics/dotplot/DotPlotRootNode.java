/*
 * A top-level drawing node that holds one DotPlotNode and keeps its own bounds in line with that
 * child. The constructor fixes the zoom limits from the data size and creates the child with this
 * node as its size tracker. As a result, a size change in the title or axes reaches setSize.
 */
package com.zalvevio.api.clc.graphics.dotplot;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;
import com.zalvevio.api.clc.graphics.framework.ChildSizeTracker;
import com.zalvevio.api.clc.graphics.framework.DrawingNodeEnvironment;
import com.zalvevio.api.clc.graphics.framework.RootDrawingNode;
import com.zalvevio.api.free.datatypes.bioinformatics.dotplot.DotPlotAccessor;

public class DotPlotRootNode extends RootDrawingNode implements Cleanupable, ChildSizeTracker {

    /**
     * Contains the  DotPlotNode DrawingNode.
     */
    private DotPlotNode dpn;
    private DotPlotRootNodeEnvironment environment;

    /**
     * Creates DotPlotRootNode.
     * @param dpAccessor accessor for the dotplot data
     * @param environment environment of the drawing nodes
     */
    public DotPlotRootNode(DotPlotAccessor dpAccessor, DotPlotRootNodeEnvironment environment) {
        dpn = null;
        this.environment = null;
        this.environment = environment;
        int width = dpAccessor.getWidth();
        // Zoom allows up to 10 units per data cell, e.g. 5000 for 500 columns; equal ratio limits
        // fix the aspect ratio.
        setMaxScaleX(width * 10.0);
        setMinScaleX(0);
        int height = dpAccessor.getHeight();
        setMaxScaleY(height * 10.0);
        setMinScaleY(0);
        // The cast comes before dividing, so 300 by 200 gives 1.5 rather than 1.
        setMinScaleRatio((double) width / (double) height);
        setMaxScaleRatio((double) width / (double) height);
        DotPlotSetting dotPlotSetting = environment.getDotPlotSetting();

        dpn = new DotPlotNode(dotPlotSetting, dpAccessor, environment, this);
        dpn.setScalableOffset(0, 0);
        addChild(dpn);
    }

    /**
     * The child's getMinX and getMaxY supply the left and bottom bounds, which already include the
     * axes.
     */
    protected void setSize() {
        /* 40 is for the title and axis name */
        setSize(dpn.getMinX(), scaleX + 40, -40, dpn.getMaxY());
    }

    public void sizeOfChildChanged(ChildDrawingNode child) {
        setSize();
    }

    public void setFontName(String fontName) {
        environment.setFontName(fontName);
    }


    /**
     * Adds the font setter and the dot plot setting that the constructor passes to the child.
     */
    public interface DotPlotRootNodeEnvironment extends DrawingNodeEnvironment, DotPlotNode.DotPlotNodeEnvironment {
        void setFontName(String p);

        DotPlotSetting getDotPlotSetting();
    }

    /**
     * Cleans up the child first so it unregisters from its accessor, then drops both references;
     * this must be the last call on the node.
     */
    public void cleanup() {
        dpn.cleanup();
        dpn = null;
        environment = null;
    }
}
