/*
 * Builds an XY scatter plot from two double columns of equal length, given directly or taken from
 * two samples by the same column enum. The column-free overloads pass null names, and each call
 * ends in the six-argument method. That method pairs up the values, sorts the pairs, reorders any
 * point names with the same permutation, and wraps the result in one DataSeries named after both
 * inputs.
 */
package com.zalvevio.main.base.data.experiment;

import com.zalvevio.api.base.math.misc.DoubleDouble;
import com.zalvevio.api.base.math.permutation.Permutation;
import com.zalvevio.api.base.math.permutation.PermutationTools;
import com.zalvevio.api.clc.datatypes.graph.DataSeries;
import com.zalvevio.api.clc.datatypes.graph.XYScatterPlot;
import com.zalvevio.api.clc.datatypes.graph.XYScatterPlotImpl;
import com.zalvevio.api.main.base.data.experiment.DoubleColumn;
import com.zalvevio.api.main.base.data.experiment.ExperimentalSample;
import com.zalvevio.api.main.base.data.experiment.SampleColumnEnum;

/**
 * Tools for creating scatter plots
 * based on comparison of two experimental samples.
 *
 */
public class XYScatterPlotTools {
    /**
     * Only static methods exist here, so no instances are needed.
     */
    private XYScatterPlotTools() {

    }

    public static XYScatterPlot calculate(ExperimentalSample ea1, ExperimentalSample ea2, SampleColumnEnum<Double> sampleColumnEnum) {
        return calculate(ea1, ea2, sampleColumnEnum, null);
    }

    public static XYScatterPlot calculate(ExperimentalSample ea1, ExperimentalSample ea2, SampleColumnEnum<Double> sampleColumnEnum, String[] names) {
        // Both samples are read with the same enum, and a column that is not a DoubleColumn fails
        // this cast.
        DoubleColumn xcolumn = (DoubleColumn) ea1.getSampleColumn(sampleColumnEnum);
        DoubleColumn ycolumn = (DoubleColumn) ea2.getSampleColumn(sampleColumnEnum);
        return calculate(xcolumn, ycolumn, ea1.getName(), ea2.getName(), sampleColumnEnum, names);
    }

    public static XYScatterPlot calculate(DoubleColumn xcolumn, DoubleColumn ycolumn, String xname, String yname, SampleColumnEnum<Double> sampleColumnEnum) {
        return calculate(xcolumn, ycolumn, xname, yname, sampleColumnEnum, null);
    }

    public static XYScatterPlot calculate(DoubleColumn xcolumn, DoubleColumn ycolumn, String xname, String yname, SampleColumnEnum<Double> sampleColumnEnum, String[] pointNames) {
        double[] xvalues = xcolumn.toDoubleArray();
        double[] yvalues = ycolumn.toDoubleArray();
        // For example, columns of 100 and 99 values are rejected before any sorting.
        if (xvalues.length != yvalues.length) {
            throw new IllegalArgumentException("Data vectors have unequal length.");
        }

        // Sort according to x values
        DoubleDouble[] xyObjects = new DoubleDouble[yvalues.length];
        for (int i = 0; i < yvalues.length; i++) {
            xyObjects[i] = new DoubleDouble(xvalues[i], yvalues[i]);
        }
        // The same permutation is used again on pointNames so that each name stays with its point.
        Permutation perm = PermutationTools.getSortingPermutation(xyObjects);
        perm.permute(xyObjects);
        // The sorted pairs are written back into the same arrays that the DataSeries receives.
        for (int i = 0; i < yvalues.length; i++) {
            xvalues[i] = xyObjects[i].d1;
            yvalues[i] = xyObjects[i].d2;
        }
        String dataPointNames[] = null;
        // With null pointNames the plot gets no point names at all.
        if (pointNames!=null){
            dataPointNames = (String[]) perm.getPermuted(pointNames);
        }

        String name1 = xname;
        String name2 = yname;
        // For example, xname "S1" and yname "S2" give the series "S2 against S1" and the plot name
        // "Scatter plot: S2 vs S1".
        DataSeries ds = new DataSeries(name2+ " against " + name1, name1, name2, xvalues, yvalues);
        XYScatterPlot plot = new XYScatterPlotImpl("Scatter plot");
        plot.startNoUndoBlock();
        plot.addData(ds);
        plot.setName("Scatter plot: " + name2 + " vs " + name1);
        // The cast assumes that the plot built above is an XYScatterPlotImpl, which it always is
        // here.
        if (pointNames!=null){
            ((XYScatterPlotImpl)plot).setDataPointNames(dataPointNames);
        }
        return plot;
    }
}
