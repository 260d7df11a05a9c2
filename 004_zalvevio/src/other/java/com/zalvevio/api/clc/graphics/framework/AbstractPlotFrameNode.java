/*
 * Base for root nodes that draw a plot inside a frame with a title and two axes. The constructor
 * stores the environment, its plot settings and the plot, sets starting border margins, and
 * listens to the plot so that title changes reach the title node. A scale change only marks the
 * shapes invalid. Before children are drawn, validateShapes runs redraw, which rebuilds the axes
 * from the subclass factories, refreshes the title and frame, recomputes the borders and resizes
 * the node. Cleanup releases the axes, settings, title, plot listener and frame box.
 */
package com.zalvevio.api.clc.graphics.framework;

import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.datatypes.graph.Plot;
import com.zalvevio.api.clc.datatypes.graph.PlotAdapter;
import com.zalvevio.api.clc.datatypes.graph.PlotListener;
import com.zalvevio.api.clc.graphics.components.RectangleNode;
import com.zalvevio.api.clc.graphics.graph.AxisNode;
import com.zalvevio.api.clc.graphics.graph.EditableStringNode;
import com.zalvevio.api.clc.graphics.graph.PlotSettings;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

/**
 * Base class for nodes having a frame with axes.
 *
 */
public abstract class AbstractPlotFrameNode extends RootDrawingNode {
    /**
     * Services the frame needs: font changes, whether the title may be edited, the plot settings,
     * and the application context used for history entries.
     */
    public interface PlotFrameNodeEnvironment extends DrawingNodeEnvironment,
            EditableStringNode.EditableStringNodeEnvironment {

        public void setFontName(String name);

        public boolean isInteractive();

        public PlotSettings getPlotSettings();

        public ApplicationContext getApplicationContext();
    }

    private PlotFrameNodeEnvironment environment;

    private PlotSettings plotSettings;
    private AxisNode xAxis, yAxis;
    private EditableStringNode title;
    private Plot plot;
    private RectangleNode frameBox;

    private final PlotListener plotListener;
    
    /**
     * Pixel margins around the scaled plot area; left and top start negative, so the fixed width
     * is right minus left, for example 40 - (-60) = 100.
     */
    private double borderLeft, borderBottom, borderRight, borderTop;


    public AbstractPlotFrameNode(PlotFrameNodeEnvironment environment, Plot plot)
    {
        this.environment = environment;
        this.plotSettings = environment.getPlotSettings();
        this.plot = plot;

        // defined here to make the layout code easier
        borderLeft = -60;
        borderBottom = 60;
        // A shown legend needs a wider right border, 150 instead of 40.
        borderRight = plotSettings.isShowLegend() ? 150 : 40;
        borderTop = -40;
        
        plotListener = new PlotAdapter() {
            // The title node is only created in redraw, so this update relies on redraw having run
            // before the plot changes.
            public void plotChanged(Plot source) {
                title.setString(source.getTitle());
            }
        };
        // The same listener instance is removed in cleanup, which is why it is kept in a final
        // field.
        plot.addPlotListener(plotListener);
    }

    public void cleanup() {
        super.cleanup();
        if (xAxis!=null) xAxis.cleanup();
        xAxis=null;
        if (yAxis!=null) yAxis.cleanup();
        yAxis=null;        
        if (plotSettings!=null) {
            plotSettings.cleanup();
        }
        if (title!=null) title.cleanup();
        title=null;        
        // The listener is removed before plot is set to null, so the plot stops holding this
        // node's listener.
        if (plot!=null) plot.removePlotListener(plotListener);
        plot=null;
        if (frameBox!=null) frameBox.cleanup();
        frameBox=null;
    }

    /**
     * Must generate i graphical representation of the x axis. At minimum,
     * this includes constructing an AxisNode.
     */
    protected abstract AxisNode createHorizontalAxisNode();

    /**
     * Must generate i graphical representation of the y axis. At minimum,
     * this includes constructing an AxisNode.
     */
    protected abstract AxisNode createVerticalAxisNode();
    private boolean invalidated = false;

    /**
     * Any scale change only sets a flag, and the rebuild waits for validateShapes, so several
     * scale changes before a draw cost one redraw.
     */
    protected final void invalidateShapes(boolean scaleX, boolean scaleY) {
        super.invalidateShapes(scaleX, scaleY);
        invalidated = true;
    }

    protected final void validateShapes() {
        if (invalidated) {
            // The flag is cleared only after redraw returns, so if redraw throws, the rebuild is
            // tried again on the next draw.
            redraw();
            invalidated = false;
        }
        super.validateShapes();
    }
    
    /**
     * Makes nodes based on the current geometry
     */

    public final void redraw() {
        // The frame box and title are built on the first redraw only, and later calls reuse them.
        if (frameBox == null) {
            frameBox = new RectangleNode(0.0,1,0.0,1);

            title = new EditableStringNode(plot.getTitle(), 0.5, 0.5, environment) {
                // Records the old and new titles in a history entry inside an undo block; the old
                // title is read before setTitle, so "From:" holds the previous value.
                public void handleUpdate() {
                    AbstractPlotFrameNode.this.plot.startUndoBlock("set title");
                    HistoryEntry histEntry=new HistoryEntry(
                            "Set Title",
                            AbstractPlotFrameNode.this.environment.getApplicationContext()
                    );
                    histEntry.addParameterEntry("From:",AbstractPlotFrameNode.this.plot.getTitle());
                    histEntry.addParameterEntry("To:",getString());
                    AbstractPlotFrameNode.this.plot.addHistory(histEntry);
                    AbstractPlotFrameNode.this.plot.setTitle(getString());
                    AbstractPlotFrameNode.this.plot.endUndoBlock();
                }
            };

            // In a non-interactive environment the title cannot be edited.
            if (!this.environment.isInteractive())
                this.title.setActive(false); // block modifications
            // Offsets combine as offset plus scalable offset times scale, so at scale X 400 the
            // title sits at x = 0 + 0.5*400 = 200 and y = -15.
            this.title.setScalableOffset(0.5, 0);
            this.title.setOffset(0, -15);

            this.addChild(this.title);
        }

        // Remove old axisnodes
        if (xAxis != null) {
            // Old axes are cleaned up and removed before new ones are made, so each redraw leaves
            // one pair of axes.
            xAxis.cleanup();
            this.removeChild(xAxis);
        }
        if (yAxis != null) {
            yAxis.cleanup();
            this.removeChild(yAxis);
        }

        xAxis = this.createHorizontalAxisNode();
        yAxis = this.createVerticalAxisNode();

        // Adding the axes first gives them this node's current scale through addChild before
        // doLayout runs.
        addChild(xAxis);
        addChild(yAxis);

        // Both axes are laid out before either is redrawn, because each axis redraw needs the
        // other's zero tick position.
        this.xAxis.doLayout();
        this.yAxis.doLayout();

        // layout and add axis nodes
        this.xAxis.redraw(this.yAxis.getZeroTickPosition());
        this.yAxis.redraw(this.xAxis.getZeroTickPosition());

        // update title
        this.title.setString(plot.getTitle());
        this.title.setFont(this.environment.getFont());

        //Update frame
        this.removeChild(this.frameBox);
        if (this.plotSettings.hasFrame()) {
            this.addChild(this.frameBox);
        }

        // set preferred size
        borderLeft = this.yAxis.getWidth()-10;
        borderBottom = this.xAxis.getHeight()+10;
        borderRight = this.plotSettings.isShowLegend() ? 150 : 40;

        this.setSize();
    }

    public final AxisNode[] getAxes() {
        // Returns a new array each call, x axis first; both entries are null before the first
        // redraw and after cleanup.
        return new AxisNode[]{xAxis,yAxis};
    }

    public final double getNonScalableWidth() {
        // Width that does not scale; with the starting borders 40 and -60 it is 100.
        return borderRight - borderLeft;
    }

    public final double getNonScalableHeight() {
        // With the starting borders 60 and -40 this is 100.
        return borderBottom - borderTop;
    }

    protected final void setSize() {
        // The far edges grow with the scale: at scale X 500 with borderRight 40, the second value
        // is 540.
        this.setSize(borderLeft, scaleX + borderRight, borderTop, scaleY + borderBottom);
    }

    public final void setFontName(String fontName) {
        this.environment.setFontName(fontName);
    }

    public final double getBorderBottom() {
        return borderBottom;
    }

    public final double getBorderLeft() {
        return borderLeft;
    }

    public final double getBorderRight() {
        return borderRight;
    }

    public final double getBorderTop() {
        return borderTop;
    }
}
