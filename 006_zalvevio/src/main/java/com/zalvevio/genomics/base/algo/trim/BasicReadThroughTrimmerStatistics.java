/*
 * Gathers per-position nucleotide tallies and trim counters for paired reads, then turns them into
 * report tables and a plot. Callers feed it through incrementCount,
 * incrementRead1Counts/incrementRead2Counts and updateTrimStats, and the probability and count
 * getters read the same tallies back. getElements reads the counters to build one captioned
 * section. That section holds a summary table and, when at least one pair was trimmed, per-read
 * tables with a consensus read-through sequence plus a histogram of trimmed lengths. All state
 * sits in atomic counters and arrays, so each single update is atomic even when several threads
 * record at once.
 */
package com.zalvevio.genomics.base.algo.trim;

import com.zalvevio.api.base.math.FrequencyDistribution;
import com.zalvevio.api.clc.datatypes.graph.DataSeries;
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
import com.zalvevio.api.free.datatypes.report.identifier.ReportElementIdentifier;
import com.zalvevio.api.genomics.base.algo.trim.TrimReportIdentifiers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLongArray;

/**
 * Trim statistics for Basic read through trimmer. Collects information about the distributions of nucleotide bases
 * that occur in each position and creates counts, tables and plots for report export.
 *
 */
final class BasicReadThroughTrimmerStatistics {
   /**
    * Number of read positions tracked per nucleotide, and also the number of histogram bins for
    * trimmed lengths.
    */
   private static final int DEFAULT_BUFFER_SIZE = 100;

   /**
    * Symbol indices 0 to 4 are counted; the consensus scan stops at index 4.
    */
   private static final int NUCLEOTIDE_TYPES = 5;

   /** Minimum fraction of the most frequent nucleotide at a position for it to count as detected sequence */
   private static final double DETECTION_SEQUENCE_FRACTION = 0.5;

   /**
    * Caption of the section that getElements returns.
    */
   public static final String TITLE = "Automatic adapter read-through trimming";
   public static final String READ_PAIRS_TRIMMED_PCT_CAPTION = "Read pairs trimmed (%)";
   public static final String READ_1_TRIMMED_CAPTION = "Read 1 trimmed";
   public static final String READ_1_TRIMMED_PCT_CAPTION = "Read 1 trimmed (%)";
   public static final String READ_2_TRIMMED_CAPTION = "Read 2 trimmed";
   public static final String READ_2_TRIMMED_PCT_CAPTION = "Read 2 trimmed (%)";

   /**
    * Is of fixed size
    */
   private final int bufferSize;
   // Positions x nucleotide base counts
   private final AtomicLongArray[] read1Counts;
   /**
    * Indexed first by symbol and then by position, so read2Counts[s].get(p) is how often symbol s
    * was seen at position p.
    */
   private final AtomicLongArray[] read2Counts;

   // Number of nucleotides removed from each of the 3' ends
   private final AtomicLongArray read1TrimmedHistogram;
   /**
    * Bin i counts reads trimmed by exactly i nucleotides; lengths of bufferSize or more are left
    * out.
    */
   private final AtomicLongArray read2TrimmedHistogram;

   // All processed reads
   private AtomicInteger count;
   // Reads trimmed
   private AtomicInteger eitherTrimmed;
   // Read 1 trimmed
   private AtomicInteger read1Trimmed;
   // Read 2 trimmed
   private AtomicInteger read2Trimmed;
   // Both trimmed
   private AtomicInteger bothTrimmed;

   /**
    * Every array is allocated to bufferSize up front, so callers must keep positions below
    * getBufferSize().
    */
   BasicReadThroughTrimmerStatistics() {
      count = new AtomicInteger();
      eitherTrimmed = new AtomicInteger();
      read1Trimmed = new AtomicInteger();
      read2Trimmed = new AtomicInteger();
      bothTrimmed = new AtomicInteger();
      bufferSize = DEFAULT_BUFFER_SIZE;
      read1Counts = new AtomicLongArray[NUCLEOTIDE_TYPES];
      read2Counts = new AtomicLongArray[NUCLEOTIDE_TYPES];
      for (int i = 0; i < NUCLEOTIDE_TYPES; i++) {
         read1Counts[i] = new AtomicLongArray(bufferSize);
         read2Counts[i] = new AtomicLongArray(bufferSize);
      }
      read1TrimmedHistogram = new AtomicLongArray(bufferSize);
      read2TrimmedHistogram = new AtomicLongArray(bufferSize);
   }

   double getRead1AdapterProbability(int position, byte symbol) {
      return getReadAdapterProbability(read1Counts, position, symbol);
   }

   double getRead2AdapterProbability(int position, byte symbol) {
      return getReadAdapterProbability(read2Counts, position, symbol);
   }

   /**
    * Returns the share of the symbol among all symbols counted at that position. For example,
    * counts 6, 2, 1, 1, 0 with symbol 0 give 6 / 10 = 0.6.
    */
   private double getReadAdapterProbability(AtomicLongArray[] readCounts, int position, byte symbol) {
      long count = 0;
      for (int k = 0; k < NUCLEOTIDE_TYPES; k++) {
         count += readCounts[k].get(position);
      }
      // Guards against dividing by zero at positions that no read has reached yet; such positions
      // report probability 0.
      if (count == 0) {
         return 0;
      } else {
         double probability = (double) readCounts[symbol].get(position) / count;
         return probability;
      }
   }

   /**
    * Builds a single section whether or not data exists, so callers always receive a one-element
    * list.
    */
   public List<ReportElement> getElements() {
      ReportCompositeElement section = new ReportCompositeElement();
      section.setCaption(TITLE);
      // With no pairs processed, the section holds only a message, which also avoids the division
      // by count below.
      if (count.get() == 0) {
         section.addReportElement(new ReportStringElement("No paired reads found."));
         return Collections.singletonList(section);
      }

      final List<ReportElement> reportElements = new ArrayList<>();

      // Generate statistics table

      List<List<Object>> data = Arrays.asList(
              Arrays.asList("Processed read pairs", count.get()),
              Arrays.asList("Read pairs trimmed", eitherTrimmed.get()),
              Arrays.asList(READ_PAIRS_TRIMMED_PCT_CAPTION, 100.0 * eitherTrimmed.get() / count.get())
      );
      // Row identifiers line up one-to-one with the data rows above. For example, 200 pairs with
      // 50 trimmed give 25.0 in the percentage row.
      List<ReportTableRowIdentifier> rowIdentifiers = Arrays.asList(
              TrimReportIdentifiers.READ_PAIRS_TOTAL,
              TrimReportIdentifiers.READ_TRIMMED,
              TrimReportIdentifiers.READ_TRIMMED_PERC
      );
      reportElements.add(ReportStructuredTableElement
              .builder(TrimReportIdentifiers.AUTOMATIC_TRIMMING_STATISTICS, data)
              .withColumnIdentifiers(List.of(TrimReportIdentifiers.KEY, TrimReportIdentifiers.VALUE))
              .withRowIdentifiers(rowIdentifiers).build());

      // Generate plots

      if (eitherTrimmed.get() > 0) {
         ReportCompositeElement plotReport = new ReportCompositeElement();

         // Read 1 and read 2 statistics

         plotReport.addReportElement(new ReportStringElement("Statistics for read 1"));
         // Read 1 and read 2 each get their own table, taken from their own tally arrays and trim
         // counters.
         createDetectedAdapterInformation(plotReport, read1Counts, true);

         plotReport.addReportElement(new ReportStringElement("Statistics for read 2"));
         createDetectedAdapterInformation(plotReport, read2Counts, false);

         // Nucleotides trimmed histogram
         createTrimmedLengthHistogram(plotReport);

         reportElements.add(plotReport);
      }

      reportElements.forEach(section::addReportElement);

      return Collections.singletonList(section);
   }

   /**
    * Plots every distribution over one shared x-range, the min-to-max span across all of them, so
    * the series line up. When sumDistribution is given, each y value is divided by that
    * distribution's count at the same x.
    */
   private static void addFunctionPlotElement(ReportCompositeElement report, String plotCaption, String xTitle, String yTitle,
                                      List<String> seriesNames, List<FrequencyDistribution> freqDists,
                                      final FrequencyDistribution sumDistribution) {
      // Starts from the extreme opposite values so that any non-null min or max replaces them.
      long globalMinX = Long.MAX_VALUE;
      long globalMaxX = Long.MIN_VALUE;
      for (FrequencyDistribution freqDist : freqDists) {
         if (freqDist.getMin() != null) {
            globalMinX = Math.min(globalMinX, freqDist.getMin().longValue());
         }
         if (freqDist.getMax() != null) {
            globalMaxX = Math.max(globalMaxX, freqDist.getMax().longValue());
         }
      }

      // Adds no plot if the distributions are empty or all collapse to one x value. For example,
      // all-null bounds leave MAX_VALUE against MIN_VALUE.
      if (globalMinX >= globalMaxX) {
         return;
      }

      FunctionPlot plot = new FunctionPlotImpl(plotCaption);
      plot.setHistogram(false);
      // The name and data are set inside a no-undo block, which is closed before the plot is
      // wrapped in the report.
      plot.startNoUndoBlock();

      DataSeriesTools.Valuator valuator = new DataSeriesTools.Valuator() {
         @Override
         public double valueOf(long element, long count) {
            // Zero counts stay zero rather than being divided. The only caller here passes null,
            // so raw counts are plotted.
            if (sumDistribution != null && count != 0) {
               return ((double) count) / sumDistribution.getCount(element);
            } else {
               return count;
            }
         }
      };

      // seriesNames must be at least as long as freqDists, because names are matched by index.
      for (int i = 0; i < freqDists.size(); i++) {
         FrequencyDistribution fd = freqDists.get(i);
         DataSeries ds = DataSeriesTools.getDataSeriesFor(fd, globalMinX, globalMaxX,
                 valuator, seriesNames.get(i), xTitle, yTitle);
         plot.addData(ds);
      }

      plot.setName(plotCaption);
      plot.endNoUndoBlock();

      report.addReportElement(new ReportGraphicsElement(plot));
   }

   /**
    * Builds the consensus read-through sequence by taking the most frequent symbol at each
    * position. It keeps only the leading run where that symbol reaches
    * DETECTION_SEQUENCE_FRACTION, then adds one table with that read's trim count, percentage and
    * sequence.
    */
   private void createDetectedAdapterInformation(ReportCompositeElement plotReport,
                                                 final AtomicLongArray[] readCounts,
                                                 final boolean firstRead) {
      StringJoiner symbols = new StringJoiner("");
      // bufferSize acts as a marker meaning no end has been found yet, so only the first
      // qualifying position sets the end.
      int detectedAdapterEnd = bufferSize;
      // Collect most frequent nucleotides
      for (int i = 0; i < bufferSize; i++) {
         long highest = 0;
         long sum = 0;
         byte best = 0;
         for (int j = 0; j < NUCLEOTIDE_TYPES; j++) {
            sum += readCounts[j].get(i);
            // Uses <= so later symbol indices win ties. At an all-zero position best ends up as 4
            // and highest as 0.
            if (highest <= readCounts[j].get(i)) {
               best = (byte) j;
               highest = readCounts[j].get(i);
            }
         }
         // When sum is 0, 0.0/0 is NaN and the comparison is false, so empty positions are caught
         // by the check below instead. For example, 3 of 10 gives 0.3 and ends the sequence here.
         if (detectedAdapterEnd == bufferSize && (double) highest / sum < DETECTION_SEQUENCE_FRACTION) {
            detectedAdapterEnd = i;
         }
         // Stops at an unseen position or when symbol index 4 dominates. Because no symbol was
         // appended for this position, the substring below never runs past the end of the joined
         // string.
         if (highest == 0 || best == 4) {
            if (detectedAdapterEnd == bufferSize) {
               detectedAdapterEnd = i;
            }

            break;
         }
         String sym = AlphabetTools.getDnaAlphabet().getSymbol(best).getShortName();
         symbols.add(sym);
      }

      // The end is never beyond the number of joined symbols. For example, symbols "AGAT" with the
      // end at 3 give "AGA", and an end of 0 gives the placeholder text.
      String highConfidenceSequence = detectedAdapterEnd > 0 ? symbols.toString().substring(0, detectedAdapterEnd) : "(No sequence detected)";

      List<List<Object>> data = Arrays.asList(
              Arrays.asList(firstRead ? READ_1_TRIMMED_CAPTION : READ_2_TRIMMED_CAPTION, (firstRead ? read1Trimmed : read2Trimmed).get()),
              Arrays.asList(firstRead ? READ_1_TRIMMED_PCT_CAPTION : READ_2_TRIMMED_PCT_CAPTION, 100.0 * (firstRead ? read1Trimmed : read2Trimmed).get() / count.get()),
              Arrays.asList("Detected read-through sequence", highConfidenceSequence)
      );
      List<ReportTableRowIdentifier> rowIdentifiers = Arrays.asList(
              TrimReportIdentifiers.READ_TRIMMED,
              TrimReportIdentifiers.READ_TRIMMED_PERC,
              TrimReportIdentifiers.READ_THROUGH_SEQ
      );
      ReportElementIdentifier tableIdentifier = firstRead ?
              TrimReportIdentifiers.AUTOMATIC_TRIMMING_READ1_STATISTICS :
              TrimReportIdentifiers.AUTOMATIC_TRIMMING_READ2_STATISTICS;
      plotReport.addReportElement(ReportStructuredTableElement
              .builder(tableIdentifier, data)
              .withRowIdentifiers(rowIdentifiers)
              .withColumnIdentifiers(List.of(TrimReportIdentifiers.KEY, TrimReportIdentifiers.VALUE)).build());
   }

   /**
    * Converts the two atomic histograms into FrequencyDistributions and plots them together as one
    * graph with one series per read.
    */
   private void createTrimmedLengthHistogram(ReportCompositeElement plotReport) {
      List<FrequencyDistribution> freqDists = new ArrayList<>();
      // Row 0 holds trimmed lengths 0 to bufferSize-1, and row 1 holds the count recorded for each
      // length.
      final long[][] read1Histogram = new long[2][bufferSize];
      final long[][] read2Histogram = new long[2][bufferSize];
      for (int i = 0; i < bufferSize; i++) {
         read1Histogram[0][i] = i;
         read1Histogram[1][i] = read1TrimmedHistogram.get(i);
      }
      for (int i = 0; i < bufferSize; i++) {
         read2Histogram[0][i] = i;
         read2Histogram[1][i] = read2TrimmedHistogram.get(i);
      }

      FrequencyDistribution fd = new FrequencyDistribution(read1Histogram);
      FrequencyDistribution fd2 = new FrequencyDistribution(read2Histogram);
      freqDists.add(fd);
      freqDists.add(fd2);
      List<String> seriesNames = new ArrayList<>();
      seriesNames.add(READ_1_TRIMMED_CAPTION);
      seriesNames.add(READ_2_TRIMMED_CAPTION);

      final String plotTitle = "Nucleotides trimmed histogram";
      final String xTitle = "Nucleotides trimmed";
      final String yTitle = "Count";
      // Passing null as the sum distribution makes the plot show raw read counts rather than
      // fractions.
      addFunctionPlotElement(plotReport, plotTitle, xTitle, yTitle, seriesNames, freqDists, null);
   }

   /**
    * Expects a symbol from 0 to 4 and a position below bufferSize; anything else makes the array
    * access throw.
    */
   void incrementRead1Counts(int position, byte symbol) {
      read1Counts[symbol].incrementAndGet(position);
   }

   void incrementRead2Counts(int position, byte symbol) {
      read2Counts[symbol].incrementAndGet(position);
   }

   /**
    * unalignedEnd is charged to read 1 and unalignedStart to read 2. A pair counts once in
    * eitherTrimmed even when both reads are trimmed.
    */
   void updateTrimStats(int unalignedStart, int unalignedEnd) {
      if (unalignedStart > 0 || unalignedEnd > 0) {
         eitherTrimmed.incrementAndGet();
         if (unalignedEnd > 0) {
            read1Trimmed.incrementAndGet();
            // Long trims still count as trimmed but skip the histogram. For example, unalignedEnd
            // 120 increments read1Trimmed but no bin.
            if (unalignedEnd < bufferSize) {
               read1TrimmedHistogram.incrementAndGet(unalignedEnd);
            }
         }
         if (unalignedStart > 0) {
            read2Trimmed.incrementAndGet();
            if (unalignedStart < bufferSize) {
               read2TrimmedHistogram.incrementAndGet(unalignedStart);
            }
         }
         // Counts pairs in which both reads were trimmed; getElements does not report it, but
         // toString shows it.
         if (unalignedEnd > 0 && unalignedStart > 0) {
            bothTrimmed.incrementAndGet();
         }

      }
   }

   /**
    * Should be called once per processed pair; it is the denominator of every percentage in the
    * report.
    */
   void incrementCount() {
      count.incrementAndGet();
   }

   /**
    * Callers use this to bound the positions they pass to the increment and probability methods.
    */
   int getBufferSize() {
      return bufferSize;
   }

   long getRead1Count(final int position) {
      return getReadCount(read1Counts, position);
   }

   long getRead2Count(final int position) {
      return getReadCount(read2Counts, position);
   }

   /**
    * Returns the highest single-symbol count at the position, not the sum over symbols. For
    * example, counts 6, 2, 1, 1, 0 give 6.
    */
   private long getReadCount(final AtomicLongArray[] readCounts, final int position) {
      long max = 0;
      for (int index = 0; index < NUCLEOTIDE_TYPES; index++) {
         max = Math.max(readCounts[index].get(position), max);
      }
      return max;
   }

   /**
    * Arrays.toString prints the identities of the atomic arrays here, while the histograms print
    * their contents through AtomicLongArray.toString.
    */
   @Override
   public String toString() {
      return "BasicReadThroughTrimmerStatistics [read1Counts=" + Arrays.toString(read1Counts) + ", read2Counts="
              + Arrays.toString(read2Counts) + ", read1TrimmedHistogram=" + read1TrimmedHistogram
              + ", read2TrimmedHistogram=" + read2TrimmedHistogram + ", count=" + count + ", eitherTrimmed="
              + eitherTrimmed + ", read1Trimmed=" + read1Trimmed + ", read2Trimmed=" + read2Trimmed + ", bothTrimmed="
              + bothTrimmed + "]";
   }
}
