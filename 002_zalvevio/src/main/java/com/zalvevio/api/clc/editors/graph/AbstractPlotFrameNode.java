/*
 * Keeps a plot's frame drawing in step with its plot and side panel model, holding a title node,
 * an optional frame rectangle and two axis nodes that subclasses build through the two factory
 * methods. Invalidating the node only sets a flag, and the next validation runs redraw once: it
 * rebuilds both axes, refreshes the title and frame, and recomputes the borders from the new axis
 * sizes before resizing the node. The constructor's plot listener feeds title changes into the
 * title node, and cleanup removes it and releases every child.
 */
package com.zalvevio.api.clc.editors.graph;

import com.zalvevio.api.clc.datatypes.graph.Plot;
import com.zalvevio.api.clc.datatypes.graph.PlotAdapter;
import com.zalvevio.api.clc.datatypes.graph.PlotListener;
import com.zalvevio.api.clc.graphics.components.RectangleNode;
import com.zalvevio.api.clc.graphics.framework.RootDrawingNode;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

/**
 * Superclass to all nodes associated with plot editors.
 * Handles view state management for: x-axis, y-axis, title and frame box.
 */
public abstract class AbstractPlotFrameNode extends RootDrawingNode {
    
    private AxisNode xAxis;
    private AxisNode yAxis;

    private DefaultPlotSidePanelModel model;
    
    private EditableStringNode title;
    private Plot plot;
    
    private RectangleNode frameBox;

    private AbstractPlotEditor editor = null;

    private final PlotListener plotListener;
    
    /**
     * Offsets around the scaled plot area passed to setSize; the constructor defaults give a
     * non-scalable size of 100 by 100 (40 - (-60) and 60 - (-40)), or 210 wide when the legend is
     * shown.
     */
    private double borderLeft;
    private double borderBottom;
    private double borderRight;
    private double borderTop;
    
    private boolean invalidated = false;
    
    public AbstractPlotFrameNode(AbstractPlotEditor editor, DefaultPlotSidePanelModel model, Plot plot) {
        this.model = model;
        this.plot = plot;
        this.editor = editor;
        borderLeft = -60;
        borderBottom = 60;
        borderRight = model.isShowLegend() ? 150 : 40;
        borderTop = -40;
        plotListener = new PlotAdapter() {
            public void plotChanged(Plot plot) {
                title.setString(plot.getTitle());
            }

        };
        this.plot.addPlotListener(plotListener);
    }
    
    /**
     * The listener is removed while plot is still set, then each reference is dropped; model is
     * cleaned but kept, and redraw cannot run afterwards because plot and editor are null.
     */
    public void cleanup() {
        super.cleanup();
        if (xAxis != null) {
            xAxis.cleanup();
        }
        xAxis = null;
        if (yAxis != null) {
            yAxis.cleanup();
        }
        yAxis = null;
        if (model != null) {
            model.cleanup();
        }
        if (title != null) {
            title.cleanup();
        }
        title = null;
        if (plot != null) {
            plot.removePlotListener(plotListener);
        }
        plot = null;
        if (frameBox != null) {
            frameBox.cleanup();
        }
        frameBox = null;
        editor = null;
    }
    
    /**
     * Create a new AxisNode for the horizontal axis. Returns the x-axis AxisNode.
     */
    protected abstract AxisNode createHorizontalAxisNode();
    
    /**
     * Create a new AxisNode for the vertical axis. Returns the y-axis AxisNode.
     */
    protected abstract AxisNode createVerticalAxisNode();
    
    /**
     * @see RootDrawingNode
     */
    protected final void invalidateShapes(boolean isSelfChange, boolean isChildChange) {
        super.invalidateShapes(isSelfChange, isChildChange);
        invalidated = true;
    }
    
    /**
     * @see RootDrawingNode
     */
    protected final void validateShapes() {
        if (invalidated) {
            redraw();
            invalidated = false;
        }
        super.validateShapes();
    }

    /**
     * Create or update the view component.
     */
    public final void redraw() {

        // frameBox serves as the first-call marker, so the frame and title are built once while
        // the axes are rebuilt on every call.
        if (frameBox == null) {
            
            frameBox = new RectangleNode(0.0, 1.0, 0.0, 1.0);

            title = new EditableStringNode(plot.getTitle(), 0.5, 0.5, editor.getScrollPane(), editor.getTextLayoutModel(), editor) {
                public void handleUpdate() {
                    // The history entry reads the old title before setTitle runs, and the undo
                    // block wraps both so the rename is undone as one step.
                    AbstractPlotFrameNode.this.plot.startUndoBlock("set title");
                    HistoryEntry historyEntry = new HistoryEntry("Set Title", AbstractPlotFrameNode.this.editor.getManager());
                    historyEntry.addParameterEntry("From:", AbstractPlotFrameNode.this.plot.getTitle());
                    historyEntry.addParameterEntry("To:", getString());
                    AbstractPlotFrameNode.this.plot.addHistory(historyEntry);
                    AbstractPlotFrameNode.this.plot.setTitle(getString());
                    AbstractPlotFrameNode.this.plot.endUndoBlock();
                }
            };

            if (!editor.isInteractive()) {
                title.setActive(false);
            }
            title.setScalableOffset(0.5, 0.0);
            title.setOffset(0, -15);
            addChild(title);
        }
        
        // Old axes are cleaned and detached before their replacements are made, so repeated
        // redraws do not stack axis nodes.
        if (xAxis != null) {
            xAxis.cleanup();
            removeChild(xAxis);
        }
        if (yAxis != null) {
            yAxis.cleanup();
            removeChild(yAxis);
        }
        
        xAxis = createHorizontalAxisNode();
        yAxis = createVerticalAxisNode();
        
        addChild(xAxis);
        addChild(yAxis);

        // Both layouts run before either redraw, because each axis draws against the other's zero
        // tick position, which its layout supplies.
        xAxis.doLayout();
        yAxis.doLayout();

        // Draw axes
        xAxis.redraw(yAxis.getZeroTickPosition());
        yAxis.redraw(xAxis.getZeroTickPosition());
        
        // Set title
        title.setString(plot.getTitle());
        title.setFont(editor.getTextLayoutModel().getFont()); 

        // Add frame box if applicable
        removeChild(frameBox);
        if (model.hasFrame()) {
            addChild(frameBox);
        }
        
        // Borders are read after the axes redraw, since drawing sets their width and height; a
        // y-axis 50 wide gives a left border of 40 and an x-axis 65 high a bottom border of 75,
        // while borderTop keeps its constructor value.
        borderLeft = yAxis.getWidth() - 10;
        borderBottom = xAxis.getHeight() + 10;
        borderRight = model.isShowLegend() ? 150 : 40;

        setSize();


    }
    
    /**
     * Current x-axis and y-axis nodes.
     */
    public final AxisNode[] getAxes() {
        // Returns a new array on each call; its entries are null before the first redraw and after
        // cleanup.
        return new AxisNode[] { xAxis, yAxis };
    }
    
    /**
     * Returns the width of the component if scalable width is zero.
     */
    public final double getNonScalableWidth() {
        return borderRight - borderLeft;
    }
    
    /**
     * Returns the height of the component if scalable height is zero.
     */
    public final double getNonScalableHeight() {
        return borderBottom - borderTop;
    }
    
    protected final void setSize() {
        setSize(borderLeft, scaleX + borderRight, borderTop, scaleY + borderBottom);
    }
    
    public final void setFontName(String fontName) {
        // redraw reads the font back from this shared model when it styles the title.
        editor.getTextLayoutModel().setFontName(fontName);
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
