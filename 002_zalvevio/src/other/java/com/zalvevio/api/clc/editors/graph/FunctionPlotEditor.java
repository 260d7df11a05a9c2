/*
 * Plot editor for FunctionPlot data that fills AbstractPlotEditor's factory methods with
 * function-specific side-panel models and views, a frame node and a content node. The frame picks
 * a discrete horizontal axis for histogram or discretely drawn plots and a continuous one
 * otherwise, while the vertical axis is always continuous. For each series, the content node reads
 * the side panel's histogram setting and builds either a column sized from the discrete axis tick
 * spacing or a curve with a tooltip; only curves get a shared point overlay. Legend symbols are
 * short horizontal lines styled from each series' own side-panel model.
 */
package com.zalvevio.api.clc.editors.graph;

import com.zalvevio.api.clc.datatypes.graph.AxisRange;
import com.zalvevio.api.clc.datatypes.graph.DataSeries;
import com.zalvevio.api.clc.datatypes.graph.FunctionPlot;
import com.zalvevio.api.clc.datatypes.graph.Plot;
import com.zalvevio.api.clc.datatypes.graph.Plotable;
import com.zalvevio.api.clc.graphics.components.PathNode;
import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;

import java.util.ArrayList;
import java.util.List;

public class FunctionPlotEditor extends AbstractPlotEditor {
    
    @Override
	public boolean isDefaultEditor() {
		return true;
	}

    @Override
	protected DefaultPlotSidePanelModel createPlotSidePanelModel(Plotable datatype, Plot plot) {
        // The cast requires the plot passed in to be a FunctionPlot; any other Plot type throws
        // ClassCastException here.
        return new FunctionPlotSidePanelModel((FunctionPlot)plot);
    }
    
    @Override
	protected AbstractPlotSidePanelView createPlotSidePanelView(DefaultPlotSidePanelModel model) {
        return new FunctionPlotSidePanelView((FunctionPlotSidePanelModel)model);
    }

    @Override
	protected DefaultSingleSeriesSidePanelModel createDataSeriesSidePanelModel(DataSeries series, int index, Plotable datatype, Plot plot) {
        return new FunctionSingleSeriesSidePanelModel(series, index);
    }
    
    @Override
	protected DefaultMultiSeriesSidePanelModel createMultipleDataSeriesSidePanelModel(String[] names, DefaultSingleSeriesSidePanelModel[] models) {
        // Wraps all per-series models in one panel headed "Lines and dots", bound to the editor's
        // current plot.
        return new FunctionMultiSeriesSidePanelModel("Lines and dots", names, models, null, getPlot());
    }
    
    @Override
	protected DefaultMultiSeriesSidePanelView createMultiDataSeriesSidePanelView(DefaultMultiSeriesSidePanelModel model) {
        return new FunctionMultiSeriesSidePanelView((FunctionMultiSeriesSidePanelModel)model);
    }
    
    @Override
	protected double getMaxScaleX(double min, double max) {
        // The x limit is 100 times the larger bound and the y limit only twice it: for min 2 and
        // max 5 this gives 500 for x and 10 for y.
        return Math.max(min, max) * 100d;
    }
    
    @Override
	protected double getMaxScaleY(double min, double max) {
        return Math.max(min, max) * 2d;
    }
    
    @Override
	protected AbstractPlotFrameNode createFrameNode() {
        return new AbstractPlotFrameNode(this, sidePanelModels.plotSidePanelModel, getPlot()) {
            
            @Override
			protected AxisNode createHorizontalAxisNode() {
                // Histogram and discrete plots get the same discrete axis. getColumn's cast of
                // axes[0] to DiscreteAxisNode relies on this: columns are only drawn when the side
                // panel shows a histogram, which FunctionPlotSidePanelModel allows only if
                // plot.isHistogram() is true.
                if (((FunctionPlot)FunctionPlotEditor.this.getPlot()).isHistogram()) {
                    return new DiscreteAxisNode(FunctionPlotEditor.this.getPlot(), FunctionPlotEditor.this.sidePanelModels.plotSidePanelModel, true, FunctionPlotEditor.this, FunctionPlotEditor.this.sidePanelModels.plotSidePanelModel.getHorRange());
                } else if (((FunctionPlot)FunctionPlotEditor.this.getPlot()).isDrawDiscrete()) {
                    return new DiscreteAxisNode(FunctionPlotEditor.this.getPlot(), FunctionPlotEditor.this.sidePanelModels.plotSidePanelModel, true, FunctionPlotEditor.this, FunctionPlotEditor.this.sidePanelModels.plotSidePanelModel.getHorRange());
                } else {
                    return new ContinuousAxisNode(FunctionPlotEditor.this.getPlot(), FunctionPlotEditor.this.sidePanelModels.plotSidePanelModel, true, FunctionPlotEditor.this, FunctionPlotEditor.this.sidePanelModels.plotSidePanelModel.getHorRange());
                }
            }

            
            @Override
			protected AxisNode createVerticalAxisNode() {
                // The vertical axis is continuous in every mode and is bound to the side panel's
                // vertical range.
                return new ContinuousAxisNode(FunctionPlotEditor.this.getPlot(), FunctionPlotEditor.this.sidePanelModels.plotSidePanelModel, false, FunctionPlotEditor.this, FunctionPlotEditor.this.sidePanelModels.plotSidePanelModel.getVerRange());
            }
            
        };
    }
    
    @Override
	protected AbstractPlotContentNode createContentNode(AbstractPlotFrameNode frameNode) {
        return new AbstractPlotContentNode(this, sidePanelModels, getPlot(), panel, frameNode) {

            @Override
			protected ChildDrawingNode getLegendChildDrawingNode(int seriesIndex) {
                // A non-scaling horizontal segment from x=5 to x=35; its colour and stroke are
                // applied later in redrawLegendChildDrawingNode.
                PathNode legend = new PathNode();
                legend.setCanScale(false);
                legend.moveTo(5d, 0d);
                legend.lineTo(35d, 0d);
                return legend;
            }

            @Override
			@SuppressWarnings("rawtypes")
			protected void redrawLegendChildDrawingNode(int seriesIndex, ChildDrawingNode legendSymbolNode) {
                PathNode legend = (PathNode) legendSymbolNode;
                FunctionSingleSeriesSidePanelModel sidePanelModel = (FunctionSingleSeriesSidePanelModel)FunctionPlotEditor.this.sidePanelModels.dataSeriesSidePanelModels.getModel(seriesIndex);
                legend.setColor(sidePanelModel.getLineColor());
                // Uses the series' line type but always the WIDE width, so legend lines look
                // equally thick whatever width the series itself is drawn with.
                legend.setStroke(sidePanelModel.getLineType().createStroke(LineWidth.WIDE));
            }
            
            @Override
			protected ChildDrawingNode getPlot(int seriesIndex) {
                // isShowAsHistogram is false unless the plot itself is a histogram, so any other
                // plot always gets curves.
                if (((FunctionPlotSidePanelModel)FunctionPlotEditor.this.sidePanelModels.plotSidePanelModel).isShowAsHistogram()) {
                	return getColumn(seriesIndex);
                } else {
                	return getCurve(seriesIndex);
                }
            
            }
            
            @Override
			@SuppressWarnings("rawtypes")
			protected ChildDrawingNode getOverlay(ChildDrawingNode[] plots) {
            	
                if (((FunctionPlotSidePanelModel)FunctionPlotEditor.this.sidePanelModels.plotSidePanelModel).isShowAsHistogram()) {
                	// Columns get no point overlay; in curve mode every plot node is cast to
                	// PointNode below, so each node getCurve returns must be one.
                	return null;
                }
                
            	// Collects every series' curve so that one PointOverlayNode covers them all.
            	List<PointNode> nodes = new ArrayList<PointNode>();
                for (ChildDrawingNode plot : plots) {
                    nodes.add((PointNode) plot);
                }
                return new PointOverlayNode(nodes, FunctionPlotEditor.this);
            
            }
            
            private ChildDrawingNode getColumn(int seriesIndex) {

                FunctionPlotEditor.this.getPlot().getSeries(0);
                
                // if the discrete axis diffs are not equal get the smallest diff
				double smallestDiscreteStepSize = Double.MAX_VALUE;
                
                DiscreteAxisNode discreteAxisNode = (DiscreteAxisNode) axes[0];

                // Takes the smallest gap between adjacent ticks, so columns fit the narrowest
                // slot: ticks at positions 0, 2 and 3 give gaps of 2 and 1, and 1 is used.
                for (int i = 0; i < discreteAxisNode.getTickCount() - 1; i++) {
					
					double left = discreteAxisNode.getPosition(i);
					double right = discreteAxisNode.getPosition(i + 1);
					double diffDisc = right-left;
					
					smallestDiscreteStepSize = Math.min(smallestDiscreteStepSize, diffDisc);
				}
                
                if (smallestDiscreteStepSize == Double.MAX_VALUE) {
                	// fewer than two ticks: fall back to a step size of 1
                	smallestDiscreteStepSize = 1;
                }
                
                final int nSeries = FunctionPlotEditor.this.getPlot().getSeriesCount();
				// Each slot is split into nSeries + 1 equal widths: with a step of 1 and 3 series,
				// each column is 0.25 wide.
				double columnWidth = smallestDiscreteStepSize / (nSeries + 1);
                
                DataSeries seriesOfSeries = FunctionPlotEditor.this.getPlot().getSeries(seriesIndex);
                
                FunctionPlotSidePanelModel plotSidePanelModel = (FunctionPlotSidePanelModel)FunctionPlotEditor.this.sidePanelModels.plotSidePanelModel;
                FunctionSingleSeriesSidePanelModel functionSingleSeriesSidePanelModel = (FunctionSingleSeriesSidePanelModel) FunctionPlotEditor.this.sidePanelModels.dataSeriesSidePanelModels.getModel(seriesIndex);

                return new ColumnNode(plotSidePanelModel, seriesOfSeries, functionSingleSeriesSidePanelModel, columnWidth, nSeries, seriesIndex);
            }

            private ChildDrawingNode getCurve(int seriesIndex) {
                final DataSeries series = FunctionPlotEditor.this.getPlot().getSeries(seriesIndex);
                final FunctionSingleSeriesSidePanelModel sidePanelModel =  (FunctionSingleSeriesSidePanelModel) FunctionPlotEditor.this.sidePanelModels.dataSeriesSidePanelModels.getModel(seriesIndex);
                
                AxisRange horRange = FunctionPlotEditor.this.sidePanelModels.plotSidePanelModel.getHorRange();
				AxisRange verRange = FunctionPlotEditor.this.sidePanelModels.plotSidePanelModel.getVerRange();
				// Read once when the curve is built; a tooltip then shows the series name, " : "
				// and the formatted y value of the point under the cursor.
				final String tooltips = series.getName();
                return new CurveNode(series, horRange, verRange, sidePanelModel, null) {

					@Override
					public String getToolTip(int point) {
						return tooltips + " : " + super.getFormattedY(point);
					}
                };
            }
            
        };
    }

	@Override
	protected Class<? extends Plot> getPlotType() {
		return FunctionPlot.class;
	}
    
	@Override
	public String getSideTitle() {
		return getName();
	}

	@Override
	public String getName() {
		return "Graph";
	}
    
	@Override
	public ClcIcon getMenuIcon() {
		return new DefaultClcIcon("editors/graph");
	}
    
	@Override
	public double getVersion() {
		return 1.0;
	}
    
	@Override
	public String getClassKey() {
		return "com.zalvevio.editors.graph.GraphEditor_1";
	}

	@Override
	public  String getClcHelpId() {
		return "graph_editor";
	}
	

	@Override
	public int getPreferredLocation() {
		return 16;
	}

	@Override
	protected Plot getPlot(Plotable wrs) {
		// Asks the data for its FunctionPlot, the same class that getPlotType reports.
		return wrs.getPlot(FunctionPlot.class);
	}

}
