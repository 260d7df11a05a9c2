/*
 * Plugs scatter plots into the generic plot editor. It supplies the scatter side panel model and
 * view, a frame with continuous horizontal and vertical axes built from the side panel's current
 * ranges, and a content node that makes one point node per series plus an overlay over all of
 * them. Each series node draws every visible point, adds a Pearson correlation label when the side
 * panel asks for one, and names points in its tooltips. setEditorStateToDefault unlocks the axes,
 * turns the correlation label on, and gives each series a dot shape and a blue color.
 */
package com.zalvevio.api.clc.editors.graph;

import com.zalvevio.api.clc.datatypes.graph.AxisRange;
import com.zalvevio.api.clc.datatypes.graph.DataSeries;
import com.zalvevio.api.clc.datatypes.graph.Plot;
import com.zalvevio.api.clc.datatypes.graph.Plotable;
import com.zalvevio.api.clc.datatypes.graph.XYScatterPlot;
import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;
import com.zalvevio.api.clc.math.basicstats.Distance;
import com.zalvevio.api.free.gui.components.TabularNumberFormatPreference;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;

import java.awt.Color;
import java.awt.Graphics2D;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class XYScatterPlotEditor extends AbstractPlotEditor {
    @Override
    public boolean isDefaultEditor() {
        return true;
    }

    @Override
    protected DefaultPlotSidePanelModel createPlotSidePanelModel(Plotable plotable, Plot plot) {
        return new XYScatterPlotSidePanelModel(plotable, plot);
    }

    @Override
    protected AbstractPlotSidePanelView createPlotSidePanelView(DefaultPlotSidePanelModel plotSidePanelModel) {
        return new XYScatterPlotSidePanelView((XYScatterPlotSidePanelModel) plotSidePanelModel);
    }

    @Override
    protected double getMaxScaleX(double minX, double maxX) {
        // E.g. minX = 2 and maxX = 7 give 70, while minX = -50 and maxX = 4 give 40.
        double rangeX = Math.max(minX, maxX);
        // Max scale is 10 times the larger of the two values
        return rangeX*10;
    }

    @Override
    protected double getMaxScaleY(double minY, double maxY) {
        double rangeY = Math.max(minY, maxY);
        // Max scale is 10 times the larger of the two values
        return rangeY*10;
    }

    @Override
    protected AbstractPlotFrameNode createFrameNode() {
        return new AbstractPlotFrameNode(this, sidePanelModels.plotSidePanelModel, getPlot()) {

            @Override
            protected AxisNode createHorizontalAxisNode() {
                // The boolean is true for this horizontal axis and false for the vertical one
                // below; each axis gets a new range built from the side panel range's current min
                // and max.
                return new ContinuousAxisNode(XYScatterPlotEditor.this.getPlot(), XYScatterPlotEditor.this.sidePanelModels.plotSidePanelModel, true, XYScatterPlotEditor.this, AxisRange.createNonEmptyRange(XYScatterPlotEditor.this.sidePanelModels.plotSidePanelModel.getHorRange().getMin(), XYScatterPlotEditor.this.sidePanelModels.plotSidePanelModel.getHorRange().getMax()));
            }

            @Override
            protected AxisNode createVerticalAxisNode() {
                return new ContinuousAxisNode(XYScatterPlotEditor.this.getPlot(), XYScatterPlotEditor.this.sidePanelModels.plotSidePanelModel, false, XYScatterPlotEditor.this, AxisRange.createNonEmptyRange(XYScatterPlotEditor.this.sidePanelModels.plotSidePanelModel.getVerRange().getMin(), XYScatterPlotEditor.this.sidePanelModels.plotSidePanelModel.getVerRange().getMax()));
            }

        };
    }

    @Override
    protected AbstractPlotContentNode createContentNode(AbstractPlotFrameNode frameNode) {
        return new AbstractPlotContentNode(this, sidePanelModels, getPlot(), panel, frameNode) {

            @Override
            protected ChildDrawingNode getOverlay(ChildDrawingNode[] pointNodes) {
                // Each incoming node is cast to PointNode, so this overlay works only with nodes
                // such as the ones getPlot below creates.
                List<PointNode> l = new ArrayList<PointNode>();
                for (ChildDrawingNode n : pointNodes) {
                    l.add((PointNode) n);
                }
                return new MultiplePointOverlayNode(l, XYScatterPlotEditor.this);
            }

            @Override
            protected ChildDrawingNode getPlot(int index) {
                final XYScatterPlot plot = (XYScatterPlot) XYScatterPlotEditor.this.getPlot();
                DataSeries ds = plot.getSeries(index);
                final String[] tooltips = plot.getDataPointNames();
                final AxisRange horRange = XYScatterPlotEditor.this.sidePanelModels.plotSidePanelModel.getHorRange();
                final AxisRange verRange = XYScatterPlotEditor.this.sidePanelModels.plotSidePanelModel.getVerRange();
                final NumberFormat formatter;
                final Locale l = Locale.getDefault();
                // The label formatter comes from the tabular floating-point preference when that
                // preference exists; otherwise it is a default-locale format with exactly two
                // decimals, so r = 0.8734 prints as 0.87 with the locale's separator.
                TabularNumberFormatPreference pref = (TabularNumberFormatPreference) XYScatterPlotEditor.this.getManager().getPreferenceManager().getPluginById("tabular_floating_point_format");
                if (pref == null) {
                    formatter = NumberFormat.getInstance(l);
                    formatter.setMinimumFractionDigits(2);
                    formatter.setMaximumFractionDigits(2);
                } else {
                    formatter = pref.getNumberFormat(l);
                }
                return new PointNode(ds, horRange, verRange, XYScatterPlotEditor.this.sidePanelModels.dataSeriesSidePanelModels.getModel(index), null) {
                    @Override
                    protected void draw(Graphics2D g2d, int y_step, int firstVisible, int lastVisible) {
                        // Passes a step of 1 instead of y_step, so no rows are thinned out.
                        super.draw(g2d, 1, firstVisible, lastVisible);

                        boolean drawCorrelation = ((XYScatterPlotSidePanelModel) XYScatterPlotEditor.this.sidePanelModels.plotSidePanelModel).isDrawPearsonCorrelationLabel();
                        if (drawCorrelation) {

                            // The coefficient uses all x and y values of the series, not only the
                            // visible window.
                            double[] xdata = ds.getXdata();
                            double[] ydata = ds.getYdata();

                            final double r = Distance.getPearsonCorrelation(xdata, ydata);
                            g2d.setColor(Color.BLACK);
                            // The label is anchored 5% across the horizontal range and 95% up the
                            // vertical one, floored to whole drawing units; e.g. ranges 0..100 and
                            // 0..10 place it at data point (5, 9.5).
                            g2d.drawString("r = " + formatter.format(r),
                                    Math.round(Math.floor(getDrawXForDataSeriesX(horRange.getMin() + (horRange.getMax() - horRange.getMin()) * 0.05))),
                                    Math.round(Math.floor(getDrawYForDataSeriesY(verRange.getMin() + 0.95 * (verRange.getMax() - verRange.getMin())))));
                        }
                    }

                    @Override
                    protected int getXStep(int last, double imageScaleX) {
                        return 1;
                    }

                    @Override
                    public String getToolTip(int id) {
                        // With names present the text is the point's name, a colon, then the
                        // formatted x and y; without names only the formatted pair is shown. id
                        // must be a valid index into the names array.
                        return (tooltips == null ? "" : tooltips[id] + " : ")
                                + super.getFormattedXandY(id);
                    }
                };
            }
        };
    }

    @Override
    protected Class<? extends Plot> getPlotType() {
        return XYScatterPlot.class;
    }

    @Override
    public String getSideTitle() {
        return getName();
    }

    @Override
    public String getName() {
        return "Scatter Plot";
    }

    @Override
    public ClcIcon getMenuIcon() {
        return new DefaultClcIcon("editors/scatterplot");
    }

    @Override
    public double getVersion() {
        return 1.0;
    }

    @Override
    public String getClassKey() {
        return "com.zalvevio.api.clc.editors.graph.XYScatterPlotEditor_1";
    }

    @Override
    public String getClcHelpId() {
        return "ScatterPlotEditor";
    }

    @Override
    protected void setEditorStateToDefault() {
        // The base defaults are applied first, so the scatter-specific settings below override
        // them.
        super.setEditorStateToDefault();
        sidePanelModels.plotSidePanelModel.setLockAxes(false);
        // Drops the first entry of DotType.VALUES and leaves only the remaining types to choose
        // from.
        final List<DotType> visibleDots = DotType.VALUES.subList(1, DotType.VALUES.size());
        ((XYScatterPlotSidePanelModel)sidePanelModels.plotSidePanelModel).setDrawPearsonCorrelation(true);
        sidePanelModels.dataSeriesSidePanelModels.changeAllModels(new DefaultMultiSeriesSidePanelModel.ModelChanger() {
            @Override
            public void changeModel(int seriesIndex, String seriesName, DefaultSingleSeriesSidePanelModel model) {
                // Series take shapes in turn, offset by 8 and wrapping around; e.g. with 10
                // visible types, series 0 gets index 8, series 1 index 9 and series 2 index 0.
                model.setDotType(visibleDots.get((seriesIndex + 8) % visibleDots.size()));
                model.setDotColor(Color.BLUE);
            }
        });
    }

    @Override
    protected Plot getPlot(Plotable plotable) {
        return plotable.getPlot(XYScatterPlot.class);
    }

}
