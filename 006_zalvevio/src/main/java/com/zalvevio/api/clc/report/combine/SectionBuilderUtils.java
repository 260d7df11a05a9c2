package com.zalvevio.api.clc.report.combine;

import com.zalvevio.api.base.math.FrequencyDistribution;
import com.zalvevio.api.base.math.misc.DoubleDouble;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.math.settheory.PartialFunction;
import com.zalvevio.api.base.math.settheory.SetTheoryTools;
import com.zalvevio.api.base.tools.ColorTools;
import com.zalvevio.api.base.util.MathArrayTools;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.datatypes.graph.AbstractPlot;
import com.zalvevio.api.clc.datatypes.graph.AssociativeDataSeries;
import com.zalvevio.api.clc.datatypes.graph.BoxPlot;
import com.zalvevio.api.clc.datatypes.graph.CombinedReportBoxPlot;
import com.zalvevio.api.clc.datatypes.graph.DataSeries;
import com.zalvevio.api.clc.datatypes.graph.HistogramDataSeries;
import com.zalvevio.api.clc.datatypes.graph.Plot;
import com.zalvevio.api.clc.datatypes.report.ReportGraphicsElement;
import com.zalvevio.api.clc.datatypes.report.ReportStructuredTableElement;
import com.zalvevio.api.clc.datatypes.report.table.NullType;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableCell;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableColumnIdentifier;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableRowIdentifier;
import com.zalvevio.api.clc.graphics.graph.boxplot.BoxPlotCommons;
import com.zalvevio.api.clc.graphics.table.DefaultTableDisplayConstants;
import com.zalvevio.api.clc.math.basicstats.PlotSummaryCalculatorTools;
import com.zalvevio.api.clc.report.builder.ReportCompositeElementBuilder;
import com.zalvevio.api.clc.report.builder.ReportGraphicsElementBuilder;
import com.zalvevio.api.clc.report.builder.ReportTableElementBuilder;
import com.zalvevio.api.clc.report.builder.ReportTextElementBuilder;
import com.zalvevio.api.clc.report.combine.transpose.TransposedColumnData;
import com.zalvevio.api.clc.report.combine.transpose.TransposedElementData;
import com.zalvevio.api.clc.report.combine.transpose.TransposedSectionData;
import com.zalvevio.api.clc.report.outlier.CombinedReportOutlierTools;
import com.zalvevio.api.clc.report.query.ReportQuerying;
import com.zalvevio.api.clc.report.query.ReportQueryingNotStructuredTableException;
import com.zalvevio.api.clc.report.query.ReportTableCellQuerying;
import com.zalvevio.api.clc.report.query.ReportTableQuerying;
import com.zalvevio.api.free.datatypes.report.Report;
import com.zalvevio.api.free.datatypes.report.ReportElement;
import com.zalvevio.api.free.datatypes.report.identifier.ReportElementIdentifier;
import com.zalvevio.api.free.datatypes.report.identifier.ReportIdentifier;
import com.zalvevio.api.genomics.base.report.SampleIdentifier;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.DoubleStream;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.math3.stat.StatUtils;

/**
 * Utils class for a {@link SectionBuilder}
 */
public final class SectionBuilderUtils {

    /**
     * Summary rows use a shade darker than the table's dark row background so they stand apart
     * from sample rows.
     */
    public static final Color SUMMARY_COLOR = ColorTools.getDarker(DefaultTableDisplayConstants.ROW_BACKGROUND_DARK);

    public static final Color PROBLEM_COLOR = new Color(254, 169, 252);

    public static final Color OUTLIER_COLOR = new Color(249, 230, 102);

    public static final Color PROBLEM_OUTLIER_COLOR = new Color(255, 109, 140);

    /**
     * Group 2 is the interval end of an identifier built by getIntervalColumnIdentifier.
     */
    private static final Pattern PATTERN_IDENTIFIER = Pattern.compile("combined\\.([\\d]*)\\.([\\d]*)");

    private static final Pattern PATTERN_STRING = Pattern.compile(".*([\\d]+).* \\- ([\\d]+).*");

    /**
     * A whitespace character followed by a word holding at least one lower-case letter;
     * all-capital words such as "GC" don't match and keep their case.
     */
    private static final Pattern PATTERN_WORDS = Pattern.compile("\\s\\S*\\p{javaLowerCase}\\S*");

    private static final String TABLE_DATA = "tableData";

    private static final int INTERVAL_SIZE = 10;

    /**
     * Eleven boundaries, 0, 10, ..., 100; INTERVAL_SIZE is both the step and the number of steps.
     */
    static final int[] INTERVALS = IntStream.rangeClosed(0, INTERVAL_SIZE).map(i -> i * INTERVAL_SIZE).toArray();

    private static final String SINGLE_SAMPLE_ANNOTATION = "single_sample_key";

    public static final String OUTLIERS_IDENTIFIER_SUFFIX = ".outliers";

    public static final String OUTLIER_LIST_SEPARATOR = ", ";

    private SectionBuilderUtils() {
    }

    /**
     * Get the first section builder key that applies to the report.
     *
     * @param report the report to get the {@link SectionBuilder} key for
     * @return the first section builder key applying to the report, or null if the report has no identifier or no key
     *         applies
     */
    public static String tryGetSectionBuilderKey(Report report) {
        ReportIdentifier identifier = report.getIdentifier();
        if (identifier == null) {
            return null;
        }
        // "First" means first in the returned set's iteration order.
        final Set<String> sectionBuilderKeys = SectionBuilderRegistry.getSectionBuilderKeysApplyingTo(identifier);
        if (sectionBuilderKeys.isEmpty()) {
            return null;
        } else {
            // Pick the first one
            return sectionBuilderKeys.iterator().next();
        }
    }

    /**
     * Method to check if the {@link SectionBuilder} is possible
     *
     * @param report         {@link Report}
     * @param includeName    boolean value true if name shall be used for the error message
     * @return String with the error message or null if report type is supported
     */
    public static String validateReportIsSupported(
            final Report report,
            final boolean includeName) {

        String sectionBuilderKey = tryGetSectionBuilderKey(report);
        // Any report without a builder key, including one without an identifier, counts as
        // unsupported.
        if (sectionBuilderKey == null) {
            final StringBuilder msgBuilder = new StringBuilder();
            msgBuilder.append("Report ");
            if (includeName) {
                msgBuilder.append(report.getName()).append(" ");
            }
            msgBuilder.append("is not supported");
            return msgBuilder.toString();
        }
        return null;
    }

    /**
     * Convert a caption to sentence case.
     *
     * @param s the caption
     * @return the caption in sentence case
     */

    public static String toSentenceCase(String s) {
        // Remove all white spaces in the ends
        s = s.trim();
        // Replace the first letter as a capital letter (not removing other caps)
        final StringBuilder sb = new StringBuilder(s);
        // A caption that is blank after trimming makes substring(0, 1) throw
        // StringIndexOutOfBoundsException.
        sb.replace(0, 1, s.substring(0, 1).toUpperCase());
        // Find the following words containing lower case letters and make their first character lower case
        final Matcher matcher = PATTERN_WORDS.matcher(s);
        // A match starts at the whitespace, so start + 1 is the word's first letter. "Read Length
        // GC Content" becomes "Read length GC content". Matching runs on the trimmed string while
        // sb is edited; positions stay aligned since each edit swaps one character for one.
        while (matcher.find()) {
            int start = matcher.start();
            sb.setCharAt(start + 1, Character.toLowerCase(sb.charAt(start + 1)));
        }
        return sb.toString();
    }

    /**
     * Add an annotation to the {@link Report} for each section builder key, with the samples that were used for it.
     *
     * @param report                   the sub report to add samples to
     * @param perSectionBuilderSamples for each section builder key that applies to this report, the samples that were
     *                                 found for that section builder
     */
    public static void addUsedSamplesAnnotation(
            final Report report,
            final Collection<Pair<String, Set<SampleIdentifier>>> perSectionBuilderSamples) {

        for (final Pair<String, Set<SampleIdentifier>> pair : perSectionBuilderSamples) {

            final String sectionBuilderKey = pair.left();

            final Set<SampleIdentifier> sectionSamples = pair.right();

            // Prepare the list of SampleIdentifiers, for the case where the
            // report we are adding from is a combined report and already have
            // the samples used in the report.
            List<SampleIdentifier> samplesForAnnotation = getSamplesForAnnotation(sectionBuilderKey, sectionSamples);
            // Each key gets its own annotation, so one report can record different samples per
            // section builder.
            report.addAnnotation(sectionBuilderKey, samplesForAnnotation);
        }
    }

    /**
     * The goal is to add a list of all used samples for this combined report as annotation so it can be combined
     * further. So if the report we are including is a combined report itself, we try and use the samples used in the
     * sub reports instead.
     *
     * @param sectionBuilderKey the section builder key that applies to the report
     * @param sectionSamples    the samples that were found for that section builder
     * @return the samples to put in the annotation
     */
    public static List<SampleIdentifier> getSamplesForAnnotation(
            final String sectionBuilderKey,
            final Collection<? extends SampleIdentifier> sectionSamples) {

        // Samples whose report already carries this key's annotation are replaced by the samples
        // listed there, so combining repeatedly still records the underlying samples. The list can
        // hold repeats; getUsedSamplesFromAnnotation reads it back into a LinkedHashSet, keeping
        // first-seen order.
        List<SampleIdentifier> result = new ArrayList<>();
        for (SampleIdentifier sectionSample : sectionSamples) {
            Report sectionSampleReport = sectionSample.getReport();
            Set<SampleIdentifier> samplesFromReport = getUsedSamplesFromAnnotation(sectionSampleReport, sectionBuilderKey);
            if (!samplesFromReport.isEmpty()) {
                result.addAll(samplesFromReport);
            } else {
                result.add(sectionSample);
            }
        }
        return result;
    }

    /**
     * Get the samples that this section is based on
     *
     * @param report report on which to find annotation
     * @param key    the key for the {@link SectionBuilder}
     * @return The set of already used samples, the empty set if no samples were used.
     */

    public static Set<SampleIdentifier> getUsedSamplesFromAnnotation(Report report, String key) {

        final Set<SampleIdentifier> usedSamples = new LinkedHashSet<>();
        final Object annotation = report.getAnnotation(key);
        if (annotation == null) {
            // No samples added
        } else if (annotation instanceof List<?>) {
            final List<?> list = (List<?>) annotation;
            for (final Object o : list) {
                if (o instanceof SampleIdentifier) {
                    usedSamples.add((SampleIdentifier) o);
                } else {
                    // The annotation must be a List holding only SampleIdentifier; anything else
                    // throws instead of being ignored.
                    throw new IllegalStateException("Expected the list annotation to contain only SampleIdentifiers, but found a " + o.getClass().getSimpleName());
                }
            }
        } else {
            throw new IllegalStateException("Expected to find a list annotation, but found a " + annotation.getClass().getSimpleName() + " instead");
        }

        return usedSamples;
    }

    /**
     * Add an annotation to this report specifying that it only has one sample
     *
     * @param report Report on which to add annotation
     */
    public static void addSingleSampleAnnotation(Report report) {
        report.addAnnotation(SINGLE_SAMPLE_ANNOTATION, true);
    }

    /**
     * Determine if the annotation has been set for the sample identifier
     *
     * @param id sample identifier
     * @return true if only one sample is part of the report (annotation is set), false otherwise.
     */
    public static boolean isSingleSample(SampleIdentifier id) {
        final Object annotation = id.getReport().getAnnotation(SINGLE_SAMPLE_ANNOTATION);
        // Only presence is tested; the stored value is never read.
        return annotation != null;
    }

    /**
     * Method to get the set of intervals, as in {@link #getIntervalColumns(int, String, TableColumnValueType)}, where
     * the last interval is open ("&gt; start").
     *
     * @param endValue        maximum end interval value
     * @param symbol          symbol for the table
     * @param columnValueType type of the values will be in the columns
     * @return a list of columns with definitions
     */
    public static List<? extends TableColumnDefinition> getOpenIntervalColumns(
            int endValue,
            final String symbol,
            final TableColumnValueType columnValueType) {

        // Captions are built without the symbol so the split on " - " below sees bare numbers; the
        // symbol is appended afterwards.
        List<TableColumnDefinition> columns = new ArrayList<>(getIntervalColumns(endValue, "", columnValueType));

        final int lastIndex = columns.size() - 1;
        final TableColumnDefinition lastColumn = columns.get(lastIndex);
        // The last closed interval becomes open from its start: with endValue 35 and symbol "%"
        // the captions end up as 0 - 10%, 10 - 20%, 20 - 30% and > 30%.
        final String interval = "> " + lastColumn.getCaption().split(" - ")[0];
        columns.set(lastIndex, TableColumnDefinition.withCaption(lastColumn, interval));

        // Unlike getIntervalColumns the symbol isn't trimmed, so " bp" yields "0 - 10 bp".
        final String updatedSymbol = symbol.isBlank() ? "" : symbol;
        return columns.stream()
                .map(column -> TableColumnDefinition.of(column.getCaption() + updatedSymbol, column.getIdentifier(), column.getType()))
                .collect(Collectors.toList());
    }

    /**
     * Method to get the set of intervals. Starting from 0 and with a specified interval size, up to the first interval
     * whose end reaches the endValue, or the last value in the list of intervals.
     *
     * @param endValue the maximum end interval value
     * @param symbol   percentage, basepair(s)
     * @return the list of column definitions
     */

    public static List<? extends TableColumnDefinition> getIntervalColumns(
            final int endValue,
            final String symbol,
            final TableColumnValueType columnValueType) {

        final String updatedSymbol = symbol.isBlank() ? "" : symbol.trim();
        final List<TableColumnDefinition> columns = new ArrayList<>();

        for (int i : INTERVALS) {
            final int intervalStart = i;
            final int intervalEnd = intervalStart + SectionBuilderUtils.INTERVAL_SIZE;
            final String interval = intervalStart + updatedSymbol + " - " + intervalEnd + updatedSymbol;
            ReportTableColumnIdentifier columnIdentifier = getIntervalColumnIdentifier(intervalStart, intervalEnd);
            columns.add(TableColumnDefinition.of(interval, columnIdentifier, columnValueType));

            // The column whose end reaches endValue is the last one: endValue 35 gives 0 - 10, 10
            // - 20, 20 - 30 and 30 - 40. Above 100 all eleven starts are used, ending with 100 -
            // 110.
            if (intervalEnd >= endValue) {
                break;
            }
        }

        return columns;
    }

    public static List<? extends TableColumnDefinition> getDistributionColumns(final TableColumnValueType columnValueType) {
        // The order must match the values returned by getDistributionSummaries. Mean is decimal
        // whatever the column type.
        return List.of(
                TableColumnDefinition.of("Minimum", CombinedReportIdentifiers.MIN, columnValueType),
                TableColumnDefinition.of("25th percentile", CombinedReportIdentifiers.PERCENTILE_25, columnValueType),
                TableColumnDefinition.of("Median", CombinedReportIdentifiers.MEDIAN, columnValueType),
                TableColumnDefinition.of("75th percentile", CombinedReportIdentifiers.PERCENTILE_75, columnValueType),
                TableColumnDefinition.of("Maximum", CombinedReportIdentifiers.MAX, columnValueType),
                TableColumnDefinition.of("Mean", CombinedReportIdentifiers.MEAN, TableColumnValueType.DECIMAL));
    }

    /**
     * Get summary information about a {@link DataSeries}, such as: min, per25, median, per75, max and mean. If the
     * {@link DataSeries} is not an {@link HistogramDataSeries} but was made from table data, the summary is calculated.
     *
     * @param data {@link DataSeries}
     * @return the summaries, or NaN values if they cannot be found
     */
    public static List<Number> getDistributionSummaries(DataSeries data) {
        // Six NaNs keep the list aligned with the six distribution columns.
        if (data == null || data.getLength() == 0) {
            return List.of(Double.NaN, Double.NaN, Double.NaN, Double.NaN, Double.NaN, Double.NaN);
        }

        if (data instanceof HistogramDataSeries) {
            HistogramDataSeries histogramData = (HistogramDataSeries) data;
            // Same order as getDistributionColumns: min, 25th percentile, median, 75th percentile,
            // max, mean.
            return List.of(histogramData.getMin(), histogramData.getPer25(), histogramData.getMedian(), histogramData.getPer75(), histogramData.getMax(), histogramData.getMean());
        } else if (data.getName().equals(TABLE_DATA)) {
            // Summary is calculated from the table data
            FrequencyDistribution fd = new FrequencyDistribution();
            // Series built by getDataSeries carry the TABLE_DATA name and are read as x = value, y
            // = count of that value. Other non-histogram series fall through to NaN values.
            for (int i = 0; i < data.getLength(); i++) {
                double y = data.getY(i);
                // Zero, NaN and infinite counts are skipped; x and y are truncated to long, so 2.9
                // counts as 2.
                if (y == 0 || Double.isNaN(y) || Double.isInfinite(y)) {
                    continue;
                }
                fd.add((long) data.getX(i), (long) y);
            }
            // If every count was skipped, the six NaNs below are returned.
            if (!fd.isEmpty()) {
                return List.of(fd.getMin(), fd.getPercentile(0.25), fd.getMedian(), fd.getPercentile(0.75), fd.getMax(), fd.getAverage());
            }
        }
        return List.of(Double.NaN, Double.NaN, Double.NaN, Double.NaN, Double.NaN, Double.NaN);
    }

    /**
     * Get sum or average of values in a {@link DataSeries} for each one of the {@link SectionBuilderUtils#INTERVALS}
     *
     * @param data            {@link DataSeries}
     * @param relative        false: absolute calculation (0-->10, 10-->20, etc.).<br>
     *                        true: relative calculation, each value of 0-->10, 10-->20 is calculated by splitting
     *                        the data into ten intervals.
     * @param average         false: sum of the values in an interval</br>
     *                        true: average of the values in an interval
     * @param minXInclusive   minimum x value to be included in the summary
     * @param maxXInclusive   maximum x value to be included in the summary
     * @return {@link List} of values for each value interval
     */
    public static List<Object> getSummariesFromDataSeries(final DataSeries data, final boolean relative, final boolean average, final double minXInclusive, final double maxXInclusive) {
        return getSummariesFromDataSeries(data, INTERVALS, relative, average, minXInclusive, maxXInclusive);
    }

    /**
     * Get sum or average of values in a {@link DataSeries} for each given interval
     *
     * @param data            {@link DataSeries}
     * @param intervals       intervals for calculation
     * @param relative        false: absolute calculation (0-->10, 10-->20, etc.).<br>
     *                        true: relative calculation, each value of 0-->10, 10-->20 is calculated by splitting
     *                        the data into ten intervals.
     * @param average         false: sum of the values in an interval</br>
     *                        true: average of the values in an interval
     * @param minXInclusive   minimum x value to be included in the summary
     * @param maxXInclusive   maximum x value to be included in the summary
     * @return {@link List} of values for each value interval
     */
    public static List<Object> getSummariesFromDataSeries(DataSeries data, int[] intervals, final boolean relative, final boolean average, final Double minXInclusive, final Double maxXInclusive) {
        // Filter intervals from minX and maxX
        if (minXInclusive != null) {
            // Boundaries below minX are dropped. The double overload boxes its bounds, so through
            // it both filters always run; only a null bound passed here skips a filter.
            intervals = Arrays.stream(intervals).filter(interval -> interval >= minXInclusive).toArray();
        }
        if (maxXInclusive != null) {
            final int[] finalIntervals = intervals;
            // Keeps the first boundary, then each boundary whose predecessor is still below maxX,
            // so the list ends at the first boundary at or above maxX. With 0..100, minX 20 and
            // maxX 45 the boundaries become 20, 30, 40, 50, giving three summaries.
            intervals = Stream.concat(Stream.of(0),
                    IntStream.range(1, intervals.length)
                            .filter(interval -> finalIntervals[interval - 1] < maxXInclusive)
                            .boxed())
                    .mapToInt(interval -> finalIntervals[interval]).toArray();
        }

        List<Object> summary;
        if (data == null || data.getLength() == 0) {
            // One value per pair of neighbouring boundaries, hence length - 1.
            summary = Collections.nCopies(intervals.length - 1, NullType.DOUBLE);
        } else {
            summary = new ArrayList<>();
            // The data is regridded before indexing so that positions correspond to whole x
            // values.
            data = updateData(data, minXInclusive, maxXInclusive);
            final double[] x = getXData(data);
            final double[] y = data.getYdata();
            int prevIndex = getIndex(x, intervals[0], relative);
            for (int i = 1; i < intervals.length; ++i) {
                int currIndex = getIndex(x, intervals[i], relative);
                // A range of zero or one value gives NullType.DOUBLE, not that single value.
                // Absolute intervals 0 and 10 over x = 0..100 give indexes 0 and 10, so y[0] to
                // y[9] are summed.
                if (prevIndex >= currIndex - 1) {
                    // Two identical values, either because sublist is empty or
                    // there is only one element in the sublist. This case is ill
                    // defined and returns just Nan for the stats.
                    summary.add(NullType.DOUBLE);
                } else {
                    final DoubleStream stream = IntStream.range(prevIndex, currIndex).mapToDouble(j -> y[j]);
                    if (average) {
                        summary.add(stream.average().getAsDouble());
                    } else {
                        summary.add(stream.sum());
                    }
                }
                prevIndex = currIndex;
            }
        }
        return summary;
    }

    /**
     * Construct a {@link DataSeries} from table data
     *
     * @param x data
     * @param y data
     * @return {@link DataSeries}
     */
    public static DataSeries getDataSeries(double[] x, double[] y) {
        // The TABLE_DATA name is what getDistributionSummaries uses to recognise table-derived
        // series.
        return new DataSeries(SectionBuilderUtils.TABLE_DATA, "", "", x, y);
    }

    /**
     * Get numeric data series (x and y) from the values of the columns in the table. x and y must have the same number
     * of rows (samples).
     *
     * @param querying         the querying
     * @param tableIdentifier  the identifier of the table to query
     * @param columnIdentifierX the column identifier for the x-values
     * @param getValueX        the function to get the x-values from the query
     * @param columnIdentifierY the column identifier for the y-values
     * @param getValueY        the function to get the y-values from the query
     * @return the data series or null if the query result contains 0 rows.
     * @throws IllegalStateException if the number of values in the x result is not equal to the number of values in the
     *                               y result.
     */
    public static DataSeries getDataSeriesFromTable(final ReportQuerying querying, final ReportElementIdentifier tableIdentifier, final ReportTableColumnIdentifier columnIdentifierX, final Function<ReportTableCellQuerying, Number> getValueX, final ReportTableColumnIdentifier columnIdentifierY, final Function<ReportTableCellQuerying, Number> getValueY) {

        final ReportTableQuerying tableQuerying = querying.tryForTable(tableIdentifier);
        if (tableQuerying == ReportTableQuerying.NULL_INSTANCE) {
            return null;
        }
        final List<Number> x = tableQuerying.getColumn(columnIdentifierX, getValueX);
        final List<Number> y = tableQuerying.getColumn(columnIdentifierY, getValueY);

        // No rows gives null rather than an empty series.
        if (y.isEmpty()) {
            return null;
        }

        if (x.size() != y.size()) {
            throw new IllegalStateException(columnIdentifierX + " and " + columnIdentifierY + " columns did not return the same number of values: " + x.size() + " " + y.size());
        }

        return SectionBuilderUtils.getDataSeries(x.stream().mapToDouble(Number::doubleValue).toArray(), y.stream().mapToDouble(Number::doubleValue).toArray());
    }

    /**
     * Get {@link DataSeries} from a plot
     *
     * @param querying       report
     * @param plotIdentifier plot identifier
     * @return {@link DataSeries}
     */
    public static List<DataSeries> getDataSeriesFromPlot(
            final ReportQuerying querying,
            final ReportElementIdentifier plotIdentifier) {

        final List<DataSeries> data = new ArrayList<>();
        final ReportElement element = querying.tryForElement(plotIdentifier);
        // Any element that isn't a graphics element backed by a Plot gives an empty list.
        if (element != null && element instanceof ReportGraphicsElement && element.getOriginLink() instanceof Plot) {
            final Plot plot = (Plot) element.getOriginLink();
            data.addAll(IntStream.range(0, plot.getSeriesCount())
                    .mapToObj(i -> plot.getSeries(i))
                    .collect(Collectors.toList()));
        }
        return data;
    }

    /**
     * Get {@link DataSeries} from a table or plot. If multiple data series exist in a plot, the data series whose name
     * contains the last part of the <i>columnIdentifierY</i> string is returned. The first data series is returned if
     * no <i>columnIdentifierY</i> is provided.
     *
     * @param querying          report
     * @param identifier        of the table or plot
     * @param columnIdentifierX x column for the table, ignored for the plot
     * @param getValueX         x function for the table, ignored for the plot
     * @param columnIdentifierY y column for the table, used to find the data series for the plot
     * @param getValueY         y function for the table, ignored for the plot
     * @return {@link DataSeries}
     */
    public static DataSeries getDataSeriesFromTableOrPlot(
            final ReportQuerying querying,
            final ReportElementIdentifier identifier,
            final ReportTableColumnIdentifier columnIdentifierX,
            final Function<ReportTableCellQuerying, Number> getValueX,
            final ReportTableColumnIdentifier columnIdentifierY,
            final Function<ReportTableCellQuerying, Number> getValueY) {

        // The table path is taken only when all four table arguments are given; otherwise the
        // element is read as a plot.
        boolean lookForTable = columnIdentifierX != null && getValueX != null
                && columnIdentifierY != null && getValueY != null;

        if (lookForTable) {
            try {
                final ReportTableQuerying tableQuerying = querying.tryForTable(identifier);
                // A missing table returns null without trying the plot lookup below.
                if (tableQuerying == ReportTableQuerying.NULL_INSTANCE) {
                    return null;
                }
                return getDataSeriesFromTable(querying, identifier, columnIdentifierX, getValueX, columnIdentifierY, getValueY);
            } catch (ReportQueryingNotStructuredTableException e) {
                // Only an element that turns out to be a plot falls through to the plot series;
                // any other non-table element rethrows.
                if (!e.isPlot()) {
                    // Not a plot and not a table
                    throw e;
                }
            }
        }

        final List<DataSeries> data = getDataSeriesFromPlot(querying, identifier);
        if (data.isEmpty()) {
            return null;
        } else if (data.size() == 1 || columnIdentifierY == null) {
            return data.get(0);
        } else {
            // The last dotted part of the identifier is matched case-insensitively as a substring
            // of the series names: "qc.mean" picks the first series whose name contains "mean",
            // and no match gives null.
            String label = columnIdentifierY.getAsString();
            label = label.substring(label.lastIndexOf('.') + 1).toLowerCase();
            for (int index = 0; index < data.size(); index++) {
                if (data.get(index).getName().toLowerCase().contains(label)) {
                    return data.get(index);
                }
            }
            return null;
        }
    }

    /**
     * Get a list of the identifiers of the columns in a {@link ReportStructuredTableElement}
     *
     * @param table {@link ReportStructuredTableElement}
     * @return {@link List} of identifiers in the table
     */
    public static List<ReportTableColumnIdentifier> getColumnIdentifiers(
            final ReportStructuredTableElement table) {
        return table.getTable().getColumns().stream().map(col -> col.getIdentifier()).collect(Collectors.toList());
    }

    /**
     * A null name leaves the identifier built from the row unchanged.
     */
    public static SampleIdentifier getSampleIdentifier(final ReportTableRowIdentifier rowIdentifier, final String sampleName) {
        SampleIdentifier id = new SampleIdentifier(rowIdentifier);
        if (sampleName != null) {
            id = id.withSampleName(sampleName);
        }
        return id;
    }

    public static ReportElementIdentifier getExplanationIdentifier(final ReportElementIdentifier elementIdentifier, int id) {
        return getTextIdentifier(elementIdentifier, "explanations", id);
    }

    public static ReportElementIdentifier getExplanationIdentifier(final ReportElementIdentifier elementIdentifier) {
        return getTextIdentifier(elementIdentifier, "explanations", -1);
    }

    public static ReportElementIdentifier getProblemExplanationIdentifier(final ReportElementIdentifier elementIdentifier, int id) {
        return getTextIdentifier(elementIdentifier, "problems", id);
    }

    public static ReportElementIdentifier getProblemExplanationIdentifier(final ReportElementIdentifier elementIdentifier) {
        return getProblemExplanationIdentifier(elementIdentifier, -1);
    }

    public static ReportElementIdentifier getProblemExplanationIdentifier(Section section, int elementIndex, int id) {
        return getProblemExplanationIdentifier(section.getElementIdentifier(elementIndex), id);
    }

    public static List<String> getColumnsNames(Section section, int index) {
        return section.getTableColumns(index).stream().map(p -> p.getCaption()).collect(Collectors.toList());
    }

    public static List<ReportTableColumnIdentifier> getColumnsIdentifiers(Section section, int index) {
        final List<? extends TableColumnDefinition> tableColumns = section.getTableColumns(index);
        return tableColumns.stream().map(p -> p.getIdentifier()).collect(Collectors.toList());
    }

    public static PlotSeriesMapping getElementAndColumnIndexes(
            int elementIndex,
            final List<String> columns,
            final AbstractPlot plot) {

        final PlotSeriesMapping result = new PlotSeriesMapping();

        for (int plotSeriesIndex = 0; plotSeriesIndex < plot.getSeriesCount(); plotSeriesIndex++) {
            final DataSeries ds = plot.getSeries(plotSeriesIndex);
            final String name = ds.getName();
            // Series names are matched against column captions exactly; with duplicate captions
            // the first column wins.
            int columnIndex = columns.indexOf(name);
            if (columnIndex >= 0) {
                // Found the column and can translate the plotSeriesIndex into
                // an element and column index
                result.recordPlotSeriesMaps(plotSeriesIndex, elementIndex, columnIndex);
            }
        }
        return result;
    }

    public static PlotSeriesMapping getElementAndColumnIndexes(final Section section, int elementIndex, final AbstractPlot plot) {
        return getElementAndColumnIndexes(elementIndex, SectionBuilderUtils.getColumnsNames(section, elementIndex), plot);
    }

    public static PlotSeriesMapping getElementAndColumnIndexes(final Section section, final AbstractPlot plot) {
        final PlotSeriesMapping result = new PlotSeriesMapping();

        for (int plotSeriesIndex = 0; plotSeriesIndex < plot.getSeriesCount(); plotSeriesIndex++) {

            boolean found = false;
            for (int elementIndex = 0; !found && elementIndex < section.getNumberOfElements(); elementIndex++) {

                for (int columnIndex = 0; !found && columnIndex < section.getNumberOfColumns(elementIndex); columnIndex++) {

                    // Unlike getElementIndexes this needs an exact label match; the first element
                    // and column that match win, and unmatched series are left out.
                    String xLabel = getCombinedPlotXLabel(section, elementIndex, columnIndex);
                    final DataSeries ds = plot.getSeries(plotSeriesIndex);
                    final String name = ds.getName();
                    if (xLabel.equals(name)) {
                        // record
                        result.recordPlotSeriesMaps(plotSeriesIndex, elementIndex, columnIndex);
                        found = true;
                    }
                }
            }
        }
        return result;
    }

    public static String getCombinedPlotXLabel(final Section section, int elementIndex, int colIndex) {
        return getCombinedPlotXLabel(section, elementIndex, colIndex, section.alternateBoxesInCombinedPlot());
    }

    public static PlotSeriesMapping getElementIndexes(final Section section, final AbstractPlot plot) {

        final Map<Integer, Integer> currentMaxColIndex = new HashMap<>();
        final PlotSeriesMapping result = new PlotSeriesMapping();

        for (int plotSeriesIndex = 0; plotSeriesIndex < plot.getSeriesCount(); plotSeriesIndex++) {

            int bestGuessElement = -1;
            int bestOverlap = 0;
            for (int elementIndex = 0; elementIndex < section.getNumberOfElements(); elementIndex++) {

                for (int colIndex = 0; colIndex < section.getNumberOfColumns(elementIndex); colIndex++) {

                    final String xLabel = getCombinedPlotXLabel(section, elementIndex, colIndex);
                    int overlap = 0;
                    final boolean alternateBoxesInCombinedPlot = section.alternateBoxesInCombinedPlot();
                    if (alternateBoxesInCombinedPlot) {
                        // Alternate labels read "column: xLabel", with the element part at the
                        // end, so the common suffix is found by reversing both strings. Otherwise
                        // labels read "xLabel: column" and the common prefix is used.
                        overlap = StringUtils.getCommonPrefix(new String[]{
                                new StringBuilder(xLabel).reverse().toString(),
                                new StringBuilder(plot.getSeries(plotSeriesIndex).getName()).reverse().toString()}).length();
                    } else {
                        overlap = StringUtils.getCommonPrefix(new String[]{xLabel,
                                plot.getSeries(plotSeriesIndex).getName()}).length();
                    }

                    // Within an element only the first column that beats the current best is taken
                    // before moving to the next element. A later element wins only with a strictly
                    // longer match, so ties go to the earlier element.
                    if (overlap > bestOverlap) {
                        bestGuessElement = elementIndex;
                        bestOverlap = overlap;
                        // Only the first column that has an overlap gets the
                        // best value.
                        break;
                    }
                }
            }

            // Series sharing no leading (or, when alternate, trailing) characters with any label
            // are not recorded.
            if (bestOverlap > 0) {

                // The recorded column is not the matched column; it counts the series assigned to
                // that element so far, in series order. Two series matched to element 1 get
                // columns 0 and 1.
                int colIndex = 0;
                if (currentMaxColIndex.containsKey(bestGuessElement)) {
                    colIndex = currentMaxColIndex.get(bestGuessElement) + 1;
                }
                // record
                result.recordPlotSeriesMaps(plotSeriesIndex, bestGuessElement, colIndex);
                currentMaxColIndex.put(bestGuessElement, colIndex);
            }
        }

        return result;
    }

    public static ReportTableColumnIdentifier getIntervalColumnIdentifier(final int intervalStart, final int intervalEnd) {
        // This format must stay in step with PATTERN_IDENTIFIER, which reads these identifiers
        // back.
        return new ReportTableColumnIdentifier("combined." + intervalStart + "." + intervalEnd);
    }

    static List<Integer> getBaseIntervals(final List<? extends ReportTableColumnIdentifier> columnIdentifiers) {
        return columnIdentifiers.stream().map(SectionBuilderUtils::tryGetBaseInterval).collect(Collectors.toList());
    }

    static Integer tryGetBaseInterval(final ReportTableColumnIdentifier columnIdentifier) {
        // Identifiers built by getIntervalColumnIdentifier look like "combined.20.30"; the
        // interval end, 30, is returned. Any other identifier gives null.
        Matcher matcher = PATTERN_IDENTIFIER.matcher(columnIdentifier.getAsString());
        if (matcher.matches()) {
            return Integer.valueOf(matcher.group(2));
        }
        return null;
    }

    static Integer getBaseInterval(final String baseColumn) {
        // Reads the number after " - " in a caption, so "10% - 20%" gives 20. Captions without " -
        // " give null.
        Matcher matcher = PATTERN_STRING.matcher(baseColumn);
        return matcher.matches() ? Integer.valueOf(matcher.group(2)) : null;
    }

    /**
     * Get the base values for the given <i>baseIntervals</i>, from the <i>originalValues</i>, based on the given
     * <i>originalIntervals</i>. The window size (i.e. the difference between two interval values) of the
     * <i>originalIntervals</i> has to be the same or smaller than the window size of the <i>baseIntervals</i>.
     *
     * @param baseIntervals     intervals to be the result of this calculation
     * @param originalIntervals intervals to use for the conversion
     * @param originalValues    original values corresponding to the <i>originalIntervals</i>
     * @return a list
     */
    static List<Object> getUpdatedBaseValues(
            final List<Integer> baseIntervals,
            final List<Integer> originalIntervals,
            final List<Object> originalValues) {

        // The same list instance is returned here, and again when the sizes are equal below, so
        // the caller may get the original list back rather than a copy.
        if (originalValues.size() < 2 || baseIntervals.size() < 2) {
            // Fewer than two intervals, then we just return the original values
            return originalValues;
        }

        // Window sizes come from the first two entries only, so both interval lists are taken to
        // be evenly spaced.
        int originalWindowSize = originalIntervals.get(1) - originalIntervals.get(0);
        int windowSize = baseIntervals.get(1) - baseIntervals.get(0);
        if (originalWindowSize > windowSize) {
            throw new IllegalArgumentException("The original intervals have a larger window size then the base intervals");
        }
        List<Object> values = new ArrayList<>();

        if (originalWindowSize == windowSize) {
            if (originalIntervals.size() > baseIntervals.size()) {
                throw new IllegalArgumentException("The original intervals have the same window size as the base intervals, but they have a larger size than the base intervals");
            }
            if (originalIntervals.size() == baseIntervals.size()) {
                return originalValues;
            }
            // The null type follows the first value: a Long gives NullType.LONG, anything else, a
            // null first value included, gives NullType.DOUBLE. Null entries are replaced by it
            // and the list is padded to the base length, so 4 values against 6 base intervals gain
            // 2 trailing null types.
            final NullType nullType = originalValues.get(0) instanceof Long ? NullType.LONG : NullType.DOUBLE;
            for (Object originalValue : originalValues) {
                if (originalValue != null) {
                    values.add(originalValue);
                } else {
                    values.add(nullType);
                }
            }
            values.addAll(IntStream.range(0, baseIntervals.size() - values.size()).mapToObj(i -> nullType).collect(Collectors.toList()));

        } else {

            /*
             * Original windows < base windows. To update the values to the base interval, we take the average of the
             * values within the base intervals.
             */
            final int[] index = {0};
            // Each base interval averages the original values whose interval value is at or below
            // it and that were not used by an earlier base interval. With base 10, 20 and original
            // 5, 10, 15, 20, base 10 averages the first two and base 20 the last two.
            for (int interval : baseIntervals) {
                double value = 0d;
                int counts = 0;
                while (index[0] < originalValues.size() && index[0] < originalIntervals.size() && originalIntervals.get(index[0]) <= interval) {

                    // Non-numbers, NaN and infinite values are skipped and don't count toward the
                    // average; a base interval with no usable value gets NullType.DOUBLE.
                    if (originalValues.get(index[0]) != null && originalValues.get(index[0]) instanceof Number) {
                        Double originalValue = ((Number) originalValues.get(index[0])).doubleValue();
                        if (!Double.isNaN(originalValue) && !Double.isInfinite(originalValue)) {
                            value += originalValue;
                            counts += 1;
                        }
                    }
                    index[0] += 1;
                }
                if (counts != 0) {
                    values.add(value / counts);
                } else {
                    values.add(NullType.DOUBLE);
                }
            }
        }
        return values;
    }

    // Problem cells are ones coloured with the problem colours
    static boolean isProblemCell(ReportTableCell cell) {
        // Problem status is recovered from the background colour alone, so PROBLEM_COLOR and
        // PROBLEM_OUTLIER_COLOR also act as markers; changing either changes which cells are
        // recognised as problems.
        Color backgroundColor = cell.getBackgroundColor();
        return backgroundColor != null && (backgroundColor.equals(SectionBuilderUtils.PROBLEM_COLOR) || backgroundColor.equals(SectionBuilderUtils.PROBLEM_OUTLIER_COLOR));
    }

    static BoxPlot getPlot(final Section section, final int index, final SectionData data, final SectionBuilderPredicate predicate) {

        final String plotTitle = section.getElementTitle(index).isBlank() ? section.getCaption() : section.getElementTitle(index);

        List<String> sampleNames = data.getSampleNames(index);

        List<ReportTableRowIdentifier> rowIdentifiers = data.getRowIdentifiers(index);
        final List<? extends TableColumnDefinition> tableColumns = section.getTableColumns(index);
        final List<String> plotColumnNames = new ArrayList<>(tableColumns.size());
        final List<double[]> plotPerColumnValues = new ArrayList<>(tableColumns.size());
        final List<boolean[]> perColumnProblems = new ArrayList<>(tableColumns.size());
        final List<String[]> perColumnPatterns = new ArrayList<>(tableColumns.size());

        final TransposedElementData transposedElement = data.getTransposed(index);
        for (int columnIndex = 0; columnIndex < tableColumns.size(); columnIndex++) {

            TableColumnDefinition column = tableColumns.get(columnIndex);
            if (!predicate.testTableColumn(section, index, column)) {
                continue;
            }

            plotColumnNames.add(column.getCaption());

            // Using the transposed data allows for simpler access to the values
            // per column.
            final TransposedColumnData transposedColumn = transposedElement.getForColumn(columnIndex);
            plotPerColumnValues.add(transposedColumn.getAsNumbers());
            perColumnProblems.add(transposedColumn.getProblems());
            perColumnPatterns.add(transposedColumn.getPatterns());
        }

        // null signals that every column was deselected; callers must handle it.
        if (plotColumnNames.isEmpty()) {
            // Exclude this section since all the content have been deselected
            return null;
        }

        final boolean[][] plotProblems = getPlotProblems(perColumnProblems, rowIdentifiers);

        final String[][] plotPatterns = getPlotPatterns(perColumnPatterns, rowIdentifiers);

        final BoxPlot plot = new BoxPlotBuilder()
                .title(plotTitle)
                .xLabels(plotColumnNames)
                .yTitle("")
                .sampleNames(sampleNames)
                .data(plotPerColumnValues)
                .patterns(plotPatterns)
                .problems(plotProblems)
                .rowIdentifiers(rowIdentifiers)
                .finish();

        return plot;
    }

    private static boolean[][] getPlotProblems(final List<boolean[]> perColumnProblems, final List<ReportTableRowIdentifier> rowIdentifiers) {
        // Useful for other readers
        CombinedReportBoxPlot.assertProblemAndPatternIsSampleThenColumn();
        // Column-major lists become [sample][column], the layout CombinedReportBoxPlot asserts.
        // The row count comes from rowIdentifiers, so each column array must hold at most that
        // many entries.
        final boolean[][] plotProblems = new boolean[rowIdentifiers.size()][perColumnProblems.size()];
        for (int i = 0; i < perColumnProblems.size(); i++) {
            final boolean[] problemsForColumn = perColumnProblems.get(i);
            for (int j = 0; j < problemsForColumn.length; j++) {
                plotProblems[j][i] = problemsForColumn[j];
            }
        }
        return plotProblems;
    }

    private static String[][] getPlotPatterns(final List<String[]> perColumnPatterns, final List<ReportTableRowIdentifier> rowIdentifiers) {
        // Useful for other readers
        CombinedReportBoxPlot.assertProblemAndPatternIsSampleThenColumn();
        final String[][] plotPatterns = new String[rowIdentifiers.size()][perColumnPatterns.size()];
        for (int i = 0; i < perColumnPatterns.size(); i++) {
            final String[] patternsForColumn = perColumnPatterns.get(i);
            for (int j = 0; j < patternsForColumn.length; j++) {
                plotPatterns[j][i] = patternsForColumn[j];
            }
        }
        return plotPatterns;
    }

    static Collection<? extends SectionOutliers.TableColumnOutliers> getPerColumnOutliers(final Section section, final int elementIndex, final SectionData data) {
        final Collection<SectionOutliers.TableColumnOutliers> result = new ArrayList<>();

        final TransposedElementData transposedElement = data.getTransposed(elementIndex);
        final ElementData elementData = data.get(elementIndex);
        final List<? extends TableColumnDefinition> tableColumns = section.getTableColumns(elementIndex);
        for (int columnIndex = 0; columnIndex < tableColumns.size(); columnIndex++) {

            final TransposedColumnData transposedColumn = transposedElement.getForColumn(columnIndex);
            final double[] values = transposedColumn.getAsNumbers();
            final String[] patterns = transposedColumn.getPatterns();

            // Whiskers are computed on the truncated values and each sample is tested on its
            // truncated value, so both use the same scale.
            final double[] truncatedValues = CombinedReportOutlierTools.getTruncatedValues(values, patterns);
            final DoubleDouble whiskers = CombinedReportOutlierTools.getWhiskers(truncatedValues);

            // Columns without valid whiskers get no outlier entry.
            if (!BoxPlotCommons.areWhiskersValid(whiskers)) {
                continue;
            }

            final List<SampleIdentifier> samples = elementData.getSamples();
            final Collection<SampleIdentifier> outlierSampleIdentifiers = new ArrayList<>();
            for (int sampleIndex = 0; sampleIndex < samples.size(); sampleIndex++) {
                // Indexing relies on the transposed column listing samples in the same order as
                // elementData.getSamples().
                double truncatedValue = truncatedValues[sampleIndex];
                if (BoxPlotCommons.isOutlier(whiskers, truncatedValue)) {
                    SampleIdentifier sample = samples.get(sampleIndex);
                    outlierSampleIdentifiers.add(sample);
                }
            }

            if (outlierSampleIdentifiers.size() > 0) {
                result.add(new SectionOutliers.TableColumnOutliers(columnIndex, outlierSampleIdentifiers));
            }
        }
        return result;
    }

    static void addExplanations(final Section section, final java.util.function.Function<Section, ReportCompositeElementBuilder> getBuilder) {
        if (section == null) {
            return;
        }

        final List<String> explanations = section.getExplanations();
        // The builder is requested only when at least one explanation has text.
        if (explanations.isEmpty() || explanations.stream().filter(e -> !e.isBlank()).count() == 0) {
            return;
        }

        final ReportCompositeElementBuilder parent = getBuilder.apply(section);
        addText(parent, new ReportElementIdentifier(section.getKey()), explanations);
    }

    public static void addTable(final Section section,
                                final int index,
                                final SectionData data,
                                final Collection<? extends SectionOutliers.TableColumnOutliers> tableColumnOutliers,
                                final Integer numberOfSamples,
                                final java.util.function.Function<Section, ReportCompositeElementBuilder> getBuilder,
                                final boolean singleSample,
                                final SectionBuilderPredicate predicate) {
        if (section == null) {
            return;
        }

        final ReportCompositeElementBuilder parent = getBuilder(section, index, getBuilder);
        final ReportElementIdentifier elementIdentifier = section.getElementIdentifier(index);

        boolean anyColumnIncluded = false;
        final List<? extends TableColumnDefinition> tableColumns = section.getTableColumns(index);
        for (final TableColumnDefinition column : tableColumns) {
            if (predicate.testTableColumn(section, index, column)) {
                // At least one column is included
                anyColumnIncluded = true;
                break;
            }
        }

        // getBuilder opened a composite for multi-element sections, so it is closed here as well
        // before returning.
        if (!anyColumnIncluded) {
            addAllColumnsDeselected(parent);
            if (section.getNumberOfElements() > 1) {
                parent.finishComposite();
            }
            // Nothing more to be added
            return;
        }

        // Explanation
        addText(parent, elementIdentifier, section.getExplanations(index, false));

        // The count text is written only when a sample count is passed.
        if (numberOfSamples != null) {
            // Additional explanation to the table of the count of values in the table
            final SectionDataUnits units = section.getUnits(index);
            addCountText(parent, numberOfSamples, units, false);
        }

        // Table
        ReportTableElementBuilder tableBuilder = (ReportTableElementBuilder) parent.beginTable().identifier(elementIdentifier);
        final ElementData elementData = data.get(index);
        final int numberOfRows = elementData.size();
        final int numberOfColumns = section.getNumberOfColumns(index);
        final List<Boolean> hasLongColumns = hasLongColumns(elementData);
        final List<SampleIdentifier> samples = elementData.getSamples();
        // With one sample the table is transposed: a key and a value column, a first row naming
        // the report, then one row per included column.
        if (singleSample) {
            SectionBuilderAsserts.assertSingleSampleWhenTransposed();
            // Transposed column if only one sample is left
            tableBuilder.beginColumn().identifier(CombinedReportIdentifiers.TRANSPOSED_KEY_COLUMN).finishColumn();
            tableBuilder.beginColumn().identifier(CombinedReportIdentifiers.TRANSPOSED_VALUE_COLUMN).finishColumn();

            // Report information will be the first row
            final SampleIdentifier id = samples.get(0);
            SectionBuilderAsserts.assertFirstRowIsReportWhenTransposed();
            tableBuilder.beginRow().identifier(CombinedReportIdentifiers.TRANSPOSED_REPORT_ID_ROW).identifier(id.toRowIdentifier())
                    .stringCell("Report")
                    .beginCell().string(id.getName()).referObject(id.getId(), id.getName()).finishCell()
                    .finishRow();

            // Transposed rows
            final int elementDataSize = elementData.getSize(id);
            // Columns are visited up to this sample's value count, so tableColumns must have at
            // least that many entries.
            for (int colIndex = 0; colIndex < elementDataSize; colIndex++) {
                final TableColumnDefinition column = tableColumns.get(colIndex);
                if (!predicate.testTableColumn(section, index, column)) {
                    continue;
                }
                final Object value = elementData.getValue(id, colIndex);
                final String pattern = elementData.getPattern(id, colIndex);
                final boolean isProblem = elementData.isProblem(id, colIndex);
                // Outliers are not marked in the single-sample table.
                final boolean isOutlier = false;
                final boolean isLong = hasLongColumns.get(colIndex);
                ReportTableElementBuilder.RowBuilder rowBuilder = tableBuilder.beginRow().identifier(CombinedReportIdentifiers.columnToRow(column.getIdentifier()));
                rowBuilder.stringCell(column.getCaption());
                addCell(rowBuilder, value, pattern, isProblem, isOutlier, isLong);
                rowBuilder.finishRow();
            }
        } else {
            // Sample name column
            tableBuilder.beginColumn().caption("Sample name").identifier(SampleIdentifier.SAMPLE).finishColumn();

            // Value columns
            for (final TableColumnDefinition column : tableColumns) {
                if (!predicate.testTableColumn(section, index, column)) {
                    continue;
                }
                tableBuilder.beginColumn().caption(column.getNarrowCaption()).identifier(column.getIdentifier()).finishColumn();
            }

            // Indexed [column][row]; non-numeric cells are set to NaN.
            final double[][] numericData = new double[numberOfColumns][numberOfRows];
            final boolean[] hasNumericColumn = new boolean[numberOfColumns];
            boolean hasNumeric = false;
            // Value rows
            int rowIndex = 0;
            for (final SampleIdentifier id : samples) {
                final ReportTableElementBuilder.RowBuilder rowBuilder = tableBuilder.beginRow().identifier(id.toRowIdentifier());
                rowBuilder.beginCell().string(id.getSampleName()).referObject(id.getId(), id.getName()).finishCell();
                final int elementDataSize = elementData.getSize(id);
                for (int colIndex = 0; colIndex < elementDataSize; colIndex++) {
                    final TableColumnDefinition column = tableColumns.get(colIndex);
                    if (!predicate.testTableColumn(section, index, column)) {
                        continue;
                    }
                    final Object value = elementData.getValue(id, colIndex);
                    final String pattern = elementData.getPattern(id, colIndex);
                    final boolean isProblem = elementData.isProblem(id, colIndex);
                    final boolean isOutlier = SectionOutliers.TableColumnOutliers.hasSample(tableColumnOutliers, colIndex, id);
                    final boolean isLong = hasLongColumns.get(colIndex);
                    addCell(rowBuilder, value, pattern, isProblem, isOutlier, isLong);
                    if (value != null && value instanceof Number) {
                        numericData[colIndex][rowIndex] = ((Number) value).doubleValue();
                        // Only finite numbers mark a column numeric, so a column holding only NaNs
                        // still gets "-" summary cells.
                        if (!Double.isNaN(numericData[colIndex][rowIndex]) && Double.isFinite(numericData[colIndex][rowIndex])) {
                            hasNumericColumn[colIndex] = true;
                            hasNumeric = true;
                        }
                    } else {
                        numericData[colIndex][rowIndex] = Double.NaN;
                    }
                }
                rowBuilder.finishRow();
                rowIndex++;
            }

            // The five summary rows are opened together and receive one cell each per included
            // column, in header order.
            if (hasNumeric) {
                // Get builders
                ReportTableElementBuilder.RowBuilder minBuilder     = tableBuilder.beginRow().identifier(CombinedReportIdentifiers.MIN_ROW);
                ReportTableElementBuilder.RowBuilder medianBuilder  = tableBuilder.beginRow().identifier(CombinedReportIdentifiers.MEDIAN_ROW);
                ReportTableElementBuilder.RowBuilder maxBuilder     = tableBuilder.beginRow().identifier(CombinedReportIdentifiers.MAX_ROW);
                ReportTableElementBuilder.RowBuilder meanBuilder    = tableBuilder.beginRow().identifier(CombinedReportIdentifiers.MEAN_ROW);
                ReportTableElementBuilder.RowBuilder stdBuilder     = tableBuilder.beginRow().identifier(CombinedReportIdentifiers.STD_ROW);
                // Add first cell
                minBuilder.beginCell().string("Minimum").color(SUMMARY_COLOR).finishCell();
                medianBuilder.beginCell().string("Median").color(SUMMARY_COLOR).finishCell();
                maxBuilder.beginCell().string("Maximum").color(SUMMARY_COLOR).finishCell();
                meanBuilder.beginCell().string("Mean").color(SUMMARY_COLOR).finishCell();
                stdBuilder.beginCell().string("Standard deviation").color(SUMMARY_COLOR).finishCell();
                for (int colIndex = 0; colIndex < numberOfColumns; colIndex++) {
                    final TableColumnDefinition column = tableColumns.get(colIndex);
                    // This must filter exactly as the header loop does, or the summary rows get a
                    // different cell count from the header.
                    if (!predicate.testTableColumn(section, index, column)) {
                        continue;
                    }
                    double[] prunedData = PlotSummaryCalculatorTools.getPrunedData(numericData[colIndex]);
                    // Columns with no finite value still get a cell in every summary row, shown as
                    // "-", to keep the rows aligned.
                    if (!hasNumericColumn[colIndex] || prunedData.length <= 0) {
                        addSummaryCell(null, minBuilder);
                        addSummaryCell(null, medianBuilder);
                        addSummaryCell(null, maxBuilder);
                        addSummaryCell(null, meanBuilder);
                        addSummaryCell(null, stdBuilder);
                    } else {
                        addSummaryCell(Arrays.stream(prunedData).min().getAsDouble(), minBuilder);
                        addSummaryCell(MathArrayTools.median(prunedData), medianBuilder);
                        addSummaryCell(Arrays.stream(prunedData).max().getAsDouble(), maxBuilder);
                        double mean = StatUtils.mean(prunedData);
                        addSummaryCell(mean, meanBuilder);
                        // StatUtils.variance with a given mean is the bias-corrected (n - 1) form;
                        // a single value gives 0.
                        addSummaryCell(Math.sqrt(StatUtils.variance(prunedData, mean)), stdBuilder);
                    }
                }
                // Finish rows
                minBuilder.finishRow();
                medianBuilder.finishRow();
                maxBuilder.finishRow();
                meanBuilder.finishRow();
                stdBuilder.finishRow();
            }
        }
        tableBuilder.finishTable();

        // Problem explanations follow the table, inside the element's composite when there is one.
        addProblemExplanations(section, index, data.getExplanations(index), parent, predicate);

        // Closes the composite opened by getBuilder, under the same condition.
        if (section.getNumberOfElements() > 1) {
            parent.finishComposite();
        }
    }

    public static void addAllColumnsDeselected(final ReportCompositeElementBuilder parent) {
        parent.textElement("All content has been excluded.");
    }

    static void addPlot(
            final Section section,
            final int index,
            final BoxPlot plot,
            final ProblemExplanations problemExplanations,
            final java.util.function.Function<Section, ReportCompositeElementBuilder> getBuilder,
            final SectionBuilderPredicate predicate) {

        final String yTitle = section.getPlotYTitle(index);
        // The section's y title replaces whatever each series carried.
        IntStream.range(0, plot.getSeriesCount()).forEach(i -> plot.setYTitle(i, yTitle));

        final ReportCompositeElementBuilder parent = getBuilder(section, index, getBuilder);
        addText(parent, section.getElementIdentifier(index), section.getExplanations(index, true));
        final SectionDataUnits units = section.getUnits(index);
        // The count is the length of the first series, i.e. the number of samples, so the plot
        // needs at least one series.
        addCountText(parent, plot.getSeries(0).getLength(), units, true);
        ((ReportGraphicsElementBuilder) parent.beginGraphics().identifier(section.getElementIdentifier(index))).graphicalObject(plot).finishGraphics();
        addProblemExplanations(section, index, problemExplanations, parent, predicate);

        if (section.getNumberOfElements() > 1) {
            parent.finishComposite();
        }
    }

    static void addCombinedPlot(
            final Section section,
            final SectionData data,
            final SectionBuilderPredicate predicate,
            final boolean alternate,
            final java.util.function.Function<Section, ReportCompositeElementBuilder> getBuilder) {

        final String plotTitle = section.getCaption();

        final int firstElementIndex = 0;
        SectionBuilderAsserts.assertOnlyAddsToFirstElementWhenCombiningPlots();
        // Sample names and row identifiers come from element 0 only, so every element must cover
        // the same samples; finish() throws when a series has a different length.
        final List<String> sampleNames = data.getSampleNames(firstElementIndex);
        final List<ReportTableRowIdentifier> rowIdentifiers = data.getRowIdentifiers(firstElementIndex);
        final List<String> plotColumnNames = new ArrayList<>();
        final List<double[]> plotPerColumnValues = new ArrayList<>();
        final List<boolean[]> perColumnProblems = new ArrayList<>();
        final List<String[]> perColumnPatterns = new ArrayList<>();

        // Using the transposed data allows for simpler access to the values
        // per column.
        final TransposedSectionData transposedSection = data.getTransposed(section);

        // For the x-labels grouping
        final Map<String, String> grouping = new HashMap<>();
        if (alternate) {
            // Boxes are aligned according to their columns, not their elements.
            int maxColumns = 0;
            for (int elementIndex = 0; elementIndex < section.getNumberOfElements(); elementIndex++) {
                TransposedElementData transposedElement = transposedSection.getForElement(elementIndex);
                maxColumns = Math.max(maxColumns, transposedElement.getPerColumn().size());
            }

            // Column-major order places each column's boxes from all elements side by side; labels
            // read "column: xLabel" and are grouped by the element's x label.
            for (int columnIndex = 0; columnIndex < maxColumns; columnIndex++) {
                for (int elementIndex = 0; elementIndex < section.getNumberOfElements(); elementIndex++) {

                    if (!predicate.testSectionElement(section, elementIndex)) {
                        continue;
                    }

                    final TransposedElementData transposedElement = transposedSection.getForElement(elementIndex);
                    // We only want to combine columns where there is at least
                    // one valid numeric value in the entire section
                    if (!transposedElement.hasAnyProperNumericValues()) {
                        // Skip
                        continue;
                    }

                    final List<? extends TableColumnDefinition> tableColumns = section.getTableColumns(elementIndex);
                    // Elements may have fewer columns than the widest one and are skipped at those
                    // positions.
                    if (columnIndex >= tableColumns.size()) {
                        continue;
                    }

                    final TableColumnDefinition tableColumn = tableColumns.get(columnIndex);
                    if (!predicate.testTableColumn(section, elementIndex, tableColumn)) {
                        continue;
                    }

                    final String plotColumnName = getCombinedPlotXLabel(section, elementIndex, columnIndex, true);
                    plotColumnNames.add(plotColumnName);

                    // plotColumnName gets mapped to only the plot x-value
                    final String mapToColumnName = section.getPlotXLabel(elementIndex);
                    grouping.put(plotColumnName, mapToColumnName);

                    final TransposedColumnData transposedColumn = transposedElement.getForColumn(columnIndex);
                    plotPerColumnValues.add(transposedColumn.getAsNumbers());
                    perColumnProblems.add(transposedColumn.getProblems());
                    perColumnPatterns.add(transposedColumn.getPatterns());
                }
            }
        } else {
            // Boxes are aligned according to their element, not their columns.
            for (int elementIndex = 0; elementIndex < section.getNumberOfElements(); elementIndex++) {

                if (!predicate.testSectionElement(section, elementIndex)) {
                    continue;
                }

                final TransposedElementData transposedElement = transposedSection.getForElement(elementIndex);
                // We only want to combine columns where there is at least
                // one valid numeric value in the entire section
                if (!transposedElement.hasAnyProperNumericValues()) {
                    // Skip
                    continue;
                }

                final List<? extends TableColumnDefinition> tableColumns = section.getTableColumns(elementIndex);
                for (int columnIndex = 0; columnIndex < tableColumns.size(); columnIndex++) {

                    final TableColumnDefinition tableColumn = tableColumns.get(columnIndex);
                    if (!predicate.testTableColumn(section, elementIndex, tableColumn)) {
                        continue;
                    }

                    // Here labels read "xLabel: column" and are grouped by the column caption, the
                    // reverse of the alternate layout.
                    final String plotColumnName = getCombinedPlotXLabel(section, elementIndex, columnIndex, false);
                    plotColumnNames.add(plotColumnName);

                    final String mapToColumnName = tableColumn.getCaption();
                    grouping.put(plotColumnName, mapToColumnName);

                    final TransposedColumnData transposedColumn = transposedElement.getForColumn(columnIndex);
                    plotPerColumnValues.add(transposedColumn.getAsNumbers());
                    perColumnProblems.add(transposedColumn.getProblems());
                    perColumnPatterns.add(transposedColumn.getPatterns());
                }
            }
        }

        if (plotColumnNames.isEmpty()) {
            // No values to build the graphic from
            return;
        }

        final boolean[][] plotProblems = getPlotProblems(perColumnProblems, rowIdentifiers);
        final String[][] plotPatterns = getPlotPatterns(perColumnPatterns, rowIdentifiers);

        final String yTitle = section.getPlotYTitle(firstElementIndex);

        // grouping() must follow xLabels(), because it checks its keys against them.
        final BoxPlot plot = new BoxPlotBuilder()
                .title(plotTitle)
                .xLabels(plotColumnNames)
                .grouping(grouping)
                .yTitle(yTitle)
                .sampleNames(sampleNames)
                .data(plotPerColumnValues)
                .patterns(plotPatterns)
                .problems(plotProblems)
                .rowIdentifiers(rowIdentifiers)
                .finish();

        SectionBuilderAsserts.assertOnlyAddsToFirstElementWhenCombiningPlots();
        final ReportCompositeElementBuilder parent = getBuilder.apply(section);
        addText(parent, section.getElementIdentifier(firstElementIndex), section.getExplanations(firstElementIndex, true));
        final SectionDataUnits units = section.getUnits(firstElementIndex);
        addCountText(parent, sampleNames.size(), units, true);
        ((ReportGraphicsElementBuilder) parent.beginGraphics().identifier(section.getElementIdentifier(firstElementIndex))).graphicalObject(plot).finishGraphics();
    }

    static void addOutliers(Section section, final int index, final Collection<? extends SectionOutliers.TableColumnOutliers> tableColumnOutliers,
                            final java.util.function.Function<Section, ReportCompositeElementBuilder> getBuilder) {
        // No table is added when no column has outliers.
        if (!tableColumnOutliers.isEmpty()) {
            ReportTableElementBuilder tableBuilder = (ReportTableElementBuilder) getBuilder.apply(section).beginTable().identifier(getOutlierElementIdentifier(section.getElementIdentifier(index)));
            addOutliersColumns(tableBuilder);
            addOutliersRows(tableBuilder, tableColumnOutliers, section.getTableColumns(index));
            tableBuilder.finishTable();
        }
    }

    static boolean combinedReportHasCombinedPlot(final ReportQuerying querying, final Section section) {
        // addCombinedPlot puts its graphic under element 0's identifier, so a graphics element
        // there means a combined plot was built.
        return Section.canCombinePlots(section)
                && querying.tryForElement(section.getElementIdentifier(0)) instanceof ReportGraphicsElement;
    }

    // Helpers

    public static ReportElementIdentifier getOutlierElementIdentifier(final ReportElementIdentifier baseIdentifier) {
        // For example "qc" becomes "qc.outliers".
        return new ReportElementIdentifier(baseIdentifier.getAsString() + OUTLIERS_IDENTIFIER_SUFFIX);
    }

    /**
     * Set means non-null, not a NullType, and either a finite number or any non-number: "abc" is
     * set, NaN and NullType.LONG are not.
     */
    public static <T> boolean isSet(T value) {
        return value != null
                && !(value instanceof NullType)
                && (value instanceof Number && !Double.isNaN(((Number) value).doubleValue()) && !Double.isInfinite(((Number) value).doubleValue())
                || !(value instanceof Number));
    }

    public static Object getLongOrNullType(ReportTableCellQuerying querying) {
        // A missing cell yields a typed null so the column keeps its value type.
        if (ReportTableCellQuerying.NULL_INSTANCE != querying) {
            return querying.getLong();
        }
        return NullType.LONG;
    }

    public static Object getDoubleOrNullType(final ReportTableCellQuerying querying) {
        if (ReportTableCellQuerying.NULL_INSTANCE != querying) {
            return querying.getDecimal();
        }
        return NullType.DOUBLE;
    }

    /**
     * Add zeros to the end of the given data if {@code maxX} is greater than the max x value in {@code data}. If
     * {@code maxX} is less or equal to the max x value, the {@code data} is not updated.
     *
     * @param data {@link DataSeries}
     * @param maxX max x
     * @return {@link DataSeries}
     */
    static DataSeries padWithZero(DataSeries data, final int maxX) {
        if (data == null || data.getLength() == 0) {
            return data;
        }
        // Assumes ascending x so the last point is the largest; a fractional x is truncated.
        final int lastX = (int) data.getX(data.getLength() - 1);
        if (lastX >= maxX) {
            return data;
        }
        // Example: last x 7 and maxX 10 append x 8, 9, 10 with y 0, i.e. maxX - lastX = 3 zeros.
        final double[] x = ArrayUtils.addAll(getXData(data), IntStream.range(lastX + 1, maxX + 1).mapToDouble(i -> i).toArray());
        final double[] y = ArrayUtils.addAll(data.getYdata(), new double[maxX - lastX]);
        data = new DataSeries(data.getName(), data.getXTitle(), data.getYTitle(), x, y);
        return data;
    }

    /**
     * Get x data from a {@link DataSeries}
     *
     * @param data {@link DataSeries}
     * @return double array
     */
    private static double[] getXData(final DataSeries data) {
        return IntStream.range(0, data.getLength()).mapToDouble(i -> data.getX(i)).toArray();
    }

    /**
     * Update {@link DataSeries} to have one value for each integer x value in range [min-max] (missing values are 0).
     * When a bound is given inside the data range, the y value for the first and last x value also includes the sum
     * of the y-values outside that bound.
     *
     * @param data {@link DataSeries}
     * @param min min x value, or null for the min x value of the data
     * @param max max x value, or null for the max x value of the data
     * @return {@link DataSeries}
     */
    private static DataSeries updateData(DataSeries data, final Double min, final Double max) {
        // Bounds are truncated to int to build the grid, while the folding below compares against
        // the bounds as given.
        final int minValue = (int) (min == null ? data.getMinX() : min);
        final int maxValue = (int) (max == null ? data.getMaxX() : max);
        final List<Double> xValues = IntStream.rangeClosed(minValue, maxValue).mapToDouble(i -> i).boxed().collect(Collectors.toList());
        final double[] xData = getXData(data);
        final double[] yData = data.getYdata();
        // Collectors.toMap throws IllegalStateException on a repeated x value, so the series must
        // have distinct x values. NaN and infinite x are left out.
        Map<Double, Double> map = IntStream.range(0, data.getLength())
                .filter(i -> !Double.isNaN(xData[i]) && Double.isFinite(xData[i]))
                .boxed()
                .collect(Collectors.toMap(i -> xData[i], i -> yData[i]));
        final double[] x = xValues.stream().mapToDouble(Double::doubleValue).toArray();
        // Whole numbers without a data point get y 0. For example x {2, 3, 5} with y {1, 1, 4} and
        // no bounds becomes x 2..5 with y {1, 1, 0, 4}.
        final double[] y = Arrays.stream(x)
                .map(k -> map.containsKey(k) ? map.get(k) : 0d).toArray();
        // Mass below the lower bound is folded into the first point: with min 3 the example above
        // becomes x 3..5 with y {2, 0, 4}. x values that aren't whole numbers never match a grid
        // point and count only through these folded sums.
        if (min != null && min > data.getMinX()) {
            y[0] += map.entrySet().stream().filter(e -> e.getKey() < min).mapToDouble(e -> e.getValue()).sum();
        }
        if (max != null && max < data.getMaxX()) {
            y[y.length - 1] += map.entrySet().stream().filter(e -> e.getKey() > max).mapToDouble(e -> e.getValue()).sum();
        }
        data = new DataSeries(data.getName(), data.getXTitle(), data.getYTitle(), x, y);
        return data;
    }

    /**
     * Get the index representing an interval. When relative, the index is the interval's percentage of the x values;
     * otherwise it is the position of the interval value in x.
     *
     * @param x x-values
     * @param interval interval value
     * @param relative relative
     * @return index representing the interval
     */
    private static int getIndex(final double[] x, final int interval, final boolean relative) {
        if (relative) {
            final double fraction = interval / 100d;
            // Relative mode ignores the x values and uses position only: with 50 points, interval
            // 30 gives floor(50 * 0.30) = 15. Interval 100 would give 50 and is clamped to 49.
            int index = (int) Math.floor(x.length * fraction);
            index = Math.min(Math.max(0, index), x.length - 1);
            return index;
        } else if (interval <= x[0]) {
            return 0;
        } else if (interval >= x[x.length - 1]) {
            // Returning the length rather than the last index lets the final range run to the end
            // of the array, so the last x value is included. With x = 0..100 and intervals 90 and
            // 100 the range covers indexes 90 to 100.
            return x.length;
        } else {
            // After updateData the x values are every whole number from the lower to the upper
            // bound, so an interval strictly inside that range is always present and the search
            // returns its exact position rather than an insertion point.
            return Arrays.binarySearch(x, interval);
        }
    }

    private static void addText(final ReportCompositeElementBuilder parent, final ReportElementIdentifier elementIdentifier, final List<String> text) {
        int count = 0;
        for (String e : text) {
            // Only non-blank texts are numbered, so identifiers run from 0 without gaps.
            if (!e.isBlank()) {
                ((ReportTextElementBuilder) parent.beginText().identifier(getExplanationIdentifier(elementIdentifier, count))).content(e).finishText();
                count++;
            }
        }
    }

    private static void addCountText(final ReportCompositeElementBuilder parent, final int count, final SectionDataUnits unit, final boolean forPlot) {
        parent.textElement("The " + (forPlot ? "box plot" : "table") + " is based on " + StringTools.getCountString(count, unit.getCaption()) + ".");
    }

    private static ReportCompositeElementBuilder getBuilder(
            final Section section,
            final int index,
            final java.util.function.Function<Section, ReportCompositeElementBuilder> getBuilder) {

        ReportCompositeElementBuilder parent = getBuilder.apply(section);
        // A composite captioned with the element title is opened only when the section has several
        // elements; every caller finishes it under the same condition.
        if (section.getNumberOfElements() > 1) {
            SectionBuilderAsserts.assertElementTitleWhenMultiple();
            parent = parent.beginComposite().caption(section.getElementTitle(index));
        }
        return parent;
    }

    /**
     * Problem takes precedence over outlier, and both together get their own colour. null leaves
     * the default background.
     */
    private static Color getColor(final boolean isProblem, final boolean isOutlier) {
        if (isProblem) {
            if (isOutlier) {
                return PROBLEM_OUTLIER_COLOR;
            }
            return PROBLEM_COLOR;
        }
        if (isOutlier) {
            return OUTLIER_COLOR;
        }
        return null;
    }

    private static boolean isLong(Object value) {
        if (value instanceof Long || value instanceof Integer) {
            return true;
        } else if (value instanceof Number) {
            final double d = ((Number) value).doubleValue();
            // Doubles without a fraction count as integral, so 3.0 qualifies; NaN and infinities
            // don't, since the cast changes them. NullType and other non-numbers don't either, so
            // one missing cell makes the column decimal.
            return (long) d == d;
        }
        return false;
    }

    /**
     * Finds all perfectly long columns (Long, Integer or all without any decimals) and add true for those where
     * all values are of those types, else false. Assumed a fixed set of samples from elementData
     *
     * @param elementData element
     * @return a boolean list where each index corresponds to column indexes
     */
    private static List<Boolean> hasLongColumns(final ElementData elementData) {
        final List<SampleIdentifier> samples = elementData.getSamples();
        // The column count comes from the first sample, so the element needs at least one sample
        // or get(0) throws.
        final int numberOfColumns = elementData.getSize(samples.get(0));
        final List<Boolean> longColumns = new ArrayList<>(Collections.nCopies(numberOfColumns, true));
        for (int colIndex = 0; colIndex < numberOfColumns; colIndex++) {
            for (SampleIdentifier id : samples) {
                if (!isLong(elementData.getValue(id, colIndex))) {
                    longColumns.set(colIndex, false);
                    break;
                }
            }
        }
        return longColumns;
    }

    private static void addCell(final ReportTableElementBuilder.RowBuilder rowBuilder,
                                final Object value,
                                final String pattern,
                                final boolean isProblem,
                                final boolean isOutlier,
                                final boolean isLong) {

        ReportTableElementBuilder.CellBuilder cellBuilder = rowBuilder.beginCell();
        // A NullType keeps its type, so an empty cell still sits in an integer, decimal or text
        // column.
        if (value instanceof NullType) {
            switch ((NullType) value) {
                case DOUBLE:
                    cellBuilder.decimal(null);
                    break;
                case LONG:
                    cellBuilder.integer(null);
                    break;
                case STRING:
                    cellBuilder.string(null);
                    break;
                default:
                    throw new IllegalArgumentException("Unknown NullType" + value);
            }
        } else if (value instanceof Number) {
            Double d = ((Number) value).doubleValue();
            // NaN and infinite values are written as null and shown as "-".
            if (Double.isNaN(d) || Double.isInfinite(d)) {
                d = null;
            }
            if (isLong) {
                cellBuilder.integer(d.longValue()).formatPattern(pattern);
            } else {
                cellBuilder.decimal(d).formatPattern(pattern);
            }
        } else {
            cellBuilder.string(String.valueOf(value));
        }
        cellBuilder.ifNull("-").ifNaN("-").color(getColor(isProblem, isOutlier)).finishCell();
    }

    private static void addSummaryCell(final Double value, final ReportTableElementBuilder.RowBuilder builder) {
        builder.beginCell().decimal(value).color(SUMMARY_COLOR).ifNaN("-").ifNull("-").finishCell();
    }

    private static void addProblemExplanations(
            final Section section,
            final int elementIndex,
            final ProblemExplanations problemExplanations,
            final ReportCompositeElementBuilder parent,
            final SectionBuilderPredicate predicate) {
        if (problemExplanations == null || problemExplanations.isEmpty()) {
            return;
        }
        int count = 0;
        final List<? extends TableColumnDefinition> tableColumns = section.getTableColumns(elementIndex);
        final Map<Integer, String> columnNames = new HashMap<>();
        for (int columnIndex = 0; columnIndex < tableColumns.size(); columnIndex++) {
            final TableColumnDefinition column = tableColumns.get(columnIndex);
            if (predicate.testSection(section)) {
                columnNames.put(columnIndex, column.getCaption());
            }
        }
        // Explanations are written in the order returned, numbered from 0 under the problems
        // identifier.
        final Set<String> explanations = problemExplanations.getUpdatedAndSortedByColumnIndex(columnNames);
        for (String explanation : explanations) {
            ((ReportTextElementBuilder) parent.beginText().identifier(getProblemExplanationIdentifier(section, elementIndex, count))).content(explanation).finishText();
            count++;
        }
    }

    private static void addOutliersColumns(final ReportTableElementBuilder tableBuilder) {
        tableBuilder.beginColumn().identifier(CombinedReportIdentifiers.OUTLIER_REASON).caption("").finishColumn();
        tableBuilder.beginColumn().identifier(CombinedReportIdentifiers.OUTLIER_REPORTS).caption("Outliers").finishColumn();
    }

    private static void addOutliersRows(final ReportTableElementBuilder tableBuilder,
                                        final Collection<? extends SectionOutliers.TableColumnOutliers> tableColumnOutliers,
                                        final List<? extends TableColumnDefinition> outlierColumns) {
        if (tableColumnOutliers.isEmpty()) {
            return;
        }
        for (final SectionOutliers.TableColumnOutliers forOutlier : tableColumnOutliers) {
            final int tableColumnIndex = forOutlier.getTableColumnIndex();
            final Collection<SampleIdentifier> sampleIdentifiers = forOutlier.getSampleIdentifiers();
            // The outlier index refers to the section's full column list, not the
            // predicate-filtered one.
            final TableColumnDefinition column = outlierColumns.get(tableColumnIndex);
            // The row identifier is the column identifier, one row per column with outliers.
            addOutlierRow(tableBuilder, sampleIdentifiers, column.getCaption(), column.getIdentifier().getAsString());
        }
    }

    private static void addOutlierRow(final ReportTableElementBuilder tableBuilder,
                                      final Collection<? extends SampleIdentifier> samples,
                                      final String columnName,
                                      final String identifier) {
        if (samples == null || samples.isEmpty()) {
            return;
        }
        tableBuilder.beginRow().identifier(new ReportTableRowIdentifier(identifier)).stringCell(columnName).stringCell(getOutliers(samples)).finishRow();
    }

    private static String getOutliers(final Collection<? extends SampleIdentifier> outliers) {
        if (outliers == null || outliers.isEmpty()) {
            return "";
        }
        // Sample names are de-duplicated and joined with ", ".
        return String.join(OUTLIER_LIST_SEPARATOR, outliers.stream().map(id -> id.getSampleName()).distinct().collect(Collectors.toList()));
    }

    private static String getCombinedPlotXLabel(final Section section, int elementIndex, final int colIndex, final boolean alternate) {

        final String xLabel = section.getPlotXLabel(elementIndex);
        final String column = section.getTableColumns(elementIndex).get(colIndex).getCaption();
        if (alternate) {
            return column + ": " + xLabel;
        } else {
            return xLabel + ": " + column;
        }
    }

    private static ReportElementIdentifier getTextIdentifier(final ReportElementIdentifier elementIdentifier, final String type, int id) {
        // A negative id leaves the identifier ending in a dot, e.g. "qc.explanations."; otherwise
        // it reads "qc.explanations.0".
        return new ReportElementIdentifier(elementIdentifier.getAsString() + "." + type + "." + (id >= 0 ? String.valueOf(id) : ""));
    }

    private static class BoxPlotBuilder {

        private List<double[]> datas;
        private boolean[][] problems;
        private String[][] patterns;
        private String title = "";
        private List<String> xLabels = null;
        private String yTitle = null;
        private List<ReportTableRowIdentifier> rowIdentifiers = null;
        private List<String> sampleNames = null;
        private Map<String, String> grouping = null;

        private BoxPlotBuilder data(List<double[]> datas) {
            this.datas = datas;
            return this;
        }

        private BoxPlotBuilder patterns(String[][] patterns) {
            this.patterns = patterns;
            return this;
        }

        private BoxPlotBuilder problems(boolean[][] problems) {
            this.problems = problems;
            return this;
        }

        private BoxPlotBuilder title(String title) {
            this.title = title;
            return this;
        }

        private BoxPlotBuilder yTitle(String yTitle) {
            this.yTitle = yTitle;
            return this;
        }

        private BoxPlotBuilder xLabels(List<String> xLabels) {
            this.xLabels = xLabels;
            return this;
        }

        private BoxPlotBuilder rowIdentifiers(List<ReportTableRowIdentifier> rowIdentifiers) {
            this.rowIdentifiers = rowIdentifiers;
            return this;
        }

        private BoxPlotBuilder sampleNames(List<String> sampleNames) {
            this.sampleNames = sampleNames;
            return this;
        }

        private BoxPlotBuilder grouping(Map<String, String> grouping) {
            // Ensure that we only try and group values that exist
            if (xLabels == null) {
                throw new IllegalStateException("Cannot add grouping before adding the x labels");
            }
            // Keys must equal the x labels exactly: extra keys and missing labels both throw.
            final List<String> notValidKeys = grouping.keySet().stream().filter(key -> !xLabels.contains(key)).collect(Collectors.toList());
            if (notValidKeys.size() > 0) {
                throw new IllegalArgumentException("The grouping contains not valid keys (not part of x labels): " + notValidKeys);
            }
            final List<String> missingKeys = xLabels.stream().filter(label -> !grouping.containsKey(label)).collect(Collectors.toList());
            if (missingKeys.size() > 0) {
                throw new IllegalArgumentException("The grouping does not contain the following x labels: " + missingKeys);
            }
            this.grouping = grouping;
            return this;
        }

        private BoxPlot finish() {

            if (yTitle == null) {
                throw new IllegalStateException("yTitle cannot be null");
            }
            if (xLabels == null) {
                throw new IllegalStateException("xLabels cannot be null");
            }
            if (xLabels.size() != datas.size()) {
                throw new IllegalStateException("xLabels size " + xLabels.size() + " does not match data size " + datas.size());
            }
            if (sampleNames == null) {
                throw new IllegalStateException("Sample names cannot be null");
            }
            if (rowIdentifiers == null) {
                throw new IllegalStateException("Row identifiers cannot be null");
            }
            // Check that we have the same number of rows in each category
            if (sampleNames.size() != rowIdentifiers.size()) {
                throw new IllegalStateException("Number of sample names and row identifiers must match, got " + sampleNames.size() + " vs " + rowIdentifiers.size());
            }

            // Every series must hold one value per sample, matching the names and row identifiers.
            for (int i = 0; i < datas.size(); i++) {
                double[] values = datas.get(i);
                if (values.length != sampleNames.size()) {
                    throw new IllegalStateException("The series " + i + " has a different number of values than the number of samples: " + values.length + " vs " + sampleNames.size());
                }
            }

            final PartialFunction function;
            boolean hasGrouping = false;
            if (grouping == null) {
                // Without grouping each label stands alone; with it, the mapping covers every x
                // label, which grouping() enforces.
                function = SetTheoryTools.createEmptyPartialFunction(new HashSet<>(xLabels));
            } else {
                function = SetTheoryTools.createTotalFunction(grouping);
                hasGrouping = true;
            }

            final CombinedReportBoxPlot plot = new CombinedReportBoxPlot(title, function, hasGrouping);
            // Keep all plot set-up calls between startNoUndoBlock and endNoUndoBlock.
            plot.startNoUndoBlock();
            for (int i = 0; i < datas.size(); i++) {
                double[] yValues = datas.get(i);
                double[] xValues = new double[yValues.length];
                // Each series sits at x equal to its position, so box order follows xLabels.
                Arrays.fill(xValues, i);
                AssociativeDataSeries ds = new AssociativeDataSeries(xLabels.get(i), "", yTitle, xValues, yValues);
                plot.addData(ds);
            }
            plot.setLongSampleNames(sampleNames.toArray(new String[sampleNames.size()]));
            plot.setRowIdentifiers(rowIdentifiers.toArray(new ReportTableRowIdentifier[rowIdentifiers.size()]));
            plot.setIsProblem(problems);
            plot.setPatterns(patterns);
            plot.setShowOutliers(true);
            plot.setName(title);
            plot.setDirty(true);

            plot.endNoUndoBlock();
            return plot;
        }
    }
}
