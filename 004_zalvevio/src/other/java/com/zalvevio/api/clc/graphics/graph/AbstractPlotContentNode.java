/*
 * Root drawing node for a plot's data area. It holds one child node per data series, an optional
 * overlay and an optional editable legend, all placed against the axes of the frame node.
 * Subclasses provide the series nodes through getPlot, and may supply an overlay and legend
 * markers. The content is rebuilt in redraw, which runs lazily: invalidateShapes sets a flag, and
 * the next validateShapes redraws once. Cleanup releases the axes, series nodes and frame node and
 * marks the node cleaned up, so legend name listeners stop acting.
 */
package com.zalvevio.api.clc.graphics.graph;

import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.datatypes.graph.DataSeries;
import com.zalvevio.api.clc.datatypes.graph.DataSeriesNameListener;
import com.zalvevio.api.clc.datatypes.graph.Plot;
import com.zalvevio.api.clc.datatypes.graph.PlotAdapter;
import com.zalvevio.api.clc.graphics.framework.AbstractPlotFrameNode;
import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingNodeEnvironment;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;
import com.zalvevio.api.clc.graphics.framework.RootDrawingNode;
import com.zalvevio.api.clc.graphics.util.ScalablePosition;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;

import javax.swing.event.MouseInputAdapter;
import javax.swing.event.MouseInputListener;

public abstract class AbstractPlotContentNode extends RootDrawingNode {

    private PlotContentNodeEnvironment environment;
    private Plot plot;
    private LegendContainer legendContainer;
    /**
     * Sized once from the series count at construction. redraw indexes it up to the plot's current
     * count, so that count is expected not to grow.
     */
    private ChildDrawingNode[] dataSeriesContainer;
    private ChildDrawingNode plotOverlay;
    private AbstractPlotFrameNode frameNode;
    /**
     * Read by the name listeners registered on the data series, which can still fire after
     * cleanup.
     */
    private boolean cleanedUp = false;
    /**
     * Index 0 gives the x origin and index 1 the y origin in drawContent. The array is replaced
     * from the frame node on every redraw.
     */
    protected AxisNode[] axes;

    public AbstractPlotContentNode(final Plot plot, PlotContentNodeEnvironment environment, AbstractPlotFrameNode frameNode) {
        this.plot = plot;
        this.environment = environment;
        this.frameNode = frameNode;
        this.axes = frameNode.getAxes();
        dataSeriesContainer = new ChildDrawingNode[plot.getSeriesCount()];
    }

    /**
     * Axes are cleaned before the field is nulled. After this, environment and plot are null, so
     * redraw must not be called again.
     */
    public void cleanup(){
        super.cleanup();
        for(int i=0;i<axes.length;i++) {
            axes[i].cleanup();
        }
        plot = null;
        legendContainer = null;
        if(dataSeriesContainer!=null) {
            for (int i = 0; i < dataSeriesContainer.length; i++) {
                ChildDrawingNode node = dataSeriesContainer[i];
                if (node != null)
                    node.cleanup();
            }
        }
        axes = null;
        environment = null;
        frameNode.cleanup();
        // Tells the name listeners from addLegends to ignore further events, since legendContainer
        // is now null.
        cleanedUp = true;
    }

    /**
     * The content node accepts hits at any coordinate.
     */
    public boolean isInside(double x, double y) {
        return true;
    }

    private boolean invalidated = false;

    @Override
    protected void invalidateShapes(boolean horizontal, boolean vertical) {
        super.invalidateShapes(horizontal, vertical);
        invalidated = true;
    }

    @Override
    protected void validateShapes() {
        // However many invalidations happened, the content is rebuilt only once per validation.
        if(invalidated) {
            redraw();
            invalidated = false;
        }
        super.validateShapes();
    }

    /**
     * Runs in a fixed order: legend create or remove, rebuild series nodes, rebuild the overlay
     * from them, position and draw each series and its legend marker, then resize. Later steps
     * rely on the nodes created by the earlier ones.
     */
    public final void redraw() {
        PlotSettings plotSettings = environment.getPlotSettings();
        int legendPos = plotSettings.getLegendPosition();
        boolean showLegend = plotSettings.isShowLegend();
        // The legend is built on first need, and its position is applied only then; a position of
        // -1 is ignored by setPosition.
        if(legendContainer == null && showLegend) {
            addLegends();
            legendContainer.setPosition(legendPos);
        }else if(showLegend == false && legendContainer != null){
            legendContainer.removeAllChildren();
            legendContainer = null;
        }

        // Re-read because the frame node may have replaced its axes since the last redraw.
        axes = frameNode.getAxes();
        int count = plot.getSeriesCount();
        for(int i=0;i<count;i++) {
            // The old node is detached and cleaned before its replacement. A null from getPlot
            // leaves the slot empty, and drawContent skips it.
            if(dataSeriesContainer[i] != null) {
                removeChild(dataSeriesContainer[i]);
                dataSeriesContainer[i].cleanup();
            }
            dataSeriesContainer[i] = getPlot(i);
            if(dataSeriesContainer[i] != null)
                addChild(dataSeriesContainer[i]);
        }

        if(plotOverlay != null)
            removeChild(plotOverlay);
        // Built after every slot is refilled, so the overlay sees the new series nodes.
        plotOverlay = getOverlay(dataSeriesContainer);
        if(plotOverlay != null)
            addChild(plotOverlay);

        for(int i=0;i<count;i++) {
            drawContent(i);
            if(showLegend)
                redrawLegendChildDrawingNode(i, legendContainer.getLegendDrawingNode(i));
        }

        if(showLegend)
            drawLegend();
        setSize();
    }

    /**
     * Called once per series on every redraw. The result must implement GraphContentInterface,
     * because drawContent casts it, or be null.
     */
    protected abstract ChildDrawingNode getPlot(int i);

    protected ChildDrawingNode getOverlay(ChildDrawingNode[] plots) {
        return null;
    }

    /**
     * Returning null keeps the empty placeholder node LegendContainer made for that index.
     */
    protected ChildDrawingNode getLegendChildDrawingNode(int i) {
        return null;
    }

    protected void redrawLegendChildDrawingNode(int i, ChildDrawingNode dn) {

    }

    /**
     * Sets the series origin from the axes' zero ticks, passing the vertical one as 1 minus its
     * position: a vertical zero tick at 0.25 gives 0.75. The axes are set before the node redraws
     * itself.
     */
    private void drawContent(int i) {
        GraphContentInterface node = (GraphContentInterface) dataSeriesContainer[i];
        if(node != null) {
            node.setOrigin(
                    axes[0].getZeroTickPosition(),
                    (1-axes[1].getZeroTickPosition())
            );
            node.setAxes(axes[0], axes[1]);

            node.redraw();
        }
    }

    /**
     * Creates the legend with one editable name per series and an optional marker from
     * getLegendChildDrawingNode, then lays it out.
     */
    public void addLegends() {
        // --- Add legend.
        legendContainer = new LegendContainer(plot.getSeriesCount());

        addChild(legendContainer);

        for(int i=0; i<plot.getSeriesCount(); i++) {

            final DataSeries ds = plot.getSeries(i);
            final int finalI = i;
            final EditableTextNode editableTextNode = new EditableTextNode(ds.getName(), 100, environment, 0) {
                @Override
                public void handleUpdate() {
                    super.handleUpdate();
                    // The old name is read for the history entry before setDataSeriesName changes
                    // it. History, rename and notification are bracketed in one start/end block on
                    // the plot.
                    plot.startUndoAndEventBlock("change dataseriesname");
                    HistoryEntry historyEntry = new HistoryEntry("Changed dataseriesname", environment.getApplicationContext());
                    historyEntry.addParameterEntry("From:", ds.getName());
                    historyEntry.addParameterEntry("To:", getText());
                    plot.addHistory(historyEntry);
                    plot.setDataSeriesName(finalI, getText());
                    ds.fireNameChanged();
                    plot.endUndoAndEventBlock();
                }
            };

            ds.addNameListener(new DataSeriesNameListener() {
                public void nameChanged(DataSeries ds) {
                    // ignore name changes once this node has been cleaned up
                    if(!cleanedUp) {
                        editableTextNode.setText(ds.getName());
                        legendContainer.layout();
                    }
                }
            });
            // Names are editable only when the environment is interactive.
            if (environment.isInteractive())
                editableTextNode.setActive(true);
            else
                editableTextNode.setActive(false);

            legendContainer.addLegendText(editableTextNode, i);

            ChildDrawingNode n = getLegendChildDrawingNode(i);
            if(n != null)
                legendContainer.addLegendDrawingNode(n, i);
        }
        legendContainer.layout();
    }

    /**
     * Adds a child that paints each series' dot symbol at x=20, the middle of the 5..35 marker
     * line, at the marker's y offset. Nothing is drawn when baseY is below 20.
     */
    private void drawLegend() {
        // --- Add legend.
        legendContainer.addChild(new ChildDrawingNode() {
            protected DrawingResult internalDraw(Graphics2D g2, boolean gotLock, DrawingLayer layer, double baseX, double baseY, double width, double height) {
                if(baseY < 20)
                    return DrawingResult.NORMAL;

                // The transform is restored after every series, so the per-series translations do
                // not add up.
                AffineTransform originalTransform = g2.getTransform();
                for (int i = 0; i < plot.getSeriesCount(); i++) {
                    SinglePlotSetting singlePlotSetting = environment.getSinglePlotSetting(i);

                    g2.setColor(singlePlotSetting.getDotColor());
                    g2.translate(20, legendContainer.getLegendDrawingNode(i).getOffsetY());
                    singlePlotSetting.getDotType().draw(g2);
                    g2.setTransform(originalTransform);
                }
                return DrawingResult.NORMAL;
            }
        });
    }

    /**
     * Extents come from the frame borders, with the right and bottom ones offset by the current
     * scale.
     */
    protected void setSize() {
        if(frameNode!=null) {
            setSize(
                    frameNode.getBorderLeft(),
                    scaleX + frameNode.getBorderRight(),
                    frameNode.getBorderTop(),
                    scaleY + frameNode.getBorderBottom());
        }
    }

    /**
     * Services the content node needs from its host: settings, interactivity, font, legend hover
     * callbacks and an optional legend drag handler.
     */
    public interface PlotContentNodeEnvironment extends DrawingNodeEnvironment, EditableTextNode.EditableTextNodeEnvironment {
        ApplicationContext getApplicationContext();

        boolean isInteractive();

        void setFontName(String aFontName);

        PlotSettings getPlotSettings();

        SinglePlotSetting getSinglePlotSetting(int i);

        void onMouseEnteredLegend(ChildDrawingNode legendContainer);

        void onMouseExitedLegend(ChildDrawingNode legendContainer);

        InteractiveLegendHandler createInteractiveLegendHandler(final ChildDrawingNode legendContainer);
    }

    /**
     * Moves the legend between anchor positions. getPosition returns -1 when none has been chosen
     * yet.
     */
    public interface InteractiveLegendHandler extends MouseInputListener {
        void setPosition(int aPosition);

        int getPosition();

        void setPositions(ScalablePosition[] positions);
    }

    /**
     * Stacks one marker (at x=0) and one text (at x=40) per series downward into negative y. It
     * tracks the width and height that hit testing and anchor placement need.
     */
    private class LegendContainer extends ChildDrawingNode {
        private EditableTextNode[] legendTexts;
        private ChildDrawingNode[] legendDrawingNode;
        private double width;
        private double height = 0;
        /**
         * Eleven anchor positions, filled by updatePositionMouseDragger.
         */
        private ScalablePosition[] positions = new ScalablePosition[11];
        private InteractiveLegendHandler interactiveLegendHandler;

        private PlotAdapter legendListener;

        public LegendContainer(int i) {
            legendTexts = new EditableTextNode[i];
            legendDrawingNode = new ChildDrawingNode[i];
            // Empty placeholders, so getLegendDrawingNode and layout work even for series without
            // a marker. They are not added as children.
            for(int x=0; x < legendDrawingNode.length; x++)
            {
                ChildDrawingNode childDrawingNode=new ChildDrawingNode()
                {

                };
                legendDrawingNode[x]=childDrawingNode;
            }

            if (environment.isInteractive()) {
                addMouseInputListener(new MouseInputAdapter() {
                    public void mouseEntered(MouseEvent e) {
                        environment.onMouseEnteredLegend(LegendContainer.this);
                    }

                    public void mouseExited(MouseEvent e) {
                        environment.onMouseExitedLegend(LegendContainer.this);
                    }
                });
                // Applies legend text changes reported by the plot to the matching entry.
                legendListener = new PlotAdapter() {
                    public void legendChanged(int aPlotIndex, String aText) {
                        legendTexts[aPlotIndex].setText(aText);
                    }
                };
                plot.addPlotListener(legendListener);
            }
            // Asked for whether or not the environment is interactive. A null handler means the
            // legend is pinned to anchor 10.
            interactiveLegendHandler = environment.createInteractiveLegendHandler(this);
            if (interactiveLegendHandler != null) {
                addMouseInputListener(interactiveLegendHandler);
            }
        }

        /**
         * Builds the anchors from the legend size: entries 0 to 7 are corners and edge midpoints,
         * each with its scalable fraction. Width 100 and height 60 give maxX -105, midX -52.5,
         * minY -5, maxY 55, midY 25. Entries 8 to 10 all use minX with scalable x of 1.
         */
        private void updatePositionMouseDragger() {
            //Update pixel positions.
            double minX = 0;
            double maxX = -getWidth()-5;
            double midX = (minX+maxX)/2;
            double minY = -5;
            double maxY = minY+getHeight();
            double midY = (minY+maxY)/2;
            positions[0] = new ScalablePosition(minX, maxY, 0, 0);
            positions[1] = new ScalablePosition(midX, maxY, 0.5, 0);
            positions[2] = new ScalablePosition(maxX, maxY, 1, 0);
            positions[3] = new ScalablePosition(maxX, midY, 1, 0.5);
            positions[4] = new ScalablePosition(maxX, minY, 1, 1);
            positions[5] = new ScalablePosition(midX, minY, 0.5, 1);
            positions[6] = new ScalablePosition(minX, minY, 0, 1);
            positions[7] = new ScalablePosition(minX, midY, 0, 0.5);
            positions[8] = new ScalablePosition(minX, maxY, 1, 0);
            positions[9] = new ScalablePosition(minX, midY, 1, 0.5);
            positions[10] = new ScalablePosition(minX, minY, 1, 1);

            if (interactiveLegendHandler != null) {
                interactiveLegendHandler.setPositions(positions);
                // Default anchor 10 when the handler has no position yet.
                if (interactiveLegendHandler.getPosition() == -1)
                    interactiveLegendHandler.setPosition(10);
            } else {
                //Set start position.
                ScalablePosition pos = positions[10];
                setOffset(pos.getFixedX(), pos.getFixedY());
                setScalableOffset(pos.getScalableX(), pos.getScalableY());
            }
        }

        /**
         * Width only grows, to the widest text plus 40 for the marker. Height adds each text's
         * height plus 5 spacing, and layout recomputes it.
         */
        public void addLegendText(EditableTextNode text, int i) {
            legendTexts[i] = text;
            addChild(text);
            double v = text.getWidth() + 40;
            if(v>width)
                width = v;
            height += text.getHeight()+5;
        }

        /**
         * Every legendTexts slot must be filled first. Two texts of height 12 place text 1 at y
         * -12 with its marker at -6, text 2 at -29 with its marker at -23, and a height of 34.
         */
        private void layout(){
            height = 0;
            double offset = 0;
            for(int i=0; i<legendTexts.length; i++) {
                double offsetY = -offset - legendTexts[i].getHeight();
                legendTexts[i].setOffset(40, offsetY);
                double v = -offset - legendTexts[i].getHeight()/2;
                legendDrawingNode[i].setOffset(0, v);
                offset += legendTexts[i].getHeight()+5;
                this.height += legendTexts[i].getHeight()+5;
            }
            updatePositionMouseDragger();
        }

        /**
         * Replaces the placeholder for that index; null is rejected.
         */
        public void addLegendDrawingNode(ChildDrawingNode n, int i) {
            if(n==null)
                throw new NullPointerException();
            legendDrawingNode[i] = n;
            addChild(n);
        }

        public ChildDrawingNode getLegendDrawingNode(int i) {
            return legendDrawingNode[i];
        }

        public double getWidth() {
            return width;
        }

        public double getHeight() {
            return height;
        }

        /**
         * Hit box padded by 2.5 around the area from x=0 to width and from y=-height to 0,
         * matching the downward stack.
         */
        protected boolean isInside(double x, double y) {
            return  -(2.5+height) < y && y < 2.5 && 2.5 < x && x < width+2.5;
        }

        /**
         * -1 means no position and is ignored. Without a handler the call has no effect.
         */
        public void setPosition(int position) {
            if(position == -1)
                return;
            if (interactiveLegendHandler != null)
                interactiveLegendHandler.setPosition(position);
        }
    }
    public void setFontName(String aFontName) {
        environment.setFontName(aFontName);
    }
}
