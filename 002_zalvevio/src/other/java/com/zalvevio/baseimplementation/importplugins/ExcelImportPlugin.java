/*
 * Reads a workbook and makes one GeneralClcTabular for each sheet that yields a table. The file
 * name in the options picks the XSSF reader for .xlsx and the HSSF reader otherwise. In each
 * sheet, blank rows are skipped and the first non-blank row sets the column count. That row gives
 * the column names or, when the header is ignored, the first data row; readCells then fills each
 * later row up to that count. If no sheet gives a table, one empty table is returned.
 */
package com.zalvevio.baseimplementation.importplugins;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ImportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.HtmlTools;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.GeneralClcTabular;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.poi.common.usermodel.Hyperlink;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Imports Excel spreadsheets (*.xls, *.xlsx) as tables.
 * Text, boolean and numerical data will be set directly,
 * while hyperlinks will be rendered with HTML that includes
 * the link address.
 *
 */
public class ExcelImportPlugin extends ImportPlugin {

  /**
   * Option key whose Boolean value, when present, makes the first row data; a missing key means
   * false.
   */
  public static final String IGNORE_HEADER = "ignore_header";

  /** {@inheritDoc} */
  @Override
  public String getName() {
    return "Excel importer";
  }

  /** {@inheritDoc} */
  @Override
  public double getVersion() {
    return 1.0;
  }

  /** {@inheritDoc} */
  @Override
  public String getClassKey() {
    return "excel";
  }

  /** {@inheritDoc} */
  @Override
  protected ClcFileFilter createFileFilter() {
    return new ClcFileFilter(new String[] {"xls", "xlsx"}, "Excel (.xls/.xlsx)");
  }

  /** {@inheritDoc} */
  @Override
  public ClcObject[] doImport(BufferedInputStream is, final String name,
      final Map<String, ?> options, final Activity listener)
          throws IOException, ParseException, PersistenceException {

    final boolean ignoreHeader = options.containsKey(IGNORE_HEADER)
                   ? (Boolean) options.get(IGNORE_HEADER) : false;

    Workbook workbook = null;
    // The options must hold a "file" entry. Only the lower-cased ending of its text decides the
    // format, so a .XLSX name also goes to the XSSF reader.
    final String path = options.get("file").toString().toLowerCase();
    if (path.endsWith(".xlsx")) {
      // Read Excel 2007 files
      workbook = new XSSFWorkbook(is);
    } else {
      // Read Excel 97-2003 files
      final POIFSFileSystem fs = new POIFSFileSystem(is);
      workbook = new HSSFWorkbook(fs);
    }

    final List<GeneralClcTabular> tabulars = new ArrayList<GeneralClcTabular>();
    for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
      final Sheet sheet = workbook.getSheetAt(i);
      final String sheetName = sheet.getSheetName();

      // rowNum counts only non-blank rows, because blank rows skip the increment, so the header is
      // the first row with any non-blank cell.
      int rowNum = 0;
      GeneralClcTabular.Builder builder = null;
      int numColumns = 0;
      final Iterator<Row> iterator = sheet.iterator();
      while (iterator.hasNext()) {
        final Row currentRow = iterator.next();

        if (isBlankRow(currentRow)) {
          continue;
        }

        if (rowNum == 0) {
          // Header Row
          final String[] header = readHeader(currentRow);
          // The column count is the header row's last cell number; cells past it in later rows are
          // dropped, and missing ones stay null.
          numColumns = header.length;
          if (ignoreHeader) {
            final String[] columNames = new String[header.length];
            for (int cIndex = 0; cIndex < header.length; cIndex++) {
              columNames[cIndex] = "Column " + (cIndex + 1);
            }
            builder = GeneralClcTabular.createBuilder(sheetName, "", columNames);
            final Serializable[] row = readCells(currentRow, numColumns);
            builder.addRow(row);
          } else {
            builder = GeneralClcTabular.createBuilder(sheetName, "", header);
          }
        } else {
          final Serializable[] row = readCells(currentRow, numColumns);
          if (builder != null) {
            builder.addRow(row);
          }
        }

        rowNum++;
      }

      if (builder != null) {
        final GeneralClcTabular t = builder.finish();
        // A table that finish returns as null is left out.
        if (t != null) {
          tabulars.add(t);
        }
      }
    }

    if (tabulars.isEmpty()) {
      // Returns a table named after the import with one unnamed column, so the result is not empty
      // when every sheet is blank.
      tabulars.add(GeneralClcTabular.createBuilder(name, "", new String[]{""}).finish());
    }

    return tabulars.toArray(new ClcObject[tabulars.size()]);
  }

  /**
   * A row counts as blank when none of its cells has a non-blank type, which includes a row with
   * no cells at all.
   */
  private boolean isBlankRow(final Row row) {
    final Iterator<Cell> iterator = row.cellIterator();
    while (iterator.hasNext()) {
      final Cell cell = iterator.next();
      int type = cell.getCellType();
      if (type != Cell.CELL_TYPE_BLANK) {
        return false;
      }
    }
    return true;
  }

  private String[] readHeader(final Row headerRow) {
    // Header cells are read as values and turned into Strings by Null.asString, with "" passed as
    // the default.
    final Serializable[] header = readCells(headerRow, headerRow.getLastCellNum());
    final String[] ret = new String[header.length];
    int i = 0;
    for (final Serializable cell : header) {
      ret[i++] = Null.asString(cell, "");
    }
    return ret;
  }

  /**
   * Read values from the cells in the provided row.
   *
   * @param row the row to read
   * @param expectedColumnCount the number of expected columns.
   *                            This does not have to match the
   *                            number of columns with data present.
   * @return list of values.
   *         Possible data types are: String, Boolean or Number
   */
  private Serializable[] readCells(final Row row, final int expectedColumnCount) {
    final Iterator<Cell> iterator = row.cellIterator();
    // Cells the row does not define stay null and cells past expectedColumnCount are skipped, so
    // the array always has exactly that length.
    final Serializable[] cells = new Serializable[expectedColumnCount];
    while (iterator.hasNext()) {
      final Cell currentCell = iterator.next();
      final int columnIndex = currentCell.getColumnIndex();
      if (columnIndex >= expectedColumnCount) {
        continue;
      }
      Serializable value = null;
      switch (currentCell.getCellType()) {
        case Cell.CELL_TYPE_BOOLEAN:
          value = currentCell.getBooleanCellValue();
          break;
        case Cell.CELL_TYPE_BLANK:
          // Blank cells give an empty string, unlike absent cells, which stay null.
          value = "";
          break;
        case Cell.CELL_TYPE_NUMERIC:
          // Numeric values come back as Double, so an integer cell holding 3 is stored as 3.0.
          value = currentCell.getNumericCellValue();
          break;
        default:
          value = currentCell.getStringCellValue();
      }

      final Hyperlink hyperlink = currentCell.getHyperlink();
      // A cell with a hyperlink is replaced by HTML built from the link address and the text of
      // the cell's value, so a numeric 3.0 gets the link text "3.0".
      if (hyperlink != null) {
        final String address = hyperlink.getAddress();
        value = "<html>"
            + HtmlTools.getHyperlink(address, value.toString())
            + "</html>";
      }

      // Storing by the cell's own column index keeps gaps in place: a row with cells only in
      // columns 0 and 2 yields [v0, null, v2].
      cells[columnIndex] = value;
    }
    return cells;
  }

}
