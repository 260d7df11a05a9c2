package com.zalvevio.api.clc.editors.graph;

import com.zalvevio.api.clc.datatypes.graph.DataSeries;
import com.zalvevio.api.clc.datatypes.graph.Plot;
import com.zalvevio.api.clc.datatypes.graph.PlotAdapter;
import com.zalvevio.api.clc.datatypes.graph.PlotListener;
import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

/**
 * Abstract superclass of nodes appearing as axes on plot components. Handles management of text. For the rest,
 * plot-type specific AxisNodes are created by the editors.
 */
public abstract class AxisNode extends ChildDrawingNode {

    private final AbstractPlotEditor editor;
    private final Plot plot;
    private final PlotListener titleListener;
    
    /**
     * Holds the nodes rebuilt on every redraw. The title node sits outside it, so it survives
     * redraws.
     */
    final ChildDrawingNode volatileChildrenContainer;
    final DefaultPlotSidePanelModel model;
    final boolean isHorizontal;
    final EditableStringNode titleNode;
    
    /**
     * Zero tick position of the other axis, stored by redraw.
     */
    double axisZeroPos;
    
    /** Width of axis */
    protected double width = 0.0;

    /** Height of axis */
    protected double height = 0.0;
    
    /**
     * Clean up.
     */
    public void cleanup() {
        
        super.cleanup();
        
        // The listener is null for non-interactive editors.
        if (plot != null && titleListener != null) {
            plot.removePlotListener(titleListener);
        }
        if (titleNode != null) {
            titleNode.cleanup();
        }
        if (volatileChildrenContainer != null) {
            volatileChildrenContainer.cleanup();
        }
        if (model != null) {
            model.cleanup();
        }
    }
    
    /**
     * Constructor.
     * Handles initialisation of components and listeners. Setup of components and layout is performed by the subclasses.
     * 
     * @param plot The plot associated with the AxisNode.
     * @param model The model for the AxisNode.
     * @param isHorizontal Set to true if this is the horizontal axis.
     * @param editor The editor to which the AxisNode belongs.
     */
    public AxisNode(final Plot plot, final DefaultPlotSidePanelModel model, boolean isHorizontal, final AbstractPlotEditor editor) {

        this.plot = plot;
        this.editor = editor;
        this.model = model;
        this.isHorizontal = isHorizontal;
        
        // Add container for volatile child nodes (to be removed/created on image redrawing).
        volatileChildrenContainer = new ChildDrawingNode();
        addChild(volatileChildrenContainer);
        
        // Add title
        String title = isHorizontal ? plot.getSeries(0).getXTitle() : plot.getSeries(0).getYTitle();
        // Reads the old title for the history entry before the setter changes it. Only series 0 is
        // updated, within one undo block.
        titleNode = new EditableStringNode(title, 0.5, 0.5, editor.getScrollPane(), editor.getTextLayoutModel(), editor) {
            public void handleUpdate() {
                if (isHorizontal) {
                    plot.startUndoBlock("set X-title");
                    HistoryEntry historyEntry = new HistoryEntry("Set X-title", editor.getManager());
                    historyEntry.addParameterEntry("From:", plot.getSeries(0).getXTitle());
                    historyEntry.addParameterEntry("To:", getString());
                    plot.addHistory(historyEntry);
                    plot.setXTitle(0, getString());
                    plot.endUndoBlock();
                } else {
                    plot.startUndoBlock("set Y-title");
                    HistoryEntry historyEntry = new HistoryEntry("Set Y-title", editor.getManager());
                    historyEntry.addParameterEntry("From:", plot.getSeries(0).getYTitle());
                    historyEntry.addParameterEntry("To:", getString());
                    plot.addHistory(historyEntry);
                    plot.setYTitle(0, getString());
                    plot.endUndoBlock();
                }
            }
        };

        if (!isHorizontal) {
            // The vertical title is rotated to run along the axis.
            titleNode.setRotationAngle(-90);
        }
        
        // Only interactive editors follow later title changes from the plot. Otherwise the title
        // is inactive and fixed.
        if (editor.isInteractive()) {
            if (isHorizontal) {
                titleListener = new PlotAdapter() {
                    public void xTitleChanged(Plot plot, DataSeries series) {
                        titleNode.setString(series.getXTitle());
                    }
                };
            } else {
                titleListener = new PlotAdapter() {
                    public void yTitleChanged(Plot plot, DataSeries series) {
                        titleNode.setString(series.getYTitle());
                    }
                };
            }
            plot.addPlotListener(titleListener);
        } else {
            titleNode.setActive(false);
            titleListener = null;
        }
        addChild(titleNode);

    }
    
    public AbstractPlotEditor getEditor() {
        return editor;
    }
    
    public abstract int getTickCount();
    
    public abstract double getZeroTickPosition();
    
    public abstract double getUnitStepSize();
    
    public abstract double getPosition(int i);
    
    /**
     * Handles the axis setup. Updates all axis layout data used for selecting coordinates for ticks, tick labels etc.
     */
    public abstract void doLayout();
    
    /**
     * Creates and adds child visual nodes. Replaces children set up by previous calls to this method.
     * @param axisZeroPos The position of the zero tick on the other axis, in scaled coordinates.
     */
    public abstract void redraw(double axisZeroPos);
    
    /**
     * Get the total width of the axis for the view component. This width includes e.g. tick labels.
     */
    public double getWidth() {
        return width;
    }
    
    /**
     * @see AxisNode#getWidth()
     */
    public double getHeight() {
        return height;
    }
}
