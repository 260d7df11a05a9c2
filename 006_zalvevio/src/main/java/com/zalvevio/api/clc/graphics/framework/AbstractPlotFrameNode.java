/*
 * Lays out a plot frame of a rectangle, a title and two axes around a scalable plot area, with
 * non-scalable borders on each side. Layout is lazy: invalidateShapes only sets a flag, and
 * validateShapes then calls redraw once. redraw rebuilds both axes through the subclass factories,
 * recomputes the borders from their measured size and sets the node size to the scaled area plus
 * borders. The title text follows the plot accessor: a dynamic accessor pushes changes through a
 * listener, and with a mutable accessor, title edits are written back. cleanup releases every
 * child and unregisters the listener.
 */
package com.zalvevio.api.clc.graphics.framework;

import com.zalvevio.api.clc.datatypes.graph.PlotAdapter;
import com.zalvevio.api.clc.datatypes.graph.PlotListener;
import com.zalvevio.api.clc.graphics.components.RectangleNode;
import com.zalvevio.api.clc.graphics.graph.AxisNode;
import com.zalvevio.api.clc.graphics.graph.DynamicPlotAccessor;
import com.zalvevio.api.clc.graphics.graph.EditableStringNode;
import com.zalvevio.api.clc.graphics.graph.MutablePlotAccessor;
import com.zalvevio.api.clc.graphics.graph.PlotAccessor;
import com.zalvevio.api.clc.graphics.graph.PlotSettings;
import com.zalvevio.api.clc.graphics.graph.StringNode;

/**
 * Abstraction for a node which holds the current graph frame
 */
public abstract class AbstractPlotFrameNode extends RootDrawingNode {

    /**
     * Left and top are negative and right and bottom positive, because setSize spans from
     * borderLeft to scaleX plus borderRight and from borderTop to scaleY plus borderBottom. The
     * defaults give a non-scalable width of 40 minus -60, or 100 (210 with a legend), and a height
     * of 60 minus -40, or 100.
     */
    public static final int DEFAULT_BORDER_TOP = -40;
    public static final int DEFAULT_BORDER_LEFT = -60;
    public static final int DEFAULT_BORDER_RIGHT = 40;
    public static final int DEFAULT_BORDER_RIGHT_WHEN_LEGEND = 150;
    public static final int DEFAULT_BORDER_BOTTOM = 60;
    public static final double FRAME_RELATIVE_X_START = 0;
    public static final double FRAME_RELATIVE_X_END = 1;
    public static final double FRAME_RELATIVE_Y_START = 0;
    public static final double FRAME_RELATIVE_Y_END = 1;
    /**
     * Title placement: relative position 0.5, 0.5 with a fixed y offset of -15, applied once when
     * the title is created.
     */
    public static final double TITLE_RELATIVE_X = 0.5;
    public static final double TITLE_RELATIVE_Y = 0.5;
    public static final double TITLE_SCALEABLE_OFFSET_X = 0.5;
    public static final double TITLE_SCALEABLE_OFFSET_Y = 0;
    public static final double TITLE_OFFSET_X = 0;
    public static final double TITLE_OFFSET_Y = -15;
    /**
     * Subtracted from the y axis width and added to the x axis height when redraw recomputes the
     * borders.
     */
    public static final int AXIS_MARGIN = 10;



    /**
     * Environment the frame and its editable title share; it supplies the plot settings,
     * interactivity, the plot mutation context and the font.
     */
    public interface PlotFrameNodeEnvironment extends DrawingNodeEnvironment, EditableStringNode.EditableStringNodeEnvironment, DrawingNodeEnvironmentWithIsInteractive, DrawingNodeEnvironmentWithPlotMutationContext {
        void setFontName(String fontName);
        PlotSettings getPlotSettings();
    }

    /**
     * Inner class so that it can reach frameNodeEnvironment; an edited title string is written
     * back to the plot through the mutable accessor.
     */
    private class EditablePlotTitleNode extends EditableStringNode {
        private final MutablePlotAccessor mutable;

        public EditablePlotTitleNode(MutablePlotAccessor mutable, String string, double relX, double relY) {
            super(string, relX, relY, frameNodeEnvironment);
            this.mutable = mutable;
        }

        @Override
        public void handleUpdate() {
            this.mutable.setTitle(this.getString(), frameNodeEnvironment.getPlotMutationContext());
        }
    }

    /**
     * Set once in the constructor, where the plot settings are read from it; cleanup releases
     * those settings.
     */
    protected PlotFrameNodeEnvironment frameNodeEnvironment;
    protected PlotSettings frameNodePlotSettings;

    // Should not be null, since the graph just makes no sense without axes and ticks,
    // remove them from the settings if noTicks or noAxes, in the plot properties
    private AxisNode xAxis;
    private AxisNode yAxis;
    private StringNode title;
    private PlotAccessor plotAccessor;
    private RectangleNode frameBox;
    /**
     * Kept in a field so that cleanup can remove the same instance it registered.
     */
    private final PlotListener plotListener;

    // The nonScalableSization, this is in pixels since it comprise axis ticks and axis ticks label width, which is in pixels / should be nonscaleable
    private double borderLeft;
    private double borderBottom;
    private double borderRight;
    private double borderTop;

    /**
     * Borders start at the defaults until the first redraw measures the axes; only the right
     * border depends on whether the legend is shown.
     */
    public AbstractPlotFrameNode(final PlotFrameNodeEnvironment environment, final PlotAccessor plotAccessor) {
        this.frameNodeEnvironment = environment;
        this.frameNodePlotSettings = environment.getPlotSettings();
        this.plotAccessor = plotAccessor;
        this.borderLeft = DEFAULT_BORDER_LEFT;
        this.borderBottom = DEFAULT_BORDER_BOTTOM;
        this.borderRight = this.frameNodePlotSettings.isShowLegend() ? DEFAULT_BORDER_RIGHT_WHEN_LEGEND : DEFAULT_BORDER_RIGHT;
        this.borderTop = DEFAULT_BORDER_TOP;


        this.plotListener = new PlotAdapter() {
            @Override
            public void plotChanged(PlotAccessor plotAccessor) {
                title.setString(plotAccessor.getTitle());
            }
        };
        // Only a dynamic accessor gets the listener, whose plotChanged sets the title text.
        if(plotAccessor instanceof DynamicPlotAccessor) {
            DynamicPlotAccessor dynamic = (DynamicPlotAccessor) plotAccessor;
            dynamic.addPlotListener(plotListener);
        }
    }

    @Override
    public void cleanup() {
        super.cleanup();
        if(this.xAxis != null) {
            this.xAxis.cleanup();
        }
        this.xAxis = null;
        if(this.yAxis != null) {
            this.yAxis.cleanup();
        }
        this.yAxis = null;
        if (this.frameNodePlotSettings != null)
            this.frameNodePlotSettings.cleanup();
        if (this.title != null)
            this.title.cleanup();
        this.title = null;
        // The listener is removed before plotAccessor is nulled; afterwards the instanceof test
        // would fail and the listener would stay registered.
        if (this.plotAccessor instanceof DynamicPlotAccessor) {
            DynamicPlotAccessor dynamic = (DynamicPlotAccessor) this.plotAccessor;
            dynamic.removePlotListener(this.plotListener);
        }
        this.plotAccessor = null;
        if (this.frameBox != null)
            this.frameBox.cleanup();
        this.frameBox = null;

    }

    protected abstract AxisNode createHorizontalAxisNode();

    protected abstract AxisNode createVerticalAxisNode();


    /**
     * Set by invalidateShapes and cleared by validateShapes, so any number of invalidations before
     * the next validation cause a single redraw.
     */
    private boolean invalidated = false;

    @Override
    protected void invalidateShapes(boolean changeX, boolean changeY) {
        super.invalidateShapes(changeX, changeY);
        this.invalidated = true;
    }

    @Override
    protected void validateShapes() {
        if (this.invalidated) {
            // Redraw runs before super.validateShapes, so the base validation sees the new size
            // and children.
            this.redraw();
            this.invalidated = false;
        }
        super.validateShapes();
    }

    /**
     * Layout must come first, because the borders are read from the freshly built axes; for
     * example, an x axis height of 30 gives borderBottom 30 plus 10, which is 40.
     */
    public void redraw() {
        this.layoutChildren();
        this.borderLeft = this.yAxis.getWidth() - AXIS_MARGIN;
        this.borderBottom = this.xAxis.getHeight() + AXIS_MARGIN;
        this.borderRight = this.frameNodePlotSettings.isShowLegend() ? DEFAULT_BORDER_RIGHT_WHEN_LEGEND : DEFAULT_BORDER_RIGHT;
        this.setSize();
    }

    /**
     * The frame box and title are built once and reused, while both axes are replaced on every
     * call after the old ones are cleaned up and removed.
     */
    protected void layoutChildren() {
        if (this.frameBox == null) {
            this.frameBox = new RectangleNode(FRAME_RELATIVE_X_START, FRAME_RELATIVE_X_END, FRAME_RELATIVE_Y_START, FRAME_RELATIVE_Y_END);
        }
        if (this.title == null) {
            if(this.plotAccessor instanceof MutablePlotAccessor) {
                this.title = new EditablePlotTitleNode((MutablePlotAccessor) this.plotAccessor, this.plotAccessor.getTitle(), TITLE_RELATIVE_X, TITLE_RELATIVE_Y);
            } else {
                this.title = new StringNode(plotAccessor.getTitle(), TITLE_RELATIVE_X, TITLE_RELATIVE_Y);
            }
            // A non-interactive environment gets an inactive title.
            if(!this.frameNodeEnvironment.isInteractive()) {
                this.title.setActive(false);
            }
            this.title.setScalableOffset(TITLE_SCALEABLE_OFFSET_X, TITLE_SCALEABLE_OFFSET_Y);
            this.title.setOffset(TITLE_OFFSET_X, TITLE_OFFSET_Y);
            this.addChild(this.title);
        }
        if (this.xAxis != null) {
            this.xAxis.cleanup();
            this.removeChild(this.xAxis);
        }
        if (this.yAxis != null) {
            this.yAxis.cleanup();
            this.removeChild(this.yAxis);
        }

        this.xAxis = this.createHorizontalAxisNode();
        this.yAxis = this.createVerticalAxisNode();
        this.addChild(this.xAxis); // must be added for update leaf positions to be called
        this.addChild(this.yAxis);
        // Both axes are laid out before either redraw reads the other's zero tick position; each
        // axis is redrawn with the zero tick position of the other.
        this.xAxis.doLayout();
        this.yAxis.doLayout();
        this.xAxis.redraw(this.yAxis.getZeroTickPosition());
        this.yAxis.redraw(this.xAxis.getZeroTickPosition());
        // Title text and font are refreshed on each layout, so a changed plot title shows after
        // the next redraw.
        this.title.setString(this.plotAccessor.getTitle());
        this.title.setFont(this.frameNodeEnvironment.getFont());

        this.removeChild(this.frameBox); // if the frame is turned off, it should not be drawn
        if(this.frameNodePlotSettings.hasFrame()) {
            this.addChild(this.frameBox);
        }
    }

    public final AxisNode[] getAxes() {
        // A new array on each call; its entries are null before the first layout and after
        // cleanup.
        return new AxisNode[]{this.xAxis, this.yAxis};
    }

    public final double getNonScalableWidth() {
        // Border extent outside the area that scales with scaleX; see the defaults above for a
        // worked value.
        return this.borderRight - this.borderLeft;
    }

    public final double getNonScalableHeight() {
        return this.borderBottom - this.borderTop;
    }

    @Override
    protected final void setSize() {
        // The node covers scaleX and scaleY plus the borders on each side.
        this.setSize(this.borderLeft, this.scaleX + this.borderRight, this.borderTop, this.scaleY + this.borderBottom);
    }

    public final void setFontName(String fontName) {
        // Forwards the font name to the shared environment.
        this.frameNodeEnvironment.setFontName(fontName);
    }

    public final double getBorderBottom() {
        return this.borderBottom;
    }

    public final double getBorderLeft() {
        return this.borderLeft;
    }

    public final double getBorderRight() {
        return this.borderRight;
    }

    public final double getBorderTop() {
        return this.borderTop;
    }

}
