/*
 * Builds comparison charts across several clonotype sources: a line graph of rarefaction curves
 * and a histogram of segment usage. The rarefaction path runs from the computing overload, which
 * asks ComparableClonotypeComputations for points for every source, through pairing each source
 * with its points in input order, to the builder that turns each pair into one named data series.
 * The overloads that take a chain only derive the title from ImmuneRepertoirePlotTitles and then
 * delegate. The segment usage plot collects one set of reference segment ids from all sources and
 * hands the same set to every series.
 */
package com.zalvevio.api.genomics.base.immune.compare;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.clc.datatypes.graph.AssociativeDataSeries;
import com.zalvevio.api.clc.datatypes.graph.DataSeries;
import com.zalvevio.api.clc.datatypes.graph.FunctionPlot;
import com.zalvevio.api.clc.datatypes.graph.FunctionPlotAsserts;
import com.zalvevio.api.clc.datatypes.graph.FunctionPlotImpl;
import com.zalvevio.api.clc.datatypes.graph.LineGraph;
import com.zalvevio.api.clc.datatypes.graph.Plot;
import com.zalvevio.api.genomics.base.immune.PointWithCI;
import com.zalvevio.api.genomics.base.immune.references.SegmentId;
import com.zalvevio.api.genomics.base.immune.references.SegmentType;
import com.zalvevio.api.genomics.base.immune.report.DistributionPlotMode;
import com.zalvevio.api.genomics.base.immune.report.ImmuneRepertoireDataSeriesUtils;
import com.zalvevio.api.genomics.base.immune.report.ImmuneRepertoirePlotTitles;
import com.zalvevio.api.genomics.base.immune.summary.SegmentUsages;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

public class CompareImmuneRepertoirePlots {

    public static Plot createAndComputeRarefactionPlot(final ComparableChain chain, final List<? extends ComparableClonotypesSource> clonotypesSources, final String xTitle, final String yTitle) {
        final String title = ImmuneRepertoirePlotTitles.getRarefactionPlotTitle(chain);
        return createAndComputeRarefactionPlot(chain, title, clonotypesSources, xTitle, yTitle);
    }

    public static Plot createAndComputeRarefactionPlot(final ComparableChain chain, final String title, final List<? extends ComparableClonotypesSource> clonotypesSources, final String xTitle, final String yTitle) {

        final List<Pair<ComparableClonotypesSource, Collection<PointWithCI>>> clonotypeSourceAndPoints = new ArrayList<>(clonotypesSources.size());

        // One call computes rarefactions for all sources at once for the given chain; the map is
        // only read by lookup below, so its own iteration order has no effect on the series order.
        final Map<ComparableClonotypesSource, Collection<PointWithCI>> rarefactions = ComparableClonotypeComputations.computeRarefactions(clonotypesSources, chain);

        // Pair each source with its rarefaction points, keeping the input order
        for (final ComparableClonotypesSource clonotypesSource : clonotypesSources) {
            final Collection<PointWithCI> points = rarefactions.get(clonotypesSource);
            clonotypeSourceAndPoints.add(Pair.of(clonotypesSource, points));
        }

        return createRarefactionPlot(title, clonotypeSourceAndPoints, xTitle, yTitle);
    }

    public static Plot createRarefactionPlot(final ComparableChain chain, final Collection<Pair<ComparableClonotypesSource, Collection<PointWithCI>>> clonotypeSourceAndPoints, final String xTitle, final String yTitle) {
        final String title = ImmuneRepertoirePlotTitles.getRarefactionPlotTitle(chain);
        return createRarefactionPlot(title, clonotypeSourceAndPoints, xTitle, yTitle);
    }

    public static Plot createRarefactionPlot(final String title, final Collection<Pair<ComparableClonotypesSource, Collection<PointWithCI>>> clonotypeSourceAndPoints, final String xTitle, final String yTitle) {
        // One series is added per pair, in the collection's iteration order, and the title serves
        // as both the display title and the graph's name.
        final LineGraph graph = new LineGraph(title);
        graph.setName(title);
        for (Pair<ComparableClonotypesSource, Collection<PointWithCI>> pair : clonotypeSourceAndPoints) {

            final ComparableClonotypesSource clonotypesSource = pair.left();
            final Collection<PointWithCI> rarefaction = pair.right();

            // Two passes over the same collection give x and y arrays of equal length, paired by
            // position; each series is labelled with the source name and the given axis titles,
            // and an empty point collection gives an empty series.
            final double[] xData = rarefaction.stream().mapToDouble(PointWithCI::getX).toArray();
            final double[] yData = rarefaction.stream().mapToDouble(PointWithCI::getY).toArray();

            final DataSeries dataSeries = new DataSeries(clonotypesSource.getName(), xTitle, yTitle, xData, yData);
            graph.addData(dataSeries);
        }
        return graph;
    }

    /**
     * Returns a constant, so segment usage series are always built in FREQUENCY mode;
     * createSegmentUsagePlot reads the mode from here.
     */
    public static DistributionPlotMode getSegmentUsageDistributionPlotMode() {
        return DistributionPlotMode.FREQUENCY;
    }

    public static Plot createSegmentUsagePlot(final ComparableChain chain, final SegmentType segmentType, final Collection<Pair<String, SegmentUsages>> clonotypeSourceAndUsage, final boolean addAmbigous) {

        final String name = ImmuneRepertoirePlotTitles.getSegmentUsagePlotTitle(chain, segmentType);
        final FunctionPlot plot = new FunctionPlotImpl(name);
        plot.setName(name);
        plot.setHistogram(true);

        FunctionPlotAsserts.assertHistogramsHaveSameDomains();

        // The LinkedHashSet holds the union of reference segment ids over all sources, without
        // duplicates and in first-seen order; for example, sources with {V1, V2} and {V2, V3} give
        // {V1, V2, V3}, and this one set is passed to every series below.
        final Collection<SegmentId> refSegmentIds = new LinkedHashSet<>();
        for (final Pair<String, SegmentUsages> pair : clonotypeSourceAndUsage) {
            final SegmentUsages segmentUsages = pair.right();
            refSegmentIds.addAll(segmentUsages.getReferenceSegmentIds());
            refSegmentIds.addAll(segmentUsages.getReferenceSegmentIds());
        }

        final DistributionPlotMode distributionPlotMode = getSegmentUsageDistributionPlotMode();

        for (final Pair<String, SegmentUsages> pair : clonotypeSourceAndUsage) {
            final String source = pair.left();

            final SegmentUsages segmentUsages = pair.right();

            // One series per source, named after the pair's label and built from that source's
            // main segment usage.
            final AssociativeDataSeries usageDistribution =
                    ImmuneRepertoireDataSeriesUtils.usageDistributionToDataSeries(
                            source, segmentType, refSegmentIds, segmentUsages.getSegmentUsage(), distributionPlotMode);
            plot.addData(usageDistribution);

            // A second series named "<source> ambiguous" is added only when requested and the
            // ambiguous usage has a nonzero count, so sources without ambiguous assignments
            // contribute a single series.
            if (addAmbigous) {
                if (segmentUsages.getAmbiguousSegmentUsage().hasNonZeroCount()) {
                    final AssociativeDataSeries ambiguousUsageDistribution =
                            ImmuneRepertoireDataSeriesUtils.usageDistributionToDataSeries(
                                    source + " ambiguous", segmentType, refSegmentIds, segmentUsages.getAmbiguousSegmentUsage(), distributionPlotMode);
                    plot.addData(ambiguousUsageDistribution);
                }
            }
        }
        return plot;
    }
}
