/*
 * Builds the spike-in part of a combined report from per-sample spike-in tables and a precomputed
 * correlation result. The constructor copies the tables and orders them by the registry's sample
 * identifiers. buildElement then produces one of three results: a note when there are no tables, a
 * different note when no table has a positive spike-in fraction, or three subsections covering
 * per-sample spike-in percentage, pairwise R² correlations and excluded spike-ins. Correlations
 * are sorted into Rating bands after R² is rounded to two decimals, and those bands drive both
 * cell colours and per-sample counts. Sample labels in every table come from registry identifiers.
 */
package com.zalvevio.genomics.base.smallrnaanalysis;

import com.zalvevio.api.clc.datatypes.report.ClcReportTableModel;
import com.zalvevio.api.clc.datatypes.report.ReportCompositeElement;
import com.zalvevio.api.clc.datatypes.report.ReportTableElement;
import com.zalvevio.api.clc.datatypes.report.ReportTextElement;
import com.zalvevio.api.clc.datatypes.report.TableCellColorProvider;
import com.zalvevio.api.clc.datatypes.report.TableCellColorProviderImpl;
import com.zalvevio.api.clc.datatypes.smallrnaanalysis.SpikeInTable;
import com.zalvevio.api.free.datatypes.report.ReportElement;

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

public class SpikeInSection
{
   /**
    * R² bands. colorFor tests them in declaration order and takes the first match. Each test
    * rounds to two decimals first, so 0.987 becomes 0.99 and is SUSPICIOUSLY_GOOD, 0.958 becomes
    * 0.96 and is GOOD, and 0.894 becomes 0.89 and is BAD. NaN fails every comparison, so BAD tests
    * for it explicitly. Moving one threshold means editing both neighbouring bands so they stay
    * disjoint.
    */
   private static enum Rating
   {
      /**
       * Labels use formatNumber in the default locale, for example ">= 0.99"; they serve as
       * count-table headers and as legend text.
       */
      SUSPICIOUSLY_GOOD(">= " + formatNumber(0.99), Color.GRAY, "Gray")
      {
         @Override
         public boolean matches(double rSquared)
         {
            return Precision.round(rSquared, 2) >= 0.99;
         }
      },
      GOOD(">= " + formatNumber(0.96), Color.GREEN, "Green")
      {
         @Override
         public boolean matches(double rSquared)
         {
            return Precision.round(rSquared, 2) >= 0.96 && Precision.round(rSquared, 2) < 0.99;
         }
      },
      OK(">= " + formatNumber(0.9), Color.YELLOW, "Yellow")
      {
         @Override
         public boolean matches(double rSquared)
         {
            return Precision.round(rSquared, 2) >= 0.9 && Precision.round(rSquared, 2) < 0.96;
         }
      },
      BAD("< " + formatNumber(0.9), Color.RED, "Red")
      {
         @Override
         public boolean matches(double rSquared)
         {
            return Precision.round(rSquared, 2) < 0.9 || Double.isNaN(rSquared);
         }
      };

      private final String label;

      private final Color color;
      
      private final String colorName;

      private Rating(String label, Color color, String colorName)
      {
         this.label = label;
         this.color = color;
         this.colorName = colorName;
      }

      public String getLabel()
      {
         return label;
      }

      public Color getColor()
      {
         return color;
      }

      public abstract boolean matches(double rSquared);

      public String getColorName() 
      {
         return this.colorName;
      }

      /**
       * Declaration order, which sets the column order of the count table, the legend order and
       * the matching priority.
       */
      public static List<SpikeInSection.Rating> all()
      {
         return Arrays.asList(values());
      }
   }

   /**
    * Background for the sample-label column in both correlation layouts.
    */
   private static final Color HIGHLIGHT_COLOR = Color.LIGHT_GRAY;

   private final CorrelationResult correlations;

   private final SampleIdentifierRegistry registry;

   /**
    * Private copy of the input, sorted once in the constructor by SampleNameComparator; the rows
    * of buildSpikeInQc follow this order.
    */
   private final List<SpikeInTable> spikeInTables;

   private final NumberFormat decimalFormat;

   public SpikeInSection(Collection<SpikeInTable> input, CorrelationResult correlations, SampleIdentifierRegistry registry)
   {
      // Exactly two fraction digits, used for the R² cells of the matrix: 0.9 shows as 0.90.
      decimalFormat = NumberFormat.getNumberInstance();
      this.correlations = correlations;
      this.registry = registry;
      spikeInTables = new ArrayList<>(input);
      Collections.sort(spikeInTables, new SpikeInSection.SampleNameComparator());
      decimalFormat.setMinimumFractionDigits(2);
      decimalFormat.setMaximumFractionDigits(2);
   }

   public ReportElement buildElement()
   {
      // An empty input gives the generic no-information note. Tables whose fractions are all zero
      // give the "none of the samples" note instead.
      if (spikeInTables.size() > 0)
      {
         ReportCompositeElement section = new ReportCompositeElement();
         try
         {
            section.setCaption("Spike-in");
            if (hasAnySpikeIn())
            {
               section.addReportElement(buildSpikeInQc());
               section.addReportElement(buildCorrelationSection());
               section.addReportElement(buildExcludedSection());
               return section;
            }
         }
         catch (IllegalArgumentException ex)
         {
            throw passThrough(ex);
         }
         section.addReportElement(new ReportTextElement("None of the samples had spike-ins."));
         return section;
      }
      return buildNoSpikeInSection();
   }

   /**
    * Stops at the first table with a positive fraction; the catch blocks rethrow whatever they
    * catch, unchanged.
    */
   private boolean hasAnySpikeIn()
   {
      try
      {
         for (SpikeInTable table : spikeInTables)
         {
            try
            {
               if (hasSpikeIn(table))
               {
                  return true;
               }
            }
            catch (IllegalArgumentException ex)
            {
               throw passThrough(ex);
            }
         }
         return false;
      }
      catch (Throwable $ex)
      {
         throw rethrow($ex);
      }
   }

   private boolean hasSpikeIn(SpikeInTable table)
   {
      try
      {
         try
         {
            // Strictly positive: 0.0, negative values and NaN all count as having no spike-in.
            return table.getFractionOfAllReads() > 0.0;
         }
         catch (IllegalArgumentException ex)
         {
            throw passThrough(ex);
         }
      }
      catch (Throwable $ex)
      {
         throw rethrow($ex);
      }
   }

   private ReportElement buildSpikeInQc()
   {
      ReportCompositeElement section = new ReportCompositeElement();
      section.setCaption("Spike-in QC");
      String[] columns = new String[] {"Sample", "% spike-in"};
      // One row per input table in constructor order, including tables whose fraction is zero.
      String[][] data = new String[spikeInTables.size()][2];
      for (int i = 0; i < spikeInTables.size(); ++i)
      {
         SpikeInTable table = spikeInTables.get(i);
         String sampleName = table.getSampleName();
         SampleIdentifier2 sample = registry.identifierFor(sampleName);
         data[i][0] = sample.getLabel();
         // Converts the fraction to a percent: 0.02 shows as "2". The % sign is carried only in
         // the column header.
         data[i][1] = formatPercent(table.getFractionOfAllReads());
      }
      ClcReportTableModel model = new ClcReportTableModel(columns, data);
      section.addReportElement(new ReportTableElement(model));
      section.addReportElement(new ReportTextElement("~1-3% is the expected range when spike-ins are used."));
      return section;
   }

   // Adds fraction digits until a nonzero percentage no longer shows as zero.
   private String formatPercent(double fraction)
   {
      // The first attempt uses the default formatter (at most three fraction digits); digits is
      // applied only after that attempt reads back as zero.
      NumberFormat fmt = NumberFormat.getInstance();
      final int max = 10;
      int digits = 2;
      double percent = 100.0 * fraction;
      while (true)
      {
         String text = fmt.format(percent);
         double parsed;
         try
         {
            parsed = fmt.parse(text).doubleValue();
         }
         catch (ParseException ex)
         {
            // Text that cannot be parsed back is returned exactly as it was formatted.
            return text;
         }
         // Round-trip check: a percent of 0.0004 formats as "0" and parses to 0, so digits rises
         // to 3 with up to 5 fraction digits, giving "0.0004". An exact zero returns "0" straight
         // away.
         if (parsed != 0 || percent == 0)
         {
            return text;
         }
         // Stops at 10 minimum fraction digits; even smaller nonzero percents still come back as
         // zero text.
         if (digits >= max)
         {
            return text;
         }
         ++digits;
         fmt.setMinimumFractionDigits(digits);
         // The maximum stays two above the minimum, so a digit or two can show past the forced
         // ones.
         fmt.setMaximumFractionDigits(digits + 2);
      }
   }

   private ReportElement buildCorrelationSection()
   {
      try
      {
         ReportCompositeElement section = new ReportCompositeElement();
         try
         {
            section.setCaption("Spike-in correlation (R²)");
            // When the correlation result's size is 10 or more, per-sample rating counts replace
            // the full matrix.
            if (correlations.size() >= 10)
            {
               addCorrelationTable(section);
               return section;
            }
         }
         catch (IllegalArgumentException ex)
         {
            throw passThrough(ex);
         }
         addCorrelationMatrix(section);
         return section;
      }
      catch (Throwable $ex)
      {
         throw rethrow($ex);
      }
   }

   private ReportElement buildExcludedSection()
   {
      ReportCompositeElement excludedSection = new ReportCompositeElement();
      excludedSection.setCaption("Excluded Spike-ins");
      ClcReportTableModel excludedTable = buildExcludedTable();
      excludedSection.addReportElement(new ReportTableElement(excludedTable));
      excludedSection
         .addReportElement(new ReportTextElement("The table lists, for each sample, spike-ins "
            + "which were not expressed sufficiently to be included when calculating correlations "
            + "for the sample. Other spike-ins might have been excluded in some " + "correlation calculations if they "
            + "were not expressed sufficiently in any of the two samples being correlated."));
      return excludedSection;
   }

   /**
    * Rows follow the iteration order of the map from getEntryNames, not the sorted sample order. A
    * sample with an empty set gets an empty cell, and names are joined with ", " in set order.
    */
   private ClcReportTableModel buildExcludedTable()
   {
      String[] columns = {"Sample", "Excluded Spike-ins"};
      final Map<String, Set<String>> entryNames = correlations.getEntryNames();
      String[][] data = new String[entryNames.keySet().size()][2];
      int i = 0;
      for (Map.Entry<String, Set<String>> entryName : entryNames.entrySet())
      {
         String sampleName = entryName.getKey();
         data[i][0] = registry.identifierFor(sampleName).getLabel();
         data[i][1] = entryName.getValue().stream().collect(Collectors.joining(", "));
         ++i;
      }
      return new ClcReportTableModel(columns, data);
   }

   private void addCorrelationTable(ReportCompositeElement section)
   {
      // One row per sample from the correlation result, sorted by identifier. Each row counts, for
      // each rating band, the other samples it correlates with, so with 12 samples each row's
      // counts add up to 11.
      List<String> sampleNames = sortedSampleNames();
      List<SpikeInSection.Rating> ratings = SpikeInSection.Rating.all();
      int colCount = 1 + ratings.size();
      String[] columns = new String[colCount];
      final int SAMPLE_COL = 0;
      final int RATING_COL0 = 1;
      columns[SAMPLE_COL] = "Sample";
      for (int i = 0; i < ratings.size(); ++i)
      {
         columns[RATING_COL0 + i] = ratings.get(i).getLabel();
      }
      String[][] data = new String[sampleNames.size()][colCount];
      for (int i = 0; i < sampleNames.size(); ++i)
      {
         String sampleName1 = sampleNames.get(i);
         SampleIdentifier2 sample1 = registry.identifierFor(sampleName1);
         data[i][SAMPLE_COL] = sample1.getLabel();
         int[] ratingCount = new int[ratings.size()];
         for (int j = 0; j < sampleNames.size(); ++j)
         {
            if (i == j)
            {
               continue;
            }
            String sampleName2 = sampleNames.get(j);
            double rSquared = correlations.findCorrelation(sampleName1, sampleName2).getCorrelation();
            Rating rating = colorFor(rSquared);
            // colorFor returns an element of Rating.all() or throws, so this index always falls
            // within ratingCount.
            final int index = ratings.indexOf(rating);
            ratingCount[index]++;
         }
         for (int j = 0; j < ratings.size(); ++j)
         {
            final int count = ratingCount[j];
            data[i][RATING_COL0 + j] = Integer.toString(count);
         }
      }
      TableCellColorProviderImpl.TableCellColorProviderBuilder builder = TableCellColorProvider.createBuilder();
      for (int i = 0; i < sampleNames.size(); ++i)
      {
         // Only the sample column is coloured; the count cells keep the default colour.
         builder.cellWithColor(i, SAMPLE_COL, HIGHLIGHT_COLOR);
      }
      TableCellColorProviderImpl markupProvider = builder.build();
      ClcReportTableModel model = new ClcReportTableModel(columns, data, markupProvider);
      ReportTableElement table = new ReportTableElement(model);
      section.addReportElement(table);
      section.addReportElement(new ReportTextElement("The cells indicate how well a sample correlates with other samples."));
   }

   /**
    * Full grid with n+1 columns. Column 0 and the headers hold sample labels, and cell (i, j+1)
    * holds the R² of sample i against sample j with two decimals and its band colour. The diagonal
    * is blank on black.
    */
   private void addCorrelationMatrix(ReportCompositeElement section)
   {
      List<String> sampleNames = sortedSampleNames();
      String[] columns = new String[sampleNames.size() + 1];
      String[][] data = new String[sampleNames.size()][sampleNames.size() + 1];
      TableCellColorProviderImpl.TableCellColorProviderBuilder builder = TableCellColorProvider.createBuilder();
      columns[0] = "Sample";
      for (int i = 0; i < sampleNames.size(); ++i)
      {
         final String sampleName = sampleNames.get(i);
         final SampleIdentifier2 sampleIdentifier2 = registry.identifierFor(sampleName);
         columns[i + 1] = sampleIdentifier2.getLabel();
         data[i][0] = sampleIdentifier2.getLabel();
         builder.cellWithColor(i, 0, HIGHLIGHT_COLOR);
      }
      for (int i = 0; i < sampleNames.size(); ++i)
      {
         final String sampleName1 = sampleNames.get(i);
         for (int j = 0; j < sampleNames.size(); ++j)
         {
            final String sampleName2 = sampleNames.get(j);
            int col = j + 1;
            final String text;
            if (i != j)
            {
               double rSquared = correlations.findCorrelation(sampleName1, sampleName2).getCorrelation();
               text = decimalFormat.format(rSquared);
               builder.cellWithColor(i, col, colorFor(rSquared).getColor());
            }
            else
            {
               text = "";
               builder.cellWithColor(i, col, Color.BLACK);
            }
            data[i][col] = text;
         }
      }
      TableCellColorProviderImpl markupProvider = builder.build();
      ClcReportTableModel model = new ClcReportTableModel(columns, data, markupProvider);
      ReportTableElement table = new ReportTableElement(model);
      section.addReportElement(table);
      // The legend has one line per band in declaration order, for example "Green: >= 0.96".
      StringWriter sw = new StringWriter();
      PrintWriter writer = new PrintWriter(sw);
      writer.println("Color legend:");
      for (SpikeInSection.Rating rating : Rating.all())
      {
         writer.println(rating.getColorName() + ": " + rating.getLabel());
      }
      section.addReportElement(new ReportTextElement(sw.toString()));
   }

   /**
    * Maps each name from the correlation result to its registry identifier in a TreeMap, so the
    * names come out in identifier order. If two names map to equal identifiers, only the later
    * name is kept.
    */
   private List<String> sortedSampleNames()
   {
      SortedMap<SampleIdentifier2, String> recordedSampleNames = new TreeMap<>();
      for (String sample : correlations.getSampleNames())
      {
         recordedSampleNames.put(registry.identifierFor(sample), sample);
      }
      Collection<String> values = recordedSampleNames.values();
      return new ArrayList<>(values);
   }

   private ReportElement buildNoSpikeInSection()
   {
      ReportCompositeElement section = new ReportCompositeElement();
      section.setCaption("Spike-ins");
      section.addReportElement(new ReportTextElement("No spike-in information present. The input reports were either "
         + "not made by the Quantify miRNA tool or spike-ins were disabled."));
      return section;
   }

   /**
    * Uses the default-locale number format, so the decimal separator follows the locale.
    */
   private static String formatNumber(double value)
   {
      return NumberFormat.getNumberInstance().format(value);
   }

   /**
    * Returns the first band that matches, in declaration order. If none matches it throws
    * IllegalArgumentException, which rethrow passes on unchanged.
    */
   private static SpikeInSection.Rating colorFor(double rSquared)
   {
      try
      {
         for (SpikeInSection.Rating rating : Rating.all())
         {
            try
            {
               if (rating.matches(rSquared))
               {
                  return rating;
               }
            }
            catch (IllegalArgumentException ex)
            {
               throw passThrough(ex);
            }
         }
         throw new IllegalArgumentException("Unexpected rSquared " + rSquared);
      }
      catch (Throwable $ex)
      {
         throw rethrow($ex);
      }
   }

   /**
    * Returns its argument unchanged so that call sites can write throw passThrough(ex).
    */
   private static <T extends Exception> T passThrough(T ex)
   {
      return ex;
   }

   /**
    * Throws the given throwable unchanged. The cast to a type variable is erased, so no
    * checked-exception clause is needed, and the declared return type lets callers write throw
    * rethrow(x).
    */
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
   {
      throw (T) thrown;
   }

   /**
    * Orders tables by their registry identifiers, the same ordering that sortedSampleNames uses.
    * It is an inner class because it reads the registry field.
    */
   private class SampleNameComparator implements Comparator<SpikeInTable>
   {
      @Override
      public int compare(SpikeInTable o1, SpikeInTable o2)
      {
         final SampleIdentifier2 identifier1 = registry.identifierFor(o1.getSampleName());
         final SampleIdentifier2 identifier2 = registry.identifierFor(o2.getSampleName());
         return identifier1.compareTo(identifier2);
      }
   }
}
