/*
 * Builds the "Spike-in" report section from per-sample spike-in tables and a precomputed pairwise
 * correlation table. The constructor sorts the sample tables once, by the identifier the
 * SampleIdentifierCollector returns for each sample name. Every row label and column header shows
 * that identifier's display form, so all subsections list samples in the same order. When any
 * sample has spike-in reads, three subsections follow: the spike-in percentage per sample, the R²
 * correlations, and the spike-ins excluded per sample. The correlations appear either as a full
 * colored matrix or, for ten or more samples, as per-sample counts per quality band. The
 * CorrelationLevel enum places each value in a band after rounding it to two decimals.
 */
package com.zalvevio.genomics.base.smallrnaanalysis.spikein;

import com.zalvevio.api.clc.datatypes.report.ClcReportTableModel;
import com.zalvevio.api.clc.datatypes.report.ReportCompositeElement;
import com.zalvevio.api.clc.datatypes.report.ReportTableElement;
import com.zalvevio.api.clc.datatypes.report.ReportTextElement;
import com.zalvevio.api.clc.datatypes.report.TableCellColorProvider;
import com.zalvevio.api.clc.datatypes.report.TableCellColorProviderImpl;
import com.zalvevio.api.clc.datatypes.smallrnaanalysis.SpikeInTable;
import com.zalvevio.api.free.datatypes.report.ReportElement;
import com.zalvevio.genomics.base.smallrnaanalysis.combine.SampleIdentifier;
import com.zalvevio.genomics.base.smallrnaanalysis.combine.SampleIdentifierCollector;

import java.awt.Color;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.commons.math3.util.Precision;

public class SpikeInCorrelationReportGenerator {
  private static final String SUPER_2_UNICODE = "\u00B2";
  /**
   * Band thresholds, compared against R² rounded to CORRELATION_DECIMALS places; the enum's labels
   * are built from these same values.
   */
  private static final double SUSPICIOUSLY_GOOD_THRESHOLD = 0.99;
  private static final double GOOD_THRESHOLD = 0.96;
  private static final double OK_THRESHOLD = 0.90;
  private static final int CORRELATION_DECIMALS = 2;
  private final SpikeInCorrelationTable spikeInCorrelationTable;
  private final SampleIdentifierCollector sampleIdentifierCollector;
  private static final Color HEADER_FILL_COLOR = Color.LIGHT_GRAY;
  /**
   * At this many samples or more, the correlation section switches from the full matrix to
   * per-band counts, e.g. 9 samples give a 9 by 10 matrix and 10 samples give a 10 by 5 count
   * table.
   */
  private static final int COMPACT_CORRELATION_TABLE_SAMPLE_THRESHOLD = 10;

  private final List<SpikeInTable> spikeInTables;
  /**
   * Formats every R² with exactly two fraction digits (set in the constructor), e.g. 0.9 prints as
   * 0.90 under a '.' decimal locale.
   */
  private final NumberFormat formatter = NumberFormat.getNumberInstance();

  public SpikeInCorrelationReportGenerator(Collection<SpikeInTable> spikeInTables, SpikeInCorrelationTable spikeInCorrelationTable, SampleIdentifierCollector sampleIdentifierCollector) {
    this.spikeInCorrelationTable = spikeInCorrelationTable;
    this.sampleIdentifierCollector = sampleIdentifierCollector;
    this.spikeInTables = new ArrayList<>(spikeInTables);
    // This sort fixes the row order of the per-sample QC table; the comparator asks the collector
    // for identifiers, so the collector must already be assigned above.
    Collections.sort(this.spikeInTables, new SpikeInTableByIdentifierComparator());

    this.formatter.setMinimumFractionDigits(CORRELATION_DECIMALS);
    this.formatter.setMaximumFractionDigits(CORRELATION_DECIMALS);
  }

  /**
   * Three outcomes: with no spike-in tables at all, a separate "Spike-ins" element saying no
   * information is present; with tables whose fractions are all zero, a "Spike-in" section holding
   * only a text note; otherwise the three subsections in fixed order.
   */
  public ReportElement createSpikeInReportSection() {
    if (spikeInTables.size() > 0) {
      ReportCompositeElement result = new ReportCompositeElement();
      result.setCaption("Spike-in");

      if (hasAnySpikeIn()) {
        result.addReportElement(createSpikeInPerSampleSection());
        result.addReportElement(createCorrelationTableSection());
        result.addReportElement(createExcludedSpikeInsTableSection());
      }
      else {
        result.addReportElement(new ReportTextElement("None of the samples had spike-ins."));
      }

      return result;
    }
    return createEmptyReportElement();
  }

  private boolean hasAnySpikeIn() {
    for (SpikeInTable spikeInTable : spikeInTables) {
      if (hasAnySpikeIn(spikeInTable)) {
        return true;
      }
    }
    return false;
  }

  /**
   * A sample counts as having spike-ins only when its fraction of all reads is strictly positive.
   */
  private boolean hasAnySpikeIn(SpikeInTable spikeInTable) {
    return spikeInTable.getFractionOfAllReads() > 0.0d;
  }

  private ReportElement createSpikeInPerSampleSection() {
    ReportCompositeElement section = new ReportCompositeElement();
    section.setCaption("Spike-in QC");

    String[] columnNames = {"Sample", "% spike-in"};
    // One row per spike-in table, in the identifier order set by the constructor, with the
    // fraction shown as a percentage.
    String[][] table = new String[spikeInTables.size()][columnNames.length];

    for (int i = 0; i < spikeInTables.size(); i++) {
      SpikeInTable spikeInTable = spikeInTables.get(i);
      String sampleName = spikeInTable.getSampleName();
      SampleIdentifier identifier = sampleIdentifierCollector.getOrIssueIdentifier(sampleName);
      table[i][0] = identifier.getForDisplay();
      table[i][1] = formatSpikeInFraction(spikeInTable.getFractionOfAllReads());
    }

    ClcReportTableModel tableModel = new ClcReportTableModel(columnNames, table);
    ReportTableElement tableElement = new ReportTableElement(tableModel);
    section.addReportElement(tableElement);
    section.addReportElement(new ReportTextElement("~1-3% is the expected range when spike-ins are used."));
    return section;
  }

  /**
   * @param fraction value to format
   * @return percentage representation of the given fraction, using more decimals (up to 10)
   * when a non-zero value would otherwise be formatted as zero.
   */
  private String formatSpikeInFraction(double fraction) {
    // The number of decimals is increased as long as a non-zero value formats and parses back to zero.
    int digits = 2;
    // Starts from the locale's default number format and only widens precision when needed; the
    // digits counter and the format's settings change together at the bottom of the loop.
    NumberFormat curPercentFormat = NumberFormat.getInstance();
    double percent = 100.0d * fraction;
    
    // The loop exits on a parse failure, a value that does not read back as zero, a true zero, or
    // digits reaching 10. Example: a fraction of 0.000001 is 0.0001 percent; if the default format
    // prints "0", digits becomes 3 with 3 to 5 fraction digits. That prints "0.0001" under a '.'
    // decimal locale, which parses as non-zero and is returned.
    while (true) {
      String formatted = curPercentFormat.format(percent);
      double parsed;
      try {
        parsed = curPercentFormat.parse(formatted).doubleValue();
      } catch (ParseException pe) {
        return formatted;
      }
      if (parsed != 0) {
        return formatted;
      }
      // A true zero returns at once; without this check the loop would keep adding digits up to
      // the cap without changing the result.
      if (percent == 0) {
        return formatted;
      }
      // Caps the search: the last widening allows at least 10 and at most 12 fraction digits,
      // after which a value that still reads as zero is returned as formatted.
      if (digits >= 10) {
        return formatted;
      }
      digits++;
      curPercentFormat.setMinimumFractionDigits(digits);
      curPercentFormat.setMaximumFractionDigits(digits+2);
    }
  }

  private ReportElement createCorrelationTableSection() {
    ReportCompositeElement section = new ReportCompositeElement();
    section.setCaption("Spike-in correlation (R" + SUPER_2_UNICODE + ")");
    // size() counts the samples in the correlation table, not the spike-in tables.
    if (spikeInCorrelationTable.size() >= COMPACT_CORRELATION_TABLE_SAMPLE_THRESHOLD) {
      appendCompactCorrelationTable(section);
    } else {
      appendExtensiveCorrelationTable(section);
    }
    return section;
  }

  private ReportElement createExcludedSpikeInsTableSection() {
    ReportCompositeElement section = new ReportCompositeElement();
    section.setCaption("Excluded Spike-ins");
    ClcReportTableModel tableModel = createExcludedSpikeInsTableModel();
    ReportTableElement tableElement = new ReportTableElement(tableModel);
    section.addReportElement(tableElement);
    section.addReportElement(new ReportTextElement(
            "The table lists, for each sample, spike-ins which were not expressed sufficiently" +
                    " to be included when calculating correlations for the sample." +
                    " Other spike-ins might have been excluded in some correlation calculations if they were" +
                    " not expressed sufficiently in any of the two samples being correlated."));
    return section;
  }

  /**
   * One row per sample key in the excluded map, in that map's iteration order; spike-in names are
   * joined with ", ", and an empty set gives an empty cell.
   */
  private ClcReportTableModel createExcludedSpikeInsTableModel() {
    String[] columnNames = {"Sample", "Excluded Spike-ins"};
    Map<String, Set<String>> excludedSpikeIns = spikeInCorrelationTable.getExcludedSpikeIns();
    String[][] table = new String[excludedSpikeIns.keySet().size()][columnNames.length];
    int idx = 0;
    for (Map.Entry<String, Set<String>> sample : excludedSpikeIns.entrySet()) {
      table[idx][0] = sampleIdentifierCollector.getOrIssueIdentifier(sample.getKey()).getForDisplay();
      table[idx][1] = sample.getValue().stream().collect(Collectors.joining(", "));
      idx++;
    }
    ClcReportTableModel tableModel = new ClcReportTableModel(columnNames, table);
    return tableModel;
  }

  /**
   * For each sample, counts how many of the other samples fall in each correlation band. The
   * diagonal is skipped, so with n samples each row's counts sum to n - 1, e.g. 12 samples give
   * counts summing to 11.
   */
  private void appendCompactCorrelationTable(ReportCompositeElement section) {
    List<String> samples = getSampleNamesOrderedByIdentifier();
    List<CorrelationLevel> correlationLevels = CorrelationLevel.getAll();
    int correlationColumnIndexOffset = 1;
    int columnCount = correlationColumnIndexOffset + correlationLevels.size();
    int nameColumnIndex = 0;
    String[] columnNames = new String[columnCount];
    columnNames[nameColumnIndex] = "Sample";
    for (int k = 0; k < correlationLevels.size(); k++) {
      CorrelationLevel correlationLevel = correlationLevels.get(k);
      columnNames[correlationColumnIndexOffset + k] = correlationLevel.getDescription();
    }

    String[][] table = new String[samples.size()][columnCount];

    for (int i = 0; i < samples.size(); i++) {
      String lhs = samples.get(i);
      SampleIdentifier lhsIdentifier = sampleIdentifierCollector.getOrIssueIdentifier(lhs);
      table[i][nameColumnIndex] = lhsIdentifier.getForDisplay();

      int[] correlationLevelCounts = new int[correlationLevels.size()];

      for (int j = 0; j < samples.size(); j++) {
        if (i != j) {
          String rhs = samples.get(j);
          SpikeInCorrelationTable.Entry entry = spikeInCorrelationTable.getEntry(lhs, rhs);
          // An undefined (NaN) R² is read as zero here, so it lands in the BAD band.
          double rSquared = entry.getRSquaredOrZero();
          CorrelationLevel correlationLevel = determineCorrelationLevel(rSquared);
          // indexOf finds the band's column because determineCorrelationLevel returns one of the
          // same enum constants that getAll lists.
          int bin = correlationLevels.indexOf(correlationLevel);
          correlationLevelCounts[bin]++;
        }
      }
      for (int k = 0; k < correlationLevels.size(); k++) {
        int correlationLevelCount = correlationLevelCounts[k];
        table[i][correlationColumnIndexOffset + k] = Integer.toString(correlationLevelCount);
      }
    }

    TableCellColorProviderImpl.TableCellColorProviderBuilder colorProviderBuilder = TableCellColorProvider.createBuilder();
    // Only the sample-name column gets a fill color here; count cells get no color from this
    // builder.
    for (int i = 0; i < samples.size(); i++) {
      colorProviderBuilder.cellWithColor(i, 0, HEADER_FILL_COLOR);
    }
    TableCellColorProvider tableCellColorProvider = colorProviderBuilder.build();
    ClcReportTableModel tableModel = new ClcReportTableModel(columnNames, table, tableCellColorProvider);
    ReportTableElement tableElement = new ReportTableElement(tableModel);
    section.addReportElement(tableElement);
    section.addReportElement(new ReportTextElement("The cells indicate how well a sample correlates with other samples."));
  }

  /**
   * Builds an n by n+1 matrix whose first column and header row both show sample identifiers in
   * the same order. Each off-diagonal cell holds the formatted R² of the row sample against the
   * column sample, colored by its band. The diagonal is left empty and filled black.
   */
  private void appendExtensiveCorrelationTable(ReportCompositeElement section) {
    List<String> samples = getSampleNamesOrderedByIdentifier();

    String[] columnNames = new String[samples.size() + 1];
    String[][] table = new String[samples.size()][samples.size() + 1];
    TableCellColorProviderImpl.TableCellColorProviderBuilder colorProviderBuilder = TableCellColorProvider.createBuilder();

    columnNames[0] = "Sample";

    for (int i = 0; i < samples.size(); i++) {
      String sampleName = samples.get(i);
      SampleIdentifier identifier = sampleIdentifierCollector.getOrIssueIdentifier(sampleName);
      columnNames[i + 1] = identifier.getForDisplay();
      table[i][0] = identifier.getForDisplay();
      colorProviderBuilder.cellWithColor(i, 0, HEADER_FILL_COLOR);
    }

    for (int i = 0; i < samples.size(); i++) {
      String lhs = samples.get(i);
      for (int j = 0; j < samples.size(); j++) {
        String rhs = samples.get(j);
        int col = j + 1; // to account for first column containing sample identifiers
        String formatted;
        if (i != j) {
          // Looks up the ordered pair (row, column); getEntry matches that exact direction, so
          // both orders must be present for every pair or an IllegalArgumentException is thrown.
          SpikeInCorrelationTable.Entry entry = spikeInCorrelationTable.getEntry(lhs, rhs);
          double rSquared = entry.getRSquaredOrZero();
          formatted = formatter.format(rSquared);
          // The band is chosen from the same NaN-to-zero value that is printed, so the cell text
          // and the color agree.
          CorrelationLevel correlationLevel = determineCorrelationLevel(rSquared);
          Color color = correlationLevel.getColor();
          colorProviderBuilder.cellWithColor(i, col, color);
        }
        else {
          formatted = "";
          colorProviderBuilder.cellWithColor(i, col, Color.BLACK);
        }

        table[i][col] = formatted;
      }
    }

    TableCellColorProvider tableCellColorProvider = colorProviderBuilder.build();
    ClcReportTableModel tableModel = new ClcReportTableModel(columnNames, table, tableCellColorProvider);
    ReportTableElement tableElement = new ReportTableElement(tableModel);
    section.addReportElement(tableElement);

    // The legend lists every band in declaration order, one line each, with its color name and
    // threshold label.
    StringWriter legendSw = new StringWriter();
    PrintWriter legendPrintWriter = new PrintWriter(legendSw);
    legendPrintWriter.println("Color legend:");
    Collection<CorrelationLevel> all = CorrelationLevel.getAll();
    for (CorrelationLevel each : all) {
      legendPrintWriter.println(each.getColorDescription() + ": " + each.getDescription());
    }
    section.addReportElement(new ReportTextElement(legendSw.toString()));
  }

  /**
   * Orders correlation-table sample names by their identifiers through a TreeMap; if two names map
   * to equal identifiers, only the later name is kept.
   */
  private List<String> getSampleNamesOrderedByIdentifier() {
    SortedMap<SampleIdentifier, String> identifierToName = new TreeMap<>();
    Collection<String> samples = spikeInCorrelationTable.getSamples();
    for (String sampleName : samples) {
      SampleIdentifier identifier = sampleIdentifierCollector.getOrIssueIdentifier(sampleName);
      identifierToName.put(identifier, sampleName);
    }
    Collection<String> values = identifierToName.values();
    return new ArrayList<>(values);
  }

  private ReportElement createEmptyReportElement() {
    ReportCompositeElement reportElement = new ReportCompositeElement();
    reportElement.setCaption("Spike-ins");
    reportElement.addReportElement(new ReportTextElement("No spike-in information present. The input reports were either not made by the Quantify miRNA tool or spike-ins were disabled."));
    return reportElement;
  }

  /**
   * Default-locale number format used for the enum labels, e.g. 0.99 renders as "0.99" in an
   * English locale.
   */
  private static String format(double d) {
    return NumberFormat.getNumberInstance().format(d);
  }

  /**
   * Returns the first band in declaration order whose test passes; the four tests together cover
   * all rounded values and NaN, so the exception is reached only if those tests change.
   */
  private static CorrelationLevel determineCorrelationLevel(double rSquared) {
    for (CorrelationLevel each : CorrelationLevel.getAll()) {
      if (each.satisfies(rSquared)) {
        return each;
      }
    }
    throw new IllegalArgumentException("Unexpected rSquared " + rSquared);
  }

  /**
   * Bands of R² quality, each holding a threshold label, a cell color and that color's name for
   * the legend. Each test rounds the value first, so 0.957 rounds to 0.96 and is GOOD, and 0.989
   * rounds to 0.99 and is SUSPICIOUSLY_GOOD.
   */
  private enum CorrelationLevel {
    SUSPICIOUSLY_GOOD(">= " + format(SUSPICIOUSLY_GOOD_THRESHOLD), Color.GRAY, "Gray") {
      @Override
      public boolean satisfies(double rSquared) {
        return Precision.round(rSquared, CORRELATION_DECIMALS) >= SUSPICIOUSLY_GOOD_THRESHOLD;
      }
    },
    GOOD(">= " + format(GOOD_THRESHOLD), Color.GREEN, "Green") {
      @Override
      public boolean satisfies(double rSquared) {
        return Precision.round(rSquared, CORRELATION_DECIMALS) >= GOOD_THRESHOLD && Precision.round(rSquared, CORRELATION_DECIMALS) < SUSPICIOUSLY_GOOD_THRESHOLD;
      }
    },
    OK(">= " + format(OK_THRESHOLD), Color.YELLOW, "Yellow") {
      @Override
      public boolean satisfies(double rSquared) {
        return Precision.round(rSquared, CORRELATION_DECIMALS) >= OK_THRESHOLD && Precision.round(rSquared, CORRELATION_DECIMALS) < GOOD_THRESHOLD;
      }
    },
    BAD("< " + format(OK_THRESHOLD), Color.RED, "Red") {
      @Override
      public boolean satisfies(double rSquared) {
        // NaN fails every comparison, so it is checked explicitly
        return Precision.round(rSquared, CORRELATION_DECIMALS) < OK_THRESHOLD || Double.isNaN(rSquared);
      }
    };

    private final String description;
    private final Color color;
    private final String colorDescription;

    CorrelationLevel(String description, Color color, String colorDescription) {

      this.description = description;
      this.color = color;
      this.colorDescription = colorDescription;
    }

    public String getDescription() {
      return description;
    }

    public Color getColor() {
      return color;
    }

    public String getColorDescription() {
      return colorDescription;
    }

    public abstract boolean satisfies(double rSquared);

    /**
     * Declaration order matters here: determineCorrelationLevel takes the first match, and both
     * the compact table's columns and the legend follow this order.
     */
    public static List<CorrelationLevel> getAll() {
      return Arrays.asList(values());
    }
  }

  /**
   * An inner class so it can reach the outer collector; it orders spike-in tables by the
   * identifiers returned for their sample names.
   */
  private class SpikeInTableByIdentifierComparator implements Comparator<SpikeInTable> {
    @Override
    public int compare(SpikeInTable o1, SpikeInTable o2) {
      SampleIdentifier i1 = sampleIdentifierCollector.getOrIssueIdentifier(o1.getSampleName());
      SampleIdentifier i2 = sampleIdentifierCollector.getOrIssueIdentifier(o2.getSampleName());
      return i1.compareTo(i2);
    }
  }
}
