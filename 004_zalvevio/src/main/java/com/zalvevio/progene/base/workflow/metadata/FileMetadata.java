/*
 * Loads a sample sheet from a .csv or .xlsx file into a string table held by MetadataTableBase,
 * keeping the source URL for provenance. Loading runs through fromUrl, which resolves the URL to a
 * local file, then fromFile, which picks the format from the extension and opens the file. readCsv
 * or readExcel then turns the content into rows of cell strings, and fromRows builds the instance.
 * Read, parse and lookup failures on this path all surface as MetadataRowException, and the
 * private constructor leaves the static factories as the only way in.
 */
package com.zalvevio.progene.base.workflow.metadata;

import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.base.algorithm.parameter.ParameterFactoryManager;
import com.zalvevio.api.base.util.clcurl.InvalidClcUrlException;
import com.zalvevio.api.clc.base.workflow.control.parameter.MetadataValueSourceType;
import com.zalvevio.baseimplementation.importplugins.CsvTableImportPlugin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Deals with sample sheet CSV and Excel files.
 */
public class FileMetadata extends MetadataTableBase implements NamedObjectMetadata, MetadataSource, MetadataSupplier {

    /**
     * Kept for getUrl, toString and the embedded table; its name is also the table name handed to
     * the base class.
     */
    private final ClcUrlBean url;

    private FileMetadata(String[][] table, ClcUrlBean url) throws MetadataRowException {
        super(table, url.getName());
        this.url = url;
    }

    @Override
    public MetadataValueSourceType getSourceType() {
        return MetadataValueSourceType.FILE;
    }

    @Override
    public ClcUrlBean getUrl() {
        return url;
    }

    @Override
    public String toString() {
        return url.toString();
    }

    @Override
    public EmbeddedMetadataTable getEmbeddedTable() {
        // Pairs the parsed table held by the base class with this source's URL.
        return new EmbeddedMetadataTable(table, url);
    }

    // Factory methods.
    public static FileMetadata fromUrl(ClcUrlBean clcUrl) throws MetadataRowException {
        File file;
        try {
            // Resolves the URL to a local file; an invalid URL is reported as a
            // MetadataRowException carrying the URL text.
            file = ParameterFactoryManager.getParameterFactory().getFileFromUrl(clcUrl);
        } catch (InvalidClcUrlException e) {
            throw new MetadataRowException("URL does not point to a file: " + clcUrl.getUrl());
        }
        return fromFile(file, clcUrl);
    }

    public static FileMetadata fromFile(File file, ClcUrlBean clcUrl) throws MetadataRowException {
        // The format is chosen before the file is opened, so an unsupported extension fails
        // without any read.
        FileFormat format = detectFormat(file);
        // Try-with-resources closes the stream on every path; an IOException from opening, reading
        // or closing is wrapped together with the file name.
        try (InputStream stream = new FileInputStream(file)) {
            return fromStream(stream, format, clcUrl);
        } catch (IOException e) {
            throw new MetadataRowException("Failed to read metadata from " + file, e);
        }
    }

    private static FileMetadata fromStream(InputStream stream, FileFormat format, ClcUrlBean clcUrl) throws MetadataRowException {
        List<List<String>> rows;
        try {
            rows = readRows(stream, format);
        } catch (IOException e) {
            throw new MetadataRowException("IO exception parsing metadata values", e);
        }
        return fromRows(rows, clcUrl);
    }

    private static List<List<String>> readRows(InputStream stream, FileFormat format) throws MetadataRowException, IOException {
        switch (format) {
        case CSV:
            return readCsv(stream);
        case EXCEL:
            return readExcel(stream);
        }
        // Reached only if a FileFormat constant is added without a matching case above.
        throw new IllegalArgumentException("Unexpected format " + format);
    }

    private static List<List<String>> readCsv(InputStream stream) throws MetadataRowException, IOException {
        List<List<String>> rows = new ArrayList<>();
        // An InputStreamReader built without a charset decodes with the platform default encoding.
        try (InputStreamReader       isr = new InputStreamReader(stream);
             BufferedReader           r = new BufferedReader(isr)) {

            String line;
            CsvTableImportPlugin.Separator separator = null;
            while (null != (line = r.readLine())) {
                if (null == separator) {
                    // The separator is detected from the first line only and reused for every
                    // later line; an empty file yields zero rows and never sets it.
                    separator = CsvTableImportPlugin.detectSeparator(line);
                }
                List<String> row;
                try {
                    row = CsvTableImportPlugin.split(line, separator);
                } catch (ParseException e) {
                    // A single unparsable line aborts the whole read, keeping the parser's
                    // message.
                    throw new MetadataRowException(e.getMessage(), e);
                }
                rows.add(row);
            }
        }
        return rows;
    }

    private static List<List<String>> readExcel(InputStream stream) throws MetadataRowException, IOException {
        // XSSFWorkbook reads only the OOXML format, which matches the xlsx extension of EXCEL.
        Workbook book = new XSSFWorkbook(stream);
        int sheetCount = book.getNumberOfSheets();
        // Zero sheets and several sheets are both rejected, so there is never a choice about which
        // sheet holds the data.
        if (1 != sheetCount) {
            throw new MetadataRowException("There must be exactly one sheet, got " + sheetCount);
        }

        Sheet sheet = book.getSheetAt(0);
        // A first pass over the whole sheet is needed because a column's formatting depends on all
        // of its numeric cells, not just the current one.
        Set<Integer> numericColumns = findNumericColumns(sheet);

        // POI iterates only rows that exist in the sheet, so fully blank rows produce no entry in
        // the result.
        Iterator<Row> sheetIt = sheet.iterator();
        List<List<String>> rows = new ArrayList<>();
        while (sheetIt.hasNext()) {
            Row sheetRow = sheetIt.next();
            List<String> row = new ArrayList<>();
            Iterator<Cell> cellIterator = sheetRow.cellIterator();

            // We cannot assume that empty columns do not exist.
            int currentColumn = -1;
            while (cellIterator.hasNext()) {
                Cell cell = cellIterator.next();
                int nextColumn = cell.getColumnIndex();

                // Cells missing between two present ones are padded with empty strings to keep
                // positions aligned; for cells at columns 0 and 3 the loop adds "" for columns 1
                // and 2, giving four entries. Trailing missing cells are not padded, so rows can
                // differ in length.
                for (int fillIndex = currentColumn + 1; fillIndex < nextColumn; fillIndex++) {
                    row.add("");
                }
                currentColumn = nextColumn;

                String value;
                switch (cell.getCellType()) {
                case NUMERIC:
                    double cellValue = cell.getNumericCellValue();
                    // In a column marked fractional every number keeps its decimal form, so 3
                    // prints as "3.0" next to 2.5; elsewhere the cast prints 42.0 as "42".
                    if (numericColumns.contains(nextColumn)) {
                        // Fractional metadata. Assume nice formatting.
                        value = Double.toString(cellValue);
                    } else {
                        // Assume whole-numbered column and get rid of ".0" suffix on all values.
                        value = Long.toString((long)cellValue);
                    }
                    break;
                case STRING:
                    value = cell.getStringCellValue();
                    break;
                default:
                    // Other cell types, such as boolean, formula or blank, fall back to the cell's
                    // own toString text.
                    value = cell.toString();
                }
                row.add(value);
            }
            rows.add(row);
        }
        return rows;
    }

    /**
     * Review all rows to figure out which columns are numeric and not just integer.
     * If the workbook contains a header, we rely on the user just not making it numeric.
     */
    private static Set<Integer> findNumericColumns(Sheet sheet) {
        // Only NUMERIC cells are examined, so text cells such as a header never mark a column.
        Set<Integer> result = new HashSet<>();
        Iterator<Row> sheetIt = sheet.iterator();
        while (sheetIt.hasNext()) {
            Row sheetRow = sheetIt.next();
            Iterator<Cell> cellIterator = sheetRow.cellIterator();
            while (cellIterator.hasNext()) {
                Cell cell = cellIterator.next();
                int column = cell.getColumnIndex();
                switch (cell.getCellType()) {
                case NUMERIC:
                    double value = cell.getNumericCellValue();
                    // A value counts as fractional when truncating it changes it: 2.5 truncates to
                    // 2 and differs, while 4.0 stays 4. Values beyond the long range, such as
                    // 1e20, saturate on the cast and are also treated as fractional.
                    if ((long)value != value)
                        result.add(column);  // This may throw in weird cases.
                    break;
                default:
                    break;
                }
            }
        }
        return result;
    }

    private static FileMetadata fromRows(List<List<String>> rows, ClcUrlBean clcUrl) throws MetadataRowException {
        // The string rows become the String[][] that the private constructor passes to the base
        // class.
        String[][] cells = toStringArray(rows);
        return new FileMetadata(cells, clcUrl);
    }

    private static FileFormat detectFormat(File file) throws MetadataRowException {
        String name = file.getName();
        // The match uses equals and is therefore case-sensitive: "sheet.XLSX" has extension "XLSX"
        // and is rejected.
        String suffix = FilenameUtils.getExtension(name);
        for (FileFormat candidate: FileFormat.listAll()) {
            String extension = candidate.getExtension();
            if (extension.equals(suffix)) {
                return candidate;
            }
        }
        // The error message lists every supported extension in enum order, giving [csv, xlsx].
        Collection<String> expected = new ArrayList<>();
        for (FileFormat candidate: FileFormat.listAll()) {
            expected.add(candidate.getExtension());
        }
        throw new MetadataRowException("Unexpected file name: " + name + ". Supported extensions: " + expected);
    }

    /**
     * Supported metadata file formats and their file extensions.
     */
    public enum FileFormat {
        /**
         * Declaration order sets the order of listAll, and so of the detection loop and the error
         * message.
         */
        CSV("Comma-separated file", "csv"),
        EXCEL("Excel", "xlsx");

        private final String description;
        private final String extension;

        FileFormat(String description, String extension) {
            this.description = description;
            this.extension = extension;
        }

        public String getDescription() {
            return description;
        }

        public String getExtension() {
            return extension;
        }

        /**
         * Arrays.asList wraps the new array from values() in a fixed-size list, so callers cannot
         * change the enum's own set.
         */
        public static List<FileFormat> listAll() {
            return Arrays.asList(values());
        }
    }

}
