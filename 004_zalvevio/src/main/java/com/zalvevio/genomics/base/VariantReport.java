/*
 * Tallies the SNVs of the first input variant track by reference and alternative symbol and posts
 * a report of those tallies. calculate walks every chromosome's cursor and fills a 5×5 count
 * matrix. From the A..T block of that matrix it builds a counts table, a percentage table and two
 * bar plots, one in percentages and one in fractions. The two number formats are configured once
 * in the constructor and shared by the table builders.
 */
package com.zalvevio.genomics.base;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.clc.datatypes.graph.AssociativeDataSeries;
import com.zalvevio.api.clc.datatypes.graph.FunctionPlotImpl;
import com.zalvevio.api.clc.datatypes.graph.Plot;
import com.zalvevio.api.clc.datatypes.report.ClcReportTableModel;
import com.zalvevio.api.clc.datatypes.report.ReportCompositeElement;
import com.zalvevio.api.clc.datatypes.report.ReportGraphicsElement;
import com.zalvevio.api.clc.datatypes.report.ReportTableElement;
import com.zalvevio.api.clc.datatypes.report.SimpleReport;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Deletion;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Insertion;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.ReferenceInsertion;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.ReferenceSnv;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.SequenceAlteration;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Snv;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;
import com.zalvevio.api.free.datatypes.report.Report;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Iterator;
import java.util.Set;

public class VariantReport extends Algo
{
  private Alphabet alphabet = AlphabetTools.getDnaAlphabet();

  private final NumberFormat integerFormat = NumberFormat.getIntegerInstance();
  private final NumberFormat decimalFormat = NumberFormat.getNumberInstance();

  public VariantReport(ApplicationContext context)
  {
    super(context);
    // getNumberInstance is declared only as returning a NumberFormat, so the two-decimal and
    // NaN-symbol settings apply only when it is a DecimalFormat.
    if (decimalFormat instanceof DecimalFormat) {
      DecimalFormat df = (DecimalFormat) decimalFormat;
      df.setMinimumFractionDigits(2);
      df.setMaximumFractionDigits(2);
      DecimalFormatSymbols dfs = new DecimalFormatSymbols();
      dfs.setNaN("NaN");
      df.setDecimalFormatSymbols(dfs);
    }
  }

  @Override
  public String getName()
  {
    return "Create Variant Report";
  }

  @Override
  public String getClassKey()
  {
    return "variant_report";
  }

  @Override
  public double getVersion()
  {
    return 1.0;
  }

  /**
   * Maps each index above 4 to 4 so that it fits the 5×5 matrix; indices 0..4 pass through
   * unchanged.
   */
  private byte clampIndex(byte i)
  {
    if (i > 4) {
      return 4;
    }
    return i;
  }

  /**
   * Index 4 stands for the alphabet's most ambiguous symbol; other indices are looked up directly.
   */
  private char symbolChar(byte i)
  {
    if (i == 4) {
      return alphabet.getSymbol(alphabet.getMostAmbiguousSymbolIndex()).getCharName();
    }
    return alphabet.getSymbol(i).getCharName();
  }

  private String[] columnHeaders()
  {
    return new String[]{"", "Var: A", "Var: C", "Var: G", "Var: T", "Total"};
  }

  /**
   * Fills only column 0; the table builders fill columns 1..5, and row 4 receives the column
   * totals.
   */
  private String[][] rowHeaders()
  {
    String[][] headers = new String[5][6];
    headers[0][0] = "Ref: A";
    headers[1][0] = "Ref: C";
    headers[2][0] = "Ref: G";
    headers[3][0] = "Ref: T";
    headers[4][0] = "Total";
    return headers;
  }

  /**
   * Diagonal cells show '-', but their counts still enter the row and column totals. Row and
   * column 4 of counts are never read.
   */
  private ClcReportTableModel countsTable(int[][] counts)
  {
    String[] colNames = columnHeaders();
    String[][] data = rowHeaders();
    for (int r = 0; r < 4; ++r) {
      int sum = 0;
      for (int c = 0; c < 4; ++c) {
        String str = "-";
        if (r != c) {
          str = integerFormat.format(counts[r][c]);
        }
        data[r][c + 1] = str;
        sum += counts[r][c];
      }
      data[r][5] = integerFormat.format(sum);
    }
    int total = 0;
    for (int c = 0; c < 4; ++c) {
      int sum = 0;
      for (int r = 0; r < 4; ++r) {
        sum += counts[r][c];
      }
      data[4][c + 1] = integerFormat.format(sum);
      total += sum;
    }
    data[4][5] = integerFormat.format(total);

    return new ClcReportTableModel(colNames, data);
  }

  private ClcReportTableModel percentageTable(int[][] counts)
  {
    String[] colNames = columnHeaders();
    String[][] data = rowHeaders();
    // factor is one percent of the A..T total, so dividing a count by it gives that count's
    // percentage: with 200 SNVs factor is 2 and a cell of 30 shows 15.00. With no SNVs, factor is
    // 0 and each division is 0/0.0, which prints with the NaN symbol set in the constructor.
    double factor = totalCount(counts) / 100.0;
    for (int r = 0; r < 4; ++r) {
      int sum = 0;
      for (int c = 0; c < 4; ++c) {
        String str = "-";
        if (r != c) {
          str = decimalFormat.format(counts[r][c] / factor);
        }
        data[r][c + 1] = str;
        sum += counts[r][c];
      }
      data[r][5] = decimalFormat.format(sum / factor);
    }
    for (int c = 0; c < 4; ++c) {
      int sum = 0;
      for (int r = 0; r < 4; ++r) {
        sum += counts[r][c];
      }
      data[4][c + 1] = decimalFormat.format(sum / factor);
    }
    // Written as a fixed 100 rather than computed from the cells.
    data[4][5] = decimalFormat.format(100.0);

    return new ClcReportTableModel(colNames, data);
  }

  /**
   * Sums only rows 0..3 and columns 0..3, so index 4 never enters the totals.
   */
  private int totalCount(int[][] counts)
  {
    int sum = 0;
    for (int r = 0; r < 4; ++r) {
      for (int c = 0; c < 4; ++c) {
        sum += counts[r][c];
      }
    }
    return sum;
  }

  /**
   * Builds one series per variant symbol, each with one bar per reference symbol. A factor of 100
   * gives percentages and a factor of 1 gives fractions; with 200 SNVs and factor 100, totalCount
   * becomes 2, so a count of 30 plots as 15.
   */
  private Plot frequencyPlot(int[][] counts, String yAxis, double factor)
  {
    FunctionPlotImpl plot = new FunctionPlotImpl("Snv frequencies");
    plot.setName("Snv frequencies");
    double totalCount = totalCount(counts) / factor;
    String[] categories = new String[4];
    for (byte v = 0; v <= 3; v++) {
      categories[v] = "Ref: " + symbolChar(v);
    }
    for (byte variant = 0; variant <= 3; variant++) {
      double[] frequencies = new double[4];
      for (int r = 0; r <= 3; r++) {
        frequencies[r] = counts[r][variant] / totalCount;
      }
      String name = "Var: " + symbolChar(variant);
      AssociativeDataSeries series = new AssociativeDataSeries(name, "Nucleotide", yAxis, 0.0, 1.0, frequencies, categories, null);
      plot.addData(series);
    }
    plot.setHistogram(true);
    return plot;
  }

  @Override
  public void calculate(OutputHandler handler, CallableExecutor exec)
      throws AlgoException, InterruptedException
  {
    // Only the first input object is read, and it has to be a VariantTrack for the cast to
    // succeed.
    VariantTrack input = (VariantTrack) ((Iterator) getInputObjectsIterator()).next();
    int[][] varCounts = new int[5][5];
    for (Chromosome chr : (Set<Chromosome>) (Set) input.getGenome().getChromosomes()) {
      TrackCursor cursor = input.getTracklet(chr).getCursor();
      while (cursor.hasNext()) {
        Variant variant = (Variant) cursor.next().get();
        SequenceAlteration alteration = variant.getSequenceAlteration();
        // only SNVs are counted
        if (alteration instanceof Snv) {
          Snv snv = (Snv) alteration;
          // Both symbols are clamped, so any index above 4 lands in row or column 4, which the
          // tables and plots then leave out.
          byte refSym = clampIndex(snv.getReferenceSymbol());
          byte varSym = clampIndex(snv.getAlternativeSymbol());
          varCounts[refSym][varSym]++;
        }
        else if (alteration instanceof ReferenceSnv) {
        }
        else if (alteration instanceof Insertion) {
        }
        else if (alteration instanceof ReferenceInsertion) {
        }
        else if (alteration instanceof Deletion) {
        }
      }
    }

    ReportCompositeElement mainElement = new ReportCompositeElement();

    mainElement.setCaption("Snv statistics");

    ReportCompositeElement countElement = new ReportCompositeElement();
    countElement.setCaption("Counts");
    countElement.addReportElement(new ReportTableElement(countsTable(varCounts)));
    mainElement.addReportElement(countElement);

    ReportCompositeElement percentElement = new ReportCompositeElement();
    percentElement.setCaption("Percentages");
    percentElement.addReportElement(new ReportTableElement(percentageTable(varCounts)));
    percentElement.addReportElement(new ReportGraphicsElement(frequencyPlot(varCounts, "Percentage", 100.0)));
    percentElement.addReportElement(new ReportGraphicsElement(frequencyPlot(varCounts, "Fraction", 1.0)));
    mainElement.addReportElement(percentElement);

    // The report takes the input track's name plus the suffix " report".
    Report report = new SimpleReport(CreateList.of(mainElement), "variant_report");
    report.setName(input.getName() + " report");
    handler.postOutputObjects(report, this);
  }
}
