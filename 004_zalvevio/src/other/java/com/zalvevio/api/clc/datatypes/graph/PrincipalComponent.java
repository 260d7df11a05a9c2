package com.zalvevio.api.clc.datatypes.graph;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.base.math.permutation.Permutation;
import com.zalvevio.api.base.math.settheory.PartialFunction;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.api.free.datatypes.ClcTableModel;
import com.zalvevio.api.free.datatypes.Tabular;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.graph.PrincipalComponentValue;

import java.io.ObjectStreamException;

import javax.swing.Icon;

/**
 * This class is a representation of the output of a principal component
 * analysis. It includes the following:
 * 
 * <ul>
 * <li>A Scree plot (see the
 * {@link #setScreePlotXdata(double[]) setScreePlotXdata}
 * and
 * {@link #setScreePlotYdata(double[]) setScreePlotYdata}
 * methods)</li>
 * <li>A projection scatter plot showing the values of the first 2 principal
 * components (see the
 * {@link #setProjectionScatterPlotXdata(double[]) setProjectionScatterPlotXdata}
 * and
 * {@link #setProjectionScatterPlotYdata(double[]) setProjectionScatterPlotYdata}
 * methods)</li>
 * <li>A correlation scatter plot showing the correlation coefficients of each
 * data value with the first 2 principal components (see the
 * {@link #setCorrelationScatterPlotXdata(double[]) setCorrelationScatterPlotXdata}
 * and
 * {@link #setCorrelationScatterPlotYdata(double[]) setCorrelationScatterPlotYdata}
 * methods)</li>
 * <li>The sample grouping used in the plots (see the
 * {@link #PrincipalComponent(PartialFunction) constructor})</li>
 * </ul>
 */
public final class PrincipalComponent extends AbstractClcObject implements Plotable, Replaceable, Tabular
{

    static {
        // Runs once, when the class is loaded, so the registration exists before any instance is
        // created.
        PlotManager.register(PrincipalComponent.class, CreateSet.of());
    }

    /**
     * The data points in the Scree plot.
     */
    private double[] screePlotXdata;

    /**
     * The data points in the Scree plot.
     */
    private double[] screePlotYdata;

    /**
     * The data points in the projection scatter plot.
     */
    private double[] projectionScatterPlotXdata;

    /**
     * The data points in the projection scatter plot.
     */
    private double[] projectionScatterPlotYdata;

    /**
     * The data points in the correlation scatter plot.
     */
    private double[] correlationScatterPlotXdata;

    /**
     * The data points in the correlation scatter plot.
     */
    private double[] correlationScatterPlotYdata;

    /**
     * The grouping of the samples subject to the analysis.
     * Assigns the sample name to the group.
     */
    private PartialFunction<String, String> sampleGrouping;

    /**
     * The names for the samples involved in the analysis when they are referred to
     * using their full names.
     */
    private String[] longSampleNames;

    private DataSeries projSeries;
    private DataSeries corrSeries;
    private DataSeries screeSeries;

    private Permutation projectionPlotPermutation;
    private Permutation correlationPlotPermutation;

    /**
     * The grouping's domain supplies the sample names in the table model, so it must be set before
     * getTableModel is called.
     */
    public PrincipalComponent(PartialFunction<String, String> sampleGrouping)
    {
        this.sampleGrouping = sampleGrouping;
    }

    @Override
    public String getClassKey()
    {
        return "PrincipalComponentObject"; //$NON-NLS-1$
    }

    @Override
    public Icon getIcon()
    {
        return IconLoader.loadIcon("editors/pca_plot_16_n_p.png");
    }

    @Override
    public <P extends Plot> P getPlot(Class<P> plotClass) throws IllegalArgumentException
    {
        // Matches on exact class identity. Other classes, including subtypes of these, fall
        // through to the exception.
        if (plotClass == CorrelationPlot.class) {
            return plotClass.cast(getCorrelationScatterPlot());
        }
        if (plotClass == ProjectionPlot.class) {
            return plotClass.cast(getProjectionScatterPlot());
        }
        if (plotClass == FunctionPlot.class) {
            return plotClass.cast(getScreePlot());
        }
        // Only the three plot types above are supported.
        throw new IllegalArgumentException("Plot type " + plotClass.toString() + " not supported");
    }

    /**
     * Set the x data used for the Scree Plot.
     *
     * @param screePlotXdata
     *            the x values for the data points in the Scree plot, one per
     *            data point in Scree plot
     */
    public void setScreePlotXdata(double[] screePlotXdata)
    {
        this.screePlotXdata = screePlotXdata;
    }

    /**
     * Set the y data used for the Scree Plot.
     *
     * @param screePlotYdata
     *            the y values for the data points in the Scree plot, one per
     *            data point in Scree plot
     */
    public void setScreePlotYdata(double[] screePlotYdata)
    {
        this.screePlotYdata = screePlotYdata;
    }

    /**
     * Set the x data used for the Projection Scatter Plot.
     *
     * @param projectionScatterPlotXdata
     *            the x values for the data points in the Projection Scatter
     *            plot, one per data point
     */
    public void setProjectionScatterPlotXdata(double[] projectionScatterPlotXdata)
    {
        this.projectionScatterPlotXdata = projectionScatterPlotXdata;
    }

    /**
     * Set the y data used for the Projection Scatter Plot.
     *
     * @param projectionScatterPlotYdata
     *            the y values for the data points in the Projection Scatter
     *            plot, one per data point
     */
    public void setProjectionScatterPlotYdata(double[] projectionScatterPlotYdata)
    {
        this.projectionScatterPlotYdata = projectionScatterPlotYdata;
    }

    /**
     * Set the x data used for the Correlation Scatter Plot.
     *
     * @param correlationScatterPlotXdata
     *            the x values for the data points in the Correlation Scatter
     *            plot, one per data point
     */
    public void setCorrelationScatterPlotXdata(double[] correlationScatterPlotXdata)
    {
        this.correlationScatterPlotXdata = correlationScatterPlotXdata;
    }

    /**
     * Set the y data used for the Correlation Scatter Plot.
     *
     * @param correlationScatterPlotYdata
     *            the y values for the data points in the Correlation Scatter
     *            plot, one per data point
     */
    public void setCorrelationScatterPlotYdata(double[] correlationScatterPlotYdata)
    {
        this.correlationScatterPlotYdata = correlationScatterPlotYdata;
    }

    /**
     * Get the Scree Plot of the PrincipalComponent.
     *
     * @return the Scree Plot of the PrincipalComponent object
     */
    public FunctionPlot getScreePlot()
    {
        // Each call builds a new plot object, but the series inside it is the cached one from
        // getScreeSeries.
        FunctionPlot p = new FunctionPlotImpl("Scree Plot"); //$NON-NLS-1$
    	p.setHistogram(true);
        p.addData(getScreeSeries());
        return p;
    }

    public ProjectionPlot getProjectionScatterPlot()
    {
        ProjectionPlot p = new ProjectionPlot("Projection scatter plot"); //$NON-NLS-1$
        p.addData(getProjSeries());
        return p;
    }

    public CorrelationPlot getCorrelationScatterPlot()
    {
        CorrelationPlot p = new CorrelationPlot("Correlation scatter plot"); //$NON-NLS-1$
        p.addData(getCorrSeries());
        // Correlation coefficients lie in [-1, 1], so both axes are fixed to that range rather
        // than fitted to the data.
        p.setPreferredAxisRangeX(AxisRange.createRange(-1d, 1d));
        p.setPreferredAxisRangeY(AxisRange.createRange(-1d, 1d));
        return p;
    }

    public DataSeries getScreeSeries()
    {
        // The series is built once and then cached. Both scree arrays must be set before the first
        // call. Setter calls made after that do not change the cached series.
        if(screeSeries == null) {
            // Label each component with its 1-based index
            String[] ss = new String[this.screePlotXdata.length];
            for (int i=0; i<ss.length; i++) {
                // 1-based labels: with three components the labels are "1", "2", "3".
                ss[i] = Integer.toString(i+1);
            }
            screeSeries = new AssociativeDataSeries(//
                                "Scree plot", //$NON-NLS-1$
                                "Principal Component", //$NON-NLS-1$
                                "Relative Variance", //$NON-NLS-1$
                                screePlotXdata,//
                                screePlotYdata,
                                ss,
                                null);
        }
        return screeSeries;
    }

    public DataSeries getProjSeries()
    {
        // Cached like the scree series. The projection arrays must be set before the first call.
        if (projSeries == null) {
            projSeries = new DataSeries(//
                                    "Projection scatter plot", //$NON-NLS-1$
                                    "Projection on 1", //$NON-NLS-1$
                                    "Projection on 2", //$NON-NLS-1$
                                    projectionScatterPlotXdata,
                                    projectionScatterPlotYdata);
        }
        return projSeries;
    }

    public DataSeries getCorrSeries()
    {
        // Cached like the scree series. The correlation arrays must be set before the first call.
        if (corrSeries == null) {
            corrSeries = new DataSeries(//
                                    "Correlation scatter plot", //$NON-NLS-1$
                                    "Correlation 1", //$NON-NLS-1$
                                    "Correlation 2", //$NON-NLS-1$
                                    correlationScatterPlotXdata, //
                                    correlationScatterPlotYdata);
        }
        return corrSeries;
    }

    public void setProjectionPlotPermutation(Permutation projectionPlotPermutation)
    {
        this.projectionPlotPermutation = projectionPlotPermutation;
    }

    public void setCorrelationPlotPermutation(Permutation correlationPlotPermutation)
    {
        this.correlationPlotPermutation = correlationPlotPermutation;
    }

    public Permutation getProjectionPlotPermutation()
    {
        return projectionPlotPermutation;
    }

    public Permutation getCorrelationPlotPermutation()
    {
        return correlationPlotPermutation;
    }

    public PartialFunction<String, String> getSampleGrouping()
    {
        return sampleGrouping;
    }

    public String[] getLongSampleNames()
    {
        return longSampleNames;
    }

    public void setLongSampleNames(String[] longSampleNames)
    {
        this.longSampleNames = longSampleNames;
    }

    /**
     * Exists as its own type so that getPlot can tell the projection plot apart from the
     * correlation plot, even though both are MA scatter plots.
     */
    public static final class ProjectionPlot extends MAScatterPlot {
        /**
         * Package-private, so these plots are only created inside this package.
         */
        ProjectionPlot(final String title)
        {
            super(title);
        }
    }

    public static final class CorrelationPlot extends MAScatterPlot {
        CorrelationPlot(final String title)
        {
            super(title);
        }
    }

    /**
     * Create an instance of a PrincipalComponent object.
     *
     */
    public PrincipalComponent()
    {
    }

    @Override
    public void restoreState(Object state) throws ObjectStreamException
    {
        // The cached series are not part of the stored state. They are rebuilt from the restored
        // arrays on first access, provided they have not already been built on this instance.
        PrincipalComponentValue value = (PrincipalComponentValue) state;
        super.restoreStateClcObject(value);
        screePlotXdata = value.screePlotXdata;
        screePlotYdata = value.screePlotYdata;
        projectionScatterPlotXdata = value.projectionScatterPlotXdata;
        projectionScatterPlotYdata = value.projectionScatterPlotYdata;
        correlationScatterPlotXdata = value.correlationScatterPlotXdata;
        correlationScatterPlotYdata = value.correlationScatterPlotYdata;
        longSampleNames = value.longSampleNames;
        // Unchecked casts: the value object holds these fields without their generic or concrete
        // types.
        sampleGrouping = (PartialFunction<String, String>) value.grouping;
        correlationPlotPermutation = (Permutation) value.correlationPlotPermutation;
        projectionPlotPermutation = (Permutation) value.projectionPlotPermutation;
    }

    @Override
    public Object writeReplace() throws ObjectStreamException
    {
        // Only the raw arrays, names, grouping and permutations are written. The derived
        // DataSeries objects are not. Arrays are shared by reference, not copied.
        PrincipalComponentValue value = new PrincipalComponentValue();
        super.writeReplaceClcObject(value);
        value.screePlotXdata = screePlotXdata;
        value.screePlotYdata = screePlotYdata;
        value.projectionScatterPlotXdata = projectionScatterPlotXdata;
        value.projectionScatterPlotYdata = projectionScatterPlotYdata;
        value.correlationScatterPlotXdata = correlationScatterPlotXdata;
        value.correlationScatterPlotYdata = correlationScatterPlotYdata;
        value.longSampleNames = longSampleNames;
        value.grouping = sampleGrouping;
        value.correlationPlotPermutation = correlationPlotPermutation;
        value.projectionPlotPermutation = projectionPlotPermutation;
        return value;
    }

    @Override
    public ClcTableModel getTableModel()
    {
        return new PrincipalComponentTableModel(this);
    }

    /**
     * One row per sample, with columns for the sample name, projection x, projection y,
     * correlation x and correlation y.
     */
    private static final class PrincipalComponentTableModel implements ClcTableModel
    {
        private final PrincipalComponent pca;
        private final Permutation proj;
        private final Permutation corrs;
        private final String[] names;

        public PrincipalComponentTableModel(PrincipalComponent pca)
        {
            this.pca = pca;
            // The inverse permutation maps a table row to the index of that sample within the
            // projection series. Both permutations and the sample grouping must already be set,
            // because they are dereferenced here.
            proj = pca.getProjectionPlotPermutation().getInverse();
            corrs = pca.getCorrelationPlotPermutation().getInverse();
            // The row order of the names follows the iteration order of the grouping's domain.
            names = pca.getSampleGrouping().domain().toArray(new String[0]);
        }

        @Override
        public int getColumnCount()
        {
            return 5;
        }

        @Override
        public int getRowCount()
        {
            // The row count comes from the projection series. The names array and the correlation
            // series are indexed with the same row numbers, so their lengths must be at least this
            // count.
            return pca.getProjSeries().getXdata().length;
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex)
        {
            if(columnIndex == 0) {
                return names[rowIndex];
            } else if(columnIndex == 1) {
                // For example, if the inverse permutation maps row 0 to 2, row 0 shows the third
                // point of the projection series.
                return pca.getProjSeries().getX(proj.getNewId(rowIndex));
            } else if(columnIndex == 2) {
                return pca.getProjSeries().getY(proj.getNewId(rowIndex));
            } else if(columnIndex == 3) {
                return pca.getCorrSeries().getX(corrs.getNewId(rowIndex));
            } else if(columnIndex == 4) {
                return pca.getCorrSeries().getY(corrs.getNewId(rowIndex));
            } else {
                // Any column index outside 0 to 4 returns null.
                return null;
            }
        }

        @Override
        public String getColumnName(int columnIndex)
        {
            if(columnIndex == 0) {
                return "Sample"; //$NON-NLS-1$
            } else if(columnIndex == 1) {
                return pca.getProjSeries().getXTitle();
            } else if(columnIndex == 2) {
                return pca.getProjSeries().getYTitle();
            } else if(columnIndex == 3) {
                return pca.getCorrSeries().getXTitle();
            } else if(columnIndex == 4) {
                return pca.getCorrSeries().getYTitle();
            }
            // Any column index outside 0 to 4 returns null.
            return null;
        }

        @Override
        public String getHeaderText()
        {
            return null;
        }
    }
}
