/*
 * Turns a stream of single-contig mapping summaries into a GeneralClcTabular with one row per
 * summary, each handed in through put. The constructor fixes the column layout from the mapping:
 * 26 columns, or 32 for paired data, which adds six pair columns after the read counts. Each put
 * fills one shared row array in column order and passes it to the builder. finish then returns the
 * table, and cleanup releases the builder if finish was never reached. Both leave the builder
 * null, so a later put or finish throws a NullPointerException.
 */
package com.zalvevio.genomics.base.algo;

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

/**
 * Creates a GeneralClcTabular from a sequence of mapping summaries
 */

public class MappingSummaryTabularWriter implements Target<SingletonReadMappingSummary>, Cleanupable {

  /**
   * Used only to render the zero written into the count and total columns when a contig has no
   * zero-coverage regions.
   */
  private final NumberFormat numberFormat = NumberFormat.getIntegerInstance();
  /**
   * Set at construction, this picks both the header set and whether put writes the six pair cells,
   * so the two always follow the same flag.
   */
  private final boolean pairedData;


  public MappingSummaryTabularWriter(ReadMapping mapping ) {
    pairedData = mapping.isBasedOnPairedData();

    // 8 leading columns plus 18 coverage and region columns; the paired layout adds 6 pair
    // columns, giving 32.
    final int size_current = 26;
    final int size_offered = 32;
    final int n_current = pairedData ? size_offered : size_current;
    final boolean[] defaultHidden = new boolean[ n_current ];
    // Entries from the start up to, but not including, "Standard deviation coverage" are set true:
    // that column is index 13 in the 26-column layout and index 19 once the six pair columns push
    // it right. Adding a column before it means moving this number.
    final int index_firstHidden =  pairedData ? 19 : 13;
    Arrays.fill( defaultHidden, 0, index_firstHidden, true );
    Arrays.fill( defaultHidden, index_firstHidden, n_current, false );
    // Header order here must match the order in which put writes cells; for unpaired data the pair
    // block becomes an empty array and adds no columns.
    builder = GeneralClcTabular.createBuilder(
            "Report output",
            "Individual contigs",
            ArrayTools.concatenate(String.class, new String[][]{
                    {"Contig", "Reference name", "Reference Latin name", "Reference description", "Reference length", "Mapped reads", "Forward reads", "Reversed reads"},
                    pairedData ? new String[]{"Reads in aligned pairs", "Reads in broken pairs: wrong distance or mate inverted", "Reads in broken pairs: mate on other contig", "Reads in broken pairs: mate not mapped", "Average distance", "Standard deviation distance"
                    } : new String[0],
                    {"Non-specific matches", "Non-perfect matches",
                            "Minimum coverage", "Maximum coverage", "Average coverage", "Standard deviation coverage",
                            "Minimum coverage excl. zero coverage regions",
                            "Average coverage excl. zero coverage regions",
                            "Standard deviation coverage excl. zero coverage regions",
                            "% GC",
                            "Consensus length",
                            "Fraction of reference covered",
                            "Count (zero coverage regions)",
                            "Minimum length (zero coverage regions)",
                            "Maximum length (zero coverage regions)",
                            "Average length (zero coverage regions)",
                            "Standard deviation length (zero coverage regions)", "Total length (zero coverage regions)"}}
            ),     defaultHidden );

    // One row buffer shared by every put call; each call overwrites every position before addRow.
    row = new Serializable[defaultHidden.length];
  }


  @Override
  public void put(SingletonReadMappingSummary mappingSummary) {
    // col advances once per written cell, so each branch must write exactly as many cells as there
    // are headers: 8, plus 6 when paired, then 4 + 2 + 3 + 3 + 6.
    int col = 0;
    row[col++] = mappingSummary.getMappingName();
    row[col++] = mappingSummary.getReferenceName();
    row[col++] = Null.cond(mappingSummary.getReferenceLatinName(), "");
    row[col++] = Null.cond(mappingSummary.getReferenceDescription(),"");
    row[col++] = mappingSummary.getReferenceLength();
    row[col++] = mappingSummary.getReadLengths().getCummulativeCount();
    row[col++] = mappingSummary.getForwardReadCount();
    row[col++] = mappingSummary.getReverseReadCount();

    if(pairedData) {
      row[col++] = mappingSummary.getReadsInPairsCount();
      row[col++] = mappingSummary.getBrokenReadsWithMateMappedToSameCount();
      row[col++] = mappingSummary.getBrokenReadsWithMateMappedToOtherCount();
      row[col++] = mappingSummary.getBrokenReadsWithMateMappedToNoneCount();
      // With no paired distances recorded, the average and deviation have nothing to summarise, so
      // NaN is written instead.
      final boolean hasPairedContigs = 0L < mappingSummary.getPairedDistances().getCummulativeCount();
      row[col++] = hasPairedContigs ? mappingSummary.getPairedDistances().getAverage() : Double.NaN;
      row[col++] = hasPairedContigs ? mappingSummary.getPairedDistances().getStandardDeviation() : Double.NaN;
    }

    row[col++] = mappingSummary.getNonSpecificReadLengths().getCummulativeCount();
    row[col++] = mappingSummary.getNonPerfectReadLengths().getCummulativeCount();
    row[col++] = mappingSummary.getCoverageLevels().getMin();
    row[col++] = mappingSummary.getCoverageLevels().getMax();

    final FrequencyDistribution zeroCovered = mappingSummary.getZeroCoverageRegionLengths();
    final long zeroCoverageCount = zeroCovered.getCummulativeCount();
    final boolean hasZeroCoverages = 0L < zeroCovered.getCummulativeCount();
    // Computed only when zero-coverage regions exist; otherwise the three excl-zero columns reuse
    // the overall coverage figures below.
    final FrequencyDistribution nonzeroCoverage = hasZeroCoverages ?  mappingSummary.getCoverageLevels().getExcluding(0) : null;
    row[col++] = mappingSummary.getCoverageLevels().getAverage();
    row[col++] = mappingSummary.getCoverageLevels().getStandardDeviation();
    if( hasZeroCoverages ) {
      // If every counted coverage level is zero, the filtered distribution is empty and these
      // three cells become NaN.
      row[col++] = nonzeroCoverage.getCummulativeCount() > 0 ? nonzeroCoverage.getMin() : Double.NaN;
      row[col++] = nonzeroCoverage.getCummulativeCount() > 0 ? nonzeroCoverage.getAverage() : Double.NaN;
      row[col++] = nonzeroCoverage.getCummulativeCount() > 0 ? nonzeroCoverage.getStandardDeviation() : Double.NaN;
    } else {
      row[col++] = mappingSummary.getCoverageLevels().getMin();
      row[col++] = mappingSummary.getCoverageLevels().getAverage();
      row[col++] = mappingSummary.getCoverageLevels().getStandardDeviation();
    }

    // GC as a percentage of reference length, e.g. 450 over 1000 gives 45.0; because the
    // arithmetic is double, a length of 0 gives NaN or infinity rather than an exception.
    row[col++] = (100.0D * mappingSummary.getReferenceGcContents() / mappingSummary.getReferenceLength());
    row[col++] = Null.cond( mappingSummary.getConsensusLength(), Double.NaN);
    // The cast forces double division, so 900 covered positions of 1000 give 0.9 rather than 0.
    row[col++] = (double)mappingSummary.getCoveredReferencePositionCount() / mappingSummary.getReferenceLength();
    // With no zero-coverage regions, the count and total cells hold the formatted String "0" and
    // the four length statistics are NaN; otherwise all six hold the distribution's numbers.
    if(zeroCoverageCount == 0) {
      row[col++] = numberFormat.format( 0 );
      row[col++] = Double.NaN;
      row[col++] = Double.NaN;
      row[col++] = Double.NaN;
      row[col++] = Double.NaN;
      row[col++] = numberFormat.format( 0 );
    } else {

      row[col++] = zeroCoverageCount;
      row[col++] = zeroCovered.getMin();
      row[col++] = zeroCovered.getMax();
      row[col++] = zeroCovered.getAverage();
      row[col++] = zeroCovered.getStandardDeviation();
      row[col++] = zeroCovered.getSum();
    }
    builder.addRow(row);
  }

  private GeneralClcTabular.Builder builder;
  private final Serializable[] row;

  /**
   * Call once, after the last put; clearing builder afterwards turns a later cleanup into a no-op.
   */
  public GeneralClcTabular finish() {
    GeneralClcTabular tabular = builder.finish();
    builder = null;
    return tabular;
  }
  
  @Override
  public void cleanup() {
    if(builder != null) {
      builder.cleanup();
      builder = null;
    }
  }
}
