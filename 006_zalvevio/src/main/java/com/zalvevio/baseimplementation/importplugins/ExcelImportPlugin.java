/*
 * Turns an Excel workbook into tables. doImport opens the stream as .xlsx or as legacy .xls,
 * chosen by the "file" property, then walks each sheet's rows. The first non-blank row becomes the
 * column header, or becomes data under generated names, and later rows go into a GeneralClcTabular
 * builder. Cell conversion goes through toArray and getCellValue, steered by one
 * ExcelParseSettings built per import from the link and date options. Sheets that yield no table
 * are skipped, and if none remain a single empty placeholder table is returned, so the result is
 * never empty.
 */
package com.zalvevio.baseimplementation.importplugins;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ImportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.HtmlTools;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.clc.util.ExcelUtil;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.GeneralClcTabular;

import java.io.BufferedInputStream;
import java.io.File;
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
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Imports each non-empty sheet of an Excel workbook as a table.
 * 
 * Blank cells are given the field value ""
 */
public class ExcelImportPlugin extends ImportPlugin {
    
    /**
     * Property key: when true, the first non-blank row is kept as data and the columns get
     * generated names.
     */
    public static final String IGNORE_HEADER = "ignore_header";
    
    public static final boolean IGNORE_HEADER_DEFAULT = false;
    
    /**
     * Property key: when true, a cell carrying a hyperlink is turned into an HTML link around the
     * cell's text.
     */
    public static final String PRESERVE_LINKS = "preserve_links";
    
    public static final boolean PRESERVE_LINKS_DEFAULT = true;

    /**
     * Property key: when true, date cells keep their date object instead of the parsed value.
     */
    public static final String PRESERVE_DATES = "preserve_dates";
    
    public static final boolean PRESERVE_DATES_DEFAULT = false;

    @Override
    public String getName() {
        return "Excel importer";
    }

    @Override
    public double getVersion() {
        return 1.0;
    }

    @Override
    public String getClassKey() {
        return "excel";
    }

    /**
     * Shared filter instance returned by every createFileFilter call; it matches the xls and xlsx
     * extensions but rejects names starting with "~$", so Excel's temporary lock files are not
     * offered.
     */
    public static final ClcFileFilter EXCEL_IMPORT_FILE_FILTER = new ClcFileFilter(new String[]{"xls", "xlsx"}, "Excel (.xls/.xlsx)") {
        @Override
        public boolean accept(File f) {
            return !isTemporaryExcelFile(f) && super.accept(f);
        }
        private boolean isTemporaryExcelFile(File f) {
            return f.getName().startsWith("~$");
        }
    };
    
    @Override
    protected ClcFileFilter createFileFilter() {
        return EXCEL_IMPORT_FILE_FILTER;
    }
    
    /**
     * Reads an optional flag; a present value is cast and unboxed, so it must be a non-null
     * Boolean.
     */
    private static boolean getBooleanProperty(Map<String, ? extends Object> properties, String propertyName, boolean defaultValue) {
        if (properties.containsKey(propertyName)) {
            return (boolean) properties.get(propertyName);
        } else {
            return defaultValue;
        }
    }
    
    @Override
    public ClcObject[] doImport(BufferedInputStream in, String fileName,
            Map<String, ? extends Object> properties, Activity activity)
            throws IOException, ParseException, PersistenceException 
    {
        boolean ignoreHeader = getBooleanProperty(properties, IGNORE_HEADER, IGNORE_HEADER_DEFAULT);
        boolean preserveLinks = getBooleanProperty(properties, PRESERVE_LINKS, PRESERVE_LINKS_DEFAULT);
        boolean preserveDates = getBooleanProperty(properties, PRESERVE_DATES, PRESERVE_DATES_DEFAULT);
        ExcelParseSettings settings = new ExcelParseSettings(preserveLinks, preserveDates);
        
        Workbook wb;
        // The format is chosen only by the lower-cased name in the "file" property: ".xlsx" goes
        // to the XML workbook reader, and anything else is read as an OLE2 .xls file system.
        if (properties.get("file").toString().toLowerCase().endsWith(".xlsx")) {
            wb = new XSSFWorkbook(in);
        } else {
            POIFSFileSystem fs = new POIFSFileSystem(in);
            wb = new HSSFWorkbook(fs);
        }
        List<ClcObject> results = new ArrayList<>();
        
        for (int sheetNumber = 0; sheetNumber < wb.getNumberOfSheets(); sheetNumber++) {
            Sheet sheet = wb.getSheetAt(sheetNumber);
            String sheetName = sheet.getSheetName();
            // Counts the non-blank rows seen in this sheet; 0 marks the header row.
            int i = 0;
            Iterator<Row> rowIterator = sheet.iterator();
            // Stays null for a sheet whose rows are all blank, which makes the sheet be skipped
            // below.
            GeneralClcTabular.Builder builder = null;
            // Width fixed by the header row; later rows are cut or padded to it.
            int maxColumns = 0;
            while (rowIterator.hasNext()) {
                Row row = rowIterator.next();
                // Blank rows are dropped before counting, so the header is the first row with a
                // non-blank cell.
                if (emptyRow(row)) {
                    continue;
                }
                if (i == 0) {
                    String[] line = toArray(row, settings);
                    maxColumns = line.length;
                    // Only the header width is used here: a 3-cell first row gives "Column 1",
                    // "Column 2", "Column 3", and that row is then added as the first data row.
                    if (ignoreHeader) {
                        String[] header = new String[line.length];
                        for (int n = 0; n < line.length; n++) {
                            header[n] = "Column " + (n + 1);
                        }
                        builder = GeneralClcTabular.createBuilder(sheetName,
                                "", header);
                        Serializable[] data = toArray(row, maxColumns, settings);
                        builder.addRow(data);
                    } else {
                        builder = GeneralClcTabular.createBuilder(sheetName,
                            "", line);
                    }
                } else {
                    // Cells beyond the header width are dropped, and positions with no cell stay
                    // null.
                    Serializable[] data = toArray(row, maxColumns, settings);
                    if (builder != null) {
                        builder.addRow(data);
                    }
                }
                i++;
            }
            if (builder != null) {
                GeneralClcTabular t = builder.finish();
                // finish() may give null; only non-null tables are kept.
                if (t != null) {
                    results.add(t);
                }
            }
        }
        wb.close();
        // With no tables at all, a one-column placeholder named after the file is returned, so
        // callers always get at least one object.
        if (results.isEmpty()){
        	 results.add(GeneralClcTabular.createBuilder(fileName,
                     "", new String[]{""}).finish());
        }
        return (ClcObject[]) results.toArray(new ClcObject[results.size()]);
    }

    /**
     * True when the row has no cells or only BLANK-type cells.
     */
    private boolean emptyRow(Row row) {
        Iterator<Cell> iterator = row.cellIterator();
        while (iterator.hasNext()) {
            Cell c = iterator.next();
            if (c.getCellType() != CellType.BLANK) {
                return false;
            }
        }
        return true;
    }

    /**
     * Header form: the width is getLastCellNum(), the index after the last cell, and null
     * positions become empty strings, so gaps between header cells give empty column names.
     */
    private String[] toArray(Row row, ExcelParseSettings settings) {
        Serializable[] r = toArray(row, row.getLastCellNum(), settings);
        String[] s = new String[r.length];
        int i = 0;
        for (Serializable sr : r) {
            s[i++] = Null.asString(sr, "");
        }
        return s;
    }

    /**
     * Places each cell at its own column index in an array of fixed width; a row with cells only
     * in columns 0 and 2 gives {v0, null, v2} for width 3.
     */
    private Serializable[] toArray(Row row, int maxColumns, ExcelParseSettings settings) {
        Iterator<Cell> cellIterator = row.cellIterator();
        Serializable[] cells = new Serializable[maxColumns];
        while (cellIterator.hasNext()) {
            Cell cell = cellIterator.next();
            int index = cell.getColumnIndex();
            if (index >= maxColumns) {
                continue;
            }
            ExcelUtil.ExcelCell parsed = ExcelUtil.parseCell(cell);
            Serializable cellValue = getCellValue(parsed, settings);
            // The link wraps the text of the already converted value, so the cell becomes an HTML
            // string whatever its type was.
            if (settings.isPreserveLinks()) {
                Hyperlink hl = cell.getHyperlink();
                if (hl != null) {
                    String adress = hl.getAddress();
                    cellValue = "<html>" + HtmlTools.getHyperlink(adress, cellValue.toString()) + "</html>";
                }
            }
            cells[index] = cellValue;
        }
        return cells;
    }

    /**
     * Maps a parsed cell to a stored value by type; the date setting applies only to DATE cells.
     */
    private static Serializable getCellValue(ExcelUtil.ExcelCell parsed, ExcelParseSettings settings) {
        ExcelUtil.ExcelCellType type = parsed.getType();
        switch (type) {
            case DATE:
                if (settings.isPreserveDates()) {
                    return ((ExcelUtil.ExcelDateCell) parsed).getDate();
                } else {
                    return parsed.getValue();
                }
            case BOOLEAN:
            case NUMERIC:
            case STRING:
                return parsed.getValue();
            case BLANK:
                return "";
            // Errors and formulas are stored as their formatted text.
            case ERROR:
            case FORMULA:
                return parsed.getFormatted();
            // Any type not listed stops the import with an exception.
            default:
                throw new IllegalArgumentException("Unexpected type " + type);
        }
    }
    
    /**
     * Immutable pair of the link and date options, passed to every cell conversion.
     */
    private static class ExcelParseSettings {
        private final boolean preserveLinks;
        private final boolean preserveDates;
        
        public ExcelParseSettings(boolean preserveLinks, boolean preserveDates) {
            super();
            this.preserveLinks = preserveLinks;
            this.preserveDates = preserveDates;
        }

        public boolean isPreserveDates() {
            return preserveDates;
        }

        public boolean isPreserveLinks() {
            return preserveLinks;
        }
    }
}
