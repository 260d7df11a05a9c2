/*
 * Writes reports and tabular objects into an Excel workbook through Apache POI, with one concrete
 * subclass for the binary .xls format and one for streamed .xlsx. doExport creates the workbook
 * via the subclass, builds one shared style map, and gives each report, or each table model of a
 * tabular object, its own sheet with a unique name. Report elements are walked recursively and
 * every table kind is funnelled through ColoredTableModel adapters into exportCellTable. A
 * SingleInt row counter is threaded through all writers, and createRow throws RowLimitException
 * once it reaches the subclass's row limit. Problems are collected in warnings, which getWarnings
 * exposes after an export.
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
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.HtmlTools;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.base.util.table.ClcTableModelTools;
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

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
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
 * Export plugin for Excel files.
 */
public abstract class ExcelExportPlugin extends
        ColumnSelectableExportPlugin implements WarningAble {
    private static final Logger logger = ClcLogger.getLogger(ClcLogger.Core, "ExcelExportPlugin");
    public static final String PLUGIN_GROUP = "free";
    /**
     * Replaced with a fresh list at the start of every doExport, so it only ever holds the
     * messages of the latest export; null until the first export.
     */
    private List<String> warnings;

    @Override
    public boolean canExport(Class<?>[] originalClasses) {
        // A null or empty array is rejected; otherwise every class must be a Report or pass
        // isTabularClass, and a single other class rejects the whole selection.
        if (Null.isEmpty(originalClasses)) {
            return false;
        }
        for (Class<?> c : originalClasses) {
            if (!Report.class.isAssignableFrom(c) && !isTabularClass(c)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Each call creates new style objects inside wb, so the map belongs to that one workbook.
     * exportCellTable later adds cached background-colour styles to it under numeric keys, which
     * cannot clash with the named keys set here.
     */
    public Map<String, CellStyle> createStyles(Workbook wb) {

        Map<String, CellStyle> styles = new HashMap<>();
        CellStyle style;

        style = wb.createCellStyle();
        style.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
        style.setFillPattern(CellStyle.SOLID_FOREGROUND);
        style.setWrapText(true);
        setBorders(style);
        styles.put("GREY_HEADER", style);
        
        CellStyle borderStyle = wb.createCellStyle();
        setBorders(borderStyle);
        styles.put("BORDER", borderStyle);

        // Heading styles are bold Arial, largest for the outermost nesting level; H3 matches H2 in
        // size and differs only by italics.
        styles.put("H1", createFontStyle(wb, 18, false));
        styles.put("H2", createFontStyle(wb, 16, false));
        styles.put("H3", createFontStyle(wb, 16, true));
        styles.put("H4", createFontStyle(wb, 14, false));
        styles.put("BODY", createFontStyle(wb, 12, false));

        return styles;
    }

    /**
     * Maps report nesting depth to a heading style: depth 0 gets H1, 1 gets H2, 2 gets H3, 3 gets
     * H4, and any deeper composite falls back to BODY.
     */
    private CellStyle getHeaderStyle(int nestingLevel, Map<String, CellStyle> styles) {
        switch (nestingLevel) {
            case 0:
                return styles.get("H1");
            case 1:
                return styles.get("H2");
            case 2:
                return styles.get("H3");
            case 3:
                return styles.get("H4");
            default:
                return styles.get("BODY");
        }
    }

    private static void setBorders(CellStyle style) {
        style.setBorderBottom((short) 7);
        style.setBorderLeft((short) 7);
        style.setBorderRight((short) 7);
        style.setBorderTop((short) 7);
    }

    private static CellStyle createFontStyle(Workbook wb, int fontSize, boolean italic) {

        CellStyle style = wb.createCellStyle();
        Font font = wb.createFont();
        font.setItalic(italic);
        font.setFontHeightInPoints((short) fontSize);
        font.setBoldweight(Font.BOLDWEIGHT_BOLD);
        font.setFontName("Arial");
        style.setFont(font);
        
        return style;
    }

    /**
     * Objects are handled in order and progress is reported before each one, so with four objects
     * the reported fractions are 0, 0.25, 0.5 and 0.75; checkStop lets the activity interrupt
     * between objects.
     */
    @Override
    public boolean doExport(ClcObject[] objects, BufferedOutputStream ostream,
            Map<String, Object> arguments, Activity activity)
            throws IOException, PersistenceException, InterruptedException {
        // Reset here so warnings from an earlier export neither leak into this result nor block
        // tabular export below.
        warnings = CreateList.of();
        
        Workbook workbook = createWorkbook();

        CreationHelper helper = workbook.getCreationHelper();
        // One style map and one name set serve the whole workbook, so colour styles are reused
        // across sheets and sheet names stay unique across all objects.
        Map<String, CellStyle> styles = createStyles(workbook);
        Set<String> sheetNames = new HashSet<>();

        int count = 0;
        for (ClcObject obj : objects) {
            activity.setProgress(((double) count) / objects.length);
            activity.checkStop();
            count++;

            try {
                if (obj instanceof Report) {
                    // Reports always go to a single sheet named after the object, whatever their
                    // content.
                    Sheet sheet = workbook.createSheet(uniqueSheetName(obj.getName(), sheetNames));
                    exportReport((Report) obj, sheet, styles, helper);
                } else if (isTabular(obj)) {
                    List<ClcTableModel> models = getTableModels2(obj);
                    for (ClcTableModel model : models) {
                        // Limits are checked before any sheet is created for this object, and the
                        // loop stops at the first model that exceeds one, giving at most one limit
                        // warning per object.
                        if (model.getRowCount() > getMaxRows()) {
                            warnings.add("Too many rows, Excel only supports up "
                                    + "to " + getMaxRows() + " rows. You are trying to export "
                                    + model.getRowCount() + " rows");
                            break;
                        }
                        if (model.getColumnCount() > getMaxColumns()) {
                            warnings.add("Too many columns, Excel only supports "
                                    + "up to " + getMaxColumns() + " columns. You are trying "
                                    + "to export " + model.getColumnCount()
                                    + " columns");
                            break;
                        }
                    }

                    // The check is on the shared list, not just this object's models, so once any
                    // warning exists, from this object or an earlier one, no later tabular object
                    // gets a sheet.
                    if (warnings.isEmpty()) {
                        for (ClcTableModel model : models) {
                            SingleInt rowNumber = new SingleInt(0);
                            String sheetName;
                            // With several models each sheet is named after the model's header
                            // text; a null or empty header becomes a number in uniqueSheetName.
                            if (models.size() > 1) {
                                sheetName = model.getHeaderText();
                            } else {
                                sheetName = obj.getName();
                            }

                            Sheet sheet = workbook.createSheet(uniqueSheetName(sheetName, sheetNames));
                            exportTable(model, sheet, rowNumber, styles, helper);
                        }
                    }

                    // Models are cleaned up whether or not they were written, including when a
                    // limit warning skipped them.
                    for (ClcTableModel model : models) {
                        if (model instanceof Cleanupable) {
                            ((Cleanupable) model).cleanup();
                        }
                    }
                }
            } catch (RowLimitException e) {
                if (warnings.isEmpty()) {
                    warnings.add("Too many rows, not all data is saved. (maximum numbers of rows : " + getMaxRows() + ")");
                }
            } catch (IllegalArgumentException e) {
                logger.error("", e);
                if (warnings.isEmpty()) {
                    warnings.add(e.getMessage());
                }
            }

        }

        // The workbook is written even when warnings exist, so a partial file is still produced;
        // the stream is closed here, so the caller must not reuse it.
        workbook.write(ostream);
        ostream.close();

        // True means the export finished with no warning of any kind.
        return warnings.isEmpty();
    }

    private static final char[] INVALID_CHARS = {'\\', '/', ':', '*', '[', ']', '?'};

    /**
     * Trims the name and replaces each character listed in INVALID_CHARS with an underscore, so
     * "a/b:c" becomes "a_b_c".
     */
    private static String sanitizeSheetName(String name) {
        String result = name.trim();
        for (int i = 0 ; i < INVALID_CHARS.length ; i++) {
            result = result.replace(INVALID_CHARS[i], '_');
        }
        return result;
    }

    /**
     * Adds the chosen name to sheetNames, so callers must pass the same set for every sheet of one
     * workbook. Comparison ignores case: with {"Data"} present, "data" becomes "data_1", and a
     * further "DATA" becomes "DATA_2".
     */
    public static String uniqueSheetName(String sheetName, Set<String> sheetNames) {
        if (sheetName == null || sheetName.equals("")) {
            // A null or empty name becomes the next ordinal, for example "3" when two names are
            // already taken.
            sheetName = String.valueOf(sheetNames.size() + 1);
        }
        String baseName = sheetName;

        // Truncation to 30 happens before sanitising; sanitising swaps characters one for one, but
        // the trim inside it can shorten the name further.
        sheetName = sanitizeSheetName(StringTools.truncate(baseName, 30));
        Set<String> lowersheetNames = sheetNames.stream().map(String::toLowerCase).collect(Collectors.toSet());
        int number = 1;
        while (lowersheetNames.contains(sheetName.toLowerCase())) {
            String numberPart = "_" + number;
            number++;
            // The base is truncated so that name plus suffix keeps the same 30 limit; for "_12"
            // only 27 characters of the base are kept.
            int maxLen = 30 - numberPart.length();
            sheetName = sanitizeSheetName(StringTools.truncate(baseName, maxLen)) + numberPart;
        }
        sheetNames.add(sheetName);
        return sheetName;
    }

    /**
     * Called once per export; subclasses keep the workbook so that createColorStyle can add styles
     * to it.
     */
    public abstract Workbook createWorkbook();
    
    /**
     * Must return a style for the current workbook that copies oldStyle and adds a solid fill of
     * backgroundColor; the result is cached per colour by exportCellTable.
     */
    public abstract CellStyle createColorStyle(CellStyle oldStyle, Color backgroundColor);

    /**
     * Used both for the pre-check in doExport and as the hard limit in createRow, where reaching
     * it throws RowLimitException.
     */
    public abstract int getMaxRows();

    public abstract int getMaxColumns();

    /**
     * Plain table models carry no colours, so every data cell gets the BORDER style.
     */
    public void exportTable(ClcTableModel model, Sheet sheet, SingleInt rowNo,
            Map<String, CellStyle> styles, CreationHelper helper) throws RowLimitException {
        exportCellTable(new TableModelAdapter(model), sheet, rowNo, styles, helper);
    }

    private void exportReportTable(ClcReportTableModel model, Sheet sheet,
            SingleInt rowNo, Map<String, CellStyle> styles, CreationHelper helper, NumberFormat format)
            throws RowLimitException {
        exportCellTable(new ReportTableModelAdapter(model, format), sheet, rowNo, styles, helper);
    }

    /**
     * Writes an optional grey header row, then one bordered row per model row, then advances rowNo
     * by one more to leave a blank spacer row. Output columns are numbered with their own counter,
     * so columns the skip model drops leave no gaps.
     */
    private void exportCellTable(ColoredTableModel model, Sheet sheet,
            SingleInt rowNo, Map<String, CellStyle> styles, CreationHelper helper) throws RowLimitException {
        // A table with no rows or no columns writes nothing, not even the spacer row.
        if (model.getColumnCount() == 0 || model.getRowCount() == 0) {
            return;
        }
        // The header row is written only if at least one column that will be kept has a non-null,
        // non-empty name; skipped columns do not count.
        boolean allColumnHeadersAreEmpty = true;
        ColumnSkipModel columnSkipModel = createColumnSkipModel(model);
        for (int column = 0; column < model.getColumnCount(); column++) {
            if (!columnSkipModel.skip(column) && model.getColumnName(column) != null && !model.getColumnName(column).equals("")) {
                allColumnHeadersAreEmpty = false;
                break;
            }
        }
        if (!allColumnHeadersAreEmpty) {
            Row row = createRow(sheet, rowNo);
            int count = 0;
            for (int column = 0; column < model.getColumnCount(); column++) {
                if (columnSkipModel.skip(column)) {
                    continue;
                }
                writeCell(row, count++, model.getColumnName(column), styles.get("GREY_HEADER"), helper);
            }
        }
        int rowCount = model.getRowCount();
        for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
            Row row = createRow(sheet, rowNo);
            int count = 0;
            int columnCount = model.getColumnCount();
            for (int column = 0; column < columnCount; column++) {
                if (columnSkipModel.skip(column)) {
                    continue;
                }
                CellStyle style = styles.get("BORDER");
                // A null colour keeps the shared BORDER style; otherwise one style per distinct
                // RGB value is made on first use and reused from the map, so a table with three
                // cell colours adds at most three styles to the workbook.
                Color color = model.getBackgroundColor2(rowIndex, column);
                if (color != null) {
                    if (styles.get(colorKey(color)) != null) {
                        style = styles.get(colorKey(color));
                    } else {
                        style = createColorStyle(style, color);
                        styles.put(colorKey(color), style);
                    }
                }
                writeCell(row, count, model.getValueAt(rowIndex, column), style, helper);
                count += 1;
            }
        }
        // Leaves one empty row after the table; the counter moves without createRow, so this step
        // never throws.
        rowNo.n += 1;
    }

    /**
     * Keys on the packed ARGB integer, so colours differing only in alpha get separate styles.
     */
    private static String colorKey(Color color) {
        return Integer.toString(color.getRGB());
    }

    /**
     * Each report starts at row 0 of its own sheet; one default-locale NumberFormat is shared by
     * all report tables in it.
     */
    private void exportReport(Report obj, Sheet sheet,
            Map<String, CellStyle> styles, CreationHelper helper) throws RowLimitException {
        SingleInt rowNo = new SingleInt(0);
        NumberFormat format = NumberFormat.getInstance();
        // Only top-level elements are iterated here; nested ones are reached through
        // exportCompositeElement at a deeper level.
        for (ReportElement reportElement : (List<ReportElement>) (List) obj.getReportElements()) {
            exportElement(reportElement, 0, sheet, rowNo, styles, helper, format);
        }
    }

    private void exportElement(ReportElement element, int nestingLevel,
            Sheet sheet, SingleInt rowNo, Map<String, CellStyle> styles,
            CreationHelper helper, NumberFormat format) throws RowLimitException {

        // The checks are independent rather than else-if, so an element matching several types is
        // written once for each match; an element matching none writes nothing.
        if (element instanceof ReportCompositeElement) {
            exportCompositeElement((ReportCompositeElement) element,
                    nestingLevel, sheet, rowNo, styles, helper, format);
        }
        if (element instanceof ReportStringElement) {
            exportStringElement((ReportStringElement) element, sheet, rowNo, helper);
        }
        if (element instanceof ReportGraphicsElement) {
            exportGraphicsElement((ReportGraphicsElement) element, sheet, rowNo,
                    styles, helper);
        }
        if (element instanceof ReportTextElement) {
            exportTextElement((ReportTextElement) element, sheet, rowNo, helper);
        }
        if (element instanceof ReportTableElement) {
            exportTableElement((ReportTableElement) element, sheet, rowNo,
                    styles, helper, format);
        }
        if (element instanceof ReportStructuredTableElement) {
            exportStructuredTableElement(
                    (ReportStructuredTableElement) element, sheet, rowNo,
                    styles, helper, format);
        }

    }

    private void exportCompositeElement(ReportCompositeElement element,
            int subLevel, Sheet sheet, SingleInt rowNo,
            Map<String, CellStyle> styles, CreationHelper helper, NumberFormat format) throws RowLimitException {

        // The caption takes a single row with no spacer; children follow straight after at one
        // level deeper.
        CellStyle headerStyle = getHeaderStyle(subLevel, styles);
        Row row = createRow(sheet, rowNo);
        writeCell(row, 0, element.getCaption(), headerStyle, helper);

        for (ReportElement subElement : element.getReportElements()) {
            exportElement(subElement, subLevel + 1, sheet, rowNo, styles, helper, format);
        }
    }

    private void exportGraphicsElement(ReportGraphicsElement element,
            Sheet sheet, SingleInt rowNo, Map<String, CellStyle> styles, CreationHelper helper)
            throws RowLimitException {
        // A null origin writes nothing but still leaves a blank row.
        ClcObject origin = element.getOriginLink();
        if (origin != null) {
            if (isTabular(origin)) {
                // A plot with no series is skipped entirely, including the spacer row below.
                if (origin instanceof Plot
                        && ((Plot) origin).getSeriesCount() == 0) {
                    return;
                }
                // The plot's data is exported as a table instead of an image; exportTable adds its
                // own spacer, so the shared increment below leaves two blank rows after it.
                ClcTableModel tbl = getTableModel2(origin);
                exportTable(tbl, sheet, rowNo, styles, helper);
            } else {
                Row row = createRow(sheet, rowNo);
                writeCell(row, 0, "Graph cannot be exported to Excel", helper);
            }
        }
        rowNo.n += 1;
    }

    private void exportTextElement(ReportTextElement element, Sheet sheet,
            SingleInt rowNo, CreationHelper helper) throws RowLimitException {
        Row row = createRow(sheet, rowNo);
        writeCell(row, 0, element.getContent(), helper);
        rowNo.n += 1;
    }

    /**
     * Links are written as hyperlink cells only when the address parses as a java.net.URL; a
     * malformed address produces no row and no spacer.
     */
    private void exportStringElement(ReportStringElement element, Sheet sheet,
            SingleInt rowNo, CreationHelper helper) throws RowLimitException {
        if (element instanceof ReportLinkElement) {
            try {
                URL url = new URL(((ReportLinkElement) element).getURL());
                Row row = createRow(sheet, rowNo);
                writeCell(row, 0, url, helper);
                rowNo.n += 1;
            } catch (MalformedURLException ex) {
                //not a real url so just nothing will be exported
            }
        } else {
            Row row = createRow(sheet, rowNo);
            writeCell(row, 0, element.getContent(), helper);
            rowNo.n += 1;
        }
    }

    private void exportTableElement(ReportTableElement element, Sheet sheet,
            SingleInt rowNo, Map<String, CellStyle> styles, CreationHelper helper, NumberFormat format)
            throws RowLimitException {
        // Report tables go through ReportTableModelAdapter, which turns locale-formatted number
        // text into numeric values and supplies per-cell background colours.
        ClcReportTableModel table = element.getTable();
        exportReportTable(table, sheet, rowNo, styles, helper, format);
    }

    private void exportStructuredTableElement(
            ReportStructuredTableElement element, Sheet sheet, SingleInt rowNo,
            Map<String, CellStyle> styles, CreationHelper helper, NumberFormat format) throws RowLimitException {
        ReportTable table = element.getTable();
        // The format argument is unused here; ReportTableAdapter hands the cell values over as
        // they are.
        exportCellTable(new ReportTableAdapter(table), sheet, rowNo, styles, helper);
    }

    @Override
    public double getVersion() {
        return 1.3;
    }

    /**
     * Chooses the cell content in order: a URL-like string becomes a hyperlink, a java.net.URL
     * becomes a hyperlink, exactly one number becomes a numeric cell, and anything else becomes
     * text with HTML stripped. Null gives a blank cell that keeps the style.
     */
    static void writeCell(Row row, int column, Object object, CellStyle style, CreationHelper helper) {
        Cell cell = row.createCell(column);
        if (style != null) {
            cell.setCellStyle(style);
        }
        if (object != null) {
            String asString = ClcTableModelTools.getValueAsString(object);
            List<? extends Number> asNumbers = ClcTableModelTools.getValueAsNumbers(object);
            // Values that convert to numbers use the data-string form for their text, which is
            // what gets written when they hold more than one number.
            if (!asNumbers.isEmpty()) {
                asString = ClcTableModelTools.getValueAsDataString(object);
            }
            // Long text is cut to 32764 characters plus "...", so the cell text never exceeds
            // 32767 characters.
            if (asString.length() > 32764) {
                asString = StringTools.truncate(asString, 32764) + "...";
            }
            if (HtmlTools.isURL(asString)) {
                // The pair's left side becomes the link address and the right side the visible
                // cell text.
                Pair<String, String> urlString = HtmlTools.getUrlString(asString);
                Hyperlink link = createHyperlink(urlString.left(), helper);
                cell.setCellValue(urlString.right());
                cell.setHyperlink(link);
            } else {
                if (HtmlTools.isHtml(asString)) {
                    asString = HtmlTools.removeHtml(asString);
                }
                if (URL.class.equals(object.getClass())) {
                    URL url = (URL) object;
                    Hyperlink link = createHyperlink(url.toString(), helper);
                    cell.setCellValue(url.toString());
                    cell.setHyperlink(link);
                } else if (asNumbers.size() == 1) {
                    double value = asNumbers.get(0).doubleValue();
                    // NaN and infinite values are written as the NA() formula rather than as raw
                    // double values.
                    if (Double.isNaN(value) || Double.isInfinite(value)) {
                        cell.setCellFormula("NA()");
                    } else {
                        cell.setCellValue(value);
                    }
                } else {
                    cell.setCellValue(asString);
                }
            }
        } else {
            cell.setCellType(Cell.CELL_TYPE_BLANK);
        }
    }

    private static Hyperlink createHyperlink(String url, CreationHelper helper) {
        Hyperlink link = helper.createHyperlink(Hyperlink.LINK_URL);
        link.setAddress(url);
        return link;
    }

    /**
     * Writes with no style, so the cell keeps the default look; report text, strings and links use
     * this.
     */
    private static void writeCell(Row row, int col, Object object, CreationHelper helper) {
        writeCell(row, col, object, null, helper);
    }

    /**
     * Throws before creating the row once the counter reaches the limit, then post-increments.
     * With 65535, rows 0 to 65534 can be made and the next call throws.
     */
    private Row createRow(Sheet sheet, SingleInt rowNo) throws RowLimitException {
        if (rowNo.n >= getMaxRows()) {
            throw new RowLimitException();
        }
        return sheet.createRow(rowNo.n++);
    }

    @Override
    public List<String> getWarnings() {
        if (warnings == null) {
            return Collections.emptyList();
        } else {
            return warnings;
        }
    }

    /**
     * Returns a Double when Double.valueOf accepts the string, including forms like "NaN" or
     * "1e3", and the string itself otherwise. A null string makes Double.valueOf throw
     * NullPointerException, which is not caught here.
     */
    public static Object parseValue(String str) {

        try {
            return Double.valueOf(str);
        } catch (NumberFormatException e) {
            // Not a number; the text itself is returned
        }
        return str;
    }

    /**
     * Exports files with Excel format (.xls-files).
     */
    public static class ExcelXlsExportPlugin extends ExcelExportPlugin {

        public static final String CLASS_KEY_XLS = "excel_1997_2007";
        /**
         * Set by createWorkbook; createColorStyle relies on it, so it must only run after a
         * workbook has been created.
         */
        private HSSFWorkbook workbook;

        protected ClcFileFilter createFileFilter() {
            return new ClcFileFilter(new String[]{"xls"}, "Excel 97-2007 (.xls)");
        }

        @Override
        public Workbook createWorkbook() {
            workbook = new HSSFWorkbook();
            return workbook;
        }

        @Override
        public CellStyle createColorStyle(CellStyle oldStyle, Color backgroundColor) {
            CellStyle newStyle = workbook.createCellStyle();
            newStyle.cloneStyleFrom(oldStyle);
            // The binary format uses an indexed palette, so the nearest existing palette colour is
            // used instead of the exact RGB value.
            HSSFColor backColor = workbook.getCustomPalette().findSimilarColor(backgroundColor.getRed(), backgroundColor.getGreen(), backgroundColor.getBlue());
            newStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);
            newStyle.setFillForegroundColor(backColor.getIndex());
            return newStyle;
        }

        @Override
        public String getClassKey() {
            return CLASS_KEY_XLS;
        }

        @Override
        public String getName() {
            return "Excel 97-2007";
        }

        public String getDescription() {
            return "Export tabular information in Excel format";
        }

        @Override
        public int getMaxRows() {
            return 65535;
        }

        @Override
        public int getMaxColumns() {
            return 255;
        }
    }

    public static class ExcelXlsxExportPlugin extends ExcelExportPlugin {

        public static final String CLASS_KEY_XLSX = "excel_2010";
        /**
         * Set by createWorkbook and needed by createColorStyle to add styles to the same workbook.
         */
        private SXSSFWorkbook workbook;

        protected ClcFileFilter createFileFilter() {
            return new ClcFileFilter(new String[]{"xlsx"}, "Excel 2010 (.xlsx)");
        }

        @Override
        public Workbook createWorkbook() {
            // A streaming workbook keeps 100 rows per sheet in memory and flushes older ones to
            // compressed temporary files, which suits the strictly increasing row order of the
            // writers above.
            workbook = new SXSSFWorkbook(100);
            workbook.setCompressTempFiles(true);
            return workbook;
        }

        @Override
        public CellStyle createColorStyle(CellStyle oldStyle, Color backgroundColor) {
            XSSFCellStyle newStyle = (XSSFCellStyle) workbook.createCellStyle();
            newStyle.cloneStyleFrom(oldStyle);
            // Unlike the .xls variant, the exact RGB colour is kept here.
            XSSFColor backColor = new XSSFColor(backgroundColor);
            newStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);
            newStyle.setFillForegroundColor(backColor);
            return newStyle;
        }

        @Override
        public String getClassKey() {
            return CLASS_KEY_XLSX;
        }

        @Override
        public String getName() {
            return "Excel 2010";
        }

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
            // Gives 1.4 against the base 1.3.
            return super.getVersion() + 0.1;
        }
    }

    protected ClcTableModel getTableModel2(ClcObject obj) {
        return ((Tabular) obj).getTableModel();
    }

    /**
     * A MultiTabular whose list is null falls back to its single table model, like any other
     * Tabular.
     */
    private List<ClcTableModel> getTableModels2(ClcObject obj) {
        if ((obj instanceof MultiTabular) && ((MultiTabular) obj).getTableModels() != null) {
            return ((MultiTabular) obj).getTableModels();
        } else {
            return CreateList.of(getTableModel2(obj));
        }
    }

    protected boolean isTabular(ClcObject object) {
        return object instanceof Tabular;
    }

    protected boolean isTabularClass(Class<?> cls) {
        return Tabular.class.isAssignableFrom(cls);
    }

    /**
     * Adds a per-cell background colour to a table model; null means the cell keeps the plain
     * bordered style.
     */
    private interface ColoredTableModel extends ClcTableModel {

        public Color getBackgroundColor2(int row, int column);
    }

    private static class TableModelAdapter implements ColoredTableModel {

        private final ClcTableModel model;

        public TableModelAdapter(ClcTableModel model) {
            this.model = model;
        }

        @Override
        public Object getValueAt(int row, int column) {
            return model.getValueAt(row, column);
        }

        /**
         * Plain table models have no colour information, so every cell stays uncoloured.
         */
        @Override
        public Color getBackgroundColor2(int row, int column) {
            return null;
        }

        @Override
        public String getColumnName(int column) {
            return model.getColumnName(column);
        }

        @Override
        public int getRowCount() {
            return model.getRowCount();
        }

        @Override
        public int getColumnCount() {
            return model.getColumnCount();
        }

        @Override
        public String getHeaderText() {
            return model.getHeaderText();
        }
    }

    private static class ReportTableModelAdapter implements ColoredTableModel {

        private final ClcReportTableModel model;
        private final NumberFormat format;

        public ReportTableModelAdapter(ClcReportTableModel model, NumberFormat format) {
            this.model = model;
            this.format = format;
        }

        /**
         * Values are parsed with the report's locale number format. "1234" parses to a number
         * because parsing ends at its full length, while "12 kg" stops at index 2 and stays text.
         * The end index is compared with the untrimmed text, so a value with surrounding spaces
         * stays text. An empty value parses to null and becomes a blank cell.
         */
        @Override
        public Object getValueAt(int row, int column) {
            String rawValue = String.valueOf(model.getValueAt(row, column));
            String trimmed = rawValue.trim();
            ParsePosition pos = new ParsePosition(0);
            Number parsed = format.parse(trimmed, pos);
            if (pos.getIndex() != rawValue.length()) {
                return rawValue;
            } else {
                return parsed;
            }
        }

        @Override
        public Color getBackgroundColor2(int row, int column) {
            return model.getBackgroundColor(row, column).getColor();
        }

        @Override
        public String getColumnName(int column) {
            return model.getColumnName(column);
        }

        @Override
        public int getRowCount() {
            return model.getRowCount();
        }

        @Override
        public int getColumnCount() {
            return model.getColumnCount();
        }

        /**
         * Report tables supply no header text; doExport reads header text only for sheet naming of
         * tabular models, which never pass through this adapter.
         */
        @Override
        public String getHeaderText() {
            return null;
        }
    }

    private static class ReportTableAdapter implements ColoredTableModel {

        private final ReportTable table;

        public ReportTableAdapter(ReportTable table) {
            this.table = table;
        }

        /**
         * Unwraps the cell's value holder so that writeCell receives the bare value and can decide
         * between number, link and text.
         */
        @Override
        public Object getValueAt(int row, int column) {
            return table.getCell(row, column).getValue().getValue();
        }

        @Override
        public String getColumnName(int column) {
            // Column names come from the captions of the table's column definitions, looked up by
            // index.
            return ((ReportTableColumn) table.getColumns().get(column)).getCaption();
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
        public Color getBackgroundColor2(int row, int column) {
            return table.getCell(row, column).getBackgroundColor();
        }

        @Override
        public String getHeaderText() {
            return null;
        }
    }

    /**
     * Checked and carrying no message; doExport turns it into a warning that reports the row
     * limit, keeping the rows already written.
     */
    public static class RowLimitException extends Exception {
        private static final long serialVersionUID = -6810427814802018271L;
    }
}
