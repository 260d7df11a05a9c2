/*
 * Turns per-contig read mapping summaries into rows of a tabular report, with one row for each
 * summary passed to put. The constructor fixes the column layout based on whether the mapping uses
 * paired data. put must write its values in exactly that column order, so the header list and put
 * have to change together. Each row is written into one reused array and handed to the table
 * builder. finish returns the table, and cleanup releases the builder if finish was never reached.
 */
package com.zalvevio.genomics.base.algo.mappingreport;

import com.zalvevio.api.base.math.FrequencyDistribution;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.free.datatypes.GeneralClcTabular;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMapping;
import com.zalvevio.api.genomics.base.algo.mappingreport.SingletonReadMappingSummary;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.Arrays;

public class SummaryTableBuilder implements Target<SingletonReadMappingSummary>, Cleanupable {

    /**
     * Formats the integer zero that is written as the zero-coverage region count and total when a
     * contig has no such regions.
     */
    private final NumberFormat nf = NumberFormat.getIntegerInstance();
    /**
     * Decided once from the mapping; it controls both the header layout and whether put writes the
     * six pair columns.
     */
    private final boolean isPaired;
    /**
     * One buffer reused for every row and sized to the column count; each put call overwrites
     * every position.
     */
    private final Serializable[] row;
    private GeneralClcTabular.Builder builder;

    public SummaryTableBuilder(ReadMapping mapping) {
        isPaired = mapping.isBasedOnPairedData();
        // The paired layout has 8 leading columns, 6 pair columns and 18 coverage columns, 32 in
        // total; the unpaired layout drops the pair columns, leaving 26.
        int numberOfOutputColumns = isPaired ? 32 : 26;
        boolean[] showAsDef = new boolean[numberOfOutputColumns];
        // The first 13 (unpaired) or 19 (paired) flags are true, which covers the leading columns,
        // any pair columns, and the next five columns up to Average coverage; every later flag is
        // false.
        int numberOfTrues = isPaired ? 19 : 13;
        Arrays.fill(showAsDef, 0, numberOfTrues, true);
        Arrays.fill(showAsDef, numberOfTrues, numberOfOutputColumns, false);
        String[] columnNames = ArrayTools.concatenate(String.class,
                new String[]{"Contig", "Reference name", "Reference Latin name", "Reference description",
                        "Reference length", "Mapped reads", "Forward reads", "Reversed reads"},
                isPaired ? new String[]{"Reads in aligned pairs",
                        "Reads in broken pairs: wrong distance or mate inverted",
                        "Reads in broken pairs: mate on other contig", "Reads in broken pairs: mate not mapped",
                        "Average distance", "Standard deviation distance"} : new String[]{},
                new String[]{"Non-specific matches", "Non-perfect matches", "Minimum coverage",
                        "Maximum coverage", "Average coverage", "Standard deviation coverage",
                        "Minimum coverage excl. zero coverage regions",
                        "Average coverage excl. zero coverage regions",
                        "Standard deviation coverage excl. zero coverage regions", "% GC", "Consensus length",
                        "Fraction of reference covered", "Count (zero coverage regions)",
                        "Minimum length (zero coverage regions)", "Maximum length (zero coverage regions)",
                        "Average length (zero coverage regions)", "Standard deviation length (zero coverage regions)",
                        "Total length (zero coverage regions)"}
        );
        // The header names and flags must line up one to one with the values that put writes.
        builder = GeneralClcTabular.createBuilder("Report output", "Individual contigs", columnNames, showAsDef);
        row = new Serializable[numberOfOutputColumns];
    }

    @Override
    public void put(SingletonReadMappingSummary digest) {
        // col advances once per value, so it reaches 32 after a paired row and 26 after an
        // unpaired row, matching row.length.
        int col = 0;
        row[col++] = digest.getMappingName();
        row[col++] = digest.getReferenceName();
        // A missing Latin name or description becomes an empty string rather than a null cell.
        row[col++] = Null.cond(digest.getReferenceLatinName(), "");
        row[col++] = Null.cond(digest.getReferenceDescription(), "");
        row[col++] = digest.getReferenceLength();
        row[col++] = digest.getReadLengths().getCummulativeCount();
        row[col++] = digest.getForwardReadCount();
        row[col++] = digest.getReverseReadCount();
        if (isPaired) {
            row[col++] = digest.getReadsInPairsCount();
            row[col++] = digest.getBrokenReadsWithMateMappedToSameCount();
            row[col++] = digest.getBrokenReadsWithMateMappedToOtherCount();
            row[col++] = digest.getBrokenReadsWithMateMappedToNoneCount();
            // The distance average and deviation are taken only when at least one pair distance
            // was recorded; otherwise both cells are NaN.
            boolean anyMates = 0 < digest.getPairedDistances().getCummulativeCount();
            row[col++] = anyMates ? digest.getPairedDistances().getAverage() : Double.NaN;
            row[col++] = anyMates ? digest.getPairedDistances().getStandardDeviation() : Double.NaN;
        }
        row[col++] = digest.getNonSpecificReadLengths().getCummulativeCount();
        row[col++] = digest.getNonPerfectReadLengths().getCummulativeCount();
        row[col++] = digest.getCoverageLevels().getMin();
        row[col++] = digest.getCoverageLevels().getMax();
        FrequencyDistribution zeroCoverageLengths = digest.getZeroCoverageRegionLengths();
        long zeroCoverageRegionCount = zeroCoverageLengths.getCummulativeCount();
        boolean hasZeroCoverage = 0 < zeroCoverageLengths.getCummulativeCount();
        // The excluding-zero distribution is built only when zero-coverage regions exist;
        // otherwise the else branch below reuses the full coverage statistics for these three
        // columns.
        FrequencyDistribution coverageLevelsExclZero = hasZeroCoverage ? digest.getCoverageLevels().getExcluding(0L) : null;
        row[col++] = digest.getCoverageLevels().getAverage();
        row[col++] = digest.getCoverageLevels().getStandardDeviation();
        if (hasZeroCoverage) {
            // If every position has zero coverage, the excluded distribution is empty and all
            // three cells become NaN; the minimum is cast to double to match that NaN.
            row[col++] = coverageLevelsExclZero.getCummulativeCount() > 0 ? (double) coverageLevelsExclZero.getMin() : Double.NaN;
            row[col++] = coverageLevelsExclZero.getCummulativeCount() > 0 ? coverageLevelsExclZero.getAverage() : Double.NaN;
            row[col++] = coverageLevelsExclZero.getCummulativeCount() > 0 ? coverageLevelsExclZero.getStandardDeviation() : Double.NaN;
        } else {
            row[col++] = digest.getCoverageLevels().getMin();
            row[col++] = digest.getCoverageLevels().getAverage();
            row[col++] = digest.getCoverageLevels().getStandardDeviation();
        }
        // The reference's GC share as a percentage: 450 GC positions over a length of 1000 give
        // 45.0.
        row[col++] = 100.0 * digest.getReferenceGcContents() / digest.getReferenceLength();
        // A missing consensus length is shown as NaN.
        row[col++] = (Serializable) Null.cond(digest.getConsensusLength(), Double.NaN);
        // The cast comes before the division so the fraction is not truncated: 900 covered
        // positions of 1000 give 0.9.
        row[col++] = (double) digest.getCoveredReferencePositionCount() / digest.getReferenceLength();
        // With no zero-coverage regions, count and total hold the formatted text for zero and the
        // four length statistics are NaN; otherwise all six values come from the region length
        // distribution.
        if (zeroCoverageRegionCount == 0) {
            row[col++] = nf.format(0);
            row[col++] = Double.NaN;
            row[col++] = Double.NaN;
            row[col++] = Double.NaN;
            row[col++] = Double.NaN;
            row[col++] = nf.format(0);
        } else {
            row[col++] = zeroCoverageRegionCount;
            row[col++] = zeroCoverageLengths.getMin();
            row[col++] = zeroCoverageLengths.getMax();
            row[col++] = zeroCoverageLengths.getAverage();
            row[col++] = zeroCoverageLengths.getStandardDeviation();
            row[col++] = zeroCoverageLengths.getSum();
        }
        // The builder receives the shared row array, which the next put overwrites.
        builder.addRow(row);
    }

    /**
     * Completes the table and drops the builder, so a later cleanup does nothing and put can no
     * longer be called.
     */
    public GeneralClcTabular finish() {
        GeneralClcTabular table = builder.finish();
        builder = null;
        return table;
    }

    @Override
    public void cleanup() {
        if (builder != null) {
            builder.cleanup();
            builder = null;
        }
    }
}
