/*
 * Converts immune-repertoire summaries into chart data series: CDR3 length distributions into
 * histograms, segment usage counts into labelled bar series, cumulative frequencies into a rank
 * series and rarefaction points into line series. Histogram values come from a Valuator chosen by
 * DistributionPlotMode, which gives either raw counts or counts divided by the distribution's
 * total. The rarefaction enums choose which value of each point is plotted and whether the
 * interpolated or extrapolated part of the curve is kept. ImmuneRepertoirePlots combines these
 * series into plots.
 */
package com.zalvevio.api.genomics.base.immune.report;

import com.zalvevio.api.base.math.FrequencyDistribution;
import com.zalvevio.api.base.util.MapOfCounts;
import com.zalvevio.api.clc.datatypes.graph.AssociativeDataSeries;
import com.zalvevio.api.clc.datatypes.graph.DataSeries;
import com.zalvevio.api.clc.datatypes.graph.DataSeriesTools;
import com.zalvevio.api.genomics.base.immune.PointWithCI;
import com.zalvevio.api.genomics.base.immune.references.SegmentId;
import com.zalvevio.api.genomics.base.immune.references.SegmentType;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;

public class ImmuneRepertoireDataSeriesUtils {

    public static DataSeries cdr3LengthDistributionToDataSeries(
            String title,
            FrequencyDistribution uncappedFd,
            long min,
            long max,
            int maxBucketCount,
            DistributionPlotMode distributionMode) {
        // The distribution is first restricted to the window, then the range is narrowed to the
        // smallest and largest lengths actually present, which trims empty edges. For example, min
        // 15, max 60 and data at lengths 20 to 45 give a histogram spanning 20 to 45. If nothing
        // lies in range, getMin() and getMax() are null and the requested bounds are used.
        FrequencyDistribution fd = uncappedFd.getSubDistribution(min, max);
        long cappedMin = fd.getMin() != null ? fd.getMin() : min;
        long cappedMax = fd.getMax() != null ? fd.getMax() : max;
        return cdr3LengthDistributionToDataSeriesForceRange(title, fd, cappedMin, cappedMax, maxBucketCount, distributionMode);
    }

    public static String getCdr3LengthDistributionXTitle() {
        return "Length (nt)";
    }

    /**
     * Builds the histogram over exactly the given min and max, even where fd has no values near
     * the ends, which lets several series share one x-range.
     */
    public static DataSeries cdr3LengthDistributionToDataSeriesForceRange(
            String title,
            FrequencyDistribution fd,
            long min,
            long max,
            int maxBucketCount,
            DistributionPlotMode distributionMode) {
        DataSeriesTools.Valuator valuator = getValuator(fd, distributionMode);
        DataSeries histogram = DataSeriesTools.getHistogramDataSeriesFor(
                fd,
                min, max, maxBucketCount,
                valuator,
                title,
                getCdr3LengthDistributionXTitle(),
                distributionMode.getCaption(),
                true
        );
        return histogram;
    }

    /**
     * COUNT passes counts through ID_VALUATOR unchanged. FREQUENCY divides by the total of fd, so
     * frequencies are relative to what fd holds; callers in this document pass fd already capped
     * to the length window.
     */
    private static DataSeriesTools.Valuator getValuator(FrequencyDistribution fd, DistributionPlotMode distributionMode) {
        switch (distributionMode) {
            case COUNT: return DataSeriesTools.ID_VALUATOR;
            case FREQUENCY: {
                return new FrequencyValuator(fd);
            }
            default: throw new IllegalArgumentException("Unsupported distribution mode " + distributionMode);
        }
    }

    private static class FrequencyValuator implements DataSeriesTools.Valuator {
        /**
         * The sum of counts over every integer from fd's minimum to its maximum, or 0 for an empty
         * distribution. For example, a count of 3 at length 30 and 1 at length 33 give 4, so
         * length 30 is valued 0.75.
         */
        private final long totalCount;

        public FrequencyValuator(FrequencyDistribution fd) {
            Long min = fd.getMin();
            Long max = fd.getMax();
            if (min != null) {
                long sumCounts = 0;
                for (long value = min; value <= max; value++) {
                    sumCounts += fd.getCount(value);
                }
                totalCount = sumCounts;
            } else {
                this.totalCount = 0;
            }
        }

        @Override
        public double valueOf(long element, long count) {
            // An empty distribution gives 0 for every bucket instead of dividing by zero.
            if (totalCount == 0) return 0;
            return 1.0 * count / totalCount;
        }
    }

    public static String getUsageDistributionXSegmentTitle(SegmentType segmentType) {
        return segmentType.getSymbol() + " segment";
    }

    public static String getUsageDistributionYSegmentTitle(DistributionPlotMode distributionMode) {
        return distributionMode.getCaption();
    }

    public static AssociativeDataSeries usageDistributionToDataSeries(
            String title,
            SegmentType segmentType,
            Collection<? extends SegmentId> refSegmentIds,
            MapOfCounts<SegmentId> refSegmentUsageMap,
            DistributionPlotMode distributionMode) {
        // The TreeMap sorts segments by SegmentId's natural order, so bars follow that order
        // whatever the input order. Every reference segment is seeded with 0.0 so unused segments
        // still show as zero bars. The putAll below overwrites the seeded segments that have usage
        // and adds used segments missing from the reference list.
        SortedMap<SegmentId, Number> usageMapSorted = new TreeMap<>();
        for (SegmentId refSegmentId : refSegmentIds) {
            usageMapSorted.put(refSegmentId, 0.0);
        }
        // COUNT takes the raw counts and FREQUENCY takes MapOfCounts' own frequencies; either way
        // the entries are merged into the seeded map.
        switch (distributionMode) {
            case COUNT: {
                usageMapSorted.putAll(refSegmentUsageMap.asMap());
                break;
            }
            case FREQUENCY: {
                usageMapSorted.putAll(refSegmentUsageMap.asFrequencies());
                break;
            }
        }
        String[] xlabels = new String[usageMapSorted.size()];
        double[] ydata = new double[usageMapSorted.size()];

        // Labels and values are filled in the same sorted iteration, so xlabels[i] names ydata[i].
        int i = 0;
        for (Map.Entry<SegmentId, Number> entry : usageMapSorted.entrySet()) {
            ydata[i] = entry.getValue().doubleValue();
            xlabels[i] = entry.getKey().getPresentation();
            i++;
        }

        String xtitle = getUsageDistributionXSegmentTitle(segmentType);
        String ytitle = getUsageDistributionYSegmentTitle(distributionMode);
        return new AssociativeDataSeries(title, xtitle, ytitle, 0.0, 1.0, ydata, xlabels, null);
    }

    public static String getCumulativeFrequencyXTitle() {
        return "Rank";
    }

    public static String getCumulativeFrequencyYTitle() {
        return "Cumulative frequency";
    }

    public static AssociativeDataSeries cumulativeFrequenciesToDataSeries(String title, double[] cumulativeFreqs) {
        return new AssociativeDataSeries(title, getCumulativeFrequencyXTitle(), getCumulativeFrequencyYTitle(), 0.0, 1.0, cumulativeFreqs);
    }


    /**
     * Splits the rarefaction curve at the observed clonotype count. Interpolation keeps points
     * with x up to clonotypeCount plus 0.5, and extrapolation keeps points with x from
     * clonotypeCount minus 0.5. The half-unit slack puts a point at exactly the observed count in
     * both sets, so the two curves meet. For example, with clonotypeCount 100 and x = 99, 100,
     * 101, interpolation keeps 99 and 100 and extrapolation keeps 100 and 101.
     */
    public static DataSeries rarefactionToDataSeries(Collection<PointWithCI> rarefaction, long clonotypeCount, RarefactionValueType valueType, RarefactionPolation polation, String xTitle, String yTitle) {
        Predicate<? super PointWithCI> intraExtrapolationPredicate;
        if (RarefactionPolation.EXTRAPOLATION == polation) {
            intraExtrapolationPredicate = val -> val.getX() + 0.5 >= clonotypeCount;
        } else {
            intraExtrapolationPredicate = val -> val.getX() - 0.5 <= clonotypeCount;
        }
        // X and Y are read in two separate passes with the same predicate, so they stay
        // index-aligned as long as the collection iterates in the same order both times.
        double[] xData = rarefaction.stream().filter(intraExtrapolationPredicate).mapToDouble(PointWithCI::getX).toArray();
        final ToDoubleFunction<? super PointWithCI> extractor = getExtractor(valueType);
        double[] yData = rarefaction.stream().filter(intraExtrapolationPredicate).mapToDouble(extractor).toArray();
        final String name = getRarefactionDataSeriesTitle(valueType, polation);
        DataSeries dataSeries = new DataSeries(name, xTitle, yTitle, xData, yData);
        return dataSeries;
    }

    /**
     * ESTIMATE has an empty name, so it gets its own form, such as "Diversity extrapolated". The
     * confidence bounds read like "Extrapolated lower CI".
     */
    public static String getRarefactionDataSeriesTitle(RarefactionValueType valueType, RarefactionPolation polation) {
        switch (valueType) {
            case ESTIMATE: return "Diversity " + polation.getName().toLowerCase();
            default: return polation.getName() + " " + valueType.getName();
        }
    }

    /**
     * Selects which value of a PointWithCI is plotted. confidenceInterval marks the two bound
     * types, which ImmuneRepertoirePlots draws dashed.
     */
    public enum RarefactionValueType {
        LOWER_CI(true, "lower CI"),
        ESTIMATE(false, ""),
        UPPER_CI(true, "upper CI");

        private final boolean confidenceInterval;
        private final String name;

        RarefactionValueType(boolean confidenceInterval, String name) {
            this.confidenceInterval = confidenceInterval;
            this.name = name;
        }

        public boolean isConfidenceInterval() {
            return this.confidenceInterval;
        }

        /**
         * The order here (lower, estimate, upper) is the order in which rarefaction series are
         * added to a plot.
         */
        public static Collection<RarefactionValueType> getAll() {
            return Arrays.asList(values());
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Which side of the observed clonotype count a rarefaction series covers; the name is used in
     * series titles.
     */
    public enum RarefactionPolation {
        EXTRAPOLATION("Extrapolated"),
        INTERPOLATION("Interpolated");
        private final String name;

        RarefactionPolation(String name) {
            this.name = name;
        }

        public static Collection<RarefactionPolation> getAll() {
            return Arrays.asList(values());
        }

        public String getName() {
            return name;
        }
    }


    /**
     * Maps a value type to the matching PointWithCI getter that supplies the y-values.
     */
    private static ToDoubleFunction<? super PointWithCI> getExtractor(RarefactionValueType valueType) {
        switch (valueType) {
            case ESTIMATE: return PointWithCI::getY;
            case LOWER_CI: return PointWithCI::getLower;
            case UPPER_CI: return PointWithCI::getUpper;
            default: throw new IllegalArgumentException("Unexpected value type " + valueType);
        }
    }
}
