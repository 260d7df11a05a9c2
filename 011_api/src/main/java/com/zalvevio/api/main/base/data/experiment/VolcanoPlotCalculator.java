/*
 * Builds volcano plots from an experiment's statistical analysis columns. getPlot picks the
 * horizontal-axis values (log2 fold changes or mean differences) and the p-value column for the
 * requested plot class, then passes both arrays to one of the typed builders. Each builder calls
 * getPlotValues, which pairs x with p, sorts the pairs by x and turns p into -log10(p). The
 * builder then wraps the result in a single DataSeries on a new plot. getPlotValues also stores
 * the unsorted arrays in a field, so getMeanAndLogTransformedPvalues reflects only the most recent
 * plot this instance built.
 */
package com.zalvevio.api.main.base.data.experiment;

import com.zalvevio.api.base.math.misc.NumericTools;
import com.zalvevio.api.base.util.iterator.MovableObjectIterator;
import com.zalvevio.api.clc.datatypes.graph.DataSeries;
import com.zalvevio.api.clc.datatypes.graph.MAScatterPlot;
import com.zalvevio.api.clc.datatypes.graph.Plot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VolcanoPlotCalculator {

    /**
     * Source of every analysis column that getPlot reads; set once by the constructor.
     */
    private Experiment exp;

    /**
     * Holds two arrays, x values then -log10(p), in input order rather than sorted. Each
     * getPlotValues call replaces it, and it stays null until the first call.
     */
    private List<double[]> unSortedXvaluesAndLogTransformedPvalues;

    public VolcanoPlotCalculator(Experiment exp) {

        this.exp = exp;
    }

    /**
     * Returns null when a needed column is missing or when fewer than two points result. itemKey
     * must be an AnalysisKey for every plot class except AnovaVolcanoPlot, where it must be a
     * StatisticalAnalysisEnum. Any other plot class throws IllegalArgumentException.
     */
    public <P extends Plot> P getPlot(Class<P> plotType, String title, Object itemKey,
                                      boolean isFoldChange) {

        if (plotType == StandardVolcanoPlot.class) {

            double[] dcHorizontalAxisValues;
            // Fold-change mode uses the fold-change column when it is present and falls back to
            // log2 of the ratios. If both columns are missing, getLogFoldChanges throws instead of
            // this method returning null.
            if (isFoldChange) {
                dcHorizontalAxisValues = getLogFoldChanges((DoubleColumn) exp.getAnalysisColumn(
                        (AnalysisKey) itemKey,
                        StatisticalAnalysisColumnEnum.GROUP_MEAN_RATIOS),
                        (DoubleColumn) exp.getAnalysisColumn((AnalysisKey) itemKey,
                                StatisticalAnalysisColumnEnum.GROUP_MEAN_FOLD_CHANGE));
            } else {
                DoubleColumn dc = (DoubleColumn) exp.getAnalysisColumn((AnalysisKey) itemKey,

                        StatisticalAnalysisColumnEnum.GROUP_MEAN_DIFFERENCE);
                dcHorizontalAxisValues = dc == null ? null : dc.toDoubleArray();
            }

            DoubleColumn dcPValue = (DoubleColumn) exp.getAnalysisColumn((AnalysisKey) itemKey,
                    StatisticalAnalysisColumnEnum.P_VALUE);

            if (dcHorizontalAxisValues != null && dcPValue != null) {

                StandardVolcanoPlot volcanoPlot = (StandardVolcanoPlot) getVolcanoPlot(
                        dcHorizontalAxisValues, dcPValue.toDoubleArray(), title, false,
                        isFoldChange);

                // getPlotValues turns empty input into a single sentinel point, so this check
                // returns null both for that case and for a lone real point.
                if (volcanoPlot.getSeries(0).getXdata().length < 2) {
                    return null;
                } else {
                    return plotType.cast(volcanoPlot);
                }

            } else {
                return null;
            }

        } else if (plotType == KalVolcanoPlot.class) {

            double[] dcHorizontalAxisValues;
            // The Kal branch reads the proportion-based fold-change column as its fallback partner
            // to the ratios.
            if (isFoldChange) {
                dcHorizontalAxisValues = getLogFoldChanges((DoubleColumn) exp.getAnalysisColumn(
                        (AnalysisKey) itemKey,

                        StatisticalAnalysisColumnEnum.GROUP_MEAN_RATIOS),
                        (DoubleColumn) exp.getAnalysisColumn((AnalysisKey) itemKey,
                                StatisticalAnalysisColumnEnum.PROPORTIONS_GROUP_MEAN_FOLD_CHANGE));

            } else if ((Column) exp
                    .getAnalysisColumn((AnalysisKey) itemKey,
                            StatisticalAnalysisColumnEnum.GROUP_MEAN_DIFFERENCE) == null) {

                // Reached only when the plain GROUP_MEAN_DIFFERENCE column is absent, and the
                // proportions difference column takes its place. When the plain column exists, the
                // else branch reads it directly.
                DoubleColumn dc = (DoubleColumn) exp.getAnalysisColumn((AnalysisKey) itemKey,
                        StatisticalAnalysisColumnEnum.PROPORTIONS_GROUP_MEAN_DIFFERENCE);
                dcHorizontalAxisValues = dc == null ? null : dc.toDoubleArray();

            } else {
                DoubleColumn dc = (DoubleColumn) exp.getAnalysisColumn((AnalysisKey) itemKey,
                        StatisticalAnalysisColumnEnum.GROUP_MEAN_DIFFERENCE);
                dcHorizontalAxisValues = dc == null ? null : dc.toDoubleArray();
            }

            DoubleColumn dcPValue = (DoubleColumn) exp.getAnalysisColumn((AnalysisKey) itemKey,
                    StatisticalAnalysisColumnEnum.P_VALUE);

            if (dcHorizontalAxisValues != null && dcPValue != null) {

                // Passing true selects the Kal builder, which uses a fixed header, so title is not
                // passed on.
                KalVolcanoPlot volcanoPlot = (KalVolcanoPlot) getProportionsVolcanoPlot(
                        dcHorizontalAxisValues, dcPValue.toDoubleArray(), true, isFoldChange);

                if (volcanoPlot.getSeries(0).getXdata().length < 2) {
                    return null;
                } else {
                    return plotType.cast(volcanoPlot);
                }

            } else {
                return null;
            }

        } else if (plotType == BaggerleyVolcanoPlot.class) {

            // The p-value column is read before the x values here; neither read depends on the
            // other.
            DoubleColumn dcPValue = (DoubleColumn) exp.getAnalysisColumn((AnalysisKey) itemKey,
                    StatisticalAnalysisColumnEnum.P_VALUE);

            double[] dcHorizontalAxisValues;

            if (isFoldChange) {
                dcHorizontalAxisValues = getLogFoldChanges((DoubleColumn) exp.getAnalysisColumn(
                        (AnalysisKey) itemKey,

                        StatisticalAnalysisColumnEnum.WEIGHTED_GROUP_MEAN_RATIOS),
                        (DoubleColumn) exp.getAnalysisColumn((AnalysisKey) itemKey,
                                StatisticalAnalysisColumnEnum.WEIGHTED_PROPORTIONS_GROUP_MEAN_FOLD_CHANGE));

            } else if ((Column) exp
                    .getAnalysisColumn((AnalysisKey) itemKey,
                            StatisticalAnalysisColumnEnum.GROUP_MEAN_DIFFERENCE) == null) {

                // Used only when GROUP_MEAN_DIFFERENCE is absent. When that column exists, the
                // else branch reads the weighted group mean difference instead, so the column
                // tested and the column read are not the same.
                DoubleColumn dc = (DoubleColumn) exp.getAnalysisColumn(
                        (AnalysisKey) itemKey,
                        StatisticalAnalysisColumnEnum.WEIGHTED_PROPORTIONS_GROUP_MEAN_DIFFERENCE);
                dcHorizontalAxisValues = dc == null ? null : dc.toDoubleArray();

            } else {
                DoubleColumn dc = (DoubleColumn) exp.getAnalysisColumn((AnalysisKey) itemKey,
                        StatisticalAnalysisColumnEnum.WEIGHTED_GROUP_MEAN_DIFFERENCE);
                dcHorizontalAxisValues = dc == null ? null : dc.toDoubleArray();
            }

            if (dcHorizontalAxisValues != null && dcPValue != null) {

                // Passing false selects the Baggerley builder, which also uses a fixed header.
                BaggerleyVolcanoPlot volcanoPlot = (BaggerleyVolcanoPlot) getProportionsVolcanoPlot(
                        dcHorizontalAxisValues, dcPValue.toDoubleArray(), false, isFoldChange);

                if (volcanoPlot.getSeries(0).getXdata().length < 2) {
                    return null;
                } else {
                    return plotType.cast(volcanoPlot);
                }
            } else {
                return null;
            }
        } else if (plotType == AnovaVolcanoPlot.class) {

            // The key is rebuilt from this enum and the groups of the experiment's first factor,
            // so exp needs at least one factor. The same key is rebuilt for each column read
            // below.
            StatisticalAnalysisEnum currentStatEnum = (StatisticalAnalysisEnum) itemKey;
            DoubleColumn dcPValue = (DoubleColumn) exp.getAnalysisColumn(
                    ExperimentFactory.getInstance().createAnalysisKey(exp, currentStatEnum,
                            exp.getFactors().get(0).getGroups()),
                    StatisticalAnalysisColumnEnum.P_VALUE);

            double[] horizontalAxisValues;

            if (isFoldChange) {
                horizontalAxisValues = getLogFoldChanges((DoubleColumn) exp.getAnalysisColumn(
                        ExperimentFactory.getInstance().createAnalysisKey(exp, currentStatEnum,
                                exp.getFactors().get(0).getGroups()),
                        StatisticalAnalysisColumnEnum.MAX_GROUP_MEANS_RATIOS),

                        (DoubleColumn) exp.getAnalysisColumn(
                                ExperimentFactory.getInstance().createAnalysisKey(exp,
                                        currentStatEnum, exp.getFactors().get(0).getGroups()),
                                StatisticalAnalysisColumnEnum.MAX_GROUP_MEANS_FOLD_CHANGE));
            } else {
                // Without fold changes, the x value is the signed range of group means.
                horizontalAxisValues = ((DoubleColumn) exp.getAnalysisColumn(
                        ExperimentFactory.getInstance().createAnalysisKey(exp, currentStatEnum,
                                exp.getFactors().get(0).getGroups()),
                        StatisticalAnalysisColumnEnum.RANGE_GROUP_MEANS)).toDoubleArray();
            }

            if (dcPValue != null) {

                // isAnova set to true routes to getAnovaVolcanoPlot, which uses a fixed header, so
                // title does not appear on this plot.
                AnovaVolcanoPlot volcanoPlot = (AnovaVolcanoPlot) getVolcanoPlot(
                        horizontalAxisValues, dcPValue.toDoubleArray(), title, true, isFoldChange);

                if (volcanoPlot.getSeries(0).getXdata().length < 2) {
                    return null;
                } else {

                    return plotType.cast(volcanoPlot);
                }

            } else {
                return null;
            }

        } else if (plotType == EdgeVolcanoPlot.class) {

            // Edge plots read the p-value once and then build their x values in one of two ways.
            DoubleColumn dcPValue = (DoubleColumn) exp.getAnalysisColumn((AnalysisKey) itemKey,
                    StatisticalAnalysisColumnEnum.P_VALUE);

            if (isFoldChange) {

                DoubleColumn fcValues = (DoubleColumn) exp.getAnalysisColumn(
                        (AnalysisKey) itemKey,
                        StatisticalAnalysisColumnEnum.GROUP_MEAN_FOLD_CHANGE);

                // A signed log2 is computed inline as ln|d| / ln 2 carrying the sign of d. For
                // example, 8 gives 3 and -8 gives -3.
                double log2 = Math.log(2.0);
                if (fcValues == null || dcPValue == null)
                    return null;
                else {
                    double[] logFCValues = fcValues.toDoubleArray();

                    for (int i = 0; i < logFCValues.length; i++) {

                        double d = logFCValues[i];
                        d = (d > 0.0 ? Math.log(d) : -Math.log(-d)) / log2;
                        logFCValues[i] = d;

                    }

                    EdgeVolcanoPlot volcanoPlot = (EdgeVolcanoPlot) getEdgeVolcanoPlot(
                            logFCValues, dcPValue.toDoubleArray(), title, false, isFoldChange);
                    return plotType.cast(volcanoPlot);
                }

            } else {

                // Mean-difference mode for this plot reads the weighted group mean difference
                // column.
                DoubleColumn diffValues = (DoubleColumn) exp.getAnalysisColumn(
                        (AnalysisKey) itemKey,
                        StatisticalAnalysisColumnEnum.WEIGHTED_GROUP_MEAN_DIFFERENCE);
                if (diffValues == null || dcPValue == null)
                    return null;

                else {
                    EdgeVolcanoPlot volcanoPlot = (EdgeVolcanoPlot) getEdgeVolcanoPlot(
                            diffValues.toDoubleArray(), dcPValue.toDoubleArray(), title, false,
                            isFoldChange);
                    return plotType.cast(volcanoPlot);
                }
            }
        } else {
            throw new IllegalArgumentException("Data type " + plotType.toString() + " not supported");
        }

    }

    /**
     * Prefers the fold-change column and uses the ratios only when it is missing. Throws only if
     * both are null, so a caller gets an exception rather than a null array.
     */
    private static final double[] getLogFoldChanges(DoubleColumn ratios, DoubleColumn FCs) {

        if (FCs == null) {

            if (ratios == null) {
                throw new IllegalArgumentException(
                        "Both ratio and fold change columns appear to be" + " null on experiment");
            } else
                return getLogFoldChangesFromRatios(ratios);

        } else {

            return getLogFoldChangesFromFCs(FCs);

        }
    }

    /**
     * Fold changes here are signed. A value of 4 maps to log2(4) = 2, and -4 (a fourfold decrease)
     * maps to -2, so increases and decreases sit symmetrically about zero. The output length comes
     * from getLength while the iterator fills it, so the two must agree.
     */
    private static final double[] getLogFoldChangesFromFCs(DoubleColumn FCs) {

        double[] logFoldChanges = new double[FCs.getLength()];

        MovableObjectIterator<Double> iter = FCs.getMovableObjectIterator();

        int i = 0;
        while (iter.hasNext()) {

            double d = iter.next();

            if (d > 0) {
                logFoldChanges[i] = NumericTools.log2(d);

            } else {

                logFoldChanges[i] = -NumericTools.log2(-d);

            }

            i++;

        }
        return logFoldChanges;
    }

    /**
     * Ratios are treated as plain quotients with no sign handling: a ratio of 4 maps to 2 and a
     * ratio of 0.25 maps to -2.
     */
    private static final double[] getLogFoldChangesFromRatios(DoubleColumn ratios) {

        double[] horizontalAxisValues = new double[ratios.getLength()];

        MovableObjectIterator<Double> iter = ratios.getMovableObjectIterator();

        int i = 0;
        while (iter.hasNext()) {

            double d = iter.next();
            horizontalAxisValues[i] = NumericTools.log2(d);
            i++;
        }

        return horizontalAxisValues;
    }

    /**
     * xValues must hold at least as many entries as yValues, since pairs are built by index up to
     * yValues.length. Both the returned list and the stored field hold x values first and
     * -log10(p) second.
     */
    private final List<double[]> getPlotValues(double[] xValues, double[] yValues) {

        unSortedXvaluesAndLogTransformedPvalues = new ArrayList<double[]>();

        List<CoordinatePair> pairs = new ArrayList<CoordinatePair>();
        for (int i = 0; i < yValues.length; i++) {
            pairs.add(new CoordinatePair(xValues[i], yValues[i]));
        }

        // if pairs is empty, we add an outside point to prevent the plot
        // from completely failing
        List<double[]> returnValues = new ArrayList<double[]>();

        // The point (-10000, 10000) lies far outside normal data. getPlot's minimum-point check
        // treats this single point as no plot.
        if (pairs.isEmpty()) {
            double[] x = new double[] { -10000.0 };
            double[] y = new double[] { 10000.0 };

            unSortedXvaluesAndLogTransformedPvalues.add(x);
            unSortedXvaluesAndLogTransformedPvalues.add(y);

            returnValues.add(x);
            returnValues.add(y);
            return returnValues;
        }

        double[] sortedX = new double[pairs.size()];
        double[] sortedY = new double[pairs.size()];

        // The list is copied before sorting so the stored field keeps input order; index i of
        // those arrays still matches row i of the input.
        List<CoordinatePair> clonedPairs = new ArrayList<CoordinatePair>(pairs);
        double[] clonedXvalues = new double[pairs.size()];
        double[] transformedYValues = new double[pairs.size()];

        // Sorts by x only, through CoordinatePair.compareTo. Collections.sort is stable, so pairs
        // with equal x keep their input order.
        Collections.sort(pairs);
        int index = 0;
        for (CoordinatePair pair : pairs) {
            sortedX[index] = pair.x;
            // A p-value of 0.01 becomes 2 and a p-value of 1 becomes 0; a p-value of 0 gives
            // positive infinity.
            sortedY[index] = -Math.log10(pair.y);

            clonedXvalues[index] = clonedPairs.get(index).x;
            transformedYValues[index] = -Math.log10(clonedPairs.get(index).y);

            index++;
        }

        returnValues.add(sortedX);
        returnValues.add(sortedY);
        unSortedXvaluesAndLogTransformedPvalues.add(clonedXvalues);
        unSortedXvaluesAndLogTransformedPvalues.add(transformedYValues);

        return returnValues;
    }

    /**
     * title reaches only the standard builder, because the ANOVA builder uses a fixed header.
     */
    public final MAScatterPlot getVolcanoPlot(double[] xValues, double[] yValues, String title,
                                              boolean isAnova, boolean isFoldChange) {

        if (!isAnova) {
            return getStandardVolcanoPlot(xValues, yValues, title, isFoldChange);
        } else {
            return getAnovaVolcanoPlot(xValues, yValues, isFoldChange);
        }
    }

    /**
     * Delegates to the four-argument overload of the same name.
     */
    public final MAScatterPlot getEdgeVolcanoPlot(double[] xValues, double[] yValues,
                                                  String title, boolean isAnova, boolean isFoldChange) {
        return getEdgeVolcanoPlot(xValues, yValues, title, isFoldChange);
    }

    public final MAScatterPlot getProportionsVolcanoPlot(double[] xValues, double[] yValues,
                                                         boolean isKalsTest, boolean isFoldChange) {

        if (!isKalsTest) {
            return getBaggerleyVolcanoPlot(xValues, yValues, isFoldChange);
        } else {
            return getKalVolcanoPlot(xValues, yValues, isFoldChange);
        }
    }

    /**
     * testtype is placed in the header; for example, "t-test" gives "Volcano Plot (t-test)". That
     * header names the series, the plot and the plot's name.
     */
    public final StandardVolcanoPlot getStandardVolcanoPlot(double[] xValues, double[] yValues,
                                                            String testtype, boolean isFoldChange) {
        String header = "Volcano Plot" + " (" + testtype + ")";
        List<double[]> sortedPlotValues = getPlotValues(xValues, yValues);

        String horizontalAxisText;

        if (isFoldChange) {
            horizontalAxisText = "log\u2082 fold change";
        } else {
            horizontalAxisText = "Difference of group means";
        }

        DataSeries ds = new DataSeries(header, horizontalAxisText, "-log\u2081\u2080 (p-values)",
                sortedPlotValues.get(0), sortedPlotValues.get(1));

        StandardVolcanoPlot plot = new StandardVolcanoPlot(header);

        // Adding the series and setting the name happen inside one no-undo block, and each
        // startNoUndoBlock needs its matching endNoUndoBlock.
        plot.startNoUndoBlock();
        plot.addData(ds);
        plot.setName(header);
        plot.endNoUndoBlock();

        return plot;
    }

    /**
     * Same steps as the standard builder but produces an EdgeVolcanoPlot; its axis labels match
     * the standard ones.
     */
    public final EdgeVolcanoPlot getEdgeVolcanoPlot(double[] xValues, double[] yValues,
                                                    String testtype, boolean isFoldChange) {
        String header = "Volcano Plot" + " (" + testtype + ")";
        List<double[]> sortedPlotValues = getPlotValues(xValues, yValues);

        String horizontalAxisText;

        if (isFoldChange) {
            horizontalAxisText = "log\u2082 fold change";
        } else {
            horizontalAxisText = "Difference of group means";
        }

        DataSeries ds = new DataSeries(header, horizontalAxisText, "-log\u2081\u2080 (p-values)",
                sortedPlotValues.get(0), sortedPlotValues.get(1));

        EdgeVolcanoPlot plot = new EdgeVolcanoPlot(header);

        plot.startNoUndoBlock();
        plot.addData(ds);
        plot.setName(header);
        plot.endNoUndoBlock();

        return plot;
    }

    /**
     * For ANOVA without fold changes, the x values are signed maximum group mean differences, and
     * the axis text says so.
     */
    public final AnovaVolcanoPlot getAnovaVolcanoPlot(double[] xValues, double[] yValues,
                                                      boolean isFoldChange) {
        String header = "Volcano Plot (ANOVA)";
        List<double[]> sortedPlotValues = getPlotValues(xValues, yValues);

        String horizontalAxisText;

        if (isFoldChange) {
            horizontalAxisText = "log\u2082 fold change";
        } else {
            horizontalAxisText = "Maximum group mean difference (signed)";
        }

        DataSeries ds = new DataSeries(header, horizontalAxisText, "-log\u2081\u2080 (p-values)",
                sortedPlotValues.get(0), sortedPlotValues.get(1));

        AnovaVolcanoPlot plot = new AnovaVolcanoPlot(header);

        plot.startNoUndoBlock();
        plot.addData(ds);
        plot.setName(header);
        plot.endNoUndoBlock();
        return plot;

    }

    /**
     * The axis text states that the values come from weighted proportions, matching the columns
     * getPlot reads for this test.
     */
    public final BaggerleyVolcanoPlot getBaggerleyVolcanoPlot(double[] xValues, double[] yValues,
                                                              boolean isFoldChange) {

        String header = "Volcano Plot (Baggerleys test)";
        List<double[]> sortedPlotValues = getPlotValues(xValues, yValues);

        String horizontalAxisText;

        if (isFoldChange) {
            horizontalAxisText = "log\u2082 fold change (weighted proportions)";
        } else {
            horizontalAxisText = "Difference of group means of weighted proportions";
        }

        DataSeries ds = new DataSeries(header, horizontalAxisText, "-log\u2081\u2080 (p-values)",
                sortedPlotValues.get(0), sortedPlotValues.get(1));

        BaggerleyVolcanoPlot plot = new BaggerleyVolcanoPlot(header);

        plot.startNoUndoBlock();
        plot.addData(ds);
        plot.setName(header);
        plot.endNoUndoBlock();

        return plot;
    }

    /**
     * The axis text states that the values come from unweighted proportions.
     */
    public final KalVolcanoPlot getKalVolcanoPlot(double[] xValues, double[] yValues,
                                                  boolean isFoldChange) {
        String header = "Volcano Plot (Kal's test)";
        List<double[]> sortedPlotValues = getPlotValues(xValues, yValues);

        String horizontalAxisText;

        if (isFoldChange) {
            horizontalAxisText = "log\u2082 fold change (proportions)";
        } else {
            horizontalAxisText = "Difference of group mean proportions";
        }

        DataSeries ds = new DataSeries(header, horizontalAxisText, "-log\u2081\u2080 (p-values)",
                sortedPlotValues.get(0), sortedPlotValues.get(1));

        KalVolcanoPlot plot = new KalVolcanoPlot(header);

        plot.startNoUndoBlock();
        plot.addData(ds);
        plot.setName(header);
        plot.endNoUndoBlock();

        return plot;
    }

    /**
     * Sorts by x alone, while equals compares both coordinates. Two pairs with the same x but
     * different p therefore compare as 0 yet are not equal.
     */
    public final static class CoordinatePair implements Comparable<CoordinatePair> {

        double x;
        double y;

        public CoordinatePair(double x, double y) {
            this.x = x;
            this.y = y;
        }

        @Override
        public int compareTo(CoordinatePair other) {
            return Double.compare(this.x, other.x);
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }

            if (obj == this) {
                return true;
            }

            if (!(obj instanceof CoordinatePair)) {
                return false;
            }

            CoordinatePair rhs = (CoordinatePair) obj;
            return rhs.x == this.x && rhs.y == this.y;
        }

        @Override
        public int hashCode() {
            // Equal pairs have equal products, so this hash agrees with equals; for example, (2,
            // 0.5) gives 100. Distinct pairs can collide, such as (1, 4) and (4, 1).
            return (int) (x * y * 100.0);
        }
    }

    /**
     * Returns the arrays from the last getPlotValues call in input order, or null if no plot has
     * been built yet. The field itself is returned, so changes made through the list affect later
     * reads.
     */
    public List<double[]> getMeanAndLogTransformedPvalues() {
        return this.unSortedXvaluesAndLogTransformedPvalues;
    }
}
