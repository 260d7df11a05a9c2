package com.zalvevio.api.clc.editors.graph;

import com.zalvevio.api.clc.datatypes.graph.AxisRange;
import com.zalvevio.api.clc.datatypes.graph.DataSeries;
import com.zalvevio.api.clc.datatypes.graph.MAScatterPlot;
import com.zalvevio.api.clc.datatypes.graph.Plot;
import com.zalvevio.api.clc.datatypes.graph.Plotable;
import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.List;

/**
 * Default editor for MA plots. It shows one frame with continuous axes and one point node per
 * series. Dots are drawn once per pixel of a column, and a shared overlay lists every point under
 * the mouse.
 */
public class MAScatterPlotEditor extends AbstractPlotEditor {

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isDefaultEditor() {
        return true;
    }

    /**
     * Creates a model for the side panel for the whole MA plot
     *
     * @param plotable the object to show in the plot editor
     * @param plot the plot for maplot
     * @return a model for the side panel for the whole MA plot
     */
    @Override
    protected DefaultPlotSidePanelModel createPlotSidePanelModel(final Plotable plotable, final Plot plot) {
	return new MAScatterPlotSidePanelModel(plotable, plot);
    }

    @Override
    protected AbstractPlotSidePanelView createPlotSidePanelView(final DefaultPlotSidePanelModel model) {
	return new MAScatterPlotSidePanelView((MAScatterPlotSidePanelModel) model);
    }

    /**
     * @see com.zalvevio.api.clc.editors.graph.AbstractPlotEditor#createDataSeriesSidePanelModel(
     * com.zalvevio.api.clc.datatypes.graph.DataSeries, int,
     * com.zalvevio.api.clc.datatypes.graph.Plotable, com.zalvevio.api.clc.datatypes.graph.Plot)
     */
    @Override
    protected DefaultSingleSeriesSidePanelModel createDataSeriesSidePanelModel(final DataSeries dataSeries,
	    final int serieIndex, final Plotable plotable, final Plot plot) {
	return new DefaultSingleSeriesSidePanelModel(serieIndex);
    }

    /**
     * Returns ten times the larger of the two given values.
     *
     * @param max1 the first value
     * @param max2 the second value
     */
    @Override
    protected double getMaxScaleX(final double max1, final double max2) {
	// Ten times the larger value, e.g. maxima 3 and 5 give 50.
	return 10 * Math.max(max1, max2);
    }

    @Override
    protected double getMaxScaleY(final double max1, final double max2) {
	return 10 * Math.max(max1, max2);
    }
    
    @Override
    protected AbstractPlotFrameNode createFrameNode() {
        // Both axes are continuous and read their ranges from the plot side panel model, so range
        // edits there reach the axes.
        return new AbstractPlotFrameNode(MAScatterPlotEditor.this, MAScatterPlotEditor.this.sidePanelModels.plotSidePanelModel, 
                getPlot()) {

            @Override
            protected AxisNode createHorizontalAxisNode() {
                return new ContinuousAxisNode(MAScatterPlotEditor.this.getPlot(),
                        MAScatterPlotEditor.this.sidePanelModels.plotSidePanelModel, 
                        true, MAScatterPlotEditor.this, MAScatterPlotEditor.this.sidePanelModels.plotSidePanelModel.getHorRange());
            }
            
            @Override
            protected AxisNode createVerticalAxisNode() {
                return new ContinuousAxisNode(MAScatterPlotEditor.this.getPlot(),
                        MAScatterPlotEditor.this.sidePanelModels.plotSidePanelModel, 
                        false, MAScatterPlotEditor.this, MAScatterPlotEditor.this.sidePanelModels.plotSidePanelModel.getVerRange());
            }
        };
    }
    
    @Override
    protected AbstractPlotContentNode createContentNode(final AbstractPlotFrameNode frameNode) {
        return new AbstractPlotContentNode(MAScatterPlotEditor.this, sidePanelModels, 
                getPlot(), panel, frameNode) {

            @Override
            protected ChildDrawingNode getOverlay(ChildDrawingNode[] children) {
                // Every child is cast to PointNode, so a child of any other type throws
                // ClassCastException. The overlay gets all of them so one tooltip can cover every
                // series.
                final List<PointNode> pointNodes = new ArrayList<PointNode>();
                for (final ChildDrawingNode child : children) {
                    final PointNode pointNode = (PointNode) child;
                    pointNodes.add(pointNode);
                }
                return new MultiplePointOverlayNode(pointNodes, MAScatterPlotEditor.this);
            }
            
            @Override
            protected ChildDrawingNode getPlot(final int index) { 
                final MAScatterPlot maPlot = (MAScatterPlot) MAScatterPlotEditor.this.getPlot();
                final DataSeries dataSeries = maPlot.getSeries(index);
                // Names are looked up by data point index and may be null.
                final String[] tooltips = maPlot.getDataPointNames();
                final DefaultSingleSeriesSidePanelModel model =
                    MAScatterPlotEditor.this.sidePanelModels.dataSeriesSidePanelModels.getModel(index);
                final AxisRange horRange = MAScatterPlotEditor.this.sidePanelModels.plotSidePanelModel.getHorRange();
                final AxisRange verRange = MAScatterPlotEditor.this.sidePanelModels.plotSidePanelModel.getVerRange();

                // The ranges and the model are read once, when the node is created.
                return new PointNode(dataSeries, horRange, verRange, model, null) {
                    
                    /**
                     * Draw all sampled points. Points that fall on the same pixel position
                     * as an already drawn point in the same column are only drawn once.
                     * @param graphics
                     * @param step
                     * @param start
                     * @param end
                     */
                    @Override
                    protected void draw(final Graphics2D graphics, final int step, final int start, 
                        final int end) {
                        
                        // draw the dots
                        final DotType dotType = model.getDotType();
                        // NONE hides the series and skips the whole loop.
                        if (dotType == DotType.NONE) {
                            return;
                        }
                        // Each dot is drawn by translating to its position. The saved transform is
                        // restored after every dot so translations do not add up.
                        final AffineTransform t = graphics.getTransform();
                        graphics.setColor(model.getDotColor());

                        // count the number of drawn points
                        int count = 0;
                        
                        // initial number of positions
                        int nPositions = 512;

                        // array that tells whether a point is already drawn at a given y position of the current column
                        boolean[] xToVertical = new boolean[nPositions];

                        // x position in the last iteration of the point selection
                        int lastXPixel = -1;
                        
                        // skipped points in the view
                        int nSkippedPoints = 0;
                        
                        // loop all data point and draw them
                        for (int i = start; i <= end; i += step) {
                            
                            // if out of vertical range do not draw this point
                            final double value = dataSeries.getY(i);
                            // Only the vertical range filters points here. A null range lets every
                            // point through.
                            if (verRange != null && (value < verRange.getMin() || verRange.getMax() < value)) {
                                continue;
                            }
                            
                            // retrieved the draw position
                            final double posX = getDrawXForDataSeriesX(dataSeries.getX(i));
                            final double posY = getDrawYForDataSeriesY(value);

                            // rehash if the number of drawable points in a column is not big enough
                            if (nPositions - 1 <= (int) posY) {
                                // Growth when posY reaches the last slot: at least double, or
                                // enough to index posY. E.g. 512 slots and posY 700 give 1024. The
                                // new array is empty, so this point is drawn without the duplicate
                                // check.
                                final int newSize = Math.max(2 * nPositions, (int) posY + 1); 
                                xToVertical = new boolean[newSize];
                                nPositions = newSize;
                            } else {

                                // if the x position for this datapoint is not the same as 
                                // last point then reset the vertical position array
                                if ((int) posX != lastXPixel) {
                                    // A new integer x starts an empty array. Duplicates are only
                                    // caught among consecutive points with the same x; points of
                                    // one column separated by another column are drawn again.
                                    xToVertical = new boolean[nPositions];
                               
                                // if there is already a point draw in this vertical position then skip
                                // the point
                                } else if (xToVertical[(int) posY]) {
                                    // Same integer x and y as a point already drawn in this
                                    // column, so drawing it would change nothing visible.
                                    nSkippedPoints++;
                                    continue;
                                }
                            }
                            
                            // mark this position as drawn
                            xToVertical[(int) posY] = true;
                            // Truncation to int defines the pixel, so positions 4.2 and 4.9 count
                            // as the same column.
                            lastXPixel = (int) posX;

                            // count the point as drawn
                            count++;

                            // draw the dot
                            graphics.translate(posX, posY);
                            dotType.draw(graphics);
                            graphics.setTransform(t);
                        }
                    }
                    
                    @Override
                    protected int getXStep(final int nDots, final double dotDistance) {
                        // Step 1 makes draw visit every index from start to end; thinning comes
                        // only from the pixel check in draw.
                        return 1;
                    }
                
                    @Override public String getToolTip(int i) {
                        // Without names the tooltip is only the formatted x and y. With names it
                        // is the name, " : ", then the values.
                        return (tooltips == null ? "" : tooltips[i] + " : ") + super.getFormattedXandY(i);
                    }
                };
            }
        };
    }

    /**
     * @see com.zalvevio.api.clc.editors.graph.AbstractPlotEditor#getPlotType()
     */
    @Override
    protected Class<? extends Plot> getPlotType() {
        return MAScatterPlot.class;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public String getSideTitle() {
        return getName();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return "MA Plot";
    }

    /**
     * Version 1.0
     */
    @Override
    public double getVersion() {
        return 1.0;
    }

    @Override
    public ClcIcon getMenuIcon() {
        return new DefaultClcIcon("editors/maplot");
    }

    /**
     * {@inheritDoc} 
     */
    @Override
    public String getClassKey() {
	return "com.zalvevio.api.clc.editors.graph.MAScatterPlotEditor_1";
    }

    /**
     * {@inheritDoc} 
     */
    @Override
    public String getClcHelpId() {
	return "MaPlotEditor";
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public int getPreferredLocation() {
	return 18;
    }

    @Override
    protected void setEditorStateToDefault() {
	super.setEditorStateToDefault();
    }

    /**
     * @see com.zalvevio.api.clc.editors.graph.AbstractPlotEditor#getPlot(
     * com.zalvevio.api.clc.datatypes.graph.Plotable)
     */
    @Override
    protected Plot getPlot(final Plotable plotable) {
	return plotable.getPlot(MAScatterPlot.class);
    }
}
