/*
 * Helpers that turn typed per-sample values into a report table. collectSampleValue keeps an item
 * only when its report type matches, stores it in a map keyed by SampleKey and adds that key to a
 * shared allKeys set. buildTable walks allKeys in its iteration order and writes one row per
 * sample: the sample name first, then one formatted cell per value map. It runs each column's
 * ValueEvaluator on the present values and colors problem cells. Each distinct problem message
 * becomes a text element placed below the table.
 */
package com.zalvevio.genomics.base.algo.rnaseq;

import com.zalvevio.api.clc.datatypes.report.ClcReportTableModel;
import com.zalvevio.api.clc.datatypes.report.ReportCompositeElement;
import com.zalvevio.api.clc.datatypes.report.ReportTableElement;
import com.zalvevio.api.clc.datatypes.report.ReportTextElement;
import com.zalvevio.api.clc.datatypes.report.TableCellColorProvider;
import com.zalvevio.api.clc.datatypes.report.TableCellColorProviderImpl;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReportItemType;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReportTypedData;
import com.zalvevio.api.genomics.base.report.EvaluationResult;
import com.zalvevio.genomics.base.algo.rnaseq.StrandSpecificityReport.StrandMappingStats;
import com.zalvevio.genomics.base.algo.rnaseq.StrandSpecificityReport.StrandedNumber;
import com.zalvevio.genomics.base.algo.rnaseq.rna.RnaQualityChecks;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Utility methods for building a table based on the information in a sample report.
 */
final class SampleReportTables {

  /**
   * Items of any other report type are ignored, so the same element can be offered once for each
   * item type. The unchecked cast is backed by the isAssignableFrom check, which throws
   * IllegalArgumentException when the class does not match.
   */
  @SuppressWarnings("unchecked")
  static <T> void collectSampleValue(SampleReportTypedData data, SampleKey key, SampleReportItemType itemType, 
      Class<T> cls, Set<SampleKey> allKeys, Map<SampleKey, T> valueMap) {
    if (data.getReportType().equals(itemType)) {
      Object object = data.getData(cls);
      if (!cls.isAssignableFrom(object.getClass())) {
        throw new IllegalArgumentException("Exepected item '" + itemType.getDescription() + "' to have type "
            + cls.toString() + ", but received an object of type " + object.getClass().toString());
      }
      storeValue(key, (T)object, valueMap, allKeys);
    }
  }

  /**
   * If a sample reports the same item twice, the later value replaces the earlier one, while the
   * set keeps the key only once.
   */
  private static <T> void storeValue(SampleKey key, T value, Map<SampleKey, T> valueMap, Set<SampleKey> allKeys) {
    allKeys.add(key);
    valueMap.put(key, value);
  }

  /**
   * Chooses the text by the value's runtime type, using the default locale. Whole numbers get
   * grouping, so 12345 becomes "12,345" in an English locale. Float and Double always show exactly
   * two decimals, so 0.5 becomes "0.50". A StrandedNumber is unwrapped and formatted the same way,
   * and Number types other than these fall back to toString.
   */
  private static void formatCell(String[][] cells, int row, int col, Object object) {
    NumberFormat intFormat = NumberFormat.getIntegerInstance();
    NumberFormat numberFormat = NumberFormat.getNumberInstance();
    numberFormat.setMaximumFractionDigits(2);
    numberFormat.setMinimumFractionDigits(2);

    if ((object instanceof Integer) || (object instanceof Long)) {
      cells[row][col] = intFormat.format(object);
    } else if ((object instanceof Float) || (object instanceof Double)) {
      cells[row][col] = numberFormat.format(object);
    } else if (object instanceof String) {
      cells[row][col] = (String) object;
    } else if (object instanceof StrandedNumber) {
      Number number = ((StrandedNumber) object).getValue();
      if ((number instanceof Float) || (number instanceof Double)) {
        cells[row][col] = numberFormat.format(number);
      } else if ((number instanceof Integer) || (number instanceof Long)) {
        cells[row][col] = intFormat.format(number);
      } else {
        cells[row][col] = number.toString();
      }
    } else if (object instanceof StrandMappingStats) {
      StrandMappingStats strandStats = (StrandMappingStats) object;
      String strandOption = strandStats.getStrandOption();
      cells[row][col] = strandOption;
    } else {
      // Also used for missing (null) values
      cells[row][col] = "N/A";
    }
  }

  static ReportCompositeElement buildTable(Set<SampleKey> allKeys, List<Map<SampleKey, ?>> valueMaps,
      String[] columnTitles, ValueEvaluator[] evaluators) {
    
    // The two checks below require value maps, titles and evaluators to have equal counts. A
    // mismatch in either pair throws the same message.
    if (columnTitles.length != valueMaps.size()) {
      throw new IllegalArgumentException("The number of column titles must match the number of columns. Received "
          + columnTitles.length + " column titles, " + valueMaps.size() + " columns, and " + evaluators.length + " evaluators.");
    }
    if (columnTitles.length != evaluators.length) {
      throw new IllegalArgumentException("The number of column titles must match the number of columns. Received "
          + columnTitles.length + " column titles, " + valueMaps.size() + " columns, and " + evaluators.length + " evaluators.");
    }
    
    TableCellColorProviderImpl.TableCellColorProviderBuilder colorBuilder = TableCellColorProvider.createBuilder();
    Set<String> problems = new LinkedHashSet<String>();

    // There is one row per key, plus an extra leading column for the sample name. Value column col
    // is therefore stored at index col + 1.
    String[][] cells = new String[allKeys.size()][valueMaps.size() + 1];
    int row = 0;
    // The row counter follows allKeys iteration order and indexes both the cell array and the
    // color builder.
    for (SampleKey key : allKeys) {
      formatCell(cells, row, 0, key.sampleName);
      for (int col = 0; col < valueMaps.size(); col++) {
        Map<SampleKey, ?> valueMap = valueMaps.get(col);
        ValueEvaluator evaluator = evaluators[col];

        Object value = valueMap.get(key);
        formatCell(cells, row, col + 1, value);
        // A missing value is shown as "N/A" and counts as OK without calling the evaluator. Such
        // cells are never colored.
        EvaluationResult evaluation = value != null ? evaluator.evaluate(value) : EvaluationResult.OK;
        if (evaluation.isProblem()) {
          colorBuilder.cellWithColor(row, col + 1, RnaQualityChecks.PROBLEM_COLOR);
          // The LinkedHashSet keeps messages in first-seen order and drops exact repeats. The same
          // explanation raised in one column by several samples is therefore listed once.
          problems.add(columnTitles[col] + ": " + evaluation.getExplanation());
        }
      }

      row++;
    }

    TableCellColorProviderImpl colorProvider = colorBuilder.build();
    List<String> colTitlesList = new ArrayList<String>(Arrays.asList(columnTitles));
    // The title is inserted at position 0 to match the sample-name column that was filled at index
    // 0 above.
    colTitlesList.add(0, "Sample name");

    String[] colTitles = colTitlesList.toArray(new String[colTitlesList.size()]);
    ClcReportTableModel tableModel = new ClcReportTableModel(colTitles, cells, colorProvider);
    ReportTableElement reportElement = new ReportTableElement(tableModel, true, 7);
    ReportCompositeElement resultElement = new ReportCompositeElement();
    resultElement.addReportElement(reportElement);
    // The problem texts are added after the table, so they appear below it within the composite
    // element.
    for (String problem : problems) {
      resultElement.addReportElement(new ReportTextElement(problem));
    }
    return resultElement;
  }
}
