/*
 * Turns frequency distributions of positions and counts into QC report elements: captioned text,
 * tables and function plots. Tables are built in two steps over shared row arrays. buildValueRows
 * makes one row per position found in any distribution and writes the position into one column.
 * Each fillColumn call then writes counts, or values from a valuator, into another column of those
 * same arrays, and createTableElement wraps them. Plots shift positions and counts by one when the
 * flags say they are not as is, give the valuator's reference distribution the same shift, and add
 * one data series per distribution.
 */
package com.zalvevio.genomics.base.algo.qc;

import com.zalvevio.api.base.math.FrequencyDistribution;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.clc.datatypes.graph.AxisRange;
import com.zalvevio.api.clc.datatypes.graph.DataSeriesTools;
import com.zalvevio.api.clc.datatypes.graph.FunctionPlot;
import com.zalvevio.api.clc.datatypes.graph.FunctionPlotImpl;
import com.zalvevio.api.clc.datatypes.report.ReportCompositeElement;
import com.zalvevio.api.clc.datatypes.report.ReportGraphicsElement;
import com.zalvevio.api.clc.datatypes.report.ReportStructuredTableElement;
import com.zalvevio.api.clc.datatypes.report.ReportTextElement;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableColumnIdentifier;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.report.identifier.ReportElementIdentifier;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

/**
 * Holds only static helpers and one nested valuator, and keeps no state between calls.
 */
class QcReportHelper {

    /**
     * Scales a count and adds an offset; if a distribution is given, the scaled count
     * is first divided by that distribution's count at the same position.
     */
    static class CountScaledValuator implements DataSeriesTools.Valuator {
        /**
         * createPlotElement reads these fields directly and builds a new valuator from them when
         * the reference distribution has to be shifted. No code here changes them after
         * construction.
         */
        private double offset, scale;
        private FrequencyDistribution distribution;

        CountScaledValuator(double offset, double scale, FrequencyDistribution distribution) {
            this.offset = offset;
            this.scale = scale;
            this.distribution = distribution;
        }

        @Override
        public double valueOf(long position, long count) {
            // A zero count gives 0 rather than the offset, so empty positions stay at zero and no
            // division takes place.
            if (count == 0) {
                return 0;
            } else {
                double result = scale*count;
                if (distribution != null) {
                    // Normalisation uses the reference count at the same position. For example,
                    // scale 100, count 5 and reference count 20 give 500/20 = 25, and then the
                    // offset is added.
                    long totalCount = distribution.getCount(Long.valueOf(position));
                    // A reference count of zero yields NaN instead of a division by zero.
                    if (totalCount == 0) {
                        return Double.NaN;
                    }
                    result = result/totalCount;
                }
                return result + offset;
            }
        }
    }

    /**
     * Collects one percentile from each distribution into a new distribution whose element is the
     * list index. For example, percentiles 12, none and 30 from three inputs become elements 0, 1
     * and 2 with counts 12, 0 and 30, since a null percentile is recorded as 0.
     */
    static FrequencyDistribution percentileDistribution(List<FrequencyDistribution> fds, double desiredPercent) {
        FrequencyDistribution out = new FrequencyDistribution();
        for (int i = 0; i < fds.size(); ++i) {
            FrequencyDistribution fd = fds.get(i);
            Long percentile = fd.getPercentile(desiredPercent);
            out.add(i, percentile == null ? 0 : percentile.longValue());
        }
        return out;
    }

    /**
     * The same composite instance is added to every given parent, so all of them share it.
     */
    static void addCaptionedTextTo(String caption, String text, ReportCompositeElement... comps) {
        ReportCompositeElement comp = new ReportCompositeElement();
        comp.setCaption(caption);
        comp.addReportElement(new ReportTextElement(text));

        for (ReportCompositeElement addTo : comps) {
            if (comps != null) {
                addTo.addReportElement(comp);
            }
        }
    }

    /**
     * Builds a copy in which each element is raised by one unless elementsAsIs, and each count is
     * raised by one unless countsAsIs. For example, entry (0, 4) with both flags false becomes (1,
     * 5).
     */
    static FrequencyDistribution adjustedDistribution(FrequencyDistribution fd, boolean elementsAsIs, boolean countsAsIs) {
        FrequencyDistribution out = new FrequencyDistribution();
        for (Iterator iterator = fd.iterator(); iterator.hasNext();) {
            FrequencyDistribution.Entry entry = (FrequencyDistribution.Entry) iterator.next();
            long element = entry.getElement();
            long count = entry.getCount();
            out.add(elementsAsIs ? element : element+1, countsAsIs ? count : count+1);
        }
        return out;
    }

    /**
     * Same as buildValueRows, for a single distribution.
     */
    static Map<Long, Object[]> buildSingleValueRows(int numColumns, int column, boolean elementsAsIs, FrequencyDistribution fd) {
        return buildValueRows(numColumns, column, elementsAsIs, CreateList.of(fd));
    }

    /**
     * Rows are keyed by the unshifted element so that fillColumn can look counts up by it, while
     * the shown position is raised by one unless elementsAsIs. The TreeMap keeps rows in ascending
     * order. For example, elements {0, 3} and {3, 7} give keys 0, 3 and 7, shown as 1, 4 and 8
     * when elementsAsIs is false.
     */
    static Map<Long, Object[]> buildValueRows(int numColumns, int column, boolean elementsAsIs, List<FrequencyDistribution> fds) {
        Map<Long, Object[]> out = new TreeMap<Long, Object[]>();
        Set<Long> allPos = new TreeSet<Long>();
        for (FrequencyDistribution fd : fds) {
            allPos.addAll(fd.elementSet());
        }
        for (Long keyVal : allPos) {
            // Cells other than the position column stay null until fillColumn writes them.
            Object[] row = new Object[numColumns];
            row[column] = elementsAsIs ? keyVal.longValue() : keyVal.longValue()+1;
            out.put(keyVal, row);
        }
        return out;
    }

    /**
     * Only positions that already have a row get a value, and positions of fd without a row are
     * skipped. Each count is raised by one unless countsAsIs, before it is stored or valuated.
     */
    static void fillColumn(Map<Long, Object[]> rows, int column, boolean countsAsIs, FrequencyDistribution fd, DataSeriesTools.Valuator v) {
        if (v == null) {
            for (Map.Entry<Long, Object[]> entry : rows.entrySet()) {
                long key = entry.getKey().longValue();
                Object[] row = entry.getValue();
                long count = fd.getCount(key);
                row[column] = countsAsIs ? count : count+1;
            }
        } else {
            for (Map.Entry<Long, Object[]> entry : rows.entrySet()) {
                long key = entry.getKey().longValue();
                Object[] row = entry.getValue();
                long count = fd.getCount(key);
                // The valuator receives the unshifted key as its position. For example, count 4
                // with countsAsIs false becomes 5, and a valuator with scale 2, offset 0 and no
                // reference stores 10.
                row[column] = v.valueOf(key, countsAsIs ? count : count+1);
            }
        }
    }

    /**
     * Produces a composite captioned with title, then the optional text, then a structured table.
     * Each row array becomes a list, in the collection's iteration order.
     */
    static ReportCompositeElement createTableElement(String title, String caption, String text, List<String> columnNames, Collection<Object[]> rows, ReportElementIdentifier tableId, List<ReportTableColumnIdentifier> enumeratedIdentifiers) {
        ReportCompositeElement out = new ReportCompositeElement();
        out.setCaption(title);
        if (text != null) {
            out.addReportElement(new ReportTextElement(text));
        }
        out.addReportElement(ReportStructuredTableElement.builder(tableId, rows.stream().map(Arrays::asList).collect(Collectors.toList()))
                .withColumnNames(columnNames)
                .withColumnIdentifiers(enumeratedIdentifiers)
                .build());
        return out;
    }

    /**
     * Wraps the one series title and the one distribution in single-element lists for
     * createPlotElement.
     */
    static ReportCompositeElement createSingleSeriesElement(boolean histogram, String title, String caption, String text,
                                                            String dataSource, String seriesName,
                                                            AxisRange rangeX, AxisRange rangeY,
                                                            boolean elementsAsIs, boolean countsAsIs,
                                                            String seriesTitle, FrequencyDistribution posDistribution, CountScaledValuator v, HistoryEntry entry,
                                                            ReportElementIdentifier plotId) {
        return createPlotElement(histogram, title, caption, text, dataSource, seriesName, rangeX, rangeY, elementsAsIs, countsAsIs,
                CreateList.of(seriesTitle), CreateList.of(posDistribution), v, entry, plotId);
    }

    static ReportCompositeElement createPlotElement(boolean histogram, String title, String caption, String text,
                                                    String dataSource, String seriesName,
                                                    AxisRange rangeX, AxisRange rangeY,
                                                    boolean elementsAsIs, boolean countsAsIs,
                                                    List<String> seriesTitles, List<FrequencyDistribution> posDistributions, CountScaledValuator v, HistoryEntry entry,
                                                    ReportElementIdentifier plotId) {
        // Without a valuator, counts are plotted raw: scale 1, offset 0 and no reference.
        if (v == null) {
            v = new CountScaledValuator(0, 1.0, null);
        } else if (!elementsAsIs || !countsAsIs) {
            if (v.distribution != null) {
                v = new CountScaledValuator(v.offset, v.scale, adjustedDistribution(v.distribution, elementsAsIs, countsAsIs));
            }
        }

        // These bound the positions handed to the series builders. With rangeX they are its
        // floored and ceiled ends, so 0.5 to 9.2 gives 0 to 10. Otherwise they span the smallest
        // and largest element of all series, so series over 2..10 and 0..15 give 0..15, moved to
        // 1..16 when elementsAsIs is false.
        long minY = Long.MAX_VALUE;
        long maxY = Long.MIN_VALUE;
        if (rangeX != null) {
            minY = (long)Math.floor(rangeX.getMin());
            maxY = (long)Math.ceil(rangeX.getMax());
        } else {
            for (FrequencyDistribution posDistribution : posDistributions) {
                minY = Math.min(minY, posDistribution.getMin().longValue());
                maxY = Math.max(maxY, posDistribution.getMax().longValue());
            }
            if (elementsAsIs == false) {
                minY += 1;
                maxY += 1;
            }
        }

        FunctionPlot plot = new FunctionPlotImpl(caption);
        plot.setHistogram(histogram);
        // All plot configuration sits between startNoUndoBlock and endNoUndoBlock, so any new
        // setter belongs inside this pair.
        plot.startNoUndoBlock();
        if (rangeX != null) {
            plot.setPreferredAxisRangeX(rangeX);
        }
        if (rangeY != null) {
            plot.setPreferredAxisRangeY(rangeY);
        }
        for (int i = 0; i < posDistributions.size(); ++i) {
            // Each series gets the same shift as the bounds and the valuator's reference, so all
            // three stay aligned.
            FrequencyDistribution posDistribution = elementsAsIs && countsAsIs ? posDistributions.get(i) : adjustedDistribution(posDistributions.get(i), elementsAsIs, countsAsIs);
            plot.addData(histogram ? DataSeriesTools.getHistogramDataSeriesFor(posDistribution, minY, maxY, 101, v, seriesTitles.get(i), dataSource, seriesName, true) : DataSeriesTools.getDataSeriesFor(posDistribution, minY, maxY, v, seriesTitles.get(i), dataSource, seriesName));
        }
        // Default axes come from the plot's global maxima, which exist only after every series has
        // been added, so these calls must follow the loop.
        if (rangeX == null) {
            plot.setPreferredAxisRangeX(AxisRange.createNiceBoundaryZeroStartNonEmptyRange(plot.getGlobalMaxX()));
        }
        if (rangeY == null) {
            plot.setPreferredAxisRangeY(AxisRange.createNiceBoundaryZeroStartNonEmptyRange(plot.getGlobalMaxY()));
        }
        if (entry != null) {
            plot.addHistory(entry);
        }
        plot.setName(caption);
        plot.endNoUndoBlock();

        // Unlike the table element, the text here comes after the graphic.
        ReportCompositeElement comp = new ReportCompositeElement();
        comp.setCaption(title);
        comp.addReportElement(new ReportGraphicsElement(plotId, plot));
        if (text != null) {
            comp.addReportElement(new ReportTextElement(text));
        }
        return comp;
    }
}
