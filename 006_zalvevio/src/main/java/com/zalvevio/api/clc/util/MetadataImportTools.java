/*
 * Reads tabular metadata from delimited text files and Excel workbooks as rows of strings, for use
 * in an import dialog. Both readers hand out rows through ClosableIterator, which the caller must
 * close after use. createPreviewTableModel turns such rows into a Swing table model. Column
 * assignments travel as "name:index" strings built by encodeMapping and parsed by decodeMapping,
 * "{...}" placeholders are recognised by the mapping patterns, and guessSeparator samples a text
 * file to propose a Separator.
 */
package com.zalvevio.api.clc.util;

import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.base.attribute_custom.CustomAttribute;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.CreateMap;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.base.util.clcurl.ClcFileUrl;
import com.zalvevio.api.base.util.clcurl.ClcUrlFactory;
import com.zalvevio.api.base.util.clcurl.InvalidClcUrlException;
import com.zalvevio.api.base.util.clcurl.WrongClcUrlTypeException;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.opencsv.CSVParser;
import com.opencsv.CSVParserBuilder;
import com.opencsv.CSVReader;
import com.opencsv.CSVReaderBuilder;
import com.opencsv.exceptions.CsvValidationException;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import org.apache.poi.hssf.OldExcelFormatException;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;

public final class MetadataImportTools
{
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.UserInterface, "MetadataImportTools");
    
    /**
     * No instances; every member is static.
     */
    private MetadataImportTools() {}
    
    
    /**
     * An iterator over rows, each split into a string array, that must be closed after use.
     */
    public static interface ClosableIterator
    extends Iterator<String[]>, Closeable
    {
        
    }
    
    /**
     * Opens the given file and returns a {@code ClosableIterator} able to return the elements of the rows as text.
     * <p>
     * The return iterator will need to be closed in order to release the resources used by it.
     * 
     * @throws IOException 
     */
    public static ClosableIterator getTextFileLineIterator(File f, Charset encoding, char separator, char quoteChar) throws IOException
    {
        return new TextFileLineIterator(f, encoding, separator, quoteChar);
    }
    
    /**
     * Reads one row ahead: the constructor fetches the first row, next returns the buffered row
     * and fetches the following one, and hasNext only checks the buffer, so an empty file yields
     * no rows at all.
     */
    public static class TextFileLineIterator
    implements ClosableIterator
    {
        CSVReader reader;
        String[] next;

        TextFileLineIterator(File f, Charset encoding, char separator, char quoteChar) throws IOException
        {
            // Backslash is the escape character and leading whitespace in each field is dropped;
            // the separator and quote character come from the caller.
            CSVParser parser = new CSVParserBuilder()
                .withSeparator(separator)
                .withIgnoreQuotations(true)
                .withQuoteChar(quoteChar)
                .withEscapeChar('\\')
                .withStrictQuotes(false)
                .withIgnoreLeadingWhiteSpace(true)
                .build();

            try
            {
                reader = new CSVReaderBuilder(new InputStreamReader(new FileInputStream(f), encoding.name()))
                    .withCSVParser(parser)
                    .withSkipLines(0)
                    .build();
                next = reader.readNext();
            }
            catch (CsvValidationException e)
            {
                // A CSV validation failure while reading the first row reaches the caller as an
                // IOException carrying the same message.
                throw new IOException(e.getMessage(), e);
            }
        }

        @Override
        public boolean hasNext()
        {
            return next != null;
        }

        @Override
        public String[] next()
        {
            // The buffered row is returned even when fetching the next one fails, so a later read
            // failure only shortens the sequence instead of throwing.
            String[] current = next;
            try
            {
                next = reader.readNext();
            }
            catch (IOException | CsvValidationException e)
            {
                // Soft-fail: log the error and end the iteration.
                LOGGER.error("", e);
                next = null;
            }
            return current;
        }

        @Override
        public void remove()
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public void close() throws IOException
        {
            LOGGER.debug("Closing CSVReader");
            reader.close();
        }
    }

    /**
     * Opens the given file and returns an iterator over the cell-values of the rows in the first sheet inside.
     * 
     * Callers of this method are expected to close the iterator when they are done using it.
     * 
     * @throws IOException 
     */
    public static ClosableIterator getSpreadsheetRowIterator(File f) throws IOException, OldExcelFormatException
    {
        // The format is chosen by file-name suffix alone: ".xls" goes to HSSF, ".xlsx" to XSSF,
        // and anything else closes the stream and throws IllegalArgumentException. The returned
        // iterator closes this stream, not the workbook.
        FileInputStream fis = new FileInputStream(f);
        if (isMicrosoftExcelSpreadsheet(f))
        {
            HSSFWorkbook workbook = new HSSFWorkbook(fis);
            return new RowIterator(workbook, fis);
        }
        else if (isOfficeOpenXmlSpreadsheet(f))
        {
            XSSFWorkbook workbook = new XSSFWorkbook(fis);
            return new RowIterator(workbook, fis);
        }
        else
        {
            fis.close();
            throw new IllegalArgumentException("Unknown format " + f.getName());
        }
    }

    public static boolean isSpreadsheet(File f)
    {
        return isMicrosoftExcelSpreadsheet(f) || isOfficeOpenXmlSpreadsheet(f);
    }
    
    public static boolean isMicrosoftExcelSpreadsheet(File f)
    {
        // The suffix check is case-sensitive, so "DATA.XLS" is not recognised; names ending in
        // ".xlsx" do not end in ".xls", so the two checks never both hold.
        return f.getName().endsWith(".xls");
    }
    
    public static boolean isOfficeOpenXmlSpreadsheet(File f)
    {
        return f.getName().endsWith(".xlsx");
    }

    /**
     * Serves the rows of the first sheet only; any other sheets are ignored.
     */
    private static final class RowIterator
    implements ClosableIterator
    {
        private final Closeable c;
        private final Sheet sheet;
        private final Iterator<Row> rowIterator;

        RowIterator(Workbook book, Closeable c)
        {
            this.c = c;
            sheet = book.getSheetAt(0);
            rowIterator = sheet.iterator();
        }

        @Override
        public boolean hasNext()
        {
            return rowIterator.hasNext();
        }

        @Override
        @SuppressWarnings("deprecation")
        public String[] next()
        {
            List<String> values = CreateList.of();
            Row row = rowIterator.next();
            // getLastCellNum is one past the last cell index and -1 for a row without cells, so
            // such a row gives an empty array, and a row whose only cell sits at index 3 gives
            // four values, the first three blank.
            int lastCellNumber = row.getLastCellNum();
            for (int i=0;i<lastCellNumber;i++)
            {
                // In order to get an idea of the data, it is more meaningful to treat null entries as actual blank entries.
                Cell c = row.getCell(i, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
                ExcelUtil.ExcelCell parsed = ExcelUtil.parseCell(c);
                String formatted = parsed.getFormatted();
                values.add(formatted);
            }
            return values.toArray(new String[values.size()]);
        }

        @Override
        public void remove()
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public void close() throws IOException
        {
            LOGGER.debug("Closing Book");
            c.close();
        }
    }
    
    public static TableModel createPreviewTableModel(Iterator<String[]> iter, boolean namedColumns, int offset, int linesToPreview )
    {
        // Skips the first offset rows without consulting hasNext, so the iterator must hold at
        // least offset rows. Then at most linesToPreview rows are collected, each cell trimmed in
        // place.
        List<String[]> lines = CreateList.of();
        for (int i=0;i<offset;i++)
        {
            iter.next();
        }
        while (iter.hasNext() && lines.size() < linesToPreview)
        {
            String[] lineObjects = iter.next();
            for (int i=0;i<lineObjects.length;i++)
            {
                lineObjects[i] = Null.toString(lineObjects[i]).trim();
            }
            lines.add(lineObjects);
        }
        
        if (lines.isEmpty())
        {
            return new DefaultTableModel(0, 0);
        }
                
        // The column count is that of the widest collected row: rows of 2, 3 and 1 cells give
        // three columns, and DefaultTableModel pads the shorter rows.
        int largestNumberOfColumns = 0;
        for (String[] line : lines)
        {
            largestNumberOfColumns = Math.max(largestNumberOfColumns, line.length);
        }
        
        // With named columns the first collected row becomes the header, so a preview of 10 lines
        // shows 9 data rows; header slots beyond that row's length stay null.
        if (namedColumns)
        {
            Object[] columnNames = new Object[largestNumberOfColumns];
            String[] firstLine = lines.remove(0);
            System.arraycopy(firstLine, 0, columnNames, 0, firstLine.length);
            String[][] contents = lines.toArray(new String[lines.size()][]);
            return new DefaultTableModel(contents, columnNames);
        }
        else
        {
            String[][] contents = lines.toArray(new String[lines.size()][]);
            // All column identifiers are null here, so DefaultTableModel falls back to its default
            // letter names A, B, C.
            return new DefaultTableModel(contents, new Object[largestNumberOfColumns]);
        }
    }
    
    public static List<String> encodeMappings(Map<String, Integer> mappings)
    {
        List<String> encoded = CreateList.of();
        for (Map.Entry<String, Integer> entry : mappings.entrySet())
        {
            encoded.add(encodeMapping(entry.getKey(), entry.getValue()));
        }
        
        return encoded;
    }
    
    public static String encodeMapping(String attributeName, Integer columnIndex)
    {
        // encodeMapping("Sample", 3) gives "Sample:3", which decodeMapping turns back into the
        // pair.
        return attributeName + ":" + columnIndex;
    }
    
    public static Pair<String, Integer> decodeMapping(String mapping)
    throws IllegalArgumentException
    {
        try
        {
            // Splitting at the last colon lets names contain colons: "a:b:3" decodes to ("a:b", 3)
            // and ":3" to an empty name. A missing colon, an empty index or a non-numeric index
            // all end as IllegalArgumentException through the NumberFormatException path.
            int splitIndex = mapping.lastIndexOf(":");
            if (splitIndex == -1 || splitIndex == mapping.length() - 1)
            {
                throw new NumberFormatException();
            }

            String attributeName = mapping.substring(0, splitIndex);
            String columnIndexString = mapping.substring(splitIndex + 1);
            int columnIndex = Integer.parseInt(columnIndexString);

            return Pair.of(attributeName, columnIndex);
        }
        catch (NumberFormatException e)
        {
            throw new IllegalArgumentException("Could not decode mapping: " + mapping);
        }
    }
    
    public static Map<String, Integer> decodeMappings(List<String> mappings)
    {
        // A name appearing twice keeps the index of its later entry. One malformed entry aborts
        // the whole decode with IllegalArgumentException.
        Map<String, Integer> result = CreateMap.of();
        
        for (String encoded : mappings)
        {
            Pair<String, Integer> pair = decodeMapping(encoded);
            result.put(pair.left(), pair.right());
        }
        
        return result;
    }
    
    public static final String[] PRIMER_PROPERTIES = 
    {
        "name",
        "description"
    };
    
    public static final String[] BINDING_SITE_PROPERTIES = 
    {
        "mismatches"
    };
    
    /**
     * The general pattern matches one brace-delimited token with at least one non-brace character
     * inside, such as "{sample}". The attribute pattern also needs the prefix "attribute:" and
     * captures the rest in group 1.
     */
    public static final String LEFT_CURLY = "\\{", 
                               RIGHT_CURLY = "\\}", 
            ANYTHING_BUT_CURLY = "[^\\{\\}]", 
                  AT_LEAST_ONCE = "+", 
            GENERAL_MAPPING_PATTERN = LEFT_CURLY + ANYTHING_BUT_CURLY + AT_LEAST_ONCE + RIGHT_CURLY, 
         ATTRIBUTE_MAPPING_PATTERN = LEFT_CURLY + "attribute:" + "([^\\{\\}]+)" + RIGHT_CURLY;
    
    
    public static final Pattern GENERAL_MAPPING = Pattern.compile(GENERAL_MAPPING_PATTERN);
    public static final Pattern    ATTRIBUTE_MAPPING = Pattern.compile(ATTRIBUTE_MAPPING_PATTERN,
                                                              Pattern.CASE_INSENSITIVE);

    public static boolean isMapping(String s)
    {
        // The whole trimmed string must be one token, so "x {a}" is not a mapping.
        // isAttributeMapping uses find instead and accepts the token anywhere in the string, in
        // any letter case.
        return s == null ? false : GENERAL_MAPPING.matcher(s.trim()).matches();
    }
    
    public static boolean isAttributeMapping(String mapping)
    {
        return mapping == null ? false : ATTRIBUTE_MAPPING.matcher(mapping).find();
    }
    
    public static String encodeCustomAttributeMapping(CustomAttribute ca)
    {
        // Produces the form ATTRIBUTE_MAPPING recognises; a description "Tissue" gives
        // "{attribute:Tissue}".
        return "{" + "attribute" + ":" + ca.getDescription() + "}";
    }

    /**
     * Extracts the number of mismatches from the given binding site.
     * <p>
     * The number is stored in an annotation qualifier on the feature that takes
     * the form
     * <pre>"Number of mismatches: " + mismatches</pre>
     * where "mismatches" is the actual number of mismatches.
     * <p>
     * Returns -1 if there is no number of mismatches
     */
    public static int extractNumberOfMismatches(Feature bindingSite)
    {
        // The first String note containing the prefix decides the result. The prefix is removed
        // and the rest parsed, so "Number of mismatches: 2" gives 2, and a non-numeric remainder
        // throws NumberFormatException. Notes that are not strings are skipped.
        for (Object obj : bindingSite.getAnnotation("note"))
        {
            if (obj instanceof String)
            {
                String s = (String) obj;
                if (s.contains("Number of mismatches: "))
                {
                    return Integer.parseInt(s.replace("Number of mismatches: ", ""));
                }
            }
        }
        
        return -1;
    }

    public static String[] getLines(File f, int from, int length)
    throws IOException
    {

        BufferedReader reader = new BufferedReader(new FileReader(f));

        int lineNumber = -1;
        String line;
        List<String> lines = CreateList.of();

        while ((line = reader.readLine()) != null)
        {
            if (++lineNumber < from)
            {
                continue;
            }

            if (lineNumber >= from + length)
            {
                break;
            }

            lines.add(line);
        }

        reader.close();

        return lines.toArray(new String[lines.size()]);
    }
    
    public static Separator guessSeparator(File f)
    {
        try
        {
            // Samples only the first 20 lines; an empty file or a read error yields null.
            final String[] lines = getLines(f, 0, 20);
            if (lines.length == 0)
            {
                return null;
            }

            Map<Separator, Integer> counts = CreateMap.of();
            for (Separator separator : Separator.values())
            {
                if (separator.equals(Separator.SPACE))
                {
                    // If several spaces, or a tab is not the separator, guessing 
                    // whitespace yields awful results.
                    continue;
                }
                
                for (String line : lines)
                {
                    counts.merge(separator, StringTools.countOccurrences(line, separator.symbol), Integer::sum);
                }
            }

            // The separator with the highest total wins. If none occurs, every total is 0 and one
            // of them is still returned. On a tie, the map's iteration order picks the winner.
            int max = Collections.max(counts.values());
            for (Map.Entry<Separator, Integer> entry : counts.entrySet())
            {
                if (entry.getValue() == max)
                {
                    return entry.getKey();
                }
            }
        }
        catch (IOException e)
        {
            LOGGER.error("", e);
        }
        
        return null;
    }
    
    public enum Separator
    {
        COMMA(',', ","),
        SEMICOLON(';', ";"),
        PIPE('|', "|"),
        TAB('\t', "Tab"),
        SPACE(' ', "Space");
        
        /**
         * symbol is the character counted and matched in files; name is the display text that
         * toString returns, such as "Tab" for TAB.
         */
        private char symbol;
        private String name;
        
        private Separator(char symbol, String name)
        {
            this.symbol = symbol;
            this.name = name;
        }
        
        @Override
        public String toString()
        {
            return name;
        }
        
        public char getSymbol()
        {
            return symbol;
        }
        
        /**
         * Returns null for any character that is not one of the constants' symbols.
         */
        public static Separator fromChar(char c)
        {
            for (Separator s : values())
            {
                if (s.symbol == c)
                {
                    return s;
                }
            }
            
            return null;
        }
    }
    
    public static File getSelectableFileFromClcUrl(ClcUrlBean url)
    {
        try
        {
            // Returns null when the URL string is invalid or of the wrong URL type, so callers
            // must handle a missing file.
            return ClcUrlFactory.getFileFrom((ClcFileUrl) ClcUrlFactory.createClcUrl(url.getUrl()));
        }
        catch (InvalidClcUrlException | WrongClcUrlTypeException e)
        {
            return null;
        }
    }
}
