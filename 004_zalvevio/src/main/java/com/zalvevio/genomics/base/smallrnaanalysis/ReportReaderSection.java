/*
 * Gathers UMI statistics from per-sample report tables and renders them as one combined table. As
 * a visitor over sample reports, processTable receives each table and sends three known tags to
 * readers. Each reader pulls named rows out of a two-column name/value table, parses them with
 * number formats, and stores them in the record for the sample that getSample() returns at that
 * moment; the record is created on first use. buildElement should run after visiting: it sorts the
 * samples, emits one row per sample, and shows a dash for any value that was never read.
 */
package com.zalvevio.genomics.base.smallrnaanalysis;

import com.zalvevio.api.clc.datatypes.report.ClcReportTableModel;
import com.zalvevio.api.clc.datatypes.report.ReportCompositeElement;
import com.zalvevio.api.clc.datatypes.report.ReportTableElement;
import com.zalvevio.api.clc.datatypes.report.ReportTextElement;
import com.zalvevio.api.free.datatypes.report.ReportElement;
import com.zalvevio.api.genomics.base.smallrnaanalysis.MicroRnaUmiReadsReportConstants;
import com.zalvevio.api.genomics.base.smallrnaanalysis.combine.CombineReportUtils;
import com.zalvevio.api.genomics.base.smallrnaanalysis.combine.UnexpectedTableStructureException;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReportReaderSection extends SampleReportVisitor
{
   /**
    * Per-sample record. The fields are boxed so that null marks a value whose table was never
    * seen, and buildElement prints such values as "-".
    */
   private static class UmiStatistics
   {
      private Integer umiGroups;

      private Integer minGroupSize;

      private Integer maxGroupSize;

      private Integer avgGroupSize;

      private Double singletonPercent;

      private Double avgQScore;

      public Integer getUmiGroups()
      {
         return umiGroups;
      }

      public void setUmiGroups(int umiGroups)
      {
         this.umiGroups = umiGroups;
      }

      public Integer getMinGroupSize()
      {
         return minGroupSize;
      }

      public void setMinGroupSize(int minGroupSize)
      {
         this.minGroupSize = minGroupSize;
      }

      public Integer getMaxGroupSize()
      {
         return maxGroupSize;
      }

      public void setMaxGroupSize(int maxGroupSize)
      {
         this.maxGroupSize = maxGroupSize;
      }

      public Integer getAvgGroupSize()
      {
         return avgGroupSize;
      }

      public void setAvgGroupSize(int avgGroupSize)
      {
         this.avgGroupSize = avgGroupSize;
      }

      public Double getSingletonPercent()
      {
         return singletonPercent;
      }

      public void setSingletonPercent(double singletonPercent)
      {
         this.singletonPercent = singletonPercent;
      }

      public Double getAvgQScore()
      {
         return avgQScore;
      }

      public void setAvgQScore(double avgQScore)
      {
         this.avgQScore = avgQScore;
      }
   }

   private final NumberFormat countFormat;

   private final NumberFormat doubleFormat;

   private final NumberFormat percentFormat;

   /**
    * One record per sample key, filled in as tables arrive; HashMap order does not matter because
    * buildElement sorts the keys.
    */
   private final Map<SampleIdentifier2, ReportReaderSection.UmiStatistics> statsBySample;

   public ReportReaderSection(SampleIdentifierRegistry registry, ErrorHandler errorHandler)
   {
      super(registry, errorHandler);
      statsBySample = new HashMap<>();
      // The integer instance parses only the integer part, so "12.7" reads as 12, and it formats
      // without fraction digits.
      countFormat = NumberFormat.getIntegerInstance();
      percentFormat = MicroRnaUmiReadsReportConstants.getPercentageFormatter();
      doubleFormat = MicroRnaUmiReadsReportConstants.getDoubleFormatter();
      // Percent and double formats are fixed at exactly two fraction digits. The same instances
      // parse the source cells and format the output, so any change here affects both.
      percentFormat.setMinimumFractionDigits(2);
      percentFormat.setMaximumFractionDigits(2);
      doubleFormat.setMaximumFractionDigits(2);
      doubleFormat.setMinimumFractionDigits(2);
   }

   @Override
   protected void processTable(ReportTableElement tableElement, String[] stringPath, int overallSection, String path)
      throws UnexpectedTableStructureException
   {
      // Tables with any other tag fall through and are ignored; only the reader for the matching
      // tag runs, and its structure errors reach the caller unchanged.
      String tag = CombineReportUtils.getTag(tableElement);
      try
      {
         if ("miRNA UMI Reads Summmary".equals(tag))
         {
            readSummary(tableElement);
            return;
         }
      }
      catch (UnexpectedTableStructureException ex)
      {
         throw passThrough(ex);
      }
      try
      {
         if ("miRNA UMI Reads Group Summmary".equals(tag))
         {
            readGroupSummary(tableElement);
            return;
         }
      }
      catch (UnexpectedTableStructureException ex)
      {
         throw passThrough(ex);
      }
      try
      {
         if ("miRNA UMI Reads Read Quality".equals(tag))
         {
            readQuality(tableElement);
         }
         return;
      }
      catch (UnexpectedTableStructureException ex)
      {
         throw passThrough(ex);
      }
   }

   public ReportElement buildElement()
   {
      ReportCompositeElement section = new ReportCompositeElement();
      section.setCaption("UMI Statistics");
      // If no sample had a recognised table, a text note takes the place of the table.
      if (statsBySample.size() > 0)
      {
         String[] colNames = new String[] {"Sample", "UMI groups", "Minimum UMI group size", "Maximum UMI group size",
            "Average UMI group size", "% of groups that are singletons", "Average Q score for UMI reads"};
         // Sorted by the sample key's natural ordering, so row order does not depend on the order
         // in which samples were visited.
         List<SampleIdentifier2> keys = new ArrayList<>(statsBySample.keySet());
         Collections.sort(keys);
         String[][] data = new String[keys.size()][colNames.length];
         for (int i = 0; i < keys.size(); ++i)
         {
            SampleIdentifier2 key = keys.get(i);
            ReportReaderSection.UmiStatistics stats = statsBySample.get(key);
            data[i][0] = key.getLabel();
            // A sample seen only in the group summary table shows "-" in columns 1 to 4 and in
            // column 6, because those fields stay null.
            data[i][1] = formatValue(stats.getUmiGroups(), countFormat);
            data[i][2] = formatValue(stats.getMinGroupSize(), countFormat);
            data[i][3] = formatValue(stats.getMaxGroupSize(), countFormat);
            data[i][4] = formatValue(stats.getAvgGroupSize(), countFormat);
            data[i][5] = formatValue(stats.getSingletonPercent(), percentFormat);
            data[i][6] = formatValue(stats.getAvgQScore(), doubleFormat);
         }
         ClcReportTableModel model = new ClcReportTableModel(colNames, data);
         section.addReportElement(new ReportTableElement(model));
      }
      else
      {
         section.addReportElement(new ReportTextElement("No UMI read creation information included."));
      }
      return section;
   }

   /**
    * All four rows are parsed before currentStats is called, so a parse failure here creates no
    * record and changes no fields (another table may still have created one).
    */
   private void readSummary(ReportTableElement tableElement) throws UnexpectedTableStructureException
   {
      int umiGroups = readInt(tableElement, "UMI groups");
      int minGroupSize = readInt(tableElement, "Minimum UMI group size");
      int maxGroupSize = readInt(tableElement, "Maximum UMI group size");
      int avgGroupSize = readInt(tableElement, "Average UMI group size");
      ReportReaderSection.UmiStatistics stats = currentStats();
      stats.setUmiGroups(umiGroups);
      stats.setMinGroupSize(minGroupSize);
      stats.setMaxGroupSize(maxGroupSize);
      stats.setAvgGroupSize(avgGroupSize);
   }

   private void readGroupSummary(ReportTableElement tableElement) throws UnexpectedTableStructureException
   {
      double singletonPercent = readPercentage(tableElement, "% of groups that are singletons");
      currentStats().setSingletonPercent(singletonPercent);
   }

   private void readQuality(ReportTableElement tableElement) throws UnexpectedTableStructureException
   {
      double avgQScore = readDouble(tableElement, "Average Q score for UMI reads");
      currentStats().setAvgQScore(avgQScore);
   }

   /**
    * Converts through doubleValue, so integer counts use the same formatting path as doubles; null
    * gives "-".
    */
   private static String formatValue(Number value, NumberFormat format)
   {
      if (value != null)
      {
         return format.format(value.doubleValue());
      }
      return "-";
   }

   /**
    * Finds the record for the current sample or registers an empty one, so later tables for the
    * same sample add fields to the same record.
    */
   private ReportReaderSection.UmiStatistics currentStats()
   {
      SampleIdentifier2 sample = getSample();
      ReportReaderSection.UmiStatistics stats = statsBySample.get(sample);
      if (stats == null)
      {
         stats = new ReportReaderSection.UmiStatistics();
         statsBySample.put(sample, stats);
      }
      return stats;
   }

   /**
    * NumberFormat.parse reads the longest valid leading number, so trailing text is ignored. Only
    * text that has no leading number throws ParseException, which is rewrapped with the row name
    * and the raw text.
    */
   private int readInt(ReportTableElement tableElement, String rowName) throws UnexpectedTableStructureException
   {
      String text = findCell(tableElement, rowName);
      try
      {
         return countFormat.parse(text).intValue();
      }
      catch (ParseException ex)
      {
         throw new UnexpectedTableStructureException("Failed to parse value of '" + rowName + "': " + text, ex);
      }
   }

   /**
    * Parses with the shared percentage formatter; whether a percent sign is required, and how the
    * value is scaled, depend on that formatter.
    */
   private double readPercentage(ReportTableElement tableElement, String rowName)
      throws UnexpectedTableStructureException
   {
      String text = findCell(tableElement, rowName);
      try
      {
         return percentFormat.parse(text).doubleValue();
      }
      catch (ParseException ex)
      {
         throw new UnexpectedTableStructureException("Failed to parse percentage value of '" + rowName + "': " + text,
            ex);
      }
   }

   private double readDouble(ReportTableElement tableElement, String rowName) throws UnexpectedTableStructureException
   {
      String text = findCell(tableElement, rowName);
      try
      {
         return doubleFormat.parse(text).doubleValue();
      }
      catch (ParseException ex)
      {
         throw new UnexpectedTableStructureException("Failed to parse double value of '" + rowName + "': " + text, ex);
      }
   }

   /**
    * Requires exactly two columns, name then value. Scans the rows from the top and returns the
    * value of the first row whose name equals rowName exactly, with case counting. The names seen
    * are kept only for the error message when nothing matches, for example "Failed to find row for
    * UMI groups, got [A, B]".
    */
   private String findCell(ReportTableElement tableElement, String rowName) throws UnexpectedTableStructureException
   {
      ClcReportTableModel table = tableElement.getTable();
      int colCount = table.getColumnCount();
      try
      {
         if (colCount != 2)
         {
            throw new UnexpectedTableStructureException("Expected two columns, got " + colCount + " in "
               + CombineReportUtils.getTag(tableElement));
         }
      }
      catch (UnexpectedTableStructureException ex)
      {
         throw passThrough(ex);
      }
      final int KEY_COL = 0;
      final int VALUE_COL = 1;
      int rowCount = table.getRowCount();
      ArrayList<String> keys = new ArrayList<>(rowCount);
      for (int i = 0; i < rowCount; ++i)
      {
         keys.add(table.getValueAt(i, KEY_COL));
         if (rowName.equals(table.getValueAt(i, KEY_COL)))
         {
            return table.getValueAt(i, VALUE_COL);
         }
      }
      throw new UnexpectedTableStructureException("Failed to find row for " + rowName + ", got " + keys);
   }

   /**
    * Returns the exception unchanged so that call sites can write throw passThrough(ex).
    */
   private static UnexpectedTableStructureException passThrough(UnexpectedTableStructureException ex)
   {
      return ex;
   }
}
