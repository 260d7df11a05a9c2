/*
 * Gathers per-position base counts and trimmed-length tallies for read pairs, then turns them into
 * a report. Callers record each pair with countPair, each inspected base with recordRead1Base or
 * recordRead2Base, and trimming outcomes with recordPair, while the fraction queries read the base
 * counts back during processing. createReport builds a summary table. If any pair was trimmed, it
 * also adds per-read tables that derive a consensus read-through sequence, plus a histogram of
 * trimmed lengths. All counters are atomic, so concurrent callers can record without external
 * locking.
 */
package com.zalvevio.genomics.base.algo.trim;

import com.zalvevio.api.base.math.FrequencyDistribution;
import com.zalvevio.api.clc.datatypes.graph.DataSeriesTools;
import com.zalvevio.api.clc.datatypes.graph.FunctionPlot;
import com.zalvevio.api.clc.datatypes.graph.FunctionPlotImpl;
import com.zalvevio.api.clc.datatypes.report.ReportCompositeElement;
import com.zalvevio.api.clc.datatypes.report.ReportGraphicsElement;
import com.zalvevio.api.clc.datatypes.report.ReportStringElement;
import com.zalvevio.api.clc.datatypes.report.ReportStructuredTableElement;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableRowIdentifier;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.report.ReportElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLongArray;

final class ReadThroughTrimStatistics {

    /**
     * Fixed at 100; recorded positions must be below it for the array-backed counters.
     */
    private final int maxLength;

    /**
     * Five arrays indexed by symbol index 0 to 4, each holding one count per read position.
     */
    private final AtomicLongArray[] read1Counts;
    private final AtomicLongArray[] read2Counts;
    /**
     * Indexed by the number of trimmed nucleotides; lengths of 100 or more are not stored here.
     */
    private final AtomicLongArray read1TrimmedHistogram;
    private final AtomicLongArray read2TrimmedHistogram;

    /**
     * Number of pairs passed to countPair, and the denominator of every percentage in the report.
     */
    private AtomicInteger pairCount = new AtomicInteger();
    private AtomicInteger eitherTrimmedCount = new AtomicInteger();
    private AtomicInteger read1TrimmedCount = new AtomicInteger();
    private AtomicInteger read2TrimmedCount = new AtomicInteger();
    private AtomicInteger bothTrimmedCount = new AtomicInteger();

    ReadThroughTrimStatistics() {
        maxLength = 100;
        read1Counts = new AtomicLongArray[5];
        read2Counts = new AtomicLongArray[5];
        for (int b = 0; b < 5; b++) {
            read1Counts[b] = new AtomicLongArray(maxLength);
            read2Counts[b] = new AtomicLongArray(maxLength);
        }
        read1TrimmedHistogram = new AtomicLongArray(maxLength);
        read2TrimmedHistogram = new AtomicLongArray(maxLength);
    }

    double read1Fraction(int offset, byte base) {
        return fraction(read1Counts, offset, base);
    }

    double read2Fraction(int offset, byte base) {
        return fraction(read2Counts, offset, base);
    }

    /**
     * Share of one symbol among all five at a position, or 0.0 when nothing was recorded there,
     * which avoids dividing by zero. Counts 30, 10, 10, 0, 0 at an offset give 0.6 for symbol 0.
     */
    private double fraction(AtomicLongArray[] counts, int offset, byte base) {
        long total = 0;
        for (int i = 0; i < 5; i++) {
            total += counts[i].get(offset);
        }
        if (total == 0) {
            return 0.0;
        }
        return (double) counts[base].get(offset) / total;
    }

    public List<ReportElement> createReport() {
        final ReportCompositeElement main = new ReportCompositeElement();
        main.setCaption("Automatic adapter read-through trimming");
        // The early return also keeps the percentage below from dividing by zero.
        if (pairCount.get() == 0) {
            main.addReportElement(new ReportStringElement("No paired reads found."));
            return Collections.singletonList(main);
        }

        final List<ReportElement> subelements = new ArrayList<>();

        // The percentage is computed in floating point: 50 trimmed out of 200 pairs gives 25.0.
        List<List<Object>> stats = Arrays.asList(Arrays.asList("Processed read pairs", pairCount.get()), Arrays.asList(
                "Read pairs trimmed", eitherTrimmedCount.get()),
                Arrays.asList("Read pairs trimmed (percent)", 100. * eitherTrimmedCount.get() / pairCount.get()));

        List<ReportTableRowIdentifier> identifiers = Arrays.asList(TrimReportIdentifiers.readPairsRow, TrimReportIdentifiers.readTrimmedRow, TrimReportIdentifiers.readTrimmedPercentageRow);
        subelements.add(ReportStructuredTableElement.builder(TrimReportIdentifiers.automaticAdapterTrimmingStatistics, stats).withRowIdentifiers(identifiers).build());

        // Per-read detail appears only when at least one pair was trimmed.
        if (eitherTrimmedCount.get() > 0) {
            ReportCompositeElement stat1 = new ReportCompositeElement();
            stat1.addReportElement(new ReportStringElement("Statistics for read 1"));
            addReadStatistics(stat1, read1Counts, true);
            stat1.addReportElement(new ReportStringElement("Statistics for read 2"));
            addReadStatistics(stat1, read2Counts, false);
            addTrimmedHistogram(stat1);
            subelements.add(stat1);
        }

        subelements.forEach(main::addReportElement);
        return Collections.singletonList(main);
    }

    private static void addLengthHistogram(
            ReportCompositeElement parent, String title, String xname, String yname, List<String> labels, List<FrequencyDistribution> distributions, final FrequencyDistribution countDistribution) {

        // Starts at the extreme values, so any distribution that reports a min or max narrows
        // them.
        long minVal = Long.MAX_VALUE;
        long maxVal = Long.MIN_VALUE;

        for (FrequencyDistribution lengthDistribution : distributions) {
            if (lengthDistribution.getMin() != null) {
                minVal = Math.min(minVal, lengthDistribution.getMin().longValue());
            }
            if (lengthDistribution.getMax() != null) {
                maxVal = Math.max(maxVal, lengthDistribution.getMax().longValue());
            }
        }
        // Skips the plot when no distribution reports bounds or all values coincide, which would
        // leave an empty or single-point x range.
        if (minVal >= maxVal) {
            return;
        }

        final FunctionPlot dataSeriesFunctionPlot;
        dataSeriesFunctionPlot = new FunctionPlotImpl(title);
        dataSeriesFunctionPlot.setHistogram(false);

        // Data series are added inside a no-undo block, which is closed only after the plot is
        // named.
        dataSeriesFunctionPlot.startNoUndoBlock();

        // Without a count distribution the raw count is plotted; with one, each count is divided
        // by that distribution's count at the same offset, while zero counts stay zero without
        // consulting it.
        final DataSeriesTools.Valuator valuator = new DataSeriesTools.Valuator() {
            public double valueOf(long offset, long countPerOffset) {
                if (countDistribution == null || countPerOffset == 0) {
                    return countPerOffset;
                }
                return (double) countPerOffset / countDistribution.getCount(offset);
            }
        };
        for (int i = 0; i < distributions.size(); i++) {
            FrequencyDistribution fd = distributions.get(i);
            dataSeriesFunctionPlot.addData(DataSeriesTools.getDataSeriesFor(fd, minVal, maxVal, valuator, labels.get(i), xname, yname));
        }

        dataSeriesFunctionPlot.setName(title);
        dataSeriesFunctionPlot.endNoUndoBlock();

        parent.addReportElement(new ReportGraphicsElement(dataSeriesFunctionPlot));
    }

    /**
     * Builds a consensus from the most frequent symbol at each position, then cuts it where it
     * stops being reliable, and adds the per-read table.
     */
    private void addReadStatistics(ReportCompositeElement parent, AtomicLongArray[] counts, boolean read1) {
        StringJoiner sequence = new StringJoiner("");
        // Cut point of the consensus; maxLength means no cut has been found yet.
        int trimmed = maxLength;

        for (int position = 0; position < maxLength; position++) {

            long max = 0;
            byte bestBase = 0;
            long total = 0;
            for (int i = 0; i < 5; i++) {
                total += counts[i].get(position);
                if (max <= counts[i].get(position)) { // <=, so on ties the later symbol wins
                    bestBase = (byte) i;
                    max = counts[i].get(position);
                }
            }
            if (trimmed == maxLength) {
                // The first position where the leading symbol has under half of the counts fixes
                // the cut. Counts of 40, 30, 30, 0, 0 give 0.4, so that position becomes the cut,
                // though its symbol is still appended. When the total is zero the ratio is NaN,
                // the test fails, and the check below sets the cut instead.
                if ((double) max / total < 0.5) {
                    trimmed = position;
                }
            }
            // An empty position, where all counts are zero and the tie rule picks index 4, ends
            // the scan, as does a leading symbol at index 4; the cut is set here if it is still
            // open.
            if (max == 0 || bestBase == 4) {
                if (trimmed == maxLength) {
                    trimmed = position;
                }
                break;
            }

            sequence.add(AlphabetTools.getDnaAlphabet().getSymbol(bestBase).getShortName());
        }

        final String readNumber = read1 ? "Read 1" : "Read 2";
        // The cut never exceeds the number of appended symbols, so substring stays in range; a cut
        // at 0 yields the placeholder text.
        String readSequence = trimmed > 0 ? sequence.toString().substring(0, trimmed) : "(No sequence detected)";
        // Percentages are taken over all processed pairs, not only the trimmed ones.
        List<List<Object>> stats = Arrays.asList(Arrays.asList(readNumber + " trimmed", (read1 ? read1TrimmedCount : read2TrimmedCount).get()),
                Arrays.asList(readNumber + " trimmed (%)", 100. * (read1 ? read1TrimmedCount : read2TrimmedCount).get() / pairCount.get()),
                Arrays.asList("Detected read-through sequence", readSequence));
        List<ReportTableRowIdentifier> identifiers = Arrays.asList(TrimReportIdentifiers.readTrimmedRow, TrimReportIdentifiers.readTrimmedPercentageRow, TrimReportIdentifiers.detectedReadThroughSequenceRow);
        parent.addReportElement(ReportStructuredTableElement.builder(read1 ? TrimReportIdentifiers.automaticAdapterTrimmingStatisticsRead1 : TrimReportIdentifiers.automaticAdapterTrimmingStatisticsRead2, stats).withRowIdentifiers(identifiers).build());
    }

    private void addTrimmedHistogram(ReportCompositeElement parent) {
        List<FrequencyDistribution> distributions = new ArrayList<>();

        // Row 0 holds each trimmed length and row 1 how many reads had it.
        final long[][] data1 = new long[2][maxLength];
        final long[][] data2 = new long[2][maxLength];
        for (int i = 0; i < maxLength; i++) {
            data1[0][i] = i;
            data1[1][i] = read1TrimmedHistogram.get(i);
        }
        for (int i = 0; i < maxLength; i++) {
            data2[0][i] = i;
            data2[1][i] = read2TrimmedHistogram.get(i);
        }
        FrequencyDistribution read1Distribution = new FrequencyDistribution(data1);
        FrequencyDistribution read2Distribution = new FrequencyDistribution(data2);
        distributions.add(read1Distribution);
        distributions.add(read2Distribution);

        List<String> labels = new ArrayList<>();
        labels.add("Read 1 trimmed");
        labels.add("Read 2 trimmed");

        final String title = "Nucleotides trimmed histogram";
        final String xaxis = "Nucleotides trimmed";
        final String yaxis = "Count";
        // Passing a null count distribution makes the plot show raw counts.
        addLengthHistogram(parent, title, xaxis, yaxis, labels, distributions, null);
    }


    /**
     * position must be below maxLength and base in 0 to 4, otherwise the array or AtomicLongArray
     * indexing throws.
     */
    void recordRead1Base(int position, byte base) {
        read1Counts[base].incrementAndGet(position);
    }

    void recordRead2Base(int position, byte base) {
        read2Counts[base].incrementAndGet(position);
    }

    /**
     * The read 2 length comes first. A pair counts as trimmed when either length is positive.
     * Histogram entries are added only for lengths 1 to 99, while the trimmed counters also
     * include longer lengths.
     */
    void recordPair(int trimmedLengthRead2, int trimmedLengthRead1) {
        if (!(trimmedLengthRead1 <= 0 && trimmedLengthRead2 <= 0)) {
            eitherTrimmedCount.incrementAndGet();
            if (trimmedLengthRead1 > 0) {
                read1TrimmedCount.incrementAndGet();
                if (trimmedLengthRead1 < maxLength) {
                    read1TrimmedHistogram.incrementAndGet(trimmedLengthRead1);
                }
            }
            if (trimmedLengthRead2 > 0) {
                read2TrimmedCount.incrementAndGet();
                if (trimmedLengthRead2 < maxLength) {
                    read2TrimmedHistogram.incrementAndGet(trimmedLengthRead2);
                }
            }
            if (trimmedLengthRead1 > 0 && trimmedLengthRead2 > 0) {
                bothTrimmedCount.incrementAndGet();
            }
        }
    }

    /**
     * Called once per processed pair, separately from recordPair, so pairs with nothing trimmed
     * still enter the denominators.
     */
    void countPair() {
        pairCount.incrementAndGet();
    }

    int getMaxLength() {
        return maxLength;
    }

    @Override
    public String toString() {
        return "BasicReadThroughTrimmerStatistics [read1Counts=" + Arrays.toString(read1Counts) + ", read2Counts=" + Arrays.toString(read2Counts)
                + ", read1TrimmedHistogram=" + read1TrimmedHistogram + ", read2TrimmedHistogram=" + read2TrimmedHistogram
                + ", count=" + pairCount + ", eitherTrimmed=" + eitherTrimmedCount
                + ", read1Trimmed=" + read1TrimmedCount + ", read2Trimmed=" + read2TrimmedCount
                + ", bothTrimmed=" + bothTrimmedCount + "]";
    }
}
