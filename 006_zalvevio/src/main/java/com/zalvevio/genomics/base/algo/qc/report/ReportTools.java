/*
 * Turns frequency distributions from quality control analysis into report tables and function
 * plots. createRowMap and createRowMapWithBins build sorted row maps from the union of all source
 * elements. Once more than 500 rows remain after the first 100, they either keep only every nth
 * row or sum values into bins, and they set the caller's MutableBoolean when output is partial.
 * The step comes from calculateEveryNthRowToOutput. fillColumn then fills data columns of a plain
 * row map, and createTableElement wraps the rows in a structured table element.
 * createFunctionPlotElement feeds each distribution through a LinearValuator into a data series,
 * shifting zero-based elements or counts to one-based first.
 */
package com.zalvevio.genomics.base.algo.qc.report;

import com.zalvevio.api.base.math.FrequencyDistribution;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.clc.datatypes.graph.AxisRange;
import com.zalvevio.api.clc.datatypes.graph.DataSeries;
import com.zalvevio.api.clc.datatypes.graph.DataSeriesTools;
import com.zalvevio.api.clc.datatypes.graph.FunctionPlot;
import com.zalvevio.api.clc.datatypes.graph.FunctionPlotImpl;
import com.zalvevio.api.clc.datatypes.graph.PlotAxisProperties;
import com.zalvevio.api.clc.datatypes.report.ReportCompositeElement;
import com.zalvevio.api.clc.datatypes.report.ReportGraphicsElement;
import com.zalvevio.api.clc.datatypes.report.ReportStructuredTableElement;
import com.zalvevio.api.clc.datatypes.report.ReportTextElement;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableColumnIdentifier;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.report.identifier.ReportElementIdentifier;
import com.zalvevio.genomics.base.algo.qc.analysis.DistributionPerReadType;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.commons.lang3.mutable.MutableBoolean;

/**
 * Methods used in the reports of the QualityControl but not in other report part
 */
public class ReportTools {
    /**
     * Maximum number of rows on sequence based data tables in the report.
     */
    public static final int MAX_ROWS_IN_QC_TABLE = 500;

    /**
     * First base in the sequence which will be shown if a full tables has to be shown
     */
    private static final int OUTPUT_FIRST_N_ROWS_IN_QC_TABLE = 100;

    /**
     * Maximum number of rows shown for nth bases above OUTPUT_FIRST_N_ROWS_IN_QC_TABLE
     */
    public static final int MAX_ROWS_FOR_NTH_OUTPUT_IN_TABLE = 400;

    /**
     * Maximum number of digits that MAX_ROWS_FOR_NTH_OUTPUT_IN_TABLE value has.
     */
    private static final int NUMBER_OF_DIGITS_IN_MAX_ROWS_VALUE = (int) (Math.floor(Math.log10(MAX_ROWS_FOR_NTH_OUTPUT_IN_TABLE)) + 1);

    /**
     * Candidate steps between output rows when a table is too long to be shown in full.
     */
    public static final int[] ROW_INDEXES_IN_QC_TABLE = new int[]{5, 10, 25};

    //Calculator for the data series (histograms, function plots etc)

    static class LinearValuator implements DataSeriesTools.Valuator {

        /**
         * Added after scaling and normalization; kept unchanged when createFunctionPlotElement
         * builds shifted copies of a valuator.
         */
        private double constant;
        /**
         * Multiplies the raw count before any division by the denominator.
         */
        private double factor;
        /**
         * Optional; when null, no normalization happens, otherwise the count is divided by this
         * distribution's count at the same element.
         */
        private FrequencyDistribution denominatorDistribution;

        /**
         * (factor * FrequencyDistribution(elem) / denominatorDistribution(elem)) + constant
         *
         * @param constant                  to add to the each value
         * @param factor                    multiplied with each count
         * @param denominatorDistribution   used for normalization
         */
        LinearValuator(double constant, double factor, FrequencyDistribution denominatorDistribution) {
            this.constant = constant;
            this.factor = factor;
            this.denominatorDistribution = denominatorDistribution;
        }

        /**
         * A zero count returns 0 before the denominator is consulted, so empty elements never
         * become NaN. For example, factor 100, count 5, denominator count 20 and constant 0 give
         * 100*5/20+0 = 25.
         */
        @Override
        public double valueOf(long element, long count) {
            if (count == 0) {
                return 0;
            }
            double ret = factor * count;

            if (denominatorDistribution != null) {
                long denominator = denominatorDistribution.getCount(element);

                // A nonzero count over a zero denominator yields NaN instead of performing the
                // division.
                if (denominator == 0) {
                    return Double.NaN;
                }

                ret = ret / denominator;
            }

            return ret + constant;
        }
    }
    /**
     * Builds one distribution whose element i holds the requested percentile of the i-th input
     * distribution. A null percentile is stored as 0, so every index gets an entry.
     */
    static FrequencyDistribution getPercentileDistribution(List<FrequencyDistribution> freqDists, double percentile) {
        FrequencyDistribution percDist = new FrequencyDistribution();

        for (int i = 0; i < freqDists.size(); i++) {
            Long perc = freqDists.get(i).getPercentile(percentile);
            percDist.add(i, perc == null ? 0L : perc);
        }

        return percDist;
    }

    /**
     * The same composite instance is added to every non-null parent, and null parents are skipped.
     * With no parents the element is built but attached nowhere.
     */
    static void appendEmptyReport(String reportTitle, String explanation, ReportCompositeElement... report) {
        ReportCompositeElement result = new ReportCompositeElement();
        result.setCaption(reportTitle);
        result.addReportElement(new ReportTextElement(explanation));
        for (ReportCompositeElement rce : report) {
            if (rce != null) {
                rce.addReportElement(result);
            }
        }
    }

    /**
     * Each false flag shifts the matching value up by one. With both flags false, element 0 with
     * count 5 becomes element 1 with count 6.
     */
    static FrequencyDistribution toOneBasedFrequencyDistribution(FrequencyDistribution fd, boolean elementsZeroBased, boolean countsZeroBased) {
        FrequencyDistribution retFd = new FrequencyDistribution();

        for (FrequencyDistribution.Entry entry : fd) {
            long element = entry.getElement();
            long count = entry.getCount();

            retFd.add(elementsZeroBased ? element : element + 1, countsZeroBased ? count : count + 1);
        }

        return retFd;
    }

    /**
     * Single-source form of the method below.
     */
    static Map<Long, Object[]> createRowMap(int columnCount, int strataColumnIdx, boolean isZeroBasedStrata, FrequencyDistribution strataSource, MutableBoolean hasPartialInfo) {
        return createRowMap(columnCount, strataColumnIdx, isZeroBasedStrata, CreateList.of(strataSource), hasPartialInfo);
    }

    /**
     * Rows are keyed by the raw element so fillColumn can look counts up directly, while the
     * strata column shows the possibly shifted value. Example: 1000 distinct elements give
     * calculateEveryNthRowToOutput(900) = 5, so values 1 to 100 are all kept and above that only
     * multiples of 5 stay.
     */
    static Map<Long, Object[]> createRowMap(int columnCount, int strataColumnIdx, boolean strataZeroBased, List<FrequencyDistribution> strataSources, MutableBoolean hasPartialInfo) {
        Map<Long, Object[]> rowMap = new TreeMap<>();
        Set<Long> elements = new TreeSet<>();

        for (FrequencyDistribution fd : strataSources) {
            elements.addAll(fd.elementSet());
        }

        // The first 100 rows are always shown, so only the rest counts toward thinning. Fewer than
        // 100 elements give a negative argument, which still returns step 1.
        int outputEveryNthRow = calculateEveryNthRowToOutput(elements.size() - OUTPUT_FIRST_N_ROWS_IN_QC_TABLE);

        if (outputEveryNthRow != 1) {
            hasPartialInfo.setTrue();
        }

        for (Long element : elements) {
            long elementValue = strataZeroBased ? element : element + 1;

            // Only values above the first 100 are thinned.
            if (elementValue > OUTPUT_FIRST_N_ROWS_IN_QC_TABLE && elementValue % outputEveryNthRow != 0) {
                continue;
            }

            Object[] row = new Object[columnCount];
            row[strataColumnIdx] = elementValue;
            rowMap.put(element, row);
        }
        return rowMap;
    }

    /**
     * Unlike createRowMap, dropped rows are not lost: their values are summed into bins of
     * binLength. The label goes into column 0, and each source i writes its count and value into
     * columns 2i+1 and 2i+2. columnCount must therefore be at least twice the source count plus
     * one.
     */
    static Map<Long, Object[]> createRowMapWithBins(int columnCount, int strataColumnIdx, boolean strataZeroBased, List<FrequencyDistribution> strataSources, List<LinearValuator> freqDistValuators, MutableBoolean hasPartialInfo) {
        Set<Long> elements = new TreeSet<>();

        for (FrequencyDistribution fd : strataSources) {
            elements.addAll(fd.elementSet());
        }

        int binLength = calculateEveryNthRowToOutput(elements.size() - OUTPUT_FIRST_N_ROWS_IN_QC_TABLE);

        // Short tables need no binning, so the plain row map is returned unchanged.
        if (binLength == 1) {
            return createRowMap(columnCount, strataColumnIdx, strataZeroBased, strataSources, hasPartialInfo);
        }

        hasPartialInfo.setTrue();
        Map<Long, Object[]> rowMap = new TreeMap<>();
        int fdIndex = 1;
        // Declared outside the source loop, so its value carries over from one source to the next.
        boolean isUpdateRowRange = true;

        for (int i = 0; i < strataSources.size(); i++) {
            FrequencyDistribution fd = strataSources.get(i);
            DataSeriesTools.Valuator valuator = freqDistValuators.get(i);

            int rowFromRange = 0;
            int rowToRange = Integer.MAX_VALUE;
            double value = 0;
            long count = 0;

            for (Long element : fd.elementSet()) {
                long elementValue = strataZeroBased ? element : element + 1;
                long countOutput = fd.getCount(elementValue);
                double valuatorValue = valuator.valueOf(elementValue, countOutput);

                // Values below the first 100 are registered as single rows and force a new bin
                // range for the next larger value.
                if (elementValue < OUTPUT_FIRST_N_ROWS_IN_QC_TABLE) {
                    registerValue(valuatorValue, countOutput, elementValue, elementValue, columnCount, fdIndex, rowMap);
                    isUpdateRowRange = true;
                    continue;
                }

                // Reaching or passing the current bin end flushes the accumulated sums and starts
                // a fresh range.
                if (elementValue >= rowToRange) {
                    registerValue(value, count, rowFromRange, rowToRange, columnCount, fdIndex, rowMap);
                    value = 0;
                    count = 0;
                    isUpdateRowRange = true;
                }

                if (isUpdateRowRange) {
                    // Example: binLength 500 and elementValue 1234 give floor(1235/500)*500 =
                    // 1000, so the bin spans 1000 to 1499.
                    rowFromRange = (int) (Math.floor((double) (elementValue + 1) / binLength) * binLength);
                    rowToRange = rowFromRange + binLength - 1;
                    isUpdateRowRange = false;
                }

                value = value + valuatorValue;
                count = count + countOutput;
            }

            // Flushes the last open bin. When nothing accumulated, registerValue drops it because
            // the count is 0.
            registerValue(value, count, rowFromRange, rowToRange, columnCount, fdIndex, rowMap);
            fdIndex = fdIndex + 2;
        }

        return rowMap;
    }

    /**
     * Rows are keyed by the bin start, so several sources writing the same bin share one row.
     */
    private static void registerValue(double value, long count, long rowFromRange, long rowToRange, int columnCount, int fdIndex, Map<Long, Object[]> rowMap) {
        if (count == 0) {
            return;
        }

        Long rowValue = (long) rowFromRange;
        // A single value is labelled "42", and a range is labelled "[1000 - 1499]".
        String rowName = rowFromRange == rowToRange ? Long.toString(rowFromRange) : "[" + Long.toString(rowFromRange) + " - " + Long.toString(rowToRange) + "]";
        Object[] row;

        if (rowMap.containsKey(rowValue)) {
            row = rowMap.get(rowValue);
        } else {
            row = new Object[columnCount];
            row[0] = rowName;

            // New rows start with Integer 0 in odd (count) columns and Double 0 in even (value)
            // columns, so a source with no data in that bin shows zeros.
            for (int j = 1; j < columnCount; j++) {
                if (j % 2 == 0) {
                    row[j] = 0d;
                } else {
                    row[j] = 0;
                }
            }
        }

        row[fdIndex] = count;
        row[fdIndex + 1] = value;
        rowMap.put(rowValue, row);
    }

    /**
     * Returns 1 for 500 rows or fewer. Otherwise it tries steps 5, 10 and 25. A row count with
     * more digits than 400 is scaled down to three digits, with the step multiplied to match. The
     * step giving the most rows below 400 wins, and 1 is returned if no candidate qualifies.
     */
    public static int calculateEveryNthRowToOutput(int numberOfRows) {
        int outputEveryNthRow = 1;

        // Short tables are output in full
        if (numberOfRows <= MAX_ROWS_IN_QC_TABLE) {
            return outputEveryNthRow;
        }

        int maxOutputRowsPossible = 0;

        for (int rowIndex : ROW_INDEXES_IN_QC_TABLE) {
            // Example with 100000 rows: step 5 gives 20000 rows (5 digits), scaled by 100 to 200
            // rows with step 500. Step 10 gives 100, and step 25 scales to 400, which is not below
            // the limit, so the result is 500.
            int numberOfRowsToOutput = (int) Math.ceil((double) numberOfRows / rowIndex);
            int numberOfDigitsInNumberOfRowsToOutput = (int) (Math.floor(Math.log10(numberOfRowsToOutput)) + 1);
            int scaleFactor = 1;

            if (numberOfRowsToOutput > MAX_ROWS_FOR_NTH_OUTPUT_IN_TABLE) {
                if (numberOfDigitsInNumberOfRowsToOutput > NUMBER_OF_DIGITS_IN_MAX_ROWS_VALUE) {
                    scaleFactor = (int) Math.pow(10, numberOfDigitsInNumberOfRowsToOutput - NUMBER_OF_DIGITS_IN_MAX_ROWS_VALUE);
                    numberOfRowsToOutput = (int) Math.ceil((double) numberOfRowsToOutput / scaleFactor);
                }
            }

            // Candidates must stay strictly below 400 rows. On equal counts the earlier, smaller
            // step is kept.
            if (numberOfRowsToOutput < MAX_ROWS_FOR_NTH_OUTPUT_IN_TABLE && numberOfRowsToOutput > maxOutputRowsPossible) {
                outputEveryNthRow = rowIndex * scaleFactor;
                maxOutputRowsPossible = numberOfRowsToOutput;
            }
        }

        return outputEveryNthRow;
    }

    /**
     * Each row key is treated as the element to look up, so the map should come from createRowMap.
     * A count is incremented before storing or valuation when dataZeroBased is false.
     */
    static void fillColumn(Map<Long, Object[]> rowMap, int dataColumnIdx, boolean dataZeroBased, FrequencyDistribution data, DataSeriesTools.Valuator valuator) {
        if (valuator == null) {
            for (Map.Entry<Long, Object[]> entry : rowMap.entrySet()) {
                long element = entry.getKey();
                Object[] row = entry.getValue();
                long count = data.getCount(element);
                row[dataColumnIdx] = dataZeroBased ? count : count + 1;
            }
        } else {
            for (Map.Entry<Long, Object[]> entry : rowMap.entrySet()) {
                long element = entry.getKey();
                Object[] row = entry.getValue();
                long count = data.getCount(element);
                row[dataColumnIdx] = valuator.valueOf(element, dataZeroBased ? count : count + 1);
            }
        }
    }

    /**
     * The explanation, if any, precedes the table, and row order follows the collection's
     * iteration order. Each array is wrapped by Arrays.asList rather than copied element by
     * element.
     */
    static ReportCompositeElement createTableElement(String reportCaption, String explanation, List<String> columnNames, Collection<Object[]> rows, ReportElementIdentifier identifier, List<ReportTableColumnIdentifier> columnIdentifiers) {
        ReportCompositeElement result = new ReportCompositeElement();
        result.setCaption(reportCaption);

        if (explanation != null) {
            result.addReportElement(new ReportTextElement(explanation));
        }

        List<List<Object>> table = rows.stream()
                .map(Arrays::asList)
                .collect(Collectors.toList());

        result.addReportElement(ReportStructuredTableElement.builder(identifier, table)
                .withColumnNames(columnNames)
                .withColumnIdentifiers(columnIdentifiers)
                .build());
        return result;
    }

    /**
     * Uses the caption as the plot title too.
     */
    static ReportCompositeElement createFunctionPlotElement(final boolean isHistogram, String caption, String explanation, String xTitle, String yTitle, AxisRange xRange, AxisRange yRange, boolean xZeroBased, boolean yZeroBased, List<String> seriesNames, List<FrequencyDistribution> freqDists, List<LinearValuator> valuators, HistoryEntry historyEntry, ReportElementIdentifier identifier) {
        return createFunctionPlotElement(isHistogram, caption, caption, explanation, xTitle, yTitle, xRange, yRange, xZeroBased, yZeroBased, seriesNames, freqDists, valuators, historyEntry, identifier);
    }

    /**
     * Builds a plot with one series per distribution; seriesNames and valuators are indexed in
     * parallel with freqDists. Unlike createTableElement, the explanation comes after the graphic.
     */
    static ReportCompositeElement createFunctionPlotElement(final boolean isHistogram, String caption, String plotTitle, String explanation, String xTitle, String yTitle, AxisRange xRange, AxisRange yRange, boolean xZeroBased, boolean yZeroBased, List<String> seriesNames, List<FrequencyDistribution> freqDists, List<LinearValuator> valuators, HistoryEntry historyEntry, ReportElementIdentifier identifier) {

        if (valuators == null) {
            // Without valuators each series uses factor 1, constant 0 and no denominator, so
            // values equal raw counts.
            valuators = freqDists.stream().map(f -> new LinearValuator(0, 1, null)).collect(Collectors.toList());
        } else if (!xZeroBased || !yZeroBased) {
            // Denominator distributions are shifted the same way as the data, so the lookup in
            // valueOf uses matching elements. Valuators without a denominator are reused as they
            // are.
            valuators = valuators.stream()
                    .map(v -> v.denominatorDistribution == null ? v : new LinearValuator(v.constant, v.factor, toOneBasedFrequencyDistribution(v.denominatorDistribution, xZeroBased, yZeroBased)))
                    .collect(Collectors.toList());
        }

        long globalMinX = Long.MAX_VALUE;
        long globalMaxX = Long.MIN_VALUE;
        // A given range fixes the x bounds, rounded outward to whole elements. Otherwise the
        // bounds come from the data minimum and maximum, shifted by one for one-based x.
        if (xRange != null) {
            globalMinX = (long) Math.floor(xRange.getMin());
            globalMaxX = (long) Math.ceil(xRange.getMax());
        } else {

            for (FrequencyDistribution freqDist : freqDists) {
                globalMinX = Math.min(globalMinX, freqDist.getMin());
                globalMaxX = Math.max(globalMaxX, freqDist.getMax());
            }

            if (!xZeroBased) {
                globalMinX++;
                globalMaxX++;
            }
        }

        FunctionPlot plot = new FunctionPlotImpl(plotTitle);
        plot.setHistogram(isHistogram);
        // All plot edits up to endNoUndoBlock are grouped inside this block.
        plot.startNoUndoBlock();

        if (xRange != null) {
            plot.setAxisPropertiesX(PlotAxisProperties.begin().preferredRange(xRange).finish());
        }
        if (yRange != null) {
            plot.setAxisPropertiesY(PlotAxisProperties.begin().preferredRange(yRange).finish());
        }

        for (int i = 0; i < freqDists.size(); i++) {
            // Both zero-based flags true means the distribution is used as it is; otherwise a
            // shifted copy is plotted.
            FrequencyDistribution fd = xZeroBased && yZeroBased ? freqDists.get(i) : toOneBasedFrequencyDistribution(freqDists.get(i), xZeroBased, yZeroBased);
            DataSeries ds = isHistogram ?
                    DataSeriesTools.getHistogramDataSeriesFor(fd, globalMinX, globalMaxX, 101, valuators.get(i), seriesNames.get(i), xTitle, yTitle, true)
                    :
                    DataSeriesTools.getDataSeriesFor(fd, globalMinX, globalMaxX, valuators.get(i), seriesNames.get(i), xTitle, yTitle);
            plot.addData(ds);
        }
        // Default axis ranges are set only after all series are added, since they start at zero
        // and extend to the plot's largest value.
        if (xRange == null) {
            AxisRange defaultXRange = AxisRange.createNiceBoundaryZeroStartNonEmptyRange(plot.getGlobalMaxX());
            plot.setAxisPropertiesX(PlotAxisProperties.begin().preferredRange(defaultXRange).finish());
        }
        if (yRange == null) {
            AxisRange defaultYRange = AxisRange.createNiceBoundaryZeroStartNonEmptyRange(plot.getGlobalMaxY());
            plot.setAxisPropertiesY(PlotAxisProperties.begin().preferredRange(defaultYRange).finish());
        }

        if (historyEntry != null) {
            plot.addHistory(historyEntry);
        }

        plot.setName(caption);
        plot.endNoUndoBlock();

        ReportCompositeElement result = new ReportCompositeElement();
        result.setCaption(caption);
        result.addReportElement(new ReportGraphicsElement(identifier, plot));

        if (explanation != null) {
            result.addReportElement(new ReportTextElement(explanation));
        }

        return result;
    }

    /**
     * Returns a suffix naming the read types only when there is more than one. For example, two
     * types A and B give " in A / B", while one type gives "".
     */
    static String getExplanation(DistributionPerReadType distributions) {
        return distributions.size() > 1 ?
                " in " + distributions.keySet().stream()
                        .<String>map(type -> type.toString())
                        .collect(Collectors.joining(" / "))
                : "";
    }
}
