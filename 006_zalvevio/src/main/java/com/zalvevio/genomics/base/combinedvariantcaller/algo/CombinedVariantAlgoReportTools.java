/*
 * Builds the error-model section of a variant-caller report from an ErrorContext, which supplies a
 * SiteModel for each actual symbol and quality score. The entry method first totals observed
 * counts for qualities 0 to 255 and trims the qualities after the last one with data. It then
 * derives an average error percentage per quality and plots that next to a count histogram. After
 * that it adds one frequency table of actual versus called bases for each block of ten qualities,
 * plus one for unknown quality when such counts exist. Symbol index -1 maps to the gap row or
 * column, and quality -1 to unknown quality.
 */
package com.zalvevio.genomics.base.combinedvariantcaller.algo;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.clc.datatypes.graph.AssociativeDataSeries;
import com.zalvevio.api.clc.datatypes.graph.AxisRange;
import com.zalvevio.api.clc.datatypes.graph.DataSeries;
import com.zalvevio.api.clc.datatypes.graph.FunctionPlot;
import com.zalvevio.api.clc.datatypes.graph.FunctionPlotImpl;
import com.zalvevio.api.clc.datatypes.graph.PlotAxisProperties;
import com.zalvevio.api.clc.datatypes.report.ReportCompositeElement;
import com.zalvevio.api.clc.datatypes.report.ReportGraphicsElement;
import com.zalvevio.api.clc.datatypes.report.ReportTextElement;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableColumnIdentifier;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableRowIdentifier;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.report.ReportElement;
import com.zalvevio.api.genomics.base.algo.variation.probabilistic.ErrorContext;
import com.zalvevio.api.genomics.base.algo.variation.probabilistic.SiteModel;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.math3.util.MathArrays;

public class CombinedVariantAlgoReportTools {

    /**
     * Every later step indexes arrays by quality value, so the quality axis must start at 0 and
     * rise by one. When no quality has counts, lastNotZeroCount is -1, the trimmed arrays are
     * empty, both plots are replaced by text and no range tables are built.
     */
    public static ReportElement createErrorModelReportElement(ErrorContext context, Activity activity, Algo algo) {
        activity.setProgress(0d);
        // Each value, cast to int, is also used in calculateCounts as an index into a 256-long
        // array, so the values must lie between 0 and 255.
        double[] qualityScoresAll = ArrayTools.createStepFilled(256, 0d, 1d);
        double[] countPerQualityFull = calculateCounts(context, qualityScoresAll);        
        int lastNotZeroCount = findLastGreaterThanZero(countPerQualityFull);
        
        // Keeps lastNotZeroCount + 1 entries; for example, if 41 is the highest quality with
        // counts, qualities 0 to 41 remain, including any zero-count qualities below 41.
        double[] countPerQuality = ArrayTools.getSubArray(countPerQualityFull, 0, lastNotZeroCount + 1);        
        double[] qualityScores = ArrayTools.getSubArray(qualityScoresAll, 0, lastNotZeroCount + 1);
            
        ReportCompositeElement errorModelElement = new ReportCompositeElement();
        errorModelElement.setCaption("Error model");

        ReportCompositeElement errorRatesElement = new ReportCompositeElement();
        errorRatesElement.setCaption("Error rates for quality categories");

        // Computed only over the trimmed qualities, so averageErrorFull has the same length as
        // qualityScores.
        double[] averageErrorFull = calculateErrors(context, qualityScores);
        
        int lastNotNaN = findLastNotNaN(averageErrorFull);
        
        if (lastNotNaN > -1){
            String errorPlotName = "Error rates for the different quality categories";
            String qualityScoresString = "Quality";
            String errorString = "Error (%)";
            String title = "Average";
            // Because averageErrorFull is already as long as the trimmed qualities, the effective
            // limit is lastNotNaN + 1, which drops trailing NaN estimates; NaNs in the middle stay
            // in the plot data.
            int limit = Math.min(lastNotZeroCount + 1, lastNotNaN + 1);
            double[] averageError = ArrayTools.getSubArray(averageErrorFull, 0, limit);
            
            ReportElement qualityVsErrorPlot = createQualityVsErrorPlot(errorPlotName, qualityScoresString, errorString,
                                ArrayTools.getSubArray(qualityScores, 0, limit), title, averageError, algo);
            errorRatesElement.addReportElement(qualityVsErrorPlot);
            
            // Counts the NaN estimates left inside the plotted range so the note can report how
            // many qualities have no bar.
            int noQualityNo = numberOfNaNs(averageError);
            if (noQualityNo > 0) {
                errorRatesElement.addReportElement(new ReportTextElement("Quality scores for which no error estimates are available are not shown (in total "
                        + noQualityNo + " quality scores)."));
            }
        }
        else {
            errorRatesElement.addReportElement(new ReportTextElement("Quality scores were not available for any reads."));
        }
        errorModelElement.addReportElement(errorRatesElement);

        ReportCompositeElement countsElement = new ReportCompositeElement();
        countsElement.setCaption("Qualities of examined sites");

        if (lastNotZeroCount > -1) {
            String countsString = "Counts";
            String countPlotName = "Distribution of the qualities of examined sites";
            String title = "Total";
            String qualityScoresString = "Quality";

            FunctionPlot qualityVsCountsPlot = createQualityVsCountsPlot(countPlotName, qualityScoresString, countsString,
                        qualityScores, title, countPerQuality,
                        algo);
            countsElement.addReportElement(new ReportGraphicsElement(qualityVsCountsPlot));
        }
        else {
            countsElement.addReportElement(new ReportTextElement("Count was zero for all known quality scores."));
        }
        errorModelElement.addReportElement(countsElement);
        
        // Each pair is an inclusive quality range; {-1, -1} marks the unknown-quality table and is
        // added first so it appears before the numbered ranges.
        List<int[]> limitPairs = new ArrayList<int[]>();
        if (noQualityCounts(context) > 0L) {
            limitPairs.add(new int[] {-1, -1});
        }
        
        // Ranges step by ten and the last one is clipped; with lastNotZeroCount = 23 the pairs are
        // 0-9, 10-19 and 20-23.
        for (int i = 0; i <= lastNotZeroCount; i = i + 10) {
            int[] pair = new int[2];
            pair[0] = i;
            pair[1] = Math.min(i + 9, lastNotZeroCount);
            limitPairs.add(pair);
        }
                
        for (int[] pair : limitPairs){
            ReportCompositeElement table = new ReportCompositeElement();
            if (pair[0] == -1 && pair[1] == -1) {
                table.setCaption("Estimated frequencies of actual to called bases (unknown quality scores)");                
            }
            else {
                table.setCaption("Estimated frequencies of actual to called bases (quality scores: " + pair[0] + "-" + pair[1] + ")");
            }

            // For the {-1, -1} pair the quality loop in createAverageErrorTable runs once, with
            // quality -1.
            Number[][] frequencyTable = createAverageErrorTable(context, pair);
            // The first title heads the legend column; the remaining six titles must follow the
            // table's column indices: called symbols 0 to 4 (A, C, G, T, N) and then the gap at
            // index 5.
            String[] columnTitles = new String[] {"Called (across):\nActual (below):", "A", "C", "G", "T", "N", "-"};
            List<ReportTableColumnIdentifier> columnIdentifiers = List.of(CombinedVariantAlgoReportIdentifiers.LEGEND,
                    CombinedVariantAlgoReportIdentifiers.A_COLUMN, CombinedVariantAlgoReportIdentifiers.C_COLUMN,
                    CombinedVariantAlgoReportIdentifiers.G_COLUMN, CombinedVariantAlgoReportIdentifiers.T_COLUMN,
                    CombinedVariantAlgoReportIdentifiers.N_COLUMN, CombinedVariantAlgoReportIdentifiers.DASH_COLUMN);
            String[] rowTitles = new String[] {"A", "C", "G", "T", "-"};
            List<ReportTableRowIdentifier> rowIdentifiers = List.of(CombinedVariantAlgoReportIdentifiers.A_ROW,
                    CombinedVariantAlgoReportIdentifiers.C_ROW, CombinedVariantAlgoReportIdentifiers.G_ROW,
                    CombinedVariantAlgoReportIdentifiers.T_ROW, CombinedVariantAlgoReportIdentifiers.DASH_ROW);
            ReportElement tableElement = ReportTools.createTable(columnTitles, rowTitles,
                        frequencyTable, CombinedVariantAlgoReportIdentifiers.AVERAGE_ERROR, columnIdentifiers, rowIdentifiers);
            table.addReportElement(tableElement);
            // Uses the JVM default locale, so digit grouping in the counts follows the running
            // system.
            NumberFormat formatter = NumberFormat.getInstance(Locale.getDefault());
            
            if (pair[0] >= 0) {
                long count = 0L;
                for (int i = pair[0]; i <= pair[1]; ++i) {
                    // Indexing by quality is valid because every range ends at or before
                    // lastNotZeroCount, the last index of countPerQuality.
                    count += (long) countPerQuality[i];
                }
                
                table.addReportElement(new ReportTextElement("Number of sequenced bases with quality scores "
                   + pair[0] + "-" + pair[1] + ": " + formatter.format(count)));
            }
            else {
                long count = 0L;
                // Same sum as noQualityCounts: actual symbols -1 to 3 at quality -1, counting
                // called symbols 0 to 4 only, so calls of the gap are left out.
                for (byte symbol = -1; symbol <= 3; ++symbol) {
                  
                    SiteModel model = context.getModel(symbol, -1);
                    if (model != null) {
                        for (byte calledSymbol = 0; calledSymbol <= 4; ++calledSymbol) {
                            count = (long) (count + model.getCount(calledSymbol));                        
                        }
                    }
                }
                
                table.addReportElement(new ReportTextElement("Number of sequenced bases with unknown quality scores: "
                    + formatter.format(count)));                
            }
            errorModelElement.addReportElement(table);
        }

        return errorModelElement;
    }

    /**
     * Wraps the trimmed qualities and error percentages in one histogram series, with the y range
     * built from the series maximum. All setup, including the history entry that refers to algo,
     * happens between startNoUndoBlock and endNoUndoBlock, which must stay paired.
     */
    private static ReportElement createQualityVsErrorPlot(String variantPlotName, String qualityScoresString, String errorString,
                                                          double[] qualityScores, String title, double[] error,
                                                          Algo algo) {
        FunctionPlotImpl qualityVsErrorPlot = new FunctionPlotImpl(variantPlotName);
        qualityVsErrorPlot.startNoUndoBlock();
        qualityVsErrorPlot.setName(variantPlotName);

        DataSeries dataSeries = new AssociativeDataSeries(title, qualityScoresString, errorString, qualityScores, error);
        qualityVsErrorPlot.addData(dataSeries);

        AxisRange yRange = AxisRange.createNiceBoundaryZeroStartNonEmptyRange(qualityVsErrorPlot.getGlobalMaxY());
        qualityVsErrorPlot.setAxisPropertiesY(PlotAxisProperties.begin().preferredRange(yRange).finish());
        qualityVsErrorPlot.setHistogram(true);

        HistoryEntry historyEntry = AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects(qualityVsErrorPlot,
                algo);
        qualityVsErrorPlot.addHistory(historyEntry);
        qualityVsErrorPlot.endNoUndoBlock();

        return new ReportGraphicsElement(qualityVsErrorPlot);
    }

    /**
     * Cell [row][column] is the percentage chance that actual base row is called as column,
     * averaged over the qualities in the inclusive range. Each quality is weighted by that row's
     * count at that quality. Example: qualities 10 and 11 with row counts 300 and 100 and
     * probabilities 0.02 and 0.06 give 100 * (0.02 * 300/400 + 0.06 * 100/400) = 3.0.
     */
    private static Number[][] createAverageErrorTable(ErrorContext context, int[] qualityLimits) {
        int minQuality = qualityLimits[0];
        int maxQuality = qualityLimits[1];
        int gapRowIndex = 4;
        int rowCount = gapRowIndex + 1;
        int gapColumnIndex = 5;
        int columnCount = gapColumnIndex + 1;
        Double[][] error = new Double[rowCount][columnCount];

        // error is calculated by across quality categories errors
        // -> getting the count for each count/quality category

        double[][] rowSums = new double[rowCount][maxQuality - minQuality + 1];

        // row sums
        for (int quality = minQuality; quality <= maxQuality; ++quality) {
            // Actual symbols 0 to 3 map to rows 0 to 3, and -1 maps to the gap row.
            for (byte actualSymbol = -1; actualSymbol <= 3; ++actualSymbol) {                
                SiteModel model = context.getModel(actualSymbol, quality);
                int row = actualSymbol == -1 ? gapRowIndex : (int) actualSymbol;
                
                // Called symbols run from -1 (gap column, read from delProbability) to 4, so
                // nucProbabilities must hold at least five entries.
                for (byte calledSymbol = -1; calledSymbol <= 4; ++calledSymbol) {
                    int column =  calledSymbol == -1 ? gapColumnIndex : (int) calledSymbol;
                    
                    if (model != null) {
                        double nucProbability = (calledSymbol == -1 ? model.delProbability : 
                            model.nucProbabilities[calledSymbol]);
                        
                        // Counts are added only where the matching probability is a number, so the
                        // weights and the averaged terms cover the same cells.
                        if (!Double.isNaN(nucProbability)) {
                            rowSums[row][quality - minQuality] = rowSums[row][quality - minQuality]
                                    + model.getCount(calledSymbol);                        
                        }
                    }
                    // Setting every cell to 0.0 during the first pass, even for null models, is
                    // required because the array holds boxed Doubles: the additions in the second
                    // pass would fail on null cells.
                    error[row][column] = 0.0;
                }
            }
        }

        for (int quality = minQuality; quality <= maxQuality; ++quality) {
            for (byte actualSymbol = -1; actualSymbol <= 3; ++actualSymbol) {
                SiteModel model = context.getModel(actualSymbol, quality);
                int row = actualSymbol == -1 ? gapRowIndex : (int) actualSymbol;

                for (byte calledSymbol = -1; calledSymbol <= 4; ++calledSymbol) {
                    int column = calledSymbol == -1 ? gapColumnIndex : (int) calledSymbol;

                    if (model != null) {
                        double nucProbability = calledSymbol == -1 ? model.delProbability : model.nucProbabilities[calledSymbol];
                        
                        if (!Double.isNaN(nucProbability)) {
                            // rowSums[row][q - minQuality] / sum(rowSums[row]) is that quality's
                            // share of the row's counts across the range, so the weights within a
                            // row add up to 1.
                            error[row][column] = error[row][column] + 100 * (nucProbability * rowSums[row][quality - minQuality] 
                                    / ArrayTools.sum(rowSums[row]));
                        }
                    }
                    else {
                        // A missing model adds nothing, leaving the cell at 0.0.
                        error[row][column] = error[row][column] + (double) 0;
                    }
                }
            }
        }
        return error;
    }

    /**
     * For each quality, averages the miscall probability (1 minus the probability of the correct
     * call) over actual bases A, C, G and T, weighting each base by its model's count for the
     * correct call. Example: A with count 900 and correct probability 0.99, and C with count 100
     * and 0.95, give 100 * (0.9 * 0.01 + 0.1 * 0.05) = 1.4.
     */
    private static double[] calculateErrors(ErrorContext context, double[] qualityScores) {
        double[] averageError = new double[qualityScores.length];
        double[] nucProbabilities = new double[4];
        double[] counts = new double[4];
        
        for (double qualityDouble : qualityScores) {
            // The quality is used directly as an index into averageError, so qualityScores must
            // run 0, 1, 2 and so on, as the trimmed caller array does.
            int quality = (int) qualityDouble;
            for (byte indx1 = 0; indx1 <= 3; ++indx1) {
                SiteModel model = context.getModel(indx1, quality);
                if (model != null) {
                    counts[indx1] = model.getCount(indx1);
                    nucProbabilities[indx1] = 1. - model.nucProbabilities[indx1];                    
                }
                else {
                    counts[indx1] = 0.;
                }                
            }

            double totalPerSymbol = ArrayTools.sum(counts);

            if (totalPerSymbol > 0.) {
                // Rescales the counts to weights summing to 1; scale returns a new array, which
                // the next quality overwrites entry by entry.
                counts = MathArrays.scale(1. / totalPerSymbol, counts);                  
                averageError[quality] = 100 * ArrayTools.sum(MathArrays.ebeMultiply(nucProbabilities, counts));
            }
            else {
                // Qualities with no correct-call counts get 0 rather than NaN, so NaN entries come
                // only from NaN probabilities in the models.
                averageError[quality] = 0.;
            }
        }
        return averageError;
    }

    /**
     * Same construction as the error plot, but it returns the plot itself, and the caller wraps it
     * in a graphics element.
     */
    private static FunctionPlot createQualityVsCountsPlot(String variantPlotName, String qualityScoresString, String countsString,
                                                          double[] qualityScores, String title, double[] counts, Algo algo) {
        FunctionPlot qualityVsCountPlot = new FunctionPlotImpl(variantPlotName);
        qualityVsCountPlot.startNoUndoBlock();
        qualityVsCountPlot.setName(variantPlotName);

        DataSeries dataSeries = new AssociativeDataSeries(title, qualityScoresString, countsString, qualityScores, counts);
        qualityVsCountPlot.addData(dataSeries);

        AxisRange yRange = AxisRange.createNiceBoundaryZeroStartNonEmptyRange(qualityVsCountPlot.getGlobalMaxY());
        qualityVsCountPlot.setAxisPropertiesY(PlotAxisProperties.begin().preferredRange(yRange).finish());
        qualityVsCountPlot.setHistogram(true);

        HistoryEntry historyEntry = AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects(qualityVsCountPlot, algo);
        qualityVsCountPlot.addHistory(historyEntry);
        qualityVsCountPlot.endNoUndoBlock();

        return qualityVsCountPlot;
    }

    /**
     * Total per quality is the sum, over actual symbols -1 to 3, of counts for called symbols 0 to
     * 4; called gaps (-1) are not counted.
     */
    private static double[] calculateCounts(ErrorContext context, double[] qualityScores) {
        double[] counts = new double[qualityScores.length];
        
        double totalIndividualQuality;
        
        for (double qualityDouble : qualityScores){
            totalIndividualQuality = 0;
            int quality = (int) qualityDouble;
            for (byte symbol = -1; symbol <= 3; ++symbol) {
                SiteModel model = context.getModel(symbol, quality);
                
                if(model != null) {
                    for (byte calledSymbol = 0; calledSymbol <= 4; ++calledSymbol) {
                        totalIndividualQuality = totalIndividualQuality + model.getCount(calledSymbol);
                    }
                }
            }
            // Indexed by the quality value, which only works because the qualities start at 0 and
            // run up to qualityScores.length - 1.
            counts[quality] = counts[quality] + totalIndividualQuality;
        }
        return counts;
    }
        
    /**
     * Returns -1 when no entry is positive; callers use -1 to choose the text messages instead of
     * the plots and range tables.
     */
    private static int findLastGreaterThanZero(double[] values) {
        int lastIndex = -1;
        for (int i = 0; i < values.length; ++i) {
            if(values[i] > 0.) {
                lastIndex = i;
            }
        }
        return lastIndex;
    }
    
    /**
     * Returns -1 when every entry is NaN or the array is empty.
     */
    private static int findLastNotNaN(double[] values) {
        int lastNotNaN = -1;
        for (int i = 0; i < values.length; ++i) {
            if(!Double.isNaN(values[i])) {
                 lastNotNaN = i;
            }
         }
         return lastNotNaN;
    }
    
    private static int numberOfNaNs(double[] values) {
        int count = 0;
        for (double value : values) {
            if (Double.isNaN(value)) {
                ++count;
            }
        }
         return count;        
    }
    
    /**
     * Sums called symbols 0 to 4 over the quality -1 models; any positive result adds the
     * unknown-quality table in front of the range tables.
     */
    private static long noQualityCounts(ErrorContext context) {
        long result = 0L;
        for (byte i = -1; i < 4; ++i) {
            SiteModel model = context.getModel(i, -1);
            if (model == null) {
                continue;
            }
            for (byte j = 0; j < 5; ++j) {
                result = (long) (result + model.getCount(j));
            }
        }
        return result;
    }
}
