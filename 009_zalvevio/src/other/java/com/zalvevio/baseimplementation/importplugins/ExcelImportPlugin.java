package com.zalvevio.baseimplementation.importplugins;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ImportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.HtmlTools;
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

public class ExcelImportPlugin extends ImportPlugin {

    // =================================================================================================================
    // String table
    
    private static final String[] stringTable;
    static {
final char[] cs_header = "".toCharArray();
for (int i = 0; i < cs_header.length; i++)
    cs_header[i] = (char) (cs_header[i] ^ (i%5 == 0 ? '[' : (i%5 == 1 ? '6' : (i%5 == 2 ? '&' : (i%5 == 3 ? 'P' : 'X')))));
headerOptionKey = new String(cs_header).intern();
        final String[] strings = new String[10];
final char[] cs_0 = "\u2064)\u0019l\u0012".toCharArray();
for (int i = 0; i < cs_0.length; i++)
    cs_0[i] = (char) (cs_0[i] ^ (i%5 == 0 ? '[' : (i%5 == 1 ? '6' : (i%5 == 2 ? '&' : (i%5 == 3 ? 'P' : 'X')))));
strings[0] = new String(cs_0).intern();
final char[] cs_1 = "GY\\".toCharArray();
for (int i = 0; i < cs_1.length; i++)
    cs_1[i] = (char) (cs_1[i] ^ (i%5 == 0 ? 'l' : (i%5 == 1 ? '!' : (i%5 == 2 ? 'g' : (i%5 == 3 ? 'j' : '*')))));
strings[1] = new String(cs_1).intern();
final char[] cs_2 = "\u007f\btf".toCharArray();
for (int i = 0; i < cs_2.length; i++)
    cs_2[i] = (char) (cs_2[i] ^ (i%5 == 0 ? 'P' : (i%5 == 1 ? 'A' : (i%5 == 2 ? '&' : (i%5 == 3 ? '&' : 3)))));
strings[2] = new String(cs_2).intern();
final char[] cs_3 = "'3-\u0002".toCharArray();
for (int i = 0; i < cs_3.length; i++)
    cs_3[i] = (char) (cs_3[i] ^ (i%5 == 0 ? 'h' : (i%5 == 1 ? 'h' : (i%5 == 2 ? 'V' : (i%5 == 3 ? 'e' : 2)))));
strings[3] = new String(cs_3).intern();
final char[] cs_4 = "<\"\u0003/8ya\u0019g\u001fug\u0000p/,\r".toCharArray();
for (int i = 0; i < cs_4.length; i++)
    cs_4[i] = (char) (cs_4[i] ^ (i%5 == 0 ? 'E' : (i%5 == 1 ? 'K' : (i%5 == 2 ? 'f' : (i%5 == 3 ? 'z' : 'l')))));
strings[4] = new String(cs_4).intern();
final char[] cs_5 = "EDC_\u001c\u0018y\u000bs\u0002\u0006\u0001\u000e\b4A\u000f]".toCharArray();
for (int i = 0; i < cs_5.length; i++)
    cs_5[i] = (char) (cs_5[i] ^ (i%5 == 0 ? '@' : (i%5 == 1 ? ' ' : (i%5 == 2 ? 'F' : (i%5 == 3 ? 'D' : 'g')))));
strings[5] = new String(cs_5).intern();
final char[] cs_6 = "(S\u007f\u001c\u0006\u000b!\u0002)".toCharArray();
for (int i = 0; i < cs_6.length; i++)
    cs_6[i] = (char) (cs_6[i] ^ (i%5 == 0 ? 'M' : (i%5 == 1 ? '$' : (i%5 == 2 ? 'L' : (i%5 == 3 ? 'x' : 't')))));
strings[6] = new String(cs_6).intern();
final char[] cs_7 = "\u0004e\u0010\u00004.\u001e\u0004=#\u0001\u001f\u001c$2&\u001a3+\u0001\u001e\u001c7)".toCharArray();
for (int i = 0; i < cs_7.length; i++)
    cs_7[i] = (char) (cs_7[i] ^ (i%5 == 0 ? 'q' : (i%5 == 1 ? 'F' : (i%5 == 2 ? 'e' : (i%5 == 3 ? 'F' : '[')))));
strings[7] = new String(cs_7).intern();
final char[] cs_8 = "\r\u0013\t@!!;\u007f\u001a)3\"\u0011-4\u0013\u001c+)\u0000,'&\t<)\u007f".toCharArray();
for (int i = 0; i < cs_8.length; i++)
    cs_8[i] = (char) (cs_8[i] ^ (i%5 == 0 ? 'o' : (i%5 == 1 ? 'O' : (i%5 == 2 ? 'A' : (i%5 == 3 ? '\\' : 'n')))));
strings[8] = new String(cs_8).intern();
final char[] cs_9 = "B\u0002\"8\u001e0I\tH".toCharArray();
for (int i = 0; i < cs_9.length; i++)
    cs_9[i] = (char) (cs_9[i] ^ (i%5 == 0 ? 'm' : (i%5 == 1 ? 'g' : (i%5 == 2 ? 'C' : (i%5 == 3 ? 'q' : 'a')))));
strings[9] = new String(cs_9).intern();
        stringTable = strings;
    }

    // =================================================================================================================
    // Options identifiers
    
    public static final String headerOptionKey;
    
    // =================================================================================================================
    // ImportPlugin methods
    
    @Override
    public String getName() {
        return stringTable[5];
    }

    public double getVersion() {
        return 1.0;
    }

    @Override
    public String getClassKey() {
        return stringTable[6];
    }

    protected ClcFileFilter createFileFilter() {
        return new ClcFileFilter(new String[] {stringTable[7], stringTable[9]}, stringTable[8]);
    }

    @Override
    public ClcObject[] doImport(BufferedInputStream instream, String resultName, Map<String, ? extends Serializable> options, Activity importActivity) throws IOException, ParseException, PersistenceException {

        boolean generatedHeadersOption = false;
        if (options.containsKey(headerOptionKey)) {
            generatedHeadersOption = ((Boolean) options.get(headerOptionKey)).booleanValue();
        } else {
            // Generated column headers are the default
            generatedHeadersOption = true;
        }

        Workbook workbook;
        if (options.get(stringTable[3]).toString().toLowerCase().endsWith(stringTable[4])) {
            workbook = new XSSFWorkbook(instream); 
        } else {
            POIFSFileSystem fileSystem = new POIFSFileSystem(instream); 
            workbook = new HSSFWorkbook(fileSystem);
        }
        Sheet sheet = workbook.getSheetAt(0);
        String sheetName = sheet.getSheetName();
        
        int rowIdx = 0;
        GeneralClcTabular.Builder builder = null;
        String[] headers = null;
        int dataCols = 0;
        
        Iterator<Row> rows = sheet.iterator();
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            
            boolean isEmptyRow = isEmptyRow(row);
            if (isEmptyRow) {
                // Skip empty rows
                continue;
            }
            
            if (rowIdx == 0) {
                headers = readRowStrings(row);
                dataCols = headers.length;
                String[] usedHeaders;
                if (generatedHeadersOption) {
                    usedHeaders = new String[headers.length];
                    for (int i = 0; i < headers.length; i++) {
                        usedHeaders[i] = stringTable[2] + (i + 1);
                    }
                } else {
                    usedHeaders = headers;
                }
                builder = GeneralClcTabular.createBuilder(sheetName, "", usedHeaders);
                if (generatedHeadersOption) {
                    // Without a header row the first row is data
                    builder.addRow(readCells(row, dataCols));
                }
            } else {
                Serializable[] rowArr = readCells(row, dataCols);
                if (builder != null) {
                    builder.addRow(rowArr);
                }
            }
            
            rowIdx++;
        }
        
        if (builder != null) {
            ClcObject[] ret = new ClcObject[1];
            ret[0] = builder.finish(); 
            return ret;
        }
        return null; 
    }
    
    // =================================================================================================================
    // Implementation
    
    private boolean isEmptyRow(Row row) {
        for (Iterator<Cell> iterator = row.cellIterator(); iterator.hasNext();) {
            Cell cell = (Cell) iterator.next();
            if (cell.getCellType() != Cell.CELL_TYPE_BLANK) {
                return false;
            }
        }
        return true;
    }

    private String[] readRowStrings(Row row) {
        Serializable[] cells = readCells(row, Integer.MAX_VALUE);
        String[] ret = new String[cells.length];
        int idx = 0;
        for (Serializable cell : cells) {
            ret[idx++] = cell.toString();
        }
        return ret;
    }

    @SuppressWarnings("incomplete-switch")
    private Serializable[] readCells(Row row, int dataCols) {
        Iterator<Cell> cells = row.cellIterator();
        List<Serializable> vals = new ArrayList<Serializable>();
        int cellIdx = 0;
        while (cells.hasNext() && cellIdx < dataCols) {
            Cell cell = (Cell) cells.next();
            
            Serializable obj = null;
            switch (cell.getCellType()) {
            case Cell.CELL_TYPE_BOOLEAN:
                obj = cell.getBooleanCellValue();
                break;
            case Cell.CELL_TYPE_NUMERIC:
                obj = cell.getNumericCellValue();
                break;
            case Cell.CELL_TYPE_BLANK:
                obj = "";
                break;
            default:
                obj = cell.getStringCellValue();
                break;
            }
            
            Hyperlink hyperlink = cell.getHyperlink();
            if (hyperlink != null) {
                String url = hyperlink.getAddress();
                obj = stringTable[0] + HtmlTools.getHyperlink(url, obj.toString()) + stringTable[1];
            }
            vals.add(obj);
            cellIdx++;
        }
        return (Serializable[]) vals.toArray(new Serializable[vals.size()]);
    }

}
