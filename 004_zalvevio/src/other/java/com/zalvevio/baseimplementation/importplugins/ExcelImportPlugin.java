/*
 * Turns each sheet of an Excel workbook into a GeneralClcTabular. doImport picks the XSSF or HSSF
 * reader from the "file" option, then walks every sheet's rows. Blank rows are skipped. The first
 * non-blank row becomes either the column names or, when the ignore-header option is set, the
 * first data row under generated names. readCells converts later rows to values whose width is
 * fixed by that first row. Tables from all sheets are returned together, with an empty placeholder
 * when none was built.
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
 * Importer for Excel spread sheets.
 *
 */
public class ExcelImportPlugin extends ImportPlugin {

	/** Key for the spread sheet importer option to ignore the header **/
    public static final String IGNORE_HEADER_KEY = "ignore_header";

    public String getName() {
        return "Excel importer";
    }

    public double getVersion() {
        return 1.0;
    }

    @Override
    public String getClassKey() {
        return "excel";
    }

    protected ClcFileFilter createFileFilter() {
        return new ClcFileFilter(new String[]{"xls", "xlsx"}, "Excel (.xls/.xlsx)");
    }

    @Override
    public ClcObject[] doImport(
            BufferedInputStream bis,
            String name,
            Map<String, ? extends Object> options,
            Activity activity)
    throws IOException, ParseException, PersistenceException {
		boolean ignoreHeader = false;
		if (options.containsKey(IGNORE_HEADER_KEY)) {
			// The option value is cast straight to Boolean, so it must be a Boolean and not, for
			// example, the string "true".
			ignoreHeader = (Boolean) options.get(IGNORE_HEADER_KEY);
		}

		// NOTE: Importer only imports the .xls and .xlsx
		// this sniffer checks only for the .xlsx but all old excel sheets are POI Filesystems!!!
		Workbook wb;
		// The name is lower-cased first, so "DATA.XLSX" also takes the XSSF path. Every other name
		// is read as an older binary workbook inside a POIFS container.
		if (options.get("file").toString().toLowerCase().endsWith(".xlsx")) {
			wb = new XSSFWorkbook(bis);
		} else {
			POIFSFileSystem fs = new POIFSFileSystem(bis);
			wb = new HSSFWorkbook(fs);
		}

		List<GeneralClcTabular> tables = new ArrayList<GeneralClcTabular>();
		for (int i = 0; i < wb.getNumberOfSheets(); i++) {
			Sheet sheet = wb.getSheetAt(i);
			String sheetName = sheet.getSheetName();
			GeneralClcTabular.Builder builder = null;
			// Counts non-blank rows only, because blank rows are skipped before the increment.
			// This makes the header the first non-blank row even when the sheet starts with empty
			// rows.
			int row = 0;
			// Fixed by the first non-blank row. Suppose the header has 3 cells and a later row has
			// 5: readCells drops the cells at indexes 3 and 4.
			int columns = 0;
			for (Row r : sheet) {
                // A row with no cells at all also counts as blank, because isBlankRow then finds
                // nothing to reject.
                if (isBlankRow(r)) {
                    continue;
                }
				if (row == 0) {
					// Any cell position inside the row's width that has no value comes out as an
					// empty column name, because rowToStrings substitutes "".
					String[] cols = rowToStrings(r);
					columns = cols.length;
					if (ignoreHeader) {
						String[] colNames = new String[cols.length];
						for (int j = 0; j < cols.length; j++) {
							colNames[j] = "Column " + (j + 1);
						}
						builder = GeneralClcTabular.createBuilder(sheetName, "", colNames);
						builder.addRow(readCells(r, columns));
					} else {
						builder = GeneralClcTabular.createBuilder(sheetName, "", cols);
					}
				} else {
					Serializable[] cols = readCells(r, columns);
					if (builder != null) {
						builder.addRow(cols);
					}
				}
				row++;
			}
            if (builder != null) {
                GeneralClcTabular table = builder.finish();
                // A null result from finish is skipped, so only built tables reach the result.
                if (table != null) {
                    tables.add(table);
                }
            }
        }
		// The placeholder takes the import name and a single column whose name is empty.
		if (tables.isEmpty()) {
            // no sheet produced a table: return a single empty table instead
            tables.add(GeneralClcTabular.createBuilder(name, "", new String[] {""}).finish());
        }
        return tables.toArray(new ClcObject[tables.size()]);
    }

	/** Checks if all cells in the given row are blank */
    private boolean isBlankRow(Row row) {
		// Only cells that the row actually holds are checked. One cell of any non-blank type is
		// enough to keep the row.
		for (Iterator<Cell> iterator = row.cellIterator(); iterator.hasNext();) {
			Cell c = iterator.next();
			if (c.getCellType() != Cell.CELL_TYPE_BLANK) {
				return false;
			}
		}
		return true;
    }

    private String[] rowToStrings(Row row) {
        // The array width comes from getLastCellNum, so gaps before the last cell are kept as
        // positions and then mapped to "".
        Serializable[] properties = readCells(row, row.getLastCellNum());
        String[] result = new String[properties.length];
        int index = 0;
        for (Serializable o : properties) {
            result[index++] = Null.asString(o, "");
        }
        return result;
    }

    /**
     * Each value goes into the slot given by its cell's column index, not by its order. With
     * columns 3 and cells only at indexes 0 and 2, the result is [v0, null, v2]. Numeric cells
     * give a Double and blank cells give "". Every other type, formula cells included, is read
     * with getStringCellValue.
     */
    private Serializable[] readCells(Row row, int columns) {
        Iterator<Cell> iterator = row.cellIterator();
        Serializable[] properties = new Serializable[columns];
        while (iterator.hasNext()) {
            Cell cell = iterator.next();
            int columnIndex = cell.getColumnIndex();
            if (columnIndex >= columns) {
                continue;
            }
            Object obj = null;
            switch (cell.getCellType()) {
                case Cell.CELL_TYPE_NUMERIC:
                    obj = cell.getNumericCellValue();
                    break;
                case Cell.CELL_TYPE_BOOLEAN:
                    obj = cell.getBooleanCellValue();
                    break;
				case Cell.CELL_TYPE_BLANK:
					obj = "";
					break;
                default:
                    obj = cell.getStringCellValue();
                    break;
            }
            Hyperlink hyperlink = cell.getHyperlink();
            // A linked cell is replaced by an HTML string that wraps the link around the cell's
            // text. A blank linked cell uses "" as that text.
            if (hyperlink != null) {
                String addr = hyperlink.getAddress();
                obj = "<html>" + HtmlTools.getHyperlink(addr, obj.toString()) + "</html>";
            }
            properties[columnIndex] = (Serializable) obj;
        }
        return properties;
    }

    private static IOException passThrough(IOException e) {
        return e;
    }
}
