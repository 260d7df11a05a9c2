package com.zalvevio.api.clc.graphics.graph;

import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.datatypes.graph.DataSeries;
import com.zalvevio.api.clc.datatypes.graph.Plot;
import com.zalvevio.api.clc.datatypes.graph.PlotAdapter;
import com.zalvevio.api.clc.datatypes.graph.PlotListener;
import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

/**
 * This class represents the common functionality of the axes shown on XY-graph.
 * It should be inherited by the specific implementations for horizontal and
 * vertical axes.
 *
 *
 */
public abstract class AxisNode extends ChildDrawingNode {

    private final Plot plot;
    private final PlotListener titleListener;

    /**
     * The listener is removed so the plot no longer calls back into a discarded node. It is null
     * on non-interactive axes, hence the check.
     */
    @Override
    public void cleanup() {
        super.cleanup();
        if (plot != null && titleListener != null)
            plot.removePlotListener(titleListener);
        if (titleNode != null)
            titleNode.cleanup();
        if (volatileChildrenContainer != null)
            volatileChildrenContainer.cleanup();
    }

    // Current offset size (= axis width / plot height)
    protected double width = 0.0;
    protected double height = 0.0;

        
    final EditableStringNode titleNode;    
    protected final AxisNodeEnvironment environment;

    // If this is a horizontal axis?
    final boolean isHorizontal;

    // Contains all child DrawingNodes that can be short-lived
    final ChildDrawingNode volatileChildrenContainer;

    // The zero coordinate position of the data range [0..1]
    double axisZeroPos;

    // Creates a new axis with an editable title taken from the first data series
    public AxisNode(Plot plot, boolean isHorizontal, AxisNodeEnvironment environment) {
        // The plot must have at least one series, because the title is read from and written to
        // series 0.
        this.plot = plot;
        this.isHorizontal = isHorizontal;
        this.environment = environment;
        volatileChildrenContainer = new ChildDrawingNode();
        addChild(volatileChildrenContainer);

        final String title = isHorizontal ? plot.getSeries(0).getXTitle() : plot.getSeries(0).getYTitle();
        titleNode = new EditableStringNode(title, 0.5, 0.5, environment) {
            // Runs when the user edits the title. The history entry and the title change share one
            // undo block, so they are undone as a single step.
            @Override
            public void handleUpdate() {
                ApplicationContext applicationContext = environment.getApplicationContext();
                if (isHorizontal) {
                    plot.startUndoBlock("set X-title");
                    HistoryEntry e = new HistoryEntry("Set X-title", applicationContext);
                    // The "From:" value is read before setXTitle below, so it records the old
                    // title.
                    e.addParameterEntry("From:", plot.getSeries(0).getXTitle());
                    e.addParameterEntry("To:", getString());
                    plot.addHistory(e);
                    plot.setXTitle(0, getString());
                    plot.endUndoBlock();
                } else {
                    plot.startUndoBlock("set Y-title");
                    HistoryEntry e = new HistoryEntry("Set Y-title", applicationContext);
                    // The old Y title is likewise read before setYTitle replaces it.
                    e.addParameterEntry("From:", plot.getSeries(0).getYTitle());
                    e.addParameterEntry("To:", getString());
                    plot.addHistory(e);
                    plot.setYTitle(0, getString());
                    plot.endUndoBlock();
                }
            }
        };
        if (!isHorizontal) {
            // The vertical axis title is rotated so it reads bottom to top beside the axis.
            titleNode.setRotationAngle(-90.0);
        }
        // Only interactive axes listen for title changes made elsewhere, such as an undo.
        // Non-interactive titles are deactivated and register no listener, which cleanup() allows
        // for.
        if (environment.isInteractive()) {
         if (isHorizontal) {
            titleListener = new PlotAdapter() {
               @Override
               public void xTitleChanged(Plot plot, DataSeries series) {
                  titleNode.setString(series.getXTitle());
               }
            };
         } else {
            titleListener = new PlotAdapter() {
               @Override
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
        // The title is added after the volatile container. redraw only rebuilds the container's
        // children, so the title persists.
        addChild(titleNode);
    }

    ///
    /// Axis scale data.
    ///

    /**
     * Returns the number of primary ticks along this axis
     * @return the number of ticks (may be larger than number of labels)
     */
    public abstract int getTickCount();
    public abstract double getZeroTickPosition();
    public abstract double getUnitStepSize();

    /**
     * Gets the position of location.
     * @param index a number on the axis
     * @return a coordinate [0..1] for the provided location
     */
    public abstract double getPosition(int index);

    ///
    /// Drawing
    ///

    /**
     * Recalculates the axis scaling/ticks.
     */
    public abstract void doLayout();

    /**
     * Stores the given position and rebuilds the axis graphics from it.
     */
    public abstract void redraw(double axisZeroPos);

    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }

    public interface AxisNodeEnvironment extends EditableStringNode.EditableStringNodeEnvironment {
        ApplicationContext getApplicationContext();
        boolean isInteractive();
        PlotSettings getPlotSettings();
    }
}
