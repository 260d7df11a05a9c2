/*
 * Exports reports and tabular objects to Excel workbooks through Apache POI, with one subclass for
 * .xls and one for .xlsx that supply the workbook, colour fills and size limits. doExport builds
 * one style map per workbook, then gives each report its own sheet and each table model of a
 * tabular object its own sheet. Reports are walked recursively, and every element is written below
 * the last through a shared SingleInt row cursor that getRow checks against getMaxRows. Cell
 * values pass through writeCell, which picks numeric, formula, hyperlink or text content. Problems
 * are gathered in the errors list, which getWarnings exposes after the export.
 */
package com.zalvevio.baseimplementation.exportplugins;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.WarningAble;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.math.misc.SingleInt;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.tools.HtmlString;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.HtmlTools;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.base.util.table.ClcTableModelTools;
import com.zalvevio.api.base.util.table.MultiValueTableCellHtmlStrings;
import com.zalvevio.api.clc.datatypes.graph.Plot;
import com.zalvevio.api.clc.datatypes.report.ClcReportTableModel;
import com.zalvevio.api.clc.datatypes.report.ReportCompositeElement;
import com.zalvevio.api.clc.datatypes.report.ReportGraphicsElement;
import com.zalvevio.api.clc.datatypes.report.ReportLinkElement;
import com.zalvevio.api.clc.datatypes.report.ReportStringElement;
import com.zalvevio.api.clc.datatypes.report.ReportStructuredTableElement;
import com.zalvevio.api.clc.datatypes.report.ReportTableElement;
import com.zalvevio.api.clc.datatypes.report.ReportTextElement;
import com.zalvevio.api.clc.datatypes.report.table.ReportTable;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableCell;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableColumn;
import com.zalvevio.api.clc.exportplugins.ColumnSelectableExportPlugin;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcTableModel;
import com.zalvevio.api.free.datatypes.MultiTabular;
import com.zalvevio.api.free.datatypes.Tabular;
import com.zalvevio.api.free.datatypes.report.Report;
import com.zalvevio.api.free.datatypes.report.ReportElement;

import java.awt.Color;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.poi.common.usermodel.HyperlinkType;
import org.apache.poi.hssf.usermodel.HSSFPalette;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Hyperlink;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.slf4j.Logger;

/**
 * Subclasses must implement createWorkbook before createCellStyleWithColor can work, because both
 * nested plugins keep the workbook in a field that createWorkbook sets.
 */
public abstract class ExcelExportPlugin extends ColumnSelectableExportPlugin implements WarningAble {
  private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "ExcelExportPlugin");

  public static final String PLUGIN_GROUP = "free";

  private static final String H1 = "H1";
  private static final String H2 = "H2";
  private static final String H3 = "H3";
  private static final String H4 = "H4";
  private static final String BODY = "BODY";
  private static final String BORDER = "BORDER";
  private static final String GREY_HEADER = "GREY_HEADER";

  /**
   * Longer cell text is cut to this length and then given "...", so a written string has at most
   * 32767 characters.
   */
  private static final int MAX_CELL_LENGTH = 32764;

  /**
   * Replaced with a fresh list at the start of each doExport and shared by every object in that
   * export. It stays null until the first export, which getWarnings handles.
   */
  private List<String> errors;

  @Override
  public boolean canExport(final Class<?>[] objectTypes) {
    // Returns false when Null.isEmpty reports the array empty, and otherwise only when every class
    // is a Report or a Tabular type.
    if (Null.isEmpty(objectTypes)) {
      return false;
    }
    for (final Class<?> klass : objectTypes) {
      if (!(Report.class.isAssignableFrom(klass) || isTabular(klass))) {
        return false;
      }
    }
    return true;
  }

  /**
   * @param workbook The workbook in which the font will be created
   * @return a map of defined styles
   */
  public Map<String, CellStyle> createCellStyle(final Workbook workbook) {
    // Holds the fixed keys below, and writeTabular later adds one entry per fill colour, keyed by
    // colorToString. This lets all sheets of one workbook reuse a coloured style instead of
    // creating a new one per cell.
    final Map<String, CellStyle> styles = new HashMap<String, CellStyle>();
    // Column header style: a solid 25 percent grey fill, wrapped text and hair borders.
    final CellStyle greyBackground = workbook.createCellStyle();
    greyBackground.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
    greyBackground.setFillPattern(FillPatternType.SOLID_FOREGROUND);
    greyBackground.setWrapText(true);
    setBorder(greyBackground);
    styles.put(GREY_HEADER, greyBackground);

    final CellStyle borderFormat = workbook.createCellStyle();
    setBorder(borderFormat);
    styles.put(BORDER, borderFormat);

    // Heading styles set only the Arial font and size, with no border; H3 matches H2 in size but
    // is italic.
    styles.put(H1, createFont(workbook, 18, false));
    styles.put(H2, createFont(workbook, 16, false));
    styles.put(H3, createFont(workbook, 16, true));
    styles.put(H4, createFont(workbook, 14, false));
    styles.put(BODY, createFont(workbook, 12, false));
    return styles;

  }

  /**
   * Maps the nesting depth of a report composite to a caption style. For example depth 0 gives H1
   * (18 pt), depth 3 gives H4 (14 pt), and depth 4 or more falls back to BODY (12 pt).
   */
  private CellStyle getHeaderStyle(final int level, final Map<String, CellStyle> styles) {
    switch (level) {
      case 0:
        return styles.get(H1);
      case 1:
        return styles.get(H2);
      case 2:
        return styles.get(H3);
      case 3:
        return styles.get(H4);
      default:
        return styles.get(BODY);
    }
  }

  private static void setBorder(final CellStyle cellStyle) {
    cellStyle.setBorderBottom(BorderStyle.HAIR);
    cellStyle.setBorderLeft(BorderStyle.HAIR);
    cellStyle.setBorderRight(BorderStyle.HAIR);
    cellStyle.setBorderTop(BorderStyle.HAIR);
  }

  private static CellStyle createFont(final Workbook workbook, final int size, final boolean italic) {
    final CellStyle cellStyle = workbook.createCellStyle();
    final Font f = workbook.createFont();
    f.setItalic(italic);
    f.setFontHeightInPoints((short) size);
    f.setFontName("Arial");
    cellStyle.setFont(f);
    return cellStyle;
  }

  @Override
  public boolean doExport(final ClcObject[] objects, final BufferedOutputStream stream, final Map<String, Object> properties, final Activity act) throws IOException, PersistenceException, InterruptedException {
    // Each export starts a new error list, so warnings from an earlier export are not carried
    // over.
    errors = CreateList.of();
    final Workbook workbook = createWorkbook();
    final CreationHelper creationHelper = workbook.getCreationHelper();
    final Map<String, CellStyle> styles = createCellStyle(workbook);
    final HashSet<String> allSheetNames = new HashSet<String>();

    int i = 0;
    for (final ClcObject obj : objects) {
      // Progress is reported before the object is handled, so with 4 objects it goes 0, 0.25, 0.5,
      // 0.75.
      act.setProgress((double) i / objects.length);
      act.checkStop();
      i++;
      try {
        if (obj instanceof Report) {
          // Sheet names pass through createSheetName with the shared allSheetNames set, so a
          // report and a table with the same name get different sheets.
          final Sheet sheet = workbook.createSheet(createSheetName(obj.getName(), allSheetNames));
          writeReport((Report) obj, sheet, styles, creationHelper);
        } else if (isTabular(obj)) {
          // Limits are checked for all models before anything is written, so an object whose
          // models are too large yields no sheets at all. Because errors is shared, any recorded
          // error also stops later tabular objects in this export from being written.
          final List<ClcTableModel> tableModels = getTableModels(obj);
          for (final ClcTableModel tableModel : tableModels) {
            if (tableModel.getRowCount() > getMaxRows()) {
              errors.add("Too many rows, Excel only supports up to " + getMaxRows() + " rows. You are trying to export " + tableModel.getRowCount() + " rows");
              break;
            }
            if (tableModel.getColumnCount() > getMaxColumns()) {
              errors.add("Too many columns, Excel only supports up to " + getMaxColumns() + " columns. You are trying to export " + tableModel.getColumnCount() + " columns");
              break;
            }
          }
          if (errors.isEmpty()) {
            for (final ClcTableModel tableModel : tableModels) {
              final SingleInt rowIndex = new SingleInt(0);
              String sheetName="";
              // With several models, each sheet takes the model's header text; a single model
              // takes the object's name. A null or empty name is replaced in createSheetName.
              if(tableModels.size()>1) {
                sheetName=tableModel.getHeaderText();
              } else {
                sheetName=obj.getName();
              }
              final Sheet sheet = workbook.createSheet(createSheetName(sheetName, allSheetNames));
              writeTabular(tableModel, sheet, rowIndex, styles, creationHelper);
            }
          }
          //Cleanup if necessary
          for(final ClcTableModel tableModel:tableModels) {
            if(tableModel instanceof Cleanupable) {
              ((Cleanupable)tableModel).cleanup();
            }
          }
        }
      } catch (final ExcelMaxRowExceededException ee) {
        // getRow threw part way through, so the sheet keeps the rows written up to the limit. The
        // generic message is added only if nothing more specific was recorded first.
        if(errors.isEmpty()) {
          errors.add("Too many rows, not all data is saved. (maximum numbers of rows : " + getMaxRows() + ")");
        }
      } catch (final IllegalArgumentException iae) {
        // The exception is logged and its message becomes the warning, but only when no earlier
        // error exists.
        LOGGER.error("", iae);
        if (errors.isEmpty()) {
          errors.add(iae.getMessage());
        }
      }
    }
    // The workbook is written even when errors occurred, so partial output still reaches the
    // stream; the return value tells the caller whether errors were recorded.
    workbook.write(stream);
    stream.close();
    if (workbook instanceof SXSSFWorkbook) {
      // As we are using a streamed workbook, we should ensure temporary files are cleaned up
      ((SXSSFWorkbook) workbook).dispose();
    }
    return errors.isEmpty();
  }

  /**
   * Characters Excel rejects in sheet names; each one becomes '_', so "Q1/Q2" becomes "Q1_Q2".
   */
  private static final char[] ILLEGAL_SHEET_NAME_CHARACTERS = new char[]{ '\\', '/', ':', '*', '[', ']', '?' };

  private static String removeIllegalCharacters(final String s) {
    // The name is trimmed first, and each replacement keeps the length, so the length limit
    // applied before this call still holds.
    String res = s.trim();
    for (int i = 0; i < ILLEGAL_SHEET_NAME_CHARACTERS.length; i++) {
      char c = ILLEGAL_SHEET_NAME_CHARACTERS[i];
      res = res.replace(c, '_');
    }
    return res;
  }

  private static final int MAXSHEETNAMELENGTH = 30;

  /**
   * Create a new sheet name, four principles apply: 1. Do not exceed 30 characters 2. Keep the name as similar to the original as we can 3. Make sure each
   * name is unique within the workbook 4. Do not use special characters that excel does not allow
   * 
   * @param orgName The name given as name for the sheet
   * @param used A set containing names already used
   * @return a new, formatted name
   */
  public static String createSheetName(final String orgName, final Set<String> used) {
    // A null or empty name becomes a number one higher than the count of used names, e.g. "3" when
    // two sheets already exist.
    String name = (orgName == null || orgName.equals("")) ? String.valueOf(used.size() + 1) : orgName;
    String suggestedName = removeIllegalCharacters(StringTools.truncate(name, MAXSHEETNAMELENGTH));
    // The comparison ignores case, so "Data" clashes with an existing "data".
    final Set<String> usedLowerCase = used.stream().map(String::toLowerCase).collect(Collectors.toSet());
    int i = 1;
    // Each clash tries the next numeric suffix, cutting the base name so that name plus suffix fit
    // in 30 characters. For example "Results" already used gives suffix "_1", a 28-character
    // budget for the base, and "Results_1"; if that is taken as well, "Results_2" follows.
    while (usedLowerCase.contains(suggestedName.toLowerCase())) {
      final String suffix = "_" + i++;
      final int len = MAXSHEETNAMELENGTH - suffix.length();
      suggestedName = removeIllegalCharacters(StringTools.truncate(name, len)) + suffix;
    }
    // The chosen name is recorded in the caller's set, so the next call sees it.
    used.add(suggestedName);
    return suggestedName;
  }

  public abstract Workbook createWorkbook();

  public abstract CellStyle createCellStyleWithColor(CellStyle cellStyle, Color color);

  public abstract int getMaxRows();

  public abstract int getMaxColumns();


  /**
   * Plain table models are wrapped with no cell colours, so every data cell uses the BORDER style.
   */
  public void writeTabular(final ClcTableModel tableModel, final Sheet sheet, final SingleInt rowIndex, final Map<String, CellStyle> styles,
      final CreationHelper creationHelper) throws ExcelMaxRowExceededException {
    writeTabular(new ExcelExportTableModelClcWrapper(tableModel), sheet, rowIndex, styles, creationHelper);
  }

  /**
   * Report tables are wrapped so that string cell values which parse fully with the given
   * NumberFormat are written as numbers.
   */
  private void writeTabular(final ClcReportTableModel tableModel, final Sheet sheet, final SingleInt rowIndex, final Map<String, CellStyle> styles, final CreationHelper creationHelper, final NumberFormat numberFormat) throws ExcelMaxRowExceededException {
    writeTabular(new ExcelExportTableModelReportWrapper(tableModel, numberFormat), sheet, rowIndex, styles, creationHelper);
  }

  private void writeTabular(final ExcelExportTableModel table, final Sheet sheet, final SingleInt rowIndex, final Map<String, CellStyle> styles, final CreationHelper creationHelper) throws ExcelMaxRowExceededException {
    // A table with no columns writes nothing and does not move the row cursor.
    if (table.getColumnCount() == 0) {
      return;
    }
    Object value;
    boolean emptyHeader = true; // Keeps track of whether we have any column names set
    // Column selection comes from the parent plugin; skipped columns are left out and the kept
    // ones are packed to the left. For example, with columns A, B and C and B skipped, A goes to
    // column 0 and C to column 1.
    final ExcelExportPlugin.ColumnSkipModel skipModel = createColumnSkipModel(table);
    for (int x = 0; x < table.getColumnCount(); ++x) {
      if (!skipModel.skip(x) && table.getColumnName(x) != null && !table.getColumnName(x).equals("")) {
        emptyHeader = false;
        break;
      }
    }
    // The grey header row is written only if at least one kept column has a non-empty name;
    // otherwise data starts on the first row.
    if (!emptyHeader) {
      Row r = getRow(sheet, rowIndex);
      int pos = 0;
      for (int x = 0; x < table.getColumnCount(); ++x) {
        if (!skipModel.skip(x)) {
          writeCell(r, pos++, table.getColumnName(x), styles.get(GREY_HEADER), creationHelper);
        }
      }
    }
    final int yn = table.getRowCount();
    for (int y = 0; y < yn; ++y) {
      final Row r = getRow(sheet, rowIndex);
      int pos = 0;
      final int xn = table.getColumnCount();
      for (int x = 0; x < xn; ++x) {
        if (!skipModel.skip(x)) {
          CellStyle cellStyle = styles.get(BORDER);
          final Color cellColor = table.getColorAt(y, x);
          // A cell colour reuses the style cached under its RGB key, or clones BORDER with that
          // fill through the subclass and caches it for later cells in any sheet.
          if (cellColor != null) {
            if (styles.get(colorToString(cellColor)) != null) {
              cellStyle = styles.get(colorToString(cellColor));
            } else {
              cellStyle = createCellStyleWithColor(cellStyle, cellColor);
              styles.put(colorToString(cellColor), cellStyle);
            }
          }
          value = table.getValueAt(y, x);
          writeCell(r, pos, value, cellStyle, creationHelper);
          pos++;
        }
      }
    }
    // Leaves one empty row after the table, so the next report element or table is visibly
    // separated.
    rowIndex.n++;
  }

  private static String colorToString(final Color color) {
    return Integer.toString(color.getRGB());
  }

  private void writeReport(final Report report, final Sheet sheet, final Map<String, CellStyle> styles, final CreationHelper creationHelper) throws ExcelMaxRowExceededException {
    // Each report sheet starts at row 0, and one default-locale NumberFormat is used to parse
    // every report table in it.
    final SingleInt rowIndex = new SingleInt(0);
    final NumberFormat nf = NumberFormat.getInstance();
    for (final ReportElement re : report.getReportElements()) {
      exportReportElement(re, 0, sheet, rowIndex, styles, creationHelper, nf);
    }
  }

  private void exportReportElement(final ReportElement re, final int level, final Sheet sheet, final SingleInt rowIndex, final Map<String, CellStyle> styles, final CreationHelper creationHelper, final NumberFormat nf) throws ExcelMaxRowExceededException {

    // The checks are separate ifs rather than else-if, so an element that is an instance of
    // several of these types is written once per matching type.
    if (re instanceof ReportCompositeElement) {
      exportReportCompositeElement((ReportCompositeElement) re, level, sheet, rowIndex, styles, creationHelper, nf);
    }
    if (re instanceof ReportStringElement) {
      exportReportStringElement((ReportStringElement) re, sheet, rowIndex, creationHelper);
    }
    if (re instanceof ReportGraphicsElement) {
      exportReportGraphicsElement((ReportGraphicsElement) re, sheet, rowIndex, styles, creationHelper);
    }
    if (re instanceof ReportTextElement) {
      exportReportTextElement((ReportTextElement) re, sheet, rowIndex, creationHelper);
    }
    if (re instanceof ReportTableElement) {
      exportReportTableElement((ReportTableElement) re, sheet, rowIndex, styles, creationHelper, nf);
    }
    if (re instanceof ReportStructuredTableElement) {
      exportReportTableElement((ReportStructuredTableElement) re, sheet, rowIndex, styles, creationHelper, nf);
    }
  }

  private void exportReportCompositeElement(final ReportCompositeElement rce, final int level, final Sheet sheet, final SingleInt rowIndex, final Map<String, CellStyle> styles, final CreationHelper creationHelper, final NumberFormat nf) throws ExcelMaxRowExceededException {
    // The caption goes in column 0 in a style based on depth, and child elements follow one level
    // deeper on the rows below it.
    final CellStyle style = getHeaderStyle(level, styles);
    final Row row = getRow(sheet, rowIndex);
    writeCell(row, 0, rce.getCaption(), style, creationHelper);
    for (final ReportElement reportElement : rce.getReportElements()) {
      exportReportElement(reportElement, level + 1, sheet, rowIndex, styles, creationHelper, nf);
    }
  }

  private void exportReportGraphicsElement(final ReportGraphicsElement re, final Sheet sheet, final SingleInt rowIndex, final Map<String, CellStyle> styles, final CreationHelper creationHelper) throws ExcelMaxRowExceededException {
    final ClcObject origin = re.getOriginLink();
    // A null origin writes nothing but still leaves one empty row.
    if (origin != null) {
      if (isTabular(origin)) {
        if (origin instanceof Plot) {
          // A plot with no series returns at once, without the empty row the other cases add.
          if (((Plot) origin).getSeriesCount() == 0) {
            return;
          }
        }
        final ClcTableModel tableModel = getTableModel(origin);
        // writeTabular already adds a blank row, so together with the increment below a tabular
        // graphic is followed by two empty rows.
        writeTabular(tableModel, sheet, rowIndex, styles, creationHelper);
      } else {
        final Row row = getRow(sheet, rowIndex);
        writeCell(row, 0, "Graph cannot be exported to Excel", creationHelper);
      }
    }
    // Advances the cursor past an empty row after the graphic's output.
    rowIndex.n++;
  }

  private void exportReportTextElement(final ReportTextElement re, final Sheet sheet, final SingleInt rowIndex, final CreationHelper creationHelper) throws ExcelMaxRowExceededException {
    final Row row = getRow(sheet, rowIndex);
    writeCell(row, 0, re.getContent(), creationHelper);
    rowIndex.n++;
  }

  private void exportReportStringElement(final ReportStringElement re, final Sheet sheet, final SingleInt rowIndex, final CreationHelper creationHelper) throws ExcelMaxRowExceededException {
    // Special case for URLs
    if (re instanceof ReportLinkElement) {
      final URL url;
      try {
        // A link whose address does not form a valid URL is dropped entirely: no cell is written
        // and the row cursor does not move.
        url = new URL(((ReportLinkElement) re).getURL());
        final Row row = getRow(sheet, rowIndex);
        // Passing a URL object makes writeCell create a hyperlink cell showing the address.
        writeCell(row, 0, url, creationHelper);
        rowIndex.n++;
      } catch (final MalformedURLException e) {
        // Pass
      }
      // Otherwise just write the string
    } else {
      final Row row = getRow(sheet, rowIndex);
      writeCell(row, 0, re.getContent(), creationHelper);
      rowIndex.n++;
    }
  }

  private void exportReportTableElement(final ReportTableElement re, final Sheet sheet, final SingleInt rowIndex, final Map<String, CellStyle> styles, final CreationHelper creationHelper, final NumberFormat nf) throws ExcelMaxRowExceededException {
    final ClcReportTableModel tableModel = re.getTable();
    writeTabular(tableModel, sheet, rowIndex, styles, creationHelper, nf);
  }

  private void exportReportTableElement(final ReportStructuredTableElement re, final Sheet sheet, final SingleInt rowIndex, final Map<String, CellStyle> styles, final CreationHelper creationHelper, final NumberFormat nf) throws ExcelMaxRowExceededException {
    // Structured tables supply their own cell values and background colours, with column captions
    // as headers.
    writeTabular(new StructuredTableAsExcelTableModel(re.getTable()), sheet, rowIndex, styles, creationHelper);
  }

  @Override
  public double getVersion() {
    return 1.3;
  }

  /**
   * The order of these steps decides the content. The text starts as the value's string form, or
   * its data string when it holds numbers. HTML-bearing types replace it with their HTML. A URL
   * string becomes a hyperlink and returns early. Otherwise markup is stripped and the text is
   * length-capped. A java.net.URL becomes a hyperlink, a single number becomes a numeric cell, and
   * anything else is text.
   */
  static void writeCell(final Row r, final int x, final Object obj, final CellStyle style, final CreationHelper creationHelper) {
    final Cell cell = r.createCell(x);
    // The style is applied before the value, so even a null value leaves a styled blank cell.
    if (style != null) {
      cell.setCellStyle(style);
    }
    if (obj != null) {
      String s = ClcTableModelTools.getValueAsString(obj);
      final List<? extends Number> numbersInObj = ClcTableModelTools.getValueAsNumbers(obj);
      if (!numbersInObj.isEmpty()) {
        s = ClcTableModelTools.getValueAsDataString(obj);
      }
      if (obj instanceof HtmlString) {
        s = ((HtmlString) obj).getHtml();
      }
      if (obj instanceof MultiValueTableCellHtmlStrings) {
        s = ((MultiValueTableCellHtmlStrings) obj).getHtml();
      }
      if (HtmlTools.isURL(s)) {
        // The pair's left side is the link target and its right side the text shown in the cell.
        final Pair<String, String> p = HtmlTools.getUrlString(s);
        final Hyperlink hl = getHyperLink(p.left(), creationHelper);
        cell.setCellValue(p.right());
        cell.setHyperlink(hl);
        return;
      }
      if (HtmlTools.isHtml(s)) {
        s = HtmlTools.removeHtml(s);
      }
      if (s.length() > MAX_CELL_LENGTH) {
        s = StringTools.truncate(s, MAX_CELL_LENGTH) + "...";
      }
      if (URL.class.equals(obj.getClass())) {
        final URL url = (URL) obj;
        final Hyperlink hl = getHyperLink(url.toString(), creationHelper);
        cell.setCellValue(url.toString());
        cell.setHyperlink(hl);
      } else {
        // Only exactly one number makes a numeric cell; values holding zero or several numbers are
        // written as their text.
        if (numbersInObj.size() == 1) {
          final double doubleValue = numbersInObj.get(0).doubleValue();
          // Set NA cell if value is NaN or infinite
          if (Double.isNaN(doubleValue) || Double.isInfinite(doubleValue)) {
            cell.setCellFormula("NA()");
          } else {
            cell.setCellValue(doubleValue);
          }
        } else {
          cell.setCellValue(s);
        }
      }
    } else {
      cell.setBlank();
    }
  }

  private static Hyperlink getHyperLink(final String url, final CreationHelper creationHelper) {
    final Hyperlink l = creationHelper.createHyperlink(HyperlinkType.URL);
    l.setAddress(url);
    return l;
  }

  private static void writeCell(final Row r, final int x, final Object obj, final CreationHelper creationHelper) {
    writeCell(r, x, obj, null, creationHelper);
  }

  /**
   * This is the only place the row limit is checked. Blank rows added by incrementing rowIndex.n
   * directly are counted when the next real row is requested. For example, once n reaches
   * getMaxRows() the next call throws instead of creating a row.
   */
  private Row getRow(final Sheet sheet, final SingleInt rowIndex) throws ExcelMaxRowExceededException {
    if (rowIndex.n >= getMaxRows()) {
      throw new ExcelMaxRowExceededException();
    }
    // The post-increment makes the cursor point at the next free row after each call.
    return sheet.createRow(rowIndex.n++);
  }

  @Override
  public List<String> getWarnings() {
    // Returns the live list from the last export, or an empty list if no export has run.
    return errors == null ? Collections.<String> emptyList() : errors;
  }

  /**
   * Convert a string to a numeric representation
   * 
   * @param s
   * @return Double(s) if s can be converted to a number; otherwise s.
   */
  public static Object toNumeric(final String s) {
    try {
      // For example "1e3" returns the Double 1000.0 and "abc" returns "abc" unchanged.
      return Double.valueOf(s);
    } catch (final NumberFormatException nfe) {
      return s;
    }
  }

  @Override
  public ClcTableModel getTableModel(final ClcObject obj) {
    return ((Tabular) obj).getTableModel();
  }

  private List<ClcTableModel> getTableModels(final ClcObject obj) {
    if (obj instanceof MultiTabular) {
      // A MultiTabular that returns a null list falls back to its single table model, as with a
      // plain Tabular.
      return ((MultiTabular) obj).getTableModels() != null ? ((MultiTabular) obj).getTableModels() : CreateList.of(getTableModel(obj));
    }
    return CreateList.of(getTableModel(obj));
  }

  protected boolean isTabular(final ClcObject obj) {
    return (obj instanceof Tabular);
  }

  protected boolean isTabular(final Class<?> klass) {
    return Tabular.class.isAssignableFrom(klass);
  }

  /**
   * Plugin for the Excel97-2007 format (.xls)
   */
  public static class ExcelXlsExportPlugin extends ExcelExportPlugin {

    public static final String CLASSKEY = "excel_1997_2007";

    public static final ClcFileFilter XLS_FILE_FILTER = new ClcFileFilter(new String[]{"xls"}, "Excel 97-2007 (.xls)");

    /**
     * Set by createWorkbook and needed by createCellStyleWithColor to create styles and read the
     * palette.
     */
    private HSSFWorkbook workbook;

    protected ClcFileFilter createFileFilter() {
      return XLS_FILE_FILTER;
    }

    @Override
    public Workbook createWorkbook() {
      workbook = new HSSFWorkbook();
      return workbook;
    }

    @Override
    public CellStyle createCellStyleWithColor(final CellStyle cellStyle, final Color color) {
      final CellStyle cellStyleWithColor = workbook.createCellStyle();
      cellStyleWithColor.cloneStyleFrom(cellStyle);
      final HSSFPalette palette = workbook.getCustomPalette();
      // The .xls format uses an indexed palette, so the fill is the nearest existing palette
      // colour rather than the exact RGB value.
      final HSSFColor myColor = palette.findSimilarColor(color.getRed(), color.getGreen(), color.getBlue());
      cellStyleWithColor.setFillPattern(FillPatternType.SOLID_FOREGROUND);
      cellStyleWithColor.setFillForegroundColor(myColor.getIndex());
      return cellStyleWithColor;
    }

    @Override
    public String getClassKey() {
      return CLASSKEY;
    }

    @Override
    public String getName() {
      return "Excel 97-2007";
    }

    @Override
    public String getDescription() {
      return "Export tabular information in Excel format";
    }

    @Override
    public int getMaxRows() {
      return 0xFFFF;
    }

    @Override
    public int getMaxColumns() {
      return 255;
    }
  }

  /**
   * Plugin for the Excel2010 format (.xlsx)
   */
  public static class ExcelXlsxExportPlugin extends ExcelExportPlugin {

    public static final String CLASSKEY = "excel_2010";

    private SXSSFWorkbook workbook;

    protected ClcFileFilter createFileFilter() {
      return new ClcFileFilter(new String[]{"xlsx"}, "Excel 2010 (.xlsx)");
    }

    @Override
    public Workbook createWorkbook() {
      // Streaming workbook keeping 100 rows per sheet in memory; older rows are flushed to
      // temporary files, which are compressed here and deleted by dispose in doExport.
      workbook = new SXSSFWorkbook(100);
      workbook.setCompressTempFiles(true);
      return workbook;
    }

    @Override
    public CellStyle createCellStyleWithColor(final CellStyle cellStyle, final Color color) {
      final XSSFCellStyle cellStyleWithColor = (XSSFCellStyle) workbook.createCellStyle();
      cellStyleWithColor.cloneStyleFrom(cellStyle);
      // XSSF styles accept the exact RGB colour, unlike the palette lookup in the .xls plugin.
      final XSSFColor cellColor = new XSSFColor(color, null);
      cellStyleWithColor.setFillPattern(FillPatternType.SOLID_FOREGROUND);
      cellStyleWithColor.setFillForegroundColor(cellColor);
      return cellStyleWithColor;
    }

    @Override
    public String getClassKey() {
      return CLASSKEY;
    }

    @Override
    public String getName() {
      return "Excel 2010";
    }

    @Override
    public String getDescription() {
      return "Export tabular information in Excel format";
    }

    @Override
    public int getMaxRows() {
      return 1048576;
    }

    @Override
    public int getMaxColumns() {
      return 16384;
    }

    @Override
    public double getVersion() {
      // Reports the base version plus 0.1, so 1.4 with the base version shown.
      return super.getVersion() + 0.1;
    }
  }

  /**
   * Exception indicating that the number of rows to write to Excel have exceeded the limit of Excel
   */
  public static class ExcelMaxRowExceededException extends Exception {
    private static final long serialVersionUID = -6810427814802018271L;
  }

  /**
   * Wrapper for different kinds of tabular objects exported
   *
   */
  private interface ExcelExportTableModel extends ClcTableModel {
    /**
     * Returns the cell's fill colour, or null for the plain bordered style.
     */
    Color getColorAt(int row, int column);
  }

  private static class ExcelExportTableModelClcWrapper implements ExcelExportTableModel {

    private final ClcTableModel tableModel;

    public ExcelExportTableModelClcWrapper(final ClcTableModel tableModel) {
      this.tableModel = tableModel;
    }

    @Override
    public Object getValueAt(final int row, final int column) {
      final Object value = tableModel.getValueAt(row, column);
      return value;
    }

    @Override
    public Color getColorAt(final int row, final int column) {
      // Plain table models carry no colours, so all their cells use the BORDER style.
      return null;
    }

    @Override
    public String getColumnName(final int column) {
      return tableModel.getColumnName(column);
    }

    @Override
    public int getRowCount() {
      return tableModel.getRowCount();
    }

    @Override
    public int getColumnCount() {
      return tableModel.getColumnCount();
    }

    @Override
    public String getHeaderText() {
      return tableModel.getHeaderText();
    }

  }

  private static class ExcelExportTableModelReportWrapper implements ExcelExportTableModel {

    private final ClcReportTableModel tableModel;
    private final NumberFormat numberFormat;

    public ExcelExportTableModelReportWrapper(final ClcReportTableModel tableModel, final NumberFormat numberFormat) {
      this.tableModel = tableModel;
      this.numberFormat = numberFormat;
    }

    @Override
    public Object getValueAt(final int row, final int column) {
      final Object value = tableModel.getValueAt(row, column);
      final String stringValue = String.valueOf(value);
      final String trimmedString = stringValue.trim();
      final ParsePosition parsePosition = new ParsePosition(0);
      // Cell text that NumberFormat fully consumes is returned as a Number, so writeCell stores it
      // as a numeric cell. For example, under a locale with comma grouping "1,234" becomes 1234;
      // anything only partly parsed stays a string.
      final Number number = numberFormat.parse(trimmedString, parsePosition);
      if (parsePosition.getIndex() == stringValue.length()) {
        return number;
      } else {
        return stringValue;
      }
    }

    @Override
    public Color getColorAt(final int row, final int column) {
      // Report tables supply colours through their background colour objects, and writeTabular
      // turns a colour into a filled style.
      return tableModel.getBackgroundColor(row, column).getColor();
    }

    @Override
    public String getColumnName(final int column) {
      return tableModel.getColumnName(column);
    }

    @Override
    public int getRowCount() {
      return tableModel.getRowCount();
    }

    @Override
    public int getColumnCount() {
      return tableModel.getColumnCount();
    }

    @Override
    public String getHeaderText() {
      // No header text is given, and doExport reads header text only for tabular objects with
      // several models, not for tables inside reports.
      return null;
    }

  }

  private static class StructuredTableAsExcelTableModel implements ExcelExportTableModel {

    private final ReportTable table;

    public StructuredTableAsExcelTableModel(final ReportTable table) {
      this.table = table;
    }

    @Override
    public Object getValueAt(final int row, final int column) {
      final ReportTableCell cell = table.getCell(row, column);
      // The cell holds a value object, and its inner value is what writeCell formats.
      return cell.getValue().getValue();
    }

    @Override
    public String getColumnName(final int column) {
      final List<ReportTableColumn> columns = table.getColumns();
      final ReportTableColumn col = columns.get(column);
      return col.getCaption();
    }

    @Override
    public int getRowCount() {
      return table.getRowCount();
    }

    @Override
    public int getColumnCount() {
      return table.getColumnCount();
    }

    @Override
    public Color getColorAt(final int row, final int column) {
      final ReportTableCell cell = table.getCell(row, column);
      // A null background colour leaves the cell in the BORDER style.
      return cell.getBackgroundColor();
    }

    @Override
    public String getHeaderText() {
      return null;
    }

  }
}
