/*
 * Holds the results of a principal component analysis and turns them into plots and a table. The
 * data is six raw coordinate arrays (scree, projection and correlation, each as X and Y), plus a
 * sample grouping, long sample names and two permutations. Setters fill the arrays, the series
 * getters wrap them once in DataSeries objects cached in fields, and every plot getter builds a
 * new plot around the cached series. writeReplace and restoreState copy the raw fields to and from
 * a PrincipalComponentValue and leave the caches out. The arrays must be set before the first
 * series call, because a setter never rebuilds a cached series.
 */
package com.zalvevio.api.clc.datatypes.graph;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.base.math.permutation.Permutation;
import com.zalvevio.api.base.math.settheory.PartialFunction;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.api.free.datatypes.ClcTableModel;
import com.zalvevio.api.free.datatypes.Tabular;
import com.zalvevio.data.Replaceable;

import java.io.ObjectStreamException;

import javax.swing.Icon;

public final class PrincipalComponent extends AbstractClcObject implements Plotable, Replaceable, Tabular {

    private double[] screePlotXdata;
    private double[] screePlotYdata;

    private double[] projectionScatterPlotXdata;
    private double[] projectionScatterPlotYdata;

    private double[] correlationScatterPlotXdata;
    private double[] correlationScatterPlotYdata;

    private PartialFunction<String, String> sampleGrouping;
    private String[] longSampleNames;

    /**
     * Built lazily by the matching series getters and never reset, so each keeps whatever arrays
     * were set at its first request.
     */
    private DataSeries projSeries;
    private DataSeries corrSeries;
    private DataSeries screeSeries;

    private Permutation projectionPlotPermutation;    // convert from data point id to permuted id, i.e., the id in the *Series
    private Permutation correlationPlotPermutation;

    /**
     * A separate subclass lets getPlot tell the projection plot from the correlation plot by exact
     * class, although both are scatter plots.
     */
    public static final class ProjectionPlot extends MAScatterPlot {

        ProjectionPlot(String title) {
            super(title);
        }

    }

    public static final class CorrelationPlot extends MAScatterPlot {

        CorrelationPlot(String title) {
            super(title);
        }

    }

    /**
     * The grouping's domain supplies the sample names shown in the table's first column.
     */
    public PrincipalComponent(PartialFunction<String, String> sampleGrouping) {
        this.sampleGrouping = sampleGrouping;
    }

    @Override
    public String getClassKey() {
        return "PrincipalComponentObject";
    }

    @Override
    public Icon getIcon() {
        return IconLoader.loadIcon("editors/pca_plot_16_n_p.png");
    }

    /**
     * Matches on exact class identity, so any type other than these three, including a subclass,
     * is rejected; asking for FunctionPlot yields the scree plot.
     */
    @Override
    public <P extends Plot> P getPlot(Class<P> plotType) throws IllegalArgumentException {
        if ( plotType == CorrelationPlot.class )
            return plotType.cast( getCorrelationScatterPlot() );
        else if ( plotType == ProjectionPlot.class )
            return plotType.cast( getProjectionScatterPlot() );
        else if ( plotType == FunctionPlot.class )
            return plotType.cast( getScreePlot() );
        else
            throw new IllegalArgumentException("Plot type " + plotType.toString() + " not supported");
    }

    /**
     * Leaves every field null, so restoreState or the setters must fill them before any series,
     * plot or table call.
     */
    public PrincipalComponent() {
    }

    @Override
    public void restoreState(Object o) throws ObjectStreamException {
        // Expects a PrincipalComponentValue like the one writeReplace builds; any other type fails
        // with ClassCastException.
        com.zalvevio.data.bioinformatics.graph.PrincipalComponentValue value = (com.zalvevio.data.bioinformatics.graph.PrincipalComponentValue) o;
        // Base class state is restored first, then the arrays, names, grouping and both
        // permutations; the cached series are not touched here, so on a new object they are built
        // from these arrays on first use.
        this.restoreStateClcObject(value);
        screePlotXdata = value.screePlotXdata;
        screePlotYdata = value.screePlotYdata;
        projectionScatterPlotXdata = value.projectionScatterPlotXdata;
        projectionScatterPlotYdata = value.projectionScatterPlotYdata;
        correlationScatterPlotXdata = value.correlationScatterPlotXdata;
        correlationScatterPlotYdata = value.correlationScatterPlotYdata;
        longSampleNames = value.longSampleNames;
        this.sampleGrouping = (PartialFunction<String, String>) value.grouping;
        correlationPlotPermutation = (Permutation) value.correlationPlotPermutation;
        projectionPlotPermutation = (Permutation) value.projectionPlotPermutation;
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        com.zalvevio.data.bioinformatics.graph.PrincipalComponentValue value = new com.zalvevio.data.bioinformatics.graph.PrincipalComponentValue();
        // Only raw data is written; the three cached DataSeries are left out and can be recreated
        // from the arrays.
        this.writeReplaceClcObject(value);
        value.screePlotXdata = this.screePlotXdata;
        value.screePlotYdata = this.screePlotYdata;
        value.projectionScatterPlotXdata = this.projectionScatterPlotXdata;
        value.projectionScatterPlotYdata = this.projectionScatterPlotYdata;
        value.correlationScatterPlotXdata = this.correlationScatterPlotXdata;
        value.correlationScatterPlotYdata = this.correlationScatterPlotYdata;
        value.longSampleNames = this.longSampleNames;
        value.grouping = this.sampleGrouping;
        value.correlationPlotPermutation = this.correlationPlotPermutation;
        value.projectionPlotPermutation = this.projectionPlotPermutation;
        return value;
    }

    public void setScreePlotXdata(double[] screePlotXdata) {
        this.screePlotXdata = screePlotXdata;
    }

    public void setScreePlotYdata(double[] screePlotYdata) {
        this.screePlotYdata = screePlotYdata;
    }

    public void setProjectionScatterPlotXdata(double[] scatterPlotXdata) {
        this.projectionScatterPlotXdata = scatterPlotXdata;
    }

    public void setProjectionScatterPlotYdata(double[] scatterPlotYdata) {
        this.projectionScatterPlotYdata = scatterPlotYdata;
    }

    public void setCorrelationScatterPlotXdata(double[] correlationScatterPlotXdata) {
        this.correlationScatterPlotXdata = correlationScatterPlotXdata;
    }

    public void setCorrelationScatterPlotYdata(double[] correlationScatterPlotYdata) {
        this.correlationScatterPlotYdata = correlationScatterPlotYdata;
    }

    public FunctionPlot getScreePlot() {
        // A new plot is created on each call, but it shares the cached scree series with every
        // earlier plot.
        FunctionPlot fp = new FunctionPlotImpl( "Scree Plot" );
        fp.setHistogram(true);
        fp.addData(getScreeSeries());
        return fp;
    }

    public ProjectionPlot getProjectionScatterPlot() {
        ProjectionPlot plot = new ProjectionPlot("Projection scatter plot");
        plot.addData(getProjSeries());
        return plot;
    }

    public CorrelationPlot getCorrelationScatterPlot() {
        CorrelationPlot plot = new CorrelationPlot("Correlation scatter plot");
        plot.addData(getCorrSeries());
        // Preferred range of both axes is -1 to 1
        plot.setAxisPropertiesX(PlotAxisProperties.begin().preferredRange(AxisRange.createRange(-1.0, 1.0)).finish());
        plot.setAxisPropertiesY(PlotAxisProperties.begin().preferredRange(AxisRange.createRange(-1.0, 1.0)).finish());
        return plot;
    }

    public DataSeries getScreeSeries() {
        // screePlotXdata must be non-null before the first call, since its length sizes the label
        // array.
        if ( screeSeries == null ) {
            String[] xLabels = new String[screePlotXdata.length];
            // Labels are one-based component numbers: with three X values the labels are "1", "2"
            // and "3".
            for (int i = 0; i < xLabels.length; i++)
                xLabels[i] = Integer.toString(i + 1);
            screeSeries = new AssociativeDataSeries(
                    "Scree plot", "Principal Component", "Relative Variance", screePlotXdata, screePlotYdata, xLabels, null);
        }
        return screeSeries;
    }

    public DataSeries getProjSeries() {
        // Built from whatever projection arrays are set at the first call; later setter calls do
        // not change the returned series.
        if (projSeries == null) {
            projSeries = new DataSeries("Projection scatter plot", "Projection on 1", "Projection on 2", projectionScatterPlotXdata, projectionScatterPlotYdata);
        }
        return projSeries;
    }

    public DataSeries getCorrSeries() {
        // Same caching as the projection series, over the correlation arrays.
        if (corrSeries == null) {
            corrSeries = new DataSeries("Correlation scatter plot", "Correlation 1", "Correlation 2", correlationScatterPlotXdata, correlationScatterPlotYdata);
        }
        return corrSeries;
    }

    public void setProjectionPlotPermutation(Permutation projectionPlotPermutation) {
        this.projectionPlotPermutation = projectionPlotPermutation;
    }

    public void setCorrelationPlotPermutation(Permutation correlationPlotPermutation) {
        this.correlationPlotPermutation = correlationPlotPermutation;
    }

    public Permutation getProjectionPlotPermutation() {
        return projectionPlotPermutation;
    }

    public Permutation getCorrelationPlotPermutation() {
        return correlationPlotPermutation;
    }

    public PartialFunction<String, String> getSampleGrouping() {
        return sampleGrouping;
    }

    public String[] getLongSampleNames() {
        return longSampleNames;
    }

    public void setLongSampleNames(String[] longSampleNames) {
        this.longSampleNames = longSampleNames;
    }

    static {
        // Runs once when the class is initialised and registers this type with PlotManager
        // together with an empty set.
        PlotManager.register( PrincipalComponent.class, CreateSet.of() );
    }

    @Override
    public ClcTableModel getTableModel() {
        return new PrincipalComponentTableModel(this);
    }

    /**
     * Shows one row per projection data point in five columns: the sample name, the projection X
     * and Y, and the correlation X and Y for that row.
     */
    private static final class PrincipalComponentTableModel implements ClcTableModel {

        private final PrincipalComponent pca;
        private final Permutation rowToProjSeries;
        private final Permutation rowToCorrSeries;
        private final String[] sampleNames;

        /**
         * Both permutations and the sample grouping must be set; if any one is null, the
         * constructor throws NullPointerException.
         */
        public PrincipalComponentTableModel(PrincipalComponent pca) {
            this.pca = pca;

            // Each inverse is computed once here, and getValueAt uses it to turn a row number into
            // an index into the matching series.
            rowToProjSeries = pca.getProjectionPlotPermutation().getInverse();
            rowToCorrSeries = pca.getCorrelationPlotPermutation().getInverse();
            // Row i takes the i-th name in the grouping domain's iteration order, so the domain
            // needs at least as many names as the projection series has points.
            sampleNames = (String[]) pca.getSampleGrouping().domain().toArray(new String[0]);
        }

        @Override
        public int getColumnCount() {
            return 5;
        }

        @Override
        public int getRowCount() {
            // The row count comes from the projection X array alone; the correlation series is
            // indexed through its own permutation for the same rows.
            return pca.getProjSeries().getXdata().length;
        }

        @Override
        public Object getValueAt(int row, int column) {
            // Example: for row 2 and column 3 the value is the correlation series X at
            // rowToCorrSeries.getNewId(2); a column outside 0 to 4 gives null.
            if ( column == 0 )
                return sampleNames[row];
            else if ( column == 1 )
                return pca.getProjSeries().getX(rowToProjSeries.getNewId(row));
            else if ( column == 2 )
                return pca.getProjSeries().getY(rowToProjSeries.getNewId(row));
            else if ( column == 3 )
                return pca.getCorrSeries().getX(rowToCorrSeries.getNewId(row));
            else if ( column == 4 )
                return pca.getCorrSeries().getY(rowToCorrSeries.getNewId(row));

            return null;
        }

        @Override
        public String getColumnName(int column) {
            // Titles for columns 1 to 4 come from the series axis titles, such as "Projection on
            // 1" and "Correlation 2".
            if ( column == 0 )
                return "Sample";
            else if ( column == 1 )
                return pca.getProjSeries().getXTitle();
            else if ( column == 2 )
                return pca.getProjSeries().getYTitle();
            else if ( column == 3 )
                return pca.getCorrSeries().getXTitle();
            else if ( column == 4 )
                return pca.getCorrSeries().getYTitle();

            return null;
        }

        @Override
        public String getHeaderText() {
            return null;
        }

    }

}
