/*
 * Root drawing node for a dot plot. The constructor fixes the allowed scale range and the aspect
 * ratio from the plot's width and height. It then adds one DotPlotNode child, built from the
 * environment's dot plot setting. When that child reports a size change, this node recomputes its
 * own size from the child's extent. Font changes are passed to the environment, and cleanup
 * releases the child and the environment.
 */
package com.zalvevio.api.clc.graphics.dotplot;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;
import com.zalvevio.api.clc.graphics.framework.ChildSizeTracker;
import com.zalvevio.api.clc.graphics.framework.DrawingNodeEnvironment;
import com.zalvevio.api.clc.graphics.framework.RootDrawingNode;
import com.zalvevio.api.free.datatypes.bioinformatics.dotplot.DotPlot;

public class DotPlotRootNode extends RootDrawingNode implements Cleanupable, ChildSizeTracker
{
    public interface DotPlotRootNodeEnvironment extends DrawingNodeEnvironment, DotPlotNode.DotPlotNodeEnvironment
    {
        public void setFontName(String fontName);
        public DotPlotSetting getDotPlotSetting();
    }

    private DotPlotNode dotPlotNode=null;
    private DotPlotRootNodeEnvironment environment=null;

    /**
     * <code>DotPlotRootNode</code> Constructor.  Instantiates and adds the
     * necessary <code>ChildDrawingNode</code>s to be rendered.
     *
     * @param plot <code>DotPlot</code> what should be rendered.
     * @param environment <code>DotPlotRootNodeEnvironment</code> supplies the settings
     * for this <code>DotPlot</code>.
     */
    
    public DotPlotRootNode(DotPlot plot, DotPlotRootNodeEnvironment environment)
    {
        this.environment = environment;

        // The upper scale bound is ten times each plot dimension, so a plot 200 wide gets a
        // maximum scale X of 2000, while the lower bound stays 0.
        final double magnitude = 10.0;
        this.setMaxScaleX( plot.getWidth() * magnitude );
        this.setMinScaleX(0);
        this.setMaxScaleY( plot.getHeight() * magnitude);
        this.setMinScaleY(0);

        // The minimum and maximum ratio are the same width/height value, which locks the
        // proportions; for a 300 by 200 plot both are 1.5, and the double casts keep that
        // fraction.
        this.setMinScaleRatio((double)plot.getWidth() / (double)plot.getHeight());
        this.setMaxScaleRatio((double)plot.getWidth() / (double)plot.getHeight());
        
        final DotPlotSetting dotPlotSetting = environment.getDotPlotSetting();

        // Passes this node itself along with the plot and environment; this node implements
        // ChildSizeTracker, whose sizeOfChildChanged recomputes the size.
        dotPlotNode = new DotPlotNode(dotPlotSetting, plot, environment, this);
        dotPlotNode.setScalableOffset(0,0);
        addChild(dotPlotNode);
    }
    
    protected void setSize()
    {
        // Passes the child's min X, the current scale X plus 40, -40 and the child's max Y; with
        // scale X at 500 the second value is 540.
        this.setSize(dotPlotNode.getMinX(), scaleX + 40.0, -40.0, dotPlotNode.getMaxY() );
    }

    public void sizeOfChildChanged(ChildDrawingNode child)
    {
        setSize();
    }    

    /**
     * Change the font used to draw labels.
     * @param fontName String font name.
     */
    public void setFontName(String fontName) {
        this.environment.setFontName(fontName);
    }

    @Override
    public void cleanup() {
        // The child is cleaned up before its reference is dropped, and since the field is then
        // null, cleanup can run only once.
        dotPlotNode.cleanup(); dotPlotNode = null;
        environment = null;
    }
}
