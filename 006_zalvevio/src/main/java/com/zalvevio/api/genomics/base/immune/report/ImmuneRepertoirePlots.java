/*
 * Assembles finished plots for an immune repertoire report from series built by
 * ImmuneRepertoireDataSeriesUtils: a composite line plot for rarefaction, a histogram for CDR3
 * lengths, a histogram of segment usage with separate unambiguous and ambiguous series, and a line
 * graph of cumulative frequencies. The chain-based overloads only derive a title and then delegate
 * to the title-based methods. Small getters hold the titles, colors, line types and dot types
 * applied to these plots.
 */
package com.zalvevio.api.genomics.base.immune.report;

import com.zalvevio.api.base.math.FrequencyDistribution;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.util.MapOfCounts;
import com.zalvevio.api.clc.datatypes.graph.AssociativeDataSeries;
import com.zalvevio.api.clc.datatypes.graph.DataSeries;
import com.zalvevio.api.clc.datatypes.graph.FunctionPlot;
import com.zalvevio.api.clc.datatypes.graph.FunctionPlotAsserts;
import com.zalvevio.api.clc.datatypes.graph.FunctionPlotImpl;
import com.zalvevio.api.clc.datatypes.graph.LineGraph;
import com.zalvevio.api.clc.datatypes.graph.Plot;
import com.zalvevio.api.clc.datatypes.graph.composite.CompositePlot;
import com.zalvevio.api.clc.datatypes.graph.composite.CompositePlotBuilder;
import com.zalvevio.api.clc.editors.graph.DotType;
import com.zalvevio.api.clc.editors.graph.LineType;
import com.zalvevio.api.genomics.base.immune.PointWithCI;
import com.zalvevio.api.genomics.base.immune.compare.ComparableChain;
import com.zalvevio.api.genomics.base.immune.references.SegmentId;
import com.zalvevio.api.genomics.base.immune.references.SegmentType;
import com.zalvevio.api.genomics.base.immune.summary.SegmentUsages;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ImmuneRepertoirePlots {


    public static final String CLONOTYPE_DIVERSITY = "Clonotype Diversity";
    public static final String NUMBER_OF_CLONOTYPES = "Number of Clonotypes";
    /**
     * The length window used for CDR3 summaries; it has the same values as the input builder's
     * defaults.
     */
    public static final long MIN_CDR3_SUMMARY_LENGTH = 15L;
    public static final long MAX_CDR3_SUMMARY_LENGTH = 60L;


    public static String getRarefactionXTitle() {
        return NUMBER_OF_CLONOTYPES;
    }

    public static String getRarefactionYTitle() {
        return CLONOTYPE_DIVERSITY;
    }

    /**
     * The chain overloads derive the title from the chain. Overloads without axis titles use
     * NUMBER_OF_CLONOTYPES for x and CLONOTYPE_DIVERSITY for y.
     */
    public static Plot createRarefactionPlot(ComparableChain chain, long totalCount, Collection<PointWithCI> rarefaction) {
        return createRarefactionPlot(
                chain,
                totalCount,
                rarefaction,
                getRarefactionXTitle(),
                getRarefactionYTitle()
        );
    }

    public static Plot createRarefactionPlot(
            ComparableChain chain,
            long totalCount,
            Collection<PointWithCI> rarefaction, String xTitle, String yTitle
    ) {
        String title = ImmuneRepertoirePlotTitles.getRarefactionPlotTitle(chain);
        return createRarefactionPlot(title, totalCount, rarefaction, xTitle, yTitle);
    }

    public static Plot createRarefactionPlot(
            String title,
            long totalCount,
            Collection<PointWithCI> rarefaction) {
        return createRarefactionPlot(
                title,
                totalCount,
                rarefaction,
                getRarefactionXTitle(),
                getRarefactionYTitle()
        );
    }


    /**
     * Adds six line series. For each side of the curve, extrapolated then interpolated, it adds
     * the lower bound, the estimate and the upper bound in that order. Color tells the sides
     * apart, line style tells bounds from the estimate, and no dots are drawn.
     */
    public static Plot createRarefactionPlot(
            String title,
            long totalCount,
            Collection<PointWithCI> rarefaction,
            String xTitle,
            String yTitle) {
        CompositePlotBuilder plotBuilder = CompositePlot.begin();
        plotBuilder.title(title);
        for (ImmuneRepertoireDataSeriesUtils.RarefactionPolation polation : ImmuneRepertoireDataSeriesUtils.RarefactionPolation.getAll()) {
            for (ImmuneRepertoireDataSeriesUtils.RarefactionValueType valueType : ImmuneRepertoireDataSeriesUtils.RarefactionValueType.getAll()) {
                DataSeries ds = ImmuneRepertoireDataSeriesUtils.rarefactionToDataSeries(rarefaction, totalCount, valueType, polation, xTitle, yTitle);
                plotBuilder.beginLineSeries()
                        .dataSeries(ds)
                        .color(getRarefactionColor(polation))
                        .lineType(getRarefactionLineType(valueType))
                        .dotType(getRarefactionDotType())
                        .endSeries();
            }
        }
        CompositePlot plot = plotBuilder.finish();
        return plot;
    }


    public static DotType getRarefactionDotType() {
        return DotType.NONE;
    }

    /**
     * Extrapolated series are blue and interpolated ones black. The default branch cannot be
     * reached with the two current constants but throws if another is added.
     */
    public static Color getRarefactionColor(ImmuneRepertoireDataSeriesUtils.RarefactionPolation polation) {
        switch (polation) {
            case EXTRAPOLATION: return Color.BLUE;
            case INTERPOLATION: return Color.BLACK;
            default:
                throw new IllegalArgumentException("Unexpected polation " + polation);
        }
    }

    /**
     * Both confidence bounds are dashed; the estimate is a solid line.
     */
    public static LineType getRarefactionLineType(ImmuneRepertoireDataSeriesUtils.RarefactionValueType valueType) {
        if (valueType.isConfidenceInterval()) {
            return LineType.LONG_DASH;
        } else {
            return LineType.LINE;
        }
    }



    /**
     * Computes one histogram series per named distribution over a shared x-range. The first pass
     * collects every length that survives capping to the min and max window across all
     * distributions. The second pass forces each capped distribution onto the range from the
     * smallest to the largest of those lengths, so overlaid series line up. For example, A with
     * lengths 18 to 40 and B with 22 to 50 both span 18 to 50.
     */
    public static List<? extends DataSeries> createCdr3LengthDistributionSeries(Cdr3LengthDistributionPlotInput input) {
        Set<Long> unionOfLengths = new HashSet<>();
        Collection<Pair<String, FrequencyDistribution>> namedFrequencyDistributions = input.getNamedFrequencyDistributions();
        long min = input.getMin();
        long max = input.getMax();
        for (Pair<String, FrequencyDistribution> pair : namedFrequencyDistributions) {
            FrequencyDistribution fd = pair.right();
            FrequencyDistribution cappedFd = fd.getSubDistribution(min, max);
            unionOfLengths.addAll(cappedFd.elementSet());
        }
        List<DataSeries> result = new ArrayList<>(namedFrequencyDistributions.size());
        int maxBucketCount = input.getMaxBucketCount();
        DistributionPlotMode distributionMode = input.getDistributionPlotMode();
        for (Pair<String, FrequencyDistribution> pair : namedFrequencyDistributions) {
            String dsTitle = pair.left();
            FrequencyDistribution fd = pair.right();
            // When no distribution has any length inside the window, each series falls back to the
            // unforced path, which then uses the requested min and max as its range.
            if (unionOfLengths.size() > 0) {
                FunctionPlotAsserts.assertHistogramsHaveSameDomains();
                // Capped the same way as in the first pass, so the FREQUENCY total counts only
                // lengths inside the window.
                FrequencyDistribution cappedFd = fd.getSubDistribution(min, max);
                long forceMin = Collections.min(unionOfLengths);
                long forceMax = Collections.max(unionOfLengths);
                DataSeries histogram = ImmuneRepertoireDataSeriesUtils.cdr3LengthDistributionToDataSeriesForceRange(
                        dsTitle,
                        cappedFd,
                        forceMin,
                        forceMax,
                        maxBucketCount,
                        distributionMode
                );
                result.add(histogram);
            } else {
                DataSeries histogram = ImmuneRepertoireDataSeriesUtils.cdr3LengthDistributionToDataSeries(
                        dsTitle,
                        fd,
                        min,
                        max,
                        maxBucketCount,
                        distributionMode
                );
                result.add(histogram);
            }
        }
        return result;
    }

    /**
     * Histogram mode, with the title used as both the plot title and its name. Series are added in
     * the order of the input's collection.
     */
    public static Plot createCdr3LengthDistributionPlot(Cdr3LengthDistributionPlotInput input) {
        String title = input.getTitle();
        FunctionPlot plot = new FunctionPlotImpl(title);
        plot.setName(title);
        plot.setHistogram(true);

        List<? extends DataSeries> dataSeries = createCdr3LengthDistributionSeries(input);
        for (DataSeries ds : dataSeries) {
            plot.addData(ds);
        }
        return plot;
    }

    public static String getCdr3LengthDistributionPlotTitle(ComparableChain chain) {
        return ImmuneRepertoirePlots.getForTitle(chain) + " CDR3 length distribution";
    }


    /**
     * Determines the default distribution plot mode for the segment usage for a single sample.
     */
    public static DistributionPlotMode getSingleSampleSegmentUsageDistributionMode() {
        // Used by both the unambiguous and the ambiguous usage series, so segment usage plots show
        // raw counts.
        return DistributionPlotMode.COUNT;
    }


    /**
     * Both series receive the same merged set of reference ids, so each has an entry, possibly
     * zero, for the same segments. A series is added only if its usage has a nonzero count; with
     * no usage at all the plot has no data.
     */
    public static Plot createSegmentUsagePlot(
            ComparableChain chain,
            SegmentType segmentType,
            SegmentUsages segmentUsages
    ) {
        String title = ImmuneRepertoirePlotTitles.getSegmentUsagePlotTitle(chain, segmentType);
        FunctionPlotImpl graph = new FunctionPlotImpl(title);

        graph.setName(title);
        graph.setHistogram(true);

        FunctionPlotAsserts.assertHistogramsHaveSameDomains();

        // The LinkedHashSet drops ids that appear in both the reference list and the ambiguous
        // list.
        Collection<SegmentId> actualReferenceSegmentIds = new LinkedHashSet<>(segmentUsages.getReferenceSegmentIds());
        actualReferenceSegmentIds.addAll(segmentUsages.getAmbigousReferenceSegmentIds());

        if (segmentUsages.getSegmentUsage().hasNonZeroCount()) {
            AssociativeDataSeries usageDistribution = createSegmentUsageUnambiguousSeries(
                    segmentType,
                    segmentUsages.getSegmentUsage(),
                    actualReferenceSegmentIds
            );
            graph.addData(usageDistribution);
        }

        if (segmentUsages.getAmbiguousSegmentUsage().hasNonZeroCount()) {
            AssociativeDataSeries ambiguousUsageDistribution = createSegmentUsageAmbiguousSeries(
                    segmentType,
                    segmentUsages.getAmbiguousSegmentUsage(),
                    actualReferenceSegmentIds
            );
            graph.addData(ambiguousUsageDistribution);
        }

        return graph;
    }

    public static AssociativeDataSeries createSegmentUsageUnambiguousSeries(
            SegmentType segmentType,
            MapOfCounts<SegmentId> usageMap,
            Collection<? extends SegmentId> referenceSegmentIds
    ) {
        return ImmuneRepertoireDataSeriesUtils.usageDistributionToDataSeries("Unambiguous", segmentType, referenceSegmentIds, usageMap, getSingleSampleSegmentUsageDistributionMode());
    }

    public static AssociativeDataSeries createSegmentUsageAmbiguousSeries(
            SegmentType segmentType,
            MapOfCounts<SegmentId> usageMap,
            Collection<? extends SegmentId> referenceSegmentIds
    ) {
        return ImmuneRepertoireDataSeriesUtils.usageDistributionToDataSeries("Ambiguous", segmentType, referenceSegmentIds, usageMap, getSingleSampleSegmentUsageDistributionMode());
    }


    /**
     * Builds the same title text as ImmuneRepertoirePlotTitles.getCumulativeFrequenciesPlotTitle,
     * written out separately here.
     */
    public static Plot createCumulativeFrequenciesPlot(ComparableChain chain, double[] cumulativeFreqs) {
        String title = ImmuneRepertoirePlots.getForTitle(chain) + " cumulative frequencies";
        return createCumulativeFrequenciesPlot(title, cumulativeFreqs);
    }

    /**
     * The array is used as-is for the y-values by rank, and the title names both the graph and the
     * series.
     */
    public static Plot createCumulativeFrequenciesPlot(String title, double[] cumulativeFreqs) {
        AssociativeDataSeries dataSeries = ImmuneRepertoireDataSeriesUtils.cumulativeFrequenciesToDataSeries(title, cumulativeFreqs);
        LineGraph graph = new LineGraph(title);
        graph.addData(dataSeries);
        return graph;
    }





    /**
     * Uses the chain's short name, where getForTitle uses its full name.
     */
    public static String getShortForTitle(ComparableChain chain) {
        return chain.getShortName() + "-chain";
    }

    public static String getForTitle(ComparableChain chain) {
        return chain.getName() + "-chain";
    }
}
