package com.zalvevio.api.clc.datatypes.graph;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.base.math.permutation.Permutation;
import com.zalvevio.api.base.math.settheory.PartialFunction;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.graph.PrincipalComponentValue;

import java.io.ObjectStreamException;

import javax.swing.Icon;

/**
 * Principal component data type holding the data of the scree plot, the
 * projection plot and the correlation plot.
 */
public final class PrincipalComponent extends AbstractClcObject implements Plotable, Replaceable {

    private double[] screePlotXdata;
    private double[] screePlotYdata;
    private double[] projectionScatterPlotXdata;
    private double[] projectionScatterPlotYdata;
    private double[] correlationScatterPlotXdata;
    private double[] correlationScatterPlotYdata;
    private PartialFunction<String, String> sampleGrouping;
    private String[] longSampleNames;
    private DataSeries projSeries;
    private DataSeries corrSeries;
    private DataSeries screeSeries;
    private Permutation projectionPlotPermutation;
    private Permutation correlationPlotPermutation;

    /**
     * Create a new principal component instance.
     *
     * @param sampleGrouping a mapping from sample name to group name.
     */
    public PrincipalComponent(PartialFunction<String, String> sampleGrouping) {
        super();
        this.sampleGrouping = sampleGrouping;
    }

    /**
     * The key that can be used to identify the type of object.
     *
     * @return the key that can be used to identify this type of object.
     */
    public String getClassKey() {
        return strings[10];
    }

    /**
     * An Icon representing the type of object.
     *
     * @return an icon.
     */
    @Override
    public Icon getIcon() {
        return IconLoader.loadIcon(strings[13]);
    }

    /**
     * Get the plot of the specified class.
     *
     * @param theClass the class of the plot.
     * @return the plot of the given class.
     * @throws IllegalArgumentException if the class of the plot is not
     * supported.
     */
    @Override
    public <P extends Plot> P getPlot(Class<P> theClass) throws IllegalArgumentException {
        if (theClass == ProjectionPlot.class) {
            return theClass.cast((ProjectionPlot) getProjectionScatterPlot());
        } else if (theClass == CorrelationPlot.class) {
            return theClass.cast((CorrelationPlot) getCorrelationScatterPlot());
        } else if (theClass == FunctionPlot.class) {
            return theClass.cast(getScreePlot());
        } else {
            throw new IllegalArgumentException(strings[12] + theClass.toString() + strings[11]);
        }
    }

    /**
     * Set the x data in the scree plot.
     *
     * @param screePlotXdata x data in the scree plot.
     */
    public void setScreePlotXdata(double[] screePlotXdata) {
        this.screePlotXdata = screePlotXdata;
    }

    /**
     * Set the y data in the scree plot.
     *
     * @param screePlotYdata y data in the scree plot.
     */
    public void setScreePlotYdata(double[] screePlotYdata) {
        this.screePlotYdata = screePlotYdata;
    }

    /**
     * Set the x data in the MAScatter projection plot.
     *
     * @param projectionScatterPlotXdata x data in the MAScatter projection
     * plot.
     */
    public void setProjectionScatterPlotXdata(double[] projectionScatterPlotXdata) {
        this.projectionScatterPlotXdata = projectionScatterPlotXdata;
    }

    /**
     * Set the y data in the MAScatter projection plot.
     *
     * @param projectionScatterPlotYdata y data in the MAScatter projection
     * plot.
     */
    public void setProjectionScatterPlotYdata(double[] projectionScatterPlotYdata) {
        this.projectionScatterPlotYdata = projectionScatterPlotYdata;
    }

    /**
     * Set the x data in the MAScatter correlation plot.
     *
     * @param correlationScatterPlotXdata x data in the MAScatter correlation
     * plot.
     */
    public void setCorrelationScatterPlotXdata(double[] correlationScatterPlotXdata) {
        this.correlationScatterPlotXdata = correlationScatterPlotXdata;
    }

    /**
     * Set the y data in the MAScatter correlation plot.
     *
     * @param correlationScatterPlotYdata y data in the MAScatter correlation
     * plot.
     */
    public void setCorrelationScatterPlotYdata(double[] correlationScatterPlotYdata) {
        this.correlationScatterPlotYdata = correlationScatterPlotYdata;
    }

    /**
     * Create the scree plot
     *
     * @return the scree plot.
     */
    public FunctionPlot getScreePlot() {
        FunctionPlot ret = new FunctionPlotImpl(strings[9]);
        ret.setHistogram(true);
        ret.addData(getScreeSeries());

        return ret;

    }

    /**
     * Create the MAScatter projection plot
     *
     * @return the MAScatter projection plot.
     */
    public ProjectionPlot getProjectionScatterPlot() {

        ProjectionPlot ret = new ProjectionPlot(strings[8]);
        ret.addData(getProjSeries());

        return ret;

    }

    /**
     * Create the MAScatter correlation plot
     *
     * @return the MAScatter correlation plot.
     */
    public CorrelationPlot getCorrelationScatterPlot() {

        CorrelationPlot ret = new CorrelationPlot(strings[1]);
        ret.addData(getCorrSeries());
// Set initial axis range for the plot
        ret.setPreferredAxisRangeX(AxisRange.createRange(-1d, 1d));
        ret.setPreferredAxisRangeY(AxisRange.createRange(-1d, 1d));

        return ret;

    }

    /**
     * Get the scree plot data series.
     *
     * @return the scree plot data series.
     */
    public DataSeries getScreeSeries() {
        if (screeSeries == null) {
            // we need to extend X by adding names of dimension
            String[] extraX = new String[screePlotXdata.length];
            for (int i = 0; i < extraX.length; i++) {
                extraX[i] = Integer.toString(i + 1);
            }

            screeSeries = new AssociativeDataSeries(strings[5], strings[4], strings[3], screePlotXdata, screePlotYdata, extraX, null);

        }
        return screeSeries;
    }

    /**
     * Get the MAScatter projection plot data series.
     *
     * @return the MAScatter projection plot data series..
     */
    public DataSeries getProjSeries() {
        if (projSeries == null) {

            projSeries = new DataSeries(strings[8], strings[7], strings[6], projectionScatterPlotXdata, projectionScatterPlotYdata);

        }

        return projSeries;
    }

    /**
     * Get the MAScatter correlation plot data series.
     *
     * @return the MAScatter correlation plot data series.
     */
    public DataSeries getCorrSeries() {

        if (corrSeries == null) {
            corrSeries = new DataSeries(strings[1], strings[2], strings[0], correlationScatterPlotXdata, correlationScatterPlotYdata);

        }
        return corrSeries;
    }

    /**
     * Set the permutation used to generate the MAScatter projection plot.
     *
     * @param projectionPlotPermutation the permutation used to generate the
     * MAScatter projection plot.
     */
    public void setProjectionPlotPermutation(Permutation projectionPlotPermutation) {
        this.projectionPlotPermutation = projectionPlotPermutation;
    }

    /**
     * Set the permutation used to generate the MAScatter correlation plot.
     *
     * @param correlationPlotPermutation the permutation used to generate the
     * MAScatter correlation plot.
     */
    public void setCorrelationPlotPermutation(Permutation correlationPlotPermutation) {
        this.correlationPlotPermutation = correlationPlotPermutation;
    }

    /**
     * Get the permutation used to generate the MAScatter projection plot.
     *
     * @return the permutation used to generate the MAScatter projection plot.
     */
    public Permutation getProjectionPlotPermutation() {
        return projectionPlotPermutation;
    }

    /**
     * Get the permutation used to generate the MAScatter correlation plot.
     *
     * @return the permutation used to generate the MAScatter correlation plot.
     */
    public Permutation getCorrelationPlotPermutation() {
        return correlationPlotPermutation;
    }

    /**
     * Get the sample grouping
     *
     * @return the sample grouping.
     */
    public PartialFunction<String, String> getSampleGrouping() {
        return sampleGrouping;
    }

    /**
     * Get the sample names used.
     *
     * @return the sample names used.
     */
    public String[] getLongSampleNames() {
        return longSampleNames;
    }

    /**
     * Set the sample names used.
     *
     * @param longSampleNames the sample names used.
     */
    public void setLongSampleNames(String[] longSampleNames) {
        this.longSampleNames = longSampleNames;
    }

    /**
     * Class to represent principal component MAScatter plots
     */
    public static final class ProjectionPlot extends MAScatterPlot {

        ProjectionPlot(String title) {
            super(title);
        }
    }

    /**
     * Class to represent MAScatterPlot plots
     */
    public static final class CorrelationPlot extends MAScatterPlot {

        CorrelationPlot(String title) {
            super(title);
        }
    }

    @Deprecated
    public PrincipalComponent() {
    }

    public void restoreState(Object o) throws ObjectStreamException {

        PrincipalComponentValue data = (PrincipalComponentValue) o;
        super.restoreStateClcObject(data);
        this.screePlotXdata = data.screePlotXdata;
        this.screePlotYdata = data.screePlotYdata;
        this.projectionScatterPlotXdata = data.projectionScatterPlotXdata;
        this.projectionScatterPlotYdata = data.projectionScatterPlotYdata;
        this.correlationScatterPlotXdata = data.correlationScatterPlotXdata;
        this.correlationScatterPlotYdata = data.correlationScatterPlotYdata;
        this.longSampleNames = data.longSampleNames;
        this.sampleGrouping = (PartialFunction<String, String>) data.grouping;
        this.correlationPlotPermutation = (Permutation) data.correlationPlotPermutation;
        this.projectionPlotPermutation = (Permutation) data.projectionPlotPermutation;
    }

    public Object writeReplace() throws ObjectStreamException {
        PrincipalComponentValue data = new PrincipalComponentValue();

        super.writeReplaceClcObject(data);
        data.screePlotXdata = this.screePlotXdata;
        data.screePlotYdata = this.screePlotYdata;
        data.projectionScatterPlotXdata = this.projectionScatterPlotXdata;
        data.projectionScatterPlotYdata = this.projectionScatterPlotYdata;
        data.correlationScatterPlotXdata = this.correlationScatterPlotXdata;
        data.correlationScatterPlotYdata = this.correlationScatterPlotYdata;
        data.longSampleNames = this.longSampleNames;
        data.grouping = this.sampleGrouping;
        data.correlationPlotPermutation = this.correlationPlotPermutation;
        data.projectionPlotPermutation = this.projectionPlotPermutation;
        return data;
    }

    private static final String[] strings;

    /**
     * Reverses the XOR masking of the string constants.
     */
    private static String unmask(String masked) {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 97;
                    break;
                case 1:
                    key = 27;
                    break;
                case 2:
                    key = 91;
                    break;
                case 3:
                    key = 120;
                    break;
                default:
                    key = 89;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    static {
        String[] tmp = new String[14];
        tmp[0] = unmask(")\r0\u0003;\u001900Y:\u001904\u001c6\t91S<=7");
        tmp[1] = unmask("rRt");
        tmp[2] = unmask("mThSj");
        tmp[3] = unmask("\u0012\u001d\u0014(=");
        tmp[4] = unmask("\u0019.X_ ");
        tmp[5] = unmask("o|j{Tk~m");
        tmp[6] = unmask("9\u0006&\u000f\u0012\fc4\u0017\u000b\"\u001a#");
        tmp[7] = unmask("N6");
        tmp[8] = unmask("4;<\u001633");
        tmp[9] = unmask("Stkri");
        tmp[10] = unmask("c*\u0011\u001909");
        tmp[11] = unmask(")\u0000)\u001d879<+\u0016\u0000X<\u00069\u001074-\u0006\u001156\fXR");
        tmp[12] = unmask("\u000f=\u001710-{D*:\nX ;<\u0019&()-{");
        tmp[13] = unmask("2\u0019)k\u001e%\"\u0001,i");

        strings = tmp;
        PlotManager.register(PrincipalComponent.class, CreateSet.<Class<? extends Plot>>of());
    }
}
